/*
 * Runs the app's data core end to end under Robolectric against a StubServer that StandIn starts
 * before each test. The tests cover credential log-in and token storage, loading of menu and jobs,
 * a status pushed through the stack, an OPTIONS request, socket authentication, location posting
 * with offline stacking, and crash reporting. All of them share the singletons reached through
 * getInstance, such as DataManager, Connection, KeyValueStorage, DirectStatus and TCSocket. State
 * left by one test is therefore visible to the next, which is why tearDown shuts the socket and
 * location updates down. Asynchronous outcomes are awaited with StandIn.waitFor, which polls a
 * condition, rather than with fixed sleeps.
 */
package com.obrotro.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obrotro.StandIn;
import com.obrotro.data.connection.Connection;
import com.obrotro.data.connection.TCJsonAsyncClient;
import com.obrotro.data.connection.TCJsonHttpResponseHandler;
import com.obrotro.data.connection.TCSocket;
import com.obrotro.data.location.TCGeoLocation;
import com.obrotro.data.model.shipment.Shipment;
import com.obrotro.data.scan.DirectStatus;
import com.obrotro.data.userdata.KeyValueStorage;
import com.obrotro.ui.menu.MenuActivity;
import com.obrotro.utilities.logging.TCLogger;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DataCoreTest {
    /**
     * Each test gets its own server, which tearDown stops; tests also hand it to StandIn.stored to
     * read what the server received.
     */
    private StubServer server;
    /**
     * Fetched through getInstance, the same way the code under test reaches it, so its queries see
     * the state that log-in and transmissions leave behind.
     */
    private final DataManager dm = DataManager.getInstance();

    @Before
    public void setUp() {
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        // The socket and the location updates are stopped while the server still runs, before the
        // server itself goes down.
        TCSocket.getInstance().disconnect();
        TCGeoLocation.getInstance().stop();
        server.stop();
    }

    @Test
    public void startSetsUpTheCoreWithoutAnyScreen() {
        // No activity is built in this test, so core services must already be running once
        // Robolectric has created the manifest's TCApplication.
        assertTrue(RuntimeEnvironment.getApplication() instanceof TCApplication);
        assertTrue(TCApplication.isCoreServicesInitialized());
        // A "route" key under the "stack" table shows the table schemes were loaded during
        // startup.
        assertTrue(dm.getPossibleTableKeys("stack").contains("route"));
    }

    @Test
    public void logInStoresTokenAndUser_wrongPasswordStoresNoToken() {
        // Connection.getToken takes its credentials from KeyValueStorage; the test sets them only
        // there.
        KeyValueStorage kvs = KeyValueStorage.getInstance();
        kvs.setEmail(StandIn.EMAIL);
        kvs.setPassword("falsch");
        // With the wrong password, no token is returned and none is stored.
        assertNull(Connection.getInstance().getToken());
        assertNull(kvs.getToken());

        kvs.setPassword(StandIn.PASSWORD);
        // With the right password, the returned token is also the one stored, and the user id 101
        // is saved with it.
        String token = Connection.getInstance().getToken();
        assertNotNull(token);
        assertEquals(token, kvs.getToken());
        assertEquals(101, kvs.getId());
        assertEquals("Fritz", kvs.getFirstName());
    }

    @Test
    public void logInLoadsDeviceConfigAndJobs() {
        StandIn.logIn();
        // After log-in the device menu holds an entry under key "1", and job shipments can be
        // looked up by id and by barcode.
        assertNotNull(dm.getMenuJson().get("1"));
        Shipment shipment = dm.getShipmentById(5001);
        assertEquals("4711000001", shipment.getBarcodeLabel());
        // Shipment 5001 has two barcodes, and looking up its label barcode leads back to id 5001.
        assertEquals(2, dm.getBarcodesForShipment(shipment).size());
        assertEquals(5001, (int) dm.getShipmentByBarcode("4711000001").getShipmentId());
    }

    @Test
    public void stackedStatusReachesServerAndStackEndsEmpty() {
        StandIn.logIn();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // Synchronized because broadcasts append to this list while the waitFor condition reads
        // it.
        List<String> statuses = Collections.synchronizedList(new ArrayList<>());
        // The receiver is registered before ready(), so the "success" broadcast cannot arrive
        // before anyone listens for it.
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("status"));
            }
        }, new IntentFilter(DataManager.TRANSMISSION_STATUS));

        // Status 4 for one barcode is queued by ready(); sending it should empty the stack and
        // broadcast "success" on TRANSMISSION_STATUS.
        DirectStatus.getInstance().setStatus(4);
        DirectStatus.getInstance().setBarcodes(Collections.singletonList("4711000001"));
        DirectStatus.getInstance().ready();
        StandIn.waitFor(() -> statuses.contains("success"));

        assertEquals(0, dm.getStackCount());
        // The server now reports status 4 for that barcode, so the status actually arrived there.
        assertEquals(4, (int) Connection.getInstance().getShipmentByBarcodes("4711000001", null).get(0).getStatusId());
        String shown = screen.getString(com.obrotro.R.string.transmission_success);
        // The success text must appear somewhere in the screen's view tree; hasText searches the
        // whole tree for it.
        StandIn.waitFor(() -> hasText(screen.getWindow().getDecorView(), shown));
    }

    @Test
    public void theNextStatusSetWhileOneIsSentIsKept() {
        StandIn.logIn();
        // Status 4 is sent with ready(), and status 5 with another barcode is set at once without
        // ready(), while the first may still be in flight.
        DirectStatus.getInstance().setStatus(4);
        DirectStatus.getInstance().setBarcodes(Collections.singletonList("4711000001"));
        DirectStatus.getInstance().ready();
        DirectStatus.getInstance().setStatus(5);
        DirectStatus.getInstance().setBarcodes(Collections.singletonList("4711000002"));
        // Waits until the first transmission has finished, shown by an empty stack and the server
        // holding status 4.
        StandIn.waitFor(() -> dm.getStackCount() == 0
                && Connection.getInstance().getShipmentByBarcodes("4711000001", null).get(0).getStatusId() == 4);
        // The pending status 5 survives the finished transmission instead of being cleared by it.
        assertEquals(5, (int) DirectStatus.getInstance().getStatus());
        // Clears the singleton so the pending status does not leak into other tests.
        DirectStatus.getInstance().unset();
    }

    @Test
    public void optionsAsksWithOptions() throws Exception {
        StandIn.logIn();
        List<String> methods = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system choose a free port, which is read back below with
        // getAddress().getPort().
        HttpServer local = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        local.createContext("/", exchange -> {
            methods.add(exchange.getRequestMethod());
            // Answers in the JSON shape the client's handler reads, with status 200 and a null
            // result.
            byte[] body = "{\"status\":200,\"result\":null}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        local.start();
        try {
            // Points the API base URL at the local server so the options call lands there.
            KeyValueStorage.getInstance().setDevSettingApiServerURL("http://127.0.0.1:" + local.getAddress().getPort());
            TCJsonAsyncClient.getInstance().options("JOBS", new StringEntity("{}"), new TCJsonHttpResponseHandler(null));
            StandIn.waitFor(() -> !methods.isEmpty());
            // The first recorded request method must be OPTIONS.
            assertEquals("OPTIONS", methods.get(0));
        } finally {
            // Stops the local server even when an assertion fails; stop(0) does not wait for open
            // exchanges.
            local.stop(0);
        }
    }

    @Test
    public void socketAuthenticateGetsConnected() {
        StandIn.logIn();
        // A one-element array, so the listener lambda can store the event's payload.
        final Object[] connected = {null};
        // After StandIn.logIn the socket authenticates, and the server answers with a "connected"
        // event.
        TCSocket.getIO().on("connected", args -> connected[0] = args[0]);
        StandIn.waitFor(() -> connected[0] != null);
        // The "connected" payload carries user id 101.
        assertTrue(connected[0].toString().contains("101"));
    }

    @Test
    public void locationIsPostedOnline_andStackedOffline() {
        StandIn.logIn();
        // the start with a stored session tests the token
        Robolectric.buildActivity(MenuActivity.class).setup();
        // Location posting needs a live connection, so the test waits for dm.isConnected first.
        StandIn.waitFor(dm::isConnected);
        // Once updates have started, each simulateLocation call delivers one fix to the registered
        // listener.
        TCGeoLocation.getInstance().start(RuntimeEnvironment.getApplication());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location(53.55, 9.99, 0));
        // The first fix is posted as is, and its latitude arrives as the string "53.55".
        StandIn.waitFor(() -> StandIn.stored(server, "locations").size() == 1);
        assertEquals("53.55", ((JSONObject) StandIn.stored(server, "locations").get(0)).get("latitude"));

        // at 10 m/s a minute later, the filtered position follows the device
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location(53.56, 10.0, 10));
        StandIn.waitFor(() -> StandIn.stored(server, "locations").size() == 2);
        // The second fix is one minute later at speed 10; its filtered kfg_latitude lands within
        // 0.0001 of the new 53.56.
        assertEquals(53.56, Double.parseDouble((String) ((JSONObject) StandIn.stored(server, "locations").get(1)).get("kfg_latitude")), 0.0001);

        // A null active network makes the device offline, so the third fix is put on the stack
        // instead of being posted.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location(53.57, 10.01, 10));
        StandIn.waitFor(() -> dm.getStackCount() == 1);
        // The server still holds only the two earlier locations.
        assertEquals(2, StandIn.stored(server, "locations").size());
    }

    @Test
    public void crashIsReportedToServer_andLocalLogIsWritten() throws Exception {
        StandIn.logIn();
        // every test's TCApplication chained a handler onto the JVM's; keep only this app's
        Thread.setDefaultUncaughtExceptionHandler(null);
        // setupGlobalCrashHandler is private, so it is called through reflection on the running
        // application.
        Method install = TCApplication.class.getDeclaredMethod("setupGlobalCrashHandler");
        install.setAccessible(true);
        install.invoke(RuntimeEnvironment.getApplication());
        // An exception thrown on a separate thread is uncaught there and goes to the installed
        // default handler; join waits for that thread to end before polling the server's "logs".
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("Testabsturz");
        });
        crashing.start();
        crashing.join();
        StandIn.waitFor(() -> !StandIn.stored(server, "logs").isEmpty());
        JSONObject log = (JSONObject) StandIn.stored(server, "logs").get(0);
        // The report's message is "CRASH: " followed by the exception message, and its category is
        // "uncaught-exception".
        assertEquals("CRASH: Testabsturz", log.get("message"));
        assertEquals("uncaught-exception", log.get("category"));

        // With null as the first argument, the remaining strings are written to the local log file
        // joined by a space, as "Zeile eins".
        dm.logToLocalFile(null, "Zeile", "eins");
        // The log file lies in the application's files directory under the name
        // TCLogger.LOCAL_LOG_FILE.
        String file = new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), TCLogger.LOCAL_LOG_FILE).toPath()));
        assertTrue(file.contains("Zeile eins"));
    }

    /**
     * Static, so fix times keep rising across every test in the JVM run and never repeat an
     * earlier fix's time.
     */
    private static long minutes;

    /**
     * Builds a GPS fix with accuracy 5 and the given speed, for example the first call gives time
     * 60000 ms and the second 120000 ms.
     */
    private static Location location(double lat, double lng, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setSpeed(speed);
        location.setTime(++minutes * 60_000L); // a minute apart, as the 30 s updates want
        // The elapsed-realtime clock matches the wall time, for example minute 1 is 60000000000
        // ns.
        location.setElapsedRealtimeNanos(minutes * 60_000_000_000L);
        return location;
    }

    /**
     * Depth-first search of the view tree; contentEquals compares the whole CharSequence, so
     * styled text also matches.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView) return text.contentEquals(((TextView) view).getText());
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }
}
