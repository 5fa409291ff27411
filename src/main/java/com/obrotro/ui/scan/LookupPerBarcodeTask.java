/*
 * Looks up one barcode in the shipment data of the Scan singleton as a parallel task and reports
 * the result to a listener. before records how many shipments the list holds, task tries the full
 * barcode and then a partial-barcode match, and after compares the list size to find a newly added
 * shipment. On success the listener can get a shipment-not-for-user call before the final
 * completion call; onError reports failure with both flags false.
 */
package com.obrotro.ui.scan;

import android.util.Log;

import com.obrotro.data.concurrency.TCParallelTask;
import com.obrotro.data.concurrency.TaskParams;
import com.obrotro.data.concurrency.TaskResult;
import com.obrotro.data.model.settings.SettingsFromDB;
import com.obrotro.data.model.shipment.Shipment;
import com.obrotro.data.scan.Scan;
import com.obrotro.data.userdata.KeyValueStorage;
import com.obrotro.utilities.settings.TCSettings;

public class LookupPerBarcodeTask extends TCParallelTask {
    private final String barcode;

    private final boolean lookupOnlyLocal;
    private final boolean isSettingAvoidRestrictions;
    private final boolean noRecipient;
    private final Long status;
    private OnLookupCompletedListener completedListener;
    private boolean notFound = false;
    private boolean found = false;
    private final ScanViewModel viewModel;
    private int shipmentCountBefore = 0;

    public LookupPerBarcodeTask(ScanViewModel viewModel, String barcode, boolean noRecipient, boolean lookupOnlyLocal, Long status) {
        this.viewModel = viewModel;
        this.barcode = barcode;
        this.noRecipient = noRecipient;
        this.lookupOnlyLocal = lookupOnlyLocal;
        this.status = status;
        // The setting is read once, when the task is constructed.
        this.isSettingAvoidRestrictions = TCSettings.getInstance().isAvoidsettingrestrictions();
    }

    public void setOnLookupCompletedListener(OnLookupCompletedListener listener) {
        this.completedListener = listener;
    }

    @Override protected void before() {
        // Taken before the lookup so that after can tell whether the lookup appended a shipment.
        shipmentCountBefore = Scan.getInstance().getShipmentList().size();
    }

    @Override protected void task(TaskParams params) throws Exception {
        // A true result means no match for the full barcode and triggers the partial-barcode
        // lookup; the barcode counts as not found only if that returns true too.
        boolean notInDb = Scan.getInstance().needsShipments(barcode, noRecipient, status, lookupOnlyLocal);

        if (notInDb) {
            notInDb = Scan.getInstance().needShipmentByPartOfBarcode(barcode, lookupOnlyLocal);
        }

        if (notInDb) {
            notFound = true;
            return;
        }

        found = true;
    }


    /**
     * When found, the listener can get onLookupCompleted twice: first without a shipment, then
     * with the last shipment added if the list grew.
     */
    @Override protected void after(TaskResult result) {
        if (completedListener == null) {
            return;
        }

        if (notFound) {
            completedListener.onLookupCompleted(barcode, false, true, null);
            return;
        }

        if (found) {
            completedListener.onLookupCompleted(barcode, true, false, null);
        }

        // No shipment is reported when the list is empty or unchanged: with 3 shipments before and
        // 3 after, only the first callback is made.
        if (Scan.getInstance().getShipmentList().isEmpty() ||
                shipmentCountBefore == Scan.getInstance().getShipmentList().size()) {
            return;
        }

        // The last element is taken as the shipment this lookup added.
        Shipment shipment = Scan.getInstance().getShipmentList().get(Scan.getInstance().getShipmentList().size() - 1);

        // Needs setting 13 set to 1, an exact label match, a status other than 16 or 17, and a
        // current user id that differs from the responsible member; the completion call below
        // still follows.
        if (SettingsFromDB.get(13) == 1
                && barcode.equals(shipment.getBarcodeLabel())
                && status.intValue() != 16
                && status.intValue() != 17
                && KeyValueStorage.getInstance().getId() != shipment.getResponsibleMember().intValue()) {
            completedListener.onShipmentNotForUser(shipment.getBarcodeLabel());
        }

        if (SettingsFromDB.get(12) == 1
                && !isSettingAvoidRestrictions
                && shipment.getStatusId() != null) {
            Integer shipmentStatus = shipment.getStatusId();
        }

        completedListener.onLookupCompleted(barcode, true, false, shipment);
    }

    /**
     * Both flags false tells an error apart from not found, which sets the notFound flag.
     */
    @Override protected void onError(TaskResult result) {
        if (completedListener != null) {
            completedListener.onLookupCompleted(barcode, false, false, null);
        }
        Log.e("LookupPerBarcodeTask", "Error looking up barcode: " + barcode);
    }

    public interface OnLookupCompletedListener {
        void onLookupCompleted(String barcode, boolean fromCloud, boolean notFound, Shipment shipment);
        void onShipmentNotForUser(String barcodeLabel);
    }
}
