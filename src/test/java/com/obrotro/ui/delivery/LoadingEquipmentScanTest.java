package com.obrotro.ui.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.obrotro.R;
import com.obrotro.StandIn;
import com.obrotro.data.scan.Scan;
import com.obrotro.ui.loadingequipment.LoadingEquipmentActivity;
import com.obrotro.ui.scan.CameraScanTest;
import com.obrotro.ui.variations.VariationsActivity;

import dm.zbar.android.scanner.ZBarScanner2LoadingEquipmentActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 8: the camera sees a shipment's barcode and its loading equipment (or, for status 34, the variations) opens. */
public class LoadingEquipmentScanTest extends DeliveryTestBase {

    @After
    public void closeCamera() {
        System.clearProperty("camera.frames");
    }

    @Test
    public void aShipmentSeenByTheCameraOpensItsLoadingEquipment() throws Exception {
        Intent next = scan(5L);
        assertEquals(LoadingEquipmentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("4711000004", next.getStringExtra("barcode_label"));
        LoadingEquipmentActivity equipment = Robolectric.buildActivity(LoadingEquipmentActivity.class, next).setup().get();
        // shipment 5003 exchanges a Gitterbox: its row is there to count
        assertEquals(Integer.valueOf(5003), Scan.getInstance().getShipmentList().get(0).getShipmentId());
        assertNotNull(withText(equipment.findViewById(R.id.innerScrollView), "1 x Gitterbox"));
    }

    @Test
    public void withStatus34TheCameraOpensTheVariations() throws Exception {
        Intent next = scan(34L);
        assertEquals(VariationsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5003, next.getIntExtra("shipment_id", 0));
        assertEquals(Long.valueOf(34), Scan.getInstance().getStatus());
    }

    /** Starts the camera screen on a picture of shipment 5003's barcode; the screen it starts. */
    private static Intent scan(long statusId) throws Exception {
        System.setProperty("camera.frames", CameraScanTest.picture("4711000004").getPath());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Intent start = new Intent(app, ZBarScanner2LoadingEquipmentActivity.class).putExtra("statusId", statusId);
        ZBarScanner2LoadingEquipmentActivity scanner = Robolectric.buildActivity(ZBarScanner2LoadingEquipmentActivity.class, start).setup().get();
        StandIn.waitFor(scanner::isFinishing);
        return shadowOf(scanner).getNextStartedActivity();
    }
}
