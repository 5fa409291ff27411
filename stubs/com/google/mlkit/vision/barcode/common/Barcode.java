// Stand-in for com.google.mlkit.vision.barcode.common.Barcode (ML Kit): one detected barcode.
package com.google.mlkit.vision.barcode.common;

public class Barcode {
    /**
     * Only constant here; ML Kit also has one per format.
     */
    public static final int FORMAT_ALL_FORMATS = 0;

    private final String rawValue;
    private final String displayValue;
    private final int format;

    public Barcode(String rawValue, String displayValue, int format) {
        this.rawValue = rawValue;
        this.displayValue = displayValue;
        this.format = format;
    }

    public String getRawValue() {
        return rawValue;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public int getFormat() {
        return format;
    }
}
