package com.obrotro.ui.scan;

public class TakenOverScanActivity extends ScanActivity {

    public TakenOverScanActivity() {
        // The parent constructor runs first, so these assignments override its values.
        super();

        // customize inherited attributes: noRecipient, noSender
        noRecipient = false;
        noSender = true;
    }
}
