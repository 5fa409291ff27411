/*
 * Uses the base scan screen unchanged except for clearing noRecipient and noSender.
 */
package com.obrotro.ui.scan;

public class DirectScanActivity extends ScanActivity {

    public DirectScanActivity() {
        noRecipient = false;
        noSender = false;
    }
}
