/*
 * Names three shipment status ids as integer constants for use elsewhere.
 */
package com.obrotro.data.model.shipment;

import com.obrotro.data.base.TCObject;

public class ShipmentStatus extends TCObject {
    public static final int STATUS_DAMAGE = 20;
    public static final int STATUS_DATA_CORRECTION = 11;
    public static final int STATUS_INVENTORY = 17;
}
