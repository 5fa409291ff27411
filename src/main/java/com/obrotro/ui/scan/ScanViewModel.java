package com.obrotro.ui.scan;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obrotro.data.DataManager;
import com.obrotro.data.model.shipment.Shipment;
import com.obrotro.data.scan.CodeItem;
import com.obrotro.data.scan.Scan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * ViewModel for ScanActivity that handles the scan list logic.
 * Communicates with the UI through callbacks.
 */
public class ScanViewModel {
    // Interface for UI callbacks
    public interface OnDataChangedListener {
        void onDataChanged();
        void onBarcodeCountChanged(int count);
        void onShipmentCountChanged(int count);
    }

    /**
     * One preferences file is shared by every instance; entries are kept apart only by the key
     * suffix.
     */
    private static final String PERSIST_SHARED_NAME = "ScanActivityPersist";
    /**
     * The constructor appends the suffix, so suffix "X" gives the key "BARCODE_ITEMS_X".
     */
    private String persistSharedKey = "BARCODE_ITEMS_";

    // Context is needed for SharedPreferences
    private Context context;

    // Listener for UI callbacks
    private OnDataChangedListener dataChangedListener;

    // Core data
    private List<CodeItem> items;
    /**
     * Keyed by barcode; it mirrors items and is what rejects duplicates, so both must change
     * together.
     */
    private Map<String, CodeItem> itemsMap;
    /**
     * A set, so barcodes sharing a group reference count once. For example, three barcodes in two
     * groups give 2.
     */
    private Set<String> shipmentCounters;

    // State variables
    private Long statusId;
    private String groupReference;
    /**
     * Set by adds only after the initial load, and by removals or status changes at any time.
     * saveTemporary and setInitialLoadComplete(true) clear it.
     */
    private boolean temporaryChanges = false;
    private boolean userAborted = false;
    private boolean listSavedByUser = false;
    private boolean initialLoadComplete = false;

    // Warning flag per shipment group reference
    private final Map<String, Boolean> warning = new HashMap<>();

    /**
     * Constructor
     *
     * @param context Context for accessing SharedPreferences
     * @param persistSharedKeySuffix Additional suffix for the persist shared key
     * @param statusId Initial status ID
     * @param groupReference Initial group reference
     */
    public ScanViewModel(Context context, String persistSharedKeySuffix, Long statusId, String groupReference) {
        this.context = context;
        this.persistSharedKey += persistSharedKeySuffix;
        this.items = new ArrayList<>();
        this.itemsMap = new HashMap<>();
        this.shipmentCounters = new HashSet<>();
        this.statusId = statusId;
        this.groupReference = groupReference;
    }

    /**
     * Set the data changed listener
     */
    public void setOnDataChangedListener(OnDataChangedListener listener) {
        this.dataChangedListener = listener;
    }

    /**
     * Add a barcode to the list
     */
    public void addBarcode(String barcode) {
        // Null, empty and already listed barcodes are ignored without any callback.
        if (barcode != null && !barcode.isEmpty() && !itemsMap.containsKey(barcode)) {
            CodeItem item = new CodeItem(barcode);
            item.setSuccess(true);

            Shipment shipment = DataManager.getInstance().getShipmentByBarcode(barcode);
            if (shipment != null) {
                populateItemFromShipment(item, shipment);
                // The group warning follows the scan-wide status, not this item's own flags.
                boolean hasWarning = statusId== 7; // Only set warning if the scan status is 7
                updateWarningStatus(item, hasWarning);

                // Add shipment group reference to counter set
                if (item.getGroupReference() != null && !item.getGroupReference().isEmpty()) {
                    // Only added here; counts are rebuilt only on removal or restore.
                    shipmentCounters.add(item.getGroupReference());

                    // Notify about shipment count change
                    if (dataChangedListener != null) {
                        dataChangedListener.onShipmentCountChanged(shipmentCounters.size());
                    }
                }

                // Apply status flags from the shipment's current status
                updateItemStatusFromShipment(item, shipment);
            } else {
                // Mark items not found in database as error
                item.setError(true);
                // Records a warning only if the item already carries a group reference.
                updateWarningStatus(item, true);
            }

            // Newest first, which is also the order persisted and restored.
            items.add(0, item); // Add at beginning of list
            itemsMap.put(barcode, item);

            // Mark temporary changes if initial load is complete
            if (this.initialLoadComplete) {
                // Items added before the initial load completes are not treated as unsaved
                // changes.
                temporaryChanges = true;
            }

            if (dataChangedListener != null) {
                dataChangedListener.onDataChanged();
                dataChangedListener.onBarcodeCountChanged(items.size());
            }
        }
    }

    /**
     * Remove a barcode from the list
     */
    public void removeBarcode(String barcode) {
        if (itemsMap.containsKey(barcode)) {
            CodeItem item = itemsMap.get(barcode);
            items.remove(item);
            itemsMap.remove(barcode);

            // Rebuild shipment counters
            recalculateShipmentCounters();

            // Unlike addBarcode, this marks changes even before the initial load completes.
            temporaryChanges = true;
            if (dataChangedListener != null) {
                dataChangedListener.onDataChanged();
                dataChangedListener.onBarcodeCountChanged(items.size());
                dataChangedListener.onShipmentCountChanged(shipmentCounters.size());
            }
        }
    }

    /**
     * Recalculate the shipment counters based on current items
     * Used when items are removed to ensure counters are accurate
     */
    private void recalculateShipmentCounters() {
        // Rebuilt from scratch because the set cannot tell whether another item still shares the
        // removed item's group reference.
        shipmentCounters.clear();
        for (CodeItem item : items) {
            if (item.getGroupReference() != null && !item.getGroupReference().isEmpty()) {
                shipmentCounters.add(item.getGroupReference());
            }
        }
    }

    /**
     * Update a barcode's status: 0 = success, 1 = warning, 2 = error.
     * Any other value clears all status flags.
     */
    public void updateItemStatus(String barcode, int status) {
        if (itemsMap.containsKey(barcode)) {
            CodeItem item = itemsMap.get(barcode);

            // Store previous state
            boolean wasSuccess = item.isSuccess();
            boolean wasWarning = item.isWarning();
            boolean wasError = item.isError();

            // Reset status
            item.setSuccess(false);
            item.setWarning(false);
            item.setError(false);

            // Only status 2 marks the group as warned. Status 1 and unknown values write false,
            // overwriting an earlier true for the whole group.
            boolean hasWarning = false;

            // Apply new status
            switch (status) {
                case 0: // Success
                    item.setSuccess(true);
                    break;
                case 1: // Warning
                    item.setWarning(true);
                    break;
                case 2: // Error
                    item.setError(true);
                    hasWarning = true;
                    break;
            }

            // Update warning status for the shipment group
            updateWarningStatus(item, hasWarning);

            // Check whether any flag changed
            boolean hasChanges = (wasSuccess != item.isSuccess() ||
                    wasWarning != item.isWarning() ||
                    wasError != item.isError());

            // The callback below fires even when nothing changed; only the dirty flag depends on
            // this check.
            if (hasChanges) {
                temporaryChanges = true;
            }

            // Let the UI know data changed
            if (dataChangedListener != null) {
                dataChangedListener.onDataChanged();
            }
        }
    }

    /**
     * Check if any shipments have warnings
     */
    public boolean hasWarnings() {
        // True if any group's latest write was true. A later false for the same group clears it.
        for (String groupRef : warning.keySet()) {
            if (warning.get(groupRef)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Update the warning status map
     */
    private void updateWarningStatus(CodeItem item, boolean hasWarning) {
        if (item.getGroupReference() != null && !item.getGroupReference().isEmpty()) {
            // Last write wins per group reference.
            warning.put(item.getGroupReference(), hasWarning);
        }
    }

    /**
     * Update item status based on shipment data
     */
    private void updateItemStatusFromShipment(CodeItem item, Shipment shipment) {
        // 7 sets error, 39 sets warning, and 4 or 6 set success; other values leave the flags as
        // they are. addBarcode already set success, so 7 leaves both success and error set.
        int currentStatusId = shipment.getCurrentStatusId();
        if (currentStatusId == 7) {
            item.setError(true);
        } else if (currentStatusId == 39) {
            item.setWarning(true);
        } else if (currentStatusId == 4 || currentStatusId == 6) {
            item.setSuccess(true);
        }
    }

    /**
     * Populate item with shipment data
     */
    private void populateItemFromShipment(CodeItem item, Shipment shipment) {
        item.setName(shipment.getRecipientName());
        item.setStreet(shipment.getRecipientAddressStreet());
        // Zipcode and city are joined by a space, e.g. "12345 Springfield". A null part appears as
        // "null" through string concatenation.
        item.setCity(shipment.getRecipientAddressZipcode() + " " + shipment.getRecipientAddressCity());
        item.setArea(shipment.getAreaLabel());
        item.setAreaColor(shipment.getAreaColor());
        item.setAreaTextColor(shipment.getAreaTextColor());
        // Numeric fields become strings, and null becomes "", which the comparator maps to the
        // default job order.
        item.setJobOrder(shipment.getJobOrder() != null ? shipment.getJobOrder().toString() : "");
        item.setAppointment(shipment.getAppointmentString());
        item.setWeight(shipment.getWeight() != null ? shipment.getWeight().toString() : "");
        item.setLength(shipment.getLength() != null ? shipment.getLength().toString() : "");
        item.setWidth(shipment.getWidth() != null ? shipment.getWidth().toString() : "");
        item.setHeight(shipment.getHeight() != null ? shipment.getHeight().toString() : "");
        item.setGroupReference(shipment.getGroupReference());
        item.setBarcodeLabel(shipment.getBarcodeLabel());
    }

    /**
     * Save temporary state
     */
    public void saveTemporary() {
        // Nothing is written when unchanged; the flag is reset only after writing.
        if (temporaryChanges) {
            persistItems();
            temporaryChanges = false;
        }
    }

    /**
     * Save final state
     */
    public void savePermanent() {

        // Only update database for actually scanned barcodes
        for (CodeItem item : items) {
            // Items not actually scanned are skipped here and left out of the Scan barcodes below.
            if (item.isActuallyScanned()) {
                // Determine status based on the item's flags
                Long itemStatusId = getStatusIdForItem(item);
                DataManager.getInstance().updateShipmentInDBByBarcode(item.getBarcode(), itemStatusId);
            }
        }

        List<CodeItem> barcodeList = new ArrayList<>();
        for (CodeItem codeItem : items) {
            if (codeItem.isActuallyScanned()) {
                barcodeList.add(codeItem);
            }
        }

        // The Scan receives the scan-wide status and group reference, not per-item values. In an
        // extra round the scan keeps its pieces: the round sends and removes only its own.
        Scan.getInstance().setStatus(statusId);
        Scan.getInstance().setGroupReference(groupReference);
        if (!Scan.getInstance().hasExtraVariationSitups()) Scan.getInstance().setBarcodes(barcodeList);

        // The stored copy is cleared so no restore is offered later. listSavedByUser is set
        // afterwards, so it is not persisted here.
        clearPersistedItems();
        this.listSavedByUser = true;
    }

    /**
     * Helper method to determine the status ID for an item based on its flags
     */
    private Long getStatusIdForItem(CodeItem item) {
        // Checks error before warning, the reverse of updateItemStatusFromShipment. Items with
        // only success or no flags fall back to the scan's statusId.
        if (item.isError()) {
            return 7L;
        } else if (item.isWarning()) {
            return 39L;
        } else if (item.isSuccess()) {
            return statusId; // Use the previously chosen status
        } else {
            // Fallback to original status
            return statusId;
        }
    }

    /**
     * Discard all changes and reset the shipments' current status
     */
    public void discardChanges() {
        // Clear persisted data
        clearPersistedItems();

        userAborted = true;
        // Resets by this view model's group reference, not by each item's.
        DataManager.getInstance().resetCurrentStatusIdByGroupReference(groupReference);
    }

    /**
     * Discard only temporary changes
     */
    public void discardTemporaryChanges() {
        // Unlike discardChanges, this leaves the shipments' status in DataManager as it is.
        clearPersistedItems();
        temporaryChanges = false;
        userAborted = true;
    }

    /**
     * Persist the current items to SharedPreferences
     */
    private void persistItems() {
        SharedPreferences storage = context.getSharedPreferences(PERSIST_SHARED_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();

        JSONArray jsonArray = new JSONArray();
        for (CodeItem item : items) {
            JSONObject itemJson = new JSONObject();
            // These keys must match the ones read in restorePersistedItems.
            itemJson.put("barcode", item.getBarcode());

            // Save status booleans
            itemJson.put("success", item.isSuccess());
            itemJson.put("warning", item.isWarning());
            itemJson.put("error", item.isError());

            // Save other fields
            itemJson.put("actuallyScanned", item.isActuallyScanned());
            itemJson.put("scanTime", item.getScanTime());
            itemJson.put("name", item.getName());
            itemJson.put("street", item.getStreet());
            itemJson.put("city", item.getCity());
            itemJson.put("area", item.getArea());
            itemJson.put("areaColor", item.getAreaColor());
            itemJson.put("areaTextColor", item.getAreaTextColor());
            itemJson.put("jobOrder", item.getJobOrder());
            itemJson.put("appointment", item.getAppointment());
            itemJson.put("weight", item.getWeight());
            itemJson.put("length", item.getLength());
            itemJson.put("width", item.getWidth());
            itemJson.put("height", item.getHeight());
            itemJson.put("groupReference", item.getGroupReference());
            itemJson.put("placeholder", item.getPlaceholder());
            itemJson.put("barcodeLabel", item.getBarcodeLabel());

            jsonArray.add(itemJson);
        }

        JSONObject root = new JSONObject();
        root.put("items", jsonArray);
        root.put("savedByUser", listSavedByUser);
        // Written for reference only; restore never reads it.
        root.put("persistSharedKey", persistSharedKey);

        // apply() returns before the write reaches disk.
        editor.putString(persistSharedKey, root.toJSONString());
        editor.apply();

        Log.d("ScanViewModel", "Persisted items: " + root.toJSONString());
    }

    /**
     * Check if there are persisted items
     */
    public boolean hasPersistedItems() {
        SharedPreferences storage = context.getSharedPreferences(PERSIST_SHARED_NAME, Context.MODE_PRIVATE);
        // A missing or cleared entry yields "", which fails to parse and so reports false.
        String persisted = storage.getString(persistSharedKey, "");

        try {
            JSONObject root = (JSONObject) new JSONParser().parse(persisted);
            JSONArray jsonArray = (JSONArray) root.get("items");

            // A null or empty items array both mean there is nothing to restore.
            return jsonArray != null && !jsonArray.isEmpty();
        } catch (Exception exc) {
            return false;
        }
    }

    /**
     * Restore persisted items
     */
    public void restorePersistedItems() {
        SharedPreferences storage = context.getSharedPreferences(PERSIST_SHARED_NAME, Context.MODE_PRIVATE);
        String persisted = storage.getString(persistSharedKey, "");

        try {
            // Lists are cleared only after parsing succeeds, so unparseable data leaves the
            // current items untouched.
            JSONObject root = (JSONObject) new JSONParser().parse(persisted);
            JSONArray jsonArray = (JSONArray) root.get("items");

            // Clear current data
            items.clear();
            itemsMap.clear();
            shipmentCounters.clear();

            // Restore items
            for (Object obj : jsonArray) {
                JSONObject itemJson = (JSONObject) obj;
                String barcode = (String) itemJson.get("barcode");
                CodeItem item = new CodeItem(barcode);

                // Restore status booleans
                item.setSuccess((Boolean) ScanViewModelHelper.getOrDefault(itemJson, "success", false));
                item.setWarning((Boolean) ScanViewModelHelper.getOrDefault(itemJson, "warning", false));
                item.setError((Boolean) ScanViewModelHelper.getOrDefault(itemJson, "error", false));

                // Restore other fields with defaults for optional ones
                item.setActuallyScanned((Boolean) ScanViewModelHelper.getOrDefault(itemJson, "actuallyScanned", true));
                // json-simple parses whole numbers as Long, which makes this cast valid.
                item.setScanTime((Long) ScanViewModelHelper.getOrDefault(itemJson, "scanTime", System.currentTimeMillis()));
                item.setName((String) ScanViewModelHelper.getOrDefault(itemJson, "name", ""));
                item.setStreet((String) ScanViewModelHelper.getOrDefault(itemJson, "street", ""));
                item.setCity((String) ScanViewModelHelper.getOrDefault(itemJson, "city", ""));
                item.setArea((String) ScanViewModelHelper.getOrDefault(itemJson, "area", ""));
                item.setAreaColor((String) ScanViewModelHelper.getOrDefault(itemJson, "areaColor", ""));
                item.setAreaTextColor((String) ScanViewModelHelper.getOrDefault(itemJson, "areaTextColor", ""));
                item.setJobOrder((String) ScanViewModelHelper.getOrDefault(itemJson, "jobOrder", ""));
                item.setAppointment((String) ScanViewModelHelper.getOrDefault(itemJson, "appointment", ""));
                item.setWeight((String) ScanViewModelHelper.getOrDefault(itemJson, "weight", ""));
                item.setLength((String) ScanViewModelHelper.getOrDefault(itemJson, "length", ""));
                item.setWidth((String) ScanViewModelHelper.getOrDefault(itemJson, "width", ""));
                item.setHeight((String) ScanViewModelHelper.getOrDefault(itemJson, "height", ""));
                item.setGroupReference((String) ScanViewModelHelper.getOrDefault(itemJson, "groupReference", ""));
                item.setPlaceholder((String) ScanViewModelHelper.getOrDefault(itemJson, "placeholder", ""));
                item.setBarcodeLabel((String) ScanViewModelHelper.getOrDefault(itemJson, "barcodeLabel", ""));

                // Appended in stored order, which keeps the newest-first order from when the list
                // was persisted.
                items.add(item);
                itemsMap.put(barcode, item);

                // Add to shipment counters
                if (item.getGroupReference() != null && !item.getGroupReference().isEmpty()) {
                    shipmentCounters.add(item.getGroupReference());
                }
            }

            // Get saved by user flag
            Boolean savedByUser = (Boolean) ScanViewModelHelper.getOrDefault(root, "savedByUser", false);
            this.listSavedByUser = savedByUser != null ? savedByUser : false;

            // Notify UI
            if (dataChangedListener != null) {
                dataChangedListener.onDataChanged();
                dataChangedListener.onBarcodeCountChanged(items.size());
                dataChangedListener.onShipmentCountChanged(shipmentCounters.size());
            }

        } catch (Exception exc) {
            Log.e("ScanViewModel", "Error restoring persisted items", exc);
            // Unreadable data is wiped so it is not offered for restore again.
            clearPersistedItems();
        }
    }

    private void clearPersistedItems() {
        SharedPreferences storage = context.getSharedPreferences(PERSIST_SHARED_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();
        // Cleared by writing "" rather than removing the key; hasPersistedItems treats "" as
        // empty.
        editor.putString(persistSharedKey, "");
        editor.apply();

        Log.d("ScanViewModel", "Cleared persisted items");
    }

    // Getters for data
    public List<CodeItem> getItems() {
        // Returns the internal list itself, not a copy.
        return items;
    }

    public int getShipmentCount() {
        return shipmentCounters.size();
    }

    public int getBarcodeCount() {
        return items.size();
    }

    public boolean hasTemporaryChanges() {
        return temporaryChanges;
    }

    public boolean isUserAborted() {
        return userAborted;
    }

    public boolean isListSavedByUser() {
        return listSavedByUser;
    }

    /**
     * Sort comparator for item list
     */
    public Comparator<CodeItem> getSortComparator(boolean isOrderedList, boolean isNegativeScan) {
        return (item1, item2) -> {
            if (!isNegativeScan) {
                // Every pair compares equal, so a stable sort keeps the current order.
                return 0; // No sorting outside a negative scan
            }

            int result = Long.compare(item1.getScanTime(), item2.getScanTime());
            if (isOrderedList) {
                // Null or empty job orders use the default; any other value must parse as an int.
                int jobOrder1 = (item1.getJobOrder() != null && !item1.getJobOrder().isEmpty())
                        ? Integer.parseInt(item1.getJobOrder()) : Shipment.getJobOrderDefault();
                int jobOrder2 = (item2.getJobOrder() != null && !item2.getJobOrder().isEmpty())
                        ? Integer.parseInt(item2.getJobOrder()) : Shipment.getJobOrderDefault();

                // Equal scan times are ordered by job order descending
                int jobOrderResult = Integer.valueOf(jobOrder1).compareTo(jobOrder2) * -1;
                if (result == 0) {
                    return jobOrderResult;
                }
            }

            return result;
        };
    }

    /**
     * Mark initial load as complete
     */
    public void setInitialLoadComplete(boolean complete) {
        this.initialLoadComplete = complete;
        // The list just loaded counts as the clean baseline.
        if (complete) {
            // When initial load is complete, there are no temporary changes yet
            temporaryChanges = false;
        }
    }

    /**
     * Check if initial load is complete
     */
    public boolean getInitialLoadComplete() {
        return initialLoadComplete;
    }
}
