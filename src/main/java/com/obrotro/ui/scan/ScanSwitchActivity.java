/*
 * Scan screen that steps through the child views of a ViewFlipper. It moves to the next view with
 * a right-to-left slide when the bottom bar is tapped, or after the base class has handled the
 * next button. The slide animations are built fresh on each flip from translations relative to the
 * parent.
 */
package com.obrotro.ui.scan;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

import com.obrotro.ui.navbar.api.NavigationBarButtonHandler;
import com.obrotro.ui.navbar.api.NavigationUnit;

public class ScanSwitchActivity extends ScanActivity implements NavigationBarButtonHandler {
    ViewFlipper flipper;
    NavigationUnit navBar;
    String title;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // findViewById finds the flipper only after the layout is set, so it is looked up after
        // super.onCreate.
        flipper = findViewById(com.obrotro.R.id.flipper);
        bottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both views move toward the left: the incoming view enters from the right while
                // the outgoing one leaves to the left.
                flipper.setInAnimation(inFromRightAnimation());
                flipper.setOutAnimation(outToLeftAnimation());
                flipper.showNext();
            }
        });
    }

    @Override
    public void navigationBarBackButtonClicked() {
        // Delegates unchanged, so the back button does not flip views.
        super.navigationBarBackButtonClicked();
    }

    @Override
    public void navigationBarNextButtonClicked() {
        // The base next handling runs first, and the flipper then advances whatever that handling
        // did; showNext wraps from the last child back to the first.
        super.navigationBarNextButtonClicked();
        flipper.setInAnimation(inFromRightAnimation());
        flipper.setOutAnimation(outToLeftAnimation());
        flipper.showNext();
    }

    private Animation inFromRightAnimation() {

        // X moves from one parent width to the right (+1.0) to 0, with Y fixed at 0, over 800 ms;
        // the accelerate interpolator starts slowly and speeds up toward the end.
        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                0.0f);
        inFromRight.setDuration(800);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    private Animation outToLeftAnimation() {
        // Moves the outgoing view from 0 to one parent width to the left (-1.0) with the same 800
        // ms timing, so both views move together.
        Animation outtoLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                0.0f);
        outtoLeft.setDuration(800);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }

    /**
     * Mirror of inFromRightAnimation that starts one parent width to the left, for a left-to-right
     * slide.
     */
    private Animation inFromLeftAnimation() {

        Animation inFromLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                0.0f);
        inFromLeft.setDuration(800);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }

    private Animation outToRightAnimation() {
        // Counterpart of outToLeftAnimation that ends one parent width to the right; together with
        // inFromLeftAnimation the views slide from left to right.
        Animation outtoRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                0.0f);
        outtoRight.setDuration(800);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
    }
}
