/*
 * Detects a burst of taps: clicks are counted within a 5000 ms window opened by the first click,
 * and the eighth one calls onClickWithThreshold, which is empty by default.
 */
package com.obrotro.utilities.listener;

import android.view.View;

public class ThresholdOnClickListener implements View.OnClickListener {
	private long milliseconds = 5000;
	private int threshold = 8;
	private long firstClickTime = 0;
	private int clickCount = 0;

	@Override
	public void onClick(View v) {
		long currentTime = System.currentTimeMillis();
		if(firstClickTime == 0 || currentTime - firstClickTime > milliseconds){
			firstClickTime = System.currentTimeMillis();
			clickCount = 0;			
		}
		clickCount++;
		// Equality fires only once per window; further clicks in that window go past 8 without
		// firing again.
		if(clickCount == threshold){
			onClickWithThreshold(v);
		}
	}

	public void onClickWithThreshold(View v){
		
	}
}
