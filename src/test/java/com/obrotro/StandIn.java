/*
 * Prepares tests that talk to a StubServer. start sets up the app's storage and data singletons on
 * the current Robolectric Application, empties NotificationCenter's listener list and points the
 * API server setting at a new server. logIn then performs the same token request and data loading
 * as the login screen and blocks until the jobs notification arrives, pumping the main looper
 * meanwhile. stored reads the lists the server kept, by reflection, for assertions.
 */
package com.obrotro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.obrotro.data.DataManager;
import com.obrotro.data.connection.Connection;
import com.obrotro.data.notifications.NotificationCenter;
import com.obrotro.data.notifications.Notifyable;
import com.obrotro.data.preferences.implementation.TCPreferencesEditor;
import com.obrotro.data.userdata.KeyValueStorage;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Test helper: the stand-in server on a free port, and the log-in the login screen does. */
public final class StandIn {
    public static final String EMAIL = "fahrer@example.com";
    public static final String PASSWORD = "geheim";

    /** Starts the stand-in and points the developer setting at it. */
    public static StubServer start() {
        // TCApplication sets up once per process; Robolectric gives each test a fresh Application.
        Application app = RuntimeEnvironment.getApplication();
        KeyValueStorage.getInstance().setup(new TCPreferencesEditor(app));
        DataManager.getInstance().setup(app);
        // as in a fresh process: no listener left by an earlier test's screens
        clear(NotificationCenter.getInstance(), "notifyables");
        // Port 0 lets the server take any free port, and getUrl then reports which one.
        StubServer server = StubServer.start(0);
        KeyValueStorage.getInstance().setDevSettingApiServerURL(server.getUrl());
        return server;
    }

    /** Logs the seeded user in and waits until the jobs are loaded. */
    public static void logIn() {
        final boolean[] loaded = {false};
        // Registering before loading means the "loadJobs" notification can't pass unseen, and |=
        // keeps the flag true whatever notifications follow.
        Notifyable listener = (key, success, content) -> loaded[0] |= "loadJobs".equals(key);
        NotificationCenter.getInstance().register(listener);
        KeyValueStorage.getInstance().setEmail(EMAIL);
        KeyValueStorage.getInstance().setPassword(PASSWORD);
        // The returned token is not checked here; only the later jobs notification ends the wait.
        Connection.getInstance().getToken();
        DataManager.getInstance().loadAfterLogin();
        waitFor(() -> loaded[0]);
        NotificationCenter.getInstance().unregister(listener);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // Each round lets the main looper run queued work for 50 ms of its clock, then sleeps 20
        // ms of real time so background threads can progress. After 10 s of real time it fails.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Empties a private List field by name; a missing field or a failed access fails the test with
     * an AssertionError.
     */
    private static void clear(Object holder, String list) {
        try {
            Field field = holder.getClass().getDeclaredField(list);
            field.setAccessible(true);
            ((List<?>) field.get(holder)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** What the stand-in stored from a POST route, e.g. "logs" or "locations". */
    @SuppressWarnings("unchecked")
    public static List<Object> stored(StubServer server, String list) {
        try {
            Field api = StubServer.class.getDeclaredField("api");
            api.setAccessible(true);
            Object holder = api.get(server);
            Field field = holder.getClass().getDeclaredField(list);
            field.setAccessible(true);
            // The copy is made while holding the holder's monitor, and it is a separate list, so
            // later additions by the server don't change what the caller got.
            synchronized (holder) {
                return new java.util.ArrayList<>((List<Object>) field.get(holder));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
