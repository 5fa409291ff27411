package com.obrotro.ui.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obrotro.R;
import com.obrotro.StandIn;
import com.obrotro.data.model.language.L;
import com.obrotro.data.scan.CodeItem;
import com.obrotro.data.scan.Scan;
import com.obrotro.tobeextracted.images.PDImageUploadService;
import com.obrotro.tobeextracted.images.PDImagesActivity;
import com.obrotro.ui.datacorrection.DataCorrectionActivity;
import com.obrotro.ui.identity.IdentityActivity;
import com.obrotro.ui.payment.PaymentOnDeliveryActivity;
import com.obrotro.ui.signature.SignatureActivity;
import com.obrotro.ui.utilities.TCSystemServices;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 22-25: identity and payment on delivery, photos, data correction. */
public class DeliveryStepsTest extends DeliveryTestBase {

    /** The delivery scan of the code done, as the delivery scan leaves it for the steps that follow. */
    static void scanned(String code) {
        Scan scan = Scan.getInstance();
        scan.addScanItems(List.of(new CodeItem(code)));
        scan.needsShipments(code, false, 6L);
        scan.setStatus(6L);
        scan.setGroupReference(scan.getShipmentList().get(0).getGroupReference());
        TCSystemServices.getInstance().devineNextView(null);
    }

    /** Direktzustellung: a code scanned, its row tapped and the option chosen. */
    <T extends Activity> T fromScannedRow(String option, Class<T> screen) {
        Activity scan = open("Direktzustellung");
        type(scan, "4711000004");
        ListView list = scan.findViewById(R.id.scan_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        choose(option);
        return next(scan, screen);
    }

    /** Nothing in the app starts these steps yet: started as a step of the delivery chain would be. */
    static <T extends Activity> T step(Class<T> screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("backButtonTitle", "Übersicht").putExtra("title", L.get("tcl_shipment"));
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    @Test
    public void theCheckedIdentityReachesThePayload() {
        scanned("4711000004");
        IdentityActivity identity = step(IdentityActivity.class);
        identity.findViewById(R.id.mr).performClick();
        identity.findViewById(R.id.buttonName).performClick();
        identity.findViewById(R.id.ID).performClick();
        ((EditText) identity.findViewById(R.id.editNumber)).setText("L01X00T47");
        // the validity comes from the date picker: a date of next year
        identity.findViewById(R.id.editValidty).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        settle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(Calendar.getInstance().get(Calendar.YEAR) + 1, 5, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        forward(identity, R.id.identity_nav);

        sign(next(identity, SignatureActivity.class), "Paul Sommer");
        JSONObject media = media(awaitPayload(p -> status(p) == 6));
        assertEquals("tcl_identification", media.get("identification_document"));
        assertEquals("L01X00T47", media.get("identification_number"));
        assertEquals(((TextView) identity.findViewById(R.id.editValidty)).getText().toString(), media.get("identification_validity"));
        assertEquals("tcl_mr", media.get("signature_salutation"));
    }

    @Test
    public void aPaymentOnDeliveryIsCheckedAndReachesThePayload() {
        scanned("4711000004");
        PaymentOnDeliveryActivity payment = step(PaymentOnDeliveryActivity.class);
        assertEquals("49,90 €", ((TextView) payment.findViewById(R.id.amount)).getText().toString());
        payment.findViewById(R.id.bar).performClick();
        EditText amount = payment.findViewById(R.id.check_amount_input);

        amount.setText("45,00");
        forward(payment, R.id.navbar);
        assertEquals(L.get("tcl_sum") + " " + L.get("tcl_missing"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(payment).getNextStartedActivity());

        amount.setText("49,90");
        forward(payment, R.id.navbar);
        sign(next(payment, SignatureActivity.class), "Paul Sommer");
        JSONObject paid = (JSONObject) media(awaitPayload(p -> status(p) == 6)).get("payment_on_delivery");
        assertEquals("49,90", paid.get("amount"));
        assertEquals("CASH", paid.get("method"));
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
        File photo = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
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
