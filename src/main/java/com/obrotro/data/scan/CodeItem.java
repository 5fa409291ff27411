/*
 * Describes one scanned barcode for display: the code, when it was scanned, whether it looks like
 * a track code, a single success, warning or error state, and address, area, order, appointment,
 * size and weight text that default to empty strings. The track-code check runs once in the
 * constructor. The size and weight helpers turn the text fields into display strings and treat
 * empty or "0" as absent. The static codeString joins the barcodes of a list.
 */
package com.obrotro.data.scan;

import java.util.List;

public class CodeItem {

    private String name = "";
    private String street = "";
    private String city = "";
    private String area = "";
    private String areaColor = "";
    private String areaTextColor = "";
    private String jobOrder = "";
    private String appointment = "";
    private String weight = "";
    private String length = "";
    private String width = "";
    private String height = "";
    private String groupReference = "";
    private String placeholder = "";
    private String barcodeLabel = "";

    private String barcode;
    private long scanTime;
    private boolean actuallyScanned = true;
    private boolean success = false;
    private boolean warning = false;
    private boolean error = false;

    private boolean isTrackCode;
    private boolean autoFillOption;

    /**
     * scanTime is taken when the object is created, and a null barcode throws NullPointerException
     * in checkTrackCode.
     */
    public CodeItem(String barcode) {
        this.barcode = barcode;
        scanTime = System.currentTimeMillis();
        isTrackCode = checkTrackCode(this.barcode);
        autoFillOption = false;
    }

    public String getBarcode() {
        return this.barcode;
    }

    /**
     * isTrackCode is not recomputed, so it keeps reflecting the barcode given to the constructor.
     */
    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public boolean isTrackCode() {
        return this.isTrackCode;
    }

    public boolean hasAutoFillOption() {
        return this.autoFillOption;
    }

    public void setAutoFillOption(Integer num) {
        // Any non-zero number enables the option, and a null Integer throws NullPointerException
        // on unboxing.
        this.autoFillOption = num != 0;
    }

    public static boolean checkTrackCode(String barcode) {
        // The whole string must start with TC followed by at least one character, and its length
        // must be a multiple of 15: "TC" plus 13 characters (15) or plus 28 (30) pass, while
        // "TC12345" (7) does not.
        return barcode.matches("^TC.+") && barcode.length() % 15 == 0;
    }

    public boolean isSuccess() {
        return this.success;
    }

    /**
     * Each of the three state setters clears the other two only when setting true, and setting
     * false leaves the rest alone. All three may therefore be false, but the setters never leave
     * two of them true.
     */
    public void setSuccess(boolean success) {
        this.success = success;
        if (this.success) {
            this.warning = false;
            this.error = false;
        }
    }

    public boolean isWarning() {
        return this.warning;
    }

    public void setWarning(boolean warning) {
        this.warning = warning;
        if (this.warning) {
            this.success = false;
            this.error = false;
        }
    }

    public boolean isError() {
        return this.error;
    }

    public void setError(boolean error) {
        this.error = error;
        if (this.error) {
            this.success = false;
            this.warning = false;
        }
    }

    public boolean isActuallyScanned() {
        return this.actuallyScanned;
    }

    public void setActuallyScanned(boolean actuallyScanned) {
        this.actuallyScanned = actuallyScanned;
    }

    public long getScanTime() {
        return this.scanTime;
    }

    public void setScanTime(long scanTime) {
        this.scanTime = scanTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getAreaColor() {
        return areaColor;
    }

    public void setAreaColor(String areaColor) {
        this.areaColor = areaColor;
    }

    public String getAreaTextColor() {
        return areaTextColor;
    }

    public void setAreaTextColor(String areaTextColor) {
        this.areaTextColor = areaTextColor;
    }

    public String getJobOrder() {
        return jobOrder;
    }

    public void setJobOrder(String jobOrder) {
        this.jobOrder = jobOrder;
    }

    public String getAppointment() {
        return appointment;
    }

    public void setAppointment(String appointment) {
        this.appointment = appointment;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getGroupReference() {
        return groupReference;
    }

    public void setGroupReference(String groupReference) {
        this.groupReference = groupReference;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public String getBarcodeLabel() {
        return barcodeLabel;
    }

    public void setBarcodeLabel(String barcodeLabel) {
        this.barcodeLabel = barcodeLabel;
    }

    /**
     * True when at least one of length, width and height is non-empty and not exactly "0"; text
     * such as "0.0" counts as a dimension.
     */
    public boolean hasDimensions() {
        return !((length == null || length.isEmpty() || length.equals("0")) &&
                (width == null || width.isEmpty() || width.equals("0")) &&
                (height == null || height.isEmpty() || height.equals("0")));
    }

    public String getDimensionsText() {
        if (!hasDimensions()) return "";
        // Once one dimension is present, missing ones print as 0: length "40", width "" and height
        // "0" give "40 x 0 x 0".
        String lengthText = (length != null && !length.isEmpty()) ? length : "0";
        String widthText = (width != null && !width.isEmpty()) ? width : "0";
        String heightText = (height != null && !height.isEmpty()) ? height : "0";
        return "" + lengthText + " x " + widthText + " x " + heightText;
    }

    public String getWeightText() {
        // Empty, null or "0" give an empty string, and "12" gives "12 kg".
        if ((weight == null || weight.isEmpty() || weight.equals("0")))
            return "";
        return "" + weight + " kg";
    }

    public static String codeString(List<CodeItem> codes, boolean jsonTypes) {
        String codeString = "";
        String quote = "";
        if (jsonTypes) quote = "'";
        // Example: barcodes A and B give "A,B", or "'A','B'" with jsonTypes, and an empty list
        // gives an empty string. Whether a comma follows depends on the item's first position as
        // found by indexOf.
        for (CodeItem code : codes) {
            codeString += quote + code.getBarcode().toString() + quote;
            if (codes.indexOf(code) < codes.size() - 1) {
                codeString += ",";
            }
        }
        return codeString;
    }

}
