/*
 * Keeps one shared map of translation strings, filled from a JSON object and read through the
 * static get. A key with no usable entry falls back to an Android string resource of the same
 * name, and then to the key itself.
 */
package com.obrotro.data.model.language;

import android.content.Context;
import android.content.res.Resources;

import com.obrotro.data.DataManager;
import com.obrotro.data.base.TCObject;

import java.util.HashMap;
import java.util.Iterator;

import org.json.simple.JSONObject;

public class L extends TCObject {
    final static L instance = new L();
    private HashMap<String, String> values = new HashMap<String, String>();

    public static L getInstance() {
        return instance;
    }

    /**
     * Merges into the existing map without clearing it, so repeated calls keep old keys and
     * overwrite matching ones. A null value makes toString throw; that exception is swallowed and
     * the remaining keys are skipped.
     */
    public void setup(JSONObject trans) {
        if(trans == null) {
            return;
        }
        try {
            Iterator<Object> iter = trans.keySet().iterator();
            while (iter.hasNext()) {
                Object key = iter.next();
                String value = trans.get(key).toString();
                values.put(key.toString(), value);
            }
        }
        catch(Exception e) {}
    }

    public static String get(String key) {
        return getInstance().mget(key);
    }

    /**
     * A missing or empty entry tries the resource fallback first. Only a missing entry with no
     * resource is logged and answered with the key, so an unknown "tcl_a_name" comes back as
     * "tcl_a_name". An empty entry with no resource stays empty.
     */
    public String mget(String key) {
        String value = values.get(key);
        if(value == null || value.isEmpty()) {
            value = getFallbackFromResources(key);
            if(value != null) {
                return value;
            }
        }
        if(value == null) {
            log("Undefined: " + key);
            value = key;
        }
        return value;
    }
    /**
     * Looks up a string resource named exactly like the key in the app's own package;
     * getIdentifier returns 0 when none exists. A missing context or any exception yields null.
     */
    private String getFallbackFromResources(String key) {
        if(key == null || key.isEmpty()) {
            return null;
        }
        try {
            Context context = DataManager.getInstance().getContext();
            if(context != null) {
                Resources res = context.getResources();
                int resId = res.getIdentifier(key, "string", context.getPackageName());
                if(resId != 0) {
                    return context.getString(resId);
                }
            }
        }
        catch(Exception e) {}
        return null;
    }

}
