/*
 * Tests of the message, tracking, statistics and browser screens against a StubServer that is
 * started, with a user logged in, before each test. The message test also plays a second member,
 * who logs in over plain HTTP and posts a message. The server then pushes that message to the
 * app's authenticated socket. The other tests enter input and wait for tables that fill
 * asynchronously. They read cell texts through text, which takes the first leaf TextView of a row.
 * After each test the socket is disconnected and the server stopped.
 */
package com.obrotro.ui.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.obrotro.R;
import com.obrotro.StandIn;
import com.obrotro.data.DataManager;
import com.obrotro.data.connection.TCSocket;
import com.obrotro.ui.browser.BrowserActivity;
import com.obrotro.ui.menu.MenuActivity;
import com.obrotro.ui.message.CoworkerActivity;
import com.obrotro.ui.message.MessageActivity;
import com.obrotro.ui.message.MessageItem;
import com.obrotro.ui.stat.StatActivity;
import com.obrotro.ui.stat.StatStatusActivity;
import com.obrotro.ui.track.TrackingActivity;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Jobs 27-30: messages, tracking, statistics and the browser against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    /**
     * Set in setUp before every test; its URL is also used by kolleginWrites and by the browser
     * test.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = StandIn.start();
        StandIn.logIn();
    }

    @After
    public void tearDown() {
        TCSocket.getInstance().disconnect();
        server.stop();
    }

    /**
     * Takes the row at index and keeps descending into first children until it reaches a view that
     * is not a group. So for nested row layouts it returns the first text only. A leaf that is not
     * a TextView fails with ClassCastException.
     */
    private static String text(ViewGroup group, int index) {
        View child = group.getChildAt(index);
        while (child instanceof ViewGroup) child = ((ViewGroup) child).getChildAt(0);
        return ((TextView) child).getText().toString();
    }

    /** A coworker sends the user a message over HTTP, as her own app would. */
    private void kolleginWrites(String text) throws Exception {
        // Logs in with Basic credentials, reads result.token from the JSON answer and puts that
        // token into the path of the MESSAGE call.
        HttpURLConnection auth = (HttpURLConnection) new URL(server.getUrl() + "/d3bb0f0d5c996d3f27a53dddc90be2db/AUTH").openConnection();
        auth.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("kollegin@example.com:geheim2".getBytes()));
        JSONObject result = (JSONObject) ((JSONObject) JSONValue.parse(new String(auth.getInputStream().readAllBytes()))).get("result");
        HttpURLConnection post = (HttpURLConnection) new URL(server.getUrl() + "/TOKEN/" + result.get("token") + "/MESSAGE").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            // A form-encoded body addressed to member 101, the logged-in user. The text goes in
            // without URL encoding.
            out.write(("to_member_id=101&text=" + text).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
    }

    @Test
    public void coworkersShowUnreadCounts_aMessageIsSent_andAPushedOneAppearsLive() throws Exception {
        Robolectric.buildActivity(MenuActivity.class).setup(); // logged in: connects the socket
        CoworkerActivity coworkers = Robolectric.buildActivity(CoworkerActivity.class, new Intent().putExtra("title", "Nachrichten")).setup().get();
        ListView list = coworkers.findViewById(R.id.listView);
        // Two coworkers are listed. The first row shows the coworker's name, two initials and a
        // visible unread count of 1.
        StandIn.waitFor(() -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Clara Kollegin 102", ((TextView) row.findViewById(R.id.name_text)).getText().toString());
        assertEquals("CK", ((TextView) row.findViewById(R.id.icon_text)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.new_message_indicator)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.new_message_indicator).getVisibility());

        // Clicking the row starts the chat with member_id as the string "102".
        list.performItemClick(row, 0, 0);
        Intent opened = shadowOf(coworkers).getNextStartedActivity();
        assertEquals("102", opened.getStringExtra("member_id"));
        MessageActivity chat = Robolectric.buildActivity(MessageActivity.class, opened).setup().get();
        ListView messages = chat.findViewById(R.id.listView);
        // Opening the chat loads two messages and marks them read, so the unread count for 102
        // drops to 0.
        StandIn.waitFor(() -> messages.getAdapter().getCount() == 2 && DataManager.getInstance().getMessageCount(102) == 0);

        ((EditText) chat.findViewById(R.id.text_message)).setText("Bin unterwegs");
        chat.findViewById(R.id.send_button).performClick();
        assertEquals(4, messages.getAdapter().getCount()); // today's date row, then the message
        // Sending stores a fourth message on the server, at index 3. to_member_id is read through
        // Number because the parsed JSON holds it as a Long.
        StandIn.waitFor(() -> StandIn.stored(server, "messages").size() == 4);
        JSONObject sent = (JSONObject) StandIn.stored(server, "messages").get(3);
        assertEquals("Bin unterwegs", sent.get("text"));
        assertEquals(102L, ((Number) sent.get("to_member_id")).longValue());

        Field sockets = StubServer.class.getDeclaredField("sockets"); // the authenticated ones
        sockets.setAccessible(true);
        // Waits until the server holds at least one authenticated socket, so the pushed message
        // has a connection to reach.
        StandIn.waitFor(() -> {
            try {
                return !((Map<?, ?>) sockets.get(server)).isEmpty();
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        kolleginWrites("Rampe 4 ist frei");
        // The pushed message arrives live as the fifth row, index 4.
        StandIn.waitFor(() -> messages.getAdapter().getCount() == 5);
        MessageItem pushed = (MessageItem) messages.getAdapter().getItem(4);
        assertEquals("Rampe 4 ist frei", pushed.getMessage().getMessage());

        // a closed chat no longer takes messages (nor stores them as another coworker's last one)
        Robolectric.buildActivity(MessageActivity.class, opened).setup().pause().stop().destroy();
        assertEquals(1, TCSocket.getIO().listeners("chatmessage_create").size());
    }

    @Test
    public void aTrackedCodeShowsItsTracking_andACodeOfSeveralShipmentsSaysSo() {
        TrackingActivity tracking = Robolectric.buildActivity(TrackingActivity.class, new Intent().putExtra("title", "Tracking")).setup().get();
        EditText input = tracking.findViewById(R.id.text_input);
        TableLayout table = tracking.findViewById(R.id.scan_list);

        // Enter in the field starts the lookup. The table then holds the code, followed by its two
        // tracking events with the newest first.
        input.setText("TCS000000105003");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        StandIn.waitFor(() -> table.getChildCount() == 3);
        assertEquals("TCS000000105003", text(table, 0));
        assertTrue(text(table, 1).endsWith(" Hamburg")); // newest first
        assertTrue(text(table, 2).endsWith(" Lüneburg"));

        input.setText("4711000007"); // a label on two shipments
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // A label on several shipments shows the toast instead. The table is left with a single
        // row, not a tracking list.
        StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Es wurden mehrere Sendungen gefunden"));
        assertEquals(1, table.getChildCount());
    }

    @Test
    public void statisticsForARangeShowTheCounts_andARowOpensItsStatusList() {
        // Same pattern as the date buttons show. inFiveHours is 5 h plus 1 min, 18,060,000 ms, and
        // aDay is 86,400,000 ms. So the expected "till" label is now plus one day, five hours and
        // one minute.
        SimpleDateFormat shown = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        long inFiveHours = 5 * 3600000L + 60000L, aDay = 24 * 3600000L;
        String before = shown.format(new Date(System.currentTimeMillis() + inFiveHours + aDay));
        StatActivity stat = Robolectric.buildActivity(StatActivity.class, new Intent().putExtra("title", "Statistik")).setup().get();
        String till = ((TextView) stat.findViewById(R.id.buttonTill)).getText().toString();
        // the hour of day (0-23), as the server reads it
        assertTrue(till.equals(before) || till.equals(shown.format(new Date(System.currentTimeMillis() + inFiveHours + aDay))));

        stat.findViewById(R.id.buttonFrom).performClick();
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at 0, so 3 is April. The button then reads 30.04.2024 with
        // the time 00:01.
        picker.updateDate(2024, 3, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TableLayout table = stat.findViewById(R.id.stat_list);
        // The range gives five rows. Row 2 starts with a count of 2 and row 4 with a count of 1.
        StandIn.waitFor(() -> table.getChildCount() == 5);
        assertEquals("30.04.2024 00:01", ((TextView) stat.findViewById(R.id.buttonFrom)).getText().toString());
        assertTrue(text(table, 2).startsWith("2x "));
        assertTrue(text(table, 4).startsWith("1x "));

        // The row with view id 4 opens the status list. It passes fromDate in the server's
        // yyyy-MM-dd HH:mm:ss form, so only the part up to the minutes is compared.
        table.findViewById(4).performClick();
        Intent opened = shadowOf(stat).getNextStartedActivity();
        assertTrue(opened.getStringExtra("fromDate").startsWith("2024-04-30 00:01:"));
        StatStatusActivity status = Robolectric.buildActivity(StatStatusActivity.class, opened).setup().get();
        TableLayout shipments = status.findViewById(R.id.statTable);
        // The status list shows two shipments, each as company, street, postcode and city on
        // separate lines, followed by a total row.
        StandIn.waitFor(() -> shipments.getChildCount() == 3);
        assertEquals("Kraus Handel\nMarktplatz 1\n21335\nLüneburg", text(shipments, 0));
        assertEquals("Muster Möbel KG\nLindenallee 3\n28195\nBremen", text(shipments, 1));
        assertEquals("Sendungen 2", text(shipments, 2));

        // a range with no statuses clears the counts of the previous one
        stat.findViewById(R.id.buttonTill).performClick();
        // Waits for a dialog other than the first picker, so the old one is not reused by mistake.
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog() != picker);
        DatePickerDialog tillPicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 gives 1 January 2020, a "till" date before the chosen "from" date. With no
        // statuses in that range, the table falls back to two rows.
        tillPicker.updateDate(2020, 0, 1);
        tillPicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> "01.01.2020 00:01".equals(((TextView) stat.findViewById(R.id.buttonTill)).getText().toString()));
        StandIn.waitFor(() -> table.getChildCount() == 2);
    }

    @Test
    public void theBrowserLoadsItsUrl() {
        // The browser must load the URL from the extra exactly as given and turn JavaScript on.
        String url = server.getUrl() + "/d3bb0f0d5c996d3f27a53dddc90be2db/PING";
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, new Intent().putExtra("url", url).putExtra("title", "Hilfe")).setup().get();
        WebView web = browser.findViewById(R.id.webView);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }
}
