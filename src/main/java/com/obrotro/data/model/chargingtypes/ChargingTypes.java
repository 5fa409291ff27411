/*
 * Holds one shared list of charging-type JSON objects, filled from a JSON array by setup and read
 * by position through the static get or mget.
 */
package com.obrotro.data.model.chargingtypes;

import com.obrotro.data.base.TCObject;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ChargingTypes extends TCObject {
    final static ChargingTypes instance = new ChargingTypes();
    private ArrayList values = new ArrayList();

    public static ChargingTypes getInstance() {
        return instance;
    }

    /**
     * Clears the list and copies the array in order. A null array keeps the old contents. An
     * exception is swallowed, leaving only the entries copied before it.
     */
    public void setup(JSONArray cts) {
        log("setup chargingtypes " + cts);
        if(cts == null) {
            return;
        }
        try {
            values.clear();
            for(int i = 0 ; i < cts.size() ; i++) {
                values.add(cts.get(i));
            }
        }
        catch(Exception e) {}
    }

    public static JSONObject get(Integer id) {
        return getInstance().mget(id);
    }

    public ArrayList getValues() {
        return getInstance().values;
    }

    /**
     * id is used as a list index, so it returns the entry at that position in the array last given
     * to setup. Null is returned, with a log line, only when that slot holds null.
     */
    public JSONObject mget(Integer id) {
        JSONObject chargingType = (JSONObject) this.values.get(id);
        if(chargingType == null) {
            log("Undefined: " + id);
            return null;
        }
        return chargingType;
    }

}
