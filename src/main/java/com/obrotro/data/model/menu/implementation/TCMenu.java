/*
 * Builds a navigation menu from a JSON object and answers queries for its items. Each JSONObject
 * returned by an IndexedJsonIterator over that JSON becomes a TCMenuSection, and each section
 * builds its own TCMenuItems from its "nav" array. The menu keeps the activity so that an item's
 * menuItemClicked can walk item, then section, then menu to reach it. Both query methods flatten
 * items into a new list, keeping section order and then item order.
 */
package com.obrotro.data.model.menu.implementation;

import com.obrotro.data.base.TCObject;
import com.obrotro.data.model.menu.api.IMenu;
import com.obrotro.data.model.menu.api.IMenuItem;
import com.obrotro.data.model.settings.SettingsFromDB;
import com.obrotro.data.utilities.json.IndexedJsonIterator;
import com.obrotro.ui.base.TCActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONObject;

public class TCMenu extends TCObject implements IMenu {
	private TCActivity activity;
	private List<TCMenuSection> sections = new ArrayList<TCMenuSection>();

	JSONObject json;

	public TCMenu(TCActivity activity, JSONObject json) {
		this.json = json;
		this.activity = activity;
		// If building any section throws, the exception is printed and the sections added before
		// it are kept, so the menu can end up partial or empty.
		IndexedJsonIterator jsonIterator = new IndexedJsonIterator(this.json);
		try {
			while (jsonIterator.hasNext()) {
				JSONObject nextSection = jsonIterator.getNext();
				this.sections.add(new TCMenuSection(this, nextSection));

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public TCActivity getActivity() {
		return this.activity;
	}

	/**
	 * A null identifier returns the items of every section. Otherwise only sections whose label
	 * equals it exactly contribute, and several sections with the same label all add their items.
	 */
	public List<IMenuItem> getMenuItems(String sectionIdentifier) {
		List<IMenuItem> returner = new ArrayList<IMenuItem>();
		log("getMenuItems " + sectionIdentifier);
		for (Iterator<TCMenuSection> iterator = sections.iterator(); iterator
				.hasNext();) {
			TCMenuSection section = iterator.next();
			log("Section: " + section.getLabel());
			if (sectionIdentifier == null
					|| section.getLabel().equals(sectionIdentifier)) {
				for (Iterator<TCMenuItem> itemIterator = section.getItems()
						.iterator(); itemIterator.hasNext();) {
					TCMenuItem item = itemIterator.next();
					log("Item: " + item.getLabel());
					returner.add(item);
				}
			}
		}
		return returner;
	}

	/**
	 * Section order is compared through its string form, so a Long 1 matches "1". A section whose
	 * order is not 1 to 4 can be excluded only by the label test. For example, with a null
	 * identifier, a section of order 5 is always included.
	 */
	public List<IMenuItem> getMenuItemsFilteredBySettings(
			String sectionIdentifier) {
		List<IMenuItem> returner = new ArrayList<IMenuItem>();
		log("getMenuItems " + sectionIdentifier);
		for (Iterator<TCMenuSection> iterator = sections.iterator(); iterator
				.hasNext();) {
			TCMenuSection section = iterator.next();
			log("Section: " + section.getLabel());

			// a section is skipped when its setting (39-42) is set to 1
			if (!((section.getOrder().toString().equals("1") && SettingsFromDB
					.get(39).intValue() == 1)
					|| (section.getOrder().toString().equals("2") && SettingsFromDB
							.get(40).intValue() == 1)
					|| (section.getOrder().toString().equals("3") && SettingsFromDB
							.get(41).intValue() == 1)
					|| (section.getOrder().toString().equals("4") && SettingsFromDB
							.get(42).intValue() == 1)
					|| (sectionIdentifier != null && !section.getLabel().equals(
							sectionIdentifier)))) {

				for (Iterator<TCMenuItem> itemIterator = section.getItems()
						.iterator(); itemIterator.hasNext();) {
					TCMenuItem item = itemIterator.next();
					log("Item: " + item.getLabel());
					returner.add(item);
				}
			}
		}
		return returner;
	}
}
