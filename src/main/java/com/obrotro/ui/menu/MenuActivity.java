/*
 * Runs the app's entry screen, switching one activity between the login form and the server-built
 * main menu by replacing its content view. onCreate picks the menu when a token is stored.
 * Otherwise login() gets a token and loads data on a worker thread, then showMenu and onloginReady
 * run on the UI thread. The loggedIn flag, kept by showLogin and showMenu, decides whether the
 * options menu with logout exists. A static instance lets other code reach the live menu, and
 * onResume ends the unwinding to the main menu that ActionStackHelper drives.
 */
package com.obrotro.ui.menu;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obrotro.R;
import com.obrotro.data.DataManager;
import com.obrotro.data.bluetooth.BluetoothService;
import com.obrotro.data.connection.BackgroundUpdates;
import com.obrotro.data.connection.Connection;
import com.obrotro.data.model.chargingtypes.ChargingTypes;
import com.obrotro.data.model.language.L;
import com.obrotro.data.model.menu.implementation.TCMenu;
import com.obrotro.data.model.phonebook.Phone;
import com.obrotro.data.model.settings.SettingsFromDB;
import com.obrotro.data.model.shipmentvars.ShipmentVars;
import com.obrotro.data.userdata.KeyValueStorage;
import com.obrotro.ui.base.TCActivity;
import com.obrotro.ui.settings.DeveloperSettingsActivity;
import com.obrotro.ui.utilities.ActionStackHelper;
import com.obrotro.utilities.listener.ThresholdOnClickListener;

/**
 * The launcher: the login form while there is no session, otherwise the main menu that the
 * server sent. Screens unwinding to the main menu stop here; a forced logout (HTTP 401) shows the
 * login again.
 */
public class MenuActivity extends TCActivity {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so an
     * older instance being destroyed never wipes a newer one that replaced it.
     */
    private static MenuActivity instance;
    /**
     * True while the menu is shown. onCreateOptionsMenu and onResume read it, and both show
     * methods call invalidateOptionsMenu after changing it so the logout item appears or
     * disappears.
     */
    private boolean loggedIn;

    /** The live main menu; null while none exists. */
    public static MenuActivity getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // A stored token skips the form and runs the same showMenu then onloginReady pair that a
        // successful login runs.
        if (KeyValueStorage.getInstance().getToken() != null) {
            showMenu();
            onloginReady();
        } else {
            showLogin();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // a 401 somewhere above unwound the screens to here: log in again
        if (ActionStackHelper.getInstance().shouldLogin() && loggedIn) {
            clearSession();
            showLogin();
        }
        // Called on every resume, so screens above that finish while shouldGoBackToMainMenu is
        // true, as SignatureActivity does, stop unwinding here.
        ActionStackHelper.getInstance().stopGoingBackToMainMenu();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }

    private void showLogin() {
        loggedIn = false;
        invalidateOptionsMenu();
        setContentView(R.layout.login);
        setTitle(R.string.app_name);
        if (getActionBar() != null) getActionBar().setSubtitle(null);
        final EditText username = findViewById(R.id.etUsername);
        final EditText password = findViewById(R.id.etPassword);
        username.setText(KeyValueStorage.getInstance().getProposalEmail());
        password.setText(KeyValueStorage.getInstance().getProposalPassword());
        ((TextView) findViewById(R.id.tvVersion)).setText("Version " + DataManager.getInstance().getInstalledAppVersion());
        // eight taps on the logo within 5 s open the developer settings
        findViewById(R.id.logo).setOnClickListener(new ThresholdOnClickListener() {
            @Override
            public void onClickWithThreshold(View v) {
                startActivity(new Intent(MenuActivity.this, DeveloperSettingsActivity.class));
            }
        });
        // The email is trimmed and the password is taken as typed, so spaces around a password
        // stay part of it.
        findViewById(R.id.btnLogin).setOnClickListener(v -> login(username.getText().toString().trim(), password.getText().toString()));
    }

    /** AUTH with the typed credentials, then device config, client DB and jobs; off the UI thread. */
    private void login(String email, String password) {
        final Button loginButton = findViewById(R.id.btnLogin);
        // The button stays disabled until the worker thread reports back, so a second tap can't
        // start a parallel attempt. It is enabled again on both outcomes.
        loginButton.setEnabled(false);
        // The token is cleared and the typed credentials are stored before the worker thread
        // starts, the same order StandIn.logIn uses before calling Connection.getToken.
        KeyValueStorage.getInstance().setToken(null);
        KeyValueStorage.getInstance().setEmail(email);
        KeyValueStorage.getInstance().setPassword(password);
        new Thread(() -> {
            // Success here means only that a token came back.
            boolean ok = Connection.getInstance().getToken() != null;
            if (ok) {
                try {
                    DataManager.getInstance().loadAfterLogin();
                } catch (Exception e) {
                    log("loading after login failed: " + e.getMessage());
                }
            }
            // Views may only be touched on the UI thread, hence the hop back for the button, the
            // menu and the toast.
            runOnUiThread(() -> {
                loginButton.setEnabled(true);
                if (ok) {
                    showMenu();
                    onloginReady();
                } else {
                    toast(L.get("tcl_login_failed"));
                }
            });
        }).start();
    }

    /** Sections and items of the server's menu, less those hidden by settings 39..42. */
    private void showMenu() {
        DataManager dm = DataManager.getInstance();
        // The four singletons are filled from DataManager's stored JSON before the layout and the
        // menu are built.
        L.getInstance().setup(dm.getLanguageJson());
        SettingsFromDB.getInstance().setup(dm.getSettingsJson());
        ShipmentVars.getInstance().setup(dm.getShipmentVars());
        ChargingTypes.getInstance().setup(dm.getChargingTypes());
        loggedIn = true;
        invalidateOptionsMenu();
        setContentView(R.layout.main);
        setTitle(R.string.app_name);
        KeyValueStorage kv = KeyValueStorage.getInstance();
        // The subtitle gets the first and last name joined by one space, passed to the
        // loggedInUser string format.
        if (getActionBar() != null) getActionBar().setSubtitle(getString(R.string.loggedInUser, kv.getFirstName() + " " + kv.getLastName()));
        TCMenu menu = new TCMenu(this, dm.getMenuJson());
        ((ListView) findViewById(R.id.menuList)).setAdapter(new TCMenuAdapter(this, R.layout.menu_item, menu.getMenuItemsFilteredBySettings(null)));
    }

    /** Work that runs while a user is logged in: socket, background updates (with location). */
    public void onloginReady() {
        // Runs on every onCreate with a stored token and after each successful login, so these
        // start calls can happen more than once per process.
        Connection.getInstance().testToken(KeyValueStorage.getInstance().getToken(), null);
        Connection.getInstance().socketConnect();
        startService(new Intent(this, BackgroundUpdates.class));
        BluetoothService.getInstance().connect();
    }

    /** Pins the app (lock task mode) after a submitted scan, when setting 5 asks for it. */
    public void setDeviceLockedIfNeeded(boolean locked) {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Any lock task state other than NONE counts as locked.
        boolean isLocked = am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
        // Starts or stops only when the wanted state differs from the current one, so repeated
        // calls with the same value do nothing.
        if (locked && !isLocked) startLockTask();
        else if (!locked && isLocked) stopLockTask();
    }

    private void logout() {
        // Connection.logout runs while the token is still stored; clearSession removes it
        // afterwards.
        Connection.getInstance().logout();
        clearSession();
        ActionStackHelper.getInstance().logoutReady();
        showLogin();
    }

    /** Without token and password, no call can log in again by itself. */
    private void clearSession() {
        // The stored email is left in place.
        KeyValueStorage.getInstance().setToken(null);
        KeyValueStorage.getInstance().setPassword(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (loggedIn) getMenuInflater().inflate(R.menu.option_menu, menu);
        // Returning false while logged out means no options menu is shown at all.
        return loggedIn;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_option_logout) {
            logout();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
