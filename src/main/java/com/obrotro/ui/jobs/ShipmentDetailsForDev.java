/*
 * Shows the shipment named by the shipment_id extra as raw JSON in a scrolling text view, with
 * each comma replaced by a line break so that fields appear on separate lines.
 */
package com.obrotro.ui.jobs;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obrotro.data.DataManager;
import com.obrotro.data.model.shipment.Shipment;
import com.obrotro.ui.base.TCActivity;

public class ShipmentDetailsForDev extends TCActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra gives id 0, which is passed to the lookup unchanged.
        int shipmentId = getIntent().getIntExtra("shipment_id", 0);

        Shipment shipment = DataManager.getInstance().getShipmentById(shipmentId);
        TextView tv = new TextView(this);
        // The replace also splits commas inside string values, not only those between fields.
        String json = shipment.toJson().toString().replace(",", "\n");
        tv.setText(json);

        ScrollView sv = new ScrollView(this);
        sv.addView(tv);

        setContentView(sv);

    }
}
