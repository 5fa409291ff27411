/*
 * Bulk scan screen for loaded shipments. For a negative scan in status 5 it asks DataManager for
 * jobs, then fills the list from the alternative jobs once the loadJobs notification arrives.
 * Listed jobs start as process items flagged as error and not scanned, and restored items can
 * replace them by barcode. Finishing clears the persisted items before sending the scan and
 * returning to the main menu, and leaving with codes listed asks whether to discard them.
 */
package com.obrotro.ui.scan;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.obrotro.R;
import com.obrotro.data.DataManager;
import com.obrotro.data.model.language.L;
import com.obrotro.data.model.scan.ScanProcessItem;
import com.obrotro.data.model.settings.SettingsFromDB;
import com.obrotro.data.model.shipment.Shipment;
import com.obrotro.data.notifications.NotificationCenter;
import com.obrotro.data.notifications.Notifyable;
import com.obrotro.data.scan.CodeItem;
import com.obrotro.data.scan.Scan;
import com.obrotro.tobeextracted.images.PDImagesActivity;
import com.obrotro.tobeextracted.images.PDPhotoDocumentation;
import com.obrotro.ui.menu.MenuActivity;
import com.obrotro.ui.utilities.ActionStackHelper;
import com.obrotro.utilities.alert.TCAlertListener;

import java.util.List;

import org.json.simple.JSONObject;

public class BulkLoadedScanActivity extends BulkScanActivity implements Notifyable {
    private Button showJobsButton;

    public BulkLoadedScanActivity() {
        // Runs after the parent constructors, so this value replaces any default they set.
        collapseGroupBarcodes = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered after super.onCreate and unregistered in onDestroy; the answer to loadJobs
        // arrives through notify.
        NotificationCenter.getInstance().register(this);
        if (isNegativeScan) {
            if (status == 5L) {
                DataManager.getInstance().loadJobs();
                collapseGroupBarcodes = false;
            }
        }
    }

    @Override
    public void notify(String notification, boolean success, Object item) {
        if ("loadJobs".equals(notification) && isNegativeScan()) {

            // Any item already present, such as a restored one, stops the whole job list from
            // being added.
            if (items.size() > 0) {
                log("already populated list" + items.size());
                return;
            }

            List<Shipment> alternativeShipments = DataManager.getInstance().getAlternativeJobs();
            if (alternativeShipments == null) return;

            for (Shipment shipment : alternativeShipments) {
                String barcode = shipment.getBarcodeLabel();
                Integer statusId = shipment.getStatusId();
                shipment.getAccepted();

                // A shipment without a barcode cannot be listed, so it is skipped.
                if (barcode == null || barcode.isEmpty()) continue;

                // shipments with status 5, 6 or 7 are not listed
                if (statusId == null || statusId.equals(5) || statusId.equals(6) || statusId.equals(7)) {
                    continue;
                }

                // Shipments with no status are skipped as well. Each remaining shipment enters
                // processList flagged as error and not actually scanned.
                ScanProcessItem processItem = new ScanProcessItem(barcode);
                processItem.setError(true);
                processItem.setActuallyScanned(false);

                // Keyed by barcode, so a repeated barcode replaces its process item and its
                // shipment map, yet items still gains a second CodeItem.
                processList.put(barcode, processItem);

                items.add(new CodeItem(barcode));

                scannedItemList.put(barcode, getShipmentAsHashMap(shipment));

                // shipmentCounterList serves as a set of group references, so shipments with
                // references R1, R1 and R2 count as 2.
                String reference = scannedItemList.get(barcode).get("group_reference").toString();
                if (!shipmentCounterList.containsKey(reference)) {
                    shipmentCounterList.put(reference, reference);
                }

                // The label is rewritten on each pass and ends with the final count.
                shipmentCount.setText(getString(R.string.label_shipments) + ": " + shipmentCounterList.size());

            }

            updateAdapterWithFilter();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NotificationCenter.getInstance().unregister(this);
    }

    @Override
    public void onUserClickedRestored(JSONObject barcodesObject) {
        // Restored items are put into processList by barcode, replacing any entry with the same
        // barcode, and their codes into the list unless already listed, so a later job load
        // leaves them as they are.
        for (ScanProcessItem item : getPersistedProcessList(barcodesObject)) {
            processList.put(item.getCurrentBarcode(), item);
            // A restored scan looks its shipment up again, as a scan does, so Done sends it.
            if (item.getActuallyScanned()) {
                currentBarcode = item.getCurrentBarcode();
                startParallelTask(createLookupTask());
            }
        }
        for (String barcode : getPersistedItems(barcodesObject)) {
            if (!isBarcodeAlreadyInList(barcode)) {
                // Inserting at index 0 puts restored codes on top in reverse order: persisted a, b
                // end up as b, a before the existing codes.
                items.add(0, new CodeItem(barcode));
            }
        }
        updateAdapterWithFilter();
    }

    @Override
    protected void readyOnDone() {
        // Unlike BulkScanActivity.readyOnDone, this first clears the persisted items and sets
        // userAborted, and only then sends the scan.
        clearPersistedItems();
        userAborted = true;

        Scan.getInstance().ready("PUT", "AIPROGRESS");

        ActionStackHelper.getInstance().goBackToMainMenu();

        if (SettingsFromDB.getInstance().get(5) == 1) {
            MenuActivity.getInstance().setDeviceLockedIfNeeded(true);
        }

        finish();
    }

    @Override
    protected void setNextTitle(String title) {
        // Always shows the next icon here, in place of the parent's more icon; the title is not
        // used.
        navBar.setNextButtonIcon(R.drawable.ic_next);
    }

    @Override
    public void navigationBarNextButtonClicked() {
        // checkForWarning returning true or nextClicked returning false ends the press.
        if (checkForWarning()) {
            return;
        }

        if (nextClicked() == false) {
            return;
        }
        int pdOnBoard = SettingsFromDB.getInstance().get(21);
        if (pdOnBoard == 1 && status == 5L) {
            // Without onBoard images the photo screen opens, and no ready alert is shown on this
            // press.
            if (PDPhotoDocumentation.getInstance().getImagesForId("onBoard_images").getImages().size() == 0) {
                Intent intent = new Intent(getApplicationContext(), PDImagesActivity.class);
                intent.putExtra("variations_id", "onBoard_images");
                startActivity(intent);
            } else {
                showReadyAlertWithMap();
            }
        } else
            showReadyAlertWithMap();
    }

    @Override
    public void onBackPressed() {
        // With codes listed, option 0 discards them through unsetAll(false), marks the screen
        // aborted and returns to the main menu, while option 1 only closes the alert. An empty
        // list falls back to the default back handling.
        if (items.size() > 0) {
            showAlert(L.get("tcl_leave_alert"), new String[]{L.get("tcl_leave_barcodes"), L.get("tcl_cancel")}, new TCAlertListener() {
                @Override
                public void onClick(int which) {
                    switch (which) {
                        case 0:
                            Scan.getInstance().unsetAll(false);
                            userAborted = true;
                            ActionStackHelper.getInstance().goBackToMainMenu();
                            finish();
                            break;
                        case 1:
                            break;

                    }
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void addMissingBarcodes(String barcode, Shipment shipment) {
    }
}
