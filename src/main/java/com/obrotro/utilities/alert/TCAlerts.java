/*
 * Contract for toasts and titled action alerts; only the array variant returns its dialog.
 */
package com.obrotro.utilities.alert;

import android.app.AlertDialog;

import java.util.Set;

public interface TCAlerts {
	public void toast(String message);
	public void showAlert(String title, Set<String> actions, TCAlertListener listener);
	public AlertDialog showAlert(String title, String[] actions, TCAlertListener listener);
}
