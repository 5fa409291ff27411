/*
 * Collects barcodes from the manual input field, hardware keys, the camera scanner, Bluetooth
 * scanner messages and restored data into one list, and shows each code as a row coloured by its
 * per-barcode process state. Every code enters through pushBarcode, which cleans it, rejects
 * duplicates, puts it at the top of items, sorts, persists the list to SharedPreferences and
 * rebuilds the adapter. Four maps hold the shared state: items, processList (created lazily while
 * rows are drawn), scannedItemList (shipment details written by lookup tasks) and
 * shipmentCounterList. This state is saved to the instance bundle and to a JSON slot, so onResume
 * can offer to restore an interrupted session. The next button hands the actually scanned codes to
 * the Scan singleton and runs LookupTask, which opens the add-shipment dialog, the next configured
 * view or the ready alert.
 */
package com.obrotro.ui.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.obrotro.R;
import com.obrotro.data.DataManager;
import com.obrotro.data.TCApplication;
import com.obrotro.data.bluetooth.BluetoothService;
import com.obrotro.data.concurrency.TCParallelTask;
import com.obrotro.data.concurrency.TaskParams;
import com.obrotro.data.concurrency.TaskResult;
import com.obrotro.data.location.TCGeoLocation;
import com.obrotro.data.model.chargingtypes.ChargingTypes;
import com.obrotro.data.model.language.L;
import com.obrotro.data.model.scan.ScanProcessItem;
import com.obrotro.data.model.settings.SettingsFromDB;
import com.obrotro.data.model.shipment.Shipment;
import com.obrotro.data.scan.CodeItem;
import com.obrotro.data.scan.Scan;
import com.obrotro.data.userdata.KeyValueStorage;
import com.obrotro.tobeextracted.images.PDImagesActivity;
import com.obrotro.ui.base.TCActivity;
import com.obrotro.ui.datacorrection.DataCorrectionActivity;
import com.obrotro.ui.jobs.JobsActivity;
import com.obrotro.ui.loadingequipment.LoadingEquipmentActivity;
import com.obrotro.ui.navbar.api.NavigationBarButtonHandler;
import com.obrotro.ui.navbar.api.NavigationUnit;
import com.obrotro.ui.shipment.ShipmentActivity;
import com.obrotro.ui.shipment.ShipmentInformationView;
import com.obrotro.ui.utilities.ActionStackHelper;
import com.obrotro.ui.utilities.NextView;
import com.obrotro.ui.utilities.TCSystemServices;
import com.obrotro.utilities.alert.TCAlertListener;
import com.obrotro.utilities.settings.TCSettings;

import dm.zbar.android.scanner.ZBarScannerActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Acts as its own navigation bar handler and as the click and long-click listener of the scan
 * list, so the bar buttons and row taps all arrive here. Subclasses change screen behaviour
 * through the protected hooks and through subclasses of LookupPerBarcodeTask.
 */
public class ScanActivity extends TCActivity implements NavigationBarButtonHandler, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState. Items are stored as a
     * list of plain barcode strings, and the maps are stored as serializables.
     */
    public static final String STATE_ITEMS = "STATE_ITEMS";
    public static final String STATE_STATUS = "STATE_STATUS";
    public static final String STATE_SCANNED_ITEM_LIST = "STATE_SCANNED_ITEM_LIST";
    public static final String STATE_PROCESS_LIST = "STATE_PROCESS_LIST";
    public static final String STATE_SHIPMENT_COUNTER_LIST = "STATE_SHIPMENT_COUNTER_LIST";
    /**
     * Backing list of the scan ListView, kept newest first by addBarcode. It is final and always
     * changed in place (clear and addAll), because every ScanAdapter built by reload wraps this
     * same list, and adapter.sort reorders it directly.
     */
    final List<CodeItem> items = new ArrayList<>();
    /**
     * Barcode-to-itself map; pushBarcode adds each accepted code, and removeBarcode rebuilds it
     * from the remaining items.
     */
    HashMap<String, String> barcodeList = new HashMap<>();
    /**
     * Distinct group_reference values of looked-up barcodes, keyed and valued by the reference.
     * Its size is the shipment count shown on screen, so two parcels of one group count as one
     * shipment.
     */
    HashMap<String, String> shipmentCounterList = new HashMap<>();
    /**
     * Shipment details per barcode as written by LookupPerBarcodeTask.setTextCellValues. getView
     * reads keys such as group_reference, name, street, city, area, job_order, appointment,
     * weight, the dimensions, placeholder and barcode_label from these maps.
     */
    HashMap<String, HashMap> scannedItemList = new HashMap<>();
    /**
     * Per-barcode processing state (actually scanned, warning, error, success, scan time). It
     * drives row colours, sorting during negative scans, and which codes nextClicked passes on.
     * Most entries are created inside ScanAdapter.getView.
     */
    HashMap<String, ScanProcessItem> processList = new HashMap<>();
    TextView shipmentCount;
    EditText textInput;
    TextInputLayout barcodeInputLayout;
    TextView barcodeCount;
    ScanAdapter adapter;
    boolean hasJobItem;
    Shipment shipment;
    protected TextView barcodeSum;
    protected TextView countPackes;
    /**
     * The code most recently accepted by pushBarcode. getView compares each row against it to tell
     * a fresh scan (marked scanned, with a warning) from a restored or prefilled one (marked not
     * scanned, with an error).
     */
    String lastBarcodeInList = "";
    boolean noSender;
    boolean noRecipient;

    String locationBarcode = "";
    ListView listView;

    /**
     * Set to false in onFirstStartOriginal when any scan item of the job is a track code. After
     * that, addMissingBarcodes returns without listing needed codes.
     */
    private boolean addNeededBarcodes = true;

    boolean hasNextSteps = false;
    boolean signatureRequired = false;
    boolean lookupOnlyLocal = false;
    /**
     * When true, LookupTask.after always shows the add-shipment dialog, even when the lookup found
     * a shipment.
     */
    boolean showAddShipmentDialog = false;
    /**
     * editAddressDialog and chargingEquipmentDialog add their entries to the row menu in
     * onBarcodeItemClicked.
     */
    boolean editAddressDialog = false;
    boolean chargingEquipmentDialog = false;
    boolean autoScan = false;
    boolean showReasons = false;
    boolean cameraWasUsed = false;
    public boolean isNegativeScan = true;
    /**
     * Together with the inherited isClosedWithDone flag, these decide in onDestroy whether the
     * list is persisted or wiped. listSavedByUser is also written into the persisted JSON.
     */
    public boolean userAborted = false;
    public boolean listSavedByUser = false;
    /**
     * callOnFirstStart marks that onFirstStart fired. isStateRestored marks that a bundle was
     * restored. onResume runs onFirstStartOriginal only when the first is set and the second is
     * not, and then resets both.
     */
    private boolean callOnFirstStart = false;
    private boolean isStateRestored = false;
    NavigationUnit navBar;
    String title;
    protected List<String> target = new ArrayList<>();
    /**
     * Backs the missingBarcodes list adapter built in onCreate. addMissingBarcodes appends the
     * job's needed codes that have not been scanned yet.
     */
    protected List<String> missing = new ArrayList<>();
    /**
     * Set by addBarcode to the code just added. A LookupPerBarcodeTask copies it when the task
     * object is created.
     */
    protected String currentBarcode = "";
    /**
     * Status id taken from the "statusId" extra (0 when absent), overwritten from the bundle on
     * restore. It is passed to Scan, to the lookups and to notFoundDialog.
     */
    Long status = 0L;
    LinearLayout actionBar;
    RelativeLayout bottomBar;

    private NextView theViewAfterShipment = null;

    /**
     * Request codes for startActivityForResult, used by onActivityResult to tell camera scans,
     * address edits and label photos apart.
     */
    private static final int TRACKING_LABEL_IMAGE = 2;

    /**
     * A single preferences file serves every scan screen. PERSIST_SHARED_KEY picks the slot for
     * one screen inside it.
     */
    private final String PERSIST_SHARED_NAME = "ScanActivityPersist";
    /**
     * Not final because onCreate appends getPersistUniqueName() to it, once per activity instance.
     */
    private String PERSIST_SHARED_KEY = "BARCODE_ITEMS_";
    private static final int ZBAR_SCANNER_REQUEST = 0;
    private static final int REQUEST_ADDRESS_CHANGE = 1;
    /**
     * The last dialog shown for each title by showShipmentHint. It is used only to avoid showing a
     * second copy of a hint that is still on screen.
     */
    private final HashMap<String, AlertDialog> presentedDialogs = new HashMap<>();

    /**
     * Joins the runtime simple class name with the title extra, with spaces replaced by
     * underscores. For example, ScanActivity with title "Pick up" gives "ScanActivityPick_up", so
     * the key becomes "BARCODE_ITEMS_ScanActivityPick_up". The intent must carry a title, since
     * replace is called on it.
     */
    public String getPersistUniqueName() {
        return this.getClass().getSimpleName() +
                getIntent().getStringExtra("title").replace(' ', '_');
    }

    /**
     * True only when DB setting 32 equals 1 and the status is 5.
     * allowDuplicateForNegativePreloadedItem and sortList both depend on this value.
     */
    public boolean isNegativeScan() {
        return SettingsFromDB.getInstance().mget(32) == 1
                && status == 5;
    }

    /**
     * The order of steps matters. The persistence key is completed first, then the layout is set
     * and the views are found. The extras and job shipment are read, the nav bar and input field
     * are set up, and reload runs last, because it writes to barcodeCount, shipmentCount and
     * listView, which must already be found.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // set persist unique name before super.onCreate
        this.PERSIST_SHARED_KEY += getPersistUniqueName();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.scan);

        bottomBar = findViewById(R.id.bottomBar);
        // A long press on the bottom bar opens the job list and passes this screen's title as the
        // back label. Returning false reports the long click as not consumed.
        bottomBar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Intent intent = new Intent(getBaseContext(), JobsActivity.class);
                intent.putExtra("backButtonTitle", ScanActivity.this.title);
                startActivity(intent);
                return false;
            }
        });
        actionBar = findViewById(R.id.action_bar);

        status = getIntent().getLongExtra("statusId", 0);
        signatureRequired = getIntent().getBooleanExtra("signatureRequired", false);
        autoScan = getIntent().getBooleanExtra("autoScan", false);

        locationBarcode = getIntent().getStringExtra("location_barcode");

        log("shipmentstatus: " + status);
        logToLocalFile(null, "status_id", status + "");

        countPackes = findViewById(R.id.countPackages);
        countPackes.setVisibility(View.INVISIBLE);

        ArrayAdapter<String> targetAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.small_list_item, missing);
        ListView missingBarcodes = findViewById(R.id.missingBarcodes);
        missingBarcodes.setAdapter(targetAdapter);

        // shipment_id 0 means the screen is not tied to a job. For any other id, hasJobItem is
        // true only if DataManager finds the shipment, and only then are its needed barcodes
        // listed. addAditionalShipmentInformation returns early on a null shipment.
        Integer shipmentId = getIntent().getIntExtra("shipment_id", 0);
        if (shipmentId != 0) {
            // init view with selected jobRecord
            this.shipment = DataManager.getInstance().getShipmentById(shipmentId);
            this.hasJobItem = this.shipment != null;

            this.addAditionalShipmentInformation(this.shipment);
            if (hasJobItem) {
                this.addMissingBarcodes(null, this.shipment);
            }

            setNextViewParam(shipment);
        } else {
            setNextViewParam(null);
        }

        navBar = findViewById(R.id.scan_nav);
        navBar.setButtonHandler(this);
        title = getIntent().getStringExtra("title");
        // A null or empty title leaves the Scan workflow title unchanged.
        if (title != null && !title.isEmpty()) {
            Scan.getInstance().setWorkflowScreenTitle(title);
        }
        String backButtonTitle = getIntent().getStringExtra("backButtonTitle");
        navBar.setTitle(title);
        navBar.setBackButtonTitle(backButtonTitle);
        setNextButtonIcon(R.drawable.ic_next);

        barcodeSum = findViewById(R.id.barcode_sum);
        barcodeCount = findViewById(R.id.barcodes_count);
        shipmentCount = findViewById(R.id.shipment_count);

        barcodeInputLayout = findViewById(R.id.barcode_input_layout);
        barcodeInputLayout.setHint(L.get("tcl_insert_barcode"));
        textInput = findViewById(R.id.barcode_input);
        // Handles only ACTION_DOWN, so each physical key press acts once. Volume-down and camera
        // keys open the camera but still return false, so the key keeps its default handling.
        // Enter submits and consumes the event.
        textInput.setOnKeyListener((View v, int keyCode, KeyEvent event) -> {
            log("inputtext:  " + textInput.getText().toString());

            log("inputkeycode: " + keyCode);
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    startCameraIntent();
                }
                if (keyCode == KeyEvent.KEYCODE_CAMERA) {
                    startCameraIntent();
                }
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    submitBarcodeFromManualInput();
                    return true;
                }

                // Brightness-down takes the field text at once and clears the field, then pushes
                // the code 300 ms later with escaped and real newlines removed. This path does not
                // pass through checkAndCleanBarcode.
                if (keyCode == KeyEvent.KEYCODE_BRIGHTNESS_DOWN) {
                    final String barcode = textInput.getText().toString();
                    textInput.setText("");
                    // push the barcode after a short delay
                    new android.os.Handler().postDelayed(new Runnable() {
                        public void run() {
                            pushBarcode(barcode.replace("\\n", "").replace("\n", ""));
                        }
                    }, 300);
                    return true;
                }
            }
            return false;
        });
        // Done, Go and Next on the soft keyboard submit the same way Enter does.
        textInput.setOnEditorActionListener((v, actionId, event) -> {
            // triggered by keyboard action buttons
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT) {
                submitBarcodeFromManualInput();
                return true;
            }
            return false;
        });
        textInput.requestFocus();
        showKeyboard(false);

        Color.parseColor(KeyValueStorage.getInstance().getCompanyColors().light);
        Color.parseColor(KeyValueStorage.getInstance().getCompanyColors().dark);
        // When DB setting 19 equals 1, the manual input is hidden completely. Otherwise the
        // field's end icon opens the camera scanner.
        if (SettingsFromDB.get(19) == 1) {
            barcodeInputLayout.setVisibility(View.GONE);
        } else {
            barcodeInputLayout.setEndIconOnClickListener(v -> startCameraIntent());
        }

        listView = findViewById(R.id.scan_list);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        log("ScanItems: " + Scan.getInstance().getScanItems().size());

        reload();

        // These flags are declared at the bottom of the class. Setting resultWarning to true here
        // lets checkForWarning show its alert again on a new screen.
        this.collapseGroupBarcodes = false;
        this.hideGroupeBarcodes = false;
        this.lookupOnlyLocal = false;
        this.resultWarning = true;

    }

    // checking and cleaning doubled barcodes data
    private String checkAndCleanBarcode(String barcode) {
        // Collapses a code that a scanner delivered as exact repeats of itself, testing four,
        // three and then two copies, with minimum lengths above 30, 20 and 10. For example,
        // "ABC123ABC123" (12 characters, even, halves equal) becomes "ABC123". A 24-character code
        // made of four "ABCDEF" copies fails the four-way test (not above 30) and the three-way
        // test (unequal pieces), so halving returns "ABCDEFABCDEF", because only one collapse is
        // applied. Codes of 10 characters or fewer come back unchanged.
        final int barcodeSize = barcode.length();
        if (barcodeSize > 30 && barcodeSize % 4 == 0) {
            int pieceSize = barcodeSize / 4;
            String firstPart = barcode.substring(0, pieceSize);
            String secondPart = barcode.substring(pieceSize, pieceSize * 2);
            String thirdPart = barcode.substring(pieceSize * 2, pieceSize * 3);
            String fourthPart = barcode.substring(pieceSize * 3, barcodeSize);

            if (firstPart.equals(secondPart) && secondPart.equals(thirdPart) && thirdPart.equals(fourthPart)) {
                return firstPart;
            }
        }
        if (barcodeSize > 20 && barcodeSize % 3 == 0) {
            int pieceSize = barcodeSize / 3;
            String firstPart = barcode.substring(0, pieceSize);
            String secondPart = barcode.substring(pieceSize, pieceSize * 2);
            String thirdPart = barcode.substring(pieceSize * 2, barcodeSize);

            if (firstPart.equals(secondPart) && secondPart.equals(thirdPart)) {
                return firstPart;
            }
        }
        if (barcodeSize > 10 && barcodeSize % 2 == 0) {
            int pieceSize = barcodeSize / 2;
            String firstPart = barcode.substring(0, pieceSize);
            String secondPart = barcode.substring(pieceSize, barcodeSize);

            if (firstPart.equals(secondPart)) {
                return firstPart;
            }
        }
        return barcode;
    }

    /**
     * Only records the first start. The real work waits for onResume, so that a restored instance
     * state can cancel it.
     */
    @Override
    public void onFirstStart() {
        super.onFirstStart();
        this.callOnFirstStart = true;
    }

    /**
     * Prefills the list for a fresh screen. With a job, the scan list is cleared and refilled from
     * the shipment's scan items: every item when DB setting 1 is 0 or 1 or autoScan is on,
     * otherwise only items with the auto-fill option. Without a job, Scan is reset when it should
     * not remember items, and otherwise the local list is cleared. The geolocation is reset in
     * both cases.
     */
    public void onFirstStartOriginal() {
        log("reset onFirstStart");
        logToLocalFile(null, "onFirstStart() before, " + items.size());

        if (this.hasJobItem) {
            if (SettingsFromDB.getInstance().mget(1) == 1 || SettingsFromDB.getInstance().mget(1) == 0 || autoScan) {
                logToLocalFile(null, "onFirstStart() clear items 1");
                items.clear();
                for (int i = 0; i < this.shipment.getScanItems().size(); i++) {
                    if (this.shipment.getScanItems().get(i).isTrackCode() == true) {
                        addNeededBarcodes = false;
                    }
                    // The index sets the stagger of 800 ms per item, so the fourth item (i = 3) is
                    // pushed after 2400 ms. A track-code item anywhere in the list stops needed
                    // barcodes from being listed later.
                    pushBarcodeWithDelay(this.shipment.getScanItems().get(i).getBarcode(), i);
                }
            } else {
                logToLocalFile(null, "onFirstStart() clear items 2");
                items.clear();
                for (int i = 0; i < this.shipment.getScanItems().size(); i++) {
                    if (this.shipment.getScanItems().get(i).hasAutoFillOption()) {
                        // The delay uses the position in the full scan-item list, so skipped items
                        // still count. An auto-fill item at position 2 waits 1600 ms even when it
                        // is the first one pushed.
                        pushBarcodeWithDelay(this.shipment.getScanItems().get(i).getBarcode(), i);
                    }
                }
            }
        } else {
            if (Scan.getInstance().shouldRememberScanItems() == false) {
                Scan.getInstance().unsetAll(false);
            } else {
                logToLocalFile(null, "onFirstStart() clear items 3");
                items.clear();
            }
        }

        TCGeoLocation.getInstance().reset(getApplicationContext());
        logToLocalFile(null, "onFirstStart() after, " + items.size());
    }

    /**
     * Reads the saved values before calling super. Items are rebuilt from their barcode strings,
     * the counters are refreshed, and the existing adapter is notified. isStateRestored makes the
     * next onResume skip onFirstStartOriginal, so the restored list is not wiped. Errors thrown
     * while reading are logged, and super still runs.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            status = savedInstanceState.getLong(STATE_STATUS);
            scannedItemList = (HashMap<String, HashMap>) savedInstanceState.getSerializable(STATE_SCANNED_ITEM_LIST);
            processList = (HashMap<String, ScanProcessItem>) savedInstanceState.getSerializable(STATE_PROCESS_LIST);
            shipmentCounterList = (HashMap<String, String>) savedInstanceState.getSerializable(STATE_SHIPMENT_COUNTER_LIST);
            for (String barcodeItem : savedInstanceState.getStringArrayList(STATE_ITEMS)) {
                items.add(new CodeItem(barcodeItem));
            }
            this.barcodeCount.setText(this.getString(R.string.label_barcodes) + ": " + items.size());
            this.shipmentCount.setText(this.getString(R.string.label_shipments) + ": " + shipmentCounterList.size());
            this.isStateRestored = true;
            updateAdapter();
        } catch (Error e) {
            logToLocalFile(null, "onRestoreInstanceState " + this.getLocalClassName() + " error: " + e.getMessage());
        }
        super.onRestoreInstanceState(savedInstanceState);
        logToLocalFile(null, "onRestoreInstanceState " + this.getLocalClassName());
    }

    /**
     * Only the barcode string of each CodeItem is saved; on restore, onRestoreInstanceState
     * creates each CodeItem again from that string alone.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            outState.putLong(STATE_STATUS, status);
            outState.putSerializable(STATE_SCANNED_ITEM_LIST, scannedItemList);
            outState.putSerializable(STATE_PROCESS_LIST, processList);
            outState.putSerializable(STATE_SHIPMENT_COUNTER_LIST, shipmentCounterList);
            ArrayList<String> arrayList = new ArrayList<>();
            for (CodeItem codeItem : items) {
                arrayList.add(codeItem.getBarcode());
            }
            outState.putStringArrayList(STATE_ITEMS, arrayList);
            logToLocalFile(null, "onSaveInstanceState " + this.getLocalClassName());
        } catch (Error e) {
            logToLocalFile(null, "onSaveInstanceState " + this.getLocalClassName() + " error: " + e.getMessage());
        }
        super.onSaveInstanceState(outState);
    }


    /**
     * Detaches the Bluetooth handler so later scanner messages no longer reach this instance. The
     * list is persisted unless the user discarded it or the screen closed with done; in those two
     * cases the slot is cleared.
     */
    @Override
    protected void onDestroy() {
        logToLocalFile(null, "onDestroy():" + items.size());
        BluetoothService.getInstance().setScanHandler(null);
        if (!this.userAborted && !this.isClosedWithDone) {
            persistItems();
        } else {
            clearPersistedItems();
        }
        super.onDestroy();
    }

    /**
     * Writes one JSON object into this screen's slot: "items" (barcodes, newest first),
     * "processList" (each ScanProcessItem as JSON), "savedByUser" and "persistSharedKey". A
     * failure while serialising the process list is logged, and the entries added so far are still
     * saved. The write uses apply, which commits asynchronously.
     */
    public void persistItems() {
        SharedPreferences sharedPreferences = getSharedPreferences(PERSIST_SHARED_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        JSONArray barcodes = new JSONArray();
        for (CodeItem item : this.items) {
            barcodes.add(item.getBarcode());
        }

        JSONArray processList = new JSONArray();
        try {
            for (Map.Entry<String, ScanProcessItem> entry : this.processList.entrySet()) {
                processList.add(entry.getValue().getJSONObject());
            }
            Log.i("persistItems", processList.toJSONString());
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String sStackTrace = sw.toString(); // stack trace as a string
            Log.e("persistItems", sStackTrace);
        }

        JSONObject obj = new JSONObject();
        obj.put("items", barcodes);
        obj.put("processList", processList);
        obj.put("savedByUser", this.listSavedByUser);
        obj.put("persistSharedKey", PERSIST_SHARED_KEY);
        Log.d("persistItems", obj.toJSONString());

        editor.putString(PERSIST_SHARED_KEY, obj.toJSONString());
        editor.apply();

        logToLocalFile(null, "persist barcodes: " + obj.toJSONString());
    }

    /**
     * Parses the slot into a JSON object. On any parse failure it logs, clears the slot and
     * returns null. The callers in onResume then receive an empty list, because their own catch
     * blocks absorb the null.
     */
    public JSONObject readPersistedObject() {
        SharedPreferences sharedPreferences = getSharedPreferences(PERSIST_SHARED_NAME, MODE_PRIVATE);
        String stringValue = sharedPreferences.getString(PERSIST_SHARED_KEY, "");
        JSONObject object = null;
        try {
            JSONParser parser = new JSONParser();
            object = (JSONObject) parser.parse(stringValue);
        } catch (Exception e) {
            logToLocalFile(null, "getPersistedItems() error: " + e);
            clearPersistedItems();
        }
        return object;
    }

    /**
     * Walks the stored array backwards, so the newest-first storage order becomes oldest-first.
     * Pushing the result in order rebuilds the original display order, because addBarcode puts
     * each new code on top. For example, stored [C,B,A] yields [A,B,C], which displays as C,B,A
     * again. Empty strings are skipped, and any failure returns the codes gathered so far.
     */
    public List<String> getPersistedItems(JSONObject object) {
        List<String> result = new ArrayList();

        try {
            JSONArray persistedItems = (JSONArray) object.get("items");
            for (int i = persistedItems.size() - 1; i >= 0; i--) {
                String barcode = (String) persistedItems.get(i);
                if (barcode.length() > 0) {  // avoid empty barcodes
                    result.add(barcode);
                }
            }
        } catch (Exception e) {
            logToLocalFile(null, "getPersistedItems() error: " + e);
        }
        return result;
    }

    /**
     * Also reversed, like getPersistedItems. Each entry is rebuilt through the ScanProcessItem
     * JSON constructor, and a failure part way through returns the items already built.
     */
    public List<ScanProcessItem> getPersistedProcessList(JSONObject object) {
        List<ScanProcessItem> result = new ArrayList();
        try {
            JSONArray persistedItems = (JSONArray) object.get("processList");
            for (int i = persistedItems.size() - 1; i >= 0; i--) {
                JSONObject data = (JSONObject) persistedItems.get(i);
                ScanProcessItem item = new ScanProcessItem(data);
                result.add(item);
            }
        } catch (Exception e) {
            logToLocalFile(null, "getPersistedItems() error: " + e);
        }
        return result;
    }

    /**
     * Overwrites the slot with an empty string instead of removing the key.
     */
    public void clearPersistedItems() {
        SharedPreferences sharedPreferences = getSharedPreferences(PERSIST_SHARED_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(PERSIST_SHARED_KEY, "");
        editor.apply();

        logToLocalFile(null, "clear persisted barcodes");
    }

    /**
     * The camera result comes back in onActivityResult under ZBAR_SCANNER_REQUEST. cameraWasUsed
     * records that the camera was opened during this screen.
     */
    protected void startCameraIntent() {
        this.cameraWasUsed = true;
        Log.e("ScanActivity", "startCameraIntent");
        Intent i = new Intent(getApplicationContext(), ZBarScannerActivity.class);
        startActivityForResult(i, ZBAR_SCANNER_REQUEST);
    }

    protected void startCameraIntent(String prompt) {
        this.cameraWasUsed = true;
        Intent i = new Intent(getApplicationContext(), ZBarScannerActivity.class);
        startActivityForResult(i, ZBAR_SCANNER_REQUEST);
    }

    /**
     * A successful camera scan is pushed as it arrives, without checkAndCleanBarcode. A cancelled
     * scan shows a toast. After an address change, the returned code is removed and pushed again
     * after 800 ms, so its old details and process state are dropped and the row is treated as
     * freshly scanned.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("onActivityResult resultCode: " + resultCode);
        if (requestCode == ZBAR_SCANNER_REQUEST && resultCode == Activity.RESULT_OK) {
            String scanResult = data.getStringExtra("SCAN_RESULT");
            pushBarcode(scanResult);
        } else if (requestCode == ZBAR_SCANNER_REQUEST && resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(this, "Camera unavailable", Toast.LENGTH_SHORT).show();
        } else if (requestCode == REQUEST_ADDRESS_CHANGE && resultCode == Activity.RESULT_OK) {
            String barcodeLabel = data.getStringExtra("barcode_label");
            removeBarcode(barcodeLabel);
            pushBarcodeWithDelay(barcodeLabel, 1);
        }
    }

    /**
     * new Handler() binds to the calling thread's looper, so callers must be on a looper thread
     * such as the main thread. Each code is posted index × 800 ms ahead.
     */
    private void pushBarcodeWithDelay(String barcode, int index) {
        try {
            Handler handler = new Handler();
            long delay = index * 800L;
            handler.postDelayed(() -> pushBarcode(barcode), delay);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Method enables barcode input component and clears it.
     */
    public void enableAndClearBarcodeInput() {
        this.textInput.setEnabled(true);
        // The layout can be absent in some layouts, while textInput is assumed present.
        if (this.barcodeInputLayout != null) {
            this.barcodeInputLayout.setEnabled(true);
        }
        this.textInput.setText("");
    }

    /**
     * Method disables barcode input component
     */
    public void disableBarcodeInput() {
        this.textInput.setEnabled(false);
        if (this.barcodeInputLayout != null) {
            this.barcodeInputLayout.setEnabled(false);
        }
    }

    /**
     * Sets the platform "more" icon on the next button; found() calls this after a successful
     * per-barcode lookup.
     */
    protected void setNextTitle(String title) {
        navBar.setNextButtonIcon(android.R.drawable.ic_menu_more);
    }

    protected void setNextButtonIcon(Integer icon) {
        navBar.setNextButtonIcon(icon);
    }

    /**
     * First runs the deferred first-start prefill unless a bundle was restored, then resets both
     * flags. It reattaches the Bluetooth handler, leaves at once when the action stack asks to
     * return to the main menu, fills Scan's status if unset, and finally offers to restore
     * persisted codes.
     */
    @Override
    protected void onResume() {
        logToLocalFile(null, "onResume()");
        Log.v("testScanActivity", "onResume()");
        super.onResume();
        if (this.callOnFirstStart && this.isStateRestored == false) {
           this.onFirstStartOriginal();
        }
        this.callOnFirstStart = false;
        this.isStateRestored = false;
        ScanProcessItem.getInstance().setInactiveMode(false);
        Scan.getInstance().setOnScanning(true);

        // A Bluetooth message may carry several codes separated by carriage returns, each pushed
        // separately; "A1\rB2" becomes two pushes. The handler is created on the main thread, so
        // handleMessage runs there and can touch views.
        BluetoothService.getInstance().setScanHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                String input = bundle.getString("barcode");
                String[] barcodes = input.split("\r");
                for (int i = 0; i < barcodes.length; i++) {
                    pushBarcode(barcodes[i]);
                }
            }
        });
        // stopHere (inherited) lets this screen survive one return-to-main request and is consumed
        // here. Otherwise userAborted makes onDestroy wipe the persisted list.
        if (ActionStackHelper.getInstance().shouldGoBackToMainMenu()) {
            if (stopHere) {
                stopHere = false;
            } else {
                userAborted = true;
                finish();
                return;
            }
        }
        if (Scan.getInstance().getStatus() == null && status != null) {
            Scan.getInstance().setStatus(status);
        }
        JSONObject persistedObject = readPersistedObject();
        List<String> persistedItems = getPersistedItems(persistedObject);
        // The prompt appears only when persisted codes exist and the screen is still empty, so a
        // screen that already has codes does not ask. Restoring logs the raw JSON to the API and
        // re-pushes the codes. Discarding clears the slot, while restoring leaves it to be
        // overwritten by the new pushes.
        if (persistedItems.size() > 0 && items.size() == 0) {
            showAlert("Barcodes wiederherstellen?", new String[]{getString(R.string.restore), getString(R.string.discard)}, new TCAlertListener() {
                @Override
                public void onClick(int buttonIndex) {
                    switch (buttonIndex) {
                        case 0:
                            logToLocalFile(null, "onCreate(), restore persisted barcodes");
                            try {
                                DataManager.getInstance().logUserInteractionsToApi(persistedObject.toJSONString());
                            } catch (Exception e) {
                            }
                            onUserClickedRestored(persistedObject);
                            break;
                        case 1:
                            logToLocalFile(null, "onCreate(), clear persisted barcodes");
                            DataManager.getInstance().logUserInteractionsToApi("scan_discard_barcode_restore");
                            clearPersistedItems();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Staggers the pushes through pushBarcodeWithDelay, so three codes finish after 1600 ms. Each
     * one goes through the full duplicate check and persistence of pushBarcode.
     */
    public void onUserClickedRestored(JSONObject object) {
        int index = 0;
        for (String barcode : getPersistedItems(object)) {
            pushBarcodeWithDelay(barcode, index);
            index++;
        }
    }


    /**
     * Method checks if barcode is already in the items list.
     *
     * @param barcode
     * @return true if barcode is already in the list, otherwise false.
     */
    protected boolean isBarcodeAlreadyInList(String barcode) {
        // A null or empty code is reported as not in the list.
        boolean result = false;
        if (barcode != null && !barcode.isEmpty()) {
            for (CodeItem i : this.items) {
                if (barcode.equals(i.getBarcode())){
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Method checks to see if this barcode is a negative scan and is a preloaded item, which has not been scanned yet.
     *
     * @param barcode
     * @return true if barcode is part of negative scan and not scanned yet, otherwise false.
     */
    protected boolean allowDuplicateForNegativePreloadedItem(String barcode) {
        // Lets a real scan through when the code was preloaded into processList but not yet marked
        // scanned. In a negative scan, a prefilled job code can therefore be scanned once even
        // though it already has a row.
        boolean result = false;
        if (isNegativeScan() && null != barcode && !barcode.isEmpty()) {
            ScanProcessItem currentProcessItem = processList.get(barcode);
            result = (null != currentProcessItem && !currentProcessItem.getActuallyScanned());
        }
        return result;
    }

    /**
     * Clears the field and hides the keyboard before pushing. The code is stripped of both the
     * escaped two-character sequences "\r" and "\n" and of real CR and LF characters, then
     * collapsed by checkAndCleanBarcode.
     */
    private void submitBarcodeFromManualInput() {

        if (this.textInput == null) {
            return;
        }

        String barcode = this.textInput.getText().toString();
        this.textInput.setText("");

        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
        }

        barcode = checkAndCleanBarcode(barcode.replace("\\r", "").replace("\r", "").replace("\\n", "").replace("\n", ""));
        this.pushBarcode(barcode);
    }

    /**
     * Removes the characters * ' < > / | \ ° ^ first, so "12*34/5" becomes "12345". A code left
     * empty is ignored silently. Duplicates go to barcodeAllreadyInList unless
     * allowDuplicateForNegativePreloadedItem allows them. An accepted code is added on top,
     * recorded as lastBarcodeInList, sorted, persisted and shown through a new adapter.
     */
    protected void pushBarcode(String barcode) {

        // Clean barcode
        String cleanedBarcode = barcode.replaceAll("[*'<>/|\\\\°^]", "");
        if (cleanedBarcode.isEmpty()) {
            // ignore empty barcodes
            return;
        }

        // step1: reject barcode if it is already in list
        // step2: check if duplicate barcode is accepted (negative negative scan)
        if (this.isBarcodeAlreadyInList(cleanedBarcode) == false || allowDuplicateForNegativePreloadedItem(cleanedBarcode) == true) {
            Integer maxBarcodeLength = 5; // minimum allowed length
            String lengthString = SettingsFromDB.getValue(16);
            if (lengthString != null && lengthString.length() > 0) {
                try {
                    maxBarcodeLength = Integer.parseInt(SettingsFromDB.getValue(16));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Barcode not in the list
            log("push barcode: " + cleanedBarcode);
            logToLocalFile(true, "barcode_pushed", cleanedBarcode);
            addBarcode(cleanedBarcode);
            this.textInput.setText("");
            this.barcodeList.put(cleanedBarcode, cleanedBarcode);
            this.lastBarcodeInList = cleanedBarcode;
            // ArrayAdapter.sort sorts the shared items list in place with a stable sort. The
            // comparator returns 0 outside negative scans, so the newest-first order from
            // addBarcode survives, and reload then wraps the sorted list.
            adapter.sort(sortList());
            persistItems();
            reload();

        } else {
            // Barcode already in the list
            barcodeAllreadyInList(cleanedBarcode);
            return;
        }
    }


    /** A code scanned again is refused with the error sound and a snackbar; screens may override. */
    protected void barcodeAllreadyInList(final String barcode) {
        logToLocalFile(false, "duplicate_barcode_rejected", barcode);
        DataManager.getInstance().playErrorSound(this);
        final String snackbarMessage = getString(R.string.scan_duplicate_barcode);
        TCApplication.showSnackbar(this, snackbarMessage);
        this.textInput.setText("");
    }

    /**
     * Changes the window's soft-input mode as well as calling InputMethodManager, so the requested
     * state also applies when the window regains focus.
     */
    private void showKeyboard(boolean show) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            log("Show Keyboard");
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            imm.showSoftInput(this.textInput, InputMethodManager.SHOW_IMPLICIT);
        } else {
            log("Hide Keyboard");
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            imm.hideSoftInputFromInputMethod(this.textInput.getWindowToken(), 0);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    /**
     * Builds a new ScanAdapter over the same items list each time and refreshes both counters. It
     * touches views, so it must run on the UI thread.
     */
    protected void reload() {
        logToLocalFile(null, "reload() before, items: " + items.size());
        this.adapter = new ScanAdapter(this, R.layout.scan_item, items);
        this.barcodeCount.setText(this.getString(R.string.label_barcodes) + ": " + items.size());
        this.shipmentCount.setText(this.getString(R.string.label_shipments) + ": " + shipmentCounterList.size());
        this.listView.setAdapter(this.adapter);
        logToLocalFile(null, "reload() after, items: " + items.size());
    }

    /**
     * Plays the scan sound and puts the code at index 0, dropping any existing row with the same
     * code so it appears once. For example, items [B,A] plus A gives [A,B]. Sets currentBarcode
     * for the next LookupPerBarcodeTask.
     */
    protected void addBarcode(String barcode) {
        log("addBarcode " + barcode);
        logToLocalFile(null, "addBarcode() before, barcode: " + barcode + ", items: " + items.size());

        DataManager.getInstance().playScanSound(this);

        // new barcode goes to the top of the list
        List<CodeItem> itemsTemp = new ArrayList<>();
        itemsTemp.add(new CodeItem(barcode));
        this.currentBarcode = barcode;

        for (CodeItem item : items) {
            if (!barcode.equals(item.getBarcode())) {
                itemsTemp.add(item);
            }
        }

        items.clear();
        items.addAll(itemsTemp);
        logToLocalFile(null, "addBarcode() after, barcode: " + barcode + ", items: " + items.size());
    }

    /**
     * Returns the barcode at the given list position, or "" when the position is past the end.
     */
    protected String getBarcode(int position) {
        String result = "";
        for (CodeItem item : items) {
            if (items.indexOf(item) == position) {
                result = item.getBarcode();
                break;
            }
        }
        return result;
    }

    /**
     * Reads the removed code's group_reference before its details are deleted. It then drops the
     * code from scannedItemList, the group registry, items, barcodeList and processList, and
     * recolours the affected group rows. If the removed code had no group, every distinct group
     * among the remaining rows is refreshed instead. Finally the adapter is notified and the
     * shorter list is persisted.
     */
    protected void removeBarcode(String barcode) {
        logToLocalFile(null, "removeBarcode() before, barcode: " + barcode + ", items: " + items.size());
        String removedGroupReference = null;
        // Both the entry and its group_reference may be missing; toString is called only after
        // both checks pass.
        if (this.scannedItemList.containsKey(barcode)
                && this.scannedItemList.get(barcode).get("group_reference") != null) {
            removedGroupReference = this.scannedItemList.get(barcode).get("group_reference").toString();
        }
        this.scannedItemList.remove(barcode);
        ScanProcessItem.getInstance().removeFromGroupList(barcode);
        log("Remove ExtraRoundBarcode " + barcode);
        barcodeList.clear();
        List<CodeItem> itemsTemp = new ArrayList<>();
        int iterator = 0;
        for (CodeItem item : items) {
            log("barcode: " + items.get(iterator).getBarcode());
            if (!items.get(iterator).getBarcode().equals(barcode)) {
                itemsTemp.add(item);
                barcodeList.put(item.getBarcode(), item.getBarcode());
            }
            iterator++;
        }
        processList.remove(barcode);
        items.clear();
        items.addAll(itemsTemp);
        logToLocalFile(null, "removeBarcode(), barcode: " + barcode + ", items: " + items.size());
        if (removedGroupReference != null) {
            this.refreshNegativeScanGroupRowStates(removedGroupReference);
        } else {
            HashSet<String> refreshedGroupReferences = new HashSet<String>();
            for (CodeItem remainingItem : items) {
                String remainingBarcode = remainingItem.getBarcode();
                if (!scannedItemList.containsKey(remainingBarcode)) {
                    continue;
                }
                Object remainingGroupReferenceRaw = scannedItemList.get(remainingBarcode).get("group_reference");
                if (remainingGroupReferenceRaw == null) {
                    continue;
                }
                String remainingGroupReference = remainingGroupReferenceRaw.toString();
                // HashSet.add returns true only the first time a reference is seen, so each group
                // is refreshed once even when it has many rows.
                if (refreshedGroupReferences.add(remainingGroupReference)) {
                    this.refreshNegativeScanGroupRowStates(remainingGroupReference);
                }
            }
        }
        updateAdapter();
        persistItems();
        logToLocalFile(null, "removeBarcode() after, barcode: " + barcode + ", items: " + items.size());
    }

    /**
     * A group counts as complete when the number of barcodes registered for it equals the needed
     * piece count. When complete, every registered code that has a process entry is marked
     * success; otherwise each is marked warning. For example, 2 of 3 pieces gives warnings, and 3
     * of 3 gives success. A missing piece count counts as incomplete, and codes without a process
     * entry are skipped.
     */
    protected void refreshNegativeScanGroupRowStates(String groupReference) {
        if (groupReference == null) {
            return;
        }
        ArrayList<?> registeredBarcodes = ScanProcessItem.getBarcodesRegisteredForGroup(groupReference);
        if (registeredBarcodes == null || registeredBarcodes.isEmpty()) {
            return;
        }
        Integer neededPieceCount = ScanProcessItem.getNeededPieceCountForGroup(groupReference);
        boolean groupCompleted = neededPieceCount != null
                && registeredBarcodes.size() == neededPieceCount.intValue();
        for (Object requiredObject : registeredBarcodes) {
            String requiredBarcode = requiredObject != null ? requiredObject.toString() : "";
            if (requiredBarcode.isEmpty() || !processList.containsKey(requiredBarcode)) {
                continue;
            }
            if (groupCompleted) {
                processList.get(requiredBarcode).setSuccess(true);
            } else {
                processList.get(requiredBarcode).setWarning(true);
            }
        }
    }

    /**
     * incompleteWarning is recomputed by checkForWarning. resultWarning stays true until the user
     * chooses to proceed past the incomplete alert.
     */
    boolean incompleteWarning = false;
    boolean resultWarning = true;

    /**
     * Scans the group warning map written by getView and stops at the first true entry. An empty
     * map leaves incompleteWarning at its previous value. When an incomplete group exists and the
     * alert is not suppressed, it shows the alert and returns true so the caller can stop.
     * Choosing proceed (index 1) clears both flags, so the next call returns false.
     */
    protected boolean checkForWarning() {

        for (String key : warning.keySet()) {
            if (warning.get(key)) {
                incompleteWarning = true;
                break;
            } else {
                incompleteWarning = false;
            }
        }

        if (incompleteWarning && resultWarning) {
            resultWarning = true;
            showAlert(
                    L.get("tcl_incomplete"),
                    new String[]{L.get("tcl_cancel"), L.get("tcl_proceed")},
                    new TCAlertListener() {
                        @Override
                        public void onClick(int buttonIndex) {
                            if (buttonIndex == 1) {
                                incompleteWarning = false;
                                resultWarning = false;
                            }
                        }
                    }
            );

            return true;
        } else {

            return false;
        }

    }

    /**
     * Builds the row menu with optional entries, so actions are chosen by comparing the tapped
     * label text rather than by position. The local items list hides the field of the same name.
     * Cancel matches no branch and does nothing.
     */
    protected void onBarcodeItemClicked(final String barcode) {
        final ArrayList<String> items = new ArrayList<>();

        items.add(L.get("tcl_take_data_correction_pic"));
        items.add(L.get("tcl_take_damage_pic"));
        if (SettingsFromDB.get(38) == 1) {
            items.add(L.get("tcl_take_label_pic"));
        }
        if (this.chargingEquipmentDialog) {
            items.add(L.get("tcl_charging_equipment"));
        }
        if (this.editAddressDialog) {
            items.add(L.get("tcl_edit_address"));
        }
        items.add(L.get("tcl_remove"));
        items.add(L.get("tcl_cancel"));

        showAlert(barcode, items, new TCAlertListener() {
            @Override
            public void onClick(int buttonIndex) {
                if (items.get(buttonIndex).equals(L.get("tcl_take_damage_pic"))) {
                    Intent i = new Intent(getApplicationContext(), PDImagesActivity.class);
                    i.putExtra("status_id", 11);
                    i.putExtra("variations_id", "egal_" + barcode);
                    i.putExtra("code_item", barcode);
                    i.putExtra("photo_type", "damage");
                    startActivity(i);
                } else if (items.get(buttonIndex).equals(L.get("tcl_take_label_pic"))) {
                    Intent i = new Intent(getApplicationContext(), PDImagesActivity.class);
                    i.putExtra("status_id", 11);
                    i.putExtra("variations_id", "egal_" + barcode);
                    i.putExtra("code_item", barcode);
                    i.putExtra("photo_type", "label");
                    // The label photo is started only when the code already has a process entry.
                    // Marking it actually scanned makes nextClicked and noBarcodeScanned count it.
                    ScanProcessItem processItem = processList.get(barcode);
                    log("label_pic " + barcode);
                    if (processItem != null) {
                        startActivityForResult(i, TRACKING_LABEL_IMAGE);
                        // mark as scanned so this shipment is included when continuing
                        processItem.setActuallyScanned(true);
                    }
                } else if (items.get(buttonIndex).equals(L.get("tcl_take_data_correction_pic"))) {
                    Intent i = new Intent(getApplicationContext(), DataCorrectionActivity.class);
                    i.putExtra("status_id", 11);
                    i.putExtra("variations_id", "egal_" + barcode);
                    i.putExtra("code_item", barcode);
                    i.putExtra("photo_type", "data_correction");
                    startActivity(i);
                } else if (items.get(buttonIndex).equals(L.get("tcl_charging_equipment"))) {
                    Intent equipmentIntent = new Intent(getApplicationContext(), LoadingEquipmentActivity.class);
                    // Every charging type label starts with a count of 1. When ChargingTypes
                    // returns null, the activity still opens, without the equipment or barcode
                    // extras.
                    HashMap<String, Integer> equipment = new HashMap<String, Integer>();
                    ArrayList<JSONObject> charging = ChargingTypes.getInstance().getValues();
                    if (charging != null) {
                        for (int i = 0; i < charging.size(); i++) {
                            equipment.put(charging.get(i).get("label").toString(), 1);
                        }
                        equipmentIntent.putExtra("equipment", equipment);
                        equipmentIntent.putExtra("barcode_label", barcode);
                    }
                    startActivity(equipmentIntent);
                } else if (items.get(buttonIndex).equals(L.get("tcl_edit_address"))) {
                    openAddressEditIntent(barcode);
                } else if (items.get(buttonIndex).equals(L.get("tcl_remove"))) {
                    removeBarcode(barcode);
                    reload();
                }
            }
        });
    }

    /**
     * Opens the shipment editor for the code with noSender set. The REQUEST_ADDRESS_CHANGE result
     * makes onActivityResult re-push the returned code.
     */
    protected void openAddressEditIntent(String barcode) {
        Intent intent = new Intent(getApplicationContext(), ShipmentActivity.class);
        intent.putExtra("barcode_label", barcode);
        intent.putExtra("noSender", true);
        startActivityForResult(intent, REQUEST_ADDRESS_CHANGE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position is mapped to its barcode through getBarcode, and the row menu is
        // shown for that code.
        onBarcodeItemClicked(getBarcode(position));
    }

    protected void onBarcodeItemLongClicked(final String barcode) {
        // hook for subclasses
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        onBarcodeItemLongClicked(getBarcode(position));
        // Returning true consumes the long click, so no short-click handling follows.
        return true; // Returning true indicates you have handled the event and no other listeners should be called
    }

    /**
     * With codes on screen, back asks first. Discard (0) resets Scan, sets userAborted so
     * onDestroy wipes the slot, and returns to the main menu. Remember (1) resets Scan while
     * keeping items and sets listSavedByUser, so onDestroy persists the list with savedByUser
     * true. Cancel does nothing, and an empty screen uses the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        log("back pressed");
        log("reset onBackPressed");

        if (this.items.size() > 0) {
            showAlert(
                    L.get("tcl_leave_alert"),
                    new String[]{
                            L.get("tcl_leave_barcodes"),
                            L.get("tcl_remember_barcodes"),
                            L.get("tcl_cancel")
                    },
                    new TCAlertListener() {
                        @Override
                        public void onClick(int buttonIndex) {
                            switch (buttonIndex) {
                                case 0:
                                    logToLocalFile(null, "onBackPressed(), aborted by user");
                                    Scan.getInstance().unsetAll(false);
                                    userAborted = true;
                                    ActionStackHelper.getInstance().goBackToMainMenu();
                                    finish();
                                    break;
                                case 1:
                                    Scan.getInstance().unsetAll(true);
                                    listSavedByUser = true;
                                    ActionStackHelper.getInstance().goBackToMainMenu();
                                    finish();

                                    break;
                                default:
                                    break;
                            }
                        }
                    }
            );
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds a comparator that returns 0 except during a negative scan with status 5. In that case
     * rows sort by ascending scan time, and a code without a process entry counts as -1, so it
     * sorts first. With DB setting 18 equal to 1, equal times fall back to descending job order,
     * using the default job order when none is known. The settings are read once when the
     * comparator is built, while processList and scannedItemList are read live at each compare.
     */
    private Comparator<CodeItem> sortList() {
        // force ordered barcode list during negative scanning
        final boolean isOrderedList = SettingsFromDB.get(18) == 1;
        final long finalStatus = this.status;
        final boolean finalIsNegativeScan = this.isNegativeScan();

        return (item1, item2) -> {
            int result = 0;
            if (finalIsNegativeScan != true || finalStatus != 5) {
                // if no negative scan and not status picked up
                // return neutral order
                return result;
            }

            Long timeOfItem1 = -1L;
            if (processList.containsKey(item1.getBarcode())) {
                timeOfItem1 = processList.get(item1.getBarcode()).getScanTime();
            }

            Long timeOfItem2 = -1L;
            if (processList.containsKey(item2.getBarcode())) {
                timeOfItem2 = processList.get(item2.getBarcode()).getScanTime();
            }

            // sort by time
            result = timeOfItem1.compareTo(timeOfItem2);

            if (isOrderedList) {
                Integer jobOrderOfItem1;
                if (scannedItemList.containsKey(item1.getBarcode()) && scannedItemList.get(item1.getBarcode()).containsKey("job_order")) {
                    jobOrderOfItem1 = Integer.parseInt(scannedItemList.get(item1.getBarcode()).get("job_order").toString());
                } else {
                    jobOrderOfItem1 = Shipment.getJobOrderDefault();
                }
                Integer jobOrderOfItem2;
                if (scannedItemList.containsKey(item2.getBarcode()) && scannedItemList.get(item2.getBarcode()).containsKey("job_order")) {
                    jobOrderOfItem2 = Integer.parseInt(scannedItemList.get(item2.getBarcode()).get("job_order").toString());
                } else {
                    jobOrderOfItem2 = Shipment.getJobOrderDefault();
                }

                // Negating the comparison reverses the order: for orders 2 and 5, compareTo gives
                // -1, negated to 1, so the job-order-5 row comes first.
                int jobOrderResult = jobOrderOfItem1.compareTo(jobOrderOfItem2) * -1;

                if (result == 0) {
                    // if time is the same
                    // sort by job order
                    result = jobOrderResult;
                }
            }
            return result;
        };
    }

    protected void setViewAfterShipment(NextView view) {
        this.theViewAfterShipment = view;
    }


    /**
     * TCSystemServices works out the next view from the shipment, or from null when there is no
     * job; LookupTask.after later reads it through getNextView.
     */
    protected void setNextViewParam(Shipment shipment) {
        TCSystemServices.getInstance().devineNextView(shipment);
    }

    public void updateAdapter() {
        // Takes the adapter current at call time, so a reload before the posted Runnable runs does
        // not change which adapter is notified.
        final ScanAdapter finalAdapter = this.adapter;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finalAdapter.notifyDataSetChanged();
            }
        });
    }

    public void updateAdapterWithFilter() {
        final ScanAdapter finalAdapter = this.adapter;
        // The comparator is built on the calling thread, then the adapter is notified and sorted
        // on the UI thread.
        final Comparator<CodeItem> finalComparator = this.sortList();
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finalAdapter.notifyDataSetChanged();
                finalAdapter.sort(finalComparator);
            }
        });
    }

    @Override
    public void navigationBarBackButtonClicked() {
        onBackPressed();
    }

    public void addAditionalShipmentInformation(Shipment shipment) {
        // Returns early on a null shipment or null info. Otherwise it fills the info view with the
        // shipment's info, which depends on noSender, and its special info.
        if (shipment == null) {
            return;
        }
        if (shipment.getInfo(this.noSender) == null) {
            return;
        }
        ShipmentInformationView shipmentInfo = findViewById(R.id.info);
        shipmentInfo.setInfo(shipment.getInfo(this.noSender));
        shipmentInfo.setSpecialInfo(shipment.getSpecialInfo());
    }

    public void addMissingBarcodes(String barcode, Shipment shipment) {
        // Expects a non-null shipment. Master-label shipments (flag 1) and screens where
        // addNeededBarcodes is false list nothing. Each needed code not yet in items and not
        // already listed is appended once; for example, needed [X,Y] with items [X] adds only Y.
        if (shipment.getMasterLabelFlag() != null && shipment.getMasterLabelFlag() == 1) {
            return;
        }
        if (addNeededBarcodes == false) {
            return;
        }
        log("fuckShipment needed " + shipment.getNeeded());
        JSONArray array = shipment.getNeeded();
        for (int i = 0; i < array.size(); i++) {
            boolean found = false;
            for (CodeItem item : items) {
                log("fuckShipment barcode " + item.getBarcode());
                if (item.getBarcode().equals(array.get(i).toString())) {
                    found = true;
                    break;
                }
            }
            if (found == false) {
                String value = array.get(i).toString();
                if (missing.contains(value) == false) {
                    missing.add(value);
                }
            }
        }
    }

    /**
     * Fails with a toast and the error sound when no row is actually scanned. Otherwise it sets
     * Scan's status and hands over only the rows marked actually scanned, in display order.
     * Prefilled rows marked as errors are therefore left out.
     */
    protected boolean nextClicked() {
        if (noBarcodeScanned()) {
            toast(L.get("tcl_error_no_barcode"));
            DataManager.getInstance().playErrorSound(this);
            return false;
        } else {
            Scan.getInstance().setStatus(status);
            List<CodeItem> scannedItems = new LinkedList<>();
            for (CodeItem item : items) {
                ScanProcessItem process = this.processList.get(item.getBarcode());
                if (process != null) {
                    if (process.getActuallyScanned()) {
                        scannedItems.add(item);
                    }
                }
            }
            Scan.getInstance().setBarcodes(scannedItems);
            return true;
        }
    }

    /**
     * True for an empty list, or when no row's process entry is marked actually scanned. Entries
     * are created while rows are drawn, so a row that has never been rendered has no entry and
     * counts as not scanned.
     */
    private boolean noBarcodeScanned() {
        if (items.isEmpty()) {
            return true;
        } else {
            for (CodeItem item : items) {
                ScanProcessItem process = this.processList.get(item.getBarcode());
                if (process != null) {
                    if (process.getActuallyScanned()) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    @Override
    public void navigationBarNextButtonClicked() {
        // Runs LookupTask through the inherited startParallelTask only after nextClicked has
        // stored the scanned codes in Scan.
        if (nextClicked()) {
            startParallelTask(new LookupTask());
        }
    }

    @Override
    public void navigationBarExtraButtonClicked() {
    }

    /**
     * Offers three choices. Linking (0) opens the job list in pick mode and forwards this screen's
     * flags and title. Adding (1) starts the given shipment intent. Continuing to scan (2) just
     * closes the dialog.
     */
    protected void showAddShipmentDialog(final Intent shipmentIntent) {
        showAlert(
                L.get("tcl_error_address"),
                new String[]{
                        L.get("tcl_link_shipment"),
                        L.get("tcl_shipment_add"),
                        L.get("tcl_continue_scan")
                },
                new TCAlertListener() {
                    @Override
                    public void onClick(int buttonIndex) {
                        switch (buttonIndex) {
                            case 0:
                                Intent i = new Intent(getApplicationContext(), JobsActivity.class);
                                i.putExtra("pickShipment", true);
                                i.putExtra("hasNextSteps", hasNextSteps);
                                i.putExtra("signatureRequired", signatureRequired);
                                i.putExtra("showReasons", showReasons);
                                i.putExtra("backButtonTitle", title);
                                i.putExtra("title", L.get("tcl_shipments"));
                                startActivity(i);
                                break;
                            case 1:
                                startActivity(shipmentIntent);
                                break;
                        }
                    }
                }
        );
    }

    /**
     * The title is the key. A new dialog is built on every call but shown only when no dialog with
     * that title is recorded, or the recorded one is no longer showing, so the same hint is never
     * stacked twice.
     */
    protected void showShipmentHint(String title, String[] options, TCAlertListener listener) {
        // wrapper around default show alert which only shows a hint if the same one is not already showing
        AlertDialog dialog = this.getAlert(title, options, listener);
        if (!presentedDialogs.containsKey(title)) {
            this.presentedDialogs.put(title, dialog);
            dialog.show();
        } else {
            if (presentedDialogs.get(title).isShowing() == false) {
                this.presentedDialogs.put(title, dialog);
                dialog.show();
            }
        }
    }

    private void dontScanAnyMoreDialog() {
        // Clears the next button title and plays the error sound before showing an alert with a
        // single OK button.
        navBar.setNextButtonTitle(null);
        DataManager.getInstance().playErrorSound(getApplicationContext());
        this.showAlert("Die Sendung wurde schon zugestellt ", new String[]{"OK"}, new TCAlertListener() {
            @Override
            public void onClick(int buttonIndex) {
                switch (buttonIndex) {
                    case 0:
                        break;
                    default:
                        break;
                }
            }
        });
    }

    protected void shipmentIsNotForMeWarning(final String barcode) {
        // played error for shipment not allowed to update
        DataManager.getInstance().playErrorSound(this);
        // Proceed (0) keeps the code. Choosing the other button (1) removes the code and redraws
        // the list.
        showAlert(
                getString(R.string.shipment_does_not_belong_to_user),
                new String[]{getString(R.string.proceed), getString(R.string.dont_apply)},
                which -> {
                    switch (which) {
                        case 1:
                            // unscan shipment
                            ScanActivity.this.removeBarcode(barcode);
                            reload();
                            break;
                    }
                }
        );
    }


    /**
     * Does nothing when TCSettings allows avoiding setting restrictions. The condition groups as
     * (creation allowed and status 5) or status 16, so status 16 always offers to create. With DB
     * setting 31 at 0, status 5 gets the dismiss-only alert. With creation allowed and any status
     * other than 5 or 16, no alert appears. Input stays disabled while the non-cancelable alert is
     * open and is re-enabled after any button.
     */
    public void notFoundDialog(long status, String barcode) {
        if (!TCSettings.getInstance().isAvoidsettingrestrictions()) {
            boolean shipmentCreationAllowed = SettingsFromDB.get(31) == 1;
            if (shipmentCreationAllowed == true && status == 5 || status == 16) {
                DataManager.getInstance().playErrorSound(this);
                disableBarcodeInput();
                showAlert(
                        L.get("tcl_unknown") + ": \n" + barcode,
                        new String[]{
                                L.get("tcl_create"),
                                L.get("tcl_dont_apply")
                        },
                        new TCAlertListener() {
                            @Override
                            public void onClick(int buttonIndex) {
                                switch (buttonIndex) {
                                    case 0:
                                        openAddressEditIntent(barcode);
                                        break;
                                    case 1:
                                        logToLocalFile(null, "no_shipment_found_create_one", "no");
                                        removeBarcode(barcode);
                                        reload();
                                        break;
                                }
                                enableAndClearBarcodeInput();
                            }
                        }
                ).setCancelable(false);
            } else {
                if (shipmentCreationAllowed == false) {
                    DataManager.getInstance().playErrorSound(this);
                    disableBarcodeInput();
                    showAlert(
                            L.get("tcl_unknown") + ": \n" + barcode,
                            new String[]{
                                    L.get("tcl_dont_apply")
                            },
                            new TCAlertListener() {
                                @Override
                                public void onClick(int buttonIndex) {
                                    switch (buttonIndex) {
                                        case 0:
                                            logToLocalFile(null, "no_shipment_found_create_one", "no");
                                            removeBarcode(barcode);
                                            reload();
                                            break;
                                    }
                                    enableAndClearBarcodeInput();
                                }
                            }
                    ).setCancelable(false);
                }
            }
        }
    }

    /**
     * Inflates a fresh row on every getView call, so every optional field starts in the layout's
     * default state and never needs resetting for a recycled view.
     */
    private class ScanAdapter extends ArrayAdapter<CodeItem> implements ListAdapter {
        int resource;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout row;
            row = (LinearLayout) inflater.inflate(resource, null);
            CodeItem item = this.getItem(position);
            TextView barcode = row.findViewById(R.id.barcode);
            barcode.setText(item.getBarcode());
            log("getView: " + item.getBarcode());
            TextView barcodeSize = row.findViewById(R.id.barcodeSize);
            barcodeSize.setText(((Integer) item.getBarcode().length()).toString());

            // getView also creates missing process entries. The row of the last pushed code
            // becomes scanned with a warning; any other row without an entry becomes not scanned
            // with an error. Rendering is therefore where a fresh scan's state is first recorded.
            ScanProcessItem process = processList.get(item.getBarcode());
            boolean warning = false;

            // check if this item was scanned NOW and in the current process list there is no entry
            if (process == null) {
                if (lastBarcodeInList.equals(item.getBarcode()) && item.getBarcode().length() > 0) {

                    process = new ScanProcessItem(item.getBarcode());
                    process.setActuallyScanned(true);
                    process.setWarning(true);
                    processList.put(item.getBarcode(), process);
                }
            }
            // check if this item was scanned PREVIOUS or FROM NEEDED and in the current process list there is no entry
            if (process == null) {
                process = new ScanProcessItem(item.getBarcode());
                process.setActuallyScanned(false);
                process.setError(true);
                processList.put(item.getBarcode(), process);
            }

            // hide extra round barcodes
            boolean itemHidden = false;
            // Hidden rows also skip the detail block below, so they neither show shipment data nor
            // write to the warning map.
            if (collapseGroupBarcodes && process.checkItemToHide()) {
                row.setVisibility(View.GONE);
                barcode.setVisibility(View.GONE);
                barcodeSize.setVisibility(View.GONE);
                itemHidden = true;
            }


            // Later checks override earlier ones: error colour beats warning, and success beats
            // both and clears the warning flag. In inactive mode every row except the top one is
            // greyed.
            if (process.getWarning()) {
                row.setBackgroundColor(getResources().getColor(R.color.warning));
                warning = true;
            }
            if (process.getError()) {
                row.setBackgroundColor(getResources().getColor(R.color.error));
                warning = true;
            }
            if (process.getSuccess()) {
                row.setBackgroundColor(getResources().getColor(R.color.success));
                warning = false;
            }
            if (ScanProcessItem.getInstance().getInactiveMode() && position > 0) {
                row.setBackgroundColor(getResources().getColor(R.color.tc_gray_dark));
            }

            log("setTextCellValues position " + position);
            log("scannedItemList " + scannedItemList);

            // Records the row's warning under its group_reference, so the last rendered row of a
            // group sets the group's value. Any looked-up code must carry group_reference, name,
            // street and city.
            if (scannedItemList.containsKey(item.getBarcode()) && itemHidden == false) {
                ScanActivity.this.warning.put(scannedItemList.get(item.getBarcode()).get("group_reference").toString(), warning);

                TextView name = row.findViewById(R.id.name);
                name.setVisibility(View.VISIBLE);
                name.setText(scannedItemList.get(item.getBarcode()).get("name").toString());
                TextView street = row.findViewById(R.id.street);
                street.setVisibility(View.VISIBLE);
                street.setText(scannedItemList.get(item.getBarcode()).get("street").toString());
                TextView city = row.findViewById(R.id.city);
                city.setVisibility(View.VISIBLE);
                city.setText(scannedItemList.get(item.getBarcode()).get("city").toString());

                TextView area = row.findViewById(R.id.area);
                area.setTextColor(Color.BLACK);
                if (scannedItemList.get(item.getBarcode()).containsKey("area")) {
                    if (scannedItemList.get(item.getBarcode()).get("area").toString().length() > 0) {
                        area.setVisibility(View.VISIBLE);
                        area.setText(L.get("tcl_area") + " " + scannedItemList.get(item.getBarcode()).get("area").toString());

                        if (scannedItemList.get(item.getBarcode()).containsKey("area_color") &&
                                scannedItemList.get(item.getBarcode()).get("area_color").toString().length() > 0 &&
                                scannedItemList.get(item.getBarcode()).containsKey("area_text_color") &&
                                scannedItemList.get(item.getBarcode()).get("area_text_color").toString().length() > 0) {
                            area.setBackgroundColor(Color.parseColor(scannedItemList.get(item.getBarcode()).get("area_color").toString()));
                            area.setTextColor(Color.parseColor(scannedItemList.get(item.getBarcode()).get("area_text_color").toString()));
                        }
                    }
                }

                // Appends the job order to the area text unless it equals the default order. For
                // example, area text "X" with order 4 becomes "X / # 4", and an empty area text
                // becomes "# 4".
                if (scannedItemList.get(item.getBarcode()).containsKey("job_order") &&
                        scannedItemList.get(item.getBarcode()).get("job_order").toString().length() > 0) {
                    area.setVisibility(View.VISIBLE);
                    String areaAppendix = "";
                    String newText = area.getText().toString();
                    Integer currentJobOrder = Integer.parseInt(scannedItemList.get(item.getBarcode()).get("job_order").toString());
                    if (currentJobOrder.equals(Shipment.getJobOrderDefault()) == false) {
                        // avoid using default value
                        areaAppendix = "# " + scannedItemList.get(item.getBarcode()).get("job_order").toString();
                    }
                    if (newText.length() > 0 && areaAppendix.length() > 0) {
                        newText = newText + " / ";
                    }
                    newText = newText + areaAppendix;
                    area.setText(newText);
                }


                if (scannedItemList.get(item.getBarcode()).containsKey("appointment")) {
                    TextView appointment = row.findViewById(R.id.appointment);
                    if (scannedItemList.get(item.getBarcode()).get("appointment").toString().length() > 0) {
                        appointment.setVisibility(View.VISIBLE);
                        appointment.setText(scannedItemList.get(item.getBarcode()).get("appointment").toString());
                    }
                }

                // Missing weight or dimension values default to "0", which counts as unknown
                // below.
                String weight;
                if (scannedItemList.get(item.getBarcode()).containsKey("weight")) {
                    weight = scannedItemList.get(item.getBarcode()).get("weight").toString();
                } else {
                    weight = "0";
                }
                String length;
                if (scannedItemList.get(item.getBarcode()).containsKey("length")) {
                    length = scannedItemList.get(item.getBarcode()).get("length").toString();
                } else {
                    length = "0";
                }
                String width;
                if (scannedItemList.get(item.getBarcode()).containsKey("width")) {
                    width = scannedItemList.get(item.getBarcode()).get("width").toString();
                } else {
                    width = "0";
                }
                String height;
                if (scannedItemList.get(item.getBarcode()).containsKey("height")) {
                    height = scannedItemList.get(item.getBarcode()).get("height").toString();
                } else {
                    height = "0";
                }

                // Shown only when a weight key exists. Dimensions appear when any of length, width
                // or height is non-empty and not "0", with empty parts filled by "0". For example,
                // 40, empty, 30 with weight "2.5" gives "40 x 0 x 30 - 2.5 kg", and weight "0"
                // leaves just the dimensions.
                if (scannedItemList.get(item.getBarcode()).containsKey("weight")) {
                    TextView dimensionsAndWeight = row.findViewById(R.id.dimensions_and_weight);
                    String dimensions = "";
                    if (length.length() > 0 && length.equals("0") == false ||
                            width.length() > 0 && width.equals("0") == false ||
                            height.length() > 0 && height.equals("0") == false) {
                        if (length.length() == 0) {
                            length = "0";
                        }
                        if (width.length() == 0) {
                            width = "0";
                        }
                        if (height.length() == 0) {
                            height = "0";
                        }
                        dimensions = length + " x " + width + " x " + height;
                    }
                    String weightInfo = "";
                    if (weight.length() != 0 && weight.equals("0") == false) {
                        weightInfo = weight + " kg";
                    }
                    String separator = "";
                    if (dimensions.length() > 0 && weightInfo.length() > 0) {
                        separator = " - ";
                    }
                    String values = dimensions + separator + weightInfo;
                    if (values.length() > 0) {
                        dimensionsAndWeight.setVisibility(View.VISIBLE);
                        dimensionsAndWeight.setText(values);
                    }
                }

                if (scannedItemList.get(item.getBarcode()).containsKey("placeholder")) {
                    TextView placeholder = row.findViewById(R.id.placeholder);
                    placeholder.setVisibility(View.VISIBLE);
                    placeholder.setText(scannedItemList.get(item.getBarcode()).get("placeholder").toString());
                }
                // barcode_label replaces both the shown code and its length, while the row is
                // still keyed by the scanned code.
                if (scannedItemList.get(item.getBarcode()).containsKey("barcode_label")) {
                    // override displayed barcode
                    barcode.setText(scannedItemList.get(item.getBarcode()).get("barcode_label").toString());
                    barcodeSize.setText(((Integer) scannedItemList.get(item.getBarcode()).get("barcode_label").toString().length()).toString());
                }
            }

            // Returns focus to the input after each row is drawn, so keystrokes from a
            // keyboard-style scanner keep reaching the barcode field's key listener.
            textInput.requestFocus();
            return row;
        }

        public ScanAdapter(Context context, int textViewResourceId, List<CodeItem> objects) {
            super(context, textViewResourceId, objects);
            this.resource = textViewResourceId;
        }
    }

    /**
     * Runs after next is pressed. task asks Scan whether shipments are still needed unless one is
     * already found; before shows a spinner in the inherited pd; after chooses the add-shipment
     * dialog, the next view or the ready alert, and hides the spinner. An error only hides the
     * spinner.
     */
    class LookupTask extends TCParallelTask {
        boolean needsShipment;

        @Override
        protected void task(TaskParams taskParams) throws Exception {
            if (!Scan.getInstance().shipmentIsFound()) {
                // Passes no barcode, so the check covers the whole scanned set handed over by
                // nextClicked.
                needsShipment = Scan.getInstance().needsShipments(null, noRecipient, status, lookupOnlyLocal);
            } else {
                needsShipment = false;
            }
        }

        @Override
        protected void before() {
            pd = new ProgressDialog(ScanActivity.this);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.show();
        }

        @Override
        protected void after(TaskResult taskResult) {
            // The intent is built in every case but is used only by the add-shipment dialog's
            // "add" choice.
            Intent i = new Intent(getApplicationContext(), ShipmentActivity.class);
            i.putExtra("noRecipient", noRecipient);
            i.putExtra("noSender", noSender);
            i.putExtra("showReasons", showReasons);
            i.putExtra("signatureRequired", signatureRequired);
            i.putExtra("backButtonTitle", title);
            i.putExtra("title", L.get("tcl_shipment"));
            i.putExtra("shipmentCount", items.size());
            logToLocalFile(null, "shipment_found", "" + Scan.getInstance().getShipmentList().size());
            if (needsShipment || showAddShipmentDialog) {
                showAddShipmentDialog(i);
            } else {
                Class<?> nextView = TCSystemServices.getInstance().getNextView();
                if (nextView != null) {
                    Intent intent = new Intent(getApplicationContext(), nextView);
                    intent.putExtra("backButtonTitle", title);
                    startActivity(intent);
                } else {
                    showReadyAlert();
                }
            }
            pd.hide();
        }

        @Override
        protected void onError(TaskResult taskResult) {
            pd.hide();
        }
    }

    /**
     * Per-code lookup that subclasses extend through start, found, notFound, ready and end. The
     * code is copied when the task object is built, so a later push that changes currentBarcode
     * does not change what this task looks up.
     */
    class LookupPerBarcodeTask extends TCParallelTask {

        boolean needsShipment;
        protected String latestBarcode = "";
        protected String scannedBarcode = currentBarcode;  // original scanned barcode, taken when the task is made
        private int shipmentCountBefore;
        private boolean notFound = false;
        private boolean found = false;

        /**
         * The lookup tries the full barcode first, then a partial match, and only a miss on both
         * sets notFound.
         */
        @Override
        protected void task(TaskParams taskParams) throws Exception {
            // needsShipment true means no shipment matched; the partial-barcode lookup then gets a
            // second chance.
            needsShipment = Scan.getInstance().needsShipments(scannedBarcode, noRecipient, status, lookupOnlyLocal);
            if (needsShipment) {
                needsShipment = Scan.getInstance().needShipmentByPartOfBarcode(scannedBarcode, lookupOnlyLocal);
            }

            if (needsShipment) {
                notFound = true;
            } else {
                found = true;
            }
        }

        @Override
        protected void before() {
            shipmentCountBefore = Scan.getInstance().getShipmentList().size();
        }

        /**
         * Stores the details under both latestBarcode and the scanned code, counts the
         * group_reference once in shipmentCounterList, and redraws. For example, two parcels of
         * group G1 leave the shipment count at 1. The map must contain group_reference.
         */
        public void setTextCellValues(HashMap<String, String> map) {
            scannedItemList.put(latestBarcode, map);
            if (scannedBarcode != null && scannedBarcode.length() > 0) {
                // add shipment info to original scanned barcode and "final" barcode, because they can change with the request
                scannedItemList.put(scannedBarcode, map);
            }
            String orderNumber = scannedItemList.get(latestBarcode).get("group_reference").toString();
            if (!shipmentCounterList.containsKey(orderNumber)) {
                shipmentCounterList.put(orderNumber, orderNumber);
            }
            shipmentCount.setText(getString(R.string.label_shipments) + ": " + shipmentCounterList.size());
            log("lookupReady" + scannedItemList.size());
            log("lookupReady" + scannedItemList.toString());
            adapter.notifyDataSetChanged();
        }

        protected void start() {
        }

        /**
         * found/notFound run before the shipment checks; an unknown code ends the task there. The
         * matching shipment is the one whose label, track code or needed barcodes hold the scanned
         * code, defaulting to the first in the list. latestBarcode is the scanned code, falling back
         * to label and track code. It stays set only while ready() and end() run, so
         * setTextCellValues must be called from those hooks.
         * Exceptions from ready() are printed and swallowed, so the sort still runs.
         */
        @Override
        protected void after(TaskResult taskResult) {
            start();
            if (notFound) {
                notFound();
            } else {
                found();
            }
            if (notFound || Scan.getInstance().getShipmentList().isEmpty()) {
                return;
            }
            // get shipment from list
            Shipment shipment = Scan.getInstance().getShipmentList().get(0);
            for (Shipment s : Scan.getInstance().getShipmentList()) {
                // get shipment based on scanned barcode (default to first)
                String label = s.getBarcodeLabel() == null ? "" : s.getBarcodeLabel();
                String code = s.getTrackCode() == null ? "" : s.getTrackCode();
                if (scannedBarcode.equals(label) || scannedBarcode.equals(code)
                        || (s.getNeeded() != null && s.getNeeded().contains(scannedBarcode))) {
                    shipment = s;
                    break;
                }
            }
            // With DB setting 13 equal to 1, and only for the label code outside statuses 16 and
            // 17, the stored user id is compared with the shipment's responsible member; a
            // mismatch raises the not-for-me warning.
            if (SettingsFromDB.get(13) == 1) {
                if (scannedBarcode.equals(shipment.getBarcodeLabel())
                        && status != 16 && status != 17) {
                    // only check for label codes and not for status 16 and 17
                    log("responsible_member " + shipment.getResponsibleMember());
                    if (KeyValueStorage.getInstance().getId() != shipment.getResponsibleMember().intValue()) {
                        // shipment is not for me
                        shipmentIsNotForMeWarning(shipment.getBarcodeLabel());
                    }
                }
            }
            latestBarcode = scannedBarcode;
            if (latestBarcode == null || latestBarcode.length() == 0) {
                latestBarcode = shipment.getBarcodeLabel();
            }
            if (latestBarcode == null || latestBarcode.length() == 0) {
                latestBarcode = shipment.getTrackCode();
            }
            log("lookupReady with " + latestBarcode);
            // With DB setting 12 equal to 1 and restrictions not bypassed, a shipment whose status
            // id is 6 triggers the no-more-scanning dialog, but the task continues to ready.
            if (SettingsFromDB.get(12) == 1 &&
                    !TCSettings.getInstance().isAvoidsettingrestrictions()) {
                if (shipment.getStatusId() !=null && shipment.getStatusId().intValue() == 6) {
                    dontScanAnyMoreDialog();
                }
            }
            try {
                ready(shipment);
            } catch (Exception e) {
                e.printStackTrace();
            }
            end();
            latestBarcode = "";
            // set sorting after setText is done
            adapter.sort(sortList());
        }

        protected void end() {
        }

        @Override
        protected void onError(TaskResult taskResult) {
        }

        /**
         * Default success hook: restores the next button icon.
         */
        protected void found() {
            setNextTitle(L.get("tcl_next"));
        }

        /**
         * Default miss hook: shows the unknown-code dialog for the scanned code under the current
         * status.
         */
        protected void notFound() {
            notFoundDialog(status, scannedBarcode);
        }

        /**
         * Called with the matched shipment while latestBarcode is set. Exceptions thrown here are
         * swallowed by after.
         */
        protected void ready(Shipment shipment) {
        }
    }

    /**
     * Group reference to a flag saying whether its last rendered row had a warning or error
     * without success. getView writes it and checkForWarning reads it.
     */
    HashMap<String, Boolean> warning = new HashMap<String, Boolean>();

    /**
     * When true, getView hides the rows whose process item reports checkItemToHide. onCreate
     * resets both flags to false.
     */
    boolean collapseGroupBarcodes = false;
    boolean hideGroupeBarcodes = false;
}
