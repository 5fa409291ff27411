/*
 * Holds process-wide mutable static state about shown screens and the foreground activity, read
 * and written directly by other classes.
 */
package com.obrotro.ui.utilities.consts;

import android.app.Activity;

public class AppConsts {
    /** Number of list screens shown; 0 means the app went to the background. */
    public static int viewCount = 0;
    public static boolean inBackground = false;
    /** The Activity in the foreground, set when it resumes. */
    public static Activity ref_currentActivity;
}
