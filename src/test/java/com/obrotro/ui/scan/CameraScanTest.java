/*
 * Draws a barcode as a PNG with ZXing and feeds it to the camera scanner through the system
 * property camera.frames. The test then checks that the code lands in the direct delivery screen's
 * scan list. The test opens the screen, taps the camera icon and builds the scanner from the
 * started intent. It waits for the scanner to finish and hands its result back to the screen.
 * closeCamera clears the property after each test.
 */
package com.obrotro.ui.scan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.obrotro.R;
import com.obrotro.StandIn;

import dm.zbar.android.scanner.ZBarScannerActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 8: a picture of a barcode, seen by the camera screen, arrives in the scan list. */
public class CameraScanTest extends ScanTestBase {

    @After
    public void closeCamera() {
        // Cleared after every test, so later tests do not get these frames.
        System.clearProperty("camera.frames");
    }

    @Test
    public void aBarcodeSeenByTheCameraArrivesInTheList() throws Exception {
        // The property must be set before the scanner activity is built. The camera permission is
        // granted so the screen starts the scanner.
        System.setProperty("camera.frames", picture("4711000003").getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        DirectScanActivity screen = open("Direktzustellung");

        // the camera icon at the end of the input field
        ViewGroup field = screen.findViewById(R.id.barcode_input_layout);
        // The last child of the input layout is the camera icon.
        field.getChildAt(field.getChildCount() - 1).performClick();
        // The screen starts the scanner for a result. The test builds the scanner itself and later
        // passes the result back by hand.
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ZBarScannerActivity.class.getName(), camera.getComponent().getClassName());
        ZBarScannerActivity scanner = Robolectric.buildActivity(ZBarScannerActivity.class, camera).setup().get();
        StandIn.waitFor(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        // Lets the screen process the result before the list is read; the list then holds exactly
        // one row, showing the scanned code.
        settle();
        ListView list = screen.findViewById(R.id.scan_list);
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("4711000003", ((TextView) row.findViewById(R.id.barcode)).getText().toString());
    }

    /** A PNG of the code as Code 128, drawn with ZXing's writer. */
    public static File picture(String code) throws Exception {
        // Encodes the code as Code 128 in a 400 by 120 matrix. Bars become black pixels and
        // everything else white. Each call writes a new temp file, which is deleted when the JVM
        // exits.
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
