/*
 * Holds one shared table of settings parsed from a JSON array, keyed by each entry's id as a
 * string. setup fills an enabled state and an optional text value per id, and the static get and
 * getValue read them back through the singleton by turning the Integer id into that string key. An
 * id that was never loaded reads as 0 or an empty string, so a caller can tell an unknown setting
 * from a disabled one (-1) or an enabled one (1).
 */
package com.obrotro.data.model.settings;

import com.obrotro.data.base.TCObject;

import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SettingsFromDB extends TCObject {

    static final SettingsFromDB instance = new SettingsFromDB();

    private HashMap<String, Integer> item = new HashMap<String, Integer>();
    private HashMap<String, String> itemValue = new HashMap<String, String>();

    public static SettingsFromDB getInstance() {
        return instance;
    }

    /**
     * Entries are added or overwritten, and nothing here removes them, so a second call merges
     * with the first. A null array leaves the table as it was. An entry that fails, such as one
     * without an id or enabled key, ends the loop through the catch, and the entries stored before
     * it stay.
     */
    public void setup(JSONArray JsonFSettings) {
        log("tcsettings json " + JsonFSettings);

        if (JsonFSettings == null)
            return;

        try {
            for (int i = 0; i < JsonFSettings.size(); i++) {
                JSONObject element = (JSONObject) JsonFSettings.get(i);
                // Both "0" and "-1" store -1, and any other text stores 1; for example
                // {"id":7,"enabled":"2","value":""} stores "7" as 1 and no value.
                if (element.get("enabled").toString().equals("0")) { // aka false
                    item.put(element.get("id").toString(), -1);
                } else if (element.get("enabled").toString().equals("-1")) {
                    item.put(element.get("id").toString(), -1);
                } else {
                    item.put(element.get("id").toString(), 1);
                }
                if (element.get("value").toString().length() > 0) {
                    itemValue.put(element.get("id").toString(), element.get("value").toString());
                }
            }
        } catch (Exception ex) {
            log("tcsettings ex " + ex.getMessage());
        }

        log("tcsettings ready " + item.toString());
    }

    public static Integer get(Integer item) {

        return getInstance().mget(item);

    }

    public static String getValue(Integer item) {

        return getInstance().mgetValue(item);

    }

    public Integer mget(Integer item) {
        Integer val = this.item.get(item.toString());
        log("tcsettings values " + this.item.toString());


        if (val == null) {
            log("Undefined: " + item);
            return 0;
        }

        return val;
    }

    public String mgetValue(Integer item) {
        String val = itemValue.get(item.toString());
        log("tcsettings values " + itemValue.toString());


        if (val == null) {
            log("Undefined: " + item);
            return "";
        }

        return val;
    }
}
