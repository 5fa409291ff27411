/*
 * Menu section contract: owning menu, label, translation, order, visibility and items.
 */
package com.obrotro.data.model.menu.api;

import java.util.List;

public interface IMenuSection {
    IMenu getMenu();
    String getLabel();
    String getTranslation();
    Long getOrder();
    Boolean getVisible();
    List<IMenuItem> getItems();
}
