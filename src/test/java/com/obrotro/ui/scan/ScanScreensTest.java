/*
 * Drives each scan screen reachable from the main menu through the ScanTestBase steps: open a
 * screen by its menu title, type barcodes, press Next, confirm Done, then poll the server until
 * each barcode's shipment reports the expected status. Every test starts from the logged-in
 * session, the running menu and the cleared Scan and ScanProcessItem state that logIn sets up
 * before each test. Dialogs between the steps are answered by their visible option text, so a
 * renamed option or a dialog that appears in a different order fails the test at that step.
 */
package com.obrotro.ui.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obrotro.R;
import com.obrotro.StandIn;
import com.obrotro.data.DataManager;
import com.obrotro.data.connection.BackgroundUpdates;
import com.obrotro.data.model.language.L;
import com.obrotro.data.model.scan.ScanProcessItem;
import com.obrotro.data.model.settings.SettingsFromDB;
import com.obrotro.data.model.shipment.Shipment;
import com.obrotro.data.scan.CodeItem;
import com.obrotro.data.scan.Scan;
import com.obrotro.ui.jobs.JobsActivity;
import com.obrotro.ui.utilities.ActionStackHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.ServerConnector;
import org.json.simple.JSONArray;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Job 7: the menu's scan screens, each ending in its submit. */
public class ScanScreensTest extends ScanTestBase {

    @Test
    public void aDirectScanOfTwoShipmentsOfTwoGroupsSubmitsTheNewStatusOfBoth() {
        DirectScanActivity screen = open("Direktzustellung");
        // Each code is typed in its own pass, with Enter, a layout pass and a settle, so the first
        // code's row exists before the second is entered.
        type(screen, "4711000005", "4711000001");
        next(screen);
        done();
        // awaitStatus polls each shipment separately, so the order of these two checks does not
        // matter; each returns once that shipment's status is 9.
        awaitStatus("4711000001", 9);
        awaitStatus("4711000005", 9);
    }

    @Test
    public void aScanSubmittedWhileTheServerIsDownIsSentWhenItIsBack() throws Exception {
        // Collects every status string broadcast under TRANSMISSION_STATUS in arrival order, so
        // the test can wait first for a failure and later for a success as the last entry.
        List<String> shown = new ArrayList<>();
        // Registered before the screen opens so that no broadcast from the submit can be missed.
        LocalBroadcastManager.getInstance(menu).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(intent.getStringExtra("status"));
            }
        }, new IntentFilter(DataManager.TRANSMISSION_STATUS));
        DirectScanActivity screen = open("Direktzustellung");
        type(screen, "4711000004");
        next(screen);
        // the server's port closes, its data kept
        java.lang.reflect.Field connector = StubServer.class.getDeclaredField("connector");
        connector.setAccessible(true);
        ServerConnector port = (ServerConnector) connector.get(server);
        // Setting the connector's port to the one it is bound to now makes the later start listen
        // on that same port again, which the app still points at.
        port.setPort(port.getLocalPort());
        port.stop();
        done();
        // The submit is tried against the closed port and must be reported as a failure; the scan
        // stays on the data manager's stack, which the end of the test sees emptied.
        StandIn.waitFor(() -> shown.contains("failure"));

        port.start();
        // the background service's next run
        Robolectric.buildService(BackgroundUpdates.class).create().startCommand(0, 1);
        awaitStatus("4711000004", 9);
        // Both conditions together: the stack is empty and the last broadcast is success. shown
        // already holds the failure here, so reading its last element cannot go out of range.
        StandIn.waitFor(() -> DataManager.getInstance().getStackCount() == 0 && "success".equals(shown.get(shown.size() - 1)));
    }

    @Test
    public void anUnknownCodeLinkedToAPickedJobGoesOnWithThatShipment() {
        DirectScanActivity screen = open("Direktzustellung");
        type(screen, "9900000001");
        next(screen);
        // The unknown code raises a dialog; linking it starts the jobs list to pick the shipment
        // it belongs to.
        choose("Sendung verknüpfen");
        JobsActivity jobs = start(shadowOf(screen).getNextStartedActivity());
        ListView list = jobs.findViewById(R.id.jobs_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The row view is built from the adapter and clicked directly, so this works only
            // because the adapter puts a click listener on each row; a ListView item-click handler
            // would not run from here.
            if (((Shipment) list.getAdapter().getItem(i)).getShipmentId() == 5002) list.getAdapter().getView(i, null, list).performClick();
        }
        // Picking a job closes the jobs screen; the scan screen then goes on with shipment 5002,
        // whose barcode 4711000003 must reach status 9.
        assertTrue(jobs.isFinishing());
        next(screen);
        done();
        awaitStatus("4711000003", 9);
    }

    @Test
    public void aDuplicateBarcodeIsRefusedWithTheErrorSoundAndASnackbar() {
        DirectScanActivity screen = open("Direktzustellung");
        type(screen, "4711000001", "4711000001");
        // The second identical code is refused, so the list holds one row, not two.
        assertEquals(1, ((ListView) screen.findViewById(R.id.scan_list)).getCount());
        assertTrue(errorSoundPlayed());
        // the snackbar: a text at the bottom of the screen
        ViewGroup decor = (ViewGroup) screen.getWindow().getDecorView();
        // The snackbar is taken as the decor view's last child, which holds only while nothing is
        // added to the window after it; any other view there makes the cast to TextView throw.
        TextView snackbar = (TextView) decor.getChildAt(decor.getChildCount() - 1);
        assertEquals(screen.getString(R.string.scan_duplicate_barcode), snackbar.getText().toString());
    }

    /**
     * Whole days from the given ISO date to today in the default time zone; a date in the past
     * gives a positive count, e.g. yesterday gives 1.
     */
    private static long daysSince(String day) {
        return java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.parse(day), java.time.LocalDate.now());
    }

    @Test
    public void loadedSubmitsStatus5() {
        LoadedScanActivity screen = open("Beladen");
        // the second piece of its shipment gets the date hint too
        type(screen, "4711000002");
        // The expected title is rebuilt from the shipment's due date on every run, so the count in
        // it grows by one each day and is never written in.
        assertEquals("Die Zustellung sollte vor " + daysSince("2024-05-02") + " Tage(n) stattfinden", shadowOf(dialog()).getTitle().toString());
        next(screen);
        done();
        awaitStatus("4711000002", 5);
    }

    @Test
    public void inputAndInventorySubmitsStatus17() {
        InputAndInventoryScanActivity screen = open("Eingang und Inventur");
        type(screen, "4711000009");
        next(screen);
        done();
        awaitStatus("4711000009", 17);
    }

    @Test
    public void bulkCargoListsTheOpenJobsOnceLoadedAndSubmitsStatus5() {
        // the server's setting 32 (negative scan): the open jobs are listed to be scanned off
        SettingsFromDB.getInstance().setup((JSONArray) JSONValue.parse("[{\"id\": 32, \"enabled\": 1, \"value\": \"1\"}]"));
        BulkLoadedScanRefactoredActivity screen = open("Sammelladung");
        // With setting 32 on, the three open jobs are listed before anything is typed; scanning
        // one of them leaves the other two unscanned.
        assertEquals(3, ((ListView) screen.findViewById(R.id.scan_list)).getCount());
        type(screen, "4711000003");
        // the other jobs are not scanned: the incomplete warning comes first
        next(screen);
        // Fortfahren accepts the incomplete list; a second Next is needed because the warning took
        // the first one.
        choose("Fortfahren");
        next(screen);
        done();
        awaitStatus("4711000003", 5);
    }

    @Test
    public void bulkCargoRestoredBeforeTheJobsArriveKeepsItsScan() {
        // Same flow as the older bulk screen in UnstartedScanScreensTest; only the Intent differs,
        // here the one the Sammelladung menu item starts.
        restoredBeforeTheJobsArriveIsSent(intentOf("Sammelladung"));
    }

    @Test
    public void twoCodesTypedBeforeTheirLookupsAnswerEachGetTheirOwnAnswer() {
        LoadedScanActivity screen = open("Beladen");
        EditText input = screen.findViewById(R.id.barcode_input);
        // an unknown code, then a known one, both typed before either lookup answers
        for (String code : new String[]{"9900000001", "4711000003"}) {
            // The key event is sent without type's layout pass and settle, so the second code is
            // entered before the first lookup can answer.
            input.setText(code);
            input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }
        // Waits for both outcomes, the known code in the screen's map and the unknown code's
        // dialog, in whichever order the lookups finish.
        StandIn.waitFor(() -> screen.scannedItemList.containsKey("4711000003") && unknownCodeDialog() != null);
        // The dialog must name the unknown code and not the one typed after it, which shows each
        // answer was matched to its own code.
        assertEquals(L.get("tcl_unknown") + ": \n9900000001", shadowOf(unknownCodeDialog()).getTitle().toString());
        // Item 1 is an option that leaves the unknown code out, as the single remaining row shows.
        shadowOf(unknownCodeDialog()).clickOnItem(1);
        settle();
        ListView list = screen.findViewById(R.id.scan_list);
        assertEquals(1, list.getCount());
        assertEquals("4711000003", ((CodeItem) list.getItemAtPosition(0)).getBarcode());
    }

    /**
     * Searches every dialog shown so far, not only the latest, because another dialog may have
     * appeared after the unknown-code one. Only a still-showing AlertDialog whose title starts
     * with L.get("tcl_unknown") counts; null means none yet, which the wait treats as not ready.
     */
    private static AlertDialog unknownCodeDialog() {
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog && shown.isShowing() && shadowOf((AlertDialog) shown).getTitle().toString().startsWith(L.get("tcl_unknown"))) {
                return (AlertDialog) shown;
            }
        }
        return null;
    }

    @Test
    public void customerLoadScansTheCustomerThenItsPieces() {
        RecipientLoadScanActivity customers = open("Kundenbeladung");
        type(customers, "KD-1002");
        // The customer code starts the pieces screen asynchronously; peek leaves the Intent
        // queued, and getNextStartedActivity then removes it, so the second scan of the customer
        // is checked on an empty queue.
        StandIn.waitFor(() -> shadowOf(customers).peekNextStartedActivity() != null);
        Intent pieces = shadowOf(customers).getNextStartedActivity();
        assertEquals("Muster Möbel KG", pieces.getStringExtra("title"));
        RecipientLoadPieceScanActivity articles = start(pieces);
        type(articles, "4711000001");
        // Going back from the pieces screen stores the piece against customer KD-1002, which the
        // relation list then shows.
        articles.onBackPressed();
        assertEquals("[4711000001]", String.valueOf(Scan.getInstance().getCustomerRelationList("KD-1002")));
        // the customer scanned again opens its pieces again
        type(customers, "KD-1002");
        assertEquals("Muster Möbel KG", shadowOf(customers).getNextStartedActivity().getStringExtra("title"));

        next(customers);
        done();
        // After Done the customer screen finishes and the action stack is set to unwind to the
        // main menu.
        assertTrue(customers.isFinishing());
        assertTrue(ActionStackHelper.getInstance().shouldGoBackToMainMenu());
        awaitStatus("4711000001", 5);
    }

    @Test
    public void removingABarcodeKeepsTheOtherShipmentsScannedPieces() {
        LoadedScanActivity screen = open("Beladen");
        type(screen, "4711000005", "4711000003");
        ListView list = screen.findViewById(R.id.scan_list);
        // Removing the tapped row must leave the other code registered for group G-1003, so the
        // registry is cleared per barcode, not per group.
        list.performItemClick(null, 0, 0);
        choose("Entfernen");
        assertEquals(1, list.getCount());
        assertEquals("[4711000005]", String.valueOf(ScanProcessItem.getBarcodesRegisteredForGroup("G-1003")));
    }

    @Test
    public void aScreenOpenedForAJobThatIsNotStoredStaysUsable() {
        // Shipment 999 is not among the stored jobs; the screen must still accept and list a typed
        // code.
        DirectScanActivity screen = start(intentOf("Direktzustellung").putExtra("shipment_id", 999));
        type(screen, "4711000001");
        assertEquals(1, ((ListView) screen.findViewById(R.id.scan_list)).getCount());
    }

    @Test
    public void aScanAfterAnAbandonedOneSendsItsOwnShipment() {
        DeliveredScanActivity abandoned = open("Zugestellt");
        type(abandoned, "4711000004");
        abandoned.onBackPressed();
        // Backing out with codes on the list asks what to do with them; after discarding and
        // unwinding to the menu, the next screen must submit only its own shipment.
        choose("Barcodes verwerfen");
        backToMenu();

        DirectScanActivity screen = open("Direktzustellung");
        type(screen, "4711000001");
        next(screen);
        done();
        awaitStatus("4711000001", 9);
    }

    @Test
    public void anUnsentListIsOfferedForRestore() {
        Intent direct = intentOf("Direktzustellung");
        ActivityController<DirectScanActivity> first = Robolectric.buildActivity(DirectScanActivity.class, direct).setup();
        type(first.get(), "4711000001");
        // The screen is destroyed without a submit, which leaves its list to be offered when the
        // same Intent starts the screen again.
        first.pause().stop().destroy();

        DirectScanActivity again = start(direct);
        choose(again.getString(R.string.restore));
        assertEquals(1, ((ListView) again.findViewById(R.id.scan_list)).getCount());
    }
}
