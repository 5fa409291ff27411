/*
 * Backs the workflow job list with the same model as the other job adapter: shipments and section
 * texts indexed by position, plus a set that marks header positions. getView branches on the view
 * type. Header rows get only their section text. Job rows get null-checked field binding, text
 * color based on acceptance, tap and long-press routing, and, for status 22, a confirm button that
 * sends a JOBS/ASSIGN request. Each job row then goes through showSimpleStatusDisplay, which shows
 * the latest status label and time and tints the background only for a fixed set of status ids.
 */
package com.obrotro.ui.jobs;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.obrotro.R;
import com.obrotro.data.DataManager;
import com.obrotro.data.connection.TCJsonAsyncClient;
import com.obrotro.data.connection.TCJsonHttpResponseHandler;
import com.obrotro.data.model.language.L;
import com.obrotro.data.model.shipment.Shipment;
import com.obrotro.data.model.tcdatetime.TCDatetime;
import com.obrotro.utilities.date.TCDateHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TreeSet;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.simple.JSONObject;

public class WorkflowJobsAdapter extends BaseAdapter implements ListAdapter {

    /**
     * The callbacks match the other job adapter's interface. getView chooses among them from the
     * accepted value and the CTDI disabled flags.
     */
    public interface OnJobItemClickListener {
        void onNotAcceptedItemClicked();
        void onAcceptedItemClicked(Shipment shipment);
        void onLongClick(Shipment shipment);
    }

    private final OnJobItemClickListener onJobItemClickListener;
    private final Context context;

    /**
     * Every position holds a shipment, including header positions, so the lookup at the start of
     * getView works for every row.
     */
    private final ArrayList<Shipment> mData = new ArrayList<>();
    /**
     * Kept index-aligned with mData. It holds an empty string for job rows and the header text for
     * header rows.
     */
    private final ArrayList<String> sData = new ArrayList<>();

    /**
     * Header positions. getItemViewType reads this set to choose between the two layouts.
     */
    private final TreeSet<Integer> mSeparatorsSet = new TreeSet<>();

    private final LayoutInflater mInflater;

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    /**
     * The count of two lets ListView pool recycled rows by type, so a convertView always matches
     * the type of the row being bound.
     */
    private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

    public WorkflowJobsAdapter(Context context, OnJobItemClickListener onJobItemClickListener) {
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.onJobItemClickListener = onJobItemClickListener;
    }

    public void addItem(final Shipment job) {
        mData.add(job);
        sData.add("");
        notifyDataSetChanged();
    }

    public void addSeparatorItem(final Shipment job, String text) {
        mData.add(job);
        sData.add(text);
        // save separator position
        mSeparatorsSet.add(mData.size() - 1);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Shipment getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        WorkflowRollkarteActivity.LayoutHolder holder;
        int type = getItemViewType(position);

        final Shipment shipment = mData.get(position);

        // A new row inflates workflow_job or section_view and stores its holder on the tag. The
        // cast requires the root of both layouts to be a LinearLayout.
        if (convertView == null) {
            holder = new WorkflowRollkarteActivity.LayoutHolder();

            switch (type) {
                case TYPE_ITEM:
                    convertView = mInflater.inflate(R.layout.workflow_job, null);
                    break;
                case TYPE_SEPARATOR:
                    convertView = mInflater.inflate(R.layout.section_view, null);
                    break;
            }

            holder.holder = (LinearLayout) convertView;
            convertView.setTag(holder);

        } else {
            holder = (WorkflowRollkarteActivity.LayoutHolder) convertView.getTag();
        }

        // Unlike the other job adapter, this one picks the binding path from the view type, so
        // header rows never touch the job fields.
        switch (type) {
            case TYPE_ITEM:
                // Handle job data
                Button b = (holder.holder.findViewById(R.id.confirmJobInList));
                if (b != null) {
                    b.setText(L.get("tcl_confirm"));
                    b.setVisibility(View.GONE); // a recycled row may still show it; status 22 shows it again
                }

                final Integer accepted = shipment.getAccepted();

                TextView tvShipmentName = (holder.holder.findViewById(R.id.shipment_name));
                // Every view lookup below is null-checked, so a layout without one of these ids
                // just leaves that field unset.
                if (tvShipmentName != null) {
                    tvShipmentName.setText(shipment.getCompanyOrNameForTracer());
                }

                TextView tvShipmentStreet = (convertView.findViewById(R.id.shipment_street));
                if (tvShipmentStreet != null) {
                    tvShipmentStreet.setText(shipment.getStreetForTracer());
                }

                TextView tvShipmentPosition = (convertView.findViewById(R.id.shipment_city));
                if (tvShipmentPosition != null) {
                    tvShipmentPosition.setText(shipment.getCityForTracer());
                }

                TextView tvShipmentAppointment = (convertView.findViewById(R.id.shipment_appointment));
                if (tvShipmentAppointment != null) {
                    if (shipment.getAppointmentString().length() > 0) {
                        tvShipmentAppointment.setText(shipment.getShortAppointmentString());
                        tvShipmentAppointment.setVisibility(View.VISIBLE);
                    } else {
                        tvShipmentAppointment.setText("");
                        tvShipmentAppointment.setVisibility(View.GONE);
                    }
                }

                TextView tvShortInfo = (convertView.findViewById(R.id.shipment_short_info));
                if (tvShortInfo != null) {
                    if (shipment.getShortInfo().length() > 0) {
                        tvShortInfo.setText(shipment.getShortInfo());
                        tvShortInfo.setVisibility(View.VISIBLE);
                    } else {
                        tvShortInfo.setText("");
                        tvShortInfo.setVisibility(View.GONE);
                    }
                }

                TextView tvShipmentReference = (convertView.findViewById(R.id.shipment_reference));
                if (tvShipmentReference != null) {
                    // The reference gets a "#" prefix, for example a reference of 1234 shows as
                    // "#1234".
                    tvShipmentReference.setText("#" + shipment.getShipmentReference());
                }

                int textColor;
                // The text stays black only when accepted is positive and neither CTDI disabled
                // flag is set. All other cases are grey.
                if (accepted > 0 && !shipment.isCTDIJobPickupAndDisabled() && !shipment.isCTDIJobDeliveryAndDisabled()) {
                    textColor = Color.BLACK;
                } else {
                    textColor = Color.GRAY;
                }
                
                // Set text colors safely
                if (tvShipmentName != null) tvShipmentName.setTextColor(textColor);
                if (tvShipmentStreet != null) tvShipmentStreet.setTextColor(textColor);
                if (tvShipmentPosition != null) tvShipmentPosition.setTextColor(textColor);
                if (tvShipmentReference != null) tvShipmentReference.setTextColor(textColor);
                if (tvShipmentAppointment != null) tvShipmentAppointment.setTextColor(textColor);
                if (tvShortInfo != null) tvShortInfo.setTextColor(textColor);

                // Only an accepted value of exactly zero calls onNotAcceptedItemClicked. Any other
                // value, including negative values and accepted rows that are disabled, calls
                // onAcceptedItemClicked.
                convertView.setOnClickListener(v -> {
                    if (accepted > 0 && !shipment.isCTDIJobPickupAndDisabled() && !shipment.isCTDIJobDeliveryAndDisabled()) {
                        WorkflowJobsAdapter.this.onJobItemClickListener.onAcceptedItemClicked(shipment);
                    } else if (accepted == 0) {
                        WorkflowJobsAdapter.this.onJobItemClickListener.onNotAcceptedItemClicked();
                    } else {
                        WorkflowJobsAdapter.this.onJobItemClickListener.onAcceptedItemClicked(shipment);
                    }
                });

                Integer statusId = shipment.getStatusId();
                convertView.setOnLongClickListener(null); // a recycled row may still hold the previous row's listener

                // Status 22 is the only case that adds the long press and shows the confirm
                // button. The button stays hidden from the reset above for every other status.
                if (statusId != null && statusId == 22) {
                    // Show confirm button
                    convertView.setOnLongClickListener(view -> {
                        WorkflowJobsAdapter.this.onJobItemClickListener.onLongClick(shipment);
                        // Returning false leaves the long press unconsumed.
                        return false;
                    });

                    // The body combines the shipment JSON and the client time, taken when the row
                    // is bound. Every press on this row therefore sends the same snapshot.
                    TCJsonAsyncClient client = new TCJsonAsyncClient();
                    JSONObject postObject = new JSONObject();
                    postObject.put("shipment", shipment.toJson());
                    TCDatetime datetime = TCDatetime.getInstance();
                    Date myDate = datetime.getDate();
                    String clientDatetime = TCDateHelper.getTimeString(myDate);
                    postObject.put("client_datetime", clientDatetime);

                    StringEntity entity = new StringEntity(postObject.toJSONString(), "UTF-8");
                    entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

                    if (b != null) {
                        b.setVisibility(View.VISIBLE);
                        // The PUT goes to JOBS/ASSIGN. On success the jobs are reloaded in the
                        // background.
                        b.setOnClickListener(v -> client.put("JOBS/ASSIGN", entity, new TCJsonHttpResponseHandler(context) {
                            @Override
                            public void onStart() {
                                // pd is a field of the response handler. It is opened when the
                                // request starts and closed in onFinish.
                                pd = new ProgressDialog(WorkflowJobsAdapter.this.context);
                                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                pd.show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                                DataManager.getInstance().loadJobsInBackGround();
                            }

                            @Override
                            public void onFinish() {
                                pd.dismiss();
                                pd.hide();
                            }
                        }));
                    }
                }
                // Show latest status
                showSimpleStatusDisplay(shipment, convertView);
                break;

            case TYPE_SEPARATOR:
                // Handle section header
                TextView sectionText = (holder.holder.findViewById(R.id.listTextView));
                if (sectionText != null) {
                    // The header text is the sData entry at this row's position.
                    sectionText.setText(sData.get(position));
                } else {
                    Log.e("WorkflowJobsAdapter", "ERROR: listTextView not found in section layout!");
                }
                break;

            default:
                // Unknown view type - should never happen
                android.util.Log.e("WorkflowJobsAdapter", "Unknown view type: " + type);
                break;
        }

        return convertView;
    }

    /**
     * Applies the same color to each given view in turn.
     */
    private void setTextColorForViews(int color, TextView... textViews){
        for (TextView textView : textViews) {
            textView.setTextColor(color);
        }
    }

    /**
     * Clears both parallel lists and the header set together, so positions stay aligned for the
     * next fill.
     */
    public void clear() {
        mData.clear();
        sData.clear();
        mSeparatorsSet.clear();
        notifyDataSetChanged();
    }

    /**
     * Simplified status display - shows green when a displayable status is available
     */
    private void showSimpleStatusDisplay(Shipment shipment, View convertView) {
        // Get background elements
        LinearLayout llItemBackground = convertView.findViewById(R.id.llItemBackground);
        
        // Get status display elements
        LinearLayout latestStatusContainer = convertView.findViewById(R.id.latest_status_container);
        // All three of these views must exist, or the method returns without changing the row. The
        // background view is optional.
        TextView statusText = convertView.findViewById(R.id.status_text);
        TextView statusTimestamp = convertView.findViewById(R.id.status_timestamp);
        
        if (latestStatusContainer == null || statusText == null || statusTimestamp == null) {
            return; // Status display elements not found
        }
        
        // Get status information
        Integer statusId = shipment.getStatusId();
        // The label is computed before the check below, but it is shown only for the allowed
        // statuses.
        String latestStatusName = getStatusTranslation(statusId);
        String updateDatetime = shipment.getUpdateDatetime();
        
        // Show status only for specific status types - no default status fallback
        if (statusId != null && statusId > 0 && hasValidStatus(statusId)) {
            // Set up latest status display
            statusText.setText(latestStatusName);
            statusTimestamp.setText(formatUpdateDatetime(updateDatetime));
            
            latestStatusContainer.setVisibility(View.VISIBLE);
            
            // Background is always green when status is displayed
            if (llItemBackground != null) {
                // The tint is set on llItemBackground inside the row, not on the row view itself.
                llItemBackground.setBackgroundColor(context.getResources().getColor(R.color.success));
            }
        } else {
            // No status available - hide status display and use transparent background
            latestStatusContainer.setVisibility(View.GONE);
            
            // Transparent background - no color for shipments without status
            if (llItemBackground != null) {
                llItemBackground.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            }
        }
    }
    
    /**
     * Checks if status is one of the allowed statuses to display
     */
    private boolean hasValidStatus(Integer statusId) {
        // Callers check for null first, because comparing a null Integer here would throw on
        // unboxing.
        return statusId == 4 || statusId == 6 || statusId == 33 || statusId == 34;
    }
    
    /**
     * Gets translated status name for display
     */
    private String getStatusTranslation(Integer statusId) {
        // A null id gets the unknown label, the four allowed ids get their own labels, and every
        // other id gets the generic label.
        if (statusId == null) {
            return context.getString(R.string.status_unknown);
        }
        
        switch (statusId) {
            case 4: // Picked up
                return context.getString(R.string.status_picked_up);
            case 6: // Delivered
                return context.getString(R.string.status_delivered);
            case 33: // Empties exchanged
                return context.getString(R.string.status_empties_exchanged);
            case 34: // No empties exchanged
                return context.getString(R.string.status_no_empties_exchanged);
            default:
                // Any other status shows the generic status
                return context.getString(R.string.status_generic);
        }
    }
    
    /**
     * Formats update_datetime from "yyyy-MM-dd HH:mm:ss" to "Heute, HH:mm" for today's entries
     * or "dd.MM, HH:mm" for other days
     */
    private String formatUpdateDatetime(String updateDatetime) {
        // A null or empty value yields an empty timestamp.
        if (updateDatetime == null || updateDatetime.isEmpty()) {
            return "";
        }
        
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // SimpleDateFormat.parse reads from the start of the string, so text after the seconds
            // is ignored.
            Date date = inputFormat.parse(updateDatetime);
            
            // Check if it's today
            SimpleDateFormat todayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // Both days are formatted as year-month-day strings, so the comparison checks only the
            // calendar day in the default time zone.
            String todayString = todayFormat.format(new Date());
            String dateString = todayFormat.format(date);
            
            if (todayString.equals(dateString)) {
                // Today: show only the time
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                // For example, a time of 14:30 today becomes "Heute, 14:30".
                return "Heute, " + timeFormat.format(date);
            } else {
                // Format: "27.12, 14:30"
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd.MM, HH:mm", Locale.getDefault());
                return outputFormat.format(date);
            }
        } catch (ParseException e) {
            android.util.Log.e("WorkflowJobsAdapter", "Error parsing update_datetime: " + updateDatetime);
            // A value that cannot be parsed is shown exactly as received.
            return updateDatetime; // Fallback to original format
        }
    }

}
