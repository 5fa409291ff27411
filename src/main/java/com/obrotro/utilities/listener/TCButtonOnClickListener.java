/*
 * Logs a clicked button's label locally as "ui_action <label>"; any view it is attached to must be
 * a Button.
 */
package com.obrotro.utilities.listener;

import android.view.View;
import android.widget.Button;

import com.obrotro.data.DataManager;

public class TCButtonOnClickListener implements View.OnClickListener {

	private static final String Tag = "EventTracker-BClick";
	@Override
	public void onClick(View v) {
		String text = ((Button)v).getText().toString();
		DataManager.getInstance().logToLocalFile(null, "ui_action "+text);
	}
}
