/*
 * Input and inventory scan built on fast scan. Next shows the ready alert once nextClicked passes.
 * readyOnDone collects the barcodes that are not track codes and submits the scan with PUT and
 * AIPROGRESS. It then sends those barcodes with direct status 17, returns to the main menu and
 * closes.
 */
package com.obrotro.ui.scan;

import com.obrotro.data.scan.CodeItem;
import com.obrotro.data.scan.DirectStatus;
import com.obrotro.data.scan.Scan;
import com.obrotro.ui.utilities.ActionStackHelper;

import java.util.ArrayList;
import java.util.List;

public class InputAndInventoryScanActivity extends FastScanActivity {


    public InputAndInventoryScanActivity() {
        noRecipient = false;
        noSender = true;
    }

    @Override
    public void navigationBarNextButtonClicked() {
        if (nextClicked()) {
            showReadyAlert();
        }
    }

    @Override
    protected void readyOnDone() {

        clearPersistedItems();

        // Set before leaving the screen through the main-menu return.
        userAborted = true;

        List<String> barcodes = new ArrayList<>();
        for (CodeItem item : Scan.getInstance().getScanItems()) {
            if (!item.isTrackCode()) {
                barcodes.add(item.getBarcode());
            }
        }
        // ready() clears the scan items on its worker thread, so they are read before it starts.
        Scan.getInstance().ready("PUT", "AIPROGRESS");

        DirectStatus.getInstance().setStatus(17);
        // The barcode list was built before Scan.ready and is still used here.
        DirectStatus.getInstance().setBarcodes(barcodes);
        DirectStatus.getInstance().ready();
        ActionStackHelper.getInstance().goBackToMainMenu();
        finish();
    }
}
