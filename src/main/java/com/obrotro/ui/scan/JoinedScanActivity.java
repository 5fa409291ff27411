/*
 * Plain scan screen that only clears noRecipient and noSender.
 */
package com.obrotro.ui.scan;

public class JoinedScanActivity extends ScanActivity {
    public JoinedScanActivity() {
        noRecipient = false;
        noSender = false;
    }
}
