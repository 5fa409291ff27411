package com.obrotro.ui.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.obrotro.R;
import com.obrotro.StandIn;
import com.obrotro.data.scan.Scan;
import com.obrotro.ui.loadingequipment.LoadingEquipmentActivity;
import com.obrotro.ui.variations.VariationsActivity;

import dm.zbar.android.scanner.ZBarScanner2LoadingEquipmentActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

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
        System.setProperty("camera.frames", picture("4711000004").getPath());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Intent start = new Intent(app, ZBarScanner2LoadingEquipmentActivity.class).putExtra("statusId", statusId);
        ZBarScanner2LoadingEquipmentActivity scanner = Robolectric.buildActivity(ZBarScanner2LoadingEquipmentActivity.class, start).setup().get();
        StandIn.waitFor(scanner::isFinishing);
        return shadowOf(scanner).getNextStartedActivity();
    }

    /** A PNG of the code as Code 128, drawn with ZXing's writer. */
    private static File picture(String code) throws Exception {
        BitMatrix bars = new MultiFormatWriter().encode(code, BarcodeFormat.CODE_128, 400, 120);
        BufferedImage image = new BufferedImage(bars.getWidth(), bars.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < bars.getWidth(); x++) {
            for (int y = 0; y < bars.getHeight(); y++) image.setRGB(x, y, bars.get(x, y) ? 0 : 0xFFFFFF);
        }
        File file = File.createTempFile("barcode", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file;
    }
}
