package com.obrotro.ui.scan;

/**
 * UpdatedNotDeliveredScanActivity extends {@link UpdatedFastScanActivity}
 */
public class UpdatedNotDeliveredScanActivity extends UpdatedFastScanActivity {
    /**
     * Create instance of {@link UpdatedNotDeliveredScanActivity}
     */
    public UpdatedNotDeliveredScanActivity() {
        // Adds no behaviour and relies entirely on UpdatedFastScanActivity.
        super();
    }
}
