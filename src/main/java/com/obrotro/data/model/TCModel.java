/*
 * Wraps a TCDataProvider and passes every JSON export and typed read or write straight to it, so
 * the model holds no values of its own. Until setDataProvider is called, the built-in
 * NullDataProvider stands in: every getter and toJson return null, and every setter is ignored.
 */
package com.obrotro.data.model;

import com.obrotro.data.base.TCObject;
import com.obrotro.data.database.dynamic.TCDataProvider;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TCModel extends TCObject {
    /**
     * Starts as the no-op provider so that a fresh model answers null instead of throwing. Setting
     * it to null later would make every delegating call throw NullPointerException.
     */
    private TCDataProvider dataProvider = new NullDataProvider();

    public JSONObject toJson() {
        return getDataProvider().toJson();
    }

    public void setDataProvider(TCDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    public TCDataProvider getDataProvider() {
        return dataProvider;
    }

    public void setInteger(String key, Integer value) {
        getDataProvider().setInteger(key, value);
    }

    public String getString(String key) {
        return getDataProvider().getString(key);
    }

    public String getStringRaw(String key) {
        return getDataProvider().getStringRaw(key);
    }

    public Integer getInteger(String key) {
        return getDataProvider().getInteger(key);
    }

    public Double getDouble(String key) {
        return getDataProvider().getDouble(key);
    }

    /**
     * Inner, non-static fallback: every read returns null and every write is discarded, so values
     * written before a real provider is set are lost.
     */
    class NullDataProvider implements TCDataProvider {
        @Override
        public JSONArray getArray(String keyPath) { return null; }
        @Override
        public Double getDouble(String keyPath) {
            return null;
        }
        @Override
        public Integer getInteger(String keyPath) {
            return null;
        }
        @Override
        public String getString(String keyPath) {
            return null;
        }
        @Override
        public String getStringRaw(String keyPath) { return null; }
        @Override
        public JSONObject toJson() {
            return null;
        }

        @Override
        public void setDouble(String keyPath, Double value) {

        }

        @Override
        public void setInteger(String keyPath, Integer value) {

        }

        @Override
        public void setString(String keyPath, String value) {

        }
    }
}
