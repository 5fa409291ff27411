/*
 * Pickup scan screen with recipient details turned off. Each barcode starts its own lookup, which
 * updates the group's missing barcodes and the package counter, without recipient, location or
 * restriction checks. Next, once nextClicked passes, opens PreSignatureOnDeliverySwitchActivity
 * with the waiting-time button shown, the arrival button hidden and status 4.
 */
package com.obrotro.ui.scan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obrotro.R;
import com.obrotro.data.model.language.L;
import com.obrotro.data.model.shipment.Shipment;
import com.obrotro.data.scan.Scan;
import com.obrotro.ui.signature.PreSignatureOnDeliverySwitchActivity;

public class FetchedActivity extends ScanActivity {

    private String recipientHash = "";
    /**
     * Set by each successful lookup and written to the log when Next is pressed.
     */
    private Shipment lastShipment = null;

    public FetchedActivity() {
        noRecipient = true;
        noSender = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setNextTitle(String newValue) {
        // In this screen, titles reach the Next button directly.
        navBar.setNextButtonTitle(newValue);
    }

    @Override
    protected void addBarcode(String barcode) {
        super.addBarcode(barcode);
        log("addBarcode: " + barcode);
        new LookupPerBarcode().execute();
    }

    @Override
    public void navigationBarNextButtonClicked() {
        log("TCShipment " + lastShipment);
        if (nextClicked()) {
            Intent intent = new Intent(getApplicationContext(), PreSignatureOnDeliverySwitchActivity.class);
            intent.putExtra(PreSignatureOnDeliverySwitchActivity.SHOW_WAITING_TIME_BUTTON, true);
            intent.putExtra("SHOW_ARRIVAL_BUTTON", false);
            // Passed as the long 4L, so the receiving screen must read it as a long extra.
            intent.putExtra("STATUS_ID", 4L);
            intent.putExtra("backButtonTitle", L.get("tcl_back"));
            startActivity(intent);
        }
    }


    private void nextStep() {
        if (nextClicked()) {
            new LookupTask().execute();
        }
    }

    @Override
    protected void showAddShipmentDialog(Intent intent) {
        log("lastShipment accepted scan getInstance " + Scan.getInstance().getIsAccepted());
        super.showAddShipmentDialog(intent);
    }

    class LookupPerBarcode extends LookupPerBarcodeTask {

        @Override
        protected void start() {
            // The counter becomes visible on the first lookup.
            if (FetchedActivity.this.countPackes.getVisibility() == View.INVISIBLE) {
                FetchedActivity.this.countPackes.setVisibility(View.VISIBLE);
            }
        }


        private void setReadyState() {
            bottomBar.setBackgroundColor(getResources().getColor(R.color.success));
            barcodeSum.setText(L.get("tcl_done"));
        }

        @Override
        protected void ready(Shipment currentShipment) {
            log("found group_reference on shipment " + currentShipment.getBarcodeLabel());
            lastShipment = currentShipment;
            addAditionalShipmentInformation(currentShipment);
            log("latestBarcode 1 " + latestBarcode);
            log("missingSize " + missing.toString());
            // An expected group member has arrived. When none are left, the ready state is shown.
            if (missing.contains(latestBarcode)) {
                missing.remove(latestBarcode);
                if (missing.size() == 0) {
                    setReadyState();
                }
            }
            log("latestBarcode 2 " + latestBarcode);
            // Only barcodes that are not yet in target are passed to addMissingBarcodes.
            if (!target.contains(latestBarcode)) {
                log("target not contains the barcode");
                addMissingBarcodes(latestBarcode, currentShipment);
                log("found on group_reference: " + target);
            }
            log("latestBarcode 3 " + latestBarcode);
        }


        @Override
        protected void end() {
            // Scanned against total. For example, 1 item with 2 missing gives "1 <tcl_through> 3".
            countPackes.setText(items.size() + " " + L.get("tcl_through") + " " + (items.size() + missing.size()));
            // Covers a one-piece shipment, which never appears in missing.
            if (missing.size() == 0 && items.size() == 1) {
                setReadyState();
            }
        }
    }
}
