/*
 * A RelativeLayout whose background is a square-cornered vertical gradient, running from the
 * company's light colour at the top to its dark colour at the bottom, both read from
 * KeyValueStorage. It stores a button handler, but nothing in this class calls it.
 */
package com.obrotro.ui.navbar.implementation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.obrotro.data.userdata.KeyValueStorage;
import com.obrotro.ui.navbar.api.NavigationBarButtonHandler;

public class ToolBar extends RelativeLayout {


    private Context context;
    NavigationBarButtonHandler activity;

    public ToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        // Color.parseColor throws IllegalArgumentException for strings it cannot parse, so the
        // view cannot be built unless the stored colours parse.
        Integer light = Color.parseColor(KeyValueStorage.getInstance().getCompanyColors().light);
        Integer normal = Color.parseColor(KeyValueStorage.getInstance().getCompanyColors().normal);
        Integer dark = Color.parseColor(KeyValueStorage.getInstance().getCompanyColors().dark);
        GradientDrawable gradient = new GradientDrawable( GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {light ,dark});
        gradient.setCornerRadius(0f);

        setBackgroundDrawable(gradient);
    }

    public void setButtonHandler(NavigationBarButtonHandler _activity) {
        activity = _activity;
    }
}
