/*
 * Bulk scan screen for loaded shipments that scans through CameraXScannerActivity and turns off
 * the address editing dialog the parent enables. For a negative scan in status 5 it requests jobs.
 * Once the loadJobs notification arrives, it lists the alternative jobs as process items flagged
 * as error and not scanned, unless the list already holds items. Finishing sets the scan's group
 * reference from the first shipment in Scan before sending it, then returns to the main menu.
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
import com.obrotro.scanner.CameraXScannerActivity;
import com.obrotro.tobeextracted.images.PDImagesActivity;
import com.obrotro.tobeextracted.images.PDPhotoDocumentation;
import com.obrotro.ui.menu.MenuActivity;
import com.obrotro.ui.utilities.ActionStackHelper;

import java.util.List;

import org.json.simple.JSONObject;

public class BulkLoadedScanRefactoredActivity extends BulkScanActivity implements Notifyable {
    private Button showJobsButton;

    public BulkLoadedScanRefactoredActivity() {
        collapseGroupBarcodes = false;
        // Runs after BulkScanActivity's constructor, so false replaces the true set there.
        editAddressDialog = false;
    }

    @Override
    protected void startCameraIntent() {
        // Marks the camera as used before launching it; the result comes back with request code 0.
        cameraWasUsed = true;
        Intent cameraIntent = new Intent(getApplicationContext(), CameraXScannerActivity.class);
        startActivityForResult(cameraIntent, 0);
    }

    @Override
    protected void startCameraIntent(String type) {
        // The scan type is not used, so every camera start goes to the same scanner.
        startCameraIntent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NotificationCenter.getInstance().register(this);
        if (isNegativeScan) {
            if (status == 5L) {
                // The answer arrives through notify, which depends on the registration made just
                // above.
                DataManager.getInstance().loadJobs();
                collapseGroupBarcodes = false;
            }
        }
    }

    @Override
    public void notify(String notification, boolean success, Object item) {
        if ("loadJobs".equals(notification) && isNegativeScan()) {

            // Items already listed, for example restored ones, keep the jobs from being added at
            // all.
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

                if (barcode == null || barcode.isEmpty()) continue;

                // shipments with status 5, 6 or 7 are not listed
                if (statusId == null || statusId.equals(5) || statusId.equals(6) || statusId.equals(7)) {
                    continue;
                }

                // A shipment with a null status is skipped too. Each remaining shipment becomes an
                // error-flagged, unscanned process item.
                ScanProcessItem processItem = new ScanProcessItem(barcode);
                processItem.setError(true);
                processItem.setActuallyScanned(false);

                processList.put(barcode, processItem);

                // items gains a CodeItem for every listed shipment, while a repeated barcode only
                // replaces its processList and scannedItemList entries.
                items.add(new CodeItem(barcode));

                scannedItemList.put(barcode, getShipmentAsHashMap(shipment));

                // Counts distinct group references: shipments with R1, R1 and R2 show a count of
                // 2.
                String reference = scannedItemList.get(barcode).get("group_reference").toString();
                if (!shipmentCounterList.containsKey(reference)) {
                    shipmentCounterList.put(reference, reference);
                }

                shipmentCount.setText(getString(R.string.label_shipments) + ": " + shipmentCounterList.size());

            }

            // A single adapter refresh after the loop covers all the added codes.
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
        // Restored items replace processList entries that have the same barcode, and their codes
        // join the list unless already listed, so a later job load leaves them as they are.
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
                // Each restored code goes to index 0, so persisted a, b end up as b, a above the
                // existing codes.
                items.add(0, new CodeItem(barcode));
            }
        }
        updateAdapterWithFilter();
    }

    @Override
    protected void readyOnDone() {
        clearPersistedItems();
        userAborted = true;
        // Needs at least one shipment in Scan's list, since the group reference comes from its
        // first entry and must be set before ready sends the scan.
        Scan.getInstance().setGroupReference((Scan.getInstance().getShipmentList().get(0)).getGroupReference());
        Scan.getInstance().ready("PUT", "AIPROGRESS");

        ActionStackHelper.getInstance().goBackToMainMenu();

        if (SettingsFromDB.getInstance().get(5) == 1) {
            MenuActivity.getInstance().setDeviceLockedIfNeeded(true);
        }

        finish();
    }

    @Override
    protected void setNextTitle(String title) {
        // Ignores the title and keeps the next icon rather than the parent's more icon.
        navBar.setNextButtonIcon(R.drawable.ic_next);
    }

    @Override
    public void navigationBarNextButtonClicked() {
        if (checkForWarning()) {
            return;
        }

        if (nextClicked() == false) {
            return;
        }
        int pdOnBoard = SettingsFromDB.getInstance().get(21);
        if (pdOnBoard == 1 && status == 5L) {
            // Missing onBoard photos open the photo screen instead of the ready alert.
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
        // Option 0 discards the codes with unsetAll(false) and leaves for the main menu, and
        // option 1 closes the alert. An empty list uses the default back behaviour.
        if (items.size() > 0) {
            showAlert(L.get("tcl_leave_alert"), new String[]{L.get("tcl_leave_barcodes"), L.get("tcl_cancel")}, which -> {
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
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void addMissingBarcodes(String barcode, Shipment shipment) {
    }
}
