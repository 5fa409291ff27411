/*
 * Tests scan screens whose Next leads through the delivery screens to the submit, using the
 * helpers of ScanTestBase. The first test scans two codes on the fetched screen and passes the
 * overview, which shows a waiting time. It expects status 4. The second test scans a station code,
 * then a shipment delivered there, and walks through signAfter to status 6. Each screen is built
 * from the intent that the previous screen started, so the flow keeps the extras that are passed
 * along.
 */
package com.obrotro.ui.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obrotro.R;
import com.obrotro.ui.loadingequipment.LoadingEquipmentActivity;
import com.obrotro.ui.payment.PaymentOnDeliveryActivity;
import com.obrotro.ui.signature.PreSignatureOnDeliverySwitchActivity;
import com.obrotro.ui.signature.SignatureActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 7: the scan screens whose Next leads through the delivery screens to the submit. */
public class DeliveryScanTest extends ScanTestBase {

    @Test
    public void fetchedLeadsToTheOverviewWithItsWaitingTimeAndSubmitsStatus4() {
        FetchedActivity screen = open("Abgeholt");
        type(screen, "4711000001", "4711000002");
        // Shows how many of the expected packages are scanned; two codes give "2 von 2".
        assertEquals("2 von 2", ((TextView) screen.findViewById(R.id.countPackages)).getText().toString());
        next(screen);
        PreSignatureOnDeliverySwitchActivity overview = start(shadowOf(screen).getNextStartedActivity());
        assertEquals(View.VISIBLE, overview.findViewById(R.id.wait_time).getVisibility());
        // Each screen puts its navigation bar under a different id, so the id is passed to next.
        next(overview, R.id.nav);
        done();
        awaitStatus("4711000001", 4);
    }

    @Test
    public void stationDeliveryScansTheStationThenTheShipmentsThere() {
        LocationScanAcitivity station = open("Stationszustellung");
        // nothing scanned: no spinner stays over the screen
        next(station);
        // Passes when there is no dialog at all, or when the latest one is closed.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        type(station, R.id.text_input, "LS-300");
        // Next is reached by a touch on the bar. The intent started after it carries the station
        // code as location_barcode.
        tapNext(station);
        Intent delivered = shadowOf(station).getNextStartedActivity();
        assertEquals("LS-300", delivered.getStringExtra("location_barcode"));
        DeliveredScanActivity screen = start(delivered);
        type(screen, "4711000004");
        // the shipment names no station: the hint offers to take it back
        choose("Weiter");
        next(screen);
        signAfter(shadowOf(screen).getNextStartedActivity());
        awaitStatus("4711000004", 6);
    }

    /** A finger's tap on the bar's Next button, where the bar draws it. */
    private static void tapNext(Activity screen) {
        // The bar's last child is its right-hand group, and that group's last child is the Next
        // button. x is the group's left edge plus the button's left edge plus half its width. For
        // example, 200 + 50 + 80/2 = 290. y is the middle of the bar, and both are relative to the
        // bar.
        ViewGroup bar = screen.findViewById(R.id.scan_nav);
        ViewGroup right = (ViewGroup) bar.getChildAt(bar.getChildCount() - 1);
        View next = right.getChildAt(right.getChildCount() - 1);
        float x = right.getLeft() + next.getLeft() + next.getWidth() / 2f, y = bar.getHeight() / 2f;
        // A down at time 0 and an up at 10 ms on the same point form a tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** The next views: the overview, the loading equipment (the shipment exchanges it), the payment
     * on delivery, the signature. */
    private static void signAfter(Intent overviewIntent) {
        // Every screen is built from the intent that the previous screen started.
        PreSignatureOnDeliverySwitchActivity overview = start(overviewIntent);
        next(overview, R.id.nav);
        LoadingEquipmentActivity equipment = start(shadowOf(overview).getNextStartedActivity());
        next(equipment, R.id.navbar);
        PaymentOnDeliveryActivity payment = start(shadowOf(equipment).getNextStartedActivity());
        // Taps the view with id bar before the amount is entered, with a comma as the decimal
        // separator.
        payment.findViewById(R.id.bar).performClick();
        ((EditText) payment.findViewById(R.id.check_amount_input)).setText("49,90");
        next(payment, R.id.navbar);
        // The class is checked first, so a wrong next screen fails here and not while building it.
        Intent signatureIntent = shadowOf(payment).getNextStartedActivity();
        assertEquals(SignatureActivity.class.getName(), signatureIntent.getComponent().getClassName());
        SignatureActivity signature = start(signatureIntent);
        View pad = signature.findViewById(R.id.signature);
        // A down and a move draw one stroke, from (10,10) to (60,40). A name is entered before
        // Next.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        ((EditText) signature.findViewById(R.id.editName)).setText("Paul Sommer");
        next(signature, R.id.signature_nav);
        // Next on the signature screen must finish it, ending the walk.
        assertTrue(signature.isFinishing());
    }
}
