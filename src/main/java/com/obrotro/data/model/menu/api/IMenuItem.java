/*
 * Menu entry, usable as a section list item, with title, action, icon, status and click callback.
 */
package com.obrotro.data.model.menu.api;

import com.applantation.android.svg.SVG;
import com.obrotro.ui.utilities.sectionlist.SectionListItem;

public interface IMenuItem extends SectionListItem {
    String getTitle();
    String getAction();
    SVG getIcon();
    Object getItem();
    Long getStatusId();
    void menuItemClicked();
}
