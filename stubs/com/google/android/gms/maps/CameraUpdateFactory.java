// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Play services maps): camera moves
// on a Web Mercator map of 256 dp tiles.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((map, width, height) -> map.setCamera(latLng, zoom));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate((map, width, height) -> map.setCamera(map.getTarget(), zoom));
    }

    /** Fits the bounds into a map of the given size in pixels, less the padding on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate((map, mapWidth, mapHeight) -> fit(map, bounds, width, height, padding));
    }

    /** Fits the bounds into the map view, which must have been laid out. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((map, mapWidth, mapHeight) -> {
            if (mapWidth == 0 || mapHeight == 0) {
                throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
            }
            fit(map, bounds, mapWidth, mapHeight, padding);
        });
    }

    private static void fit(GoogleMap map, LatLngBounds bounds, int width, int height, int padding) {
        double west = GoogleMap.x(bounds.southwest.longitude);
        double east = GoogleMap.x(bounds.northeast.longitude);
        double north = GoogleMap.y(bounds.northeast.latitude);
        double south = GoogleMap.y(bounds.southwest.latitude);
        double worldAtZoom0 = GoogleMap.worldSize(0);
        double zoom = Math.log(Math.min((width - 2.0 * padding) / ((east - west) * worldAtZoom0),
                (height - 2.0 * padding) / ((south - north) * worldAtZoom0))) / Math.log(2);
        map.setCamera(new LatLng(GoogleMap.latitude((north + south) / 2), (bounds.southwest.longitude + bounds.northeast.longitude) / 2), (float) zoom);
    }
}
