/*
 * Tests the loading-equipment flow that starts at "Leergut vorhanden". camera() puts a picture of
 * a barcode into the camera.frames system property and grants the camera permission and feature.
 * ZBarScanner2LoadingEquipmentActivity then reads that code, starts the next screen and finishes,
 * and seen() takes the intent it started. Tests build that next screen from the intent by hand,
 * fill in counts, and check the status payloads on the server, the Scan singleton and Connection's
 * shipment. The property is cleared after every test.
 */
package com.obrotro.ui.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obrotro.R;
import com.obrotro.StandIn;
import com.obrotro.data.connection.Connection;
import com.obrotro.data.scan.Scan;
import com.obrotro.ui.loadingequipment.LoadingEquipmentActivity;
import com.obrotro.ui.scan.CameraScanTest;
import com.obrotro.ui.scan.ScanTestBase;
import com.obrotro.ui.variations.VariationsActivity;

import dm.zbar.android.scanner.ZBarScanner2LoadingEquipmentActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 8: "Leergut vorhanden" opens the camera; the shipment it sees gets its loading equipment counted (or, for status 34, the variations). */
public class LoadingEquipmentScanTest extends DeliveryTestBase {

    /**
     * Runs after every test, failed ones too, so no later test finds an old picture.
     */
    @After
    public void closeCamera() {
        System.clearProperty("camera.frames");
    }

    @Test
    public void leergutFromTheMenuCountsTheEquipmentOfTheShipmentSeenByTheCamera() throws Exception {
        // The picture must be in place before the scanner screen is set up by open.
        camera("4711000004");
        Intent next = seen(open("Leergut vorhanden"));
        assertEquals(LoadingEquipmentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("4711000004", next.getStringExtra("barcode_label"));
        // Built by hand because seen() has already taken this intent off the queue.
        LoadingEquipmentActivity equipment = Robolectric.buildActivity(LoadingEquipmentActivity.class, next).setup().get();
        // shipment 5003 exchanges a Gitterbox: its row is there to count
        ViewGroup rows = equipment.findViewById(R.id.innerScrollView);
        assertNotNull(withText(rows, "1 x Gitterbox"));
        ((EditText) ((ViewGroup) rows.getChildAt(1)).getChildAt(1)).setText("3");
        forward(equipment, R.id.navbar);
        // Item 0 of the dialog that forward opened is clicked without checking its text.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        JSONObject sent = awaitPayload(p -> status(p) == 36);
        // The typed count of 3 arrives under the "Gitterbox (geliefert)" key of media's
        // packing_unit_counter, as a Long.
        assertEquals(3L, ((JSONObject) media(sent).get("packing_unit_counter")).get("Gitterbox (geliefert)"));
        ScanTestBase.awaitStatus("4711000004", 36);
        // the count, typed without Enter, went into the shipment's update too
        StandIn.waitFor(() -> Integer.valueOf(3).equals(Connection.getInstance().getShipmentByBarcodes("4711000004", 0L).get(0).getPackingUnitCounter()));
    }

    @Test
    public void countsOfAScreenWithoutAShipmentGoOnToTheReadyAlert() {
        // as a scan row's option opens it: the equipment and the row's code, no shipment looked up yet
        Intent start = new Intent(RuntimeEnvironment.getApplication(), LoadingEquipmentActivity.class)
                .putExtra("equipment", new HashMap<>(Map.of("Gitterbox", 1))).putExtra("barcode_label", "4711000004");
        LoadingEquipmentActivity equipment = Robolectric.buildActivity(LoadingEquipmentActivity.class, start).setup().get();
        // The count field is found by the same child positions as in the test above.
        EditText count = (EditText) ((ViewGroup) ((ViewGroup) equipment.findViewById(R.id.innerScrollView)).getChildAt(1)).getChildAt(1);
        // a number past the int range, with Enter, is left out
        count.setText("99999999999");
        // Both a key-down and a key-up Enter are sent for the number that does not fit an int.
        count.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        count.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        count.setText("2");
        forward(equipment, R.id.navbar);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Only the later value of 2 is in the counter, under the "(geliefert)" key, so the
        // overflowing entry left nothing behind.
        assertEquals(Map.of("Gitterbox (geliefert)", 2), Scan.getInstance().getPackingUnitCounter());
    }

    @Test
    public void anUnknownCodeGivesTheToastAndLeadsBackToTheMenu() throws Exception {
        camera("4799999999");
        ZBarScanner2LoadingEquipmentActivity scanner = open("Leergut vorhanden");
        // The scanner finishes on its own after the unknown code.
        StandIn.waitFor(scanner::isFinishing);
        // Only the end of the toast is checked: a colon, a space and the code.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(": 4799999999"));
        // The scanner started nothing, so finishing it returns to the menu that opened it.
        assertNull(shadowOf(scanner).getNextStartedActivity());
    }

    @Test
    public void withStatus34TheCameraOpensTheVariations() throws Exception {
        camera("4711000004");
        // Started directly, not from the menu, with statusId passed as a Long extra.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ZBarScanner2LoadingEquipmentActivity.class).putExtra("statusId", 34L);
        Intent next = seen(Robolectric.buildActivity(ZBarScanner2LoadingEquipmentActivity.class, start).setup().get());
        assertEquals(VariationsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5003, next.getIntExtra("shipment_id", 0));
        // The status from the extra is kept in the Scan singleton as a Long.
        assertEquals(Long.valueOf(34), Scan.getInstance().getStatus());
    }

    /** The camera shows a picture of this barcode. */
    private static void camera(String code) throws Exception {
        // The path of the picture from CameraScanTest.picture goes into the property the camera
        // screen reads.
        System.setProperty("camera.frames", CameraScanTest.picture(code).getPath());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // With both the permission and a camera feature present, the scanner screen has what it
        // checks for before using the camera.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    }

    /** The screen the camera screen started once it saw the code. */
    private static Intent seen(ZBarScanner2LoadingEquipmentActivity scanner) {
        StandIn.waitFor(scanner::isFinishing);
        // Taking the intent removes it from the queue; it is null if the scanner started nothing.
        return shadowOf(scanner).getNextStartedActivity();
    }
}
