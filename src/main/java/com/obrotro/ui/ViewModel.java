/*
 * Keeps TextView and RelativeLayout references in two maps keyed by an integer view id. Setting an
 * id again replaces the earlier view.
 */
package com.obrotro.ui;

import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

public class ViewModel {
    protected HashMap<Integer, TextView> textViews = new HashMap<>();
    protected HashMap<Integer, RelativeLayout> relativeLayouts = new HashMap<>();
    public void setTextView(int viewId, TextView textView) {
        textViews.put(viewId, textView);
    }
    public TextView getTextView(int viewId) {
        // Returns null when no view was stored under this id.
        return textViews.get(viewId);
    }
    public void setRelativeLayout(int viewId, RelativeLayout relativeLayout) {
        relativeLayouts.put(viewId, relativeLayout);
    }
    public RelativeLayout getRelativeLayout(int viewId) {
        return relativeLayouts.get(viewId);
    }
}
