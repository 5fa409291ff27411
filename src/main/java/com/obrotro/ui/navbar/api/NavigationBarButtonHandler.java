/*
 * Callbacks a navigation bar invokes for its back, next and extra buttons.
 */
package com.obrotro.ui.navbar.api;

public interface NavigationBarButtonHandler {
    public void navigationBarBackButtonClicked();
    public void navigationBarNextButtonClicked();
    public void navigationBarExtraButtonClicked();
}
