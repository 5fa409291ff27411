/*
 * Gives subclasses log methods that pass the instance to TCLogger.logd; the two-argument form
 * simply concatenates message and value.
 */
package com.obrotro.data.base;

import com.obrotro.utilities.logging.TCLogger;

/**
 * Base of the app's plain objects: debug logging under the class name.
 */
public class TCObject {

    public void log(String message) {
        TCLogger.logd(this, message);
    }

    public void log(String message, String value) {
        TCLogger.logd(this, message + value);
    }
}
