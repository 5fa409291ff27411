/*
 * Holds corrected length, width, height, weight and description for one barcode, and turns the
 * measured values into a JSON object. The barcode and the sendToApi flag are kept beside that data
 * but never written into the JSON.
 */
package com.obrotro.ui.datacorrection;

import org.json.simple.JSONObject;

public class DataCorrection {
    private int length = 0;
    private int width = 0;
    private int height = 0;
    private String weight = "";
    private String description = "";
    private String barcode = "";
    private boolean sendToApi = false;

    public DataCorrection(String barcode) {
        this.barcode = barcode;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        if(weight == null) {
            // A null weight stays null instead of becoming an empty string.
            this.weight = null;
        }
        else {
            // Commas become dots, so a decimal comma such as "1,5" is stored as "1.5".
            this.weight = weight.replace(",", ".");
        }
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    /**
     * Only the five measured values are written, under fixed keys, and a null weight is put under
     * its key as null.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("length", getLength());
        json.put("width", getWidth());
        json.put("height", getHeight());
        json.put("weight", getWeight());
        json.put("description", getDescription());
        return json;
    }

    /**
     * Returns the measurements to their initial values but sets sendToApi to true, unlike the
     * constructor's false. The barcode is left unchanged.
     */
    public void reset() {
        this.setHeight(0);
        this.setWeight("");
        this.setLength(0);
        this.setWidth(0);
        this.setDescription("");
        this.setSendToApi(true);
    }

    public boolean isSendToApi() {
        return sendToApi;
    }

    public void setSendToApi(boolean sendToApi) {
        this.sendToApi = sendToApi;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
