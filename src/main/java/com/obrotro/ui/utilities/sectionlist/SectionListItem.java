/*
 * Lets a sectioned list ask each entry for its data, its section heading text and its row view,
 * with convertView passed in for reuse.
 */
package com.obrotro.ui.utilities.sectionlist;

import android.content.Context;
import android.view.View;

/**
 * An entry of a list grouped in sections.
 */
public interface SectionListItem {
    Object getItem();

    String getSectionString();

    View getView(Context context, View convertView);
}
