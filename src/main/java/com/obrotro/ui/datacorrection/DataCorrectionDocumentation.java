/*
 * Process-wide singleton that keeps one DataCorrection per barcode in a HashMap. The activity puts
 * the same object back on every edit and looks it up when the screen opens, so values survive
 * leaving and reopening the screen while the process lives.
 */
package com.obrotro.ui.datacorrection;

import com.obrotro.utilities.logging.TCLogger;

import java.util.HashMap;

import org.json.simple.JSONObject;

public class DataCorrectionDocumentation {
    public static final DataCorrectionDocumentation instance = new DataCorrectionDocumentation();

    private HashMap<String, DataCorrection> dataCorrectionCollection = new HashMap<>();

    private String currentImageKey = "";

    public static DataCorrectionDocumentation getInstance() {
        return instance;
    }

    private DataCorrectionDocumentation() {

    }

    public JSONObject toJson(String barcode) {
        return getDataCorrectionByBarcode(barcode).toJson();
    }

    public void addDataCorrection(String barcode, DataCorrection dataCorrection) {
        dataCorrectionCollection.put(barcode, dataCorrection);
    }

    public DataCorrection getDataCorrectionByBarcode(String barcode) {
        return dataCorrectionCollection.get(barcode);
    }

    /**
     * Resets every stored correction, whatever barcode is passed; the entries stay in the map.
     */
    public void reset(String barcode) {
        TCLogger.logd("DataCorrectionDocumentation", "reset! " + dataCorrectionCollection);
        for (String key : dataCorrectionCollection.keySet()) {
            dataCorrectionCollection.get(key).reset();
        }
    }
}
