/*
 * Static helpers that read a color through an activity and look up JSONObject keys with a default,
 * used when restoring persisted scan items.
 */
package com.obrotro.ui.scan;

import com.obrotro.ui.jobs.JobDetailsActivity;

import org.json.simple.JSONObject;

public final class ScanViewModelHelper {
    public static int getColor(JobDetailsActivity activity, int colorId) {
        return activity.getColor(colorId);
    }

    @SuppressWarnings("unchecked")
    public static Object getOrDefault(JSONObject jsonObject, Object key, Object defaultValue) {
        // The default applies only to an absent key; a key stored with a null value returns null.
        return jsonObject.getOrDefault(key, defaultValue);
    }

}
