/*
 * Runs a scan screen that gathers barcodes from a Bluetooth scanner handler, a camera scanner
 * result, or the scan items of a shipment passed in the intent. Each code is cleaned of repeats,
 * added to the ScanViewModel, and looked up by its own parallel lookup task, whose callbacks fill
 * in list rows or open dialogs. onCreate builds the view model before the UI because the list
 * adapter binds the view model's items. onFirstStart then pushes the shipment's items and builds
 * the list of still-missing barcodes. The Next button either goes through a warning check and a
 * ready alert, or saves and runs LookupTask to pick the next screen, with status and group
 * reference shared through the Scan singleton.
 */
package com.obrotro.ui.scan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrotro.R;
import com.obrotro.data.DataManager;
import com.obrotro.data.bluetooth.BluetoothService;
import com.obrotro.data.concurrency.TCParallelTask;
import com.obrotro.data.concurrency.TaskParams;
import com.obrotro.data.concurrency.TaskResult;
import com.obrotro.data.location.TCGeoLocation;
import com.obrotro.data.model.language.L;
import com.obrotro.data.model.scan.ScanProcessItem;
import com.obrotro.data.model.settings.SettingsFromDB;
import com.obrotro.data.model.shipment.Shipment;
import com.obrotro.data.scan.CodeItem;
import com.obrotro.data.scan.Scan;
import com.obrotro.ui.base.TCActivity;
import com.obrotro.ui.jobs.JobsActivity;
import com.obrotro.ui.navbar.api.NavigationBarButtonHandler;
import com.obrotro.ui.navbar.api.NavigationUnit;
import com.obrotro.ui.shipment.ShipmentActivity;
import com.obrotro.ui.shipment.ShipmentInformationView;
import com.obrotro.ui.utilities.ActionStackHelper;
import com.obrotro.ui.utilities.TCSystemServices;
import com.obrotro.utilities.settings.TCSettings;

import dm.zbar.android.scanner.ZBarScannerActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Scan screen that collects barcodes and looks up their shipments.
 * Uses a ScanViewModel to hold the scanned items.
 */
public class UpdatedScanActivity extends TCActivity
        implements NavigationBarButtonHandler,
                   AdapterView.OnItemClickListener,
                   ScanViewModel.OnDataChangedListener,
                   LookupPerBarcodeTask.OnLookupCompletedListener {

    /**
     * Chosen from the "scan_mode" extra, with MODE_NOT_DELIVERED as the default. MODE_FAST hides
     * group barcodes and builds FastScanLookupTask lookups. MODE_NOT_DELIVERED sets noRecipient
     * and noSender and sends Next through checkForWarning and nextClicked.
     */
    public static final int MODE_NORMAL = 0;
    public static final int MODE_FAST = 1;
    public static final int MODE_NOT_DELIVERED = 2;

    /**
     * Request codes that onActivityResult uses to tell a camera scanner result apart from a return
     * from the address edit in ShipmentActivity.
     */
    private static final int ZBAR_SCANNER_REQUEST = 0;
    private static final int REQUEST_ADDRESS_CHANGE = 1;

    // ViewModel
    private ScanViewModel viewModel;

    // UI Components
    private TextView countPackes;
    private TextView barcodeSum;
    private TextView barcodeCount;
    private TextView shipmentCount;
    private ListView lvScannedItems;
    private NavigationUnit navBar;

    // Adapter
    private ScanAdapter scannedAdapter;
    /**
     * Wraps the missing list and is only created in onFirstStart, so it stays null until the first
     * start has run.
     */
    private ArrayAdapter missingBarcodesAdapter;

    // Configuration
    private int scanMode = MODE_NOT_DELIVERED;
    /**
     * Taken from the "statusId" extra, defaulting to 0. It is handed to the view model, to every
     * lookup task and to the Scan singleton. The value 5 switches on status sorting in
     * updateAdapter, and 5 or 16 selects the create option in notFoundDialog.
     */
    private Long status = 0L;
    private String groupReference;
    private boolean noRecipient = false;
    private boolean noSender = false;
    private boolean showReasons = false;
    private boolean signatureRequired = false;
    private boolean autoScan = false;
    private boolean hasNextSteps = false;
    private boolean lookupOnlyLocal = false;
    private boolean cameraWasUsed = false;
    private boolean collapseGroupBarcodes = false;
    private boolean hideGroupeBarcodes = false;
    /**
     * Set to false in onFirstStart when any shipment scan item is a track code; while it is false,
     * addMissingBarcodesToList adds nothing.
     */
    private boolean addNeededBarcodes = true;
    private boolean incompleteWarning = false;
    /**
     * Starts as true so that the first Next with warnings shows the incomplete alert. Choosing
     * Proceed sets it to false, so later Next clicks skip that alert.
     */
    private boolean resultWarning = true;
    private boolean userAborted = false;

    // Other
    private Shipment shipment;
    /**
     * Both hold the last cleaned code from onBarcodeScanned and are overwritten by every scan.
     */
    private String currentBarcode = "";
    private String lastBarcodeInList = "";
    private String title;
    /**
     * Needed barcodes of the shipment that were not yet among the scanned items when onFirstStart
     * ran; shown in the missingBarcodes list.
     */
    private final List<String> missing = new ArrayList<>();
    private final HashMap<String, Boolean> warning = new HashMap<>();

    protected HashMap<String, ScanProcessItem> processList = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.updated_scan);

        // Get intent parameters
        scanMode = getIntent().getIntExtra("scan_mode", MODE_NOT_DELIVERED);

        // Fast mode only hides group barcodes. Not-delivered mode drops both recipient and sender,
        // which changes lookups (noRecipient) and the info header (noSender).
        if (scanMode == MODE_FAST) {
            hideGroupeBarcodes = true;
        } else if (scanMode == MODE_NOT_DELIVERED) {
            noRecipient = true;
            noSender = true;
        }

        // getLongExtra returns 0 when the extra is absent, so status is never null coming from
        // here.
        status = getIntent().getLongExtra("statusId", 0);
        groupReference = getIntent().getStringExtra("group_reference");
        signatureRequired = getIntent().getBooleanExtra("signatureRequired", false);
        autoScan = getIntent().getBooleanExtra("autoScan", false);

        getIntent().getStringExtra("location_barcode");

        // The workflow title goes onto the Scan singleton only when it is non-empty, so an absent
        // or empty title keeps whatever title Scan already has.
        String workflowTitle = getIntent().getStringExtra("title");
        if (workflowTitle != null && !workflowTitle.isEmpty()) {
            Scan.getInstance().setWorkflowScreenTitle(workflowTitle);
        }

        title = getIntent().getStringExtra("title");
        title = getString(R.string.headline_updated_scan_activity);

        String backButtonTitle = getIntent().getStringExtra("backButtonTitle");

        log("shipmentstatus: " + status);
        logToLocalFile(null, "statusId", "" + status);

        // Initialize ViewModel
        viewModel = new ScanViewModel(this, getPersistUniqueName(), status, groupReference);
        viewModel.setOnDataChangedListener(this);

        // Must come after the view model is built, since setupAdapter binds viewModel.getItems().
        // processShipmentFromIntent must come before the shipment checks below.
        initializeUIElements();
        setupNavigationBar(backButtonTitle);
        processShipmentFromIntent();

        // The info header is filled only for a known shipment. The next-view decision is made
        // either way, with null when no shipment id was given.
        if (shipment != null) {
            addAdditionalShipmentInformation(shipment);
            setNextViewParam(shipment);
        } else {
            setNextViewParam(null);
        }

        collapseGroupBarcodes = false;
        lookupOnlyLocal = false;
    }

    /**
     * Runs on first start after onCreate. It resets geolocation, feeds the shipment's scan items
     * through onBarcodeScanned, builds the missing list and marks the initial load complete.
     */
    @Override
    public void onFirstStart() {
        super.onFirstStart();

        TCGeoLocation.getInstance().reset(getApplicationContext());

        if (shipment != null) {
            // When setting 1 is neither 0 nor 1 and autoScan is off, only items with an auto-fill
            // option are pushed. They are staggered 800 ms times their list index, so index 0
            // fires at once and index 3 after 2400 ms, and skipped items leave gaps in the timing.
            if (SettingsFromDB.getInstance().mget(1).intValue() != 1
                && SettingsFromDB.getInstance().mget(1).intValue() != 0
                && !autoScan) {
                // Push only the items with an auto-fill option, staggered in time
                for (int i = 0; i < shipment.getScanItems().size(); i++) {
                    if (shipment.getScanItems().get(i).hasAutoFillOption()) {
                        pushBarcodeWithDelay(shipment.getScanItems().get(i).getBarcode(), i);
                    }
                }
            } else {
                // Push every scan item of the shipment
                for (int i = 0; i < shipment.getScanItems().size(); i++) {
                    // In this branch every item is pushed at once. A single track code among them
                    // turns off the missing-barcode list for the whole shipment.
                    if (shipment.getScanItems().get(i).isTrackCode()) {
                        addNeededBarcodes = false;
                    }
                    pushBarcode(shipment.getScanItems().get(i).getBarcode());
                }
            }
        } else {
            // Without a shipment, earlier scan items are cleared unless Scan is set to remember
            // them.
            if (!Scan.getInstance().shouldRememberScanItems()) {
                Scan.getInstance().unsetAll(false);
            }
        }

        // Runs after the pushes above, so in the synchronous branch those barcodes have already
        // passed through viewModel.addBarcode before the comparison. Delayed pushes arrive later.
        addMissingBarcodesToList(shipment);
        missingBarcodesAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.updated_scan_item_single, missing);
        ListView lv = findViewById(R.id.missingBarcodes);
        lv.setAdapter(missingBarcodesAdapter);

        // Mark initial load complete
        viewModel.setInitialLoadComplete(true);
    }

    /**
     * Passes straight through, with no extra state kept in the bundle. Unsaved scans are kept
     * through the view model's temporary save in onPause and onDestroy.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Re-registers the Bluetooth handler on every resume, because onPause clears it. Leaves at
     * once when the action stack asks to return to the main menu. Restores the Scan status only
     * when the singleton holds none.
     */
    @Override
    protected void onResume() {
        super.onResume();
        logToLocalFile(null, "onResume()");

        setupBluetoothScanning();

        if (ActionStackHelper.getInstance().shouldGoBackToMainMenu()) {
            finish();
            return;
        }

        if (Scan.getInstance().getStatus() == null && status != null) {
            Scan.getInstance().setStatus(status);
        }
    }

    @Override
    protected void onPause() {
        // Saves the temporary state and detaches the handler, so scans made while paused do not
        // reach this screen.
        super.onPause();
        viewModel.saveTemporary();
        BluetoothService.getInstance().setScanHandler(null);
    }

    @Override
    protected void onDestroy() {
        logToLocalFile(null, "onDestroy():" + viewModel.getBarcodeCount());
        BluetoothService.getInstance().setScanHandler(null);

        // A user abort or a close through readyOnDone drops the temporary state; readyOnDone has
        // already saved permanently before that. Any other destroy keeps the scans as temporary
        // data.
        if (viewModel.isUserAborted() || isClosedWithDone) {
            viewModel.discardTemporaryChanges();
        } else {
            viewModel.saveTemporary();
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        log("onActivityResult resultCode: " + resultCode);

        // A camera result takes the same path as a Bluetooth scan.
        if (requestCode == ZBAR_SCANNER_REQUEST && resultCode == RESULT_OK) {
            String barcode = intent.getStringExtra("SCAN_RESULT");
            onBarcodeScanned(barcode);
        } else if (requestCode == ZBAR_SCANNER_REQUEST && resultCode == RESULT_CANCELED) {
            Toast.makeText(this, "Camera unavailable", Toast.LENGTH_SHORT).show();
        } else if (requestCode == REQUEST_ADDRESS_CHANGE && resultCode == RESULT_OK) {
            String barcodeLabel = intent.getStringExtra("barcode_label");
            viewModel.removeBarcode(barcodeLabel);
            pushBarcodeWithDelay(barcodeLabel, 1);
        }
    }

    @Override
    public void navigationBarBackButtonClicked() {
        onBackPressed();
    }

    @Override
    public void navigationBarNextButtonClicked() {
        // In not-delivered mode, a true result from checkForWarning means the alert is open and
        // its Proceed choice handles the ready alert. Otherwise nextClicked validates and saves
        // before the ready alert.
        if (scanMode == MODE_NOT_DELIVERED) {
            if (!checkForWarning()) {
                if (nextClicked()) {
                    showReadyAlert();
                }
            }
        } else {
            // Other modes need at least one barcode. They save permanently and then let LookupTask
            // choose the next screen.
            if (viewModel.getBarcodeCount() == 0) {
                toast(L.get("tcl_error_no_barcode"));
                DataManager.getInstance().playErrorSound(this);
                return;
            }
            viewModel.savePermanent();
            startParallelTask(new LookupTask());
        }
    }

    @Override
    public void navigationBarExtraButtonClicked() {
        // Not used
    }

    /**
     * Row taps do nothing; per-item status is chosen through the adapter's status click listener
     * instead.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    }

    // ==================== OnDataChangedListener ====================

    @Override
    public void onDataChanged() {
        // Every view model change re-sorts the list and refreshes it.
        updateAdapter();
    }

    @Override
    public void onShipmentCountChanged(int count) {
        shipmentCount.setText(getString(R.string.label_shipments) + ": " + count);
    }

    @Override
    public void onBarcodeCountChanged(int count) {
        barcodeCount.setText(getString(R.string.label_barcodes) + ": " + count);
    }

    // ==================== OnLookupCompletedListener ====================

    @Override
    public void onLookupCompleted(String barcode, boolean shipmentFound, boolean notFound, Shipment foundShipment) {
        if (notFound) {
            notFoundDialog(status, barcode);
        }

        if (foundShipment != null) {
            CodeItem item = findCodeItemByBarcode(foundShipment.getBarcodeLabel());
            if (item != null) {
                updateCodeItemFromShipment(item, foundShipment);
                updateAdapter();
            }
        }
    }

    @Override
    public void onShipmentNotForUser(String barcode) {
        shipmentIsNotForMeWarning(barcode);
    }

    // ==================== Initialization ====================

    private void initializeUIElements() {
        countPackes = findViewById(R.id.countPackages);
        // Kept invisible; the package count is not shown on this screen.
        countPackes.setVisibility(View.INVISIBLE);

        barcodeSum = findViewById(R.id.barcode_sum);
        barcodeCount = findViewById(R.id.barcodes_count);
        shipmentCount = findViewById(R.id.shipment_count);

        lvScannedItems = findViewById(R.id.scan_list);
        lvScannedItems.setOnItemClickListener(this);

        setupAdapter();
    }

    private void setupNavigationBar(String backButtonTitle) {
        navBar = findViewById(R.id.scan_nav);
        navBar.setButtonHandler(this);
        navBar.setTitle(title);
        navBar.setBackButtonTitle(backButtonTitle);
        navBar.setNextButtonIcon(R.drawable.ic_next);
    }

    private void processShipmentFromIntent() {
        // getIntExtra returns 0 when the extra is absent, so 0 means no shipment. The shipment may
        // also stay null when DataManager returns none for the id.
        Integer shipmentId = getIntent().getIntExtra("shipment_id", 0);
        if (shipmentId != 0) {
            shipment = DataManager.getInstance().getShipmentById(shipmentId);
        }
    }

    private void setupAdapter() {
        // The adapter is bound to the view model's own item list, so changes there appear after
        // notifyDataSetChanged. The status click listener opens the status dialog for that row's
        // barcode.
        scannedAdapter = new ScanAdapter(
            this,
            R.layout.updated_scan_item,
            viewModel.getItems(),
            collapseGroupBarcodes
        );
        scannedAdapter.setOnItemStatusClickListener((item, position) -> {
            showStatusSelectDialog(item.getBarcode());
        });
        lvScannedItems.setAdapter(scannedAdapter);
    }

    private void updateAdapter() {
        // Setting 18 equal to 1 asks for the ordered comparator. Status sorting applies only when
        // setting 32 is 1 and this screen's status is 5.
        int orderedListSetting = SettingsFromDB.get(18);
        boolean sortFlag = SettingsFromDB.getInstance().mget(32).intValue() == 1;
        boolean statusSort = (sortFlag && this.status == 5L);

        Comparator<CodeItem> comparator = viewModel.getSortComparator(orderedListSetting == 1, statusSort);
        scannedAdapter.sort(comparator);

        // The notify is posted through runOnUiThread, so the list view itself is refreshed on the
        // UI thread.
        runOnUiThread(() -> scannedAdapter.notifyDataSetChanged());
    }

    @Override
    protected void readyOnDone() {
        // Set before finish so that onDestroy discards the temporary state instead of saving it
        // again. The permanent save comes first, so nothing is lost.
        isClosedWithDone = true;
        viewModel.savePermanent();
        Scan.getInstance().readyWrapper();
        ActionStackHelper.getInstance().goBackToMainMenu();
        finish();
    }

    private String getPersistUniqueName() {
        // For example, title "Load truck" gives "UpdatedScanActivityLoad_truck" and no title gives
        // "UpdatedScanActivity", so screens with different titles hand the view model different
        // names.
        String screenTitle = getIntent().getStringExtra("title");
        return this.getClass().getSimpleName() + (screenTitle != null ? screenTitle.replace(' ', '_') : "");
    }

    // ==================== Bluetooth/Barcode Scanning ====================

    private void setupBluetoothScanning() {
        // The handler is created in onResume, so it runs on the main thread's looper. A message
        // whose "barcode" value is "A\rB" is split on carriage returns and yields two separate
        // scans, A then B.
        Scan.getInstance().setOnScanning(true);
        Handler scannerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String[] barcodes = msg.getData().getString("barcode").split("\r");
                for (String barcode : barcodes) {
                    onBarcodeScanned(barcode);
                }
            }
        };
        BluetoothService.getInstance().setScanHandler(scannerHandler);
    }

    /**
     * Common entry for Bluetooth scans, camera results and pushed shipment items. Each raw code is
     * cleaned, added to the view model and given its own lookup task. Results come back through
     * onLookupCompleted and onShipmentNotForUser.
     */
    public void onBarcodeScanned(String barcode) {
        // currentBarcode is the cleaned code that is listed and looked up; the not-found dialog
        // names the code of its own lookup.
        currentBarcode = checkAndCleanBarcode(barcode);
        lastBarcodeInList = currentBarcode;

        viewModel.addBarcode(currentBarcode);

        // Create lookup task
        LookupPerBarcodeTask lookupTask;
        // Only fast mode goes through createLookupTask, so overriding that method affects fast
        // mode alone.
        if (scanMode == MODE_FAST) {
            lookupTask = createLookupTask(currentBarcode);
        } else {
            lookupTask = new LookupPerBarcodeTask(viewModel, currentBarcode, noRecipient, lookupOnlyLocal, status);
        }

        // The listener is attached before the task starts, so its completion callback reaches this
        // activity.
        lookupTask.setOnLookupCompletedListener(this);
        startParallelTask(lookupTask);
    }

    protected LookupPerBarcodeTask createLookupTask(String barcode) {
        if (scanMode == MODE_FAST) {
            return new FastScanLookupTask(viewModel, barcode, noRecipient, lookupOnlyLocal, status);
        }
        return new LookupPerBarcodeTask(viewModel, barcode, noRecipient, lookupOnlyLocal, status);
    }

    private void startCameraIntent() {
        // The flag is set before launch; the result arrives in onActivityResult under
        // ZBAR_SCANNER_REQUEST.
        cameraWasUsed = true;
        Intent intent = new Intent(getApplicationContext(), ZBarScannerActivity.class);
        startActivityForResult(intent, ZBAR_SCANNER_REQUEST);
    }

    // ==================== Helper Methods ====================

    private void pushBarcode(String text) {
        // Scans synchronously. An exception is printed rather than thrown, so one failing item
        // does not stop the loop in onFirstStart.
        try {
            onBarcodeScanned(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void pushBarcodeWithDelay(String text, int delay) {
        try {
            // The delay is 800 ms per unit, so delay 2 fires after 1600 ms. The try block covers
            // only the posting; an exception inside the later onBarcodeScanned call is not caught
            // here.
            new Handler().postDelayed(() -> onBarcodeScanned(text), 800L * delay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addAdditionalShipmentInformation(Shipment sh) {
        // The header is filled only when the shipment gives info for the current noSender flag;
        // not-delivered mode passes true.
        if (sh == null || sh.getInfo(noSender) == null) {
            return;
        }
        ShipmentInformationView infoView = findViewById(R.id.info);
        infoView.setInfo(sh.getInfo(noSender));
        infoView.setSpecialInfo(sh.getSpecialInfo());
    }

    private void addMissingBarcodesToList(Shipment shipment) {
        if (shipment == null) return;
        // A master label shipment, or one whose scan items contained a track code, gets no missing
        // list.
        if (shipment.getMasterLabelFlag() != null && shipment.getMasterLabelFlag() == 1) return;
        if (!addNeededBarcodes) return;

        // Each needed entry is compared by toString with the scanned barcodes, and duplicates are
        // suppressed. For example, needed [A, B, B] with scanned [A] gives missing [B].
        for (Object o : shipment.getNeeded()) {
            String barcode = o.toString();
            boolean found = false;
            for (CodeItem item : viewModel.getItems()) {
                if (item.getBarcode().equals(barcode)) {
                    found = true;
                    break;
                }
            }
            if (!found && !missing.contains(barcode)) {
                missing.add(barcode);
            }
        }
    }

    private void setNextViewParam(Shipment sh) {
        // Lets TCSystemServices choose the screen that LookupTask later reads back with
        // getNextView.
        TCSystemServices.getInstance().devineNextView(sh);
    }

    private CodeItem findCodeItemByBarcode(String barcode) {
        // Linear search that returns the first row whose barcode equals exactly, or null when none
        // does.
        for (CodeItem item : viewModel.getItems()) {
            if (item.getBarcode().equals(barcode)) {
                return item;
            }
        }
        return null;
    }

    private void updateCodeItemFromShipment(CodeItem item, Shipment shipment) {
        item.setName(shipment.getRecipientName());
        item.setStreet(shipment.getRecipientAddressStreet());
        item.setCity(shipment.getRecipientAddressZipcode() + " " + shipment.getRecipientAddressCity());
        item.setArea(shipment.getAreaLabel());
        item.setAreaColor(shipment.getAreaColor());
        item.setAreaTextColor(shipment.getAreaTextColor());
        // Null numeric fields become empty strings, so rows show blanks instead of failing.
        item.setJobOrder(shipment.getJobOrder() != null ? shipment.getJobOrder().toString() : "");
        item.setAppointment(shipment.getAppointmentString());
        item.setWeight(shipment.getWeight() != null ? shipment.getWeight().toString() : "");
        item.setLength(shipment.getLength() != null ? shipment.getLength().toString() : "");
        item.setWidth(shipment.getWidth() != null ? shipment.getWidth().toString() : "");
        item.setHeight(shipment.getHeight() != null ? shipment.getHeight().toString() : "");
        item.setGroupReference(shipment.getGroupReference());
        item.setBarcodeLabel(shipment.getBarcodeLabel());

        // Prefers the current status id, then the stored status id, then 0. So a shipment with
        // current 39 shows a warning even if its stored status is 4.
        Integer statusId = shipment.getCurrentStatusId();
        if (statusId == null) {
            statusId = shipment.getStatusId();
            if (statusId == null) statusId = 0;
        }

        // Status 7 marks an error, 39 a warning, and 4 or 6 success. Other ids leave the flags as
        // they were, since nothing here clears them.
        if (statusId == 7) {
            item.setError(true);
        } else if (statusId == 39) {
            item.setWarning(true);
        } else if (statusId == 4 || statusId == 6) {
            item.setSuccess(true);
        }
    }

    protected boolean checkForWarning() {
        // Returns true when the incomplete alert is shown, so the caller stops there. Proceed
        // (index 0) turns the alert off, saves permanently and shows the ready alert; Cancel
        // leaves everything as it was.
        if (viewModel.hasWarnings() && resultWarning) {
            resultWarning = true;
            showAlert(
                L.get("tcl_incomplete"),
                new String[]{getString(R.string.proceed), getString(R.string.cancel)},
                which -> {
                    if (which == 0) {
                        resultWarning = false;
                        viewModel.savePermanent();
                        showReadyAlert();
                    }
                }
            );
            return true;
        }
        return false;
    }

    protected boolean nextClicked() {
        // An empty list gives a toast and the error sound and returns false. Otherwise the
        // screen's status and group reference go onto Scan before the permanent save.
        if (viewModel.getBarcodeCount() == 0) {
            toast(L.get("tcl_error_no_barcode"));
            DataManager.getInstance().playErrorSound(this);
            return false;
        }

        Scan.getInstance().setStatus(status);
        Scan.getInstance().setGroupReference(groupReference);
        viewModel.savePermanent();
        return true;
    }

    private void showStatusSelectDialog(String barcode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Status w\u00e4hlen");
        String[] items = {"OK", "besch\u00e4digt", "fehlt"};
        // The chosen index (0, 1 or 2) is passed unchanged to the view model as the item's status.
        builder.setItems(items, (dialog, which) -> {
            viewModel.updateItemStatus(barcode, which);
        });
        builder.show();
    }

    @Deprecated
    private void showRestoreDialog() {
        showAlert(
            "Barcodes wiederherstellen?",
            new String[]{getString(R.string.restore), getString(R.string.discard)},
            which -> {
                // Index 0 restores the persisted items and index 1 discards them; each choice is
                // logged locally and to the API.
                if (which == 0) {
                    logToLocalFile(null, "onCreate(), restore persisted barcodes");
                    viewModel.restorePersistedItems();
                    DataManager.getInstance().logUserInteractionsToApi("scan_restore_barcodes");
                } else if (which == 1) {
                    logToLocalFile(null, "onCreate(), clear persisted barcodes");
                    DataManager.getInstance().logUserInteractionsToApi("scan_discard_barcode_restore");
                    viewModel.discardChanges();
                }
            }
        );
    }

    private void shipmentIsNotForMeWarning(String barcode) {
        DataManager.getInstance().playErrorSound(this);
        showAlert(
            getString(R.string.shipment_does_not_belong_to_user),
            new String[]{L.get("tcl_remove"), L.get("tcl_proceed")},
            which -> {
                // Only index 0 removes the code; choosing proceed keeps it in the list.
                if (which == 0) {
                    viewModel.removeBarcode(barcode);
                }
            }
        );
    }

    private void notFoundDialog(long status, String barcode) {
        // Skipped entirely when TCSettings avoids setting restrictions.
        if (TCSettings.getInstance().isAvoidsettingrestrictions()) return;

        int shipmentCreationSetting = SettingsFromDB.get(31);
        // The create option appears when setting 31 is 1 and status is 5, or when status is 16
        // whatever the setting. Any other status with setting 31 equal to 1 shows no dialog, and
        // the code stays listed. The status parameter hides the field of the same name.
        if (shipmentCreationSetting == 1 && status == 5L || status == 16L) {
            DataManager.getInstance().playErrorSound(this);
            showAlert(
                L.get("tcl_unknown") + ": \n" + barcode,
                new String[]{L.get("tcl_create"), L.get("tcl_dont_apply")},
                which -> {
                    if (which == 0) {
                        openAddressEditIntent(barcode);
                    } else if (which == 1) {
                        logToLocalFile(null, "no_shipment_found_create_one", "no");
                        viewModel.removeBarcode(barcode);
                    }
                }
            ).setCancelable(false);
        } else if (shipmentCreationSetting != 1) {
            DataManager.getInstance().playErrorSound(this);
            showAlert(
                L.get("tcl_unknown") + ": \n" + barcode,
                new String[]{L.get("tcl_dont_apply")},
                which -> {
                    if (which == 0) {
                        logToLocalFile(null, "no_shipment_found_create_one", "no");
                        viewModel.removeBarcode(barcode);
                    }
                }
            ).setCancelable(false);
        }
    }

    private void openAddressEditIntent(String barcodeLabel) {
        Intent intent = new Intent(getApplicationContext(), ShipmentActivity.class);
        intent.putExtra("barcode_label", barcodeLabel);
        intent.putExtra("noSender", true);
        // The result comes back under REQUEST_ADDRESS_CHANGE, which removes the code and pushes it
        // again.
        startActivityForResult(intent, REQUEST_ADDRESS_CHANGE);
    }

    private String checkAndCleanBarcode(String code) {
        // Collapses codes that a scanner delivered several times in one read. 4x is tested first,
        // then 3x, then 2x, so an even 4x repeat returns its shortest unit. For example, 32
        // characters made of "ABCDEFGH" four times gives "ABCDEFGH", not the 16-character half.
        int len = code.length();

        // Check 4x repetition
        if (len > 30 && len % 4 == 0) {
            String first = code.substring(0, len / 4);
            String second = code.substring(len / 4, (len / 4) * 2);
            String third = code.substring((len / 4) * 2, (len / 4) * 3);
            String fourth = code.substring((len / 4) * 3, len);
            if (first.equals(second) && second.equals(third) && third.equals(fourth)) {
                return first;
            }
        }

        // Check 3x repetition
        if (len > 20 && len % 3 == 0) {
            String first = code.substring(0, len / 3);
            String second = code.substring(len / 3, (len / 3) * 2);
            String third = code.substring((len / 3) * 2, len);
            if (first.equals(second) && second.equals(third)) {
                return first;
            }
        }

        // Check 2x repetition
        if (len > 10 && len % 2 == 0) {
            String first = code.substring(0, len / 2);
            String second = code.substring(len / 2, len);
            if (first.equals(second)) {
                return first;
            }
        }

        return code;
    }

    @Override
    public void onBackPressed() {
        log("back pressed");

        // The leave alert appears only when there are scans and temporary changes. Discard drops
        // the temporary state, Save stores it permanently, and Cancel (index 2) stays on the
        // screen.
        if (viewModel.getBarcodeCount() > 0 && viewModel.hasTemporaryChanges()) {
            showAlert(
                getString(R.string.leave_alert),
                new String[]{getString(R.string.discard), getString(R.string.btn_save), getString(R.string.cancel)},
                which -> {
                    if (which == 0) {
                        logToLocalFile(null, "onBackPressed(), aborted by user");
                        viewModel.discardTemporaryChanges();
                        finish();
                    } else if (which == 1) {
                        viewModel.savePermanent();
                        finish();
                    }
                }
            );
        } else {
            // Without pending changes the default back runs. onDestroy then saves the temporary
            // state unless the view model reports a user abort.
            super.onBackPressed();
        }
    }

    private void showAddShipmentDialog(Intent intent) {
        showAlert(
            L.get("tcl_error_address"),
            new String[]{
                L.get("tcl_link_shipment"),
                L.get("tcl_shipment_add"),
                L.get("tcl_continue_scan")
            },
            which -> {
                // Index 0 opens JobsActivity to pick a shipment, index 1 starts the prepared
                // ShipmentActivity intent, and index 2 simply continues scanning.
                if (which == 0) {
                    Intent jobIntent = new Intent(getApplicationContext(), JobsActivity.class);
                    jobIntent.putExtra("pickShipment", true);
                    jobIntent.putExtra("hasNextSteps", hasNextSteps);
                    jobIntent.putExtra("signatureRequired", signatureRequired);
                    jobIntent.putExtra("showReasons", showReasons);
                    jobIntent.putExtra("backButtonTitle", title);
                    jobIntent.putExtra("title", L.get("tcl_shipments"));
                    startActivity(jobIntent);
                } else if (which == 1) {
                    startActivity(intent);
                }
            }
        );
    }

    // ==================== Inner Task Classes ====================

    class LookupTask extends TCParallelTask {
        /**
         * Decides after Next whether shipments are still needed. before shows a spinner, task sets
         * this flag, and after reads it to choose the next screen.
         */
        boolean needsShipment;

        @Override
        protected void task(TaskParams params) throws Exception {
            // When Scan already has a found shipment, no further shipment check is made.
            if (!Scan.getInstance().shipmentIsFound()) {
                needsShipment = Scan.getInstance().needsShipments(null, noRecipient, status, lookupOnlyLocal);
            } else {
                needsShipment = false;
            }
        }

        @Override
        protected void before() {
            pd = new ProgressDialog(UpdatedScanActivity.this);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.show();
        }

        @Override
        protected void after(TaskResult result) {
            // Prepared up front and used only if the add-shipment dialog's second choice is taken.
            Intent intent = new Intent(getApplicationContext(), ShipmentActivity.class);
            intent.putExtra("noRecipient", noRecipient);
            intent.putExtra("noSender", noSender);
            intent.putExtra("showReasons", showReasons);
            intent.putExtra("signatureRequired", signatureRequired);
            intent.putExtra("backButtonTitle", title);
            intent.putExtra("title", L.get("tcl_shipment"));
            intent.putExtra("shipmentCount", viewModel.getBarcodeCount());

            logToLocalFile(null, "shipment_found", "" + Scan.getInstance().getShipmentList().size());

            if (needsShipment) {
                showAddShipmentDialog(intent);
            } else {
                // Returns the screen chosen by devineNextView in onCreate; when there is none, the
                // ready alert ends the flow here.
                Class<?> nextView = TCSystemServices.getInstance().getNextView();
                if (nextView != null) {
                    Intent nextViewIntent = new Intent(getApplicationContext(), nextView);
                    nextViewIntent.putExtra("backButtonTitle", title);
                    startActivity(nextViewIntent);
                } else {
                    showReadyAlert();
                }
            }
            // The spinner closes only after the next step has been started or shown.
            pd.dismiss();
        }

        @Override
        protected void onError(TaskResult error) {
            // On failure the spinner is closed and nothing else happens, so the user stays on the
            // scan screen.
            pd.dismiss();
        }
    }

    class FastScanLookupTask extends LookupPerBarcodeTask {
        /**
         * Differs from the base lookup only in how it is created, through createLookupTask; its
         * after step delegates unchanged.
         */
        public FastScanLookupTask(ScanViewModel model, String barcode, boolean noRecipientLookup, boolean localOnly, Long status) {
            super(model, barcode, noRecipientLookup, localOnly, status);
        }

        @Override
        protected void after(TaskResult result) {
            super.after(result);
        }
    }
}
