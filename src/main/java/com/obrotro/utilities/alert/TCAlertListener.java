/*
 * Callback that receives the zero-based index of the tapped dialog item.
 */
package com.obrotro.utilities.alert;

public interface TCAlertListener {
	public void onClick(int which);
}
