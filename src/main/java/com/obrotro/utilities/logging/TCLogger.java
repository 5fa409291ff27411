/*
 * Writes log lines to logcat and, once a Context has been given through getInstance, appends them
 * to a file in that context's files directory. All logging methods are static. getInstance only
 * records the context that the file path comes from, and localLog needs it to have been called
 * before anything reaches the file.
 */
package com.obrotro.utilities.logging;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Debug logging to logcat, and a local log file in the app's files folder.
 */
public class TCLogger {
    public static final String LOCAL_LOG_FILE = "tc_local.log";
    private static final TCLogger instance = new TCLogger();
    private static Context context;

    /**
     * A null argument keeps the context already stored. The application context is preferred
     * because it lives as long as the process, not one activity.
     */
    public static TCLogger getInstance(Context aContext) {
        if (aContext != null) {
            context = aContext.getApplicationContext() != null ? aContext.getApplicationContext() : aContext;
        }
        return instance;
    }

    /**
     * A String source is used as the tag itself, any other object gives its class's simple name,
     * and null gives "TCLogger".
     */
    private static String tag(Object source) {
        if (source == null) return "TCLogger";
        if (source instanceof String) return (String) source;
        return source.getClass().getSimpleName();
    }

    public static void logd(Object source, String msg) {
        Log.d(tag(source), String.valueOf(msg));
    }

    /**
     * Writes the line to logcat and appends it to the local log file; flag false marks an error.
     */
    public static synchronized void localLog(Object source, Boolean flag, String msg) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY).format(new Date())
                + " [" + tag(source) + "]" + (Boolean.FALSE.equals(flag) ? " ERROR " : " ") + msg;
        logd(source, line);
        // Without a stored context the line only goes to logcat.
        if (context == null) return;
        // The file is opened in append mode and closed after each line. An IOException is logged
        // to logcat and never thrown.
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), LOCAL_LOG_FILE), true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            Log.e("TCLogger", "local log failed", e);
        }
    }

    /** Logcat cuts long lines: print them in pieces. */
    public static void longOut(String tag, String msg) {
        if (msg == null) {
            Log.d(tag, "null");
            return;
        }
        // Prints in pieces of 4000 characters, so a 9000-character message comes out as 4000, 4000
        // and 1000.
        for (int i = 0; i < msg.length(); i += 4000) {
            Log.d(tag, msg.substring(i, Math.min(msg.length(), i + 4000)));
        }
    }
}
