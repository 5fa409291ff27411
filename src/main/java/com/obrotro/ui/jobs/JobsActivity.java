/*
 * On every resume and on each loadJobs notification, loads all jobs from DataManager in the stored
 * job order and shows those that match the filter, with an empty view when none do. The filter
 * starts from the intent and changes through three toggle buttons that act as one exclusive
 * choice; showJobs then syncs each button's checked state to the filter. Taps and long presses
 * come back from the adapter, and the next button opens the job map. The screen registers for
 * notifications in onCreate and unregisters in onDestroy.
 */
package com.obrotro.ui.jobs;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.obrotro.R;
import com.obrotro.data.DataManager;
import com.obrotro.data.model.shipment.Shipment;
import com.obrotro.data.notifications.NotificationCenter;
import com.obrotro.data.notifications.Notifyable;
import com.obrotro.data.scan.Scan;
import com.obrotro.ui.base.TCActivity;
import com.obrotro.ui.navbar.api.NavigationBarButtonHandler;
import com.obrotro.ui.navbar.api.NavigationUnit;
import com.obrotro.ui.utilities.ActionStackHelper;

/**
 * The jobs of the local DB in the user's job order, optionally filtered to pickups, deliveries or
 * jobs still to confirm ("filter" extra or the filter buttons). A tap opens the job's details;
 * started with "pickShipment" from a scan, it links the job's shipment to the scan and closes.
 */
public class JobsActivity extends TCActivity implements JobsAdapter.OnJobItemClickListener, NavigationBarButtonHandler, Notifyable {

    public static class LayoutHolder {
        public LinearLayout holder;
    }

    /**
     * Each button's tag must be one of the filter strings, since showJobs calls equals on it and a
     * null tag would throw.
     */
    private static final int[] FILTERS = {R.id.filterNotPickedUp, R.id.filterIsPickedUp, R.id.filterConfirmation};

    private JobsAdapter adapter;
    private boolean pickShipment;
    /**
     * null for all jobs, else the tag of the filter button: "pickup", "delivery" or "confirmation".
     */
    private String filter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jobs);
        pickShipment = getIntent().getBooleanExtra("pickShipment", false);
        filter = getIntent().getStringExtra("filter");

        NavigationUnit navBar = findViewById(R.id.jobs_nav);
        navBar.setButtonHandler(this);
        navBar.setTitle(getIntent().getStringExtra("title"));
        navBar.setBackButtonTitle(getIntent().getStringExtra("backButtonTitle"));
        navBar.setNextButtonIcon(R.drawable.ic_map);

        adapter = new JobsAdapter(this, this);
        ListView list = findViewById(R.id.jobs_list);
        list.setAdapter(adapter);
        list.setEmptyView(findViewById(R.id.llZeroInbox));
        for (int id : FILTERS) {
            findViewById(id).setOnClickListener(v -> {
                // Checking a button selects its tag as the filter; unchecking it clears the filter
                // back to all jobs.
                filter = ((ToggleButton) v).isChecked() ? (String) v.getTag() : null;
                showJobs();
            });
        }
        NotificationCenter.getInstance().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While an unwind to the main menu is flagged, this screen finishes instead of reloading.
        if (ActionStackHelper.getInstance().shouldGoBackToMainMenu()) {
            finish();
            return;
        }
        showJobs();
    }

    @Override
    protected void onDestroy() {
        NotificationCenter.getInstance().unregister(this);
        super.onDestroy();
    }

    private void showJobs() {
        adapter.clear();
        for (Shipment job : DataManager.getInstance().getJobs(null, DataManager.getInstance().getJobOrder())) {
            // The status is boxed, so null is checked before comparing with 22; a job without a
            // status never passes the confirmation filter.
            boolean toConfirm = job.getStatusId() != null && job.getStatusId() == 22;
            // && binds tighter than ||, so each tag is paired with its own condition; a filter
            // other than the three strings shows nothing.
            if (filter == null || filter.equals("pickup") && !job.getIsPickedUp()
                    || filter.equals("delivery") && job.getIsPickedUp() || filter.equals("confirmation") && toConfirm) {
                adapter.addItem(job);
            }
        }
        // Unchecks the other buttons so at most one shows as active; with the filter null, all of
        // them are unchecked.
        for (int id : FILTERS) {
            ToggleButton button = findViewById(id);
            button.setChecked(button.getTag().equals(filter));
        }
    }

    /**
     * DataManager posts "loadJobs" after the jobs were reloaded from the server.
     */
    @Override
    public void notify(String notificationKey, boolean success, Object content) {
        if ("loadJobs".equals(notificationKey)) {
            // The list is rebuilt on the UI thread, whatever thread posts the notification.
            runOnUiThread(this::showJobs);
        }
    }

    @Override
    public void onAcceptedItemClicked(Shipment shipment) {
        // In pick mode, a tap links the shipment to the running scan and returns to it instead of
        // opening the details.
        if (pickShipment) {
            Scan.getInstance().addShipment(shipment);
            // the scan's lookup then goes on with it instead of asking for a shipment again
            Scan.getInstance().setShipmentIsFound(true);
            finish();
        } else {
            onLongClick(shipment);
        }
    }

    @Override
    public void onNotAcceptedItemClicked() {
        toast(getString(R.string.job_not_accepted));
    }

    /**
     * Only rows of jobs still to confirm (status 22) report a long press: their details read the
     * job and hold its confirm and reject buttons.
     */
    @Override
    public void onLongClick(Shipment shipment) {
        startActivity(new Intent(this, JobDetailsActivity.class).putExtra("shipment_id", shipment.getShipmentId()));
    }

    @Override
    public void navigationBarBackButtonClicked() {
        finish();
    }

    @Override
    public void navigationBarNextButtonClicked() {
        startActivity(new Intent(this, JobMapActivity.class));
    }

    @Override
    public void navigationBarExtraButtonClicked() {
    }
}
