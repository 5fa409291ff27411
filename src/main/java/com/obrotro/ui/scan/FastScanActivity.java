/*
 * Fast scan screen. Each added barcode starts a lookup through startParallelTask. The lookup fills
 * text cells from the shipment map, updates the barcode's process item, and compares the
 * appointment and delivery avis dates with today. A date difference plays the error sound, flags
 * the item as an error and offers to undo the barcode. When SettingsFromDB value 20 is 1 and both
 * the screen and the shipment have status 5 with the shipment accepted, forbidDialog also offers
 * an undo. createLookupTask lets subclasses supply their own task.
 */
package com.obrotro.ui.scan;

import android.os.Bundle;

import com.obrotro.data.DataManager;
import com.obrotro.data.model.language.L;
import com.obrotro.data.model.scan.ScanProcessItem;
import com.obrotro.data.model.settings.SettingsFromDB;
import com.obrotro.data.model.shipment.Shipment;
import com.obrotro.utilities.alert.TCAlertListener;
import com.obrotro.utilities.date.TCDateHelper;
import com.obrotro.utilities.settings.TCSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class FastScanActivity extends ScanActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses inherit this onCreate, so group barcodes stay hidden in their lists too.
        hideGroupeBarcodes = true;
    }

    @Override
    protected void addBarcode(String barcode) {
        super.addBarcode(barcode);
        // Lookups go through startParallelTask with the task from createLookupTask, not through
        // execute.
        startParallelTask(createLookupTask());
    }

    /**
     * Option 0 undoes the barcode looked up. Option 1 only logs the choice. Nothing is
     * shown when restrictions are bypassed.
     */
    private void forbidDialog(String barcode) {
        if (!TCSettings.getInstance().isAvoidsettingrestrictions()) {
            // The error sound plays before the alert, using this activity as the context.
            DataManager.getInstance().playErrorSound(this);
            showAlert("Die Sendung wurde schon beladen", new String[]{"Rückgängig", L.get("tcl_next")}, new TCAlertListener() {
                @Override
                public void onClick(int selectedOption) {
                    if (selectedOption == 0) {
                        // back
                        removeBarcode(barcode);
                        reload();
                    } else {
                        if (selectedOption == 1) {
                            // next
                            logToLocalFile(null, "different_recipients_alert_pressed", "yes");
                        }
                    }
                }
            });
        }
    }


    /**
     * Builds the text cell values keyed by field name. Name and city each join two fields with a
     * space, and a null field shows up as the text null.
     */
    public HashMap<String, String> getShipmentAsHashMap(Shipment currentShipment) {

        HashMap map = new HashMap<>();
        map.put("name", currentShipment.getRecipientCompany() + " " + currentShipment.getRecipientName());
        map.put("street", currentShipment.getRecipientAddressStreet());
        map.put("city", currentShipment.getRecipientAddressZipcode() + " " + currentShipment.getRecipientAddressCity());
        map.put("appointment", currentShipment.getShortAppointmentString());
        map.put("group_reference", currentShipment.getGroupReference());
        String jobOrder = currentShipment.getJobOrder();
        // Both null and empty job orders fall back to Shipment.getJobOrderDefault, converted with
        // String.valueOf.
        if (jobOrder == null || jobOrder.isEmpty()) {
            jobOrder = String.valueOf(Shipment.getJobOrderDefault());
        }
        map.put("job_order", jobOrder);
        map.put("area_color", currentShipment.getAreaColor());
        map.put("area_text_color", currentShipment.getAreaTextColor());
        map.put("area", currentShipment.getAreaLabel());
        map.put("weight", currentShipment.getWeight());
        map.put("length", currentShipment.getLength());
        map.put("width", currentShipment.getWidth());
        map.put("height", currentShipment.getHeight());

        return map;
    }


    /**
     * Overridable factory, so a subclass can change the lookup that addBarcode starts.
     */
    protected LookupPerBarcodeFastScanTask createLookupTask() {
        return new LookupPerBarcodeFastScanTask();
    }

    class LookupPerBarcodeFastScanTask extends LookupPerBarcodeTask {

        @Override
        protected void ready(Shipment currentShipment) {
            log("lookupReady getRecipientAddressCity " + currentShipment.getRecipientAddressCity());
            setTextCellValues(getShipmentAsHashMap(currentShipment));
            log("currentStatus sid " + status);
            log("currentStatus s " + currentShipment.getStatusId());
            log("currentStatus getAccepted " + currentShipment.getAccepted());
            // Because && short-circuits, the intValue calls are reached only when setting 20 is 1
            // and the screen status is 5.
            if (SettingsFromDB.getInstance().get(20) == 1 && status == 5
                    && currentShipment.getStatusId().intValue() == 5
                    && currentShipment.getAccepted().intValue() == 1) {
                forbidDialog(latestBarcode);
            }
            // Kept in a final local for the date alert's undo, because latestBarcode is cleared at
            // the end of ready.
            final String lBarcode = latestBarcode;

            // Only barcodes that have a process item are marked. checkForComplete chooses between
            // success and warning.
            if (processList.get(latestBarcode) != null) {
                if (processList.get(latestBarcode).checkForComplete(currentShipment)) {
                    processList.get(latestBarcode).setSuccess(true);
                    processList.get(latestBarcode).setActuallyScanned(true);
                    // On completion, each registered barcode of the group that also has a process
                    // item is marked successful. Null entries become empty strings and are
                    // skipped.
                    ArrayList barcodesInGroupArray = ScanProcessItem.getBarcodesRegisteredForGroup(currentShipment.getGroupReference());
                    if (barcodesInGroupArray != null) {
                        for (Object barcodeString : barcodesInGroupArray) {
                            String barcode = barcodeString != null ? barcodeString.toString() : "";
                            if (!barcode.isEmpty() && processList.containsKey(barcode)) {
                                processList.get(barcode).setSuccess(true);
                            }
                        }
                    }
                } else {
                    processList.get(latestBarcode).setWarning(true);
                }
            }
            // Any nonzero difference is an error. The avis date counts only when setting 7 is 1.
            Calendar currentDate = Calendar.getInstance();
            long daysBetweenActualAndEnd = 0;
            long daysBetweenStartAndActual = 0;
            // Each pair measures the gap in both directions with TCDateHelper.daysBetween. A
            // missing date leaves both values at zero, so it cannot trigger the alert.
            if (currentShipment.getAppointmentFrom() != null) {
                Calendar appointmentFrom = Calendar.getInstance();
                appointmentFrom.setTime(currentShipment.getAppointmentFrom());
                daysBetweenActualAndEnd = TCDateHelper.daysBetween(currentDate.getTime(), appointmentFrom.getTime());
                daysBetweenStartAndActual = TCDateHelper.daysBetween(appointmentFrom.getTime(), currentDate.getTime());
            }
            long daysBetweenActualAndEndAvis = 0;
            long daysBetweenStartAndActualAvis = 0;
            if (currentShipment.getDeliveryAvisDate() != null
                    && SettingsFromDB.getInstance().get(7) == 1) {
                Calendar appointment = Calendar.getInstance();
                appointment.setTime(currentShipment.getDeliveryAvisDate());
                daysBetweenActualAndEndAvis = TCDateHelper.daysBetween(currentDate.getTime(), appointment.getTime());
                daysBetweenStartAndActualAvis = TCDateHelper.daysBetween(appointment.getTime(), currentDate.getTime());
            }

            // If all four values are zero, no alert appears and the item keeps its success or
            // warning state.
            if (daysBetweenActualAndEnd != 0 || daysBetweenActualAndEndAvis != 0 || daysBetweenStartAndActualAvis != 0 || daysBetweenStartAndActual != 0) {
                DataManager.getInstance().playErrorSound(getApplicationContext());

                // The error flag is set before updateAdapter so the refreshed list shows it.
                processList.get(latestBarcode).setError(true);

                updateAdapter();
                long daysBetween = 0;
                String toOrFrom = "";
                // For example, if only start-to-actual is 3, the text reads "vor 3". An
                // actual-to-end gap overrides this below with "in", and the avis value is
                // preferred in both cases.
                if (daysBetweenStartAndActualAvis == 0 && daysBetweenStartAndActual == 0) {
                    daysBetween = daysBetweenActualAndEnd;

                    toOrFrom = "";
                } else {
                    daysBetween = daysBetweenStartAndActualAvis != 0 ? daysBetweenStartAndActualAvis : daysBetweenStartAndActual;
                    toOrFrom = " vor ";
                }
                if (daysBetweenActualAndEnd != 0 || daysBetweenActualAndEndAvis != 0) {
                    toOrFrom = " in ";
                    daysBetween = daysBetweenActualAndEndAvis != 0 ? daysBetweenActualAndEndAvis : daysBetweenActualAndEnd;
                }

                showAlert("Die Zustellung sollte" + toOrFrom + daysBetween + " Tage(n) stattfinden", new String[]{L.get("tcl_leave_here"), L.get("tcl_pick_up")}, new TCAlertListener() {
                    @Override
                    public void onClick(int selectedOption) {
                        // Option 0 undoes the barcode captured before latestBarcode was cleared;
                        // the other option keeps it.
                        if (selectedOption == 0) {
                            // back
                            removeBarcode(lBarcode);
                            reload();
                        }
                    }
                });
            }
            // Cleared so the next lookup does not reuse the previous barcode.
            latestBarcode = "";
        }

        @Override
        protected void notFound() {
            // Here no setting turns a barcode that is not found into an undo.
            notFoundDialog(status, scannedBarcode);
        }
    }
}
