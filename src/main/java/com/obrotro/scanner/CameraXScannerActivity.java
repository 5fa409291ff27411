/*
 * Opens the back camera with an on-screen preview, after getting camera permission, and runs a
 * barcode scanner over the live frames. The first frame in which any barcode is found ends the
 * activity: the raw value is returned as the "SCAN_RESULT" extra with RESULT_OK. Permission is
 * checked in onCreate; startCamera binds the preview and then startBarcodeScanning adds frame
 * analysis to the same lifecycle. The single-thread executor and the scanner client are shared
 * between frames and released in onDestroy.
 */
package com.obrotro.scanner;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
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

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraXScannerActivity extends AppCompatActivity {
    private static final String TAG = "CameraXScannerActivity";
    private PreviewView previewView;
    /**
     * Frames are analysed on this one background thread, not on the main thread.
     */
    private ExecutorService cameraExecutor;
    private BarcodeScanner scanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 1. set layout with the preview view
        setContentView(R.layout.activity_camera);
        // Must be looked up before startCamera, which hands this view's surface provider to the
        // preview.
        previewView = findViewById(R.id.previewView);
        cameraExecutor = Executors.newSingleThreadExecutor();

        // 2. check camera permission
        requestCameraPermission();
    }

    /**
     * start the camera, requesting the camera permission first if it is not granted
     */
    private void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            // The launcher is registered from onCreate; the activity result API needs registration
            // before the activity is started. Denial closes the activity with no result set.
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    isGranted -> {
                        if (isGranted) {
                            startCamera();
                        } else {
                            Toast.makeText(this, "Camera permission is required", Toast.LENGTH_SHORT).show();
                            // close the scanner if permission denied
                            finish();
                        }
                    }).launch(android.Manifest.permission.CAMERA);
        }
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        // main camera view
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();

                // camera view preferences
                CameraSelector cameraSelector = new CameraSelector.Builder()
                        .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                        .build();

                // build preview object
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                // show view on screen
                cameraProvider.bindToLifecycle(this, cameraSelector, preview);

                // barcode scanning logic start
                startBarcodeScanning(cameraProvider, cameraSelector);

            } catch (Exception e) {
                // A failure here leaves the activity open with no preview and no scanning.
                Log.e(TAG, "Camera initialization failed", e);
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void startBarcodeScanning(ProcessCameraProvider cameraProvider, CameraSelector cameraSelector) {
        // barcode scanning preferences
        BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
                .build();
        // one client for every frame, closed in onDestroy
        scanner = BarcodeScanning.getClient(options);

        // get stream
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        // process frames
        imageAnalysis.setAnalyzer(cameraExecutor, imageProxy -> {
            try {
                @SuppressLint("UnsafeOptInUsageError")
                InputImage image = InputImage.fromMediaImage(
                        imageProxy.getImage(),
                        imageProxy.getImageInfo().getRotationDegrees()
                );
                scanner.process(image)
                        .addOnSuccessListener(barcodes -> {
                            // For several barcodes in one frame, each pass calls setResult again,
                            // so the returned value is the last one in the list.
                            for (Barcode barcode : barcodes) {
                                String rawValue = barcode.getRawValue();
                                Log.d(TAG, "Barcode detected: " + rawValue);
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra("SCAN_RESULT", rawValue);
                                setResult(RESULT_OK, resultIntent);
                                // Unbinding stops both the preview and the analysis before finish,
                                // so no further frames are delivered.
                                cameraProvider.unbindAll();
                                finish();
                            }
                        })
                        .addOnFailureListener(e -> Log.e(TAG, "Barcode scanning failed", e))
                        .addOnCompleteListener(task -> imageProxy.close());
            } catch (Exception e) {
                Log.e(TAG, "Image processing failed", e);
            }
        });

        // bind final object
        cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the analysis thread from accepting new work; the scanner is null if the camera
        // never started.
        cameraExecutor.shutdown();
        if (scanner != null) {
            scanner.close();
        }
    }
}
