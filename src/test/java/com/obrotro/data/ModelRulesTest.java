package com.obrotro.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obrotro.data.model.settings.SettingsFromDB;
import com.obrotro.data.scan.CodeItem;
import com.obrotro.utilities.calculation.Kalman;

import org.json.simple.JSONArray;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModelRulesTest {

    @Test
    public void trackCodeStartsWithTcAndComesInBlocksOf15() {
        assertTrue(CodeItem.checkTrackCode("TC1234567890123"));
        assertTrue(CodeItem.checkTrackCode("TC1234567890123TC1234567890123"));
        assertFalse(CodeItem.checkTrackCode("TC123456789012"));
        assertFalse(CodeItem.checkTrackCode("XX1234567890123"));
        assertTrue(new CodeItem("TC1234567890123").isTrackCode());
    }

    @Test
    public void aFreshKalmanFilterStartsAtTheFirstPositionWithoutAccuracy() {
        Kalman filter = new Kalman(1);
        filter.update(53.55, 9.99, 1000L);
        filter.update(53.56, 10.0, 2000L);
        assertEquals(53.555, filter.lat, 1e-9);
        assertEquals(9.995, filter.lng, 1e-9);
        assertEquals(1.0, filter.getAccuracy(), 1e-9);
    }

    @Test
    public void settingsAreEnabledDisabledOrUnknown() {
        SettingsFromDB.getInstance().setup((JSONArray) JSONValue.parse(
                "[{\"id\":901,\"enabled\":\"1\",\"value\":\"x\"},{\"id\":902,\"enabled\":\"0\",\"value\":\"\"},"
                        + "{\"id\":903,\"enabled\":\"-1\",\"value\":\"\"}]"));
        assertEquals(1, SettingsFromDB.get(901).intValue());
        assertEquals(-1, SettingsFromDB.get(902).intValue());
        assertEquals(-1, SettingsFromDB.get(903).intValue());
        assertEquals(0, SettingsFromDB.get(904).intValue());
        assertEquals("x", SettingsFromDB.getValue(901));
        assertEquals("", SettingsFromDB.getValue(902));
    }
}
