/*
 * A shared base screen that tracks which screen is in front, when the user last touched any screen
 * and how many screens are started; once none is started, location updates stop. It runs
 * onFirstStart once per creation. It also offers the end-of-process dialogs: the ready alert leads
 * to readyOnDone, to a date-then-time picker that stores a status time and reopens the alert, or
 * to rejectAlert, and the finish and reject exits unwind to the main menu. It implements TCAlerts
 * through TCAlertBuilder and gathers small view, logging and task helpers.
 */
package com.obrotro.ui.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obrotro.R;
import com.obrotro.data.DataManager;
import com.obrotro.data.concurrency.TCParallelTask;
import com.obrotro.data.location.TCGeoLocation;
import com.obrotro.data.model.language.L;
import com.obrotro.data.model.menu.api.IMenuItem;
import com.obrotro.data.model.menu.implementation.TCMenu;
import com.obrotro.data.model.menu.implementation.TCMenuItem;
import com.obrotro.data.scan.Scan;
import com.obrotro.data.userdata.KeyValueStorage;
import com.obrotro.ui.jobs.JobMapActivity;
import com.obrotro.ui.utilities.ActionStackHelper;
import com.obrotro.ui.utilities.consts.AppConsts;
import com.obrotro.ui.variations.VariationsActivity;
import com.obrotro.utilities.alert.DatePickerDialogFragment;
import com.obrotro.utilities.alert.DateTimePickerDialogFragment;
import com.obrotro.utilities.alert.TCAlertBuilder;
import com.obrotro.utilities.alert.TCAlertListener;
import com.obrotro.utilities.alert.TCAlerts;
import com.obrotro.utilities.alert.TimePickerDialogFragment;
import com.obrotro.utilities.logging.TCLogger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Base of the app's screens: lifecycle bookkeeping (current screen, started screens, last user
 * activity), alerts, logging and the ready/reject dialogs that end a scan process.
 */
public class TCActivity extends TCRequest implements TCAlerts {
    /**
     * Static, so it outlives any one screen. It points at whichever screen last ran onCreate or
     * onResume, and onDestroy does not clear it.
     */
    private static TCActivity instance;
    /**
     * Shared by all screens and set when the class loads, so getLastActivity never returns null.
     */
    private static Date lastActivity = new Date();

    /** Set once the screen closed through Done; scan screens then keep no unsent list. */
    protected boolean isClosedWithDone = false;
    /** Stops the unwind to the main menu at this screen, read once. */
    protected boolean stopHere = false;
    /**
     * Reset in onCreate, so a recreated screen runs onFirstStart again.
     */
    private boolean isFirstStart = true;

    /** The screen created or resumed last; null before the first one. */
    public static TCActivity getInstance() {
        return instance;
    }

    /** Time of the last user interaction with any screen. */
    public Date getLastActivity() {
        return lastActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        isFirstStart = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // viewCount counts started screens across the app. Android starts the next screen before
        // it stops the previous one, so moving from A to B takes the count 1, 2, 1, and it never
        // reaches zero mid-navigation.
        AppConsts.viewCount++;
        AppConsts.inBackground = false;
        // once per onCreate, before onResume
        if (isFirstStart) {
            isFirstStart = false;
            onFirstStart();
        }
    }

    protected void onFirstStart() { }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on resume, so the screen in front wins after returning from another one.
        instance = this;
        // Resuming counts as activity, so coming back to a screen resets the idle time.
        lastActivity = new Date();
        AppConsts.ref_currentActivity = this;
    }

    @Override
    public void onStop() {
        super.onStop();
        AppConsts.viewCount--;
        // no screen started: the app went to the background
        if (AppConsts.viewCount == 0) {
            // Location updates end with the last started screen; onStart here does not restart
            // them.
            TCGeoLocation.getInstance().stop();
            AppConsts.inBackground = true;
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the reference only if no later screen has replaced it.
        if (AppConsts.ref_currentActivity == this) AppConsts.ref_currentActivity = null;
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        lastActivity = new Date();
    }

    /** Opens the screen mapped to the tapped menu item; an item without a screen does nothing. */
    public void menuItemClicked(TCMenuItem item) {
        Intent intent = item.getIntent(this);
        if (intent != null) startActivity(intent);
    }

    /** Socket messages for the screen; screens that show live data override it. */
    public void getSocketData(JSONObject message) {
        log("socket data " + message);
    }

    // ---- the end of a scan process

    /** The default submit: sends the scan (PUT AISHIPMENT) and unwinds to the main menu. */
    protected void readyOnDone() {
        isClosedWithDone = true;
        Scan.getInstance().readyWrapper();
        // This only flags the unwind. Screens below check shouldGoBackToMainMenu in onResume and
        // finish themselves, as JobsActivity does.
        ActionStackHelper.getInstance().goBackToMainMenu();
        finish();
    }

    protected void showReadyAlert() {
        showReadyAlert(KeyValueStorage.getInstance().getSwitchTimeToogle());
    }

    /** Finish (readyOnDone), optionally set the status time first, or reject the process. */
    protected void showReadyAlert(boolean showTimeOption) {
        final ArrayList<String> items = new ArrayList<>();
        // The text is kept so the tapped entry can be matched by text, because the list shifts
        // when the time option is absent.
        final String finishText = resolveFinishActionText();
        items.add(finishText);
        if (showTimeOption) items.add(L.get("tcl_statustime"));
        items.add(L.get("tcl_reject"));
        // Matching by text rather than position is needed because the status-time entry may be
        // missing. Without it, position 1 is reject rather than status time.
        showAlert(L.get("tcl_choice"), items, position -> {
            String item = items.get(position);
            if (item.equals(finishText)) readyOnDone();
            else if (item.equals(L.get("tcl_statustime"))) showDatePicker();
            else rejectAlert();
        });
    }

    /** The ready alert of the bulk and customer screens: finish, or first see the scanned shipments on the map. */
    protected void showReadyAlertWithMap() {
        // Always three entries, so positions are fixed: 0 finishes, 1 opens the job map with
        // localJobs false and keeps this screen open, 2 rejects.
        showAlert(L.get("tcl_choice"), new String[]{resolveFinishActionText(), L.get("tcl_map"), L.get("tcl_reject")}, position -> {
            if (position == 0) readyOnDone();
            else if (position == 1) startActivity(new Intent(this, JobMapActivity.class).putExtra("localJobs", false));
            else rejectAlert();
        });
    }

    /** Asks whether to drop the running process; yes resets the scan and unwinds to the main menu. */
    protected void rejectAlert() {
        showAlert(getString(R.string.dialog_cancel_process_headline), new String[]{getString(R.string.cancel_scan), getString(R.string.back)}, position -> {
            if (position == 0) {
                // Only the first entry drops the process; the back entry does nothing.
                Scan.getInstance().unsetAll(false);
                ActionStackHelper.getInstance().goBackToMainMenu();
                finish();
            }
        });
    }

    protected String resolveFinishActionText() {
        String statusText = Scan.getInstance().getStatusText();
        // A null or empty status text falls back to the plain done label; otherwise the status
        // name is formatted into the finish label.
        return statusText == null || statusText.isEmpty() ? getString(R.string.done) : getString(R.string.finish_process_named, statusText);
    }

    /** Picks the status time (date, then time of day) and shows the ready alert again. */
    protected void showDatePicker() {
        // Both handlers share this Calendar. The date handler sets the day, then the time handler
        // sets hour and minute on the same instance, so seconds and milliseconds stay those of
        // now.
        final Calendar c = Calendar.getInstance();
        final Handler timeHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A cancelled time picker stores nothing and does not reopen the ready alert.
                if (msg.what == DatePickerDialogFragment.CANCELED) return;
                c.set(Calendar.HOUR_OF_DAY, msg.getData().getInt("set_hour"));
                c.set(Calendar.MINUTE, msg.getData().getInt("set_minute"));
                Scan.getInstance().setManipulatedDate(c.getTime());
                // The no-argument overload reads the time-option setting again, so the alert
                // returns in the same shape.
                showReadyAlert();
            }
        };
        final Handler dateHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();
                c.set(b.getInt("set_year"), b.getInt("set_month"), b.getInt("set_day"));
                TimePickerDialogFragment time = new TimePickerDialogFragment(timeHandler);
                time.setArguments(b);
                getSupportFragmentManager().beginTransaction().add(time, "time_picker").commit();
            }
        };
        // The pickers start from the current date and time, passed under these keys.
        Bundle args = new Bundle();
        args.putInt("set_day", c.get(Calendar.DAY_OF_MONTH));
        args.putInt("set_month", c.get(Calendar.MONTH));
        args.putInt("set_year", c.get(Calendar.YEAR));
        args.putInt("set_hour", c.get(Calendar.HOUR_OF_DAY));
        args.putInt("set_minute", c.get(Calendar.MINUTE));
        DateTimePickerDialogFragment date = new DateTimePickerDialogFragment(dateHandler);
        date.setArguments(args);
        // Shown as a dialog fragment; its result comes back through dateHandler on the main
        // looper.
        getSupportFragmentManager().beginTransaction().add(date, "date_picker").commit();
    }

    /** The reasons screen for a status, listing the variations of the first menu item of that status that has some. */
    protected Intent getVariationsIntent(long statusId, long filterStatusId, String title, String subtitle) {
        Intent intent = new Intent(this, VariationsActivity.class);
        intent.putExtra("statusId", statusId);
        intent.putExtra("filterStatusId", filterStatusId);
        intent.putExtra("title", title);
        intent.putExtra("subtitle", subtitle);
        intent.putExtra("backButtonTitle", title);
        // Walks the top-level menu items in order. The first one whose status matches and whose
        // action has variations supplies the json; if none does, the intent carries no json.
        for (IMenuItem item : new TCMenu(this, DataManager.getInstance().getMenuJson()).getMenuItems(null)) {
            JSONArray variations = Scan.getInstance().getVariations(item.getAction());
            // getStatusId is boxed, so the null check has to come before the unboxing comparison.
            if (item.getStatusId() != null && item.getStatusId() == statusId && variations != null) {
                intent.putExtra("json", variations.toString());
                break;
            }
        }
        return intent;
    }

    protected Intent getVariationsIntent(long statusId, String title) {
        // Uses filterStatusId 0, and the title doubles as the subtitle.
        return getVariationsIntent(statusId, 0L, title, title);
    }

    // ---- alerts

    @Override
    public void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showAlert(String title, Set<String> actions, TCAlertListener listener) {
        // The set's iteration order decides the entry order, and with it the position the listener
        // receives.
        showAlert(title, actions.toArray(new String[0]), listener);
    }

    @Override
    public AlertDialog showAlert(String title, String[] actions, TCAlertListener listener) {
        AlertDialog dialog = getAlert(title, actions, listener);
        dialog.show();
        return dialog;
    }

    public AlertDialog showAlert(String title, List<String> actions, TCAlertListener listener) {
        return showAlert(title, actions.toArray(new String[0]), listener);
    }

    /** Built but not shown: the caller shows it. */
    public AlertDialog showAlert(String title, String[] actions, boolean cancelable, TCAlertListener listener) {
        AlertDialog dialog = getAlert(title, actions, listener);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public AlertDialog getAlert(String title, String[] actions, TCAlertListener listener) {
        return TCAlertBuilder.create(this, title, actions, listener);
    }

    // ---- helpers

    public void log(String message) {
        TCLogger.logd(this, message);
    }

    public void log(String tag, String message) {
        TCLogger.logd(tag, message);
    }

    public void logToLocalFile(Boolean success, String... parts) {
        DataManager.getInstance().logToLocalFile(success, parts);
    }

    protected void startParallelTask(TCParallelTask task) {
        // The thread pool executor lets tasks run side by side instead of queuing on AsyncTask's
        // default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public int pixelFromDp(int dp) {
        // The float result is truncated toward zero; for example, 1 dp on a display with density 3
        // gives 3 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /** A 1 dp grey line. */
    public View hr() {
        View hr = new View(this);
        hr.setBackgroundColor(getResources().getColor(R.color.grey));
        hr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixelFromDp(1)));
        return hr;
    }

    protected void hideKeyBoard() {
        View focus = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view, the decor view's token is used, so the call still has a window
        // token.
        imm.hideSoftInputFromWindow((focus != null ? focus : getWindow().getDecorView()).getWindowToken(), 0);
    }

    public Button button(int id) {
        // Unchecked cast: a missing id returns null, and a view of another type throws
        // ClassCastException.
        return (Button) findViewById(id);
    }

    public TextView textView(int id) {
        return (TextView) findViewById(id);
    }

    public EditText editText(int id) {
        return (EditText) findViewById(id);
    }
}
