/*
 * Lets the user attach photos to the image collection stored for one variations id, taken with the
 * camera or picked from the gallery, and give each photo a type. onCreate reads the intent, counts
 * the required images from the variations tree and loads the collection into the static pagesColl.
 * Tapping the add row creates a new PDImage in the static currentImage and opens a camera or
 * gallery choice behind a permission check. Each picked result goes to handleImageResult, which
 * decodes and rotates the image on a single background thread and then posts thumbnail creation
 * and a full list rebuild to the main thread. Leaving through next or back publishes a
 * DirectStatus entry when the intent carried a non-zero status id.
 */
package com.obrotro.tobeextracted.images;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.obrotro.R;
import com.obrotro.data.DataManager;
import com.obrotro.data.scan.DirectStatus;
import com.obrotro.data.scan.Scan;
import com.obrotro.data.userdata.KeyValueStorage;
import com.obrotro.ui.base.TCActivity;
import com.obrotro.ui.navbar.api.NavigationBarButtonHandler;
import com.obrotro.ui.navbar.api.NavigationUnit;
import com.obrotro.ui.utilities.TCSystemServices;
import com.obrotro.utilities.logging.TCLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class PDImagesActivity extends TCActivity implements NavigationBarButtonHandler {

    public static final String PHOTO_TYPE = "photo_type";
    public static final String VARIATIONS_ID = "variations_id";
    public static final String STATUS_ID = "status_id";
    /**
     * Held statically and replaced in every onCreate by the collection for the current variations
     * id; rendering, adding, deleting and the back-button check all read this one collection.
     */
    static PDImages pagesColl;
    public static final String VARIATION_MAIN_MENU_ITEM = "variations_main_menu_item";
    public static final String CODE_ITEM = "code_item";
    public static final String VARIATIONS_ID_PLACEHOLDER = "VARIATIONS_ID_PLACEHOLDER";
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 100;
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 200;
    String barcode;
    /**
     * Zero means no status was passed; nextClicked then finishes without publishing a DirectStatus
     * entry or setting a result.
     */
    Integer status_id = 0;
    NavigationUnit navBar;
    private static final int GALLERY_PIC_REQUEST = 1;
    private static final int CAMERA_PIC_REQUEST = 2;
    /**
     * Bounding box for the in-memory thumbnail made in processBitmap: the longer side of the
     * rotated bitmap becomes 450 pixels and the other side keeps the aspect ratio.
     */
    private static final int THUMBNAIL_MAX_WIDTH = 450;
    private static final int THUMBNAIL_MAX_HEIGHT = 450;
    
    // ActivityResultLauncher for modern Activity Result API
    private ActivityResultLauncher<Intent> cameraLauncher;
    /**
     * Both launchers forward to handleImageResult only on RESULT_OK, so a cancelled camera or
     * gallery leaves the collection unchanged.
     */
    private ActivityResultLauncher<Intent> galleryLauncher;
    
    // Executor for background image processing
    private ExecutorService imageProcessingExecutor;
    /**
     * Carries work from the executor back to the UI thread, because views, dialogs and pagesColl
     * are only changed there.
     */
    private Handler mainHandler;
    // photoFile and currentImage are static like pagesColl, so a camera result that arrives after
    // the screen was recreated (e.g. rotated) still finds its image and file. After a process
    // reclaim they come back from the saved state.
    private static File photoFile;
    /**
     * A new dialog is created on each showProgressDialog call; hideProgressDialog and onDestroy
     * act only on the one created last.
     */
    private ProgressDialog progressDialog;

    /**
     * Number of nodes in the variations tree that match this variations id and carry an image
     * type. It stays 0 when no tree or no usable id was passed, and then the next button shows at
     * once.
     */
    int amountRequiredPictures = 0;
    String variationsId;
    /**
     * Parsed variations tree. It is null when the intent had no main menu item, and then
     * processVariations suggests no type.
     */
    private JSONArray variationsJsonArray;
    private static PDImage currentImage;
    String photoType = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.images);
        // The restore runs only when the static currentImage is already gone. A recreation inside
        // the same process therefore keeps the live objects instead of rebuilding a PDImage from
        // its uuid alone.
        if (savedInstanceState != null && currentImage == null) {
            String uuid = savedInstanceState.getString("current_image_uuid");
            currentImage = uuid != null ? new PDImage(uuid) : null;
            String path = savedInstanceState.getString("photo_file");
            photoFile = path != null ? new File(path) : null;
        }

        // Initialize background processing components
        imageProcessingExecutor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());

        Intent myIntent = getIntent();
        status_id = myIntent.getIntExtra(STATUS_ID, 0);
        variationsId = myIntent.getStringExtra(VARIATIONS_ID);

        String variationIntentString = myIntent.getStringExtra(VARIATION_MAIN_MENU_ITEM);
        if (variationIntentString != null) {
            // The variations are printed to text and parsed again with json-simple. The tree
            // walked later is then made of JSONArray and JSONObject nodes whose numbers come back
            // as Long, and the casts in the counting and lookup methods depend on that.
            variationsJsonArray = (JSONArray) JSONValue.parse(Scan.getInstance().getVariations(variationIntentString).toString());

            log("json in variation: " + variationsJsonArray);
            // A missing id and the placeholder both give a required count of 0. A non-numeric id
            // is caught below and also gives 0.
            if (variationsId != null && !variationsId.equals(VARIATIONS_ID_PLACEHOLDER)) {
                try {
                    amountRequiredPictures = countRequiredImagesBasedOnVariationStatusId(variationsJsonArray, Long.parseLong(variationsId));
                } catch (NumberFormatException e) {
                    log("ERROR: Invalid variationsId format: " + variationsId);
                    amountRequiredPictures = 0; // Default value for invalid IDs
                }
            } else {
                amountRequiredPictures = 0;
            }
        }

        barcode = myIntent.getStringExtra(CODE_ITEM);
        photoType = myIntent.getStringExtra(PHOTO_TYPE);

        log("variations_id=" + variationsId);
        log("barcode=" + barcode);

        // fetch existing pages
        pagesColl = PDPhotoDocumentation.getInstance().getImagesForId(variationsId);
        // pagesColl must be set before reloadPages runs, because that method reads the collection
        // right away.
        String logEntry = "photo variations_id " + variationsId;
        DataManager.getInstance().logToLocalFile(null, logEntry);

        navBar = findViewById(R.id.navBar);
        navBar.setTitle("Bilder hinzufügen");
        navBar.setButtonHandler(this);
        navBar.setNextButtonIcon(null);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Builds the list once from the collection just loaded; later rebuilds follow each add and
        // delete.
        reloadPages();
        
        // Camera launcher
        cameraLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    handleImageResult(CAMERA_PIC_REQUEST, result.getData());
                }
            }
        );
        
        // Gallery launcher
        galleryLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    handleImageResult(GALLERY_PIC_REQUEST, result.getData());
                }
            }
        );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Clean up background processing resources
        if (imageProcessingExecutor != null && !imageProcessingExecutor.isShutdown()) {
            imageProcessingExecutor.shutdown();
        }
        
        // Clean up progress dialog if it's still showing
        if (progressDialog != null && progressDialog.isShowing()) {
            // Dismissing here keeps a dialog that is still showing from outliving the activity's
            // window.
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The keys must match the ones onCreate reads back. A null field is simply not written, so
        // it is restored as null.
        super.onSaveInstanceState(outState);
        if (currentImage != null) {
            outState.putString("current_image_uuid", currentImage.getUuid());
        }
        if (photoFile != null) {
            outState.putString("photo_file", photoFile.getAbsolutePath());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is read, which fits the single-permission requests made by
        // showCamera and showGallery. On a grant, the action the user chose goes on without
        // another tap.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                // shouldShowRequestPermissionRationale is false once the user has refused for
                // good, so that branch sends the user to the system settings instead of explaining
                // the need again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    Toast.makeText(this, "Kameraberechtigung wird benötigt, um Fotos aufzunehmen", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "Bitte erteile die Kameraberechtigung in den Einstellungen", Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGallery();
            } else {
                String permissionName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "Zugriff auf Bilder" : "Speicherzugriff";
                // The rationale check uses the same permission that showGallery requested for this
                // API level, so the answer refers to the request that was just refused.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? 
                    Manifest.permission.READ_MEDIA_IMAGES : 
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Toast.makeText(this, permissionName + " wird benötigt, um Bilder auszuwählen", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "Bitte erteile " + permissionName + " in den Einstellungen", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void openCamera() {
        // Callers reach this only when the camera permission is granted or not required.
        createImageFileAndStartCamera();
    }

    private void openGallery() {
        // ACTION_GET_CONTENT with an image MIME type lets any content provider return a picture.
        // The result is a content Uri, which handleImageResult copies into app storage before
        // decoding.
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");

        // Use the launcher instead of startActivityForResult
        galleryLauncher.launch(galleryIntent);
    }

    private void showCamera() {
        log("showCamera");
        // Below API 23 permissions are granted at install, so the camera opens directly. From API
        // 23 on, a missing grant moves the opening into onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Prüfen, ob die Berechtigung bereits erteilt wurde
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // Berechtigung anfordern
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        CAMERA_PERMISSION_REQUEST_CODE);
            } else {
                // Berechtigung wurde bereits erteilt
                openCamera();
            }
        } else {
            // Auf älteren Android-Versionen ist keine explizite Berechtigung notwendig
            openCamera();
        }
    }

    private void showGallery() {
        // Prüfen der Berechtigung für den Galeriezugriff
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API 33 and later need READ_MEDIA_IMAGES, and lower levels need
            // READ_EXTERNAL_STORAGE. Each branch returns after asking, so openGallery then runs
            // only from onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Für Android 13 und höher
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                            STORAGE_PERMISSION_REQUEST_CODE);
                    return;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Für Android 10-12
                if (ContextCompat.checkSelfPermission(this, 
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            STORAGE_PERMISSION_REQUEST_CODE);
                    return;
                }
            } else {
                // Für Android 9 und niedriger
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            STORAGE_PERMISSION_REQUEST_CODE);
                    return;
                }
            }
        }

        // Berechtigung wurde bereits erteilt oder nicht notwendig
        openGallery();
    }

    private void createImageFileAndStartCamera() {
        // The camera app is told to write the full-size picture into photoFile through a
        // FileProvider content Uri, so handleImageResult reads photoFile and not the returned
        // intent. currentImage must already be set by a tap on the add row, because its uuid names
        // the file.
        try {
            // Temporäre photoFile verwenden
            photoFile = createImageFile(currentImage.getUuid());

            Log.d("CAMERA", "Dateipfad: " + photoFile.getAbsolutePath());

            if (photoFile != null) {
                // The authority must match the FileProvider declared for the app, otherwise
                // getUriForFile throws IllegalArgumentException.
                Uri photoURI = FileProvider.getUriForFile(PDImagesActivity.this,
                        "com.obrotro.fileprovider",
                        photoFile);

                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                // Stellen Sie sicher, dass es mindestens eine Kamera-App gibt, die diesen Intent verarbeiten kann
                if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                    // Use the launcher instead of startActivityForResult
                    cameraLauncher.launch(cameraIntent);
                } else {
                    Toast.makeText(PDImagesActivity.this,
                            "Keine Kamera-App gefunden",
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(PDImagesActivity.this,
                        "Fehler beim Erstellen der Bilddatei",
                        Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            // Detaillierte Fehlermeldung im Log
            Log.e("CAMERA", "Fehler beim Erstellen der Bilddatei", e);
            Toast.makeText(PDImagesActivity.this,
                    "Fehler beim Erstellen der Bilddatei: " + e.getMessage(),
                    Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
            Log.e("CAMERA", "Sicherheitsfehler beim Zugriff auf Datei", e);
            Toast.makeText(PDImagesActivity.this,
                    "Berechtigung fehlt oder Dateizugriff nicht möglich",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds the whole list from pagesColl: first the add row, then a row, a type spinner and a
     * separator for each image. The next icon appears only when the existing images reach the
     * required count. With 3 required and 2 present, missingImages is 1 and the icon is cleared;
     * with 0 required it shows even for an empty list.
     */
    private void reloadPages() {
        LinearLayout imagesContainer = findViewById(R.id.pages_container);
        // Clearing first is needed because every call adds all rows again.
        imagesContainer.removeAllViews();
        int missingImages = amountRequiredPictures - pagesColl.getImages().size();

        addViewToAddImageToContainer(imagesContainer, amountRequiredPictures, pagesColl.getImages().size());
        for (PDImage image : pagesColl.getImages()) {
            addImageViewToContainer(image, imagesContainer);
        }
        if (missingImages <= 0) {
            navBar.setNextButtonIcon(R.drawable.ic_next);
        } else {
            navBar.setNextButtonIcon(null);
        }
    }

    /**
     * Searches the tree depth first and returns the bildtyp of the first leaf that fits both the
     * variations id and the image order. It returns null when no leaf fits or when there is no
     * tree or no usable id.
     */
    private String processVariations(JSONArray jsonArray, int imageOrder, String variationsId) {
        if (jsonArray == null || jsonArray.isEmpty() || variationsId == null || VARIATIONS_ID_PLACEHOLDER.equals(variationsId)) {
            return null; // early exit
        }
        
        for (Object obj : jsonArray) {
            JSONObject jsonObject = (JSONObject) obj;

            // A node with children is only searched through and is never matched itself, unlike in
            // countRequiredImagesBasedOnVariationStatusId, which also counts such a node.
            if (jsonObject.containsKey("children") && jsonObject.get("children") != null) {
                JSONArray childrenArray = (JSONArray) jsonObject.get("children");
                String result = processVariations(childrenArray, imageOrder, variationsId);
                if (result != null) {
                    return result;
                }
                continue;
            }

            Long variationStatusId = (Long) jsonObject.get("variation_status_id");
            String bildTyp = (String) jsonObject.get("bildtyp");
            String bildOrder = (String) jsonObject.get("bildOrder");

            // A leaf with no variation_status_id matches any id. The id is compared as text, so a
            // non-numeric id (which onCreate tolerates) matches no leaf that carries one.
            if (variationStatusId != null && !variationStatusId.toString().equals(variationsId)) {
                TCLogger.logd(this, "Skipping due to status ID mismatch");
                continue;
            }

            // Suppose variationsId is "7" and a leaf has variation_status_id 7, bildOrder "2" and
            // a bildtyp. For image order 2 that bildtyp is returned. For image order 3 the search
            // moves on and can end with null.
            if (bildOrder != null && bildTyp != null && imageOrder == Integer.parseInt(bildOrder)) {
                return bildTyp;
            }
        }

        return null;
    }

    private boolean isPickupWorkflow() {
        // True for a resolved status id of 4, or when the main menu item contains the text fetch.
        // The item comes from the intent or, failing that, from the variation last clicked in
        // Scan.
        long currentStatus = resolveWorkflowStatusId();
        String variationMainMenuItem = getIntent().getStringExtra(VARIATION_MAIN_MENU_ITEM);
        if (variationMainMenuItem == null) {
            variationMainMenuItem = Scan.getInstance().getClickedVariation();
        }
        return currentStatus == 4L || (variationMainMenuItem != null && variationMainMenuItem.contains("fetch"));
    }

    private long resolveWorkflowStatusId() {
        // The intent's status id is used unless it is 0. Otherwise the Scan status is used, and a
        // null there becomes 0, which never counts as status 4.
        if (status_id != null && status_id != 0) {
            return status_id.longValue();
        }
        Long currentStatus = Scan.getInstance().getStatus();
        return currentStatus != null ? currentStatus : 0L;
    }

    /**
     * Runs once for each image row, so the options follow the current workflow on every rebuild.
     * In the pickup workflow, every entry equal to the delivery document type string is dropped.
     */
    private String[] getImageTypeOptions() {
        String[] allTypes = getResources().getStringArray(R.array.image_types);
        if (!isPickupWorkflow()) {
            return allTypes;
        }

        String deliveryDocumentType = getString(R.string.image_type_delivery_document);
        List<String> filteredTypes = new ArrayList<>();
        for (String type : allTypes) {
            if (!deliveryDocumentType.equals(type)) {
                filteredTypes.add(type);
            }
        }
        return filteredTypes.toArray(new String[0]);
    }

    /**
     * Appends three views for one image to the list: a white row with the centred thumbnail and
     * its position number, a spinner to pick the image type, and a thin separator. It also settles
     * the image's type, so every rendered image has a stored type even if the user never opens the
     * spinner.
     */
    private void addImageViewToContainer(PDImage image, LinearLayout imagesContainer) {
        RelativeLayout imageContainerItem = new RelativeLayout(getApplicationContext());
        RelativeLayout.LayoutParams imageContainerItemParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // 12dp padding added
        int padding = (int) (12 * getResources().getDisplayMetrics().density + 0.5f);
        imageContainerItem.setPadding(padding, padding, padding, padding);

        imageContainerItem.setLayoutParams(imageContainerItemParams);
        imageContainerItem.setBackgroundResource(R.color.white);

        ImageView thumbnailImageView = new ImageView(getApplicationContext());
        imageContainerItem.addView(thumbnailImageView);

        RelativeLayout.LayoutParams thumbnailImageViewParams = new RelativeLayout.LayoutParams(
                pixelFromDp(150),
                pixelFromDp(230)
        );
        thumbnailImageViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        thumbnailImageView.setLayoutParams(thumbnailImageViewParams);

        thumbnailImageView.setImageBitmap(image.getThumbnail());
        // Delete is the only option offered. After removing the image, the list is rebuilt so the
        // numbers, the counter and the next icon refresh.
        thumbnailImageView.setOnClickListener((View v) -> {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("");

            String options[] = {getString(R.string.delete)};
            alert.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pagesColl.removePage(image);
                    reloadPages();
                }
            });
            alert.create().show();
        });

        // The position number labels the row and also serves as the image order looked up in the
        // variations tree below.
        int imageNumberInCollection = pagesColl.getImageNumberOfImageInCollection(image);

        TextView numberTextView = new TextView(getApplicationContext());
        imageContainerItem.addView(numberTextView);

        numberTextView.setTextSize(18);
        numberTextView.setText(imageNumberInCollection + "");

        RelativeLayout.LayoutParams numberTextViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        numberTextViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
        numberTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        numberTextView.setLayoutParams(numberTextViewParams);

        final String[] imageTypes = getImageTypeOptions();

        // Create spinner for image type selection
        Spinner typeSpinner = new Spinner(this);

        // Set layout parameters
        RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                pixelFromDp(48));
        typeSpinner.setLayoutParams(spinnerParams);

        // Set background
        typeSpinner.setBackgroundResource(R.drawable.spinner_background);

        // Create adapter for the spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.spinner_item_text, imageTypes);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);

        String descriptiveName = image.getDescriptiveName();
        // The preselection takes the type stored on the image, or else the variations entry for
        // this position. A name that is not among the options, null included, makes indexOf return
        // -1 and selects the first option.
        if (descriptiveName == null) {
            descriptiveName = processVariations(variationsJsonArray, imageNumberInCollection, variationsId);
        }

        int preSelectedPosition = Arrays.asList(imageTypes).indexOf(descriptiveName);
        if (preSelectedPosition != -1) {
            typeSpinner.setSelection(preSelectedPosition);
            image.setDescriptiveName(imageTypes[preSelectedPosition]);
        } else {
            typeSpinner.setSelection(0);
            image.setDescriptiveName(imageTypes[0]);
        }
        // Runs on every rebuild, so the storage for the uuid always matches the spinner shown,
        // including the first-option fallback.
        KeyValueStorage.getInstance().setDescriptionForImageUuid(image.getUuid(), image.getDescriptiveName());

        // Use array for reference that can be modified inside anonymous class
        final boolean[] isInitialSetup = {true};

        // Spinner reports the initial selection once after layout. The flag swallows that first
        // call, because the value was already stored above; later calls are real user choices.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                // Skip the initial setting call
                if (isInitialSetup[0]) {
                    isInitialSetup[0] = false;
                    return;
                }

                // Check index bounds and activity state
                if (index >= 0 && index < imageTypes.length && !isFinishing() && !isDestroyed()) {
                    image.setDescriptiveName(imageTypes[index]);
                    KeyValueStorage.getInstance().setDescriptionForImageUuid(image.getUuid(), imageTypes[index]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // No action needed
            }
        });

        imagesContainer.addView(imageContainerItem);
        imagesContainer.addView(typeSpinner);

        LinearLayout seperatorContainer = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams seperatorContainerParams = new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                TCSystemServices.getInstance().dp(1)
        );
        seperatorContainerParams.setMargins(0, 0, 0, 0);
        seperatorContainer.setLayoutParams(seperatorContainerParams);

        // Create the separator line View
        View separator = new View(getApplicationContext());
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                1);  // 1 pixel height
        separator.setLayoutParams(separatorParams);
        separator.setBackgroundColor(Color.rgb(170, 170, 170));  // Light gray

        // Add separator to container
        seperatorContainer.addView(separator);

        imagesContainer.addView(seperatorContainer);
    }

    /**
     * Builds the tappable row that starts adding an image. Its label shows present and required
     * counts, for example "(2/3)" when 2 of 3 images exist.
     */
    private void addViewToAddImageToContainer(LinearLayout imagesContainer, int amountRequiredImages, int amountExistingImages) {
        // The id lets the label use the RIGHT_OF rule to sit right of the plus icon; it only has
        // to be unique inside this RelativeLayout.
        final int viewPlusId = 1234;

        RelativeLayout addButtonContainer = new RelativeLayout(getApplicationContext());

        LinearLayout.LayoutParams addButtonParams = new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        addButtonContainer.setPadding(10, 10, 10, 10);
        addButtonContainer.setLayoutParams(addButtonParams);

        addButtonContainer.setOnClickListener((View v) -> {
            // The new PDImage is created before the source dialog opens, so both the camera file
            // and the gallery copy are named after it. If the user backs out, the next tap simply
            // replaces it.
            currentImage = new PDImage();

            addPage();
        });

        ImageView plusImageView = new ImageView(getApplicationContext());
        plusImageView.setBackgroundResource(R.drawable.plus);

        RelativeLayout.LayoutParams plusImageViewParams = new RelativeLayout.LayoutParams(
                pixelFromDp(24),
                pixelFromDp(24));

        plusImageViewParams.setMargins(10, 20, 20, 0);
        plusImageViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
        plusImageViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        plusImageView.setId(viewPlusId);

        plusImageView.setLayoutParams(plusImageViewParams);
        addButtonContainer.addView(plusImageView);

        TextView addImageTextView = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams addImageTextViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        addImageTextViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addImageTextViewParams.addRule(RelativeLayout.RIGHT_OF, viewPlusId);

        addImageTextView.setTextSize(24);
        addImageTextView.setTextColor(Color.BLACK);
        addImageTextView.setText(getString(R.string.take_picture) + " (" + amountExistingImages + "/" + amountRequiredImages + ")");
        addImageTextView.setLayoutParams(addImageTextViewParams);

        addButtonContainer.addView(addImageTextView);
        imagesContainer.addView(addButtonContainer);
    }

    /**
     * Offers camera, gallery or back. Back is index 2, which matches no case, so the dialog just
     * closes.
     */
    private void addPage() {
        final String items[] = {"Kamera", "Galerie", getString(R.string.back)};
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(null);
        alert.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        showCamera();
                        break;
                    case 1:
                        showGallery();
                        break;
                }
            }
        });
        AlertDialog ad = alert.create();
        ad.show();
    }

    /**
     * Shows the progress dialog, then on the executor finds the image file, decodes it at reduced
     * size and rotates it by its EXIF orientation. It then posts thumbnail creation and the list
     * rebuild to the main thread. Any failure hides the dialog and shows a toast, and nothing is
     * added to the collection.
     */
    private void handleImageResult(int requestCode, Intent data) {
        // Show progress dialog on main thread
        showProgressDialog();
        
        // Capture necessary data for background processing
        final PDImage currentImageRef = currentImage;
        final File photoFileRef = photoFile;
        // Only gallery results use the returned intent. A camera result is read from photoFile,
        // which the camera app wrote into.
        final Uri selectedImageUri = (requestCode == GALLERY_PIC_REQUEST && data != null) ? data.getData() : null;
        
        // Submit background task
        imageProcessingExecutor.execute(() -> {
            try {
                String filePath = null;
                
                // Only the two request codes set a path, and a gallery result without a Uri leaves
                // it null and fails below.
                if (requestCode == CAMERA_PIC_REQUEST) {
                    filePath = photoFileRef.getAbsolutePath();
                } else if (requestCode == GALLERY_PIC_REQUEST && selectedImageUri != null) {
                    // The bitmap is decoded from the copy under the image's file name. If the copy
                    // fails, the whole result is dropped.
                    File copiedFile = copyGalleryImageToAppDirectory(selectedImageUri, currentImageRef.getFileName());
                    if (copiedFile == null || !copiedFile.exists()) {
                        throw new IOException("Fehler beim Kopieren des Galerie-Bildes");
                    }
                    filePath = copiedFile.getAbsolutePath();
                }
                
                if (filePath == null) {
                    throw new IOException("Kein gültiger Bildpfad");
                }
                
                // Decode bitmap with memory optimization
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the dimensions, which calculateInSampleSize needs to
                // choose a reduction before any pixels are decoded.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                options.inSampleSize = calculateInSampleSize(options, 1920, 1920);
                options.inJustDecodeBounds = false;
                
                Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
                if (bitmap == null) {
                    throw new IOException("Bild konnte nicht dekodiert werden: " + filePath);
                }
                
                // Get orientation and adjust bitmap
                ExifInterface exifInterface = new ExifInterface(filePath);
                final int finalOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                final Bitmap finalBitmap = adjustBitmapOrientation(bitmap, finalOrientation);
                
                // Switch back to main thread for UI updates
                mainHandler.post(() -> {
                    try {
                        processBitmap(finalBitmap, currentImageRef, finalOrientation);
                        reloadPages();
                    } finally {
                        // Dismiss progress dialog
                        hideProgressDialog();
                    }
                });
                
            } catch (Exception e) {
                // The error is logged locally, sent to the API with the installed app version, and
                // shown to the user on the main thread.
                Log.e("PDImagesActivity", "Error processing image in background", e);
                e.printStackTrace();
                String appVersion = DataManager.getInstance().getInstalledAppVersion();
                String entry = "Error processing image in background";
                DataManager.getInstance().logDataToApi(entry, e, appVersion);

                // Show error on main thread
                mainHandler.post(() -> {
                    hideProgressDialog();
                    Toast.makeText(PDImagesActivity.this, 
                        "Fehler bei der Bildverarbeitung: " + e.getMessage(), 
                        Toast.LENGTH_LONG).show();
                });
            }
        });
    }
    
    /**
     * Returns a power of two by which both sides are divided while decoding. It stays 1 unless the
     * image exceeds the request on at least one side.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            
            // Both halves must stay at or above the request, so the smaller side sets the limit.
            // For 4000x3000 the half height 1500 is below 1920 and the result is 1. For 8000x6000
            // the result is 2, which decodes about 4000x3000.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        
        Log.d("PDImagesActivity", "Original: " + width + "x" + height + ", inSampleSize: " + inSampleSize + ", Result: ~" + (width/inSampleSize) + "x" + (height/inSampleSize));
        return inSampleSize;
    }
    
    private void showProgressDialog() {
        // A dialog needs a live window, so nothing is shown while the activity is finishing or
        // destroyed.
        if (!isFinishing() && !isDestroyed()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Bild wird verarbeitet...");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
    }
    
    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            // Dismiss errors are only logged, so they cannot escape from the main-thread task's
            // finally block.
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                Log.w("PDImagesActivity", "Could not dismiss progress dialog", e);
            }
        }
    }
    
    /**
     * Copies the picked content into the same directory that createImageFile uses, under the name
     * given. An existing file of that name is overwritten. The method returns the new file, or
     * null on any failure, and handleImageResult turns null into an IOException.
     */
    private File copyGalleryImageToAppDirectory(Uri sourceUri, String destinationFileName) {
        try {
            // Gleiche Verzeichnisstruktur wie createImageFile verwenden
            File targetDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Camera");
            
            if (!targetDir.exists() && !targetDir.mkdirs()) {
                Log.e("PDImagesActivity", "Verzeichnis konnte nicht erstellt werden: " + targetDir.getAbsolutePath());
                return null;
            }
            
            File targetFile = new File(targetDir, destinationFileName);
            
            try (InputStream inputStream = getContentResolver().openInputStream(sourceUri);
                 OutputStream outputStream = new FileOutputStream(targetFile)) {
                
                byte[] buffer = new byte[1024];
                int length;
                // The copy goes in 1 KB chunks until read reports no more bytes.
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
                
                Log.d("PDImagesActivity", "Galerie-Bild erfolgreich kopiert: " + targetFile.getAbsolutePath());
                return targetFile;
            }
            
        } catch (Exception e) {
            Log.e("PDImagesActivity", "Fehler beim Kopieren des Galerie-Bildes", e);
            return null;
        }
    }

    /**
     * Only the 90, 180 and 270 degree EXIF values rotate the bitmap; every other value gives a
     * rotation of 0. Filtering is on to smooth the resampled pixels.
     */
    private Bitmap adjustBitmapOrientation(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        float rotation = getImageRotationDegree(orientation);
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Scales the rotated bitmap into a 450-pixel box. A 4000x3000 landscape has ratio 1.333 and
     * becomes 450x338. A 3000x4000 portrait has ratio 0.75 and becomes 338x450. A square image
     * takes the else branch and becomes 450x450.
     */
    private void processBitmap(Bitmap bitmap, PDImage image, int orientation) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        
        float ratio = (float) width / height;
        int newWidth = THUMBNAIL_MAX_WIDTH;
        int newHeight = THUMBNAIL_MAX_HEIGHT;
        if (width > height) {
            newHeight = Math.round(newWidth / ratio);
        } else {
            newWidth = Math.round(newHeight * ratio);
        }
        
        Bitmap smallerBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        smallerBitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream); // 85% quality for better compression
        
        image.setBitmap(smallerBitmap);
        // The image keeps the small bitmap in memory, while its URL points to the full-size file
        // in the Camera directory.
        image.setImageUrl(getImageFileName(image));
        image.setImageOrientation(orientation);

        // Set barcode association for this image; the description follows with its type
        KeyValueStorage.getInstance().setBarcodeForImageUuid(image.getUuid(), barcode);

        // The image is added last, after all its fields are set, so the reloadPages call that
        // follows renders a complete entry.
        pagesColl.addPage(image);
    }

    @Override
    public void navigationBarNextButtonClicked() {
        nextClicked();
    }

    private void nextClicked() {
        // Without a status id the screen just closes, and the caller gets the default cancelled
        // result.
        if (status_id != 0) {
            setTrackingEntry();
        }
        finish();
    }

    /**
     * Fills the shared DirectStatus with the status, a one-item barcode list, the variations id as
     * photo image id and the photo type, then calls ready after all setters. The barcode is also
     * returned to the caller as the "result" extra.
     */
    private void setTrackingEntry() {
        Intent resultIntent = new Intent();
        List<String> barcodes = new ArrayList<>();
        barcodes.add(barcode);
        DirectStatus.getInstance().setStatus(status_id);
        DirectStatus.getInstance().setBarcodes(barcodes);
        DirectStatus.getInstance().setPhotoImageId(variationsId);
        DirectStatus.getInstance().setPhotoType(photoType);

        DirectStatus.getInstance().ready();

        resultIntent.putExtra("result", barcode);
        setResult(RESULT_OK, resultIntent);
    }

    @Override
    public void navigationBarExtraButtonClicked() {
    }

    @Override
    public void navigationBarBackButtonClicked() {
        // The navigation back button takes the same confirmation path as the system back key.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // System back no longer finishes directly; it goes through the image check below.
        showCancelAlertOrFinishIfNoImages();
    }

    /**
     * With images present, the user chooses between saving and deleting all, and both choices then
     * run nextClicked. With a non-zero status id the tracking entry is published in either case.
     * With no images the screen finishes with no tracking entry and no result.
     */
    private void showCancelAlertOrFinishIfNoImages() {
        if (!pagesColl.getImages().isEmpty()) {

            showAlert(
                    getString(R.string.image_existing),
                    new String[]{getString(R.string.btn_save), getString(R.string.delete)},
                    true,
                    selectedIndex -> {
                        if (selectedIndex == 1) {
                            log("delete All");
                            logToLocalFile(null, "remove all files");
                            pagesColl.deleteAll();
                        }
                        nextClicked();
                    }).show();
        } else {
            finish();
        }
    }

    private String getImageFileName(PDImage image) {
        // Builds the path in the same Pictures/Camera directory that createImageFile and the
        // gallery copy use.
        return getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Camera/" + image.getFileName();
    }

    /**
     * Only the directory is created here. The file object is returned unwritten, and the camera
     * app fills it through the Uri.
     */
    private File createImageFile(String uuid) throws IOException {
        File dir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Camera");
        
        // Stelle sicher, dass das Verzeichnis existiert
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new IOException("Verzeichnis konnte nicht erstellt werden: " + dir.getAbsolutePath());
            }
        }
        
        String imageFileName = uuid + ".jpg";
        return new File(dir, imageFileName);
    }

    /**
     * Counts every node at any depth whose variation_status_id equals the given id and whose
     * bildtyp is not null. A node with children is counted itself and also searched. For example,
     * with id 7, a parent carrying 7 and a bildtyp plus two such children gives 3. Nodes without
     * the key are never counted.
     */
    public int countRequiredImagesBasedOnVariationStatusId(JSONArray jsonArray, long status_id) {
        int count = 0;

        for (Object obj : jsonArray) {
            JSONObject jsonObject = (JSONObject) obj;

            // Check if this object has a "variation_status_id" that matches the input status_id
            if (jsonObject.containsKey("variation_status_id")) {
                long variationStatusId = (Long) jsonObject.get("variation_status_id");

                if (variationStatusId == status_id) {
                    // Check if "bildtyp" key is not null and increment the count
                    if (jsonObject.get("bildtyp") != null) {
                        count++;
                    }
                }
            }

            // If there is a "children" key and it is not null, recursively call the function on it
            if (jsonObject.containsKey("children") && jsonObject.get("children") != null) {
                JSONArray childrenArray = (JSONArray) jsonObject.get("children");
                count += countRequiredImagesBasedOnVariationStatusId(childrenArray, status_id);
            }
        }

        return count;
    }

    /**
     * Maps the three rotating EXIF orientation values to degrees. Every other value, including the
     * mirrored orientations and undefined, gives 0.
     */
    public float getImageRotationDegree(int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
