/*
 * Stores typed preferences in the private SharedPreferences file named PreferencesFile and fetches
 * that file from the context on every call. Each setter opens its own editor and commits
 * synchronously. Missing keys read as null, false, 0 or 0L.
 */
package com.obrotro.data.preferences.implementation;

import android.content.Context;
import android.content.SharedPreferences;

import com.obrotro.data.preferences.api.IPreferencesEditor;

/**
 * Preference implementation.
 * <p>
 * Contains all logic and implementation of the preferences. If necessary, this
 * implementation can be swapped by other ones, while it's keeping the same
 * contract.
 *
 */
public class TCPreferencesEditor implements IPreferencesEditor {

    private static final String PREF = "PreferencesFile";
    private Context context;

    public TCPreferencesEditor(Context context) {
        this.context = context;
    }

    @Override
    public String getString(final String pKey) {
        return getSharedPreferences().getString(pKey, null);
    }

    private SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    @Override
    public void setString(final String pKey, final String pValue) {
        final SharedPreferences.Editor editor = getEditor();

        // A null value deletes the key, so a later getString returns null just as for a key that
        // was never set.
        if (pValue == null)
            editor.remove(pKey);
        else
            editor.putString(pKey, pValue);

        editor.commit();
    }

    private SharedPreferences.Editor getEditor() {
        return getSharedPreferences().edit();
    }

    @Override
    public boolean getBool(final String pKey) {
        return getSharedPreferences().getBoolean(pKey, false);
    }

    @Override
    public void setBool(final String pKey, final Boolean pValue) {
        final SharedPreferences.Editor editor = getEditor();
        // putBoolean unboxes pValue, so a null Boolean throws NullPointerException.
        editor.putBoolean(pKey, pValue);
        editor.commit();
    }

    @Override
    public int getInt(final String pKey) {
        // Android's getters throw ClassCastException when the key holds another type, for example
        // getInt on a key written by setLong.
        return getSharedPreferences().getInt(pKey, 0);
    }

    @Override
    public void setInt(final String pKey, final int pValue) {
        final SharedPreferences.Editor editor = getEditor();
        editor.putInt(pKey, pValue);
        editor.commit();
    }

    @Override
    public void setLong(final String pKey, final long pValue) {
        final SharedPreferences.Editor editor = getEditor();
        editor.putLong(pKey, pValue);
        editor.commit();
    }

    @Override
    public long getLong(final String pKey) {
        return getSharedPreferences().getLong(pKey, 0);
    }
}
