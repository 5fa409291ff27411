/*
 * Provides a RelativeLayout base with helpers that convert sp and dp to pixels using the display
 * metrics, set this view's own layout parameters, and build a divider line. setWidthHeight records
 * a size in dp and applies it in pixels through setWidthHeightPix, which sets a pixel size
 * directly.
 */
package com.obrotro.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obrotro.R;

public class MHRelative extends RelativeLayout {

	private int widthToSet;
	private int heightToSet;
	
	public MHRelative(Context context) {
            super(context);
	}

	public float pixelFromSp(int sp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				sp, getResources().getDisplayMetrics());
    }

    /**
     * The cast drops the fraction; at density 1.5, 7 dp gives 10.5 and becomes 10 pixels.
     */
    protected int pixelsFromDP(float dp){
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    protected void setMatchWrap(){
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);
    }

	/**
	 * Width and height are in dp, and widthToSet and heightToSet keep these dp values, not the
	 * converted pixels.
	 */
	protected void setWidthHeight(int width, int height){
		setWidthToSet(width);
		setHeightToSet(height);

		int tempHeight = pixelsFromDP(heightToSet);
		int tempWidth = pixelsFromDP(widthToSet);

		setWidthHeightPix(tempWidth, tempHeight);
	}

	public void setWidthHeightPix(int width, int height){
		// A new params object replaces the current one, so any rules or margins set earlier on
		// this view's params are dropped.
		RelativeLayout.LayoutParams layoutParams = new android.widget.RelativeLayout.LayoutParams(width, height);
		setLayoutParams(layoutParams);
	}

	public void setWidthToSet(int widthToSet){
		this.widthToSet = widthToSet;
	}

	public int getWidthToSet(){
		return widthToSet;
	}



	public void setHeightToSet(int heightToSet){
		this.heightToSet = heightToSet;
	}

	public int getHeightToSet(){
		return heightToSet;
	}
	
	protected View hr() {
		View hr = new View(getContext());
		hr.setBackgroundColor(getResources().getColor(R.color.grey));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixelsFromDP(1));
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.setMargins(pixelsFromDP(10), 0, pixelsFromDP(10), 0);
		hr.setLayoutParams(lp);
		return hr;
	}

}
