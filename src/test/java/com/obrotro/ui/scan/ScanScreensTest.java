package com.obrotro.ui.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obrotro.R;
import com.obrotro.StandIn;
import com.obrotro.data.model.scan.ScanProcessItem;
import com.obrotro.data.model.settings.SettingsFromDB;
import com.obrotro.data.model.shipment.Shipment;
import com.obrotro.data.scan.Scan;
import com.obrotro.ui.jobs.JobsActivity;
import com.obrotro.ui.utilities.ActionStackHelper;

import org.json.simple.JSONArray;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 7: the menu's scan screens, each ending in its submit. */
public class ScanScreensTest extends ScanTestBase {

    @Test
    public void aDirectScanOfTwoTypedBarcodesSubmitsTheirNewStatus() {
        DirectScanActivity screen = open("Direktzustellung");
        type(screen, "4711000001", "4711000002");
        next(screen);
        done();
        awaitStatus("4711000001", 9);
    }

    @Test
    public void anUnknownCodeLinkedToAPickedJobGoesOnWithThatShipment() {
        DirectScanActivity screen = open("Direktzustellung");
        type(screen, "9900000001");
        next(screen);
        choose("Sendung verknüpfen");
        JobsActivity jobs = start(shadowOf(screen).getNextStartedActivity());
        ListView list = jobs.findViewById(R.id.jobs_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Shipment) list.getAdapter().getItem(i)).getShipmentId() == 5002) list.getAdapter().getView(i, null, list).performClick();
        }
        assertTrue(jobs.isFinishing());
        next(screen);
        done();
        awaitStatus("4711000003", 9);
    }

    @Test
    public void aDuplicateBarcodeIsRefusedWithTheErrorSoundAndASnackbar() {
        DirectScanActivity screen = open("Direktzustellung");
        type(screen, "4711000001", "4711000001");
        assertEquals(1, ((ListView) screen.findViewById(R.id.scan_list)).getCount());
        assertTrue(errorSoundPlayed());
        // the snackbar: a text at the bottom of the screen
        ViewGroup decor = (ViewGroup) screen.getWindow().getDecorView();
        TextView snackbar = (TextView) decor.getChildAt(decor.getChildCount() - 1);
        assertEquals(screen.getString(R.string.scan_duplicate_barcode), snackbar.getText().toString());
    }

    private static long daysSince(String day) {
        return java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.parse(day), java.time.LocalDate.now());
    }

    @Test
    public void loadedSubmitsStatus5() {
        LoadedScanActivity screen = open("Beladen");
        type(screen, "4711000003");
        assertEquals("Die Zustellung sollte vor " + daysSince("2024-05-02") + " Tage(n) stattfinden", shadowOf(dialog()).getTitle().toString());
        next(screen);
        done();
        awaitStatus("4711000003", 5);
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
        assertEquals(3, ((ListView) screen.findViewById(R.id.scan_list)).getCount());
        type(screen, "4711000003");
        // the other jobs are not scanned: the incomplete warning comes first
        next(screen);
        choose("Fortfahren");
        next(screen);
        done();
        awaitStatus("4711000003", 5);
    }

    @Test
    public void customerLoadScansTheCustomerThenItsPieces() {
        RecipientLoadScanActivity customers = open("Kundenbeladung");
        type(customers, "KD-1002");
        StandIn.waitFor(() -> shadowOf(customers).peekNextStartedActivity() != null);
        Intent pieces = shadowOf(customers).getNextStartedActivity();
        assertEquals("Muster Möbel KG", pieces.getStringExtra("title"));
        RecipientLoadPieceScanActivity articles = start(pieces);
        type(articles, "4711000001");
        articles.onBackPressed();
        assertEquals("[4711000001]", String.valueOf(Scan.getInstance().getCustomerRelationList("KD-1002")));

        next(customers);
        done();
        assertTrue(customers.isFinishing());
        assertTrue(ActionStackHelper.getInstance().shouldGoBackToMainMenu());
        StandIn.waitFor(() -> StandIn.stored(server, "statusPayloads").toString().contains("\"customerScanlist\":{\"KD-1002\":[\"4711000001\"]}"));
    }

    @Test
    public void removingABarcodeKeepsTheOtherShipmentsScannedPieces() {
        LoadedScanActivity screen = open("Beladen");
        type(screen, "4711000005", "4711000003");
        ListView list = screen.findViewById(R.id.scan_list);
        list.performItemClick(null, 0, 0);
        choose("Entfernen");
        assertEquals(1, list.getCount());
        assertEquals("[4711000005]", String.valueOf(ScanProcessItem.getBarcodesRegisteredForGroup("G-1003")));
    }

    @Test
    public void aScreenOpenedForAJobThatIsNotStoredStaysUsable() {
        DirectScanActivity screen = start(intentOf("Direktzustellung").putExtra("shipment_id", 999));
        type(screen, "4711000001");
        assertEquals(1, ((ListView) screen.findViewById(R.id.scan_list)).getCount());
    }

    @Test
    public void aScanAfterAnAbandonedOneSendsItsOwnShipment() {
        DeliveredScanActivity abandoned = open("Zugestellt");
        type(abandoned, "4711000004");
        abandoned.onBackPressed();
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
        first.pause().stop().destroy();

        DirectScanActivity again = start(direct);
        choose(again.getString(R.string.restore));
        assertEquals(1, ((ListView) again.findViewById(R.id.scan_list)).getCount());
    }
}
