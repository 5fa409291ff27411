/*
 * Covers the photo and data-correction steps that a scanned row offers under "Direktzustellung":
 * taking or picking pictures, describing them, uploading them with PDImageUploadService, and
 * sending sizes. fromScannedRow reaches these screens by typing 4711000004, clicking its row and
 * choosing the option. jpeg, installCamera and takePicture supply picture bytes, a camera app that
 * resolves ACTION_IMAGE_CAPTURE, and the written output file. Photos are kept in
 * PDPhotoDocumentation under ids such as "egal_4711000004", with each uuid's barcode and
 * description in KeyValueStorage. Uploads are checked through the "images" records the server
 * stored.
 */
package com.obrotro.ui.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.obrotro.R;
import com.obrotro.StandIn;
import com.obrotro.data.model.language.L;
import com.obrotro.data.scan.Scan;
import com.obrotro.data.userdata.KeyValueStorage;
import com.obrotro.tobeextracted.images.PDImage;
import com.obrotro.tobeextracted.images.PDImageUploadService;
import com.obrotro.tobeextracted.images.PDImages;
import com.obrotro.tobeextracted.images.PDImagesActivity;
import com.obrotro.tobeextracted.images.PDPhotoDocumentation;
import com.obrotro.ui.datacorrection.DataCorrectionActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

/** Jobs 24-25: photos, data correction. */
public class DeliveryStepsTest extends DeliveryTestBase {

    /** Direktzustellung: a code scanned, its row tapped and the option chosen. */
    <T extends Activity> T fromScannedRow(String option, Class<T> screen) {
        // The class is checked here, so a wrong option fails at this point and not later at the
        // caller.
        T found = this.<T>fromScannedRow(option).get();
        assertEquals(screen, found.getClass());
        return found;
    }

    <T extends Activity> ActivityController<T> fromScannedRow(String option) {
        Activity scan = open("Direktzustellung");
        type(scan, "4711000004");
        ListView list = scan.findViewById(R.id.scan_list);
        // performItemClick on row 0 opens the row's options, and choose then picks one by its
        // text.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        choose(option);
        // A controller is returned so that tests can recreate, pause or destroy the screen.
        return launch(scan);
    }

    /** A small JPEG picture. */
    static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An empty 64 by 48 RGB image is enough to produce real JPEG bytes.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** The host's camera app answers the capture intent. */
    static void installCamera(Application app) {
        // Without the grant and a ResolveInfo for ACTION_IMAGE_CAPTURE, Robolectric's package
        // manager finds no app for the screen's capture intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** The camera app the screen started takes a picture and writes it through the app's FileProvider. */
    static ShadowActivity.IntentForResult takePicture(Activity screen) throws Exception {
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        // The screen put a URI of its own into EXTRA_OUTPUT. Writing the JPEG through the content
        // resolver fills that file, as a camera app would.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = screen.getContentResolver().openOutputStream(output)) {
            out.write(jpeg());
        }
        return capture;
    }

    @Test
    public void aPhotoTakenAndDescribedIsUploadedToGridAndItsFileDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installCamera(app);
        ActivityController<PDImagesActivity> screen = fromScannedRow(L.get("tcl_take_damage_pic"));
        ((ViewGroup) screen.get().findViewById(R.id.pages_container)).getChildAt(0).performClick();
        choose("Kamera");
        ShadowActivity.IntentForResult capture = takePicture(screen.get());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file is located from the URI's last segment under Pictures/Camera, so the test can
        // later check that the upload deleted it.
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Camera/" + output.getLastPathSegment());
        // the screen turns while the camera app is in front, then the app's process is reclaimed:
        // the new screen has its saved state, and the screen's static fields are empty again
        screen.recreate();
        Bundle saved = new Bundle();
        screen.pause().stop().saveInstanceState(saved).destroy();
        // photoFile, currentImage and pagesColl are set to null by reflection, as a new process
        // would have them. The rebuilt screen can then rely only on the Bundle.
        for (String name : new String[]{"photoFile", "currentImage", "pagesColl"}) {
            Field field = PDImagesActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // setup(saved) gives the new screen the saved state, and receiveResult then delivers the
        // camera's answer to it.
        PDImagesActivity photos = Robolectric.buildActivity(PDImagesActivity.class, screen.get().getIntent()).setup(saved).get();
        shadowOf(photos).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        ViewGroup pages = photos.findViewById(R.id.pages_container);
        // The picture is added asynchronously. More than one child means a page now exists beside
        // the first view.
        StandIn.waitFor(() -> pages.getChildCount() > 1);

        // described: the second photo type
        Spinner type = (Spinner) pages.getChildAt(2);
        // Child 2 of the container is the description spinner, and index 1 picks the second type.
        type.setSelection(1);
        settle();
        forward(photos, R.id.navBar);
        // Status 11 carries the imagenode, whose first image is named after the selected type.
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
        // Robolectric does not run started services itself, so the service is built from the
        // queued intent and given start id 1.
        Robolectric.buildService(PDImageUploadService.class, upload[0]).create().startCommand(0, 1);
        // The wait ends only when the upload is stored and the local photo file is gone.
        StandIn.waitFor(() -> !StandIn.stored(server, "images").isEmpty() && !photo.exists());
        JSONObject uploaded = (JSONObject) StandIn.stored(server, "images").get(0);
        assertEquals(image.get("uuid"), uploaded.get("uuid"));
        // barcodes is a single string here, unlike the list in the status payloads.
        assertEquals("4711000004", uploaded.get("barcodes"));
        assertEquals(type.getSelectedItem(), uploaded.get("description"));
    }

    @Test
    public void aPictureFromTheGalleryIsCopiedListedAndDeletedWithItsCopy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // READ_MEDIA_IMAGES is granted so that choosing "Galerie" can go on.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        PDImagesActivity photos = fromScannedRow(L.get("tcl_take_damage_pic"), PDImagesActivity.class);
        ViewGroup pages = photos.findViewById(R.id.pages_container);
        pages.getChildAt(0).performClick();
        choose("Galerie");
        ShadowActivity.IntentForResult pick = shadowOf(photos).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        // a document provider hands the picture out by a content URI with no file path
        Uri picked = Uri.parse("content://com.example.documents/document/image%3A7");
        byte[] picture = jpeg();
        // The resolver's shadow serves the bytes for a URI that has no file path, so the screen
        // has to copy the picture from the stream.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(picture));
        shadowOf(photos).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        StandIn.waitFor(() -> pages.getChildCount() > 1);
        PDImage image = PDPhotoDocumentation.getInstance().getImagesForId("egal_4711000004").getImages().get(0);
        File copy = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Camera/" + image.getFileName());
        // The copy under Pictures/Camera is named by the image's file name and has exactly the
        // picture's length.
        assertEquals(picture.length, copy.length());

        // back, and the photos deleted: the copy goes too
        photos.onBackPressed();
        // Back offers to delete the photos; confirming removes the copied file as well.
        choose(photos.getString(R.string.delete));
        assertFalse(copy.exists());
    }

    /** Photos kept under a non-numeric id, with a variation tree whose photo leaf names its status 90. */
    @Test
    public void photosUnderANonNumericVariationsIdAreListed() {
        JSONObject leaf = new JSONObject();
        leaf.put("id", 91L);
        leaf.put("variation_status_id", 90L);
        leaf.put("bildtyp", "Etikett");
        leaf.put("bildOrder", "1");
        JSONArray variations = new JSONArray();
        variations.add(leaf);
        // The variations are stored under shipment_undelivered, which the intent names as the main
        // menu item. The leaf has status 90 and bildtyp "Etikett".
        Scan.getInstance().addVariations("shipment_undelivered", variations);
        // One empty page under the non-numeric id onBoard_images gives the screen something to
        // list.
        PDPhotoDocumentation.getInstance().getImagesForId("onBoard_images").addPage(new PDImage());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PDImagesActivity.class)
                .putExtra(PDImagesActivity.VARIATIONS_ID, "onBoard_images")
                .putExtra(PDImagesActivity.VARIATION_MAIN_MENU_ITEM, "shipment_undelivered")
                .putExtra(PDImagesActivity.CODE_ITEM, "4711000004");
        PDImagesActivity photos = Robolectric.buildActivity(PDImagesActivity.class, intent).setup().get();
        Spinner type = (Spinner) ((ViewGroup) photos.findViewById(R.id.pages_container)).getChildAt(2);
        // The spinner selects "Schaden" and not the leaf's "Etikett".
        assertEquals("Schaden", type.getSelectedItem());
    }

    /** A photo the service cannot decode or shrink is sent as it was taken, not as an empty file. */
    @Test
    public void aPhotoThatCannotBeShrunkIsUploadedAsItIs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A new PDImage supplies a uuid, and the file is named uuid.jpg under Pictures/Camera.
        String uuid = new PDImage().getUuid();
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Camera/" + uuid + ".jpg");
        // mkdirs returns false when the directory already exists, hence the isDirectory fallback.
        assertTrue(photo.getParentFile().mkdirs() || photo.getParentFile().isDirectory());
        byte[] unreadable = "no picture data".getBytes();
        // as on a device, data that is no picture decodes to null
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Files.write(photo.toPath(), unreadable);
        // The intent carries only the uuid, so the barcode and description are stored by that uuid
        // beforehand.
        KeyValueStorage.getInstance().setBarcodeForImageUuid(uuid, "4711000004");
        KeyValueStorage.getInstance().setDescriptionForImageUuid(uuid, "Schaden");

        Robolectric.buildService(PDImageUploadService.class, new Intent().putExtra("uuid", uuid)).create().startCommand(0, 1);
        StandIn.waitFor(() -> !StandIn.stored(server, "images").isEmpty());
        // The stored size equals the length of the raw bytes, so the file went up unchanged.
        assertEquals((long) unreadable.length, ((JSONObject) StandIn.stored(server, "images").get(0)).get("size"));
    }

    @Test
    public void aPhotoDescriptionIsSentAsWritten() {
        PDImage image = new PDImage();
        PDPhotoDocumentation.getInstance().getImagesForId("egal_4711000004").addPage(image);
        // Quotes and a slash must come back unchanged after toJSONString and a new parse.
        String description = "Kante \"links\" 1/2";
        KeyValueStorage.getInstance().setDescriptionForImageUuid(image.getUuid(), description);

        JSONObject sent = (JSONObject) JSONValue.parse(PDPhotoDocumentation.getInstance().toJson("egal_4711000004").toJSONString());
        assertEquals(description, sent.get("description"));
    }

    /** Two photos of a data correction, the first taken while the screen turns: its down arrow moves it below the other. */
    @Test
    public void aDataCorrectionsPhotosSurviveATurnAndMoveDownByTheirArrow() throws Exception {
        installCamera(RuntimeEnvironment.getApplication());
        // The controller is kept so the screen can be recreated between a capture and its result.
        ActivityController<DataCorrectionActivity> screen = fromScannedRow(L.get("tcl_take_data_correction_pic"));
        PDImages collection = PDPhotoDocumentation.getInstance().getImagesForId("egal_4711000004");
        for (int i = 0; i < 2; i++) {
            ViewGroup pages = screen.get().findViewById(R.id.pages_container);
            // Each round clicks the last view in the container. Only the first round recreates the
            // screen before the result arrives, and the collection must grow by one either way.
            pages.getChildAt(pages.getChildCount() - 1).performClick();
            ShadowActivity.IntentForResult capture = takePicture(screen.get());
            if (i == 0) screen.recreate();
            shadowOf(screen.get()).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
            assertEquals(i + 1, collection.getImages().size());
        }
        PDImage first = collection.getImages().get(0);

        // the first row's down arrow, scrolled to the middle of the screen as the user does
        settle();
        ViewGroup pages = screen.get().findViewById(R.id.pages_container);
        // Child 3 of the first row is its down arrow.
        View down = ((ViewGroup) pages.getChildAt(0)).getChildAt(3);
        View window = screen.get().getWindow().getDecorView();
        int[] at = new int[2];
        down.getLocationInWindow(at);
        ((View) pages.getParent().getParent()).scrollBy(0, at[1] - window.getHeight() / 2);
        down.getLocationInWindow(at);
        // The arrow's centre in window coordinates is read again after the scroll.
        float x = at[0] + down.getWidth() / 2f;
        float y = at[1] + down.getHeight() / 2f;
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        settle();
        // The photo that was first now sits at index 1.
        assertEquals(first, collection.getImages().get(1));
    }

    @Test
    public void aDataCorrectionWithSizesSendsStatus11() {
        DataCorrectionActivity correction = fromScannedRow(L.get("tcl_take_data_correction_pic"), DataCorrectionActivity.class);

        // nothing entered: nothing is sent
        forward(correction, R.id.navBar);
        // The data_correction_no_values toast shows when no field is filled in.
        assertEquals(correction.getString(R.string.data_correction_no_values), ShadowToast.getTextOfLatestToast());

        ((EditText) correction.findViewById(R.id.data_correction_length)).setText("60");
        ((EditText) correction.findViewById(R.id.data_correction_width)).setText("40");
        ((EditText) correction.findViewById(R.id.data_correction_height)).setText("35");
        ((EditText) correction.findViewById(R.id.data_correction_weight)).setText("12.5");
        forward(correction, R.id.navBar);
        // Once length, width, height and weight are typed, forwarding sends a status 11 payload.
        JSONObject sent = awaitPayload(p -> status(p) == 11);
        assertEquals(List.of("4711000004"), sent.get("barcodes"));
        JSONObject sizes = (JSONObject) media(sent).get("data_correction");
        // Sizes typed as "60" and "35" arrive as whole numbers.
        assertEquals(60L, sizes.get("length"));
        assertEquals(35L, sizes.get("height"));
        // Exactly one payload, so the empty attempt sent nothing.
        assertEquals(1, payloads().size());
    }
}
