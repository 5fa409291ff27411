/*
 * Feeds a ListView with shipment rows and section-header rows that are stored in two parallel
 * lists, where a set of positions marks which entries are drawn as headers. Callers add entries
 * with addItem or addSeparatorItem and reset them with clear, and each of these tells the list to
 * redraw. getView inflates or reuses a row, fills in the job fields, colors the row by acceptance
 * and status, and sends taps, long presses and the confirm button to the listener or to a
 * JOBS/ASSIGN request. Header text is written only when filling in the job fields throws.
 */
package com.obrotro.ui.jobs;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeSet;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.simple.JSONObject;

public class JobsAdapter extends BaseAdapter implements ListAdapter {

    /**
     * Callbacks supplied by the host. getView picks which click method runs from the shipment's
     * accepted value and its two CTDI disabled flags.
     */
    public interface OnJobItemClickListener {
        void onNotAcceptedItemClicked();
        void onAcceptedItemClicked(Shipment shipment);
        void onLongClick(Shipment shipment);
    }

    private final OnJobItemClickListener onJobItemClickListener;
    private final Context context;

    /**
     * Holds one shipment per position. Header rows also hold a shipment, so getItem and getView's
     * lookup work at every position.
     */
    private final ArrayList<Shipment> mData = new ArrayList<>();
    /**
     * Holds the section text for each position, index-aligned with mData. addItem stores an empty
     * string here and addSeparatorItem stores the header text.
     */
    private final ArrayList<String> sData = new ArrayList<>();

    /**
     * Positions of header rows, checked by getItemViewType. clear empties it together with both
     * lists so that positions stay aligned.
     */
    private final TreeSet<Integer> mSeparatorsSet = new TreeSet<>();

    private final LayoutInflater mInflater;

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    /**
     * Two view types make ListView keep a separate recycle pool for each type, so a reused
     * convertView has the same layout as the row being bound.
     */
    private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

    public JobsAdapter(Context context, OnJobItemClickListener onJobItemClickListener) {
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.onJobItemClickListener = onJobItemClickListener;
    }

    public void addItem(final Shipment job) {
        mData.add(job);
        sData.add("");
        notifyDataSetChanged();
    }

    /**
     * The new entry's index is the size minus one after the add. For example, a third entry gets
     * position 2, and that position is recorded as a header.
     */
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
        // The position also serves as the id, so ids change when the list is cleared and refilled.
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        JobsActivity.LayoutHolder holder;
        int type = getItemViewType(position);

        final Shipment shipment = mData.get(position);

        // A new row inflates the layout for its type and caches a holder on its tag. The cast
        // requires the root of both layouts to be a LinearLayout.
        if (convertView == null) {
            holder = new JobsActivity.LayoutHolder();

            switch (type) {
                case TYPE_ITEM:
                    convertView = mInflater.inflate(R.layout.job, null);
                    break;
                case TYPE_SEPARATOR:
                    convertView = mInflater.inflate(R.layout.section_view, null);
                    break;
            }

            holder.holder = (LinearLayout) convertView;
            convertView.setTag(holder);

        } else {
            holder = (JobsActivity.LayoutHolder) convertView.getTag();
        }

        // Any exception while filling in the job fields skips the rest of the binding and goes to
        // the catch below, which writes the section text.
        try {
            Button b = (holder.holder.findViewById(R.id.confirmJobInList));
            if(b!=null) {
                b.setText(L.get("tcl_confirm"));
                b.setVisibility(View.GONE); // a recycled row may still show it; status 22 shows it again
            }

            final Integer accepted = shipment.getAccepted();

            TextView tvShipmentName = (holder.holder.findViewById(R.id.shipment_name));
            tvShipmentName.setText(shipment.getCompanyOrNameForTracer());

            TextView tvShipmentStreet = (convertView.findViewById(R.id.shipment_street));
            tvShipmentStreet.setText(shipment.getStreetForTracer());

            TextView tvShipmentPosition = (convertView.findViewById(R.id.shipment_city));
            tvShipmentPosition.setText(shipment.getCityForTracer());

            TextView tvShipmentCount = (convertView.findViewById(R.id.shipment_count));
            tvShipmentCount.setText(shipment.getCountString());
            // A count of zero hides the count view, and the else branch makes it visible again on
            // a recycled row.
            if (shipment.getCount() == 0) {
                tvShipmentCount.setVisibility(View.GONE);
            } else {
                tvShipmentCount.setVisibility(View.VISIBLE);
            }

            TextView tvShipmentAppointment = (convertView.findViewById(R.id.shipment_appointment));
            if (shipment.getAppointmentString().length() > 0) {
                tvShipmentAppointment.setText(shipment.getShortAppointmentString());
                tvShipmentAppointment.setVisibility(View.VISIBLE);
            } else {
                tvShipmentAppointment.setText("");
                tvShipmentAppointment.setVisibility(View.GONE);
            }

            TextView tvShortInfo = (convertView.findViewById(R.id.shipment_short_info));
            if (shipment.getShortInfo().length() > 0) {
                tvShortInfo.setText(shipment.getShortInfo());
                tvShortInfo.setVisibility(View.VISIBLE);
            } else {
                tvShortInfo.setText("");
                tvShortInfo.setVisibility(View.GONE);
            }

            TextView tvShipmentReference = (convertView.findViewById(R.id.shipment_reference));
            tvShipmentReference.setText(context.getString(R.string.lieferscheinnummer) + shipment.getShipmentReference());

            int textColor;
            // Text stays black only when accepted is positive and neither CTDI disabled flag is
            // set. Zero, a negative value, or either flag turns it grey.
            if (accepted>0 && !shipment.isCTDIJobPickupAndDisabled() && !shipment.isCTDIJobDeliveryAndDisabled()) {
                textColor = Color.BLACK;
            } else {
                textColor = Color.GRAY;
            }
            setTextColorForViews(textColor, tvShipmentName, tvShipmentStreet, tvShipmentPosition, tvShipmentCount, tvShipmentReference, tvShipmentAppointment, tvShortInfo);

            // Exactly zero goes to onNotAcceptedItemClicked. Every other value, whether it passes
            // the first check or is negative or positive but disabled, goes to
            // onAcceptedItemClicked.
            convertView.setOnClickListener(v -> {
                if (accepted>0 && !shipment.isCTDIJobPickupAndDisabled() && !shipment.isCTDIJobDeliveryAndDisabled()) {
                    JobsAdapter.this.onJobItemClickListener.onAcceptedItemClicked(shipment);
                } else if(accepted==0){
                    JobsAdapter.this.onJobItemClickListener.onNotAcceptedItemClicked();
                } else{
                    JobsAdapter.this.onJobItemClickListener.onAcceptedItemClicked(shipment);
                }
            });

            Integer statusId = shipment.getStatusId();
            // A recycled row may still hold the previous row's color and long-press listener.
            convertView.setBackgroundColor(Color.TRANSPARENT);
            convertView.setOnLongClickListener(null);

            // With a null status the row keeps the transparent background and gets no long press
            // or confirm button.
            if (statusId!=null) {
                switch (statusId) {
                    case 7:
                        convertView.setBackgroundColor(context.getResources().getColor(R.color.warning));
                        break;
                    case 22:
                        convertView.setOnLongClickListener(view -> {
                            JobsAdapter.this.onJobItemClickListener.onLongClick(shipment);
                            // Returning false leaves the long press unconsumed.
                            return false;
                        });

                        // The request body holds the shipment JSON and the client time. Both are
                        // captured when the row is bound, not when the button is pressed.
                        TCJsonAsyncClient client = new TCJsonAsyncClient();
                        JSONObject postObject = new JSONObject();
                        postObject.put("shipment", shipment.toJson());
                        TCDatetime datetime = TCDatetime.getInstance();
                        Date myDate = datetime.getDate();
                        String clientDatetime = TCDateHelper.getTimeString(myDate);
                        postObject.put("client_datetime", clientDatetime);

                        StringEntity entity = new StringEntity(postObject.toJSONString(), "UTF-8");
                        entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,"application/json"));

                        if (b != null) {
                            b.setVisibility(View.VISIBLE);
                            // Each press sends a PUT to JOBS/ASSIGN with the prepared body, and a
                            // successful response starts a background reload of the jobs.
                            b.setOnClickListener(v -> client.put("JOBS/ASSIGN", entity, new TCJsonHttpResponseHandler(context) {
                                @Override
                                public void onStart() {
                                    // pd belongs to the response handler. The spinner opens when
                                    // the request starts and is closed in onFinish.
                                    pd = new ProgressDialog(JobsAdapter.this.context);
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
                        break;
                    default:
                        // Any other non-null status uses the success color, unless a CTDI disabled
                        // flag is set, in which case the row turns grey.
                        if(shipment.isCTDIJobPickupAndDisabled()||shipment.isCTDIJobDeliveryAndDisabled()){
                            convertView.setBackgroundColor(Color.GRAY);
                        }else {
                            convertView.setBackgroundColor(context.getResources().getColor(R.color.success));
                        }
                        break;
                }
            }
        } catch (Exception e) {
            // This is the only place a header's text is set: the row's sData entry goes into
            // listTextView.
            TextView section = (holder.holder.findViewById(R.id.listTextView));
            section.setText(sData.get(position));
        }

        return convertView;
    }

    private void setTextColorForViews(int color, TextView... textViews){
        for (TextView textView : textViews) {
            textView.setTextColor(color);
        }
    }

    public void clear() {
        mData.clear();
        sData.clear();
        mSeparatorsSet.clear();
        notifyDataSetChanged();
    }

}
