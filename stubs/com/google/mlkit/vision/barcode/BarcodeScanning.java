// Stand-in for com.google.mlkit.vision.barcode.BarcodeScanning (ML Kit).
package com.google.mlkit.vision.barcode;

public final class BarcodeScanning {
    private BarcodeScanning() {
    }

    /**
     * Lacks the library's no-argument overload.
     */
    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options);
    }
}
