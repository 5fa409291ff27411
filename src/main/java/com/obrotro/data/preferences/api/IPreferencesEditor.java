/*
 * Typed reads and writes of key-value preferences, implemented over Android SharedPreferences by
 * TCPreferencesEditor.
 */
package com.obrotro.data.preferences.api;

public interface IPreferencesEditor {

    String getString(String key);

    void setString(String key, String value);

    boolean getBool(String key);

    void setBool(String key, Boolean value);

    int getInt(String key);

    void setInt(String key, int value);

    void setLong(String key, long value);

    long getLong(String key);
}
