// Stand-in for com.google.android.material.snackbar.Snackbar (Material): a plain TextView added at
// the bottom of the given view's root for the given time.
package com.google.android.material.snackbar;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class Snackbar {
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private final ViewGroup parent;
    private final TextView view;
    private final int duration;

    private Snackbar(ViewGroup parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        view = new TextView(parent.getContext());
        view.setText(text);
        int pad = (int) (16 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        View root = view.getRootView();
        // The parent is the whole root view, not the nearest CoordinatorLayout or content frame
        // that Material searches for.
        ViewGroup parent = root instanceof ViewGroup ? (ViewGroup) root : (ViewGroup) view;
        return new Snackbar(parent, text, duration);
    }

    public Snackbar setBackgroundTint(int color) {
        view.setBackgroundColor(color);
        return this;
    }

    public Snackbar setTextColor(int color) {
        view.setTextColor(color);
        return this;
    }

    public View getView() {
        return view;
    }

    public void show() {
        parent.addView(view);
        // Every duration except LENGTH_LONG stays 1500 ms, and several snackbars can overlap.
        // Material shows LENGTH_INDEFINITE until it is dismissed, reads a positive value as
        // milliseconds, and shows one snackbar at a time.
        new Handler(Looper.getMainLooper()).postDelayed(() -> parent.removeView(view), duration == LENGTH_LONG ? 2750 : 1500);
    }
}
