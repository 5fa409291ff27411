/*
 * Answers app-wide configuration questions from constants, the build type and the API server URL
 * kept in KeyValueStorage.
 */
package com.obrotro.utilities.settings;

import com.obrotro.BuildConfig;
import com.obrotro.data.userdata.KeyValueStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * App-wide settings that do not come from the server.
 */
public class TCSettings {
    /** Servers offered in the developer settings; the server URL itself is typed there. */
    public static List<String> devSettingsApiServerList = new ArrayList<>();
    private static final TCSettings instance = new TCSettings();

    public static TCSettings getInstance() {
        return instance;
    }

    public Locale getLocale() {
        // The locale is fixed to Germany and never follows the device settings.
        return Locale.GERMANY;
    }

    public boolean isAvoidsettingrestrictions() {
        return false;
    }

    public boolean getDebug() {
        return BuildConfig.DEBUG;
    }

    /** The API server set in the developer settings, without a trailing slash. */
    public String getApiServer() {
        String url = KeyValueStorage.getInstance().getDevSettingApiServerURL();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }
}
