/*
 * Binds scanned CodeItem entries to list rows. Each row shows the barcode label and a background
 * colour for the item's status, and, unless hidden, address, area, appointment, size and
 * placeholder lines. Recycled rows are reused, so every field is set or hidden again on each bind
 * rather than relying on the inflated layout's defaults. Row taps go to an optional
 * OnItemStatusClickListener together with the bound item and its position.
 */
package com.obrotro.ui.scan;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrotro.R;
import com.obrotro.data.model.shipment.Shipment;
import com.obrotro.data.scan.CodeItem;

import java.util.List;

public class ScanAdapter extends ArrayAdapter<CodeItem> {
    private int resource;
    private final LayoutInflater inflater;
    /**
     * When true, rows for which shouldHideItem returns true are collapsed to GONE.
     */
    private final boolean collapseGroupBarcodes;
    /**
     * Optional; while it is null, row clicks do nothing.
     */
    private OnItemStatusClickListener statusClickListener;

    /**
     * Constructor
     *
     * @param context       The current context.
     * @param resource      The resource ID for a layout file with a LinearLayout root to use when
     *                      instantiating views.
     * @param items         The objects to represent in the ListView.
     * @param collapseGroupBarcodes Whether items may be hidden from the list.
     */
    public ScanAdapter(Context context, int resource, List<CodeItem> items, boolean collapseGroupBarcodes) {
        super(context, resource, items);
        this.resource = resource;
        this.collapseGroupBarcodes = collapseGroupBarcodes;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces any earlier listener; passing null stops click forwarding.
     */
    public void setOnItemStatusClickListener(OnItemStatusClickListener listener) {
        statusClickListener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LinearLayout row;

        // A recycled view is cast straight to LinearLayout, so the resource given to the
        // constructor must have a LinearLayout root or the cast fails.
        if (convertView == null) {
            row = (LinearLayout) inflater.inflate(resource, null);
        } else {
            row = (LinearLayout) convertView;
        }

        final CodeItem item = getItem(position);

        TextView barcode = row.findViewById(R.id.barcode);
        // A null or empty label falls back to the raw barcode.
        String barcodeLabel = item.getBarcodeLabel();
        if (barcodeLabel == null || barcodeLabel.isEmpty()) {
            barcodeLabel = item.getBarcode();
        }
        barcode.setText(barcodeLabel);

        // Only one colour applies, checked in the order warning, error, success, so an item
        // flagged as both warning and error shows the warning colour. White is set explicitly so a
        // recycled row does not keep the previous item's colour.
        if (item.isWarning()) {
            row.setBackgroundColor(getContext().getResources().getColor(R.color.warning));
        } else if (item.isError()) {
            row.setBackgroundColor(getContext().getResources().getColor(R.color.error));
        } else if (item.isSuccess()) {
            row.setBackgroundColor(getContext().getResources().getColor(R.color.success));
        } else {
            row.setBackgroundColor(getContext().getResources().getColor(android.R.color.white));
        }

        // The lambda captures this bind's item and position, but reads the listener at click time,
        // so a listener set after binding still receives the click.
        row.setOnClickListener(v -> {
            if (statusClickListener != null) {
                statusClickListener.onItemStatusClicked(item, position);
            }
        });

        // Hiding needs both the constructor flag and shouldHideItem; a visible row gets its detail
        // lines filled here.
        boolean hideItem = collapseGroupBarcodes && shouldHideItem(item);
        if (hideItem) {
            row.setVisibility(View.GONE);
            barcode.setVisibility(View.GONE);
        } else {
            populateShipmentInfo(row, item);
        }

        return row;
    }

    /**
     * Returns false for every item, so with this code no row is hidden even when
     * collapseGroupBarcodes is set.
     */
    private boolean shouldHideItem(CodeItem item) {
        return false;
    }

    /**
     * Each optional line is shown only for a non-null, non-empty value and set to GONE otherwise,
     * which clears what a recycled row showed before.
     */
    private void populateShipmentInfo(LinearLayout row, CodeItem item) {
        try {
            TextView name = row.findViewById(R.id.name);
            if (item.getName() != null && !item.getName().isEmpty()) {
                name.setVisibility(View.VISIBLE);
                name.setText(item.getName());
            } else {
                name.setVisibility(View.GONE);
            }

            TextView street = row.findViewById(R.id.street);
            if (item.getStreet() != null && !item.getStreet().isEmpty()) {
                street.setVisibility(View.VISIBLE);
                street.setText(item.getStreet());
            } else {
                street.setVisibility(View.GONE);
            }

            TextView city = row.findViewById(R.id.city);
            if (item.getCity() != null && !item.getCity().isEmpty()) {
                city.setVisibility(View.VISIBLE);
                city.setText(item.getCity());
            } else {
                city.setVisibility(View.GONE);
            }

            TextView area = row.findViewById(R.id.area);
            StringBuilder areaSb = new StringBuilder();
            // The text colour is reset to black and the background cleared on each bind. Area
            // colours are applied only when both are given.
            area.setTextColor(Color.BLACK);
            area.setBackgroundColor(Color.TRANSPARENT);

            // Area and job order share one line joined by " / ": area A1 with job order 3 gives
            // "##### area A1 / # 3", and either one alone appears without the separator.
            if (item.getArea() != null && !item.getArea().isEmpty()) {
                areaSb.append("##### area").append(" ").append(item.getArea());
                String bgColor = item.getAreaColor();
                String foregroundColor = item.getAreaTextColor();
                if (bgColor != null && !bgColor.isEmpty() && foregroundColor != null && !foregroundColor.isEmpty()) {
                    // Color.parseColor throws on an unparseable colour string; the catch below
                    // then ends the bind, and the lines after this point keep their earlier
                    // values.
                    area.setBackgroundColor(Color.parseColor(bgColor));
                    area.setTextColor(Color.parseColor(foregroundColor));
                }
            }

            // A job order equal to the Shipment default, compared in its string form, is left out
            // of the line.
            if (item.getJobOrder() != null && !item.getJobOrder().isEmpty() && !item.getJobOrder().equals(String.valueOf(Shipment.getJobOrderDefault()))) {
                if (areaSb.length() > 0) {
                    areaSb.append(" / ");
                }
                areaSb.append("# ").append(item.getJobOrder());
            }

            if (areaSb.length() > 0) {
                area.setVisibility(View.VISIBLE);
                area.setText(areaSb.toString());
            } else {
                area.setVisibility(View.GONE);
            }

            TextView timewindow = row.findViewById(R.id.appointment);
            if (item.getAppointment() != null && !item.getAppointment().isEmpty()) {
                timewindow.setVisibility(View.VISIBLE);
                // the appointment is HTML (Shipment.getAppointmentString), shown as the job details show it
                timewindow.setText(Html.fromHtml(item.getAppointment()));
            } else {
                timewindow.setVisibility(View.GONE);
            }

            TextView dimensionsAndWeight = row.findViewById(R.id.dimensions_and_weight);
            StringBuilder dimsWeightSb = new StringBuilder();

            // Dimensions and weight are joined by " - " only when both are present.
            if (item.hasDimensions()) {
                dimsWeightSb.append(item.getDimensionsText());
            }

            String weightText = item.getWeightText();
            if (!weightText.isEmpty()) {
                if (dimsWeightSb.length() > 0) {
                    dimsWeightSb.append(" - ");
                }
                dimsWeightSb.append(weightText);
            }

            if (dimsWeightSb.length() > 0) {
                dimensionsAndWeight.setVisibility(View.VISIBLE);
                dimensionsAndWeight.setText(dimsWeightSb.toString());
            } else {
                dimensionsAndWeight.setVisibility(View.GONE);
            }

            TextView placeholder = row.findViewById(R.id.placeholder);
            if (item.getPlaceholder() != null && !item.getPlaceholder().isEmpty()) {
                placeholder.setVisibility(View.VISIBLE);
                placeholder.setText(item.getPlaceholder());
            } else {
                placeholder.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            // An exception during binding is only printed; getView still returns the row with the
            // fields set before the failure.
            e.printStackTrace();
        }
    }

    /**
     * Callback for a tap on a whole row, with the bound item and its adapter position.
     */
    public interface OnItemStatusClickListener {
        public void onItemStatusClicked(CodeItem item, int position);
    }
}
