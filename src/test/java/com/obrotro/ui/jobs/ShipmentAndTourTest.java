package com.obrotro.ui.jobs;

import static com.obrotro.StandIn.waitFor;
import static com.obrotro.ui.jobs.JobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obrotro.R;
import com.obrotro.StandIn;
import com.obrotro.data.DataManager;
import com.obrotro.data.scan.Scan;
import com.obrotro.ui.addressbook.AddressBookActivity;
import com.obrotro.ui.dash.DashActivity;
import com.obrotro.ui.navbar.implementation.NavigationBar;
import com.obrotro.ui.shipment.ShipmentActivity;
import com.obrotro.ui.tour.TourActivity;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Jobs 17, 18 and 11: shipment form (new and edited), address book, tour choice. */
@RunWith(RobolectricTestRunner.class)
public class ShipmentAndTourTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = StandIn.start();
        StandIn.logIn();
    }

    private JSONObject stored(String list, String key, Object value) {
        for (Object o : StandIn.stored(server, list)) if (String.valueOf(((JSONObject) o).get(key)).equals(String.valueOf(value))) return (JSONObject) o;
        return null;
    }

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    @Test
    public void aNewShipmentTakesItsRecipientFromTheAddressBookAndIsPosted() {
        Intent menuIntent = shadowOf(JobsTest.tapInMenu("Sendung anlegen")).getNextStartedActivity();
        ActivityController<ShipmentActivity> controller = Robolectric.buildActivity(ShipmentActivity.class, menuIntent).setup();
        ShipmentActivity form = controller.get();
        form.findViewById(R.id.rec_where_am_i).performClick();
        assertEquals("Position konnte nicht aufgelöst werden", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());

        form.findViewById(R.id.rec_address_book).performClick();
        AddressBookActivity book = started(form, AddressBookActivity.class);
        ListView addresses = book.findViewById(R.id.address_list);
        assertEquals(5, addresses.getAdapter().getCount());
        type(book, R.id.search_field, "hannover");
        waitFor(() -> addresses.getAdapter().getCount() == 1);
        addresses.getAdapter().getView(0, null, addresses).performClick();
        controller.pause();
        shadowOf(form).receiveResult(book.getIntent(), shadowOf(book).getResultCode(), shadowOf(book).getResultIntent());
        controller.resume();
        assertEquals("Hannover", ((TextView) form.findViewById(R.id.rec_city_field)).getText().toString());

        type(form, R.id.rec_email_field, "info@beck.example");
        ((NavigationBar) form.findViewById(R.id.shipment_nav)).nextButtonClicked();
        waitFor(form::isFinishing);
        JSONObject posted = stored("shipments", "recipient_email", "info@beck.example");
        assertEquals("Beck Elektro", posted.get("recipient_company"));
        assertEquals("Bahnhofstraße 40", posted.get("recipient_address_street"));
    }

    @Test
    public void anEditedShipmentOfTheScanIsPut() {
        Scan.getInstance().addShipment(DataManager.getInstance().getShipmentById(5003));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShipmentActivity.class)
                .putExtra("barcode_label", "4711000004").putExtra("noSender", true);
        ShipmentActivity form = Robolectric.buildActivity(ShipmentActivity.class, intent).setup().get();
        assertEquals("Wiesenweg 7", ((TextView) form.findViewById(R.id.rec_street_field)).getText().toString());

        type(form, R.id.rec_city_field, "Stade");
        ((NavigationBar) form.findViewById(R.id.shipment_nav)).nextButtonClicked();
        waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("4711000004", shadowOf(form).getResultIntent().getStringExtra("barcode_label"));
        assertEquals("Stade", stored("shipments", "id", 5003).get("recipient_address_city"));
    }

    @Test
    public void theTourScreenShowsTheToursAndTakesTheChosenOne() {
        TourActivity tours = Robolectric.buildActivity(TourActivity.class).setup().get();
        ListView list = tours.findViewById(R.id.tourListView);
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("FF", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.icon_text)).getText().toString());

        type(tours, R.id.tour_search, "bremen");
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).performClick();
        ((NavigationBar) tours.findViewById(R.id.tour_nav)).nextButtonClicked();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        waitFor(tours::isFinishing);
        DashActivity dash = Robolectric.buildActivity(DashActivity.class).setup().get();
        assertTrue(((TextView) dash.findViewById(R.id.welcomeText)).getText().toString().endsWith("Tour: \t\t\t\tTour 2 Bremen"));
        assertEquals(101L, stored("tours", "id", "2").get("member_id"));
    }
}
