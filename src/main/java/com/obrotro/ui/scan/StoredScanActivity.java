package com.obrotro.ui.scan;

/**
 * StoredScanActivity extends {@link ScanActivity}
 */
public class StoredScanActivity extends ScanActivity {
    /**
     * Create instance of {@link StoredScanActivity}
     */
    public StoredScanActivity() {
        // The parent constructor runs first, so the assignments below override its values.
        super();

        // customize inherited attributes: noRecipient, noSender
        noRecipient = false;
        // Recipient stays enabled while sender is disabled for this screen.
        noSender = true;
    }
}
