/*
 * Checks model rules that need no server: the track-code format, how the Kalman filter starts,
 * three-state settings, walking indexed JSON entries in order, correcting device time by server
 * time, and group bookkeeping in ScanProcessItem. A plain Application is used, so no app startup
 * runs. Tests that touch the ScanProcessItem singleton unset it before and after.
 */
package com.obrotro.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obrotro.data.model.scan.ScanProcessItem;
import com.obrotro.data.model.settings.SettingsFromDB;
import com.obrotro.data.model.shipment.Shipment;
import com.obrotro.data.model.tcdatetime.TCDatetime;
import com.obrotro.data.scan.CodeItem;
import com.obrotro.data.utilities.json.IndexedJsonIterator;
import com.obrotro.utilities.calculation.Kalman;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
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
        // One block is "TC" plus 13 digits, 15 characters in all; two blocks (30 characters) pass,
        // while 14 characters or another prefix fail.
        assertTrue(CodeItem.checkTrackCode("TC1234567890123"));
        assertTrue(CodeItem.checkTrackCode("TC1234567890123TC1234567890123"));
        assertFalse(CodeItem.checkTrackCode("TC123456789012"));
        assertFalse(CodeItem.checkTrackCode("XX1234567890123"));
        assertTrue(new CodeItem("TC1234567890123").isTrackCode());
    }

    @Test
    public void aFreshKalmanFilterStartsAtTheFirstPositionWithoutAccuracy() {
        // After fixes one second apart, the position is the midpoint: (53.55 + 53.56) / 2 = 53.555
        // and (9.99 + 10.0) / 2 = 9.995, with accuracy 1.0.
        Kalman filter = new Kalman(1);
        filter.update(53.55, 9.99, 1000L);
        filter.update(53.56, 10.0, 2000L);
        assertEquals(53.555, filter.lat, 1e-9);
        assertEquals(9.995, filter.lng, 1e-9);
        assertEquals(1.0, filter.getAccuracy(), 1e-9);
    }

    @Test
    public void settingsAreEnabledDisabledOrUnknown() {
        // enabled "1" maps to 1, "0" and "-1" both map to -1, and an id that is absent (904) maps
        // to 0.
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

    @Test
    public void indexedEntriesAreAllWalkedInNumericOrder() {
        JSONObject json = new JSONObject();
        // Keys "1" to "10" in text order would put "10" right after "1"; the iterator must still
        // return entries 1 to 10 in numeric order.
        for (int i = 1; i <= 10; i++) {
            JSONObject entry = new JSONObject();
            entry.put("n", (long) i);
            json.put(String.valueOf(i), entry);
        }
        IndexedJsonIterator iterator = new IndexedJsonIterator(json);
        int count = 0;
        while (iterator.hasNext()) {
            assertEquals((long) ++count, iterator.getNext().get("n"));
        }
        assertEquals(10, count);
        // toJsonArray follows the same order, so index 1 holds entry "2".
        assertEquals(2L, ((JSONObject) new IndexedJsonIterator(json).toJsonArray().get(1)).get("n"));
    }

    @Test
    public void serverTimeCorrectsTheDeviceTime() {
        long hour = 3600_000L;
        // The server time is set one hour behind the device; getDate must follow it within 5
        // seconds.
        TCDatetime.getInstance().setup(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(new Date().getTime() - hour)));
        assertEquals(new Date().getTime() - hour, TCDatetime.getInstance().getDate().getTime(), 5000);
    }

    @Test
    public void removingABarcodeKeepsTheOtherGroups() {
        ScanProcessItem.getInstance().unset();
        // A1 is registered to group G1 and B1 to G2.
        new ScanProcessItem("A1").checkForComplete(Shipment.fromJsonString("{\"group_reference\":\"G1\"}"));
        new ScanProcessItem("B1").checkForComplete(Shipment.fromJsonString("{\"group_reference\":\"G2\"}"));
        // Removing A1 must leave G2's registration of B1 untouched.
        ScanProcessItem.getInstance().removeFromGroupList("A1");
        assertTrue(ScanProcessItem.getBarcodesRegisteredForGroup("G2").contains("B1"));
        ScanProcessItem.getInstance().unset();
    }
}
