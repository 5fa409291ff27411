/*
 * Sets up the Robolectric delivery tests and gives them the steps that drive the delivery screens.
 * Before each test it starts the StubServer through StandIn and logs in. It then clears the
 * process-wide scan, photo and barcode state and the FileProvider path cache, and only then builds
 * MenuActivity. Tests follow the intents each screen starts with open, launch and next, and act on
 * screens with type, forward, choose, tapRow and sign. Each of these ends in settle, so posted and
 * background work has run before the next assertion. payloads and awaitPayload read the status
 * payloads the server stored, so a test can check what the app sent.
 */
package com.obrotro.ui.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.obrotro.R;
import com.obrotro.StandIn;
import com.obrotro.data.model.menu.api.IMenuItem;
import com.obrotro.data.scan.Scan;
import com.obrotro.tobeextracted.images.PDPhotoDocumentation;
import com.obrotro.ui.menu.MenuActivity;
import com.obrotro.ui.navbar.implementation.NavigationBar;
import com.obrotro.ui.signature.ExtraRoundBarcode;
import com.obrotro.ui.signature.SignatureActivity;
import com.obrotro.ui.utilities.ActionStackHelper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** Logged in against the stand-in with the main menu open; the steps a driver takes at the recipient. */
@RunWith(RobolectricTestRunner.class)
public abstract class DeliveryTestBase {
    /**
     * The current test's server; payloads reads its stored "statusPayloads" through
     * StandIn.stored.
     */
    StubServer server;
    MenuActivity menu;

    @Before
    public void logIn() throws Exception {
        server = StandIn.start();
        StandIn.logIn();
        // the scan, the photos and the marks are process-wide; each test starts a fresh delivery
        Scan.getInstance().unsetAll(false);
        PDPhotoDocumentation.getInstance().reset();
        // the FileProvider keeps the folders of the first test that asked it; each test has its own
        Field fileProviderPaths = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it must be made accessible, and get(null) reads it
        // without an instance.
        fileProviderPaths.setAccessible(true);
        ((Map<?, ?>) fileProviderPaths.get(null)).clear();
        ExtraRoundBarcode.clear();
        ActionStackHelper.getInstance().stopGoingBackToMainMenu();
        // Built last, after login and every reset, so the menu sees the fresh state; setup() runs
        // create, start and resume, so the menu list is filled before open reads it.
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
    }

    /** Taps the menu item with this title and starts its screen. */
    <T extends Activity> T open(String title) {
        ListView list = menu.findViewById(R.id.menuList);
        // Titles are compared exactly, and the first match wins; getView(i, null, list) binds a
        // new row, and performClick runs that row's own click listener.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((IMenuItem) list.getAdapter().getItem(i)).getTitle().equals(title)) {
                list.getAdapter().getView(i, null, list).performClick();
                // The cast to T is unchecked, so a wrong expected type fails only where the caller
                // uses the result.
                return DeliveryTestBase.<T>launch(menu).get();
            }
        }
        // With no matching title the test fails here instead of going on with a null screen.
        throw new AssertionError("no menu item " + title);
    }

    /** Starts the screen the activity asked for last, keeping its lifecycle at hand. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> launch(Activity from) {
        // Peeking leaves the intent queued; the next line takes it off, so a later launch from the
        // same activity waits for a newer start.
        StandIn.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // The class comes from the intent's component name, and the intent is passed on so the
            // new screen gets its extras.
            ActivityController<T> screen = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            // Lets work the new screen posted while being created run before the caller touches
            // it.
            settle();
            return screen;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Like launch, but the screen's class must equal expected exactly; a subclass of expected
     * fails the assertEquals.
     */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        T screen = DeliveryTestBase.<T>launch(from).get();
        assertEquals(expected, screen.getClass());
        return screen;
    }

    /** Types each code into the scan field and presses Enter. */
    static void type(Activity screen, String... codes) {
        // Codes are entered one at a time, with settle after each, so every code is handled before
        // the next is typed.
        for (String code : codes) {
            EditText input = screen.findViewById(R.id.barcode_input);
            input.setText(code);
            // Only a key-down Enter is sent.
            input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            settle();
        }
    }

    /** The next arrow of the screen's navigation bar. */
    static void forward(Activity screen, int nav) {
        ((NavigationBar) screen.findViewById(nav)).nextButtonClicked();
        settle();
    }

    /** Picks the option of the dialog shown last. */
    static void choose(String option) {
        // Waits until a dialog exists and is showing, since it may appear only after posted work
        // has run.
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // indexOf gives -1 when no item has exactly this text, and the assertion below then lists
        // the items that were there.
        int index = Arrays.asList(shadowOf(dialog).getItems()).indexOf(option);
        assertTrue(option + " not in " + Arrays.toString(shadowOf(dialog).getItems()), index >= 0);
        shadowOf(dialog).clickOnItem(index);
        settle();
    }

    /** The view under the root showing exactly this text. */
    static View withText(View view, String text) {
        // Searches depth-first, root first; the first exact match is returned, and null means no
        // view under the root shows the text.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        // The instanceof check sits in the loop condition, so for a view that is not a group the
        // loop never runs.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The row of the (variations) list showing this text, clicked. */
    static void tapRow(Activity screen, String text) {
        ListView list = screen.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is bound fresh with no view to reuse, so the click goes to the listener the
            // adapter set on that row.
            View row = list.getAdapter().getView(i, null, list);
            if (withText(row, text) != null) {
                row.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Signs with a short stroke, types the name and goes on: the scan is submitted. */
    static void sign(SignatureActivity screen, String name) {
        View pad = screen.findViewById(R.id.signature);
        // A down at (10,10), a move to (60,40) 10 ms later and an up there at 20 ms make one short
        // stroke on the pad.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 40, 0));
        ((EditText) screen.findViewById(R.id.editName)).setText(name);
        forward(screen, R.id.signature_nav);
    }

    /** Lets lookups, delayed pushes and the sending threads run. */
    static void settle() {
        // Ten waits on a condition that holds at once, then one that holds only after 300 ms of
        // wall-clock time; waitFor is used for what it lets run between its checks.
        for (int i = 0; i < 10; i++) StandIn.waitFor(() -> true);
        // end is fixed before the wait begins, so the wait lasts at least 300 ms from this line.
        long end = System.currentTimeMillis() + 300;
        StandIn.waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The status payloads (AISHIPMENT, AIPROGRESS, ...) the stand-in received, in order. */
    List<Object> payloads() {
        return StandIn.stored(server, "statusPayloads");
    }

    /** Waits for a received status payload that matches. */
    JSONObject awaitPayload(Predicate<JSONObject> wanted) {
        StandIn.waitFor(() -> payloads().stream().anyMatch(p -> wanted.test((JSONObject) p)));
        // The wait above has found a match, so findFirst has one to return: the earliest matching
        // payload in arrival order.
        return (JSONObject) payloads().stream().filter(p -> wanted.test((JSONObject) p)).findFirst().get();
    }

    static JSONObject media(JSONObject payload) {
        return (JSONObject) payload.get("media");
    }

    static long status(JSONObject payload) {
        // status_id is read as any Number and widened to long, so callers can compare it with a
        // plain literal such as 36.
        return ((Number) payload.get("status_id")).longValue();
    }
}
