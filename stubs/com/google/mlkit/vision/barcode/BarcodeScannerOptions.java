// Stand-in for com.google.mlkit.vision.barcode.BarcodeScannerOptions (ML Kit).
package com.google.mlkit.vision.barcode;

public final class BarcodeScannerOptions {
    /** ML Kit format bits; 0 (FORMAT_ALL_FORMATS) for all. */
    final int formats;

    private BarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    public static final class Builder {
        private int formats;

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats);
        }
    }
}
