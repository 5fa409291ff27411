/*
 * Gives Robolectric tests a user's view of a Compose screen. It finds the activity's ComposeView,
 * walks the unmerged semantics tree of its scene and reads texts and content descriptions from it.
 * tap finds a node by label, dispatches touch events to the decor view at the node's centre, and
 * then lets the main looper run so the effects settle. Time only moves when run or tap idles the
 * main looper.
 */
package com.obrotro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.platform.ComposeView;
import androidx.compose.ui.semantics.SemanticsConfiguration;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsOwner;
import androidx.compose.ui.semantics.SemanticsProperties;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Reads and touches a Compose screen (setContent) through its scene's semantics, as a user sees it. */
public final class ComposeScreen {
    private ComposeScreen() {
    }

    /** Lets the main thread run for the given time: effects, network callbacks and frames. */
    public static void run(long millis) {
        // Advances the main looper's clock by millis and runs everything due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static ComposeView view(Activity activity) {
        return find(activity.getWindow().getDecorView());
    }

    /**
     * Searches depth-first and returns the first ComposeView found, or null when the window has
     * none.
     */
    private static ComposeView find(View v) {
        if (v instanceof ComposeView) return (ComposeView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ComposeView found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Every text and content description shown, in tree order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        for (SemanticsNode n : nodes(activity)) out.addAll(labels(n));
        return out;
    }

    /** Taps the centre of the node showing the text or description. */
    public static void tap(Activity activity, String label) {
        SemanticsNode node = null;
        // The loop doesn't stop at a match, so when several nodes show the label, the last one in
        // tree order is tapped.
        for (SemanticsNode n : nodes(activity)) if (labels(n).contains(label)) node = n;
        if (node == null) throw new AssertionError("no '" + label + "' in " + texts(activity));
        Rect r = node.getBoundsInRoot();
        int[] at = new int[2];
        view(activity).getLocationInWindow(at);
        // The bounds are relative to the Compose root, so the view's location in the window is
        // added to get coordinates the decor view understands.
        float x = at[0] + (r.getLeft() + r.getRight()) / 2, y = at[1] + (r.getTop() + r.getBottom()) / 2;
        long t = SystemClock.uptimeMillis();
        View decor = activity.getWindow().getDecorView();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A DOWN and an UP at the same point 50 ms apart make a click; run(200) then lets the
        // click's effects happen.
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        run(200);
    }

    private static List<String> labels(SemanticsNode n) {
        List<String> out = new ArrayList<>();
        SemanticsConfiguration c = n.getConfig();
        if (c.contains(SemanticsProperties.INSTANCE.getText())) {
            // Text entries are annotated strings and are turned into plain text with toString.
            for (Object s : c.get(SemanticsProperties.INSTANCE.getText())) out.add(s.toString());
        }
        if (c.contains(SemanticsProperties.INSTANCE.getContentDescription())) {
            out.addAll(c.get(SemanticsProperties.INSTANCE.getContentDescription()));
        }
        return out;
    }

    private static List<SemanticsNode> nodes(Activity activity) {
        List<SemanticsNode> out = new ArrayList<>();
        ComposeView v = view(activity);
        // With no view or no scene yet, the list is empty, so texts returns nothing and tap fails
        // with its assertion.
        if (v == null || v.getScene() == null) return out;
        // The unmerged tree keeps every child as its own node, so a label inside a merged element
        // can still be matched where it sits.
        for (SemanticsOwner o : v.getScene().getSemanticsOwners()) collect(o.getUnmergedRootSemanticsNode(), out);
        return out;
    }

    private static void collect(SemanticsNode n, List<SemanticsNode> out) {
        out.add(n);
        for (SemanticsNode c : n.getChildren()) collect(c, out);
    }
}
