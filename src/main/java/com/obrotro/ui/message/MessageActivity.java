/*
 * Shows a chat with one coworker whose member id comes from the launching intent. History is
 * fetched over HTTP in onFirstStart, and new messages arrive through a socket listener registered
 * in onCreate and removed in onDestroy. Both paths, and the send button, go through addNewMessage,
 * which appends to the list adapter and inserts date headers. Loading history, and any live
 * message from the partner that arrives between onStart and onStop, triggers messagesRead, which
 * tells the server and resets the coworker's unread count.
 */
package com.obrotro.ui.message;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.obrotro.R;
import com.obrotro.data.DataManager;
import com.obrotro.data.connection.SocketInterface;
import com.obrotro.data.connection.TCJsonAsyncClient;
import com.obrotro.data.connection.TCJsonHttpResponseHandler;
import com.obrotro.data.connection.TCSocket;
import com.obrotro.ui.base.TCActivity;
import com.obrotro.ui.navbar.api.NavigationBarButtonHandler;
import com.obrotro.ui.navbar.api.NavigationUnit;
import com.obrotro.utilities.date.TCDateHelper;
import com.obrotro.utilities.logging.TCLogger;

import io.socket.emitter.Emitter;

import java.util.Date;

import org.apache.http.Header;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class MessageActivity extends TCActivity implements NavigationBarButtonHandler, SocketInterface {

    static TextView messageBox;

    MessageListAdapter adapter;
    NavigationUnit navBar;
    /**
     * Member id of the chat partner: every request here is addressed with it, and socket messages
     * from any other member are dropped.
     */
    Integer dialogPartner = 0;

    private Coworker coworker;
    private ListView listView;
    private ProgressDialog pd = null;
    /**
     * True only between onStart and onStop; it decides whether a live message is marked read at
     * once.
     */
    private Boolean isActive = false;
    /**
     * Kept so that onDestroy can remove exactly this listener from the shared socket.
     */
    private Emitter.Listener chatListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.message);
        navBar = (NavigationUnit) this.findViewById(R.id.message_nav);
        navBar.setButtonHandler(this);

        String title = getIntent().getStringExtra("title");
        String backButtonTitle = getIntent().getStringExtra("backButtonTitle");

        // Integer.parseInt throws NumberFormatException if the member_id extra is missing or not
        // numeric, so the intent must carry it as a numeric string.
        dialogPartner = Integer.parseInt(getIntent().getStringExtra("member_id"));
        Message.setDialogPartnerId(dialogPartner);

        // May be null; each use of coworker below checks for that.
        coworker = DataManager.getInstance().getCoworker(dialogPartner);

        navBar.setTitle(title);
        navBar.setBackButtonTitle(backButtonTitle);

        listView = (ListView) findViewById(R.id.listView);

        adapter = new MessageListAdapter(this, R.layout.message_row);
        listView.setAdapter(adapter);
        socketListener();
    }

    @Override
    public void onStart() {
        super.onStart();
        isActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
    }

    public void socketListener() {
        TCSocket.getInstance();
        TCSocket.getIO().on("chatmessage_create", chatListener = new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                // The first argument's text must parse to an object with a from object and a
                // content array, and only the content array's first element is shown; the casts
                // throw ClassCastException for any other shape.
                final JSONObject message = (JSONObject) JSONValue.parse(args[0].toString());
                final JSONObject from = (JSONObject) message.get("from");

                final JSONObject newMessage = (JSONObject) (((JSONArray) message.get("content")).get(0));

                log("TCSocket message " + message);
                log("TCSocket from " + from);
                logToLocalFile(null, "TCSocket chatmessage_create");

                // Socket callbacks may arrive off the main thread, but the adapter and list view
                // may only be changed on it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The sender's member_id is compared through its string form, and
                        // dialogPartner is unboxed to int for the comparison.
                        if (Integer.parseInt(from.get("member_id").toString()) == dialogPartner) {
                            addNewMessage(new Message(newMessage, from));
                            if (isActive) {
                                messagesRead();
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A closed chat must neither show nor store later messages.
        TCSocket.getIO().off("chatmessage_create", chatListener);
    }

    @Override
    protected void onFirstStart() {

        final MessageActivity context = this;

        TCJsonAsyncClient messageClient = new TCJsonAsyncClient();
        // Fetches the whole dialog with the partner; the handler shows a spinner from the
        // request's start until it finishes.
        messageClient.get("DIALOG/" + dialogPartner.toString(), null, new TCJsonHttpResponseHandler(this) {

            @Override
            public void onStart() {
                pd = new ProgressDialog(context);
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                // A missing result, or one whose text is at most three characters long such as {}
                // or [], counts as no history, so neither messageResult nor messagesRead runs;
                // onFinish still closes the spinner.
                if (json.get("result") == null || json.get("result").toString().length() <= 3)
                    return;

                TCLogger.logd(this, "messages: " + json);
                messageResult((JSONObject) json.get("result"));
            }

            @Override
            public void onFinish() {
                pd.dismiss();
                pd.hide();
            }
        });
    }

    /**
     * Adds each entry of the messages array in order, then marks the dialog read once; a result
     * without that array does neither.
     */
    public void messageResult(JSONObject json) {
        JSONArray messages = (JSONArray) json.get("messages");
        if (messages == null)
            return;

        for (int i = 0; i < messages.size(); i++) {
            JSONObject thisMessage = (JSONObject) messages.get(i);

            log("message" + thisMessage);

            addNewMessage(new Message(thisMessage));
        }
        messagesRead();
    }

    public void messagesRead() {
        TCJsonAsyncClient messageRead = new TCJsonAsyncClient();
        RequestParams rp = new RequestParams();
        rp.put("from_member_id", dialogPartner.toString());

        // No onFailure is overridden here; on success only the coworker's local unread count is
        // reset, and only when the coworker is known.
        messageRead.put("MESSAGES/READ", rp, new TCJsonHttpResponseHandler(null) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (coworker != null)
                    DataManager.getInstance().resetMessageCount(coworker.getMemberId());
            }
        });
    }

    public void sendButtonClicked(View v) {
        TextView messageText = (TextView) findViewById(R.id.text_message);
        String text = messageText.getText().toString();
        if (text.isEmpty())
            return;

        // The message is shown at once with the current time, independent of the request below.
        addNewMessage(new Message(text, 0, TCDateHelper.getTimeStringNoZZZ(new Date())));

        TCJsonAsyncClient sm = new TCJsonAsyncClient();

        RequestParams rp = new RequestParams();
        rp.put("to_member_id", dialogPartner.toString());
        // The text is read from the field again, so the field must not be cleared before this
        // line.
        rp.put("text", messageText.getText().toString());

        sm.post("MESSAGE", rp, new TCJsonHttpResponseHandler(null) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            }
        });
        messageText.setText("");
    }

    /**
     * Appends m, first adding a date header when the last item is a message from another day; an
     * empty list or a header as the last item gets no header. For example, with three items and
     * the last one a Monday message, a Tuesday message puts a header at index 3 and itself at 4,
     * selects 4 and persists itself. The last item is always the message just added, so the
     * persist step never reads a header.
     */
    void addNewMessage(Message m) {
        MessageItem lastItem = null;
        if (adapter.getCount() > 0)
            lastItem = adapter.getItem(adapter.getCount() - 1);

        if (lastItem != null && lastItem.getViewType() == MessageItem.VIEW_TYPE_MESSAGE && !m.sameDay(lastItem.getMessage()))
            adapter.add(new MessageItem(m.getShortDateString()));

        adapter.add(new MessageItem(m));
        adapter.notifyDataSetChanged();
        listView.setSelection(adapter.getCount() - 1);

        Message.persistLastMessage(adapter.getItem(adapter.getCount() - 1).getMessage());
    }


    @Override
    public void onBackPressed() {
        // Resets the unread count and finishes without calling super.onBackPressed.
        if (coworker != null)
            DataManager.getInstance().resetMessageCount(coworker.getMemberId());
        finish();
    }

    @Override
    public void navigationBarBackButtonClicked() {
        onBackPressed();
    }

    @Override
    public void navigationBarNextButtonClicked() {
    }

    @Override
    public void navigationBarExtraButtonClicked() {
    }
}
