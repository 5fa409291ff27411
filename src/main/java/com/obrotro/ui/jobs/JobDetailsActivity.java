/*
 * Shows one shipment as a job screen. onCreate resolves the shipment from the "shipment_id" extra,
 * or else from the shipment held by TCSystemServices. It then starts a TRACK request whose
 * progress entries getAndShowProgressMedia renders into statusList. onFirstStart fills the address
 * views, the map, the confirm/reject bar and the status menu. The shipment field and the two CTDI
 * flags are set once in onCreate and read by all later steps, so onCreate must finish with a
 * non-null shipment for the rest to run. Navigation-bar callbacks open routing apps or leave the
 * screen, and menuItemClicked turns a tapped status item into an intent with the job's extras.
 */
package com.obrotro.ui.jobs;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obrotro.R;
import com.obrotro.data.DataManager;
import com.obrotro.data.connection.TCJsonAsyncClient;
import com.obrotro.data.connection.TCJsonHttpResponseHandler;
import com.obrotro.data.model.chargingtypes.ChargingTypes;
import com.obrotro.data.model.language.L;
import com.obrotro.data.model.menu.api.IMenuItem;
import com.obrotro.data.model.menu.implementation.TCMenu;
import com.obrotro.data.model.menu.implementation.TCMenuItem;
import com.obrotro.data.model.settings.SettingsFromDB;
import com.obrotro.data.model.shipment.Shipment;
import com.obrotro.data.model.shipmentvars.ShipmentVars;
import com.obrotro.data.model.tcdatetime.TCDatetime;
import com.obrotro.data.scan.Scan;
import com.obrotro.tobeextracted.images.PDPhotoDocumentation;
import com.obrotro.ui.base.TCActivity;
import com.obrotro.ui.loadingequipment.LoadingEquipmentActivity;
import com.obrotro.ui.navbar.api.NavigationBarButtonHandler;
import com.obrotro.ui.navbar.api.NavigationUnit;
import com.obrotro.ui.utilities.ActionStackHelper;
import com.obrotro.ui.utilities.TCSystemServices;
import com.obrotro.utilities.alert.TCAlertBuilder;
import com.obrotro.utilities.date.TCDateHelper;
import com.obrotro.utilities.settings.TCSettings;

import java.io.UnsupportedEncodingException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class JobDetailsActivity extends TCActivity implements NavigationBarButtonHandler {

    /**
     * The job shown on this screen. It stays null only when neither lookup succeeds, and in that
     * case onCreate returns before any view is wired, so every method reached later assumes it is
     * set.
     */
    Shipment shipment;
    NavigationUnit navBar;
    LinearLayout variationsContainer;
    /**
     * Snapshots taken from the shipment at the end of onCreate. setupMenuItemList uses them to
     * admit status 38 and 35 items, and addMenuItem uses them to gray row text; the row click
     * handler re-reads the shipment instead.
     */
    private boolean isCTDIJobPickupAndDisabled = false;
    private boolean isCTDIJobDeliveryAndDisabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_details);
        Intent intent = getIntent();
        // A missing extra yields 0, and any id of 0 or less falls through to the shipment kept in
        // TCSystemServices.
        int shipmentId = intent.getIntExtra("shipment_id", 0);

        if(shipmentId > 0) {
            shipment = DataManager.getInstance().getShipmentById(shipmentId);

        } else if(TCSystemServices.getInstance().getShipment() != null) {
            shipment = TCSystemServices.getInstance().getShipment();
        }

        // Reached when the id lookup returned nothing or no fallback shipment exists; the failure
        // is logged locally and sent to the API with the id and activity name as metadata.
        if(shipment == null) {
            
            log("ERROR: Shipment not found! shipment_id=" + shipmentId);
            
            HashMap<String, String> metadata = new HashMap<>();
            metadata.put("shipment_id", String.valueOf(shipmentId));
            metadata.put("activity", "JobDetailsActivity");
            DataManager.getInstance().logDataToApi(
                "JobDetailsActivity: Shipment not found (shipment_id=" + shipmentId + ")",
                new NullPointerException("Shipment is null"),
                DataManager.getInstance().getInstalledAppVersion(),
                "tc-android-shipment-not-found",
                "shipment-errors",
                metadata
            );
            
            // The return below is required: everything after it dereferences shipment. The alert's
            // OK button closes the screen.
            showAlert(getString(R.string.shipment_not_found_message),
                new String[]{getString(R.string.ok)}, (buttonNumber) -> {
                    finish();
                });
            return;
        }

        navBar = findViewById(R.id.nav);
        navBar.setButtonHandler(this);
        // Always true here, since a null shipment has already returned above.
        if(shipment != null) {
            navBar.setTitle(getString(R.string.title_add_status));
        }
        navBar.setNextButtonIcon(R.drawable.ic_more);
        variationsContainer = findViewById(R.id.variations_container);

        // Check if action buttons should be hidden
        boolean hideActionButtons = getIntent().hasExtra("hideActionButtons") && 
                                    getIntent().getBooleanExtra("hideActionButtons", false);
        if (hideActionButtons) {
            variationsContainer.setVisibility(View.GONE);
        }

        if(TCSettings.getInstance().getDebug() && shipment != null) {
            log("shipment " + JSONValue.toJSONString(shipment));
            log("shipment " + shipment.toJson());
            log("shipment current status " + shipment.getCurrentStatusId());
        }

        // statusList has to be bound before the TRACK request is sent, because the response
        // handler writes progress rows into it.
        statusList = findViewById(R.id.status_list);

        // The path is the track code appended to "TRACK/"; for track code "AB12" it is
        // "TRACK/AB12".
        TCJsonAsyncClient client = new TCJsonAsyncClient();
        String trackPath = "TRACK/"+shipment.getTrackCode();
        client.get(trackPath, null, new TCJsonHttpResponseHandler(JobDetailsActivity.this) {

            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {

                JobDetailsActivity.this.log("#### JobDetail response " + response);

                // A null body is ignored, leaving the progress list untouched.
                if(response == null) {
                    return;
                }

                // When "result" is absent, data is null and getAndShowProgressMedia ends in its
                // catch branch, showing the "no or several shipments" toast.
                JSONObject data = (JSONObject)response.get("result");

                getAndShowProgressMedia(data);


            }

        });


        TextView shipmentRef = findViewById(R.id.shipment_reference);
        shipmentRef.setText(shipment.getShipmentExtId());

        Button confirmJobBtn = findViewById(R.id.confirmJob);
        if(confirmJobBtn != null) {
            confirmJobBtn.setText(L.get("tcl_confirm"));
        }

        // Runs on every creation with the current shipment's group reference, before any menu item
        // can be tapped.
        Scan.getInstance().addShipmentsFromDataMangerToScanByGroupReference(shipment.getGroupReference());
        
        // Initialize job flags
        isCTDIJobPickupAndDisabled = shipment.isCTDIJobPickupAndDisabled();
        // These flags are read once here. Later changes to the shipment affect only the click
        // check in addMenuItem, not the filtering or the gray text.
        isCTDIJobDeliveryAndDisabled = shipment.isCTDIJobDeliveryAndDisabled();

    }

    @Override
    protected void onFirstStart() {
        super.onFirstStart();
        // onCreate leaves shipment null only after showing the not-found alert, so all view setup
        // is skipped in that case.
        if (shipment == null) return;

        setupAddressView();

        // Map failures are swallowed so that the commit bar and the menu below are still built.
        try {
            setupMap();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The menu is built after the commit bar; both depend on the shipment and flags prepared
        // in onCreate.
        activateCommitButtons();
        setupMenuItemList();

    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Return to the main menu when the action stack asks for it
        if (ActionStackHelper.getInstance().shouldGoBackToMainMenu()) {
            finish();
        }
    }

    /**
     * Shows the confirm/reject bar only for status 22 and marks the job as read on the server.
     * Confirm sends JOBS/ASSIGN and reject sends JOBS/REJECT with the same request body; either
     * success reloads jobs and hides the bar.
     */
    private void activateCommitButtons() {
        LinearLayout commitLayout = findViewById(R.id.commitLayout);
        if(shipment == null) {
            return;
        }
        // A null status or any id other than 22 hides the bar and sends nothing. For example,
        // status 5 returns here with no requests made.
        if (shipment.getStatusId() == null || shipment.getStatusId() != 22) {
            commitLayout.setVisibility(View.GONE);
            return;
        }
        commitLayout.setVisibility(View.VISIBLE);
        TCJsonAsyncClient client = new TCJsonAsyncClient();
        JSONObject jsonRequest = new JSONObject();
        log("TCSocket " + shipment.toJson());
        jsonRequest.put("shipment", shipment.toJson());
        // The body carries the shipment JSON plus the client time from TCDatetime, formatted by
        // TCDateHelper.
        jsonRequest.put("client_datetime", TCDateHelper.getTimeString(TCDatetime.getInstance().getDate()));
        StringEntity entity = null;

        try {
            entity = new StringEntity(jsonRequest.toJSONString(), "UTF-8");
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both READ handlers are empty, so the result is ignored and the screen does not wait for
        // it.
        client.put("JOBS/READ", entity , new TCJsonHttpResponseHandler(JobDetailsActivity.this) {
            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {

            }

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString, Throwable throwable) {

            }
        });

        Button button = findViewById(R.id.confirmJob);
        // A separate final variable is needed because entity is reassigned inside the try block,
        // and a lambda may only capture effectively final locals.
        StringEntity entitySecond = entity;
        button.setOnClickListener(view -> {
            // The spinner is stored in pd when the request starts and dismissed in onFinish. It
            // covers the screen while the assignment is in flight.
            client.put("JOBS/ASSIGN", entitySecond, new TCJsonHttpResponseHandler(JobDetailsActivity.this) {


                @Override
                public void onStart() {
                    pd = new ProgressDialog(JobDetailsActivity.this);
                    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    pd.show();
                }

                @Override
                public void onFinish() {
                    pd.dismiss();
                    pd.hide();
                }

                @Override
                public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {
                    // Reloading jobs and hiding the bar happen only on success; a failed assign
                    // leaves the bar visible so the user can tap again.
                    DataManager.getInstance().loadJobsInBackGround();
                    commitLayout.setVisibility(View.GONE);

                }
            });
        });
        Button rejectButton = findViewById(R.id.rejectJob);
        rejectButton.setOnClickListener(view -> {
            // The shipment is removed from the local database before the reject request is sent,
            // whatever the server later answers.
            DataManager.getInstance().removeShipmentFromDb(shipment);
            client.put("JOBS/REJECT", entitySecond, new TCJsonHttpResponseHandler(JobDetailsActivity.this) {


                @Override
                public void onStart() {
                    pd = new ProgressDialog(JobDetailsActivity.this);
                    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    pd.show();
                }

                @Override
                public void onFinish() {
                    pd.dismiss();
                    pd.hide();
                }

                @Override
                public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {
                    DataManager.getInstance().loadJobsInBackGround();
                    commitLayout.setVisibility(View.GONE);
                }
            });
        });
    }

    /**
     * Assigned only inside the getMapAsync callback, so it is null until the map is ready.
     */
    private GoogleMap mMap;
    /**
     * Passed to requestPermissions in setupMap and matched again in onRequestPermissionsResult.
     */
    private final int LOCATION_PERMISSION_REQUEST_CODE = 100;

    /**
     * Builds the rows from the "scan" menu defined by DataManager's menu JSON. A shipment not yet
     * picked up shows ids 4 and 33, id 38 only when the pickup flag is set, and any action
     * containing "fetch". A picked-up shipment shows ids 5, 6, 9, 33 and 34, id 35 only with the
     * delivery flag, and actions containing "delivery" or "shipment_undelivered". For example, id
     * 33 appears in both states, while id 38 with the flag unset appears only if its action
     * contains "fetch".
     */
    private void setupMenuItemList() {
        List<IMenuItem> menuItems = new TCMenu(JobDetailsActivity.this, DataManager.getInstance().getMenuJson()).getMenuItems("scan");
        if(variationsContainer == null) {
            log("ERROR: variationsContainer is null, cannot setup menu items");
            return;
        }
        // Clearing first keeps rows from doubling if this runs again.
        variationsContainer.removeAllViews();

        for (IMenuItem menuItem : menuItems) {

            // The status id must be non-null, because comparing the Long with int literals unboxes
            // it; getAction must also return non-null for the contains checks.
            Long statusId = menuItem.getStatusId();


            if (!shipment.getIsPickedUp() && (statusId == 4 || statusId == 33 || (statusId == 38 && isCTDIJobPickupAndDisabled) || menuItem.getAction().contains("fetch"))) {
                addMenuItem(menuItem, menuItems);
            } else if (shipment.getIsPickedUp() && (statusId == 5 || statusId == 6 || statusId == 9 || statusId == 33 || statusId == 34 || (statusId == 35 && isCTDIJobDeliveryAndDisabled) || menuItem.getAction().contains("delivery") || menuItem.getAction().contains("shipment_undelivered"))) {
                addMenuItem(menuItem, menuItems);
            }
        }
    }
    /**
     * Adds one 56dp row: a weighted title that takes the free width and a trailing icon. The
     * title's click either blocks a CTDI-disabled status or hands the tap to the item.
     */
    private void addMenuItem(IMenuItem menuItem, List<IMenuItem>  menuItems) {
        LinearLayout menuLayout = new LinearLayout(getApplicationContext());
        Drawable drawable = getDrawable(R.drawable.table_cell_bg);
        menuLayout.setBackground(drawable);
        menuLayout.setGravity(Gravity.CENTER_VERTICAL);

        int defaultPaddingDp = 16;
        // The 16dp value becomes the title's left padding and the icon's right padding, converted
        // to pixels by TCSystemServices.
        int defaultPaddingPx = TCSystemServices.getInstance().dp(defaultPaddingDp);

        LinearLayout container = new LinearLayout(this);
        int containerHeightPx = TCSystemServices.getInstance().dp(56);
        container.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, containerHeightPx));
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setBackgroundColor(getResources().getColor(R.color.white));

        TextView tv = new TextView(this);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setTextColor(getResources().getColor(R.color.soft_black));

        // A zero width with weight 1 lets the title take all width the icon leaves over.
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                0, // Width 0 for weight
                LinearLayout.LayoutParams.MATCH_PARENT,
                1.0f // Weight 1 to fill available space
        );
        tv.setLayoutParams(tvParams);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setPadding(defaultPaddingPx, 0, 0, 0);

        tv.setText(menuItem.getTitle());
        tv.setOnClickListener(view -> {
            // Because && binds tighter than ||, the tap is blocked when the id is 4 with pickup
            // disabled, or 6 with delivery disabled. Both checks call the shipment live instead of
            // reading the cached flags.
            if(menuItem.getStatusId() == 4 && shipment.isCTDIJobPickupAndDisabled() || menuItem.getStatusId() == 6 && shipment.isCTDIJobDeliveryAndDisabled()) {
                showCTDIJobIsNotScanned();
            }
            else {
                menuItem.menuItemClicked();
            }
        });

        ImageView iv = new ImageView(this);
        LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        ivParams.gravity = Gravity.CENTER_VERTICAL;
        iv.setLayoutParams(ivParams);
        iv.setPadding(0, 0, defaultPaddingPx, 0);
        Drawable imageDrawable;

        // Id 7 gets a cancel icon and ids 35 and 38 a QR-scanner icon; every other row gets a
        // soft-black arrow. Only arrow rows have their text grayed when either flag is set; for
        // example, id 6 with delivery disabled shows a gray title next to a black arrow.
        if (menuItem.getStatusId() == 7) {
            imageDrawable = AppCompatResources.getDrawable(getApplicationContext(), R.drawable.baseline_cancel_24);
        }
        else if (menuItem.getStatusId() == 35 || menuItem.getStatusId() == 38) {
            imageDrawable = AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_qr_code_scanner_24);
        }
        else {
            imageDrawable = AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_arrow_right_24);
            iv.setColorFilter(getColor(R.color.soft_black));
            
            // If the job is disabled, gray out the text (but keep arrow black)
            if(isCTDIJobPickupAndDisabled || isCTDIJobDeliveryAndDisabled) {
                tv.setTextColor(Color.GRAY);
            }
        }
        iv.setImageDrawable(imageDrawable);

        container.addView(tv);
        container.addView(iv);
        menuLayout.addView(container);
        variationsContainer.addView(menuLayout);

        // The divider check uses the item's position in the full, unfiltered menu list, so a shown
        // row gets a divider unless its item is last in that whole list.
        if(menuItems.indexOf(menuItem) < menuItems.size() - 1) {
            variationsContainer.addView(hr());
        }
    }

    /**
     * From API 23 on, location is a runtime permission. Without it, map creation waits for
     * onRequestPermissionsResult; older versions grant it at install, so the map is built at once.
     */
    private void setupMap() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        LOCATION_PERMISSION_REQUEST_CODE);
            }
            else {
                initializeMap();
            }
        } else {
            initializeMap();
        }
    }
    
    /**
     * Creates a fresh map fragment in map_container and configures it once the map is ready. The
     * touch wiring is posted 300 ms later; if the fragment's nested child views are not there by
     * then, setupMapTouchHandling attaches nothing.
     */
    private void initializeMap() {
        // Create the map fragment programmatically
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.map_container, mapFragment)
                .commit();
                
        mapFragment.getMapAsync(googleMap -> {
            mMap = googleMap;
            setupMapConfiguration(mMap);
            
            // Setup touch handling after map is ready
            mapFragment.getView().postDelayed(() -> {
                setupMapTouchHandling(mapFragment);
            }, 300);
            
            Log.d("MAP_DEBUG", "Map is ready and configured");
        });
    }

    /**
     * Walks from the fragment view to its first child and then that child's first child, and
     * attaches the listener there. If any level is not a ViewGroup or has no children, nothing is
     * attached and the enclosing scroll view keeps stealing drags.
     */
    private void setupMapTouchHandling(SupportMapFragment mapFragment) {
        View mapFragmentView = mapFragment.getView();
        
        if (mapFragmentView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) mapFragmentView;
            
            if (viewGroup.getChildCount() > 0) {
                View mapChild = viewGroup.getChildAt(0);
                
                if (mapChild instanceof ViewGroup) {
                    ViewGroup mapViewGroup = (ViewGroup) mapChild;
                    
                    if (mapViewGroup.getChildCount() > 0) {
                        View actualMapView = mapViewGroup.getChildAt(0);
                        
                        Log.d("MAP_DEBUG", "Setting touch listener on: " + actualMapView.getClass().getName());
                        
                        // Every branch returns false, so the map still gets every event. The
                        // listener only stops the enclosing scroll view from intercepting a
                        // gesture that starts on the map.
                        actualMapView.setOnTouchListener((v, event) -> {
                            Log.d("MAP_TOUCH", "Actual MapView Touch: " + event.getAction());
                            
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    Log.d("MAP_TOUCH", "DOWN - Completely blocking ScrollView");
                                    
                                    // Total ScrollView blockieren
                                    ViewGroup scrollView = findScrollViewParent(v);
                                    if (scrollView != null) {
                                        scrollView.requestDisallowInterceptTouchEvent(true);
                                    }
                                    return false; // Let MapView handle it
                                    
                                case MotionEvent.ACTION_MOVE:
                                    // While moving always block
                                    ViewGroup scrollView2 = findScrollViewParent(v);
                                    if (scrollView2 != null) {
                                        scrollView2.requestDisallowInterceptTouchEvent(true);
                                    }
                                    return false;
                                    
                                // Re-allowing interception waits 150 ms after the finger lifts or
                                // the gesture is cancelled; DOWN and MOVE keep it disallowed.
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL:
                                    Log.d("MAP_TOUCH", "UP/CANCEL - Re-enabling ScrollView");
                                    
                                    // Only re-enable after finger is lifted
                                    ViewGroup scrollView3 = findScrollViewParent(v);
                                    if (scrollView3 != null) {
                                        // But with delay to ensure no interruption during drag
                                        v.postDelayed(() -> {
                                            scrollView3.requestDisallowInterceptTouchEvent(false);
                                        }, 150);
                                    }
                                    return false;
                            }
                            
                            return false; // Let MapView handle everything normally
                        });
                    }
                }
            }
        }
    }
    
    /**
     * Climbs the parent chain and returns the nearest ViewGroup whose simple class name contains
     * "ScrollView", so NestedScrollView or HorizontalScrollView also match. It returns null when
     * none is found or when a parent is not a ViewGroup, which ends the walk.
     */
    private ViewGroup findScrollViewParent(View view) {
        android.view.ViewParent parent = view.getParent();
        
        while (parent != null) {
            if (parent instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) parent;
                String className = viewGroup.getClass().getSimpleName();
                
                if (className.contains("ScrollView")) {
                    Log.d("MAP_DEBUG", "Found ScrollView: " + viewGroup.getClass().getName());
                    return viewGroup;
                }
                
                parent = viewGroup.getParent();
            } else {
                break;
            }
        }
        
        Log.d("MAP_DEBUG", "ScrollView not found!");
        return null;
    }

    /**
     * Adds one marker per shipment target and fits the camera to all of them. For direct
     * shipments, index 0 is a green pickup marker titled with the sender; every later index is a
     * red marker titled with the recipient. Non-direct shipments get green markers titled with the
     * tracer company or name. At least one target is needed, because LatLngBounds.Builder.build
     * throws when no point was included.
     */
    private void setupMapConfiguration(GoogleMap googleMap) {
        Log.d("MAP_DEBUG", "=== Starting Map Configuration ===");
        Log.d("MAP_DEBUG", "Target list size: " + getTarget().size());
        
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // Marker hinzufügen
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < getTarget().size(); i++) {
            Log.d("MAP_DEBUG", "Target " + i + ": " + getTarget().get(i));
            
            // Determine title based on shipment type
            String markerTitle;
            if (getShipment().getIsDirect()) {
                // For direct shipments, show pickup and delivery labels
                if (i == 0) {
                    markerTitle = "Abholen: " + getShipment().getSenderCompany();
                } else {
                    markerTitle = "Zustellen: " + getShipment().getRecipientCompany();
                }
            } else {
                // For tracer shipments, show company name
                markerTitle = getShipment().getCompanyOrNameForTracer();
            }
            
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(getTarget().get(i))
                    .title(markerTitle);
            
            // Set different colors for pickup and delivery markers in direct shipments
            if (getShipment().getIsDirect()) {
                if (i == 0) {
                    // Pickup location - Green
                    markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                } else {
                    // Delivery location - Red (default red marker)
                    markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                }
            } else {
                // For tracer shipments, use green marker
                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
            }
            
            googleMap.addMarker(markerOptions);
            builder.include(markerOptions.getPosition());
        }
        LatLngBounds latLngBounds = builder.build();

        // Prüfen, ob die Berechtigung zur Standortbestimmung bereits erteilt wurde
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Wenn die Berechtigung erteilt wurde, die Standortfunktion auf der Karte aktivieren
            googleMap.setMyLocationEnabled(true); // Hiermit wird das blaue Punkt-Lokalisierungssymbol hinzugefügt
        } else {
            // Falls keine Berechtigung vorhanden ist, kann eine Meldung angezeigt werden
            Toast.makeText(this, "Standortberechtigung erforderlich", Toast.LENGTH_SHORT).show();
        }

        // Calculate padding based on number of targets
        int padding = 100; // Default padding
        
        // Only the first two targets are measured, even when there are more. The camera padding is
        // given in pixels and shrinks as the points move apart: below 5 km it is 150, below 20 km
        // 100, below 50 km 80, and otherwise 60. For example, points 12,000 m apart give 12 km and
        // a padding of 100.
        if (getTarget().size() >= 2) {
            // For routes: calculate distance between points
            LatLng start = getTarget().get(0);
            LatLng end = getTarget().get(1);
            
            float[] results = new float[1];
            Location.distanceBetween(
                start.latitude, start.longitude,
                end.latitude, end.longitude,
                results
            );
            
            // distanceBetween writes meters into results[0]; dividing by 1000 gives kilometers.
            float distanceKm = results[0] / 1000;
            Log.d("MAP_DEBUG", "Distance between points: " + distanceKm + " km");
            
            // Adjust padding based on distance for best readability
            if (distanceKm < 5) {
                padding = 150; // More space for very close points
            } else if (distanceKm < 20) {
                padding = 100; // Medium space for medium distances
            } else if (distanceKm < 50) {
                padding = 80; // Less space for far distances
            } else {
                padding = 60; // Minimal space for very far distances
            }
            
            Log.d("MAP_DEBUG", "Using padding: " + padding);
            
            // Kartenbereich setzen mit dynamischem Padding
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, padding));
        } else {
            // Single point: center with a fixed zoom level
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, padding));
            googleMap.animateCamera(CameraUpdateFactory.zoomTo(14));
        }
    }

    // Verarbeiten der Berechtigungsergebnisse
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only this screen's request code is handled. A single permission was requested, so only
        // the first grant result is checked; an empty array counts as denied.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Berechtigung wurde erteilt, initialisiere die Karte
                initializeMap();
            } else {
                // Berechtigung wurde nicht erteilt, informiere den Benutzer
                Toast.makeText(this, "Berechtigung für den Standort wurde abgelehnt", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Each call asks the shipment again. Callers index 0, and for direct picked-up shipments 1, so
     * the list must hold enough entries.
     */
    private ArrayList<LatLng> getTarget() {
        return getShipment().getTargetForMap();
    }

    /**
     * Fills the address block in one of three modes. When ShipmentVars is found, it shows the
     * dynamic HTML and specials and hides all other fields. For direct shipments, it shows the
     * additional line, the preformatted HTML address and the specials, and hides the rest.
     * Otherwise every tracer field is set one by one. A null value leaves that view's layout text
     * in place.
     */
    private void setupAddressView() {
        TextView additionalTW = findViewById(R.id.shipment_additional);
        TextView companyTW = findViewById(R.id.shipment_company);
        TextView nameTW = findViewById(R.id.shipment_name);
        TextView streetTW = findViewById(R.id.shipment_street);
        TextView cityTW = findViewById(R.id.shipment_city);
        TextView countTW = findViewById(R.id.shipment_count);
        TextView referenceTW = findViewById(R.id.shipment_reference);
        TextView phoneTW = findViewById(R.id.shipment_phone);
        TextView avisTW = findViewById(R.id.shipment_avis);
        TextView specialsTW = findViewById(R.id.shipment_specials);
        if(shipment == null) {
            return;
        }
        // This mode takes priority over the direct/tracer split, whatever kind of shipment this
        // is.
        if(ShipmentVars.getInstance().isFound()) {
            companyTW.setText(Html.fromHtml(shipment.getDynamicShipmentVars()));
            if(shipment.getAdditionalShipmentData() != null) {
                specialsTW.setText(Html.fromHtml(shipment.getAdditionalShipmentData()));
            }

            additionalTW.setVisibility(View.GONE);
            nameTW.setVisibility(View.GONE);
            streetTW.setVisibility(View.GONE);
            cityTW.setVisibility(View.GONE);
            countTW.setVisibility(View.GONE);
            referenceTW.setVisibility(View.GONE);
            phoneTW.setVisibility(View.GONE);
            avisTW.setVisibility(View.GONE);
        } else if(shipment.getIsDirect()){
            if(shipment.getAdditionalForTracer() != null) {
                additionalTW.setText(shipment.getAdditionalForTracer());
            }

            if(shipment.getCustomWellformatedAddress() != null) {
                companyTW.setText(Html.fromHtml(shipment.getCustomWellformatedAddress()));
            }

            if(shipment.getAdditionalShipmentData() != null) {
                specialsTW.setText(Html.fromHtml(shipment.getAdditionalShipmentData()));
            }

            nameTW.setVisibility(View.GONE);
            streetTW.setVisibility(View.GONE);
            cityTW.setVisibility(View.GONE);
            countTW.setVisibility(View.GONE);
            referenceTW.setVisibility(View.GONE);
            phoneTW.setVisibility(View.GONE);
            avisTW.setVisibility(View.GONE);
        }
        else {
            if(shipment.getAdditionalForTracer() != null) {
                additionalTW.setText(shipment.getAdditionalForTracer());
            }

            if(shipment.getCompanyForTracer() != null) {
                companyTW.setText(shipment.getCompanyForTracer());
            }

            if(shipment.getNameForTracer() != null) {
                nameTW.setText(shipment.getNameForTracer());
            }

            if(shipment.getStreetForTracer() != null) {
                streetTW.setText(shipment.getStreetForTracer());
            }

            if(getShipment().getCityForTracer() != null) {
                cityTW.setText(getShipment().getCityForTracer());
            }

            if(shipment.getCountString() != null) {
                countTW.setText(shipment.getCountString());
            }

            if(shipment.getShipmentExtId() != null) {
                // Only in tracer mode is the reference field reused with the "Auftragsnummer: "
                // prefix; onCreate set it to the bare external id first.
                referenceTW.setText("Auftragsnummer: " + shipment.getShipmentExtId());
            }

            if(shipment.getPhoneForTracer() != null) {
                phoneTW.setText(shipment.getPhoneForTracer());
            }

            // The link is added only when the tracer phone is numeric. ACTION_CALL dials without
            // confirmation and needs the CALL_PHONE permission; without it the dialer opens.
            if(shipment.getPhoneForTracer() != null && DataManager.isNumeric(shipment.getPhoneForTracer())) {
                // Linkify styles the number, and the click listener below decides between calling
                // directly and opening the dialer.
                Linkify.addLinks(phoneTW, Linkify.ALL);
                phoneTW.setOnClickListener(v -> {
                    Intent i = new Intent(ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED ? Intent.ACTION_CALL : Intent.ACTION_DIAL);
                    i.setData(Uri.parse("tel:" + shipment.getPhoneForTracer()));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                });
            }

            if(shipment.getAvisForTracer() != null) {
                avisTW.setText(shipment.getAvisForTracer());
            }

            if(shipment.getAdditionalShipmentData() != null) {
                specialsTW.setText(Html.fromHtml(shipment.getAdditionalShipmentData()));
            }
        }
    }

    /**
     * Chooses a destination: the second target for a direct shipment that is already picked up,
     * otherwise the first. It then offers four routing choices and maps the chosen index to an
     * intent. Each startActivity is wrapped, so a missing app shows a toast, or for the first
     * choice a log line, instead of crashing.
     */
    @Override
    public void navigationBarNextButtonClicked() {

        LatLng target;

        if(shipment.getIsDirect() && shipment.getIsPickedUp()) {
            target = getTarget().get(1);
        }
        else {
            target = getTarget().get(0);
        }

        String options[] = {L.get("tcl_route") + " in Nunav", L.get("tcl_route_navigon"), L.get("tcl_route_os"), L.get("tcl_route_sygic")};

        showAlert(L.get("tcl_action"), options, (buttonIndex) -> {

            Intent routeIntent;
            String uri;

            switch (buttonIndex) {
                case 0:
                    routeIntent = new Intent();
                    routeIntent.setData(Uri.parse("geo://q="+shipment.getStreetForTracer()+" "+shipment.getCityForTracer()));
                    routeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(routeIntent);
                    } catch(Exception e) {
                        log("nunavException " + e.getMessage());
                    }
                    break;
                case 1:
                    routeIntent = new Intent("android.intent.action.navigon.START_PUBLIC");
                    routeIntent.putExtra("latitude", target.latitude);
                    routeIntent.putExtra("longitude", target.longitude);

                    try {
                        startActivity(routeIntent);
                    } catch (Exception e) {
                        toast("Die Navigon App ist nicht verfügbar.");
                    }
                    break;
                case 2:
                    // The daddr parameter takes "lat,lng", for example "daddr=52.5,13.4", and the
                    // intent is pinned to the Google Maps activity class.
                    uri = "http://maps.google.com/maps?daddr=" + target.latitude + "," + target.longitude;
                    routeIntent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(uri));
                    routeIntent
                            .setClassName("com.google.android.apps.maps",
                                    "com.google.android.maps.MapsActivity");
                    try {
                        startActivity(routeIntent);
                    } catch (Exception e) {
                        toast("Die Google App ist nicht verfügbar.");
                    }
                    break;
                case 3:
                    // This scheme takes longitude before latitude, so a target at latitude 52.5
                    // and longitude 13.4 yields "|13.4|52.5|drive" after "coordinate".
                    uri = "com.sygic.aura://coordinate|" + target.longitude + "|"
                            + target.latitude + "|drive";
                    routeIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));

                    try{
                        startActivity(routeIntent);
                    }catch(Exception e){
                        toast("Die Sygic App ist nicht verfügbar.");
                    }
                    break;
                case 4:
                    routeIntent = new Intent("android.intent.action.navigon.START_PUBLIC");
                    routeIntent.putExtra("latitude", target.latitude);
                    routeIntent.putExtra("longitude", target.longitude);
                    try {
                        startActivity(routeIntent);
                    } catch (Exception e) {
                        toast("Die TomTom App ist nicht verfügbar.");
                    }
                    break;
            }

        });
    }

    public Shipment getShipment() {
        return shipment;
    }

    /**
     * Renders the tracking progress of one shipment into statusList. The "tracking" value may be a
     * single object or an array; more than one entry stops with a toast, and a missing or empty
     * one shows the "no or several" toast. Each progress item becomes a vertical block with its
     * title, date and media lines, with a 1-pixel divider before every item after the first. An
     * item that throws is logged and skipped.
     */
    public void getAndShowProgressMedia(JSONObject object) {

        JSONArray tracking;
        JSONObject progressData;
        // A single tracking object is wrapped in a one-element array and written back, so the code
        // below handles one form only.
        if (object != null && object.get("tracking") instanceof JSONObject) {
            // TRACK answers exactly one shipment with its entry itself (TrackingActivity reads it so)
            JSONArray one = new JSONArray();
            one.add(object.get("tracking"));
            object.put("tracking", one);
        }
        try {
            tracking = (JSONArray) object.get("tracking");

            if(tracking.size() > 1) {
                toast("Es wurden mehrere Sendungen gefunden, verwenden Sie parcelportal.example zum tracken");
                return;
            }

            // An empty array makes get(0) throw, which the catch turns into the "no or several
            // shipments" toast.
            progressData = (JSONObject) tracking.get(0);

        } catch (Exception e) {
            toast("Es wurden keine oder mehrere Sendungen gefunden, verwenden Sie parcelportal.example zum tracken");
            return;
        }

        // A tracking entry without a "progress" array leaves the list untouched and hidden as
        // before.
        if (progressData == null || !(progressData.get("progress") instanceof JSONArray)) {
            return;
        }

        JSONArray progressArray = (JSONArray) progressData.get("progress");
        // Previous rows are cleared so that a repeated response replaces them instead of
        // appending.
        statusList.removeAllViews();

        // Status-Einträge verarbeiten
        for (int i = 0; i < progressArray.size(); i++) {
            try {
                JSONObject progress = (JSONObject) progressArray.get(i);
                LinearLayout statusLayout = new LinearLayout(this);
                statusLayout.setOrientation(LinearLayout.VERTICAL);
                statusLayout.setPadding(24, 24, 24, 24);

                // Divider vor dem Eintrag (außer bei erstem)
                if (i > 0) {
                    View divider = new View(this);
                    divider.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    divider.setBackgroundColor(getResources().getColor(R.color.divider));
                    statusList.addView(divider);
                }

                // Status-Name/Translation
                TextView nameView = new TextView(this);
                Object translationObj = progress.get("translation");
                Object nameObj = progress.get("name");
                StringBuilder titleText = new StringBuilder();

                // The title joins translation and name with " von ". For translation "Delivered"
                // and name "Depot" it reads "Delivered von Depot"; with only a name it starts with
                // " von".
                if (translationObj != null) {
                    titleText.append(translationObj.toString());
                }
                if (nameObj != null) {
                    titleText.append(" von ").append(nameObj.toString());
                }

                nameView.setText(titleText.toString());
                nameView.setTextSize(16);
                nameView.setTextColor(getResources().getColor(R.color.soft_black));

                // Datum
                TextView dateView = new TextView(this);
                Object datetimeObj = progress.get("datetime");
                if (datetimeObj != null) {
                    dateView.setText(datetimeObj.toString());
                }
                dateView.setTextSize(12);
                dateView.setTextColor(getResources().getColor(R.color.soft_black));
                dateView.setPadding(0, 8, 0, 0);

                statusLayout.addView(nameView);
                statusLayout.addView(dateView);

                // Media-Informationen hinzufügen (z.B. Leergut)
                JSONArray mediaArray = (JSONArray) progress.get("media");
                if (mediaArray != null && !mediaArray.isEmpty()) {
                    TextView mediaView = new TextView(this);
                    StringBuilder mediaText = new StringBuilder();
                    
                    for (int j = 0; j < mediaArray.size(); j++) {
                        try {
                            JSONObject media = (JSONObject) mediaArray.get(j);
                            Object data = media.get("data");
                            
                            // Data kann ein JSONObject (z.B. Leergut-Counts) oder ein String sein
                            if (data instanceof JSONObject) {
                                JSONObject dataObj = (JSONObject) data;
                                
                                // Sortiere die Leergut-Einträge
                                List<Map.Entry<String, Object>> sortedEntries = sortLeergutEntries(dataObj);

                                boolean first = true;
                                // Formatiere für bessere Lesbarkeit in einer Spalte
                                for (Map.Entry<String, Object> entry : sortedEntries) {
                                    String key = entry.getKey();
                                    Object value = entry.getValue();
                                    if (!first) {
                                        mediaText.append("\n");
                                    }
                                    mediaText.append(key).append(": ").append(value);
                                    first = false;
                                }
                            } else if (data instanceof String && !((String) data).isEmpty()) {
                                mediaText.append(data.toString());
                            }
                            
                            // Füge Zeilenumbruch zwischen verschiedenen Media-Einträgen hinzu
                            if (j < mediaArray.size() - 1) {
                                mediaText.append("\n");
                            }
                        } catch (Exception e) {
                            // Skip this media item if there's an error
                            Log.e("MediaParse", "Error parsing media item: " + e.getMessage());
                        }
                    }
                    
                    // A media array that produced no text adds no view.
                    if (mediaText.length() > 0) {
                        mediaView.setText(mediaText.toString().trim());
                        mediaView.setTextSize(14);
                        mediaView.setTextColor(getResources().getColor(R.color.soft_black));
                        mediaView.setPadding(0, 8, 0, 0);
                        statusLayout.addView(mediaView);
                    }
                }

                statusList.addView(statusLayout);
            } catch (Exception e) {
                // Skip this status entry if there's an error
                Log.e("StatusDisplay", "Error creating status entry: " + e.getMessage());
            }
        }

        // The list becomes visible only after a response with a progress array has been rendered.
        statusList.setVisibility(LinearLayout.VISIBLE);
    }

    /**
     * Sortiert Leergut-Einträge nach Preis absteigend.
     * Rollcontainer-Einträge werden ans Ende verschoben.
     */
    private List<Map.Entry<String, Object>> sortLeergutEntries(JSONObject dataObj) {
        // json-simple's JSONObject is a HashMap, so keySet order is not the order the server sent;
        // ties in the sort below keep this hash order.
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        
        // Convert JSONObject entries to a list
        for (Object keyObj : dataObj.keySet()) {
            String key = (String) keyObj;
            Object value = dataObj.get(key);
            entries.add(new AbstractMap.SimpleEntry<>(key, value));
        }
        
        // Sort entries: first those containing "(geliefert)", then by price descending
        entries.sort((a, b) -> {
            String keyA = a.getKey();
            String keyB = b.getKey();
            
            boolean aContainsGeliefert = keyA.contains("(geliefert)");
            boolean bContainsGeliefert = keyB.contains("(geliefert)");
            boolean aContainsZurueck = keyA.contains("(zurück)");
            boolean bContainsZurueck = keyB.contains("(zurück)");
            
            // Prüfe auf Rollcontainer (case-insensitive)
            boolean aIsRollcontainer = keyA.toLowerCase().contains("rollcontainer");
            boolean bIsRollcontainer = keyB.toLowerCase().contains("rollcontainer");
            
            // Entries with "(geliefert)" go to the front
            if (aContainsGeliefert && !bContainsGeliefert) {
                return -1;
            } else if (!aContainsGeliefert && bContainsGeliefert) {
                return 1;
            }
            // If both contain "(geliefert)", sort by price
            else if (aContainsGeliefert && bContainsGeliefert) {
                // Rollcontainer ans Ende
                if (aIsRollcontainer && !bIsRollcontainer) {
                    return 1;
                } else if (!aIsRollcontainer && bIsRollcontainer) {
                    return -1;
                } else if (aIsRollcontainer && bIsRollcontainer) {
                    // Both are Rollcontainer, keep original order
                    return 0;
                }
                
                // A key without a price parses to 0.0, so it sorts after every priced key in its
                // group.
                double priceA = extractPriceFromKey(keyA);
                double priceB = extractPriceFromKey(keyB);
                // Sort descending (highest price first)
                return Double.compare(priceB, priceA);
            } else if (aContainsZurueck && bContainsZurueck) {
                // Rollcontainer ans Ende
                if (aIsRollcontainer && !bIsRollcontainer) {
                    return 1;
                } else if (!aIsRollcontainer && bIsRollcontainer) {
                    return -1;
                } else if (aIsRollcontainer && bIsRollcontainer) {
                    // Both are Rollcontainer, keep original order
                    return 0;
                }
                
                double priceA = extractPriceFromKey(keyA);
                double priceB = extractPriceFromKey(keyB);
                // Sort descending (highest price first)
                return Double.compare(priceB, priceA);
            }
            // Otherwise maintain original order
            return 0;
        });
        
        return entries;
    }
    
    /**
     * Extrahiert den Preis aus einem Leergut-Key.
     */
    private double extractPriceFromKey(String key) {
        try {
            // Suche nach dem Pattern "à X.XX €" oder "à X,XX €"
            Pattern pattern = Pattern.compile("à\\s+(\\d+)[,.]?(\\d*)\\s*€");
            Matcher matcher = pattern.matcher(key);
            
            if (matcher.find()) {
                String intPart = matcher.group(1);
                String decPart = matcher.group(2);
                
                if (decPart != null && !decPart.isEmpty()) {
                    return Double.parseDouble(intPart + "." + decPart);
                } else {
                    return Double.parseDouble(intPart);
                }
            }
        } catch (Exception e) {
            Log.e("PriceExtraction", "Error extracting price from key: " + key, e);
        }
        // Keys with no match, or a parse failure, end up here.
        return 0.0;
    }

    @Override
    public void navigationBarBackButtonClicked() {

        // When photo documentation still holds images, leaving needs the single Delete choice,
        // which resets the images and then finishes; otherwise the screen closes at once.
        if(PDPhotoDocumentation.getInstance().isAnyImageInList()) {
            ArrayList<String> options = new ArrayList<>();
            options.add(getString(R.string.delete));

            showAlert(getString(R.string.image_existing), options, (buttonNumber) -> {
                if(options.get(buttonNumber).equals(getString(R.string.delete))) {
                    PDPhotoDocumentation.getInstance().reset();
                    finish();
                }
            });

        }
        else {
            finish();
        }

    }

    /**
     * The extra navigation button has no action on this screen.
     */
    @Override
    public void navigationBarExtraButtonClicked() {

    }

    private void showCTDIJobIsNotScanned() {
        // The dialog is skipped while the activity is finishing, since it would have no window to
        // attach to; its only button's callback is empty.
        if (!isFinishing()) {
            android.app.AlertDialog dialog = TCAlertBuilder.create(this,getString(R.string.ctdiNotEnabled), new String[]{L.get("tcl_cancel")}, buttonNumber -> {
            });
            dialog.show();

        }
    }

    /**
     * Builds and starts the intent for a tapped status item. The action
     * "shipment_yes_empty_container" replaces the item's own intent with LoadingEquipmentActivity
     * and an equipment map; every other action keeps the item's intent and adds shipment, group,
     * scan and status extras. Any exception is printed, and no activity is started.
     */
    @Override
    public void menuItemClicked(TCMenuItem menuItem) {

        try {

            Intent intent = menuItem.getIntent(JobDetailsActivity.this);

            if(menuItem.getAction().equals("shipment_yes_empty_container")) {
                // The shipment goes through TCSystemServices rather than an extra, so the next
                // screen reads the same object.
                TCSystemServices.getInstance().setShipment(shipment);
                intent = new Intent(getApplicationContext(), LoadingEquipmentActivity.class);
                intent.putExtra("backButtonTitle", getTitle().toString());

                HashMap<String, Object> equipment = new HashMap<>();
                ArrayList<JSONObject> list = ChargingTypes.getInstance().getValues();

                log("equipment1 " + list.toString());

                // Every charging-type label starts at count 0; duplicate labels collapse into one
                // key.
                for(int i = 0; i < list.size(); i++) {
                    equipment.put(list.get(i).get("label").toString(), 0);
                }

                intent.putExtra("equipment", equipment);
                // The status id is converted through its text form, so a Long 35 becomes the int
                // 35 stored as status_id on the shipment.
                shipment.setInteger("status_id", Integer.parseInt(menuItem.getStatusId().toString()));
                intent.putExtra("STATUS_ID", Long.valueOf(menuItem.getStatusId().toString()));
            }
            else {
                // mustScan is true only when setting 44 is exactly 1; a missing setting throws and
                // ends in the catch below.
                boolean mustScan = SettingsFromDB.get(44).intValue() == 1;

                intent.putExtra("shipment_id", shipment.getShipmentId());
                intent.putExtra("group_reference", shipment.getGroupReference());
                intent.putExtra("mustScan", mustScan);
                intent.putExtra("statusId", menuItem.getStatusId());
                intent.putExtra("clickedMenuItem", menuItem.getItemAction());

                // The filter status is 6 for a shipment already picked up and 4 otherwise, passed
                // as a Long.
                if (shipment.getIsPickedUp()) {
                    intent.putExtra("filterStatusId", 6L);
                } else {
                    intent.putExtra("filterStatusId", 4L);
                }
            }

            startActivity(intent);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bound in onCreate before the TRACK request; getAndShowProgressMedia clears it and fills it
     * with one block per progress entry.
     */
    private LinearLayout statusList;
}
