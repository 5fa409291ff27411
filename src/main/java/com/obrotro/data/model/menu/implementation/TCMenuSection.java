/*
 * Holds one menu section parsed from JSON: its label, translation, order, visibility and items.
 * Each object in the "nav" array becomes a TCMenuItem that points back to this section, and that
 * back link is what lets item clicks reach the menu's activity.
 */
package com.obrotro.data.model.menu.implementation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TCMenuSection {

	private String label;
	private String translation;
	private Long order;
	private Boolean visible;
	private List<TCMenuItem> items = new ArrayList<TCMenuItem>();
	private TCMenu menu;
	private String icon;

	public TCMenuSection(TCMenu menu, JSONObject json) {
		this.menu = menu;
		this.label = json.get("label").toString();
		this.translation = json.get("translation").toString();
		this.order = (Long) json.get("order");
		// Visible only when the value equals 1. A missing "visible" key throws while unboxing.
		this.visible = ((Long) json.get("visible")) == 1;
		JSONArray items = (JSONArray) json.get("nav");
		// Without a "nav" array the section has no items, and this is not an error.
		if (items != null) {
			Iterator<JSONObject> iterator = items.iterator();
			while (iterator.hasNext()) {
				this.items.add(new TCMenuItem(iterator.next(), this));
			}

		}
	}

	public TCMenu getMenu() {
		return menu;
	}

	/**
	 * Returns the live list, so callers can change this section's items through it.
	 */
	public List<TCMenuItem> getItems() {
		return items;
	}

	public String getLabel() {
		return label;
	}

	public Long getOrder() {
		return order;
	}

	public String getTranslation() {
		return translation;
	}

	public Boolean getVisible() {
		return visible;
	}

}
