/*
 * Process-wide singleton holding the application Context, a cached display density, the current
 * shipment and the ordered list of screens a delivery walks through. defineNextViewForDelivery
 * builds that list and resets the position. Each getNextView returns the class at the position and
 * advances it, giving null past the end or before any list exists; backClicked steps back one.
 * setup must run before dp, which reads resources through the stored context.
 */
package com.obrotro.ui.utilities;

import android.content.Context;

import com.obrotro.data.base.TCObject;
import com.obrotro.data.model.shipment.Shipment;
import com.obrotro.data.scan.Scan;
import com.obrotro.ui.identity.IdentityActivity;
import com.obrotro.ui.loadingequipment.LoadingEquipmentActivity;
import com.obrotro.ui.payment.PaymentOnDeliveryActivity;
import com.obrotro.ui.signature.PreSignatureOnDeliverySwitchActivity;
import com.obrotro.ui.signature.SignatureActivity;

import java.util.ArrayList;
import java.util.List;

public class TCSystemServices extends TCObject {
    private static TCSystemServices instance = new TCSystemServices();

    public Context getContext() {
        return context;
    }



    private Context context;

    public static TCSystemServices getInstance() {
        return instance;
    }
    private List<Class> nextViews = null;
    private Class currentView = null;
    private Shipment shipment = null;
    /**
     * Static position in nextViews of the class the next getNextView call returns.
     */
    private static Integer currentViewCounter = 0;


    private TCSystemServices() {
    }

    public void setup(Context context) {
        this.context = context;
    }


    float density = 0.0f;

    // Converts a dp value to pixels using the display density
    public int dp(Integer dp) {
        // Density is read once and cached, with 0 meaning not yet read. For example, density 2.0
        // and 16 dp give 32 px; the cast truncates, so density 1.5 and 3 dp give 4 px, not 4.5.
        if (density == 0.0f) {
            density = getContext().getResources().getDisplayMetrics().density;
        }

        return (int)(density * dp);
    }


    public void devineNextView(Shipment shipment) {
        this.nextViews = null;
    }

    public void backClicked() {
        // A position below zero makes the lookup in getNextView throw, and that call then returns
        // null.
        currentViewCounter--;
    }

    public void defineNextViewForDelivery(Shipment shipment) {
        log("nextView defineNextViewForDelivery ");
        currentViewCounter = 0;
        nextViews = new ArrayList<Class>();

        // Delivery order is the pre-signature switch, then loading equipment only when packing
        // units are exchanged, the payment when one is to be collected, the identity check when
        // the shipment requires it, then the signature. Payment and identity are those of the
        // scan's first shipment, the one their screens show.
        nextViews.add(PreSignatureOnDeliverySwitchActivity.class);
        List<Shipment> scanned = Scan.getInstance().getShipmentList();
        Shipment shown = scanned.isEmpty() ? null : scanned.get(0);

        // Loading equipment depends on the shipment argument, and a null argument skips it even
        // when the scan flags an exchange.
        if (shipment != null && (shipment.getPackingUnitExchange() != 0 || Scan.getInstance().isPackingUnitExchange()))
            nextViews.add(LoadingEquipmentActivity.class);
        if (shown != null && !shown.getFormatedPaymentOnDelivery().isEmpty())
            nextViews.add(PaymentOnDeliveryActivity.class);
        if (shown != null && shown.getRequireIdentification())
            nextViews.add(IdentityActivity.class);
        nextViews.add(SignatureActivity.class);
    }

    public Class getNextView() {

        if (nextViews != null) {
            log("nextView count " + nextViews.size());
        }
        currentView = null;
        // A null list or an out-of-range position throws and is caught, leaving null. The counter
        // still advances, so with four views the fifth and later calls return null.
        try {
            currentView = nextViews.get(currentViewCounter);
        } catch (Exception e) {

        }

        if (currentView == null) {
            log("nextView null");
        } else {
            log("nextView " + currentView.toString());
        }

        currentViewCounter++;
        return currentView;
    }

    public Shipment getShipment() {
        return shipment;
    }

    public void setShipment(Shipment shipment) {
        this.shipment = shipment;
    }
}
