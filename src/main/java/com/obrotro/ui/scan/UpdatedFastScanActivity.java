package com.obrotro.ui.scan;

/**
 * UpdatedFastScanActivity extends {@link UpdatedScanActivity}
 */
public class UpdatedFastScanActivity extends UpdatedScanActivity {
    /**
     * Create instance of {@link UpdatedFastScanActivity}
     */
    public UpdatedFastScanActivity() {
        // Adds no behaviour and relies entirely on UpdatedScanActivity.
        super();
    }
}
