/*
 * Builds a navigation bar in code: a back arrow at the left, a bold centred title, and at the
 * right a row holding an optional extra button and the next button inside a clickable container.
 * Sizes are given in dp and converted to pixels with the screen density. Taps on the back
 * container, the extra button and the next container go to the handler set through
 * setButtonHandler, and are ignored while none is set. setNextButtonTitle, setNextButtonIcon and
 * disableEnableNextButton all change the next button's state, so whichever runs last decides it.
 */
package com.obrotro.ui.navbar.implementation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrotro.R;
import com.obrotro.ui.navbar.api.NavigationBarButtonHandler;
import com.obrotro.ui.navbar.api.NavigationUnit;

public class NavigationBar extends RelativeLayout implements NavigationUnit {


    private Context context;
    /**
     * Receives the forwarded clicks; it stays null until setButtonHandler is called.
     */
    NavigationBarButtonHandler activity;
    Button backButton;
    TextView titleView;
    Button nextButton;
    Button extraButton;
    /**
     * Final and assigned in the constructor before setNextButtonIcon runs, because that call
     * toggles this container.
     */
    private final LinearLayout llNextButtonContainer;

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        float scale = getResources().getDisplayMetrics().density;
        // Rounds dp to pixels: at density 2.0, 16 * 2 + 0.5 = 32.5, which truncates to 32 px.
        int mPadding = (int) (16 * scale + 0.5f);
        int mMinimumTopHeight = 24;
        int mMinimumTopWidth = 24;
        int mExtraButtonWidth = 28;
        int width;
        int height;

        LinearLayout llBackButtonContainer = new LinearLayout(context);
        llBackButtonContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        llBackButtonContainer.setGravity(Gravity.CENTER_VERTICAL);

        backButton = new Button(context);
        backButton.setBackground(getResources().getDrawable(R.drawable.baseline_arrow_back_24));
        // The button itself is not clickable, so taps reach the wider container that carries the
        // listener.
        backButton.setClickable(false);
        width = (int) (mMinimumTopWidth * scale + 0.5f);
        // The same 24 dp size is reused for the next button and as the left padding of the title
        // and of the next container.
        height = (int) (mMinimumTopHeight * scale + 0.5f);

        LinearLayout.LayoutParams backButtonLayout = new LinearLayout.LayoutParams(width, height);
        backButtonLayout.leftMargin = mPadding;
        backButtonLayout.rightMargin = mPadding;
        backButton.setLayoutParams(backButtonLayout);
        llBackButtonContainer.addView(backButton);
        llBackButtonContainer.setOnClickListener(v -> backButtonClicked());
        addView(llBackButtonContainer);


        titleView = new TextView(context);
        RelativeLayout.LayoutParams titleViewLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleViewLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleView.setLayoutParams(titleViewLayout);
        titleView.setTextColor(getResources().getColor(R.color.soft_black));
        titleView.setTextSize(16);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        // A left padding of one icon width shifts the centred text to the right.
        titleView.setPadding(width, 0, 0, 0);
        addView(titleView);


        LinearLayout llExtraButtonContainer = new LinearLayout(context);
        RelativeLayout.LayoutParams llExtraButtonContainerLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        llExtraButtonContainerLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        llExtraButtonContainerLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        llExtraButtonContainerLayout.setMargins(0, 0, mPadding, 0);
        llExtraButtonContainer.setLayoutParams(llExtraButtonContainerLayout);


        int widthExcButton = (int) (mExtraButtonWidth * scale + 0.5f);
        int heightExcButton = (int) (mExtraButtonWidth * scale + 0.5f);

        // Built from a RelativeLayout.LayoutParams to take its 28 dp square size; the gravity set
        // next centres the button vertically in its row.
        LinearLayout.LayoutParams flExcButtonLayout = new LinearLayout.LayoutParams(new RelativeLayout.LayoutParams(widthExcButton, heightExcButton));
        flExcButtonLayout.gravity = Gravity.CENTER_VERTICAL;


        extraButton = new Button(context);
        extraButton.setLayoutParams(flExcButtonLayout);
        extraButton.setTextSize(12);
        extraButton.setTextColor(Color.WHITE);
        extraButton.setBackground(getResources().getDrawable(android.R.drawable.ic_menu_more));
        // Stays hidden until setExtraButtonIcon receives a non-null resource id.
        extraButton.setVisibility(View.GONE);
        extraButton.setOnClickListener(view -> extraButtonClicked());

        llNextButtonContainer = new LinearLayout(context);
        RelativeLayout.LayoutParams llNextButtonContainerLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        llNextButtonContainerLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        llNextButtonContainerLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        llNextButtonContainer.setPadding(width, 0, 0, 0);
        llNextButtonContainer.setLayoutParams(llNextButtonContainerLayout);
        llNextButtonContainer.setGravity(Gravity.CENTER_VERTICAL);

        nextButton = new Button(context);
        nextButton.setLayoutParams(new RelativeLayout.LayoutParams(width, height));

        nextButton.setTextSize(12);
        nextButton.setTextColor(getResources().getColor(R.color.soft_black));
        nextButton.setVisibility(View.GONE);
        nextButton.setClickable(false);
        // Called only after the container and the button exist, because it changes both. It leaves
        // the next icon visible and the container clickable, despite the GONE set above.
        setNextButtonIcon(R.drawable.ic_next);

        llNextButtonContainer.addView(nextButton);
        llNextButtonContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                nextButtonClicked();
            }
        });

        llExtraButtonContainer.addView(extraButton);
        // Added in this order, so the extra button sits to the left of the next button.
        llExtraButtonContainer.addView(llNextButtonContainer);
        addView(llExtraButtonContainer);

    }

    /**
     * Replaces any earlier handler; passing null turns every button click into a no-op.
     */
    public void setButtonHandler(NavigationBarButtonHandler _activity) {
        activity = _activity;
    }

    /**
     * Each click method forwards to the handler only when one is set.
     */
    public void backButtonClicked() {
        if (activity != null) {
            activity.navigationBarBackButtonClicked();
        }
    }

    public void extraButtonClicked() {
        if (activity != null)
            activity.navigationBarExtraButtonClicked();
    }

    public void nextButtonClicked() {
        if (activity != null)
            activity.navigationBarNextButtonClicked();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setBackButtonTitle(String title) {
        // The text is drawn on top of the arrow drawable that serves as the button's background.
        if (backButton != null)
            backButton.setText(title);
    }

    @Override
    public void setNextButtonTitle(String title) {
        if (nextButton != null) {

            // A null or empty title hides the button and stops container clicks, but the container
            // itself stays visible; a title shows the button and makes the container clickable.
            if (title == null || title.length() == 0) {
                llNextButtonContainer.setClickable(false);
                nextButton.setVisibility(View.GONE);
            } else {
                llNextButtonContainer.setClickable(true);
                nextButton.setVisibility(View.VISIBLE);
            }
            // Runs in both branches, so a null or empty title also clears the text.
            nextButton.setText(title);

        }
    }

    /**
     * Null hides both the container and the button and blocks container clicks. An id shows both,
     * makes the container clickable and sets the drawable as the button's background. Unlike
     * setNextButtonTitle, this also changes the container's own visibility.
     */
    public void setNextButtonIcon(Integer resourceId) {
        if (nextButton != null)
            if (resourceId == null) {
                disableEnableNextButton(false, View.GONE);
            } else {
                disableEnableNextButton(true, View.VISIBLE);

                nextButton.setBackground(getResources().getDrawable(resourceId));
            }
    }

    /**
     * clickable controls only the container's clickability. The visibility value is applied to
     * both the container and the button.
     */
    public void disableEnableNextButton(boolean clickable, int visibility) {
        llNextButtonContainer.setClickable(clickable);
        llNextButtonContainer.setVisibility(visibility);
        nextButton.setVisibility(visibility);
    }

    /**
     * Null hides the extra button; an id shows it with that drawable as its background. Its click
     * listener stays attached in both cases.
     */
    public void setExtraButtonIcon(Integer resourceId) {
        if (extraButton != null) {
            if (resourceId == null) {
                extraButton.setVisibility(GONE);
            } else {
                extraButton.setVisibility(View.VISIBLE);
                extraButton.setBackground(getResources().getDrawable(resourceId));
            }
        }
    }
}
