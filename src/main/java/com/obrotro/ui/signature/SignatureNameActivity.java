/*
 * Turns a start time stored as text into elapsed whole minutes for SignatureActivity, answering ""
 * for missing or unreadable input.
 */
package com.obrotro.ui.signature;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The waiting time at the recipient, counted from the start that
 * PreSignatureOnDeliverySwitchActivity stores as Date.toString() text.
 */
public class SignatureNameActivity {

    /**
     * Whole minutes since the stored start, as text; "" when no start is stored or it can't be read.
     */
    public static String getWaitingTimeMinutes(String persistedDateToString) {
        if (persistedDateToString == null || persistedDateToString.isEmpty()) {
            return "";
        }
        try {
            // The pattern is the output form of Date.toString, read with Locale.US so English day
            // and month names parse whatever the device locale. The difference is cut to whole
            // minutes, so 150000 ms gives "2".
            long start = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(persistedDateToString).getTime();
            return String.valueOf((System.currentTimeMillis() - start) / 60000);
        } catch (ParseException e) {
            return "";
        }
    }
}
