/*
 * Keeps one shared list of JSON entries loaded by setup, read back by position through the static
 * get or as the whole list through getValues.
 */
package com.obrotro.data.model.shipmentvars;

import com.obrotro.data.base.TCObject;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ShipmentVars extends TCObject {

    static final ShipmentVars instance = new ShipmentVars();

    private ArrayList values = new ArrayList();

    private boolean foundVars = false;

    public static ShipmentVars getInstance() {
        return instance;
    }

    /**
     * The found flag is reset first, so a null array reports nothing found but keeps the previous
     * entries. Otherwise the list is replaced, and the flag turns true only if the array has at
     * least one element.
     */
    public void setup(JSONArray JsonShipmentVars) {
        log("setup shipmentvars " + JsonShipmentVars);

        foundVars = false;

        if (JsonShipmentVars == null)
            return;

        try {

            values.clear();

            for (int i = 0; i < JsonShipmentVars.size(); i++) {

                foundVars = true;

                values.add(JsonShipmentVars.get(i));

            }
        } catch (Exception ex) {

        }
    }

    public static JSONObject get(Integer pos) {

        return getInstance().mget(pos);

    }

    public ArrayList getValues() {

        return getInstance().values;

    }

    public JSONObject mget(Integer pos) {
        // An index outside the list throws IndexOutOfBoundsException and an entry that is not an
        // object throws ClassCastException, so only a stored null reaches the null branch.
        JSONObject val = (JSONObject) this.values.get(pos);

        if (val == null) {
            log("Undefined: " + pos);
            return null;
        }

        return val;
    }

    public boolean isFound() {
        return foundVars;
    }
}
