/*
 * Follows a delivery from the "Zugestellt" scan through the overview, reason, loading-equipment,
 * payment, identity and signature screens, and checks the payloads that awaitPayload finds by
 * their status. Most tests start with deliver: it types the codes, steps past the scan screen and
 * returns the overview's controller. Other tests open the chain's first screen directly. The
 * inherited helpers forward and next move from one screen to the next. State passes between
 * screens through singletons such as Scan, SettingsFromDB, KeyValueStorage and ShipmentVars, and
 * several tests set these before the screens read them.
 */
package com.obrotro.ui.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obrotro.R;
import com.obrotro.data.DataManager;
import com.obrotro.data.model.language.L;
import com.obrotro.data.model.settings.SettingsFromDB;
import com.obrotro.data.model.shipment.Shipment;
import com.obrotro.data.model.shipmentvars.ShipmentVars;
import com.obrotro.data.scan.Scan;
import com.obrotro.data.userdata.KeyValueStorage;
import com.obrotro.ui.identity.IdentityActivity;
import com.obrotro.ui.jobs.JobDetailsActivity;
import com.obrotro.ui.jobs.JobsActivity;
import com.obrotro.ui.loadingequipment.LoadingEquipmentActivity;
import com.obrotro.ui.payment.PaymentOnDeliveryActivity;
import com.obrotro.ui.scan.UpdatedScanActivity;
import com.obrotro.ui.signature.PreSignatureOnDeliverySwitchActivity;
import com.obrotro.ui.signature.SignatureActivity;
import com.obrotro.ui.variations.VariationsActivity;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 19-23 and 26: the delivery chain after the scan of "Zugestellt", and the reasons. */
public class DeliveryChainTest extends DeliveryTestBase {

    /** Zugestellt: the codes scanned, then the overview before signing. */
    ActivityController<PreSignatureOnDeliverySwitchActivity> deliver(String... codes) {
        // open returns the scan screen for "Zugestellt". The codes are typed into it, and its
        // navigation bar then moves on.
        Activity scan = open("Zugestellt");
        type(scan, codes);
        forward(scan, R.id.scan_nav);
        // the scan screen may still count a code of the shipment as missing: go on all the same
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is answered only while it shows. A dialog from an earlier step that is no
        // longer showing is passed over by the isShowing check.
        if (asked != null && asked.isShowing()) choose(L.get("tcl_next"));
        // The caller gets a controller rather than the activity, so it can pause, resume or
        // destroy the overview later.
        return launch(scan);
    }

    @Test
    public void theOverviewsExtraRoundAndWaitingTimeReachThePayloads() {
        ActivityController<PreSignatureOnDeliverySwitchActivity> controller = deliver("4711000001", "4711000002");
        PreSignatureOnDeliverySwitchActivity overview = controller.get();
        Button waitTime = overview.findViewById(R.id.wait_time);
        // One click starts the waiting time. After settle the button shows 0 minutes, since no
        // time has passed yet.
        waitTime.performClick();
        settle();
        assertEquals(L.get("tcl_waiting_time") + " (0 min)", waitTime.getText().toString());

        // the second piece marked red (two taps): its extra round takes a reason and is sent
        // (a company that does not scan again after the reason)
        SettingsFromDB.getInstance().setup((JSONArray) JSONValue.parse("[{\"id\": 44, \"enabled\": 0, \"value\": \"0\"}]"));
        View piece = withText(overview.findViewById(R.id.shipments_container), "4711000002");
        piece.performClick();
        // A single click marks the piece the way aYellowMarkOffersTheDeliveryDeviations shows. The
        // second click turns it into the mark whose reasons follow.
        piece.performClick();
        forward(overview, R.id.nav);
        VariationsActivity reasons = next(overview, VariationsActivity.class);
        // The reasons come as two VariationsActivity levels. Picking tcl_deliver opens the
        // delivery reasons, and tcl_not_at_home is picked from those.
        tapRow(reasons, L.get("tcl_deliver"));
        VariationsActivity deliveryReasons = next(reasons, VariationsActivity.class);
        tapRow(deliveryReasons, L.get("tcl_not_at_home"));
        // The confirmation names the chosen reason through the finish_process_named string.
        choose(overview.getString(R.string.finish_process_named, L.get("tcl_not_at_home")));
        // The extra round is the payload with status 7. Its variation_status_id is the string
        // "21", not a number.
        JSONObject extraRound = awaitPayload(p -> status(p) == 7);
        assertEquals("21", extraRound.get("variation_status_id"));

        // back on the overview the rest is delivered and signed, with the waiting time
        controller.pause().resume();
        assertEquals(List.of("4711000001"), Scan.getInstance().getScanItemsCodeStrings());
        forward(overview, R.id.nav);
        sign(next(overview, SignatureActivity.class), "Erika Muster");
        JSONObject delivered = awaitPayload(p -> status(p) == 6);
        // delivery_wait holds the waiting time as a string of digits only.
        assertTrue(((String) media(delivered).get("delivery_wait")).matches("\\d+"));

        // the waiting time's refresh ends with the screen
        controller.pause().stop().destroy();
        // After destroy the text is cleared and ten seconds of main-looper time pass. If a refresh
        // were still posted, it would write the text again and fail the check.
        waitTime.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("", waitTime.getText().toString());
    }

    @Test
    public void aYellowMarkOffersTheDeliveryDeviations() {
        PreSignatureOnDeliverySwitchActivity overview = deliver("4711000001", "4711000002").get();
        // A single click marks the piece, and forwarding opens the deviations instead of the
        // signature.
        withText(overview.findViewById(R.id.shipments_container), "4711000002").performClick();
        forward(overview, R.id.nav);
        VariationsActivity deviations = next(overview, VariationsActivity.class);
        // Choosing a deviation must lead to UpdatedScanActivity, which next asserts.
        tapRow(deviations, "Verpackung beschädigt");
        // the deviation's scan follows
        next(deviations, UpdatedScanActivity.class);
    }

    @Test
    public void theReasonsOfEveryEntryAreListed_andEachFieldOpensOnlyWhatItShould() {
        // a company that lists the reasons of all entries on one screen
        KeyValueStorage.getInstance().setLogisticCompanyId(90);
        // Shipment 5003 is put into the scan so that the reasons have an entry to belong to.
        Scan.getInstance().addShipment(DataManager.getInstance().getShipmentById(5003));
        // Two entries, each with one child: a datepicker under the first and an imagepicker under
        // the second. The checks below find the date field in row 0 and the photo field in row 1.
        String json = "[{\"id\": 1, \"label\": \"tcl_fetch\", \"variation_type\": \"listitem\", \"children\": ["
                + "{\"id\": 11, \"label\": \"Abholdatum\", \"variation_type\": \"datepicker\"}]},"
                + "{\"id\": 2, \"label\": \"tcl_deliver\", \"variation_type\": \"listitem\", \"children\": ["
                + "{\"id\": 21, \"label\": \"Fotos\", \"variation_type\": \"imagepicker\"}]}]";
        // The screen is built directly with the json and statusId 7 as extras, without going
        // through a scan.
        VariationsActivity reasons = Robolectric.buildActivity(VariationsActivity.class, new Intent(RuntimeEnvironment.getApplication(), VariationsActivity.class)
                .putExtra("json", json).putExtra("statusId", 7L)).setup().get();
        ListView list = reasons.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        settle();

        // a picked date: the field losing the focus opens no second picker
        EditText date = list.getChildAt(0).findViewById(R.id.edit_text);
        date.requestFocus();
        settle();
        // Taking the focus opened this picker, and its positive button sets the date.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The listener is called directly with false, as a real loss of focus would call it. The
        // latest dialog must stay the same object, so no second picker opened.
        date.getOnFocusChangeListener().onFocusChange(date, false);
        settle();
        assertSame(picker, ShadowDialog.getLatestDialog());

        // a long press on the photo row offers the reset and opens no photo screen
        View photos = list.getChildAt(1);
        photos.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Holding the press for one second of looper time is longer than the platform's long-press
        // timeout, so the release ends a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        photos.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        settle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // No activity was started, so the long press did not also act as the click that opens the
        // photo screen.
        assertNull(shadowOf(reasons).getNextStartedActivity());
    }

    @Test
    public void aReasonChosenForAJobIsSentWithItsScan() {
        JobsActivity jobs = open("Aufträge");
        ListView list = jobs.findViewById(R.id.jobs_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The row of shipment 5003 is found by its id and clicked; getView builds the row so
            // its listener runs.
            if (((Shipment) list.getAdapter().getItem(i)).getShipmentId() == 5003) list.getAdapter().getView(i, null, list).performClick();
        }
        JobDetailsActivity details = next(jobs, JobDetailsActivity.class);
        // withText finds the view showing "Nicht zugestellt" among the job's variations.
        withText(details.findViewById(R.id.variations_container), "Nicht zugestellt").performClick();
        VariationsActivity reasons = next(details, VariationsActivity.class);
        tapRow(reasons, L.get("tcl_not_at_home"));

        // the job's pieces are listed on the scan that follows the reason
        UpdatedScanActivity scan = next(reasons, UpdatedScanActivity.class);
        // its row shows the appointment as text, not as HTML
        ListView rows = scan.findViewById(R.id.scan_list);
        TextView appointment = rows.getAdapter().getView(0, null, rows).findViewById(R.id.appointment);
        // The row text begins with its plain label, so no HTML markup shows in the appointment.
        assertTrue(appointment.getText().toString().startsWith("Zustelltermin: "));
        forward(scan, R.id.scan_nav);
        // Two confirmations in this order: first proceed, then the finish named after the reason.
        choose(scan.getString(R.string.proceed));
        choose(scan.getString(R.string.finish_process_named, L.get("tcl_not_at_home")));
        JSONObject sent = awaitPayload(p -> status(p) == 7);
        assertEquals("21", sent.get("variation_status_id"));
        // Only the job's barcode 4711000004 goes with the reason, sent as a list.
        assertEquals(List.of("4711000004"), sent.get("barcodes"));
    }

    @Test
    public void loadingEquipmentCountsAndACheckedPaymentReachTheScan() {
        // the shipment exchanges a Gitterbox and is paid on delivery: the chain asks for the counts
        // and the payment before the signature
        PreSignatureOnDeliverySwitchActivity overview = deliver("4711000004").get();
        forward(overview, R.id.nav);
        LoadingEquipmentActivity equipment = next(overview, LoadingEquipmentActivity.class);
        ViewGroup rows = equipment.findViewById(R.id.innerScrollView);
        // In each row, child 0 is the label and child 1 the count field. Rows 1 and 3 take the
        // counts that arrive below as Gitterbox (geliefert) 1 and Gitterbox (zurück) 2.
        assertEquals("1 x Gitterbox", ((TextView) ((ViewGroup) rows.getChildAt(1)).getChildAt(0)).getText().toString());
        ((EditText) ((ViewGroup) rows.getChildAt(1)).getChildAt(1)).setText("1");
        ((EditText) ((ViewGroup) rows.getChildAt(3)).getChildAt(1)).setText("2");
        forward(equipment, R.id.navbar);

        PaymentOnDeliveryActivity payment = next(equipment, PaymentOnDeliveryActivity.class);
        // The amount is shown with a decimal comma and the euro sign.
        assertEquals("49,90 €", ((TextView) payment.findViewById(R.id.amount)).getText().toString());
        // The payload below reads method CASH after this choice.
        payment.findViewById(R.id.bar).performClick();
        EditText amount = payment.findViewById(R.id.check_amount_input);
        amount.setText("45,00");
        forward(payment, R.id.navbar);
        // 45,00 against 49,90 is refused: a toast shows and no next screen starts.
        assertEquals(L.get("tcl_sum") + " " + L.get("tcl_missing"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(payment).getNextStartedActivity());
        amount.setText("49,90");
        forward(payment, R.id.navbar);

        sign(next(payment, SignatureActivity.class), "Paul Sommer");
        JSONObject media = media(awaitPayload(p -> status(p) == 6));
        JSONObject counters = (JSONObject) media.get("packing_unit_counter");
        assertEquals(1L, counters.get("Gitterbox (geliefert)"));
        assertEquals(2L, counters.get("Gitterbox (zurück)"));
        JSONObject paid = (JSONObject) media.get("payment_on_delivery");
        // The amount is stored as typed: the string "49,90".
        assertEquals("49,90", paid.get("amount"));
        assertEquals("CASH", paid.get("method"));
    }

    @Test
    public void leavingThePaymentWithTheBackKeyDropsTheStoredPayment() {
        PreSignatureOnDeliverySwitchActivity overview = deliver("4711000004").get();
        forward(overview, R.id.nav);
        LoadingEquipmentActivity equipment = next(overview, LoadingEquipmentActivity.class);
        ViewGroup rows = equipment.findViewById(R.id.innerScrollView);
        ((EditText) ((ViewGroup) rows.getChildAt(1)).getChildAt(1)).setText("1");
        ((EditText) ((ViewGroup) rows.getChildAt(3)).getChildAt(1)).setText("2");
        forward(equipment, R.id.navbar);
        PaymentOnDeliveryActivity payment = next(equipment, PaymentOnDeliveryActivity.class);
        payment.findViewById(R.id.bar).performClick();
        ((EditText) payment.findViewById(R.id.check_amount_input)).setText("49,90");
        forward(payment, R.id.navbar);
        // Forwarding stores the payment in Scan's media before the signature screen opens.
        assertNotNull(Scan.getInstance().getMedia().get("payment_on_delivery"));

        // back from the signature, then out with the system back key
        payment.onBackPressed();
        // onBackPressed on the payment screen removes payment_on_delivery from the media again.
        assertNull(Scan.getInstance().getMedia().get("payment_on_delivery"));
    }

    @Test
    public void theCheckedIdentityReachesThePayload() {
        // the first shipment requires the recipient's identity: it is checked before the signature;
        // the second exchanges a Gitterbox (its counts come first) and asks for a payment, but payment
        // and identity follow the first shipment, which their screens show
        PreSignatureOnDeliverySwitchActivity overview = deliver("4711000009", "4711000004").get();
        forward(overview, R.id.nav);
        LoadingEquipmentActivity equipment = next(overview, LoadingEquipmentActivity.class);
        // The equipment screen is forwarded with no counts typed, and the chain goes on to the
        // identity check.
        forward(equipment, R.id.navbar);
        IdentityActivity identity = next(equipment, IdentityActivity.class);
        // Salutation, name and ID document are chosen by clicks; the payload below reports them as
        // tcl_mr and tcl_identification.
        identity.findViewById(R.id.mr).performClick();
        identity.findViewById(R.id.buttonName).performClick();
        identity.findViewById(R.id.ID).performClick();
        ((EditText) identity.findViewById(R.id.editNumber)).setText("L01X00T47");
        // the validity comes from the date picker: a date of next year, after a first picker was
        // cancelled
        identity.findViewById(R.id.editValidty).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        settle();
        DatePickerDialog cancelled = (DatePickerDialog) ShadowDialog.getLatestDialog();
        cancelled.cancel();
        settle();
        identity.findViewById(R.id.editValidty).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        settle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertNotSame(cancelled, picker);
        // Next year keeps the date in the future whenever the test runs. Month 5 is June, because
        // DatePicker months count from 0.
        picker.updateDate(Calendar.getInstance().get(Calendar.YEAR) + 1, 5, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        forward(identity, R.id.identity_nav);

        sign(next(identity, SignatureActivity.class), "Paul Sommer");
        JSONObject media = media(awaitPayload(p -> status(p) == 6));
        assertEquals("tcl_identification", media.get("identification_document"));
        assertEquals("L01X00T47", media.get("identification_number"));
        // The validity sent equals the field's text, whatever date format the screen writes.
        assertEquals(((TextView) identity.findViewById(R.id.editValidty)).getText().toString(), media.get("identification_validity"));
        assertEquals("tcl_mr", media.get("signature_salutation"));
    }

    @Test
    public void theRecipientsPhoneDialsWithoutTheCallPermission() {
        // With CALL_PHONE denied, the tap must still start ACTION_DIAL, which needs no permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        ShipmentVars.getInstance().setup(new JSONArray()); // a company without shipment vars: the overview shows the phone
        PreSignatureOnDeliverySwitchActivity overview = deliver("4711000003").get();
        overview.findViewById(R.id.recipient_phone).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(overview).getNextStartedActivity().getAction());
    }

    @Test
    public void aDrawnSignatureWithANameIsSubmitted() {
        PreSignatureOnDeliverySwitchActivity overview = deliver("4711000003").get();
        forward(overview, R.id.nav);
        SignatureActivity signature = next(overview, SignatureActivity.class);
        forward(signature, R.id.signature_nav);
        // Forwarding before anything is drawn shows the tcl_signature and tcl_missing toast.
        assertEquals(L.get("tcl_signature") + " " + L.get("tcl_missing"), ShadowToast.getTextOfLatestToast());

        sign(signature, "Jonas Beck");
        JSONObject media = media(awaitPayload(p -> status(p) == 6));
        assertEquals("Jonas Beck", media.get("signature_name"));
        // The drawing arrives as two triples of strings made from the points that sign touched.
        assertEquals(List.of(List.of("10", "10", "1"), List.of("60", "40", "1")), media.get("signature"));
        // Submitting the signature finishes its screen.
        assertTrue(signature.isFinishing());
    }
}
