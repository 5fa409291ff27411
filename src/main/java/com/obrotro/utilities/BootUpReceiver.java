/*
 * On any broadcast, calls onloginReady on the menu activity's current instance; any exception
 * thrown there is caught and ignored.
 */
package com.obrotro.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obrotro.ui.menu.MenuActivity;

public class BootUpReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			MenuActivity.getInstance().onloginReady();

		} catch (Exception e) {
			e.getMessage();
		}
	}

}
