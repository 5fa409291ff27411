/*
 * Turns one menu entry from JSON into a menu item that knows which screen to open. The constructor
 * reads label, translation, action, order, visibility, URL and status id, and registers any
 * "variation" array with the Scan singleton under the item's action. The "android_action" string
 * selects an Activity class from a table built for each instance, and getIntent starts that class
 * with the title, URL and status id as extras. A click travels from the item through its section
 * and menu to the activity.
 */
package com.obrotro.data.model.menu.implementation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.View;

import com.applantation.android.svg.SVG;
import com.obrotro.data.base.TCObject;
import com.obrotro.data.model.language.L;
import com.obrotro.data.model.menu.api.IMenuItem;
import com.obrotro.data.scan.Scan;
import com.obrotro.ui.jobs.JobsActivity;
import com.obrotro.ui.jobs.WorkflowRollkarteActivity;
import com.obrotro.ui.scan.BulkLoadedScanRefactoredActivity;
import com.obrotro.ui.scan.DeliveredScanActivity;
import com.obrotro.ui.scan.DirectScanActivity;
import com.obrotro.ui.scan.FetchedActivity;
import com.obrotro.ui.scan.InputAndInventoryScanActivity;
import com.obrotro.ui.scan.JoinedScanActivity;
import com.obrotro.ui.scan.LadestellenScanActivity;
import com.obrotro.ui.scan.LoadedScanActivity;
import com.obrotro.ui.scan.LocationScanAcitivity;
import com.obrotro.ui.scan.OutgoingGoodsActivity;
import com.obrotro.ui.scan.RecipientLoadScanActivity;
import com.obrotro.ui.scan.StoredScanActivity;
import com.obrotro.ui.scan.TakenOverScanActivity;
import com.obrotro.ui.shipment.ShipmentActivity;
import com.obrotro.ui.stat.StatActivity;
import com.obrotro.ui.track.TrackingActivity;
import com.obrotro.ui.variations.VariationsActivity;
import com.obrotro.utilities.logging.TCLogger;

import dm.zbar.android.scanner.ZBarScanner2LoadingEquipmentActivity;

import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TCMenuItem extends TCObject implements IMenuItem {

	private TCMenuSection section;
	private String label;
	private String translation;
	private Long order;
	private Boolean visible;
	private SVG icon;
	private String action;
	private String url = "";
	private Long shipmentStatusId;

	/**
	 * Holds the translation and serves as both getItem's result and the text that toString
	 * returns.
	 */
	public Object item;
	/**
	 * Keys are action strings. Several actions, such as "shipment_undelivered" and
	 * "shipment_station", open the same VariationsActivity.
	 */
	private HashMap<String, Class> mapping = new HashMap<String, Class>();

	public TCMenuItem(JSONObject json, TCMenuSection section) {
		TCLogger.logd("MenuItem", "json: " + json);
		this.mapping.put("shipment_add", ShipmentActivity.class);
		this.mapping.put("shipment_add_customer_id",
				RecipientLoadScanActivity.class);
		this.mapping.put("tracer", JobsActivity.class);
		this.mapping
				.put("workflow_rollkarte", WorkflowRollkarteActivity.class);
		this.mapping.put("shipment_loaded", LoadedScanActivity.class);
		this.mapping.put("shipment_bulk_cargo",
				BulkLoadedScanRefactoredActivity.class);
		this.mapping.put("shipment_outgoing_goods",
				OutgoingGoodsActivity.class);
		this.mapping.put("shipment_fetched", FetchedActivity.class);
		this.mapping.put("shipment_direct", DirectScanActivity.class);
		this.mapping.put("shipment_delivered", DeliveredScanActivity.class);
		this.mapping.put("shipment_station_deliver",
				LocationScanAcitivity.class);
		this.mapping.put("shipment_undelivered", VariationsActivity.class);
		this.mapping.put("shipment_station", VariationsActivity.class);
		this.mapping.put("shipment_joined", JoinedScanActivity.class);
		this.mapping.put("shipment_stored", StoredScanActivity.class);
		this.mapping.put("shipment_taken_over", TakenOverScanActivity.class);
		this.mapping.put("shipment_input_inventory",
				InputAndInventoryScanActivity.class);
		this.mapping.put("shipment_yes_empty_container",
				ZBarScanner2LoadingEquipmentActivity.class);
		this.mapping.put("shipment_no_empty_container",
				VariationsActivity.class);
		this.mapping.put("shipment_ladestellen_scan",
				LadestellenScanActivity.class);
		this.mapping.put("stat", StatActivity.class);
		this.mapping.put("track", TrackingActivity.class);
		this.mapping.put("shipment_fetch_no_scan", VariationsActivity.class);
		this.mapping.put("shipment_fetch_failed", VariationsActivity.class);
		this.mapping.put("shipment_delivered_no_scan",
				VariationsActivity.class);
		// A missing "label", "translation" or "android_action" key gives null, and calling
		// toString on it throws a NullPointerException.
		this.label = json.get("label").toString();
		this.translation = json.get("translation").toString();
		this.action = json.get("android_action").toString();
		this.order = (Long) json.get("order");
		// Only a value of exactly 1 makes the item visible. A missing key throws when the null
		// Long is unboxed.
		this.visible = ((Long) json.get("visible")) == 1;
		JSONArray variations = (JSONArray) json.get("variation");
		if (variations != null) {
			log("Variations: " + json);
			// This runs while the menu is being built, so building a menu also fills Scan's
			// variations, keyed by this item's action.
			Scan.getInstance().addVariations(this.action, variations);
		}
		// A string of ten characters or fewer is treated as having no icon.
		if (json.get("icon_base64").toString().length() > 10) {
			try {
				// the decoded icon is not used; only the decoding is checked
				Base64.decode(json.get("icon_base64").toString(),
						Base64.DEFAULT);
			} catch (Exception e) {
				e.printStackTrace();
				this.icon = null;
			}
		} else {
			this.icon = null;
		}
		// A missing "url" leaves the empty-string default, so getUrl never returns null.
		Object _url = json.get("url");
		if (_url != null) {
			this.url = _url.toString();
		}

		this.item = this.translation;
		this.section = section;
		// The status id may be null if the key is absent. It is passed on unchanged as the
		// "statusId" extra.
		this.shipmentStatusId = (Long) json.get("status_id");
	}

	public Object getItem() {
		return this.item;
	}

	/**
	 * Ignores convertView and returns a new empty View on every call.
	 */
	public View getView(Context context, View convertView) {
		return new View(context);
	};

	public String getSectionString() {
		return this.section.getTranslation();
	}

	public String getTitle() {
		return this.getTranslation();
	}

	public SVG getIcon() {
		return this.getSvGIcon();
	};

	public String getAction() {
		return this.getItemAction();
	}

	public String toString() {
		return this.item.toString();
	}

	/**
	 * An action missing from the table, including a null action, gives null.
	 */
	private Class getTargetActivityClass() {
		return this.mapping.get(this.action);
	}

	/**
	 * Returns null for an action with no screen in the mapping.
	 */
	public Intent getIntent(Activity activity) {
		if (this.getTargetActivityClass() == null) return null;
		Intent returner = new Intent(activity, this.getTargetActivityClass());
		returner.putExtra("title", this.getTranslation());
		returner.putExtra("backButtonTitle", L.get("tcl_menu"));
		returner.putExtra("url", this.getUrl());
		returner.putExtra("statusId", this.shipmentStatusId);
		return returner;
	}

	public String getUrl() {
		return this.url;
	}

	public String getLabel() {
		return label;
	}

	public String getTranslation() {
		return translation;
	}

	public SVG getSvGIcon() {
		return icon;
	}

	public String getItemAction() {
		return action;
	}

	public Long getStatusId() {
		return this.shipmentStatusId;
	}

	public TCMenuSection getMenuSection() {
		return section;
	}

	/**
	 * Works only after construction has set the section. It depends on the section's menu having
	 * an activity.
	 */
	public void menuItemClicked() {
		this.getMenuSection().getMenu().getActivity().menuItemClicked(this);
	}
}
