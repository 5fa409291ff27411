/*
 * Callback for short and long presses of the home key.
 */
package com.obrotro.utilities.homewatcher;

public interface OnHomePressedListener {
    public void onHomePressed();

    public void onHomeLongPressed();
}
