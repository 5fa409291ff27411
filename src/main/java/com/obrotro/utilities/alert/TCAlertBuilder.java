/*
 * Builds Android list dialogs whose item taps are logged locally through DataManager and then
 * passed by index to a TCAlertListener. The list overload copies into an array and delegates to
 * the array overload. createToast returns an unshown dialog that holds only a message.
 */
package com.obrotro.utilities.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.obrotro.data.DataManager;

import java.util.ArrayList;

public class TCAlertBuilder {
	
	@SuppressWarnings("unused")
	private static final String Tag = "EventTracker-Alert";

	public static AlertDialog create(Context context, final String msg, ArrayList<String> els, final TCAlertListener listener) {
		final String[] items = new String[els.size()];
		for(int i = 0; i < els.size(); i++){
			items[i] = els.get(i);
		}
		return create(context, msg, items, listener);
	}
	
	public static AlertDialog create(Context context, final String msg, final String[] items, final TCAlertListener listener){
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setTitle(msg);
		alertBuilder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The log line joins the title and the tapped label, so title "Pick" and item "A"
				// give "ui_alert Pick A". It is written before the listener runs.
				DataManager.getInstance().logToLocalFile(null, new String[] {"ui_alert "+msg+" "+items[which]});
				listener.onClick(which);
			}
		});		
		return alertBuilder.create();
	}
	
	public static AlertDialog createToast(Context context, final String msg) {
		AlertDialog alert = new AlertDialog.Builder(context).create();
		alert.setMessage(msg);
		return alert;
	}
}
