/*
 * Operations for wiring a button handler and for setting the title, button titles and icons of a
 * navigation bar.
 */
package com.obrotro.ui.navbar.api;

public interface NavigationUnit {
    public void setButtonHandler(NavigationBarButtonHandler handler);

    public void setTitle(String title);

    public void setBackButtonTitle(String title);

    public void setNextButtonTitle(String title);

    public void setNextButtonIcon(Integer resourceId);

    public void setExtraButtonIcon(Integer resourceId);
}
