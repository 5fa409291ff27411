// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Play services maps): a marker
// pin of one hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    /** The pin's hue in degrees, 0-360. */
    public final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
