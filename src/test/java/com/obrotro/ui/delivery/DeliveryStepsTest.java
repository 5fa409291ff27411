package com.obrotro.ui.delivery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.obrotro.R;
import com.obrotro.StandIn;
import com.obrotro.data.model.language.L;
import com.obrotro.tobeextracted.images.PDImageUploadService;
import com.obrotro.tobeextracted.images.PDImagesActivity;
import com.obrotro.ui.datacorrection.DataCorrectionActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 24-25: photos, data correction. */
public class DeliveryStepsTest extends DeliveryTestBase {

    /** Direktzustellung: a code scanned, its row tapped and the option chosen. */
    <T extends Activity> T fromScannedRow(String option, Class<T> screen) {
        Activity scan = open("Direktzustellung");
        type(scan, "4711000004");
        ListView list = scan.findViewById(R.id.scan_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        choose(option);
        return next(scan, screen);
    }

    @Test
    public void aPhotoTakenAndDescribedIsUploadedToGridAndItsFileDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // the host's camera app answers the capture intent
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        PDImagesActivity photos = fromScannedRow(L.get("tcl_take_damage_pic"), PDImagesActivity.class);
        ViewGroup pages = photos.findViewById(R.id.pages_container);
        pages.getChildAt(0).performClick();
        choose("Kamera");
        ShadowActivity.IntentForResult capture = shadowOf(photos).getNextStartedActivityForResult();
        // the camera app writes through the app's FileProvider
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Camera/" + output.getLastPathSegment());
        shadowOf(photos).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        StandIn.waitFor(() -> pages.getChildCount() > 1);

        // described: the second photo type
        Spinner type = (Spinner) pages.getChildAt(2);
        type.setSelection(1);
        settle();
        forward(photos, R.id.navBar);
        JSONObject images = (JSONObject) media(awaitPayload(p -> status(p) == 11)).get("imagenode");
        JSONObject image = (JSONObject) ((JSONArray) images.get("images")).get(0);
        assertEquals(type.getSelectedItem(), image.get("name"));

        // the queued photo starts the upload service; the system runs it
        Intent[] upload = {null};
        StandIn.waitFor(() -> {
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && started.getComponent().getClassName().equals(PDImageUploadService.class.getName())) upload[0] = started;
            return upload[0] != null;
        });
        Robolectric.buildService(PDImageUploadService.class, upload[0]).create().startCommand(0, 1);
        StandIn.waitFor(() -> !StandIn.stored(server, "images").isEmpty() && !photo.exists());
        JSONObject uploaded = (JSONObject) StandIn.stored(server, "images").get(0);
        assertEquals(image.get("uuid"), uploaded.get("uuid"));
        assertEquals("4711000004", uploaded.get("barcodes"));
        assertEquals(type.getSelectedItem(), uploaded.get("description"));
    }

    @Test
    public void aDataCorrectionWithSizesSendsStatus11() {
        DataCorrectionActivity correction = fromScannedRow(L.get("tcl_take_data_correction_pic"), DataCorrectionActivity.class);

        // nothing entered: nothing is sent
        forward(correction, R.id.navBar);
        assertEquals(correction.getString(R.string.data_correction_no_values), ShadowToast.getTextOfLatestToast());

        ((EditText) correction.findViewById(R.id.data_correction_length)).setText("60");
        ((EditText) correction.findViewById(R.id.data_correction_width)).setText("40");
        ((EditText) correction.findViewById(R.id.data_correction_height)).setText("35");
        ((EditText) correction.findViewById(R.id.data_correction_weight)).setText("12.5");
        forward(correction, R.id.navBar);
        JSONObject sent = awaitPayload(p -> status(p) == 11);
        assertEquals(List.of("4711000004"), sent.get("barcodes"));
        JSONObject sizes = (JSONObject) media(sent).get("data_correction");
        assertEquals(60L, sizes.get("length"));
        assertEquals(35L, sizes.get("height"));
        assertEquals(1, payloads().size());
    }
}
