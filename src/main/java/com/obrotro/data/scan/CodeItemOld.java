package com.obrotro.data.scan;

import com.obrotro.data.base.TCObject;

import java.util.List;

/**
 * Class for storing information about a scanned barcode.
 */
public final class CodeItemOld extends TCObject {

    /**
     * raw scanned string
     */
    private final String barcode;

    /**
     * Set separately through setTrackCode; it is not derived from barcode.
     */
    private String trackCode;

    final boolean isTrackCode;
    boolean autoFillOption;

    /**
     * @param pBarcode scanned barcode string
     */
    public CodeItemOld(final String pBarcode) {
        barcode = pBarcode;
        // Computed once from the final barcode. A null barcode throws here.
        isTrackCode = checkTrackCode(barcode);

        autoFillOption = false;
    }

    public String getBarcode() {
        return barcode;
    }

    public boolean isTrackCode() {
        return isTrackCode;
    }

    public boolean hasAutoFillOption() {
        return autoFillOption;
    }

    public void setAutoFillOption(Integer num) {
        this.autoFillOption = num != 0;
    }

    /**
     * check if the code is likely a TrackCode or a regular barcode.
     */
    public static boolean checkTrackCode(String barcode) {
        // "TC" plus 13 characters (length 15) passes. "TC" plus 14 (length 16) fails.
        return barcode.matches("^TC.+") && barcode.length() % 15 == 0;
    }

    /**
     * Make comma separated string including or excluding quotes from all barcodes in given list
     *
     * @param codes list with CodeItems from which the barcode string is built
     * @param jsonTypes if true all values in string will be surrounded with '
     * @return comma separated string of barcodes
     */
    public static String codeString(final List<CodeItemOld> codes, final boolean jsonTypes) {
        String codeString = "";
        String quote = "";
        if(jsonTypes) quote = "'";
        for(CodeItemOld code : codes) {
            // For codes A and B with jsonTypes true the result is 'A','B'.
            codeString += quote + code.getBarcode().toString() + quote;
            if(codes.indexOf(code) < codes.size() -1) {
                codeString += ",";
            }
        }
        return codeString;
    }

    public void setTrackCode(String trackCode) {
        this.trackCode = trackCode;
    }

    public String getTrackCode() {
        return this.trackCode;
    }
}
