/*
 * Records the outcome of a single barcode scan and also holds group-scan state shared across
 * scans. The per-scan fields are the barcode, the mutually exclusive success, warning and error
 * flags, and the scan time. Group state is kept only on the static instance: for each group
 * reference, the barcodes scanned so far, the number of pieces needed, and the barcodes to hide.
 * Instance methods such as checkForComplete read and write the singleton's maps no matter which
 * object they are called on. Per-scan fields round-trip through JSON, and unset clears the group
 * state.
 */
package com.obrotro.data.model.scan;

import com.obrotro.data.base.TCObject;
import com.obrotro.data.model.shipment.Shipment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

@SuppressWarnings("serial")
public class ScanProcessItem extends TCObject implements Serializable {

	/**
	 * Created when the class loads, using the no-argument constructor. Its maps are the only group
	 * state that the methods consult.
	 */
	private static final ScanProcessItem instance = new ScanProcessItem();

	public static ScanProcessItem getInstance() {
		return instance;
	};

	private String currentBarcode = "";
	private Boolean error = null;
	private Boolean warning = null;
	private Boolean success = null;
	private Boolean inactiveMode = false;
	private long scanTime = -1;
	/**
	 * Maps a group reference to the barcodes scanned for it, in scan order. Stored lists are never
	 * empty, because checkForComplete always appends and removeFromGroupList drops lists that
	 * become empty.
	 */
	private HashMap<String, ArrayList> groupList = new HashMap<String, ArrayList>();
	private HashMap<String, Integer> groupNeededPieceCount = new HashMap<String, Integer>();
	private ArrayList hideListItem = new ArrayList();
	/**
	 * Being transient, it is skipped by Java serialization.
	 */
	private transient Shipment currentShipment = null;

	public ScanProcessItem() {
		this.currentBarcode = "";
		this.reset();
	}

	public ScanProcessItem(String barcode) {
		this.reset();
		this.currentBarcode = barcode;
	}

	/**
	 * reset is not called here, so a missing flag stays null. If "scanTime" is missing, unboxing
	 * throws and the exception is printed. Fields set before that point are kept, and scanTime
	 * stays at its initial -1, which means not scanned.
	 */
	public ScanProcessItem(JSONObject json) {
		try {
			this.currentBarcode = (String) json.get("currentBarcode");
			this.error = (Boolean) json.get("error");
			this.warning = (Boolean) json.get("warning");
			this.success = (Boolean) json.get("success");
			this.scanTime = (Long) json.get("scanTime");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void reset() {
		// Clears only the three flags. The barcode and the scan time are left unchanged.
		this.error = this.warning = this.success = false;
	}

	public String getCurrentBarcode() {
		return this.currentBarcode;
	}

	public Boolean getSuccess() {
		return this.success;
	}

	public void setSuccess(Boolean success) {
		this.success = success;
		// Setting true clears the other two flags, so at most one flag is true at a time. Setting
		// false leaves them as they are, and passing null throws when unboxed.
		if (success) {
			this.warning = this.error = false;
		}
	}

	public Boolean getError() {
		return this.error;
	}

	public void setError(Boolean error) {
		this.error = error;
		if (error) {
			this.success = this.warning = false;
		}
	}

	public Boolean getWarning() {
		return this.warning;
	}

	public void setWarning(Boolean warning) {
		this.warning = warning;
		if (warning) {
			this.success = this.error = false;
		}
	}

	public Boolean getActuallyScanned() {
		return scanTime > -1;
	}

	public long getScanTime() {
		return scanTime;
	}

	public void setActuallyScanned(Boolean scanned) {
		// The value -1 marks "not scanned"; otherwise the field stores the current time in
		// milliseconds.
		this.scanTime = (scanned ? System.currentTimeMillis() : -1);
	}

	public void setInactiveMode(Boolean inactiveMode) {
		this.inactiveMode = inactiveMode;
	}

	public boolean getInactiveMode() {
		return this.inactiveMode;
	}

	public boolean checkItemToHide() {
		ScanProcessItem sps = getInstance();
		if (sps.hideListItem.contains(this.currentBarcode)) {
			return true;
		}
		return false;
	}

	/**
	 * Removes the first occurrence of the value from every group list that holds it, editing the
	 * lists in place and dropping any that become empty. For a list left non-empty, its new last
	 * barcode is removed from the hide list. For example, removing b from [a, b, c] leaves [a, c]
	 * and takes c off the hide list.
	 */
	public void removeFromGroupList(String shipmentGroupReference) {
		ScanProcessItem sps = getInstance();
		HashMap<String, ArrayList> oldList = sps.groupList;
		if (oldList != null) {
			HashMap<String, ArrayList> newList = new HashMap<String, ArrayList>();
			for (Map.Entry<String, ArrayList> entry : oldList.entrySet()) {
				ArrayList updList = entry.getValue();
				if (updList.contains(shipmentGroupReference)) {
					updList.remove(shipmentGroupReference);
					if (updList.size() > 0) {
						newList.put(entry.getKey(), updList);
						sps.hideListItem.remove(updList
								.get(updList.size() - 1));
					}
				} else {
					newList.put(entry.getKey(), updList);
				}
			}

			sps.groupList = newList;
		}
	}

	/**
	 * If the group is known and the barcode is already in its list, the method only compares the
	 * counts. A new barcode for a known group first puts the group's current last barcode on the
	 * hide list and is then appended. For an unknown group, a new list is started. For example, if
	 * needed has 3 entries and the group holds [a, b], scanning c hides b, stores [a, b, c] and
	 * returns true. A missing needed list counts as 0.
	 */
	public Boolean checkForComplete(Shipment s) {
		Integer neededPieceCount;
		ArrayList barcodeList = new ArrayList();
		this.currentShipment = s;

		if (getInstance().groupList.containsKey(s.getGroupReference())) {

			barcodeList = getInstance().groupList.get(s
					.getGroupReference());
			if (barcodeList.contains(this.currentBarcode)) {

				if (s.getNeeded() != null) {
					neededPieceCount = s.getNeeded().size();
					if (s.getGroupReference() != null) {
						// A null group reference is still a key in groupList, but its needed count
						// is never stored.
						getInstance().groupNeededPieceCount.put(
								s.getGroupReference(), neededPieceCount);
					}
				} else {
					neededPieceCount = 0;

				}

				if (neededPieceCount != barcodeList.size())
					return false;
				return true;

			} else {
				getInstance().hideListItem.add(barcodeList
						.get(barcodeList.size() - 1));
			}
		}

		barcodeList.add(this.currentBarcode);
		getInstance().groupList.put(s.getGroupReference(), barcodeList);

		log("tcliste barcodeList " + barcodeList.toString());
		log("tcliste shipment count " + s.getShipmentGroupCount());
		log("tcliste trackcode " + s.getGroupReference());
		log("tcliste list count "
				+ getInstance().groupList.get(s.getGroupReference()).size());

		if (s.getNeeded() != null) {
			neededPieceCount = s.getNeeded().size();
			if (s.getGroupReference() != null) {
				getInstance().groupNeededPieceCount.put(s.getGroupReference(),
						neededPieceCount);
			}
		} else {
			neededPieceCount = 0;
		}

		if (neededPieceCount == getInstance().groupList.get(s
				.getGroupReference()).size()) {
			return true;
		}

		return false;
	}

	/**
	 * Returns how many barcodes the group holds, or 1 when nothing is registered for it.
	 */
	public Integer scanDifference(Shipment s) {
		Integer diff = 1;

		if (getInstance().groupList.get(s.getGroupReference()) != null) {
			diff = getInstance().groupList.get(s.getGroupReference()).size();
		}

		return diff;
	}

	/**
	 * Returns the stored list itself, not a copy, so a caller's changes alter the group state.
	 */
	public static ArrayList getBarcodesRegisteredForGroup(String groupReference) {
		ScanProcessItem sps = getInstance();

		if (groupReference != null && sps.groupList != null
				&& sps.groupList.containsKey(groupReference)) {
			return sps.groupList.get(groupReference);
		}
		return null;
	}

	public static Integer getNeededPieceCountForGroup(String groupReference) {
		if (groupReference == null) {
			return null;
		}
		return getInstance().groupNeededPieceCount.get(groupReference);
	}

	/**
	 * Replaces all three maps on the singleton. Per-scan fields are untouched.
	 */
	public void unset() {
		getInstance().groupList = new HashMap<String, ArrayList>();
		getInstance().groupNeededPieceCount = new HashMap<String, Integer>();
		getInstance().hideListItem = new ArrayList();
	}

	/**
	 * Writes only the five keys that the JSON constructor reads. Group state and inactiveMode are
	 * not included.
	 */
	public JSONObject getJSONObject() {
		JSONObject returner = new JSONObject();
		returner.put("currentBarcode", this.currentBarcode);
		returner.put("error", this.error);
		returner.put("warning", this.warning);
		returner.put("success", this.success);
		returner.put("scanTime", this.scanTime);

		return returner;
	}

}
