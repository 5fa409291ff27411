/*
 * Lists the shipments that have one status within a date range, both received as intent extras
 * from StatActivity. onCreate reads the extras and decides from the status id whether sender or
 * recipient fields are shown. onFirstStart requests SHIPMENTS/TRACEDETAILS/WITHUSERSTATUS for
 * them, and getStat appends one address row per shipment plus a row with the total.
 */
package com.obrotro.ui.stat;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obrotro.R;
import com.obrotro.data.connection.TCJsonAsyncClient;
import com.obrotro.data.connection.TCJsonHttpResponseHandler;
import com.obrotro.ui.base.TCActivity;
import com.obrotro.ui.navbar.api.NavigationBarButtonHandler;
import com.obrotro.ui.navbar.api.NavigationUnit;

import org.apache.http.Header;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class StatStatusActivity extends TCActivity implements NavigationBarButtonHandler {
    NavigationUnit navBar;
    private String title = new String();
    private String fromDate;
    private String tillDate;
    private String statusId = "";
    /**
     * Prefix of the address keys read from each shipment, either sender_ or recipient_.
     */
    private String sKey = "sender_";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stat_statuslist);

        navBar = (NavigationUnit) findViewById(R.id.stat_status_nav);
        navBar.setButtonHandler(this);

        this.title = getIntent().getStringExtra("title");
        String buttonBackTitle = getIntent().getStringExtra("backButtonTitle");

        navBar.setTitle(this.title);
        navBar.setBackButtonTitle(buttonBackTitle);

        statusId = getIntent().getStringExtra("status_id");
        // A missing or non-numeric status_id extra makes parseInt throw here.
        Integer statusIdInt = Integer.parseInt(statusId);

        // Status ids 4 and 14 show sender addresses and all others show recipient addresses; for
        // id 4 the company is read from sender_company.
        if(statusIdInt == 4 || statusIdInt == 14){
            sKey = "sender_";
        }
        else {
            sKey = "recipient_";
        }

        fromDate = getIntent().getStringExtra("fromDate");
        tillDate = getIntent().getStringExtra("tillDate");
    }

    @Override
    protected void onFirstStart() {
        TCJsonAsyncClient client = new TCJsonAsyncClient();

        // The dates are used as passed in, already formatted yyyy-MM-dd HH:mm:ss by StatActivity;
        // unless both are present, the path carries only the status id.
        String url = "SHIPMENTS/TRACEDETAILS/WITHUSERSTATUS/" + statusId;
        if(this.fromDate != null && this.tillDate != null) {
            url += "/FROM/" + this.fromDate + "/TILL/" +  this.tillDate;
        }

        // The space in each date is sent as %20; the log and the request use the same string.
        log("url: " + url.replace(" ", "%20"));

        final StatStatusActivity context = this;
        client.get(url.replace(" ", "%20"), null, new TCJsonHttpResponseHandler(this) {
            @Override
            public void onStart() {
                pd = new ProgressDialog(context);
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if(response == null) {
                    return;
                }

                getStat((JSONObject)response.get("result"));
            }

            @Override
            public void onFinish(){
                // Only hides the spinner that was opened in onStart.
                pd.hide();
            }
        });
    }

    /**
     * Appends one row per shipment showing company, street, zip code and city read under sKey,
     * then a row with the count. Rows are added after whatever the table already holds. An empty
     * array adds nothing, not even the count row.
     */
    public void getStat (JSONObject json){
        final TableLayout tbl = (TableLayout) findViewById(R.id.statTable);
        final JSONArray shipments = (JSONArray) json.get("shipments");
        final StatStatusActivity currentActivity = this;

        Thread thread = new Thread() {

            @Override
            public void run() {
                try {
                    // After a 100 ms pause the rows are built on the UI thread; an interruption
                    // skips them.
                    sleep(100);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Counts every item, including those whose row fails below; 5 items
                            // with one lacking its city give 4 rows and a total of 5.
                            int counter = 0;

                            for (int i = 0; i < shipments.size(); i++) {
                                JSONObject item = (JSONObject) shipments.get(i);

                                final TableRow tr = new TableRow(currentActivity);
                                tr.setPadding(10, 10, 10, 10);

                                final TextView v = new TextView(currentActivity);

                                try {
                                    // A missing key makes toString throw; the catch drops that
                                    // item's row, and processing continues with the next item.
                                    v.setText(item.get(sKey + "company").toString() + "\n" +
                                        item.get(sKey + "address_street").toString() + "\n" +
                                        item.get(sKey + "address_zipcode").toString() + "\n" +
                                        item.get(sKey + "address_city").toString()
                                    );
                                    v.setTextColor(Color.BLACK);
                                    v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                    tr.addView(v);
                                    tr.addView(hr());

                                    TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
                                            TableLayout.LayoutParams.MATCH_PARENT,
                                            TableLayout.LayoutParams.WRAP_CONTENT
                                    );

                                    tbl.addView(tr, layoutParams);
                                } catch (Exception E) {
                                    E.printStackTrace();
                                }

                                counter++;
                            }

                            // Closing row with the count, for example "Sendungen 3" for three
                            // items.
                            final TableRow tr = new TableRow(currentActivity);
                            tr.setPadding(10, 10, 10, 10);

                            final TextView v = new TextView(currentActivity);
                            v.setText("Sendungen " + counter);
                            v.setTextColor(Color.BLACK);
                            v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            tr.addView(v);

                            TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
                                    TableLayout.LayoutParams.MATCH_PARENT,
                                    TableLayout.LayoutParams.WRAP_CONTENT
                            );

                            tbl.addView(tr, layoutParams);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        if(shipments.size() > 0){
            thread.start();
        }
    }

// ---------------------------------------------------------------------------------------------------------------------------------- NAVIGATION EVENTS
    @Override public void navigationBarBackButtonClicked()  {
        // Back in the navigation bar closes this screen; next and extra have no action here.
        this.finish();
    }
    @Override public void navigationBarNextButtonClicked()  {  }
    @Override public void navigationBarExtraButtonClicked() {  }
}
