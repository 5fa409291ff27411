/*
 * Shows the target locations of jobs as markers on a map and offers to start turn-by-turn routing
 * to a tapped marker. When Play services report success, onCreate loads the Google map layout;
 * otherwise it loads the osmdroid layout. The same check is repeated in the job loaders and in
 * onLocationChanged to decide which map object to use. Each onResume loads either the locally
 * stored jobs or the scanned shipments, depending on the "localJobs" extra, and builds one marker
 * per distinct target position. A marker tap records the marker, changes the next button's icon
 * and shows the routing alert one second later; the next button reopens the alert for the last
 * tapped marker.
 */
package com.obrotro.ui.jobs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obrotro.R;
import com.obrotro.data.DataManager;
import com.obrotro.data.model.language.L;
import com.obrotro.data.model.shipment.Shipment;
import com.obrotro.data.scan.Scan;
import com.obrotro.ui.base.TCActivity;
import com.obrotro.ui.navbar.api.NavigationBarButtonHandler;
import com.obrotro.ui.navbar.api.NavigationUnit;
import com.obrotro.ui.utilities.ActionStackHelper;
import com.obrotro.utilities.alert.TCAlertListener;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class JobMapActivity extends TCActivity implements NavigationBarButtonHandler, GoogleMap.OnMarkerClickListener, LocationListener {
	/**
	 * Zoom level used in onLocationChanged when the camera jumps to the device's position.
	 */
	private static final float ZOOM = 9;

	/**
	 * Set once the user picks the second (cancel) entry of the routing alert. After that, marker
	 * taps no longer open the alert on their own, but the next button still does.
	 */
	private boolean dontAskForRouting = false;
	/**
	 * Makes sure the next button icon is swapped only on the first marker tap.
	 */
	private boolean actionActivated = false;
	/**
	 * Kept so that the next button can reopen the routing alert. It stays null until a marker on
	 * the Google map has been tapped.
	 */
	private Marker lastMarkerClicked;
	/**
	 * Positions that already have a marker. A target shared by several jobs gets only one marker,
	 * titled with the first job's name. The list is never cleared, so later onResume calls skip
	 * every position added before.
	 */
	private List<LatLng> latLngFilter = new ArrayList<LatLng>();
	/**
	 * Replaced by the "localJobs" intent extra. True selects DataManager jobs over scanned
	 * shipments and allows marker taps to open the routing alert.
	 */
	private boolean localJobs = true;

	/**
	 * Set only on the Play services path; mapViewOSM is set on the other path instead.
	 */
	private GoogleMap mapView;
	private LocationManager locationManager;
	/**
	 * Location updates are requested at most every 400 ms or 1000 m, but onLocationChanged keeps
	 * only the first one.
	 */
	private static final long MIN_TIME = 400;
    private static final float MIN_DISTANCE = 1000;

    private org.osmdroid.views.MapView mapViewOSM;


    NavigationUnit navBar;

	List<Shipment> jobs;

    /**
     * Queries availability anew on each call, so every branch follows the current Play services
     * state and not the state at creation.
     */
    private boolean hasGoogleServices() {
        final int isAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

        return isAvailable == ConnectionResult.SUCCESS;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Both layouts use the map id R.id.mapView, but it is read as a MapFragment on the Google
        // path and as an osmdroid MapView on the other.
        if (hasGoogleServices()) {
			setContentView(R.layout.job_map);
			mapView = ((MapFragment) getFragmentManager().findFragmentById(R.id.mapView)).getMap();
		} else {
            setContentView(R.layout.job_map_osm);
            mapViewOSM = findViewById(R.id.mapView);
        }

		navBar = findViewById(R.id.nav);
		navBar.setButtonHandler(this);

		localJobs = getIntent().getBooleanExtra("localJobs", true);

		navBar.setTitle("\u00dcbersicht");
		navBar.setBackButtonTitle(L.get("tcl_back"));
		// Location updates are requested only on the Google path. As a result, locationManager
		// stays null otherwise, and onDestroy checks it before unregistering.
		if (hasGoogleServices()) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
		}

		// osmdroid sends this user agent with its tile requests.
		Configuration.getInstance().setUserAgentValue("com.obrotro");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When the action stack asks to go back to the main menu, the screen closes without
		// loading any jobs.
		if (ActionStackHelper.getInstance().shouldGoBackToMainMenu()) {
			finish();
			return;
		}

		// Any exception while loading jobs or building markers is printed and swallowed, so the
		// map keeps whatever it already shows.
		try {
			if (localJobs) {
				getlocalJobs();
			} else {
				getscannedJobs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getscannedJobs() {
		jobs = Scan.getInstance().getShipmentList();
        if (hasGoogleServices()) {
            setupmap();
        } else {
            setupmapOSM();
        }
	}

	private void getlocalJobs() {
		jobs = DataManager.getInstance().getJobs(null, DataManager.getInstance().getJobOrder());
        if (hasGoogleServices()) {
            setupmap();
        } else {
            setupmapOSM();
        }
	}

	private void setupmap() {
		mapView.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		//setup markers
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		// Every target position of every job with a non-null tracer name becomes a marker, unless
		// latLngFilter already holds it. Each marker's position is also added to the bounds
		// builder used for the camera.
		for (int i = 0; i < jobs.size(); i++) {
			for (int j = 0; j < jobs.get(i).getTargetForMap().size(); j++) {
				if (jobs.get(i).getNameForTracer() != null && !latLngFilter.contains(jobs.get(i).getTargetForMap().get(j))) {
					latLngFilter.add(jobs.get(i).getTargetForMap().get(j));
					MarkerOptions options = new MarkerOptions().position(jobs.get(i).getTargetForMap().get(j)).title(jobs.get(i).getCompanyOrNameForTracer());

					// A job with a non-empty appointment string gets a red marker, with the short
					// appointment on a second snippet line. Any other job gets a green marker
					// showing only the street.
					if (jobs.get(i).getAppointmentString().length() > 0) {
						options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
						options.snippet(jobs.get(i).getStreetForTracer() + "\n" + jobs.get(i).getShortAppointmentString());
					} else {
						options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
						options.snippet(jobs.get(i).getStreetForTracer());
					}

					mapView.addMarker(options);
					builder.include(options.getPosition());
				}
			}
		}

		// getInfoWindow returns null to keep the default frame, and getInfoContents replaces the
		// body with a vertical layout: a bold, centered black title above a gray snippet.
		mapView.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			// Use default InfoWindow frame
			@Override
			public View getInfoWindow(Marker args) {
				return null;
			}

			// Defines the contents of the InfoWindow
			@Override
			public View getInfoContents(Marker marker) {
				Context c = getApplicationContext();
				LinearLayout mainLayout = new LinearLayout(c);
				mainLayout.setOrientation(LinearLayout.VERTICAL);

				TextView infoTitle = new TextView(c);
				infoTitle.setTextColor(Color.BLACK);
				infoTitle.setGravity(Gravity.CENTER);
				infoTitle.setTypeface(null, Typeface.BOLD);
				infoTitle.setText(marker.getTitle());

				TextView infoSnippet = new TextView(c);
				infoSnippet.setTextColor(Color.GRAY);
				infoSnippet.setText(marker.getSnippet());
				mainLayout.addView(infoTitle);
				mainLayout.addView(infoSnippet);

				return mainLayout;
			}
		});

		// Marker taps go to onMarkerClick in this activity.
		mapView.setOnMarkerClickListener(this);

		LatLngBounds bounds = builder.build();

		// fit the camera to all markers, padding relative to the screen width
		DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;
		// The padding is 12% of the screen width. For example, a width of 1080 px gives (int)
		// 129.6 = 129 px around the bounds.
		int padding = (int) (width * 0.12);
		// The bounds are fitted using the full screen size from DisplayMetrics rather than a
		// measured map view size.
		CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
		mapView.setMyLocationEnabled(true);
		mapView.animateCamera(update);
	}

    private void setupmapOSM() {
        //setup markers
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // After the loop this holds the position of the last marker added, and the map is centered
        // there.
        LatLng latLng = null;
        for (int i = 0; i < jobs.size(); i++) {
            for (int j = 0; j < jobs.get(i).getTargetForMap().size(); j++) {
                if (jobs.get(i).getNameForTracer() != null && !latLngFilter.contains(jobs.get(i).getTargetForMap().get(j))) {
                    latLngFilter.add(jobs.get(i).getTargetForMap().get(j));

                    org.osmdroid.views.overlay.Marker mark = new org.osmdroid.views.overlay.Marker(mapViewOSM);
                    latLng = jobs.get(i).getTargetForMap().get(j);
                    mark.setPosition(new GeoPoint(latLng.latitude, latLng.longitude));
                    // Center-bottom anchoring puts the tip of the pin on the position.
                    mark.setAnchor(org.osmdroid.views.overlay.Marker.ANCHOR_CENTER, org.osmdroid.views.overlay.Marker.ANCHOR_BOTTOM);
                    mark.setTitle(jobs.get(i).getCompanyOrNameForTracer());

                    mapViewOSM.getOverlays().add(mark);
                }
            }
        }

        IMapController mapController = mapViewOSM.getController();
        // The osmdroid map is not fitted to the bounds. It uses a fixed zoom of 11, centered on
        // the last marker.
        mapController.setZoom(11.0);
        mapController.setCenter(new GeoPoint(latLng.latitude, latLng.longitude));
    }

	@Override
	public void navigationBarBackButtonClicked() {
		finish();
	}

	@Override
	public void navigationBarNextButtonClicked() {
		// Reopens the routing alert for the most recently tapped marker.
		showRoutingAlert(lastMarkerClicked);
	}

	@Override
	public void navigationBarExtraButtonClicked() {

	}

	@Override
	protected void onDestroy() {
		// Without a fix the updates were never removed, and the location service would keep this
		// screen.
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
        // Only the Google map camera moves; the osmdroid map is left as it is.
        if (hasGoogleServices()) {
			CameraUpdate loc = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), ZOOM);
			mapView.animateCamera(loc);
        }
		// Unregistering after the first fix means the camera jumps to the device's position only
		// once.
		locationManager.removeUpdates(this);
	}

	@Override
	public void onStatusChanged(final String provider, final int status, final Bundle extras) {

	}

	@Override
	public void onProviderDisabled(final String provider) {

	}

	@Override
	public void onProviderEnabled(final String provider) {

	}


	@Override
	public boolean onMarkerClick(final Marker marker) {
		lastMarkerClicked = marker;

		// Only local jobs trigger the alert, and only until the user has chosen cancel in it.
		if (!dontAskForRouting && localJobs) {
			if (!actionActivated) {
				navBar.setNextButtonIcon(R.drawable.ic_more);
				actionActivated = true;
			}
			// The alert is posted one second later. Returning false lets the map still run its
			// default tap handling, which centers the marker and opens its info window.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					showRoutingAlert(marker);
				}
			}, 1000);
		}
		return false;
	}

	private void showRoutingAlert(final Marker marker) {
		// Entry 0 opens routing to the marker; entry 1 turns off automatic alerts on later taps.
		showAlert(L.get("tcl_action"), new String[]{L.get("tcl_route_os"), L.get("tcl_cancel")}, new TCAlertListener() {
			@Override
			public void onClick(int entryID) {
				if (entryID == 0) {
					LatLng dest = marker.getPosition();
					// The destination is appended as latitude,longitude. For example, 48.1 and
					// 11.5 give daddr=48.1,11.5.
					String uri = "http://maps.google.com/maps?daddr=" + dest.latitude + "," + dest.longitude;
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
					// The class name ties the intent to the Maps app activity. If that activity
					// cannot be started, the exception is caught and a toast is shown instead.
					intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
					try {
						startActivity(intent);
					} catch (Exception exc) {
						toast("Die Google App ist nicht verf\u00fcgbar.");
					}
				} else if (entryID == 1) {
					dontAskForRouting = true;
				}
			}
		});
	}
}
