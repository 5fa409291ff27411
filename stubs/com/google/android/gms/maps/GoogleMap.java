// Stand-in for com.google.android.gms.maps.GoogleMap (Play services maps): a plain map without
// tiles that keeps its markers and camera (Web Mercator, 256 dp tiles), draws the markers as pins,
// and on a tap on a pin calls the marker click listener and, unless that consumed it, opens the
// pin's info window and centres the camera on it.
package com.google.android.gms.maps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;
    private static final float PIN_RADIUS_DP = 8;

    /** Each marker with the colour of its pin. */
    private final Map<Marker, Integer> markers = new LinkedHashMap<>();
    private final List<OnMapReadyCallback> waitingForLayout = new ArrayList<>();
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener onMarkerClickListener;
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private FrameLayout frame;
    private MapCanvas canvas;
    private View infoWindow;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    GoogleMap() {
    }

    /** The stand-in has one plain map type. */
    public void setMapType(int type) {
    }

    /**
     * A MarkerOptions without a position is taken here and fails only later, when the pin is drawn
     * or tapped; Play services rejects it at once with an IllegalArgumentException.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.put(marker, Color.HSVToColor(new float[] {options.getIcon().hue, 1f, 1f}));
        if (canvas != null) canvas.invalidate();
        return marker;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /** The stand-in has no location layer. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void moveCamera(CameraUpdate update) {
        update.move.apply(this, canvas == null ? 0 : canvas.getWidth(), canvas == null ? 0 : canvas.getHeight());
    }

    /** Moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    LatLng getTarget() {
        return target;
    }

    void setCamera(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom >= MIN_ZOOM ? Math.min(zoom, MAX_ZOOM) : MIN_ZOOM;
        if (canvas != null) canvas.invalidate();
    }

    /** Web Mercator: longitude and latitude to 0..1 from west and from north. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    /** The world's width in pixels at a zoom level. */
    static double worldSize(double zoom) {
        return 256 * Resources.getSystem().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    /** The map's view: a frame holding a frame holding the drawn map (and its info window). */
    View createView(Context context) {
        FrameLayout root = new FrameLayout(context);
        frame = new FrameLayout(context);
        canvas = new MapCanvas(context);
        frame.addView(canvas);
        root.addView(frame);
        return root;
    }

    /** The map is ready once its view has been laid out. */
    void getMapAsync(OnMapReadyCallback callback) {
        if (canvas != null && canvas.getWidth() > 0) canvas.post(() -> callback.onMapReady(this));
        else waitingForLayout.add(callback);
    }

    private float[] toScreen(LatLng position) {
        double size = worldSize(zoom);
        return new float[] {(float) ((x(position.longitude) - x(target.longitude)) * size + canvas.getWidth() / 2.0),
                (float) ((y(position.latitude) - y(target.latitude)) * size + canvas.getHeight() / 2.0)};
    }

    private void tap(float tapX, float tapY) {
        Marker hit = null;
        double nearest = 3 * PIN_RADIUS_DP * Resources.getSystem().getDisplayMetrics().density;
        for (Marker marker : markers.keySet()) {
            float[] pin = toScreen(marker.getPosition());
            double distance = Math.hypot(pin[0] - tapX, pin[1] - tapY);
            if (distance <= nearest) {
                nearest = distance;
                hit = marker;
            }
        }
        if (hit != null && onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(hit)) return;
        if (hit != null) setCamera(hit.getPosition(), zoom);
        showInfoWindow(hit);
    }

    private void showInfoWindow(Marker marker) {
        if (infoWindow != null) frame.removeView(infoWindow);
        infoWindow = null;
        if (marker == null) return;
        Context context = frame.getContext();
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null) {
            View contents = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoContents(marker);
            if (contents == null) {
                TextView text = new TextView(context);
                text.setTextColor(Color.BLACK);
                text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
                contents = text;
            }
            FrameLayout box = new FrameLayout(context);
            box.setBackgroundColor(Color.WHITE);
            box.setPadding(16, 16, 16, 16);
            box.addView(contents);
            window = box;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        params.bottomMargin = canvas.getHeight() / 2 + (int) (3 * PIN_RADIUS_DP * Resources.getSystem().getDisplayMetrics().density);
        // The adapter's view goes in as a live view, so buttons and other children in it get
        // touches; Play services instead draws the info window as an image, so its children never
        // receive clicks.
        frame.addView(window, params);
        infoWindow = window;
    }

    private final class MapCanvas extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapCanvas(Context context) {
            super(context);
            setBackgroundColor(0xFFE8E4D8);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            if (width == 0 || height == 0) return;
            for (OnMapReadyCallback callback : waitingForLayout) post(() -> callback.onMapReady(GoogleMap.this));
            waitingForLayout.clear();
        }

        @Override
        protected void onDraw(Canvas drawing) {
            float radius = PIN_RADIUS_DP * getResources().getDisplayMetrics().density;
            for (Map.Entry<Marker, Integer> marker : markers.entrySet()) {
                float[] pin = toScreen(marker.getKey().getPosition());
                paint.setColor(marker.getValue());
                drawing.drawCircle(pin[0], pin[1], radius, paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A finger lift anywhere counts as a tap, and dragging or pinching never moves the
            // camera; Play services pans and zooms the map with gestures by default.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) tap(event.getX(), event.getY());
            return true;
        }
    }
}
