/*
 * Declares keyed access to a record's values: typed getters and setters, plus conversion of the
 * whole record to a JSON object.
 */
package com.obrotro.data.database.dynamic;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public interface TCDataProvider {
    Integer getInteger(String key);
    String getString(String key);
    String getStringRaw(String key);
    Double getDouble(String key);
    /**
     * Arrays can only be read here, since no array setter is declared.
     */
    JSONArray getArray(String key);
    void setInteger(String key, Integer value);
    void setString(String key, String value);
    void setDouble(String key, Double value);
    public JSONObject toJson();
}
