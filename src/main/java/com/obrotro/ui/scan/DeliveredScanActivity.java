/*
 * Delivered scan screen. Each added barcode starts its own lookup. The result updates the group's
 * missing barcodes, the package counter and a recipient hash, and it can raise alerts for a
 * different recipient or a location barcode that does not match. When SettingsFromDB value 4 is -1
 * and restrictions are not bypassed, lookups stay local, and barcodes that are not found or that
 * would need the add-shipment dialog are removed again through forbidDialog. The Next button
 * writes the last shipment's status and group reference into the Scan singleton, warns while group
 * members are still missing, and then passes through nextClicked before a LookupTask starts.
 */
package com.obrotro.ui.scan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obrotro.R;
import com.obrotro.data.DataManager;
import com.obrotro.data.model.language.L;
import com.obrotro.data.model.settings.SettingsFromDB;
import com.obrotro.data.model.shipment.Shipment;
import com.obrotro.data.scan.Scan;
import com.obrotro.ui.utilities.TCSystemServices;
import com.obrotro.utilities.alert.TCAlertListener;
import com.obrotro.utilities.settings.TCSettings;

public class DeliveredScanActivity extends ScanActivity {

    /**
     * Hash of the lowercased recipient company plus name of the first shipment found. It stays
     * empty until then, so the first lookup stores it and later lookups are compared against it.
     */
    private String recipientHash = "";
    /**
     * Shipment from the most recent successful lookup. While it is null, the Next button falls
     * back to the inherited shipment and skips the missing-parcels warning.
     */
    private Shipment lastShipment = null;

    public DeliveredScanActivity() {
        // Delivery keeps recipient data, leaves out the sender, and requires a signature and
        // further steps.
        noRecipient = false;
        noSender = true;
        signatureRequired = true;
        hasNextSteps = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both conditions must hold, so with the bypass setting on, lookups are not limited to
        // local data.
        if (SettingsFromDB.getInstance().get(4) == -1
                && !TCSettings.getInstance().isAvoidsettingrestrictions()) {
            lookupOnlyLocal = true;
            hideNext();
        }
    }

    private void hideNext() {
        setNextTitle(null);
    }

    @Override
    protected void addBarcode(String barcode) {
        super.addBarcode(barcode);
        log("addBarcode: " + barcode);
        // A fresh lookup task runs for every added barcode, and its ready or notFound callback
        // handles the result.
        new LookupPerBarcode().execute();
    }

    @Override
    protected void setNextTitle(String newValue) {
        // Titles passed here have no effect in this screen; forbidDialog clears the button title
        // directly through navBar instead.
        return; // ignoring this here
    }


    @Override
    protected void setNextViewParam(Shipment currentShipment) {
        TCSystemServices.getInstance().defineNextViewForDelivery(currentShipment);
    }

    @Override
    public void navigationBarNextButtonClicked() {
        // Restored to the constructor's values on every click before moving on.
        signatureRequired = true;
        hasNextSteps = true;
        log("TCShipment " + lastShipment);
        // Before any lookup succeeds, the inherited shipment is used. If both are null, no status
        // or group reference is written.
        Shipment mShipment = lastShipment != null ? lastShipment : shipment;
        if (mShipment != null) {
            Integer statusId = mShipment.getStatusId();
            // getStatusId returns an Integer, which is widened to long only when it is present.
            if (statusId != null) {
                Scan.getInstance().setStatus((long) statusId);
            }
            Scan.getInstance().setGroupReference(mShipment.getGroupReference());
        }
        // With no looked-up shipment, the missing set is not consulted and the flow continues
        // directly.
        if (lastShipment == null) {
            nextStep();
        } else if (missing.size() > 0) {
            // Option 0 continues despite missing parcels; the cancel option leaves the screen as
            // it is.
            showAlert("Sie haben nicht alle Packstücke gescannt", new String[]{L.get("tcl_next"), L.get("tcl_cancel")}, new TCAlertListener() {
                @Override
                public void onClick(int selectedOption) {
                    if (selectedOption == 0) {
                        nextStep();
                    }
                }
            });
        } else {
            nextStep();
        }
    }

    private void nextStep() {
        // nextClicked acts as a gate, and the LookupTask starts only when it returns true.
        if (nextClicked()) {
            new LookupTask().execute();
        }
    }

    /**
     * Undoes the given barcode (the one looked up, or the last in the list) and reloads. It does
     * nothing when setting restrictions are bypassed.
     */
    private void forbidDialog(String barcode) {
        if (!TCSettings.getInstance().isAvoidsettingrestrictions()) {
            log("myBarcode " + barcode);
            removeBarcode(barcode);
            reload();
            // When removing the barcode empties the list, the Next button title is cleared through
            // navBar, because setNextTitle ignores its argument here.
            if (items.size() == 0) {
                navBar.setNextButtonTitle(null);
            }
            showAlert("Die Sendung wurde nicht beladen oder freigegeben", new String[]{"OK"}, new TCAlertListener() {
                @Override
                public void onClick(int selectedOption) {
                }
            });
        }
    }

    @Override
    protected void showAddShipmentDialog(Intent intent) {
        log("lastShipment accepted scan getInstance " + Scan.getInstance().getIsAccepted());
        // lookupOnlyLocal is only set in onCreate under this same setting. Both checks together
        // route the add-shipment request to an undo of the last barcode in the list.
        if (SettingsFromDB.getInstance().get(4) == -1 && lookupOnlyLocal) {
            forbidDialog(lastBarcodeInList);
        } else {
            super.showAddShipmentDialog(intent);
        }
    }

    class LookupPerBarcode extends LookupPerBarcodeTask {

        @Override
        protected void start() {
            // The counter appears on the first lookup, while GONE stays hidden.
            if (DeliveredScanActivity.this.countPackes.getVisibility() == View.INVISIBLE) {
                DeliveredScanActivity.this.countPackes.setVisibility(View.VISIBLE);
            }
        }


        private void checkforDifferentRecipient(Shipment currentShipment, final String tempBarcode) {
            // Recipients are compared only when SettingsFromDB value 8 is 1.
            if (SettingsFromDB.getInstance().get(8) == 1) {
                // Lowercasing both parts makes the comparison ignore case, so "ACME" + "Bob" and
                // "acme" + "bob" produce the same hash.
                String recipient = currentShipment.getRecipientCompany().toLowerCase() + currentShipment.getRecipientName().toLowerCase();
                String recipientHashLocal = DataManager.getInstance().md5(recipient);
                if (recipientHash.length() == 0) {
                    recipientHash = recipientHashLocal;
                } else {
                    // A mismatch plays the error sound. Option 0 undoes this barcode and reloads;
                    // option 1 keeps it and only writes a log entry.
                    if (!recipientHash.equals(recipientHashLocal)) {
                        DataManager.getInstance().playErrorSound(getApplicationContext());
                        showAlert("Unterschiedliche Empfänger", new String[]{"Rückgängig", L.get("tcl_next")}, new TCAlertListener() {
                            @Override
                            public void onClick(int selectedOption) {
                                if (selectedOption == 0) {
                                    // back
                                    removeBarcode(tempBarcode);
                                    reload();
                                } else if (selectedOption == 1) {
                                    // next
                                    logToLocalFile(null, "different_recipients_alert_pressed", "yes");
                                }
                            }
                        });
                    }
                }
            }
        }

        private void setReadyState() {
            // The success colour and done text mark the whole group as scanned.
            bottomBar.setBackgroundColor(getResources().getColor(R.color.success));
            barcodeSum.setText(L.get("tcl_done"));
        }

        @Override
        protected void ready(Shipment currentShipment) {
            log("found group_reference on shipment " + currentShipment.getBarcodeLabel());
            lastShipment = currentShipment;
            // The group reference is copied into Scan on each lookup, so the latest shipment's
            // group is the one kept.
            Scan.getInstance().setGroupReference(currentShipment.getGroupReference());
            addAditionalShipmentInformation(currentShipment);
            setNextViewParam(currentShipment);
            // The barcode is passed as a parameter so the undo option still removes this barcode
            // after latestBarcode has changed.
            checkforDifferentRecipient(currentShipment, latestBarcode);
            log("latestBarcode 1 " + latestBarcode);
            log("missingSize " + missing.toString());
            // An expected group member has arrived. Once none are missing, the ready state is
            // shown.
            if (missing.contains(latestBarcode)) {
                missing.remove(latestBarcode);
                if (missing.size() == 0) {
                    setReadyState();
                }
            }
            log("latestBarcode 2 " + latestBarcode);
            // Only barcodes that are not yet in target are handed to addMissingBarcodes together
            // with their shipment.
            if (!target.contains(latestBarcode)) {
                log("target not contains the barcode");
                addMissingBarcodes(latestBarcode, currentShipment);
                log("found on group_reference: " + target);
            }
            log("latestBarcode 3 " + latestBarcode);
            // The station check runs only when a location barcode is set; null or empty skips it.
            if (locationBarcode != null && locationBarcode.length() > 0) {
                log("location_barcode " + locationBarcode);
                log("location_barcode_shipment " + currentShipment.getLocationBarcode());
                if (!currentShipment.getLocationBarcode().equals(locationBarcode)) {
                    DataManager.getInstance().playErrorSound(getApplicationContext());
                    // Copied to a final local so the undo option removes this barcode even if
                    // latestBarcode changes before the user answers.
                    final String tempBarcode = latestBarcode;
                    showShipmentHint("Barcode passt nicht zur Station", new String[]{"Rückgängig", "Weiter"}, new TCAlertListener() {
                        @Override
                        public void onClick(int selectedOption) {
                            if (selectedOption == 0) {
                                // back
                                removeBarcode(tempBarcode);
                                reload();
                            }
                        }
                    });
                }
            }
            // This only flags the dialog. showAddShipmentDialog later turns it into an undo when
            // lookups are local.
            if (SettingsFromDB.getInstance().get(4) == -1
                    && Scan.getInstance().getIsAccepted() == -1) {
                showAddShipmentDialog = true;
            }
        }

        @Override
        protected void notFound() {
            // Under setting 4 == -1, a barcode that is not found is undone instead of being
            // offered through notFoundDialog, unless restrictions are bypassed.
            if (SettingsFromDB.getInstance().get(4) == -1) {
                forbidDialog(scannedBarcode);
            } else {
                notFoundDialog(status, scannedBarcode);
            }
        }

        @Override
        protected void end() {
            // Shows scanned against total. For example, 2 items with 3 missing gives "2
            // <tcl_through> 5".
            countPackes.setText(items.size() + " " + L.get("tcl_through") + " " + (items.size() + missing.size()));
            // A one-piece shipment never enters missing, so ready does not mark it. This check
            // shows the ready state for it.
            if (missing.size() == 0 && items.size() == 1) {
                setReadyState();
            }
        }
    }
}
