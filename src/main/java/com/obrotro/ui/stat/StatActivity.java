/*
 * Lets the user pick a date range with two buttons and shows, for that range, how many shipments
 * the server counts per status, each status as a tappable table row. A button click copies its
 * bound's day, month and year into mDay, mMonth and mYear and sets isFromDate. openDateDialog
 * hands those values to a DatePickerDialogFragment, and mHandler writes the picked date back into
 * fromDate or tillDate. onCreate and every accepted pick end in updateDisplay, which relabels the
 * buttons and requests SHIPMENTS/COUNTSTATUS for the range; getStat then rebuilds the rows.
 * Tapping a row opens StatStatusActivity with that status id and the same range.
 */
package com.obrotro.ui.stat;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.obrotro.R;
import com.obrotro.data.connection.TCJsonAsyncClient;
import com.obrotro.data.connection.TCJsonHttpResponseHandler;
import com.obrotro.ui.base.TCFragmentActivity;
import com.obrotro.ui.navbar.api.NavigationBarButtonHandler;
import com.obrotro.ui.navbar.api.NavigationUnit;
import com.obrotro.utilities.alert.DatePickerDialogFragment;
import com.obrotro.utilities.listener.TCButtonOnClickListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class StatActivity extends TCFragmentActivity implements NavigationBarButtonHandler {
    NavigationUnit navBar;
    private String title = new String();
    private Button fromDateButton;
    private Button tillDateButton;
    /**
     * Lower and upper bound of the range; they are shown on the buttons with df and sent to the
     * server formatted with dfSql.
     */
    private Date fromDate;
    private Date tillDate;
    private SimpleDateFormat df;
    private SimpleDateFormat dfSql;
    /**
     * Day, month and year handed to and returned from the picker; mMonth is zero-based, as
     * Calendar.MONTH is.
     */
    int mDay, mMonth, mYear;
    /**
     * Chooses which bound mHandler overwrites: true after a click on the from button, false after
     * a click on the till button.
     */
    private Boolean isFromDate;
    private String dateFormat = "dd.MM.yyyy HH:mm";
    private String sqlDateFormat = "yyyy-MM-dd HH:mm:ss";

    /**
     * Receives the date picked in DatePickerDialogFragment and stores it in whichever bound
     * isFromDate selects. isFromDate is set by the button click before the dialog opens. A cancelled
     * picker changes nothing.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DatePickerDialogFragment.CANCELED) return;
            Bundle data = msg.getData();

            mDay = data.getInt("set_day");
            mMonth = data.getInt("set_month");
            mYear = data.getInt("set_year");

            Calendar cal = Calendar.getInstance();
            // Calendar months are zero-based, matching the picker values. The time becomes 00:01,
            // while seconds and milliseconds keep the values of the current instant taken by
            // getInstance.
            cal.set(mYear, mMonth, mDay, 0, 1);

            if(isFromDate) {
                fromDate = cal.getTime();
            }
            else {
                tillDate = cal.getTime();
            }

            // Each accepted pick starts a new request for the changed range.
            updateDisplay();
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stat);

        navBar = (NavigationUnit) findViewById(R.id.stat_nav);
        navBar.setButtonHandler(this);

        this.title = getIntent().getStringExtra("title");
        String buttonBackTitle = getIntent().getStringExtra("backButtonTitle");

        navBar.setTitle(this.title);
        navBar.setBackButtonTitle(buttonBackTitle);

        this.fromDateButton = (Button) findViewById(R.id.buttonFrom);
        this.tillDateButton = (Button) findViewById(R.id.buttonTill);


        Calendar cal = Calendar.getInstance();
        // Current time plus 5 hours and 1 minute in milliseconds: 5*60*60*1000 = 18,000,000, plus
        // 60,000, gives 18,060,000 ms.
        Long milSeconds = cal.getTime().getTime() + 5 * 60 * 60 * 1000 + (new Long(1) * 60 * 1000);

        // Seeds the picker fields with today; the button listeners overwrite them with the bound
        // being edited before the dialog opens.
        this.mYear = cal.get(Calendar.YEAR);
        this.mMonth = cal.get(Calendar.MONTH);
        this.mDay = cal.get(Calendar.DAY_OF_MONTH);

        this.fromDate = new Date(milSeconds.longValue());
        this.tillDate = new Date(milSeconds.longValue() + 86400000); // + 1 Tag

        df = new SimpleDateFormat(this.dateFormat);
        this.dfSql = new SimpleDateFormat(this.sqlDateFormat);


        // One Calendar, shared by both listeners, that only splits the stored Date into year,
        // month and day.
        final Calendar c = Calendar.getInstance();
        this.fromDateButton.setOnClickListener(new TCButtonOnClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);

                isFromDate = true;
                c.setTime(StatActivity.this.fromDate);

                StatActivity.this.mYear = c.get(Calendar.YEAR);
                StatActivity.this.mMonth = c.get(Calendar.MONTH);
                StatActivity.this.mDay = c.get(Calendar.DAY_OF_MONTH);

                openDateDialog();
            }
        });
        this.tillDateButton.setOnClickListener(new TCButtonOnClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);

                isFromDate = false;
                c.setTime(StatActivity.this.tillDate);

                StatActivity.this.mYear = c.get(Calendar.YEAR);
                StatActivity.this.mMonth = c.get(Calendar.MONTH);
                StatActivity.this.mDay = c.get(Calendar.DAY_OF_MONTH);

                openDateDialog();
            }
        });

        updateDisplay();
    }

    /**
     * Opens the date picker preset with mDay, mMonth and mYear, so callers set those first. The
     * picked values come back in mHandler under the same set_day, set_month and set_year keys.
     */
    public void openDateDialog() {
        Bundle bundle = new Bundle();
        bundle.putInt("set_day", this.mDay);
        bundle.putInt("set_month", this.mMonth);
        bundle.putInt("set_year", this.mYear);

        DatePickerDialogFragment dp = new DatePickerDialogFragment(this.mHandler);
        dp.setArguments(bundle);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(dp, "date_picker");
        ft.commit();
    }

    /** Shows the selected dates and loads the status counts for that range */
    private void updateDisplay() {
        this.fromDateButton.setText(df.format(this.fromDate));
        this.tillDateButton.setText(df.format(this.tillDate));


        // A new client is created for every call, so each range change issues its own request.
        TCJsonAsyncClient client = new TCJsonAsyncClient();


        String url = "SHIPMENTS/COUNTSTATUS";
        if(dfSql.format(fromDate) != null && dfSql.format(tillDate) != null) {
            // Example of the resulting path: SHIPMENTS/COUNTSTATUS/FROM/yyyy-MM-dd
            // HH:mm:ss/TILL/yyyy-MM-dd HH:mm:ss, with both dates formatted that way.
            url += "/FROM/" + dfSql.format(fromDate) + "/TILL/" +  dfSql.format(tillDate);
        }


        final StatActivity context = this;
        // Both formatted dates contain a space between the date part and the time part, which is
        // sent as %20 in the path.
        client.get(url.replace(" ", "%20"), null, new TCJsonHttpResponseHandler(this) {
            @Override
            public void onStart() {
                // The spinner shown when the request starts is closed in onFinish.
                pd = new ProgressDialog(context);
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if(response == null) {
                    return;
                }

                // The counts are read from the shipments array of this result object in getStat.
                getStat((JSONObject)response.get("result"));
            }

            @Override
            public void onFinish(){
                pd.dismiss();
                pd.hide();
            }
        });
    }

    /**
     * Rebuilds the status rows from json's shipments array, in which each item needs counter,
     * translation and status_id. Returns without touching the table when the array is missing. The
     * table work is posted to the UI thread from a background thread after a 400 ms pause.
     */
    public void getStat (JSONObject json){
        final TableLayout tbl = (TableLayout) findViewById(R.id.stat_list);
        final JSONArray statusCounts = (JSONArray) json.get("shipments");

        if(statusCounts == null){
            return;
        }

        final StatActivity currentActivity = this;
        Thread thread = new Thread() {

            @Override
            public void run() {

                try {
                    // If the thread is interrupted during the pause, the table is left unchanged.
                    sleep(400);

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run()
                        {
                            // Maps each status id to its item, so a row's click listener can find
                            // its data from the view id. A duplicated status_id keeps only the
                            // later item, and both rows then open that one.
                            Map<Integer, JSONObject> stati = new HashMap<Integer, JSONObject>();
                            // Keeps the first two children of the table and removes all the
                            // others; with 7 children, 5 are removed starting at index 2.
                            tbl.removeViewsInLayout(2, tbl.getChildCount()-2);

                            // New rows are inserted from index 2 on, directly after the kept
                            // children, in the array's order.
                            int row = 2;

                            for(int i = 0; i < statusCounts.size(); i++)
                            {
                                JSONObject item = (JSONObject)statusCounts.get(i);

                                // INIT ROW
                                final TableRow tr = new TableRow(currentActivity);
                                tr.setPadding(10, 10, 10, 10);

                                final TextView v = new TextView(currentActivity);
                                // A counter of 3 with translation T shows as "3x T".
                                v.setText(item.get("counter").toString() + "x " + item.get("translation").toString());
                                v.setTextColor(Color.BLACK);
                                v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                                tr.addView(v);

                                // status_id must parse as an int, or NumberFormatException stops
                                // the runnable part way. The parsed value also becomes the row's
                                // view id, which the click listener uses to look up the item in
                                // stati.
                                int id = Integer.parseInt(item.get("status_id").toString());
                                tr.setId(id);
                                stati.put(id, item);

                                tr.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        Intent intent = new Intent(getBaseContext(), StatStatusActivity.class);
                                        intent.putExtra("backButtonTitle", StatActivity.this.title);
                                        intent.putExtra("title", stati.get(v.getId()).get("translation").toString());
                                        intent.putExtra("status_id", stati.get(v.getId()).get("status_id").toString());
                                        // The dates are read when the row is tapped and passed as
                                        // dfSql strings, because StatStatusActivity inserts them
                                        // unchanged into its request path.
                                        intent.putExtra("fromDate", StatActivity.this.dfSql.format(StatActivity.this.fromDate));
                                        intent.putExtra("tillDate", StatActivity.this.dfSql.format(StatActivity.this.tillDate));

                                        startActivity(intent);
                                    }
                                });

                                TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
                                        TableLayout.LayoutParams.MATCH_PARENT,
                                        TableLayout.LayoutParams.WRAP_CONTENT
                                );

                                tbl.addView(tr, row++, layoutParams);
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        if(statusCounts == null){
            return;
        }
        // Also for an empty list, so the rows of the previous range are removed.
        thread.start();
    }

// ---------------------------------------------------------------------------------------------------------------------------------- NAVIGATION EVENTS
    @Override public void navigationBarBackButtonClicked()  {
        // Back in the navigation bar closes this screen; next and extra have no action here.
        this.finish();
    }
    @Override public void navigationBarNextButtonClicked()  {  }
    @Override public void navigationBarExtraButtonClicked() {  }
}
