/*
 * Lists every job from DataManager in the stored job order without filtering, rebuilt on each
 * resume and on each loadJobs notification from NotificationCenter. Row events come back from
 * WorkflowJobsAdapter: a tap on an accepted job and a long press both open JobDetailsActivity with
 * the shipment id, while a tap on an unaccepted job shows a toast. The navigation bar only handles
 * back; the next button gets no icon and does nothing.
 */
package com.obrotro.ui.jobs;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obrotro.R;
import com.obrotro.data.DataManager;
import com.obrotro.data.model.shipment.Shipment;
import com.obrotro.data.notifications.NotificationCenter;
import com.obrotro.data.notifications.Notifyable;
import com.obrotro.ui.base.TCActivity;
import com.obrotro.ui.navbar.api.NavigationBarButtonHandler;
import com.obrotro.ui.navbar.api.NavigationUnit;
import com.obrotro.ui.utilities.ActionStackHelper;

/**
 * The Rollkarte: every job of the local DB in the user's job order with its latest status; jobs
 * still to confirm are confirmed in their row, a tap opens a job's details.
 */
public class WorkflowRollkarteActivity extends TCActivity implements WorkflowJobsAdapter.OnJobItemClickListener, NavigationBarButtonHandler, Notifyable {

    public static class LayoutHolder {
        public LinearLayout holder;
    }

    private WorkflowJobsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workflow);

        NavigationUnit navBar = findViewById(R.id.jobs_nav);
        navBar.setButtonHandler(this);
        navBar.setTitle(getIntent().getStringExtra("title"));
        navBar.setBackButtonTitle(getIntent().getStringExtra("backButtonTitle"));
        // No icon is set for the next button, whose handler is empty.
        navBar.setNextButtonIcon(null);

        adapter = new WorkflowJobsAdapter(this, this);
        ListView list = findViewById(R.id.jobs_list);
        list.setAdapter(adapter);
        list.setEmptyView(findViewById(R.id.llZeroInbox));
        // The screen is registered here and removed only in onDestroy, so notifications also
        // rebuild the list while it is stopped.
        NotificationCenter.getInstance().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // During an unwind to the main menu, this screen finishes instead of reloading.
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
        // Cleared first, so a reload replaces the rows instead of adding duplicates.
        adapter.clear();
        for (Shipment job : DataManager.getInstance().getJobs(null, DataManager.getInstance().getJobOrder())) {
            adapter.addItem(job);
        }
    }

    /**
     * DataManager posts "loadJobs" after the jobs were reloaded from the server.
     */
    @Override
    public void notify(String notificationKey, boolean success, Object content) {
        if ("loadJobs".equals(notificationKey)) {
            // The adapter is rebuilt on the UI thread, whatever thread posts the notification.
            runOnUiThread(this::showJobs);
        }
    }

    @Override
    public void onAcceptedItemClicked(Shipment shipment) {
        onLongClick(shipment);
    }

    @Override
    public void onNotAcceptedItemClicked() {
        toast(getString(R.string.job_not_accepted));
    }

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
    }

    @Override
    public void navigationBarExtraButtonClicked() {
    }
}
