/*
 * Starts the server, logs in and sets up the main menu before each test, after clearing the Scan
 * and ScanProcessItem singletons, then offers a user's steps on a scan screen as helpers. A screen
 * opens by clicking a menu row and building an Activity from the Intent that click started.
 * Typing, Next, choosing a dialog option and Done each end in settle, a fixed 300 ms wait, so
 * lookups and posted work can finish before the next step. The dialog helpers always act on the
 * latest showing AlertDialog that is not a ProgressDialog, and awaitStatus polls the server until
 * a shipment has the wanted status.
 */
package com.obrotro.ui.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.obrotro.R;
import com.obrotro.StandIn;
import com.obrotro.data.connection.Connection;
import com.obrotro.data.model.menu.api.IMenuItem;
import com.obrotro.data.model.scan.ScanProcessItem;
import com.obrotro.data.model.settings.SettingsFromDB;
import com.obrotro.data.scan.Scan;
import com.obrotro.ui.menu.MenuActivity;
import com.obrotro.ui.navbar.implementation.NavigationBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.runner.RunWith;

import stubserver.StubServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Logged in against the stand-in, with the main menu open; the steps a user takes on a scan screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScanTestBase {
    /**
     * Set again by logIn before every test; subclasses read server and menu directly.
     */
    StubServer server;
    ActivityController<MenuActivity> menuScreen;
    MenuActivity menu;

    /**
     * Every MediaPlayer shadow created during the test, in creation order, filled by the create
     * listener and searched by errorSoundPlayed.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void logIn() {
        // only the error sound plays; the players made are kept to see which one played
        ShadowMediaPlayer.addMediaInfo(errorSound(), new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // as in a fresh process: no scan or group state left by the test before
        Scan.getInstance().unsetAll(false);
        ScanProcessItem.getInstance().unset();
        // The server starts before the log-in that needs it; the menu is set up last, once the
        // session exists.
        server = StandIn.start();
        StandIn.logIn();
        menuScreen = Robolectric.buildActivity(MenuActivity.class).setup();
        menu = menuScreen.get();
    }

    /** The unwind ends at the main menu, which shows again. */
    void backToMenu() {
        menuScreen.pause().stop().restart().start().resume();
    }

    /** Taps the menu item with this title and starts the screen its Intent names. */
    <T extends Activity> T open(String title) {
        return start(intentOf(title));
    }

    /** The Intent a tap on the menu item with this title starts. */
    Intent intentOf(String title) {
        // Matches the title exactly. The row is built by the adapter and clicked directly, so the
        // menu row's own listener runs; the started Intent is then taken off the menu's queue,
        // which removes it. Throws when no row has the title.
        ListView list = menu.findViewById(R.id.menuList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((IMenuItem) list.getAdapter().getItem(i)).getTitle().equals(title)) {
                list.getAdapter().getView(i, null, list).performClick();
                return shadowOf(menu).getNextStartedActivity();
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) {
        try {
            // The Activity class comes from the Intent's component, so the Intent must name an
            // explicit class; an implicit Intent has no component and fails here.
            Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup runs create, start, postCreate, resume and visible; settle then lets the
            // screen's first asynchronous work finish.
            T activity = Robolectric.buildActivity(screen, intent).setup().get();
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Types the code into the field and presses Enter. */
    static void type(Activity screen, int field, String code) {
        EditText input = screen.findViewById(field);
        input.setText(code);
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // the next frame draws the new row before the lookup answers, as on a device
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
        // settle here gives the lookup for the typed code time to answer before the next step.
        settle();
    }

    static void type(Activity screen, String... codes) {
        // Every code goes into the barcode_input field, each with its own Enter, layout pass and
        // settle.
        for (String code : codes) type(screen, R.id.barcode_input, code);
    }

    static void next(Activity screen) {
        // scan_nav is the navigation bar on the scan screens; screens with another bar pass their
        // own id.
        next(screen, R.id.scan_nav);
    }

    static void next(Activity screen, int navigationBar) {
        ((NavigationBar) screen.findViewById(navigationBar)).nextButtonClicked();
        settle();
    }

    /** Picks the option of the dialog shown last. */
    static void choose(String option) {
        // The option is found by its exact text; when it is missing, the assertion message lists
        // the items offered.
        int index = Arrays.asList(shadowOf(dialog()).getItems()).indexOf(option);
        assertTrue(option + " not in " + Arrays.toString(shadowOf(dialog()).getItems()), index >= 0);
        shadowOf(dialog()).clickOnItem(index);
        settle();
    }

    /** Finishes through the ready alert's first option. */
    static void done() {
        // Always item 0: the ready alert is expected to put its finishing option first.
        shadowOf(dialog()).clickOnItem(0);
        settle();
    }

    static AlertDialog dialog() {
        // a lookup's spinner is an AlertDialog too: the one wanted comes after it
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Lets lookups, delayed pushes and the list's drawing run. */
    static void settle() {
        // Measured on the system clock, so the wait lasts 300 ms of real time; work that takes
        // longer is not awaited.
        long end = System.currentTimeMillis() + 300;
        StandIn.waitFor(() -> System.currentTimeMillis() > end);
    }

    private static DataSource errorSound() {
        // errorSoundPlayed compares each player's source with this value, so the URI must be built
        // exactly as the player's was.
        return DataSource.toDataSource("android.resource://com.obrotro/" + R.raw.error_alarm_beep);
    }

    boolean errorSoundPlayed() {
        // True once any created player had the error sound as its source; it does not check that
        // playback started.
        for (ShadowMediaPlayer player : players) if (errorSound().equals(player.getDataSource())) return true;
        return false;
    }

    /** With the open jobs listed (setting 32), a bulk screen's scan left unsent and restored before the jobs arrive is sent on Done. */
    @SuppressWarnings("unchecked")
    static void restoredBeforeTheJobsArriveIsSent(Intent bulk) {
        // Setting 32 is set before the screen is built, so the screen's creation already sees it
        // on.
        SettingsFromDB.getInstance().setup((JSONArray) JSONValue.parse("[{\"id\": 32, \"enabled\": 1, \"value\": \"1\"}]"));
        Class<ScanActivity> screen;
        try {
            screen = (Class<ScanActivity>) Class.forName(bulk.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // The first instance is fully set up, given one code and destroyed without a submit, which
        // leaves its list to be restored.
        ActivityController<ScanActivity> first = Robolectric.buildActivity(screen, bulk).setup();
        settle();
        type(first.get(), "4711000003");
        first.pause().stop().destroy();

        // the restore is chosen before the jobs' notification is handled (the screen's first frame)
        ActivityController<ScanActivity> resumed = Robolectric.buildActivity(screen, bulk).create().start().postCreate(null).resume();
        // visible() is held back, so item 0 of the restore alert is chosen before the first frame;
        // only then is the screen made visible.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ScanActivity again = resumed.visible().get();
        settle();
        // After the restore and the jobs' arrival the list holds the three open jobs, the restored
        // scan among them.
        assertEquals(3, ((ListView) again.findViewById(R.id.scan_list)).getCount());
        // The first Next raises the incomplete warning; after Fortfahren a second Next reaches the
        // ready alert.
        next(again);
        choose("Fortfahren");
        next(again);
        done();
        awaitStatus("4711000003", 5);
    }

    /** The status the stand-in holds for the shipment with this barcode, once it is the wanted one. */
    public static void awaitStatus(String barcode, long wanted) {
        // Each round asks the server for the shipment by barcode and reads the first result's
        // status; an empty result makes get(0) throw inside the condition.
        StandIn.waitFor(() -> Connection.getInstance().getShipmentByBarcodes(barcode, 0L).get(0).getStatusId() == wanted);
    }
}
