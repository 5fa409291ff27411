/*
 * Drives the launcher screens under Robolectric against a server started by StandIn. The tests
 * cover logging in through the form, the server-built menu and the screens its items open, logging
 * out, a 401 on another screen unwinding to the login, a menu item with an unknown action,
 * developer settings changing the API URL, and the dash with its phone book. The static logIn
 * helper fills the form and waits for either outcome, success or failure. Tests then check views,
 * toasts and the intents recorded by shadowOf(activity).getNextStartedActivity. The session lives
 * in KeyValueStorage, so tests read the token from there.
 */
package com.obrotro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrotro.R;
import com.obrotro.StandIn;
import com.obrotro.data.TCApplication;
import com.obrotro.data.connection.Connection;
import com.obrotro.data.connection.TCJsonAsyncClient;
import com.obrotro.data.connection.TCJsonHttpResponseHandler;
import com.obrotro.data.model.language.L;
import com.obrotro.data.model.menu.api.IMenuItem;
import com.obrotro.data.model.menu.implementation.TCMenuItem;
import com.obrotro.data.userdata.KeyValueStorage;
import com.obrotro.ui.dash.DashActivity;
import com.obrotro.ui.menu.MenuActivity;
import com.obrotro.ui.settings.DeveloperSettingsActivity;
import com.obrotro.ui.stat.StatActivity;
import com.obrotro.ui.utilities.ActionStackHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-6: the launcher's login and main menu, log out, forced log-in, developer settings, dash. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    @Before
    public void setUp() {
        // Each test starts with a fresh server from StandIn.start.
        StandIn.start();
    }

    /** Types the credentials into the login form, taps Anmelden and waits for the answer. */
    static void logIn(MenuActivity menu, String email, String password) {
        ((EditText) menu.findViewById(R.id.etUsername)).setText(email);
        ((EditText) menu.findViewById(R.id.etPassword)).setText(password);
        Button login = menu.findViewById(R.id.btnLogin);
        login.performClick();
        // The wait ends on success once menuList exists, or on failure once the login button is
        // enabled again.
        StandIn.waitFor(() -> menu.findViewById(R.id.menuList) != null || login.isEnabled());
    }

    /**
     * Finds the row by its title and fails with the missing title named, so tests do not depend on
     * row positions.
     */
    private static int position(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((IMenuItem) list.getAdapter().getItem(i)).getTitle().equals(title)) return i;
        }
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void logInShowsTheServersMenuWhoseItemsOpenTheirScreens() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        logIn(menu, StandIn.EMAIL, StandIn.PASSWORD);

        ListView list = menu.findViewById(R.id.menuList);
        // The server menu has 25 rows; row 0 shows the section header "Scannen", and row 1 hides
        // its header.
        assertEquals(25, list.getAdapter().getCount());
        assertEquals("Abgeholt", ((IMenuItem) list.getAdapter().getItem(0)).getTitle());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Scannen", ((TextView) first.findViewById(R.id.header)).getText().toString());
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.header).getVisibility());
        int stat = position(list, "Statistik");
        // Clicking the row view starts StatActivity with the item's title and "Menü" as the
        // back-button title.
        list.getAdapter().getView(stat, null, list).performClick();
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(StatActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Statistik", started.getStringExtra("title"));
        assertEquals("Menü", started.getStringExtra("backButtonTitle"));

        // the session stays: the next start of the launcher shows the menu at once
        MenuActivity again = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // The list is there at once, with no log-in form in between.
        assertNotNull(again.findViewById(R.id.menuList));
    }

    @Test
    public void aWrongPasswordShowsAnErrorAndStaysOnTheLogin() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        logIn(menu, StandIn.EMAIL, "falsch");

        // After a failed log-in the form stays, the translated failure text is toasted, and no
        // token is stored.
        assertNotNull(menu.findViewById(R.id.btnLogin));
        assertEquals(L.get("tcl_login_failed"), ShadowToast.getTextOfLatestToast());
        assertNull(KeyValueStorage.getInstance().getToken());
    }

    @Test
    public void logOutReturnsToTheLoginAndEndsTheSessionOnTheServer() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        logIn(menu, StandIn.EMAIL, StandIn.PASSWORD);
        String token = KeyValueStorage.getInstance().getToken();
        // The device URL is built while the token still exists, because logging out clears it.
        String device = KeyValueStorage.getInstance().getDevSettingApiServerURL() + "/TOKEN/" + token + "/DEVICE";

        // Logging out goes back to the form with the email still filled in and the token cleared.
        assertTrue(shadowOf(menu).clickMenuItem(R.id.menu_option_logout));
        assertNotNull(menu.findViewById(R.id.btnLogin));
        assertEquals(StandIn.EMAIL, ((EditText) menu.findViewById(R.id.etUsername)).getText().toString());
        assertNull(KeyValueStorage.getInstance().getToken());
        // Polled because the server ends the session asynchronously; the old token then gets 401.
        StandIn.waitFor(() -> Connection.getInstance().getStatus(Connection.getInstance().doGETRequest(device)) == 401);
    }

    @Test
    public void a401OnAnotherScreenUnwindsToTheLogin() {
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
        MenuActivity menu = controller.get();
        logIn(menu, StandIn.EMAIL, StandIn.PASSWORD);
        // The menu is paused and stopped, as happens when another screen covers it.
        controller.pause().stop();

        // a screen above the menu calls the server with a token it no longer knows
        KeyValueStorage.getInstance().setToken("abgelaufen");
        DashActivity dash = Robolectric.buildActivity(DashActivity.class).setup().get();
        // The request uses a handler bound to the dash, so the 401 caused by the unknown token
        // reaches that screen and finishes it.
        TCJsonAsyncClient.getInstance().get("JOBS", null, new TCJsonHttpResponseHandler(dash));
        StandIn.waitFor(dash::isFinishing);

        // Coming back to the menu shows the login, with no token and no pending return to the main
        // menu.
        controller.restart().start().resume();
        assertNotNull(menu.findViewById(R.id.btnLogin));
        assertNull(KeyValueStorage.getInstance().getToken());
        assertFalse(ActionStackHelper.getInstance().shouldGoBackToMainMenu());
    }

    @Test
    public void aMenuItemWithoutScreenDoesNothing_andClosingTheMenuIsANormalStop() throws Exception {
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
        MenuActivity menu = controller.get();
        logIn(menu, StandIn.EMAIL, StandIn.PASSWORD);
        // Drains any intent left from log-in, so the null check below sees only the click.
        shadowOf(menu).getNextStartedActivity();
        // An unknown android_action starts no activity.
        menu.menuItemClicked(new TCMenuItem((JSONObject) JSONValue.parse("{\"label\":\"neu\",\"translation\":\"Neu\","
                + "\"android_action\":\"unbekannt\",\"order\":1,\"visible\":1,\"icon_base64\":\"\"}"), null));
        assertNull(shadowOf(menu).getNextStartedActivity());

        menu.finish();
        controller.pause().stop().destroy();
        // the next launch reads the state the closed app left
        TCApplication app = (TCApplication) RuntimeEnvironment.getApplication();
        // detectProcessDeath is private and is called through reflection, as a new launch would,
        // to read what the closed app left.
        Method detect = TCApplication.class.getDeclaredMethod("detectProcessDeath");
        detect.setAccessible(true);
        detect.invoke(app);
        Field killed = TCApplication.class.getDeclaredField("wasProcessKilled");
        killed.setAccessible(true);
        // Finishing and destroying the menu normally does not count as a killed process.
        assertFalse(killed.getBoolean(app));
    }

    @Test
    public void developerSettingsSaveTheServerUrlThatTheLoginThenUses() {
        // The working server URL is kept here to be entered back through the settings screen.
        String standIn = KeyValueStorage.getInstance().getDevSettingApiServerURL();
        // Nothing answers on port 9, so the log-in fails and no token is stored.
        KeyValueStorage.getInstance().setDevSettingApiServerURL("http://127.0.0.1:9");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        logIn(menu, StandIn.EMAIL, StandIn.PASSWORD);
        assertNull(KeyValueStorage.getInstance().getToken());

        // eight taps on the logo open the developer settings
        for (int i = 0; i < 8; i++) menu.findViewById(R.id.logo).performClick();
        // The eighth tap starts DeveloperSettingsActivity.
        Intent open = shadowOf(menu).getNextStartedActivity();
        assertEquals(DeveloperSettingsActivity.class.getName(), open.getComponent().getClassName());
        DeveloperSettingsActivity settings = Robolectric.buildActivity(DeveloperSettingsActivity.class, open).setup().get();
        ((TextView) settings.findViewById(R.id.api_server_auto_complete)).setText(standIn);
        settings.findViewById(R.id.save).performClick();

        Intent back = shadowOf(settings).getNextStartedActivity();
        MenuActivity fresh = Robolectric.buildActivity(MenuActivity.class, back).setup().get();
        logIn(fresh, StandIn.EMAIL, StandIn.PASSWORD);
        assertNotNull(fresh.findViewById(R.id.menuList));
    }

    @Test
    public void dashShowsCompanyUserTourAndThePhoneBook() {
        logIn(Robolectric.buildActivity(MenuActivity.class).setup().get(), StandIn.EMAIL, StandIn.PASSWORD);
        DashActivity dash = Robolectric.buildActivity(DashActivity.class).setup().get();

        String welcome = ((TextView) dash.findViewById(R.id.welcomeText)).getText().toString();
        // The welcome text starts with the company and user lines and names the tour.
        assertTrue(welcome, welcome.startsWith("Nordtrans Logistik GmbH\nBenutzer: \tFritz Fahrer"));
        assertTrue(welcome, welcome.contains("Tour 1 Hamburg Nord"));
        GridView phones = dash.findViewById(R.id.gridPhoneBook);
        // Each phone book entry is a button labelled with its name; the first is "Disposition".
        Button first = (Button) phones.getAdapter().getView(0, null, phones);
        assertEquals("Disposition", first.getText().toString());
        first.performClick();
        Intent dial = shadowOf(dash).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction()); // the call permission is not granted yet
        assertEquals("tel:040555100", dial.getDataString());
        // Once CALL_PHONE is granted, the same button places the call directly with ACTION_CALL to
        // the same number.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        first.performClick();
        Intent call = shadowOf(dash).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:040555100", call.getDataString());
    }
}
