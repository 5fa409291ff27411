/*
 * Drives the screen shown before signing a delivery. It shows the first shipment's details and one
 * tappable label per scanned barcode, and offers barrier, arrival and waiting-time buttons.
 * Tapping a label cycles its mark in ExtraRoundBarcode's shared lists and mirrors the mark into a
 * ScanViewModel. Pressing next saves those marks and then either continues the normal flow or
 * starts an extra round for the marked barcodes; stopHere tells onResume whether to halt the
 * return to the main menu at this screen. The waiting-time start is kept in SharedPreferences and
 * a Handler refreshes the button label from it.
 */
package com.obrotro.ui.signature;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.obrotro.R;
import com.obrotro.data.model.language.L;
import com.obrotro.data.model.settings.SettingsFromDB;
import com.obrotro.data.model.shipment.Shipment;
import com.obrotro.data.model.shipmentvars.ShipmentVars;
import com.obrotro.data.scan.DirectStatus;
import com.obrotro.data.scan.Scan;
import com.obrotro.ui.base.TCActivity;
import com.obrotro.ui.navbar.api.NavigationBarButtonHandler;
import com.obrotro.ui.navbar.api.NavigationUnit;
import com.obrotro.ui.scan.ScanViewModel;
import com.obrotro.ui.utilities.ActionStackHelper;
import com.obrotro.ui.utilities.TCSystemServices;
import com.obrotro.utilities.listener.TCButtonOnClickListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONObject;

public class PreSignatureOnDeliverySwitchActivity extends TCActivity implements NavigationBarButtonHandler {

    /**
     * Bundle key under which onSaveInstanceState keeps the waiting-time start string. SHARED_NAME
     * and SHARED_KEY_WAITING_TIME name the preferences file and the entry holding that string.
     */
    private static String PERSIST_KEY_WAITING_TIME = "PERSIST_KEY_WAITING_TIME";
    public static String SHARED_NAME = "SHARED_NAME";
    public static String SHARED_KEY_WAITING_TIME = "SHARED_KEY_WAITING_TIME";

    private String title = "";

    NavigationUnit navBar;
    /**
     * Defaults to 6 and is replaced in onCreate by the STATUS_ID intent extra. onResume, the next
     * button and the view model all read it.
     */
    private long statusId = 6;
    Integer status_id_arrival = 27;
    private ScanViewModel scanViewModel;
    /**
     * Intent extra keys read in onCreate. When a flag extra is missing it counts as true, so the
     * button is shown.
     */
    public static final String SHOW_WAITING_TIME_BUTTON = "HIDE_WAITING_TIME_BUTTON";
    public static final String SHOW_ARRIVAL_BUTTON = "SHOW_ARRIVAL_BUTTON";
    public static final String STATUS_ID = "STATUS_ID";
    /**
     * Created on the thread that constructs the activity, so the refresh Runnable runs on the UI
     * thread and may touch the button.
     */
    private Handler handler = new Handler();
    private Button waitTimeButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pre_signature_on_delivery);

        title = L.get("tcl_overview");

        boolean shouldShowWaitingTimeButton = getIntent().getBooleanExtra(SHOW_WAITING_TIME_BUTTON, true);
        boolean shouldShowArrivalButton = getIntent().getBooleanExtra(SHOW_ARRIVAL_BUTTON, true);

        // setting 34 must be 1 for the arrival button to be shown
        SettingsFromDB.getInstance();
        if( SettingsFromDB.get(34) != 1 )
            shouldShowArrivalButton = false;

        // Must run before initScanViewModel, which passes statusId to the view model.
        // finalStatusId is the copy the barrier listener captures.
        final long finalStatusId = statusId = getIntent().getLongExtra(STATUS_ID, 6);

        initScanViewModel();
        navBar = findViewById(R.id.nav);
        navBar.setButtonHandler(this);
        navBar.setTitle(title);
        navBar.setBackButtonTitle(getIntent().getStringExtra("backButtonTitle"));
        navBar.setNextButtonTitle(L.get("tcl_next"));
        setupShipmentView();

        btnBarrier = findViewById(R.id.barrier);
        btnBarrier.setText(L.get("tcl_barrier"));
        btnBarrier.setOnClickListener(new TCButtonOnClickListener() {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                // The barrier button opens the variations screen with 7L and this screen's status,
                // independent of any barcode marks.
                startActivity(getVariationsIntent(7L, finalStatusId, title, L.get("tcl_barrier")));
                Scan.getInstance().setStatusText(L.get("tcl_barrier"));
            }
        });

        final Button arrivalButton = button(R.id.arrival );

        if( shouldShowArrivalButton ) {
            arrivalButton.setOnClickListener( new TCButtonOnClickListener() {

                @Override
                public void onClick( View view ){
                    super.onClick( view );
                    // The scanned codes are copied into a new list before they are handed to
                    // DirectStatus.
                    List<String> barcodeStrings = new ArrayList<String>();
                    for( String s : Scan.getInstance().getScanItemsCodeStrings() )
                        barcodeStrings.add( s );

                    DirectStatus.getInstance().setStatus( status_id_arrival );
                    DirectStatus.getInstance().setBarcodes( barcodeStrings );

                    // Called only after the status and barcodes are set on DirectStatus.
                    DirectStatus.getInstance().ready();

                    JSONObject statusObj = new JSONObject();
                    statusObj.put( "status_id", status_id_arrival );

                    // Disabling the button lets arrival be sent once per screen instance.
                    view.setEnabled( false );
                    Toast.makeText( getApplicationContext(), getString( R.string.message_arrival_send ), Toast.LENGTH_LONG ).show();
                }
            });
        } else {
            arrivalButton.setVisibility( View.GONE );
        }

        // Clears any start time left by an earlier screen. After recreation,
        // onRestoreInstanceState runs after onCreate and writes the saved start back.
        clearPersistedWaitingTime();
        waitTimeButton = button(R.id.wait_time);
        if( shouldShowWaitingTimeButton ) {
            waitTimeButton.setText( L.get( "tcl_waiting_time" ));

            waitTimeButton.setOnClickListener( new TCButtonOnClickListener() {

                @Override
                public void onClick( View view ){
                    super.onClick( view );
                    Toast.makeText(getApplicationContext(), L.get("tcl_waiting_time_alert"), Toast.LENGTH_LONG).show();
                    // Stores the start time first, so the first refresh, 100 ms later, already
                    // finds it.
                    persistWaitingTime( new Date());
                    PreSignatureOnDeliverySwitchActivity.this.handler.postDelayed(PreSignatureOnDeliverySwitchActivity.this.updateWaitingTimePreview, 100);
                    waitTimeButton.setEnabled(false);
                }
            });
        } else
            waitTimeButton.setVisibility( View.GONE );
    }

    /**
     * Reposts itself every 5000 ms until the screen is destroyed. The label changes only while a
     * start time is stored and the minutes string is non-empty.
     */
    private Runnable updateWaitingTimePreview = new Runnable()
    {

        public void run() {
            // The start is read from preferences on each tick, so a start restored after
            // recreation is picked up without extra wiring.
            String persistedWaitingTime = getPersistedWaitingTime();
            String minutes = SignatureNameActivity.getWaitingTimeMinutes(persistedWaitingTime);
            if (waitTimeButton != null && !minutes.equals("")) {
                waitTimeButton.setText( L.get( "tcl_waiting_time" ) + " (" + minutes + " min)" );
            }
            handler.postDelayed(this, 5000);
        }
    };

    @Override
    protected void onDestroy() {
        // A recreated screen starts its own refresh from the restored start time.
        handler.removeCallbacks(updateWaitingTimePreview);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the stored string, which is "" when no waiting time was started.
        outState.putString( PERSIST_KEY_WAITING_TIME, getPersistedWaitingTime() );
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        try {
            String waitingTime = savedInstanceState.getString(PERSIST_KEY_WAITING_TIME);
            // An empty string means no timer was running, so nothing is restored and no refresh is
            // started.
            if (!waitingTime.equals("")) {
                // Parses the Date.toString() text written by persistWaitingTime and stores it
                // again, because onCreate cleared the preference.
                persistWaitingTime(new Date(waitingTime));
                this.handler.postDelayed(this.updateWaitingTimePreview, 100);
                // waitTimeButton is already assigned here, because onCreate runs before this
                // method.
                waitTimeButton.setEnabled(false);
                logToLocalFile( null, "restore waiting time " + waitingTime );
            }
        } catch (Error error) {}

        super.onRestoreInstanceState(savedInstanceState);
    }

    private void persistWaitingTime(Date date) {
        SharedPreferences preferences = getSharedPreferences(SHARED_NAME, MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        String waitingTime = date.toString();
        ed.putString(SHARED_KEY_WAITING_TIME, waitingTime);
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so getPersistedWaitingTime sees the new value immediately.
        ed.apply();
        logToLocalFile( null, "persist waiting time " + waitingTime );
    }

    private String getPersistedWaitingTime() {
        SharedPreferences preferences = getSharedPreferences(SHARED_NAME, MODE_PRIVATE);
        return preferences.getString(SHARED_KEY_WAITING_TIME, "");
    }

    private void clearPersistedWaitingTime() {
        SharedPreferences preferences = getSharedPreferences(SHARED_NAME,MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        // Writes "" instead of removing the entry, the same value the getter returns as its
        // default, so both mean "not started".
        ed.putString(SHARED_KEY_WAITING_TIME, "");
        ed.apply();
    }

    private void setupShipmentView() {
        // Only the first shipment is shown. With an empty list, neither the details nor the
        // barcodes are filled.
        if( Scan.getInstance().getShipmentList().size() > 0 ) {
            final Shipment shipment = Scan.getInstance().getShipmentList().get( 0 );

            // In this branch, company and special get HTML-rendered text, the address lines are
            // hidden and the phone field is left as is.
            if (ShipmentVars.getInstance().isFound()) {

                textView(R.id.company).setText(Html.fromHtml( shipment.getDynamicShipmentVars()));
                textView(R.id.special).setText(Html.fromHtml( shipment.getAdditionalShipmentData()));

                textView(R.id.name).setVisibility(View.GONE);
                textView(R.id.street).setVisibility(View.GONE);
                textView(R.id.city_zip).setVisibility(View.GONE);
                textView(R.id.recipient_avis).setVisibility(View.GONE);
                textView(R.id.recipient_address_additional).setVisibility(View.GONE);
            } else {
                textView(R.id.company).setText(shipment.getRecipientCompany());
                textView(R.id.name).setText(shipment.getRecipientName());
                textView(R.id.street).setText(shipment.getRecipientAddressStreet());
                // String concatenation turns a null zipcode or city into the text "null".
                textView(R.id.city_zip).setText(shipment.getRecipientAddressZipcode() + " " + shipment.getRecipientAddressCity());
                textView(R.id.recipient_avis).setText(shipment.getRecipientAvis());
                textView(R.id.recipient_address_additional).setText(shipment.getRecipientAddressAdditional());
                textView(R.id.special).setText(Html.fromHtml(shipment.getAdditionalShipmentData()));

                TextView recipientPhone = textView(R.id.recipient_phone);
                recipientPhone.setText(shipment.getRecipientPhone());

                Linkify.addLinks( recipientPhone, Linkify.ALL );

                recipientPhone.setOnClickListener( new View.OnClickListener(){
                    @Override
                    public void onClick( View v ){
                        // ACTION_CALL dials directly and needs the CALL_PHONE permission; without it
                        // the dialer opens.
                        Intent intent = new Intent(ContextCompat.checkSelfPermission(PreSignatureOnDeliverySwitchActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse("tel:" + shipment.getRecipientPhone()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
            }

            showBarcodes();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When a return to the main menu is under way, this screen finishes and passes it on
        // unless stopHere was set by an extra round started from here.
        if( ActionStackHelper.getInstance().shouldGoBackToMainMenu() ){
            if( !stopHere ){
                finish();
                return;
            } else {
                stopHere = false;

                ActionStackHelper.getInstance().stopGoingBackToMainMenu();
                Scan.getInstance().clearExtraRoundData();
                // Red marks are always dropped here. Yellow marks are dropped unless Scan reports
                // an extra round made for status 7.
                ExtraRoundBarcode.getRedBarcodes().clear();

                if( !Scan.getInstance().hasMadeExtraRoundForStatus7() )
                    ExtraRoundBarcode.getYellowBarcodes().clear();

                // If scanned items remain, the screen stays and redraws. Otherwise the return to
                // the main menu is resumed.
                if( Scan.getInstance().hasScanItems() ){
                    showBarcodes();
                    return;
                } else {
                    ActionStackHelper.getInstance().goBackToMainMenu();
                    finish();
                    return;
                }
            }
        }

        // A normal resume restores this screen's status on Scan, moves extra-round barcodes back
        // into the scan items, then redraws the labels.
        Scan.getInstance().setStatus( statusId );
        Scan.getInstance().resetExtraRoundAndMoveExtraRoundBarcodesBackToScanItems();

        stopHere = false;
        showBarcodes();
    }

    @Override
    public void onBackPressed() {
        // Clears the shared marks so the next screen that uses ExtraRoundBarcode starts with every
        // barcode unmarked.
        ExtraRoundBarcode.clear();
        TCSystemServices.getInstance().backClicked();
        finish();
    }

    /**
     * Rebuilds the list from scratch, with one label and one hr() divider per scanned code. The
     * listener is attached after addView, but before any tap can reach it.
     */
    private void showBarcodes()
    {
        LinearLayout container = findViewById(R.id.shipments_container);
        container.removeAllViews();

        for (final String barcode : Scan.getInstance().getScanItemsCodeStrings()) {
            ensureBarcodeExistsInViewModel( barcode );
            ExtraRoundBarcode extraRoundBarcode = new ExtraRoundBarcode( barcode );
            container.addView( extraRoundBarcode.view( this ) );
            extraRoundBarcode.setOnClickListener( v -> {
                syncBarcodeStatusToViewModel( barcode );
                // The barrier button is enabled only while no barcode is marked, e.g. after a red
                // label cycles back to unmarked.
                toggleBarrierAndVariationButtonStates( ExtraRoundBarcode.isEmpty());
            });
            container.addView(hr());

            // The initial sync pushes marks that survived from earlier, such as kept yellow ones,
            // into the view model without waiting for a tap.
            syncBarcodeStatusToViewModel( barcode );
        }
    }

    private void toggleBarrierAndVariationButtonStates(boolean isEnabled) {
        if (btnBarrier != null)
            btnBarrier.setEnabled( isEnabled );
    }

    @Override
    public void navigationBarExtraButtonClicked(){}

    @Override
    public void navigationBarBackButtonClicked() {
        onBackPressed();
    }

	String barcode;
    private Button btnBarrier;

    @Override
    public void navigationBarNextButtonClicked() {
        // Runs first, so the view model is saved before any branch navigates away.
        persistCurrentPieceStates();

        // For status 4, setting 35 selects the variations screen and setting 37 selects the
        // signature screen. If neither is 1, the ready alert is shown.
        if( statusId == 4L ){
            Scan.getInstance().setStatus( statusId );
            Scan.getInstance().setStatusText( L.get( "tcl_fetched" ));

            if( SettingsFromDB.get( 35 ) == 1 ){
                startActivity( getVariationsIntent( statusId, 0L, title, L.get( "tcl_deviation" )));
            } else if( SettingsFromDB.get( 37 ) == 1 ){
                Intent intent = new Intent( getApplicationContext(), SignatureActivity.class );
                intent.putExtra( "backButtonTitle", title );
                intent.putExtra( "statusId", statusId);
                startActivity( intent );
            } else showReadyAlert();
        } else {
            if( ExtraRoundBarcode.isEmpty()) {
                Scan.getInstance().setStatusText( L.get("tcl_deliver") );
                startNextActivity();
            } else {
                // Always true in this branch. It makes onResume stop here when the extra round
                // returns to the main menu.
                stopHere = !ExtraRoundBarcode.isEmpty();

                // Red marks take precedence. For example, with A red and B yellow, only A starts a
                // round with 7L, and B stays yellow for a later round.
                if (ExtraRoundBarcode.hasRedBarcodes()) {
                    Scan.getInstance().startExtraVariationSitupsForBarcodes(ExtraRoundBarcode.getRedBarcodes());
                    Scan.getInstance().setExtraRoundStatus(7L);
                    Intent intent = getVariationsIntent(7L, L.get("tcl_barrier"));
                    Scan.getInstance().setStatusText(L.get("tcl_barrier"));
                    startActivity(intent);
                } else {
                    Scan.getInstance().startExtraVariationSitupsForBarcodes(ExtraRoundBarcode.getYellowBarcodes());
                    Scan.getInstance().setExtraRoundStatus(statusId);
                    Intent intent = getVariationsIntent(statusId, L.get("tcl_deviation"));
                    Scan.getInstance().setStatusText(L.get("tcl_deviation"));
                    startActivity(intent);
                }
            }
        }
    }

    private void startNextActivity(){
        // The screen registered in TCSystemServices comes first, and SignatureActivity is the
        // fallback when none is registered.
        Class nextView = TCSystemServices.getInstance().getNextView();

        if( nextView == null )
            nextView = SignatureActivity.class;

        Intent intent = new Intent( getApplicationContext(), nextView );
        intent.putExtra( "backButtonTitle", title );
        startActivity( intent );
    }

    private void initScanViewModel() {
        scanViewModel = new ScanViewModel(
                this,
                getClass().getSimpleName(),
                statusId,
                resolveGroupReference()
        );
    }

    /**
     * Scan's own reference is used first, then the first shipment's reference. The method returns
     * "" instead of null when neither is available.
     */
    private String resolveGroupReference() {
        String groupReference = Scan.getInstance().getGroupReference();
        if (groupReference != null && !groupReference.isEmpty()) {
            return groupReference;
        }

        List<Shipment> shipmentList = Scan.getInstance().getShipmentList();
        if (shipmentList == null || shipmentList.isEmpty()) {
            return "";
        }

        Shipment shipment = shipmentList.get(0);
        if (shipment == null || shipment.getGroupReference() == null) {
            return "";
        }

        return shipment.getGroupReference();
    }

    private void ensureBarcodeExistsInViewModel(String pieceId) {
        // A missing view model or an empty code is skipped, so neither reaches addBarcode.
        if (scanViewModel == null || pieceId == null || pieceId.isEmpty()) {
            return;
        }

        scanViewModel.addBarcode( pieceId );
    }

    private void syncBarcodeStatusToViewModel(String pieceId) {
        if (scanViewModel == null || pieceId == null || pieceId.isEmpty()) {
            return;
        }

        // 2 = red (barrier), 1 = yellow (deviation), 0 = unmarked
        int status = 0;
        if (ExtraRoundBarcode.getRedBarcodes().contains( pieceId ))
            status = 2;
        else if (ExtraRoundBarcode.getYellowBarcodes().contains( pieceId ))
            status = 1;

        scanViewModel.updateItemStatus( pieceId, status );
    }


    private void persistCurrentPieceStates() {
        if (scanViewModel == null) {
            return;
        }

        // Every scanned code is added and synced again before saving, so codes never drawn or
        // tapped are still stored with their mark.
        for (String pieceId : Scan.getInstance().getScanItemsCodeStrings()) {
            ensureBarcodeExistsInViewModel( pieceId );
            syncBarcodeStatusToViewModel( pieceId );
        }

        Scan.getInstance().setStatus( statusId );

        String groupReference = resolveGroupReference();
        // An empty reference is not written, so an existing value on Scan stays.
        if (!groupReference.isEmpty()) {
            Scan.getInstance().setGroupReference( groupReference );
        }

        scanViewModel.savePermanent();
    }
}
