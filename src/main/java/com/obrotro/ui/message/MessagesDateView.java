/*
 * Builds a full-width list row holding a centered date label with a horizontal rule below it. The
 * constructor only sizes the row for a ListView, and setDate adds the label and the rule, so it is
 * meant to be called once per view, as the adapter does.
 */
package com.obrotro.ui.message;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrotro.R;
import com.obrotro.ui.MHRelative;

/**
 * Class implements {@link com.obrotro.ui.MHRelative}.<br>
 * Displays date above all messages from that day.
 */
public class MessagesDateView extends MHRelative {

    public MessagesDateView(Context context) {
        super(context);
        // A ListView row needs AbsListView layout params; full width lets the centered label sit
        // in the middle of the list.
        setMatchWrapInListView();
    }

    private void setMatchWrapInListView() {
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
    }

    public void setDate(String text) {
        TextView dateView = new TextView(getContext());
        // The fixed id only has to be unique inside this view, where it lets the rule be placed
        // below the label.
        final int viewId = 123;
        dateView.setId(viewId);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(pixelsFromDP(15f), pixelsFromDP(20f), pixelsFromDP(15f), 0);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        dateView.setLayoutParams(params);
        dateView.setGravity(RelativeLayout.CENTER_HORIZONTAL);
        // getDimension already returns pixels, hence the pixel unit.
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.textSize2));
        dateView.setText(text);
        dateView.setTextColor(Color.BLACK);
        addView(dateView);

        View  hr = hr();
        // The cast requires hr() to give the rule RelativeLayout params.
        RelativeLayout.LayoutParams hrLayoutParams = (RelativeLayout.LayoutParams) hr.getLayoutParams();
        hrLayoutParams.addRule(RelativeLayout.BELOW, viewId);
        addView(hr);
    }
}
