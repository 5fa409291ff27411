// Stand-in for com.google.android.gms.maps.model.Marker (Play services maps): a marker on the map.
package com.google.android.gms.maps.model;

public final class Marker {
    /**
     * Fixed here; the library's Marker has setPosition.
     */
    private final LatLng position;
    private final String title;
    private final String snippet;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
