/*
 * Tests of the background service BackgroundUpdates and of two receivers declared in the manifest.
 * The first test follows the boot broadcast to the service start. It runs the service once, which
 * sends a queued location and schedules an alarm for the next run. A second run, with the last
 * user activity set more than six hours back, stops the service and schedules nothing. The second
 * test checks that the outgoing-call receiver clears the call's result data while a scan runs in
 * the foreground, and leaves it unchanged otherwise. After each test the socket is disconnected
 * and the server stopped.
 */
package com.obrotro.ui.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.obrotro.StandIn;
import com.obrotro.data.DataManager;
import com.obrotro.data.connection.BackgroundUpdates;
import com.obrotro.data.connection.TCSocket;
import com.obrotro.data.scan.Scan;
import com.obrotro.ui.base.TCActivity;
import com.obrotro.ui.menu.MenuActivity;
import com.obrotro.ui.utilities.consts.AppConsts;

import java.lang.reflect.Field;
import java.util.Date;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubserver.StubServer;

/** Job 34: the background service, the boot and the phone call receivers. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * One application for the whole test class; broadcasts, services and alarms are all read
     * through its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() {
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        // Disconnects before stopping the server, so the socket from TCSocket.getInstance() is not
        // left pointing at a stopped server for the next test.
        TCSocket.getInstance().disconnect();
        server.stop();
    }

    /** Robolectric knows the manifest's receivers but delivers only to registered ones. */
    private void registerManifestReceivers(String action) throws Exception {
        // Asks the package manager which receivers declare the action. Each one is created through
        // its no-argument constructor and registered for that action only. A receiver class
        // without a reachable no-argument constructor makes this throw and fails the test.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(new Intent(action), 0)) {
            app.registerReceiver((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance(), new IntentFilter(action));
        }
    }

    @Test
    public void bootStartsTheServiceWhichRepeatsItsWorkUntilSixHoursIdle() throws Exception {
        StandIn.logIn();
        // Building the menu while logged in may start services of its own. Clearing them first
        // makes the next started service the one caused by the boot broadcast.
        Robolectric.buildActivity(MenuActivity.class).setup();
        shadowOf(app).clearStartedServices();
        registerManifestReceivers(Intent.ACTION_BOOT_COMPLETED);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        StandIn.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundUpdates.class.getName(), start.getComponent().getClassName());

        // a run sends the queued requests and sets the alarm for the next run
        JSONObject location = new JSONObject();
        location.put("latitude", "53.55");
        // Queues a POST to LOCATION. The run below must send it, which the server shows as exactly
        // one stored location.
        DataManager.getInstance().addItemToStack(location, "POST", "LOCATION");
        // The service is created and started by hand with the intent from the boot, start id 1.
        ServiceController<BackgroundUpdates> service = Robolectric.buildService(BackgroundUpdates.class, start).create().startCommand(0, 1);
        StandIn.waitFor(() -> StandIn.stored(server, "locations").size() == 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The scheduled alarm's PendingIntent targets BackgroundUpdates again, so each run
        // arranges the next one.
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        Intent again = shadowOf(next.operation).getSavedIntent();
        assertEquals(BackgroundUpdates.class.getName(), again.getComponent().getClassName());

        // the next run after six hours without a touch stops everything and sets no alarm
        Field lastActivity = TCActivity.class.getDeclaredField("lastActivity");
        lastActivity.setAccessible(true);
        // lastActivity is a private static field and is set by reflection. The value is 6 *
        // 3,600,000 ms plus 1,000 ms, so 21,601,000 ms before now, one second past the six-hour
        // limit.
        lastActivity.set(null, new Date(System.currentTimeMillis() - 6 * 3600000L - 1000));
        // The second run uses the alarm's own intent with start id 2. It must stop itself and
        // leave no alarm scheduled.
        service.withIntent(again).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void outgoingCallsAreCancelledWhileScanningInTheForeground() throws Exception {
        registerManifestReceivers("android.intent.action.NEW_OUTGOING_CALL");
        // A one-element array lets the anonymous receiver store what it saw. It starts as "-" so
        // that a null afterwards proves the data was cleared, not merely left unset.
        final String[] passedOn = {"-"};
        BroadcastReceiver dialer = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passedOn[0] = getResultData();
            }
        };
        // The ordered broadcasts below start with the dialed number as result data. The dialer
        // receiver runs last and reads what is left of it.
        Intent call = new Intent("android.intent.action.NEW_OUTGOING_CALL").putExtra(Intent.EXTRA_PHONE_NUMBER, "040123456");
        // Sets the app to the foreground, which the receiver checks together with the scan state.
        AppConsts.inBackground = false;

        Scan.getInstance().setOnScanning(true);
        app.sendOrderedBroadcast(call, null, dialer, null, Activity.RESULT_OK, "040123456", null);
        // Idling the main looper delivers the ordered broadcast to the app's receiver and then to
        // the dialer.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(passedOn[0]);

        Scan.getInstance().setOnScanning(false);
        // With scanning off, the same call must reach the dialer with its number unchanged.
        app.sendOrderedBroadcast(call, null, dialer, null, Activity.RESULT_OK, "040123456", null);
        StandIn.waitFor(() -> "040123456".equals(passedOn[0]));
    }
}
