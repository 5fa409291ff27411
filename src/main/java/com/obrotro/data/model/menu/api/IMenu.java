/*
 * Menu contract: item lists per section identifier, plus the hosting activity.
 */
package com.obrotro.data.model.menu.api;

import com.obrotro.ui.base.TCActivity;

import java.util.List;

public interface IMenu {
    List<? extends IMenuItem> getMenuItems(String sectionIdentifier);
    TCActivity getActivity();
}
