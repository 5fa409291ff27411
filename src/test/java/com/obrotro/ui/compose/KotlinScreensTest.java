/*
 * Drives three screens through Robolectric against the StubServer from StandIn.start() and checks
 * what they show and what the server stored. setUp starts the server and logs in before every
 * test. fromMenu opens a screen the way a user would: it clicks the matching item in
 * MenuActivity's list and builds the activity from the intent that click started. scan answers the
 * camera request that a tap on "Scannen" makes. The tests check the outgoing-goods rows and the
 * stored "shipping" record, the loading-point list and the status it sends, and the tour that
 * DataManager holds after a tour is chosen.
 */
package com.obrotro.ui.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.obrotro.ComposeScreen;
import com.obrotro.R;
import com.obrotro.StandIn;
import com.obrotro.data.DataManager;
import com.obrotro.data.connection.Connection;
import com.obrotro.data.model.menu.api.IMenuItem;
import com.obrotro.data.model.shipment.Shipment;
import com.obrotro.scanner.CameraXScannerActivity;
import com.obrotro.ui.compose.screens.TourComposeActivity;
import com.obrotro.ui.jobs.JobsActivity;
import com.obrotro.ui.menu.MenuActivity;
import com.obrotro.ui.scan.LadestellenScanActivity;
import com.obrotro.ui.scan.OutgoingGoodsActivity;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import stubserver.StubServer;

/** Jobs 9-11: outgoing goods (Compose), the loading-point scan (Kotlin) and the tour choice (Compose). */
@RunWith(RobolectricTestRunner.class)
public class KotlinScreensTest {
    /**
     * Kept per test so a test can read what the server stored under a key such as "shipping".
     * setUp replaces it before each test.
     */
    private StubServer server;

    @Before
    public void setUp() {
        // The server has to run before the log-in, which talks to it. The tour test reads a tour
        // from DataManager before it opens any screen, so that state exists once setUp is done.
        server = StandIn.start();
        StandIn.logIn();
    }

    /** Taps the main menu's item and starts the screen it opens. */
    private static <T extends Activity> T fromMenu(String title, Class<T> screen) {
        // A fresh menu for each call. setup() takes it through create, start and resume, so its
        // list is filled before it is searched.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        ListView list = menu.findViewById(R.id.menuList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every item with a matching title is clicked, not only the first. getView builds the
            // row so its click listener runs. If no title matches, getNextStartedActivity returns
            // null and the assertion below throws on it.
            if (((IMenuItem) list.getAdapter().getItem(i)).getTitle().equals(title)) list.getAdapter().getView(i, null, list).performClick();
        }
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // The screen is built from the exact intent the menu started, so its extras reach it as
        // they would in the app.
        T activity = Robolectric.buildActivity(screen, started).setup().get();
        // ComposeScreen.run(100) lets the screen's pending work run before it is handed back,
        // because callers read its texts straight away.
        ComposeScreen.run(100);
        return activity;
    }

    /** Taps "Scannen"; the camera screen answers with the code. */
    private static void scan(Activity screen, String code) {
        ComposeScreen.tap(screen, "Scannen");
        // The tap must start the camera for a result; this line fails if nothing was started that
        // way.
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CameraXScannerActivity.class.getName(), camera.getComponent().getClassName());
        // The code comes back with RESULT_OK under the SCAN_RESULT extra, which is how the camera
        // screen answers.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        ComposeScreen.run(100);
    }

    @Test
    public void outgoingGoodsCountsPerItemNumberAndSendsTheDeliveryNote() {
        OutgoingGoodsActivity screen = fromMenu("Warenausgang", OutgoingGoodsActivity.class);
        scan(screen, "A_35126_WEISS");
        scan(screen, "G_35126");
        scan(screen, "KEINUNTERSTRICH");
        scan(screen, "X_999"); // neither type A nor G
        scan(screen, "A_OHNE"); // no item number
        scan(screen, "A_4711_ROT");
        // Of the six codes, only two become rows. G_35126 adds to item 35126, so that row counts 2
        // next to WEISS. A_4711_ROT gives the second row with a count of 1. The other three codes
        // are rejected. Each row contributes four texts: the count, "x", the part after the item
        // number, and "Entfernen".
        assertEquals(List.of("2", "x", "WEISS", "Entfernen", "1", "x", "ROT", "Entfernen"), ComposeScreen.texts(screen).subList(0, 8));

        ComposeScreen.tap(screen, "Entfernen"); // the last row: ROT, count 1, goes
        assertFalse(ComposeScreen.texts(screen).contains("ROT"));
        // The first "Senden" opens a step titled "Lieferschein erstellen"; the second "Senden"
        // sends the note.
        ComposeScreen.tap(screen, "Senden");
        assertTrue(ComposeScreen.texts(screen).contains("Lieferschein erstellen"));
        ComposeScreen.tap(screen, "Senden");
        StandIn.waitFor(() -> ComposeScreen.texts(screen).contains("Lieferschein wird gesendet …"));

        // One record for the one row left: item 35126 is stored with quantity -2, its count of 2
        // negated.
        List<Object> stored = StandIn.stored(server, "shipping");
        assertEquals(1, stored.size());
        JSONObject item = (JSONObject) ((JSONObject) stored.get(0)).get("item");
        assertEquals(35126L, item.get("itemNumber"));
        assertEquals(-2L, item.get("quantity"));
        assertEquals(false, item.get("isElectroNumeric"));
        // The screen then finishes on its own once ComposeScreen.run(6000) has let time pass.
        ComposeScreen.run(6000);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theCancelDialogLeavesOutgoingGoods() {
        OutgoingGoodsActivity screen = fromMenu("Warenausgang", OutgoingGoodsActivity.class);
        scan(screen, "G_35126");
        ComposeScreen.tap(screen, "Zurück");
        assertTrue(ComposeScreen.texts(screen).contains("App wirklich verlassen?"));
        ComposeScreen.tap(screen, "Ja");
        assertTrue(screen.isFinishing());
        // Leaving through "Ja" sends nothing, so the scanned G_35126 never reaches the server.
        assertTrue(StandIn.stored(server, "shipping").isEmpty());
    }

    @Test
    public void theLoadingPointScanLoadsTheTypedIdAndSendsTheStatus() {
        LadestellenScanActivity screen = fromMenu("Ladestelle scannen", LadestellenScanActivity.class);
        EditText input = screen.findViewById(R.id.barcode_input);
        input.setText("LS-100");
        // The keyboard's done action loads the typed id. The field is then emptied for the next
        // id, and the list shows the id's two shipments.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("", input.getText().toString());
        assertEquals(2, ((ListView) screen.findViewById(R.id.lvShipments)).getAdapter().getCount());

        screen.navigationBarNextButtonClicked();
        // Next asks in a dialog. Item 0 sends the status and opens JobsActivity.
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(0); // Status senden
        assertEquals(JobsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The status is sent in the background, so the test polls until shipment 4711000003 reads
        // back with status id 4. The null and empty checks cover polls made before the shipment is
        // found.
        StandIn.waitFor(() -> {
            List<Shipment> now = Connection.getInstance().getShipmentByBarcodes("4711000003", 0L);
            return now != null && !now.isEmpty() && Integer.valueOf(4).equals(now.get(0).getStatusId());
        });
    }

    @Test
    public void theTourChoiceTakesOverATourAndReloadsTheDeviceConfig() {
        // The tour before the choice is read first, so the final check proves that the tour
        // changed.
        assertEquals("Tour 1 Hamburg Nord", DataManager.getInstance().getTour().get("label"));
        TourComposeActivity screen = Robolectric.buildActivity(TourComposeActivity.class).setup().get();
        // The tours arrive asynchronously; the wait ends once the second tour is shown.
        StandIn.waitFor(() -> ComposeScreen.texts(screen).contains("Tour 2 Bremen"));
        assertTrue(ComposeScreen.texts(screen).containsAll(List.of("Tour 1 Hamburg Nord", "Tour 3 Hannover")));

        ComposeScreen.tap(screen, "Tour 2 Bremen");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // "Tour" appears twice in the title because the label itself begins with it.
        assertEquals("Möchten Sie die Tour Tour 2 Bremen übernehmen?", shadowOf(confirm).getTitle().toString());
        shadowOf(confirm).clickOnItem(0); // Ja
        // The stored label is compared only after the screen has finished taking over the tour.
        StandIn.waitFor(screen::isFinishing);
        assertEquals("Tour 2 Bremen", DataManager.getInstance().getTour().get("label"));
    }
}
