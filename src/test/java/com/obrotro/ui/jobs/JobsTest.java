/*
 * Robolectric tests for the jobs list, Rollkarte, job details, job map and the developer shipment
 * details. Each test starts the StubServer through StandIn and logs in first. fromMenu builds a
 * new MenuActivity, clicks the item with the title and builds the activity its intent names,
 * checking the class. job, row, texts and withText find shipments and bound rows in a ListView and
 * search view trees. onServer reads the shipment JSON the server stored, so tests can check what
 * the app changed there.
 */
package com.obrotro.ui.jobs;

import static com.obrotro.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obrotro.R;
import com.obrotro.StandIn;
import com.obrotro.data.model.menu.api.IMenuItem;
import com.obrotro.data.model.shipment.Shipment;
import com.obrotro.data.model.shipmentvars.ShipmentVars;
import com.obrotro.ui.base.TCListActivity;
import com.obrotro.ui.menu.MenuActivity;
import com.obrotro.ui.scan.FetchedActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** Jobs 12-16: jobs list, Rollkarte, job details, job map, shipment details for developers; the list screens' base. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private StubServer server;

    @Before
    public void setUp() {
        // Each test gets its own server and login, so changes made by one test do not carry over.
        server = StandIn.start();
        StandIn.logIn();
    }

    /** Taps the main menu's item and starts the screen it asks for. */
    static <T extends Activity> T fromMenu(String title, Class<T> type) {
        return started(tapInMenu(title), type);
    }

    static MenuActivity tapInMenu(String title) {
        // A new menu on every call; the loop does not stop at a match, so every item with this
        // title is clicked.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        ListView list = menu.findViewById(R.id.menuList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((IMenuItem) list.getAdapter().getItem(i)).getTitle().equals(title)) list.getAdapter().getView(i, null, list).performClick();
        }
        return menu;
    }

    static <T extends Activity> T started(Activity from, Class<T> type) {
        // Unlike DeliveryTestBase.launch this does not wait: the start must already be queued, or
        // intent is null and getComponent throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class name is checked before the activity is built, so a wrong screen fails with a
        // clear message.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Shipment job(ListView list, int shipmentId) {
        // Returns the first adapter item with this shipment id, or null when there is none.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Shipment s = (Shipment) list.getAdapter().getItem(i);
            if (s.getShipmentId() == shipmentId) return s;
        }
        return null;
    }

    /** The row of the job, bound as the list binds it. */
    static View row(ListView list, int shipmentId) {
        // With null to reuse, the adapter inflates a new row.
        return row(list, shipmentId, null);
    }

    /** The row of the job, bound into a row the list recycles. */
    static View row(ListView list, int shipmentId, View recycled) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared by identity with job's result, so this finds the position of that
            // Shipment object; passing a recycled row shows whether binding clears what the
            // previous job left in it.
            if (list.getAdapter().getItem(i) == job(list, shipmentId)) return list.getAdapter().getView(i, recycled, list);
        }
        throw new AssertionError("no job " + shipmentId);
    }

    static List<String> texts(View view, List<String> into) {
        // Collects the texts of all TextViews in depth-first order, root first; into is returned
        // so calls can be chained.
        if (view instanceof TextView) into.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        return into;
    }

    static View withText(View view, String text) {
        // Depth-first search, root first, returning the first view whose text is exactly this
        // text, or null.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private JSONObject onServer(long id) {
        // Ids are compared as Number.longValue(), so Integer and Long ids both match; null when no
        // stored shipment has the id.
        for (Object s : StandIn.stored(server, "shipments")) if (((Number) ((JSONObject) s).get("id")).longValue() == id) return (JSONObject) s;
        return null;
    }

    @Test
    public void theListShowsTheJobsAndAcceptingOneInTheListAssignsIt() {
        JobsActivity jobs = fromMenu("Aufträge", JobsActivity.class);
        ListView list = jobs.findViewById(R.id.jobs_list);
        assertEquals(5, list.getAdapter().getCount());
        // The server has five jobs; job 5001's row shows its count as "2 x abholen".
        assertEquals("2 x abholen", ((TextView) row(list, 5001).findViewById(R.id.shipment_count)).getText().toString());

        // The filter leaves only job 5004, whose row shows its confirm button.
        jobs.findViewById(R.id.filterConfirmation).performClick();
        assertEquals(1, list.getAdapter().getCount());
        View confirm = row(list, 5004).findViewById(R.id.confirmJobInList);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        confirm.performClick();

        // Still filtered, the list empties once 5004 is accepted.
        waitFor(() -> list.getAdapter().getCount() == 0);
        // The server stored accepted as 1, a Long.
        assertEquals(1L, onServer(5004).get("accepted"));
        // A second click turns the filter off, so 5004 is listed again, now with accepted set to
        // 1.
        jobs.findViewById(R.id.filterConfirmation).performClick();
        assertEquals(1, job(list, 5004).getAccepted().intValue());
    }

    @Test
    public void aRowShowsAndAnswersForItsOwnJobOnlyAlsoWhenRecycled() {
        // Adds eight more barcodes to 5001 on the server, so with its first two it has 10, as the
        // row's text checks.
        for (int i = 3; i <= 10; i++) ((JSONArray) onServer(5001).get("barcodes")).add("47990000" + i);
        // A second login, so the app sees the changed shipment.
        StandIn.logIn();
        JobsActivity jobs = fromMenu("Aufträge", JobsActivity.class);
        ListView list = jobs.findViewById(R.id.jobs_list);
        View recycled = row(list, 5001);
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.shipment_count).getVisibility());
        assertEquals("10 x abholen", ((TextView) recycled.findViewById(R.id.shipment_count)).getText().toString());
        // Rebinding the same view for 5004 must reset its background to transparent.
        row(list, 5004, recycled);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) recycled.getBackground()).getColor());
        row(list, 5003, recycled);
        assertEquals(View.GONE, recycled.findViewById(R.id.confirmJobInList).getVisibility());
        // Bound for 5003, the row must neither show the confirm button nor keep a long-click
        // listener from an earlier job.
        assertNull(shadowOf(recycled).getOnLongClickListener());

        WorkflowRollkarteActivity rollkarte = fromMenu("Rollkarte", WorkflowRollkarteActivity.class);
        list = rollkarte.findViewById(R.id.jobs_list);
        // The Rollkarte list gets the same check, with a row first bound for 5004 and then reused
        // for 5003.
        recycled = row(list, 5003, row(list, 5004));
        assertEquals(View.GONE, recycled.findViewById(R.id.confirmJobInList).getVisibility());
        assertNull(shadowOf(recycled).getOnLongClickListener());
    }

    @Test
    public void detailsOfAJobCallWithoutThePermissionAndTakeTrackingWithoutProgress() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is denied before the details open, so the first tap on the phone runs
        // without it.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        JobsActivity jobs = fromMenu("Aufträge", JobsActivity.class);
        ShipmentVars.getInstance().setup(new JSONArray()); // a company without shipment vars: the address shows the phone
        row((ListView) jobs.findViewById(R.id.jobs_list), 5003).performClick();
        JobDetailsActivity details = started(jobs, JobDetailsActivity.class);
        // Tracking is given with a status_id of 5 and no progress entries.
        details.getAndShowProgressMedia((JSONObject) JSONValue.parse("{\"tracking\": {\"status_id\": 5}}"));

        details.findViewById(R.id.shipment_phone).performClick();
        // Without the permission the tap starts a dial intent; once it is granted, the same tap
        // starts a call.
        assertEquals(Intent.ACTION_DIAL, shadowOf(details).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        details.findViewById(R.id.shipment_phone).performClick();
        assertEquals(Intent.ACTION_CALL, shadowOf(details).getNextStartedActivity().getAction());
    }

    @Test
    public void listScreensHandTheCrashHandlerBackWhenTheyClose() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        ActivityController<TCListActivity> first = Robolectric.buildActivity(TCListActivity.class).setup();
        ActivityController<TCListActivity> second = Robolectric.buildActivity(TCListActivity.class).setup();
        // Both screens are set up before either is destroyed, and they close in the order they
        // opened.
        first.pause().stop().destroy();
        second.pause().stop().destroy();
        // After both close, the default handler must be the very object that was there before.
        assertSame(before, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void detailsOfANewJobReadItAndRejectingItTakesItOffTheList() {
        JobsActivity jobs = fromMenu("Aufträge", JobsActivity.class);
        ListView list = jobs.findViewById(R.id.jobs_list);
        jobs.findViewById(R.id.filterConfirmation).performClick();
        // Waits for the ListView to lay out its one row, so getChildAt(0) is a real row that can
        // be long-clicked.
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).performLongClick();
        JobDetailsActivity details = started(jobs, JobDetailsActivity.class);
        // Opening the details makes the server store a read_datetime for the job.
        waitFor(() -> onServer(5004).get("read_datetime") != null);
        assertTrue(((TextView) details.findViewById(R.id.shipment_company)).getText().toString().contains("Beck Elektro"));

        details.findViewById(R.id.rejectJob).performClick();
        // Rejecting stores accepted as -1 on the server.
        waitFor(() -> Long.valueOf(-1).equals(onServer(5004).get("accepted")));
        jobs.findViewById(R.id.filterConfirmation).performClick();
        // With the filter off again, four jobs are left and 5004 is not among them.
        waitFor(() -> list.getAdapter().getCount() == 4 && job(list, 5004) == null);
        waitFor(() -> details.findViewById(R.id.commitLayout).getVisibility() == View.GONE);
    }

    @Test
    public void detailsOfAJobStartItsScanItems() {
        JobsActivity jobs = fromMenu("Aufträge", JobsActivity.class);
        row((ListView) jobs.findViewById(R.id.jobs_list), 5001).performClick();
        JobDetailsActivity details = started(jobs, JobDetailsActivity.class);
        View items = details.findViewById(R.id.variations_container);
        assertTrue(texts(items, new ArrayList<>()).containsAll(List.of("Abgeholt", "Abholung ohne Scan", "Abholung fehlgeschlagen")));
        // Waits until the status list has at least one row.
        waitFor(() -> ((ViewGroup) details.findViewById(R.id.status_list)).getChildCount() > 0);

        withText(items, "Abgeholt").performClick();
        Intent scan = shadowOf(details).getNextStartedActivity();
        assertEquals(FetchedActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(5001, scan.getIntExtra("shipment_id", 0));
        // The scan screen gets the shipment id as an int and the statusId 4 as a Long.
        assertEquals(Long.valueOf(4), scan.getSerializableExtra("statusId"));
    }

    @Test
    public void anUnknownJobSaysSoBeforeItsDetailsClose() {
        // No shipment has id 9999.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JobDetailsActivity.class).putExtra("shipment_id", 9999);
        JobDetailsActivity details = Robolectric.buildActivity(JobDetailsActivity.class, intent).setup().get();
        // The details stay open until item 0 of the dialog is clicked.
        assertFalse(details.isFinishing());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(details.isFinishing());
    }

    @Test
    public void theMapHoldsAMarkerPerJobPlace() {
        JobsActivity jobs = fromMenu("Aufträge", JobsActivity.class);
        // The next arrow of the jobs screen opens the map.
        jobs.navigationBarNextButtonClicked();
        JobMapActivity map = started(jobs, JobMapActivity.class);
        List<String> titles = new ArrayList<>();
        // Only Marker overlays are collected, in overlay order.
        for (Object o : ((MapView) map.findViewById(R.id.mapView)).getOverlays()) if (o instanceof Marker) titles.add(((Marker) o).getTitle());
        // Three titles for the five jobs: the markers are made per place, not per job.
        assertEquals(List.of("Nordlager GmbH", "Paul Sommer", "Beck Elektro"), titles);
    }

    @Test
    public void theRollkarteConfirmsANewJob() {
        WorkflowRollkarteActivity rollkarte = fromMenu("Rollkarte", WorkflowRollkarteActivity.class);
        ListView list = rollkarte.findViewById(R.id.jobs_list);
        assertEquals(5, list.getAdapter().getCount());
        // Job 5005's row shows the status text "Zugestellt".
        assertEquals("Zugestellt", ((TextView) row(list, 5005).findViewById(R.id.status_text)).getText().toString());

        row(list, 5004).findViewById(R.id.confirmJobInList).performClick();
        // Waits until the list's own Shipment for 5004 has accepted set to 1.
        waitFor(() -> job(list, 5004).getAccepted() == 1);
        // Confirming here also set the server's status_id to 1.
        assertEquals(1L, onServer(5004).get("status_id"));
    }

    @Test
    public void shipmentDetailsForDevelopersShowTheShipmentsFields() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShipmentDetailsForDev.class).putExtra("shipment_id", 5003);
        ShipmentDetailsForDev dev = Robolectric.buildActivity(ShipmentDetailsForDev.class, intent).setup().get();
        // The first child of the content view is a ScrollView, and its first child is the TextView
        // with the fields.
        ScrollView scroll = (ScrollView) ((ViewGroup) dev.findViewById(android.R.id.content)).getChildAt(0);
        String text = ((TextView) scroll.getChildAt(0)).getText().toString();
        assertTrue(text.contains("\"ext_id\":\"A-5003\""));
        // The text holds the field as "ext_id":"A-5003" but no comma, so the fields are not
        // separated by commas.
        assertFalse(text.contains(","));
    }
}
