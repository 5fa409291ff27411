/*
 * Scans a barcode with the camera and opens the matching shipment screen: the variations screen
 * for status 34, otherwise the loading-equipment screen. onCreate checks for a camera, registers
 * the permission callback, creates the single analysis thread and reads statusId. Each onResume
 * goes through the permission check into initializeCamera, then startCamera, which binds a preview
 * and then an ML Kit image analyzer. Decoded values pass through shouldProcessBarcode, and a
 * worker thread runs processBarcodeResult, which looks up shipments and posts the next activity to
 * the UI thread. isProcessingBarcode, lastProcessedBarcode and lastProcessTime are shared between
 * the UI thread and that worker and gate repeated scans.
 */
package dm.zbar.android.scanner;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.obrotro.R;
import com.obrotro.data.DataManager;
import com.obrotro.data.connection.Connection;
import com.obrotro.data.model.chargingtypes.ChargingTypes;
import com.obrotro.data.model.settings.SettingsFromDB;
import com.obrotro.data.model.shipment.Shipment;
import com.obrotro.data.scan.Scan;
import com.obrotro.ui.loadingequipment.LoadingEquipmentActivity;
import com.obrotro.ui.variations.VariationsActivity;
import com.obrotro.utilities.logging.TCLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.simple.JSONObject;

/**
 * Activity for barcode scanning using Google ML Kit with camera.
 */
public class ZBarScanner2LoadingEquipmentActivity extends AppCompatActivity implements ZBarConstants {
    private static final String TAG = "ZBarScanner2Activity";
    private ExecutorService cameraExecutor;
    private PreviewView previewView;
    private ProcessCameraProvider cameraProvider;
    private BarcodeScanner scanner;
    /**
     * Set before a lookup thread starts; cleared only when no shipment is found, since a found
     * shipment finishes this activity.
     */
    private boolean isProcessingBarcode = false;
    private String lastProcessedBarcode = null;
    private long lastProcessTime = 0;
    private ActivityResultLauncher<String> requestPermissionLauncher;

    // Flashlight functionality
    private ImageButton flashButton;
    private Camera camera;
    private CameraControl cameraControl;
    private boolean isFlashOn = false;
    /**
     * Holds the statusId intent extra, or 0 when it is absent; value 34 selects the variations
     * branch in processBarcodeResult.
     */
    private Long statusId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without any camera feature the activity returns RESULT_CANCELED and stops; the return
        // skips registering the launcher and the executor.
        if (!isCameraAvailable()) {
            cancelRequest();
            return;
        }

        // Initialize permission launcher
        requestPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    // Granting starts the camera straight from the callback; refusing shows a
                    // short message and closes the activity with no result set.
                    if (isGranted) {
                        initializeCamera();
                    } else {
                        Toast.makeText(this, "Camera permission is required", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
        );

        // Requested here, before initializeCamera first calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // One thread serves every analyzed frame, so frames are handled strictly one after
        // another.
        cameraExecutor = Executors.newSingleThreadExecutor();
        statusId = getIntent().getLongExtra("statusId", 0L);
        TCLogger.getInstance(this.getApplicationContext());
        TCLogger.localLog(this, null, "ZBarScannerActivity >> statusId: " + statusId);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, because onPause unbinds the camera and this is the only path
        // that binds it again.
        requestCameraPermission();
    }


    private void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            initializeCamera();
        } else {
            requestPermissionLauncher.launch(android.Manifest.permission.CAMERA);
        }
    }

    private void initializeCamera() {
        // Runs on each resume, so the whole layout and overlay are rebuilt every time.
        setContentView(R.layout.activity_camera);

        // Initialize preview view
        previewView = findViewById(R.id.previewView);

        // Initialize flash button
        flashButton = findViewById(R.id.flashButton);
        if (flashButton != null) {
            flashButton.setOnClickListener(v -> toggleFlashlight());
        }
        // When the layout has no previewView, a bare PreviewView becomes the whole content, and
        // the flash button found above is no longer on screen.
        if (previewView == null) {
            previewView = new PreviewView(this);
            setContentView(previewView);
        }

        // The overlay is stacked full size over the preview and not replaced, so the preview stays
        // visible under it.
        View overlay = LayoutInflater.from(getBaseContext()).inflate(R.layout.camera, null);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addContentView(overlay, layoutParams);

        startCamera();
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so binding and the flash icon update happen on
        // the UI thread.
        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();

                // Select back camera
                CameraSelector cameraSelector = new CameraSelector.Builder()
                        .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                        .build();

                // Configure camera preview
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                // Bind camera to lifecycle
                camera = cameraProvider.bindToLifecycle(
                        this,
                        cameraSelector,
                        preview
                );

                // Initialize camera control for flashlight
                cameraControl = camera.getCameraControl();
                
                // Ensure flashlight is off at start (must be called after camera is bound)
                if (cameraControl != null) {
                    try {
                        // The torch is switched off after binding and isFlashOn is reset, so state
                        // and icon agree even when the torch was on before a pause.
                        cameraControl.enableTorch(false);
                        isFlashOn = false;
                        // Update button icon to reflect initial state
                        updateFlashButtonIcon();
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to turn off flashlight on start", e);
                    }
                }

                // Start barcode scanning
                startBarcodeScanning(cameraProvider, cameraSelector);

            } catch (Exception e) {
                // Any failure in provider lookup or binding is only logged, which leaves the
                // screen without a preview or scanning.
                Log.e(TAG, "Camera initialization failed", e);
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void startBarcodeScanning(ProcessCameraProvider cameraProvider, CameraSelector cameraSelector) {
        // Configure barcode scanner options
        BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
                .build();
        // one client for every frame and every resume, closed in onDestroy
        if (scanner == null) {
            // Reused when the camera is rebound after a pause, because only the executor-backed
            // analyzer is recreated.
            scanner = BarcodeScanning.getClient(options);
        }

        // Configure image analysis
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        // The ImageProxy is closed only when ML Kit completes. Under KEEP_ONLY_LATEST, CameraX
        // delivers no newer frame until then and drops older ones.
        imageAnalysis.setAnalyzer(cameraExecutor, imageProxy -> {
            try {
                // A frame without an image throws here, and the catch below only logs it.
                InputImage image = InputImage.fromMediaImage(
                        Objects.requireNonNull(imageProxy.getImage()),
                        imageProxy.getImageInfo().getRotationDegrees()
                );

                // Task listeners added without an executor run on the main thread, so the checks
                // below run on the UI thread.
                scanner.process(image)
                        .addOnSuccessListener(barcodes -> {
                            for (Barcode barcode : barcodes) {
                                // The display value is preferred. An empty one falls back to the
                                // raw value, which may be null and is then rejected by
                                // shouldProcessBarcode.
                                String barcodeValue = barcode.getDisplayValue();
                                if (barcodeValue == null || barcodeValue.isEmpty()) {
                                    barcodeValue = barcode.getRawValue();
                                }

                                Log.d(TAG, "Barcode detected: " + barcodeValue);

                                if (shouldProcessBarcode(barcodeValue)) {
                                    // the lookup may ask the server, so it runs off the main thread
                                    final String code = barcodeValue;
                                    // Set here, not only inside the thread, so later barcodes in
                                    // the same list and later frames are rejected before the
                                    // worker even starts.
                                    isProcessingBarcode = true;
                                    new Thread(() -> processBarcodeResult(code, barcode.getFormat())).start();
                                }
                            }
                        })
                        .addOnFailureListener(e -> {
                            Log.e(TAG, "Barcode scanning failed", e);
                        })
                        .addOnCompleteListener(task -> {
                            imageProxy.close();
                        });

            } catch (Exception e) {
                Log.e(TAG, "Image processing failed", e);
            }
        });

        // Bind image analysis
        cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis);
    }

    /**
     * Accepts a value only when no lookup is running, it is not null or blank, and it is not a
     * repeat within 2 seconds. For example, if "ABC" was taken at 10000 ms, "ABC" at 11500 ms is
     * rejected (1500 < 2000), and "ABC" at 12100 ms or "XYZ" at any time passes. The last value
     * and time are recorded by processBarcodeResult, not here.
     */
    private boolean shouldProcessBarcode(String barcodeValue) {
        long currentTime = System.currentTimeMillis();

        // Skip while another barcode is being processed
        if (isProcessingBarcode) {
            return false;
        }

        // Barcodes without any decoded value cannot be processed
        if (barcodeValue == null) {
            return false;
        }

        // Prevent duplicate processing within 2 seconds
        if (barcodeValue.equals(lastProcessedBarcode) &&
                (currentTime - lastProcessTime) < 2000) {
            return false;
        }

        // Check if barcode is valid
        return !barcodeValue.trim().isEmpty();
    }

    /**
     * Runs on its own worker thread, so network and database calls do not block the UI. All UI
     * work is posted through runOnUiThread.
     */
    private void processBarcodeResult(String barcodeValue, int barcodeFormat) {
        isProcessingBarcode = true;
        lastProcessedBarcode = barcodeValue;
        lastProcessTime = System.currentTimeMillis();
        final Intent intent;
        // Local shipments are searched first; the server is asked only when none match.
        List<Shipment> shipments = DataManager.getInstance().lookupShipments(barcodeValue, "");
        if (shipments.isEmpty()) {
            // Ask the server unless setting 13 is set to 1
            if (SettingsFromDB.get(13).intValue() != 1) {
                shipments = Connection.getInstance().getShipmentByBarcodes(barcodeValue, 0L);
            }
        }

        // With no shipment, the gate reopens, the value is shown in a toast, and the activity
        // closes one second later. The Handler is built inside runOnUiThread, so it posts to the
        // main looper.
        if (shipments.isEmpty()) {
            isProcessingBarcode = false;
            runOnUiThread(() -> {
                Toast.makeText(getApplicationContext(), getString(R.string.unknown_or_not_on_tour) + ": " + barcodeValue, Toast.LENGTH_LONG).show();
                new Handler().postDelayed(() -> {
                    finish();
                }, 1000);
            });
            return;

        }
        TCLogger.localLog(this, null, "ZBarScannerActivity >> processBarcodeResult - symData: " + barcodeValue);

        // statusId is a Long, unboxed for this comparison; onCreate always assigns it, 0 when the
        // extra is missing.
        if (statusId == 34) {
            intent = new Intent(getApplicationContext(), VariationsActivity.class);
            TCLogger.localLog(this, null, "ZBarScannerActivity >> startLoadingEquipment with statusId: " + statusId);
            // Only the first matching shipment is used, even when the lookup returns several.
            Shipment shipmentToServer = shipments.get(0);
            intent.putExtra("shipment_id", shipmentToServer.getShipmentId());
            intent.putExtra("group_reference", shipmentToServer.getGroupReference());
            intent.putExtra("statusId", statusId);
            intent.putExtra("mustScan", true);
            intent.putExtra("title", getString(R.string.noLoadingEquipmentTitle));
            intent.putExtra("statusId", 34L);
            intent.putExtra("clickedMenuItem", "shipment_no_empty_container");
            // Group reference and status 34 are also stored in the Scan singleton, alongside the
            // intent extras.
            Scan.getInstance().setGroupReference(shipmentToServer.getGroupReference());
            Scan.getInstance().setStatus(34L);
        } else {
            intent = new Intent(getApplicationContext(), LoadingEquipmentActivity.class);
            HashMap<String, Integer> equipmentMap = new HashMap<>();
            // Each charging type label maps to 1. A label missing from its JSON object makes
            // requireNonNull throw here, on the worker thread.
            ArrayList chargingTypesValues = ChargingTypes.getInstance().getValues();
            if (chargingTypesValues != null) {
                for (int i = 0; i < chargingTypesValues.size(); i++) {
                    JSONObject chargingType = (JSONObject) chargingTypesValues.get(i);
                    String label = Objects.requireNonNull(chargingType.get("label")).toString();
                    equipmentMap.put(label, 1);
                }
                // The equipment map and barcode_label extras are added only when charging types
                // exist.
                intent.putExtra("equipment", equipmentMap);
                intent.putExtra("barcode_label", barcodeValue);
            }
        }
        // Called for both branches, just before the shared result extras are added.
        Scan.getInstance().needsShipments(barcodeValue, true, 1L);
        intent.putExtra("SCAN_RESULT", barcodeValue); // return the original barcode
        intent.putExtra("SCAN_RESULT_TYPE", barcodeFormat); // the MLKit format
        intent.putExtra("STATUS_ID", statusId);
        // Starting and finishing happen on the UI thread. isProcessingBarcode stays true, so no
        // further scan starts while the activity closes.
        runOnUiThread(() -> {
            startActivity(intent);
            finish();
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unbinding releases the camera while paused; cameraProvider is null if startCamera never
        // completed.
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Ensure flashlight is turned off
        if (cameraControl != null && isFlashOn) {
            try {
                cameraControl.enableTorch(false);
            } catch (Exception e) {
                Log.e(TAG, "Failed to turn off flashlight", e);
            }
        }

        // Shutdown executor service properly
        if (cameraExecutor != null && !cameraExecutor.isShutdown()) {
            // shutdown lets an analysis already queued finish but accepts no new work.
            cameraExecutor.shutdown();
        }
        if (scanner != null) {
            // Closes the single ML Kit client created in startBarcodeScanning.
            scanner.close();
        }

        // Reset all state variables
        isProcessingBarcode = false;
        lastProcessedBarcode = null;
        lastProcessTime = 0;

        // Clear references to prevent memory leaks
        flashButton = null;
    }

    /**
     * This method is intended to check whether the camera is available for scanning
     *
     * @return boolean
     */
    public boolean isCameraAvailable() {
        PackageManager pm = getPackageManager();
        // True for a camera facing in any direction.
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Method to cancel the request
     */
    public void cancelRequest() {
        // The ERROR_INFO extra gives the caller the reason for the cancellation.
        Intent dataIntent = new Intent();
        dataIntent.putExtra("ERROR_INFO", "Camera unavailable");
        setResult(RESULT_CANCELED, dataIntent);
        finish();
    }

    /**
     * Toggle flashlight on/off
     */
    private void toggleFlashlight() {
        // cameraControl stays null until startCamera has bound the camera, so an early tap only
        // shows a message.
        if (cameraControl == null) {
            Toast.makeText(this, "Taschenlampe nicht verf\u00fcgbar", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // isFlashOn is flipped together with the torch, and the icon is updated from it
            // afterwards.
            if (isFlashOn) {
                cameraControl.enableTorch(false);
                isFlashOn = false;
            } else {
                cameraControl.enableTorch(true);
                isFlashOn = true;
            }
            updateFlashButtonIcon();
        } catch (Exception e) {
            Log.e(TAG, "Failed to toggle flashlight", e);
            Toast.makeText(this, "Fehler beim Umschalten der Taschenlampe", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Update flash button icon based on flashlight state
     */
    private void updateFlashButtonIcon() {
        // flashButton is null when the layout lacks it, before initializeCamera runs, and after
        // onDestroy.
        if (flashButton == null) {
            return;
        }
        
        if (isFlashOn) {
            flashButton.setImageResource(R.drawable.flashlight_on);
        } else {
            flashButton.setImageResource(R.drawable.flashlight_off);
        }
    }

}
