/*
 * Records corrections for one barcode: length, height, width, weight and a description. It also
 * manages the list of photos filed under a variations id. Each field's watcher writes its value
 * into the DataCorrection, puts that object into DataCorrectionDocumentation under the barcode,
 * and mirrors the value into KeyValueStorage, so values are stored as they are typed. The photo
 * list lives in the static pagesColl, and reloadPages rebuilds its rows after every add, move,
 * rename-free change or delete. Adding a photo runs showCamera, which names a file after
 * currentImage's uuid, then onActivityResult, which reads that file back, turns it upright, scales
 * it to a thumbnail and adds the page. Done requires at least one value or photo; a nonzero status
 * id also fills DirectStatus before the screen closes.
 */
package com.obrotro.ui.datacorrection;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.obrotro.R;
import com.obrotro.data.DataManager;
import com.obrotro.data.model.language.L;
import com.obrotro.data.scan.DirectStatus;
import com.obrotro.data.userdata.KeyValueStorage;
import com.obrotro.tobeextracted.images.PDImage;
import com.obrotro.tobeextracted.images.PDImages;
import com.obrotro.tobeextracted.images.PDPhotoDocumentation;
import com.obrotro.ui.base.TCActivity;
import com.obrotro.ui.navbar.api.NavigationBarButtonHandler;
import com.obrotro.ui.navbar.api.NavigationUnit;
import com.obrotro.utilities.alert.TCAlertListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DataCorrectionActivity extends TCActivity implements NavigationBarButtonHandler {
    /**
     * Static, so every instance of this screen shares it; onCreate replaces it with the collection
     * for the current variations id before any other method reads it.
     */
    static PDImages pagesColl;
    /**
     * Bounds for the stored bitmap: onActivityResult scales the longer side to exactly this size,
     * keeping the aspect ratio, and scales small images up as well.
     */
    private static final int THUMBNAIL_MAX_WIDTH = 450;
    private static final int THUMBNAIL_MAX_HEIGHT = 450;
    public static final String VARIATIONS_ID_PLACEHOLDER = "VARIATIONS_ID_PLACEHOLDER";

    String barcode;
    DataCorrection dataCorrection;
    private EditText descriptionEditText;

    /**
     * Keys of the intent extras that onCreate reads.
     */
    public static final String CODE_ITEM = "code_item";
    public static final String VARIATIONS_ID = "variations_id";
    public static final String STATUS_ID = "status_id";

    /**
     * The photo being captured: created when the add row is clicked, its uuid names the camera
     * file, and onSaveInstanceState keeps that uuid across recreation.
     */
    private PDImage currentImage;
    NavigationUnit navBar;
    String variationsId;

    public static final String PHOTO_TYPE = "photo_type";

    /**
     * 0 means no status was passed, and Done then only closes the screen without a tracking entry.
     */
    Integer status_id = 0;
    String photoType = "";
    /**
     * Request code for the camera intent; onActivityResult uses it to rebuild the photo path from
     * currentImage instead of reading the result intent.
     */
    private static final int CAMERA_PIC_REQUEST = 2;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_correction);
        // the image a camera result belongs to, when the screen was recreated while the camera ran
        if (savedInstanceState != null && savedInstanceState.getString("current_image_uuid") != null) {
            currentImage = new PDImage(savedInstanceState.getString("current_image_uuid"));
        }
        // The default of 0 stands for "no status to send".
        status_id = getIntent().getIntExtra(STATUS_ID, 0);
        variationsId = getIntent().getStringExtra(VARIATIONS_ID);
        barcode = getIntent().getStringExtra(CODE_ITEM);
        photoType = getIntent().getStringExtra(PHOTO_TYPE);
        log("variations_id=" + variationsId);
        log("barcode=" + barcode);
        // Must be loaded before reloadPages at the end of onCreate and before any button handler
        // runs.
        pagesColl = PDPhotoDocumentation.getInstance().getImagesForId(variationsId);

        // An existing correction for the barcode is reused, so reopening the screen keeps earlier
        // values in memory; a new one is only put into the map when the first watcher fires.
        dataCorrection = DataCorrectionDocumentation.getInstance().getDataCorrectionByBarcode(barcode);
        if (dataCorrection == null) {
            dataCorrection = new DataCorrection(barcode);
        }
        DataManager.getInstance().logToLocalFile(null, "photo variations_id " + variationsId);
        navBar = findViewById(R.id.navBar);
        navBar.setTitle(getString(R.string.data_correction_title));
        navBar.setButtonHandler(this);
        navBar.setBackButtonTitle(getString(R.string.back));
        navBar.setNextButtonTitle(getString(R.string.done));

        // This is the same field as descriptionEditText below.
        editText(R.id.file_name_input).setHint(R.string.label_enter);

        editText(R.id.data_correction_length).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text becomes 0, which nextClicked treats as unset; any other text goes
                // through Integer.parseInt, so it has to be a whole number within int range.
                int length = (s.toString().equals("")) ? 0 : Integer.parseInt(s.toString());
                setLength(length);

            }
        });
        editText(R.id.data_correction_height).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int height = (s.toString().equals("")) ? 0 : Integer.parseInt(s.toString());
                setHeight(height);

            }
        });

        editText(R.id.data_correction_width).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int width = (s.toString().equals("")) ? 0 : Integer.parseInt(s.toString());
                setWidth(width);
            }
        });

        editText(R.id.data_correction_weight).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Weight stays a string; empty text is stored as null, which nextClicked counts as
                // unset.
                String weight = (s.toString().equals("")) ? null : s.toString();
                setWeight(weight);
            }
        });

        // Kept so nextClicked can read the description text directly.
        descriptionEditText = editText(R.id.file_name_input);
        descriptionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Unlike weight, an empty description is stored as the empty string rather than
                // null.
                setDescription(s.toString());
            }
        });
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Builds the photo rows and the add row from pagesColl.
        reloadPages();
    }

    /**
     * Each of these setters does the same three steps: update the in-memory correction, put it
     * into the documentation map under the barcode, and mirror the single value into
     * KeyValueStorage.
     */
    private void setWeight(String weight) {
        dataCorrection.setWeight(weight);
        // Puts the same object back each time; the first put is what registers a newly created
        // correction.
        DataCorrectionDocumentation.getInstance().addDataCorrection(barcode, dataCorrection);
        KeyValueStorage.getInstance().setWeightForBarcode(barcode, weight);
    }

    private void setWidth(int width) {
        dataCorrection.setWidth(width);
        DataCorrectionDocumentation.getInstance().addDataCorrection(barcode, dataCorrection);
        KeyValueStorage.getInstance().setWidthForBarcode(barcode, width);
    }

    private void setHeight(int height) {
        dataCorrection.setHeight(height);
        DataCorrectionDocumentation.getInstance().addDataCorrection(barcode, dataCorrection);
        KeyValueStorage.getInstance().setHeightForBarcode(barcode, height);
    }

    private void setLength(int length) {
        dataCorrection.setLength(length);
        DataCorrectionDocumentation.getInstance().addDataCorrection(barcode, dataCorrection);
        KeyValueStorage.getInstance().setLengthForBarcode(barcode, length);
    }

    private void setDescription(String description) {
        dataCorrection.setDescription(description);
        DataCorrectionDocumentation.getInstance().addDataCorrection(barcode, dataCorrection);
        KeyValueStorage.getInstance().setDescriptionForBarcode(barcode, description);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the uuid is saved; onCreate rebuilds a PDImage from it, so a camera result after
        // recreation is matched to the file created under that uuid.
        if (currentImage != null) {
            outState.putString("current_image_uuid", currentImage.getUuid());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Clears the container and rebuilds everything from pagesColl. Each image gets a row with a
     * thumbnail, a position label, up and down buttons, a name field and a separator, and a single
     * add row follows at the end. Every change to the collection calls this again, so the
     * on-screen order and numbers always come from the collection.
     */
    private void reloadPages() {

        LinearLayout container = findViewById(R.id.pages_container);
        // Without this, each rebuild would append a second copy of every row.
        container.removeAllViews();

        for (PDImage image : pagesColl.getImages()) {
            RelativeLayout cont = new RelativeLayout(getApplicationContext());
            cont.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            ImageView view = new ImageView(getApplicationContext());
            // The same id is used in every row; it only needs to be unique inside its own
            // RelativeLayout, because layout rules resolve ids among siblings of the same parent.
            view.setId(1337000);
            cont.addView(view);

            // Fixed 150 by 230 dp box, centred horizontally in the row.
            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(pixelFromDp(150), pixelFromDp(230));
            imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            view.setLayoutParams(imageParams);
            view.setImageBitmap(image.getThumbnail());

            TextView label = new TextView(getApplicationContext());
            cont.addView(label);


            label.setTextSize(18f);
            // Position comes from the collection; prefixing with an empty string passes a
            // CharSequence, so the setText(int) overload, which expects a resource id, is not
            // used.
            label.setText("" + pagesColl.getImageNumberOfImageInCollection(image));

            RelativeLayout.LayoutParams numberLabelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            numberLabelParams.addRule(RelativeLayout.CENTER_VERTICAL);
            numberLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            label.setLayoutParams(numberLabelParams);

            ImageButton upButton = new ImageButton(getApplicationContext());
            upButton.setBackgroundResource(R.drawable.up);


            RelativeLayout.LayoutParams upBtnParams = new RelativeLayout.LayoutParams(pixelFromDp(30),pixelFromDp(20));

            upBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            upBtnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // setMargins takes pixels, not dp, so these offsets vary with screen density.
            upBtnParams.setMargins(0,20,20,0);
            upButton.setLayoutParams(upBtnParams);
            upButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    // The row order is taken only from the collection, so the list is rebuilt
                    // after moving.
                    pagesColl.moveUp(image);
                    reloadPages();
                }
            });



            cont.addView(upButton);

            ImageButton downButton = new ImageButton(getApplicationContext());
            downButton.setBackgroundResource(R.drawable.down);

            RelativeLayout.LayoutParams downBtnParams = new RelativeLayout.LayoutParams(pixelFromDp(30),pixelFromDp(20));


            downBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // at the picture's bottom, above the description field that spans the row below it
            downBtnParams.addRule(RelativeLayout.ALIGN_BOTTOM, 1337000);
            // Right and bottom margins are also raw pixels.
            downBtnParams.setMargins(0,0,20,20);
            downButton.setLayoutParams(downBtnParams);
            downButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The list is rebuilt so the new order and position labels show.
                    pagesColl.moveDown(image);
                    reloadPages();
                }
            });




            cont.addView(downButton);

            EditText descEdit = new EditText(getApplicationContext());
            cont.addView(descEdit);
            // The text is set before the watcher is attached, so filling the field does not call
            // setDescriptiveName.
            descEdit.setText(image.getDescriptiveName());
            descEdit.setHint("name, optional");
            descEdit.setTextColor(Color.BLACK);

            RelativeLayout.LayoutParams descParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixelFromDp(44));
            descEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Writes straight into the image on every edit without rebuilding, so the
                    // field keeps focus while typing.
                    image.setDescriptiveName(s.toString());
                }
            });
            // Anchored under this row's thumbnail through the shared id.
            descParams.addRule(RelativeLayout.BELOW, 1337000);
            descEdit.setSingleLine();
            descEdit.setLayoutParams(descParams);

            container.addView(cont);
            View sep = new View(getApplicationContext());
            // One-pixel grey line added after each photo row.
            sep.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            sep.setBackgroundColor(0xffaaaaaa);
            sep.invalidate();
            container.addView(sep);


            // Tapping a thumbnail opens a list with a single entry; choosing it removes that page
            // and rebuilds the list.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DataCorrectionActivity.this);
                    builder.setTitle("");
                    String [] items = {"Löschen"};
                    builder.setItems(items, new
                                            DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int item) {


                                                    pagesColl.removePage(image);

                                                    reloadPages();

                                                }
                                            }
                    );

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }


        // The add row always comes last; clicking it starts a fresh PDImage, which joins the
        // collection only after a successful camera result.
        RelativeLayout addButton = new RelativeLayout(getApplicationContext());
        LinearLayout.LayoutParams innerparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addButton.setPadding(10,10,10,10);
        addButton.setLayoutParams(innerparams);
        container.addView(addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentImage = new PDImage();
                showCamera();
            }
        });


        ImageView plusView = new ImageView(getApplicationContext());
        plusView.setBackgroundResource(R.drawable.plus);
        RelativeLayout.LayoutParams plusParams = new RelativeLayout.LayoutParams(pixelFromDp(30), pixelFromDp(30));
        plusParams.setMargins(10,20,20,0);
        plusParams.addRule(RelativeLayout.CENTER_VERTICAL);
        plusParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Given an id so the label below can be placed RIGHT_OF it.
        plusView.setId(1234);
        plusView.setLayoutParams(plusParams);
        addButton.addView(plusView);

        TextView newImLabel = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
        labelParams.addRule(RelativeLayout.RIGHT_OF, 1234);
        newImLabel.setTextSize(24f);
        newImLabel.setTextColor(Color.BLACK);
        newImLabel.setText(R.string.label_add_image);
        newImLabel.setLayoutParams(labelParams);
        addButton.addView(newImLabel);
    }

    @Override
    public void navigationBarBackButtonClicked() {
        // Sends the nav bar's back button through the same path as the device back key.
        onBackPressed();
    }

    @Override
    public void navigationBarNextButtonClicked() {

        nextClicked();
    }

    /**
     * Either shows a hint and keeps the screen open, or closes it, first sending a tracking entry
     * when a status was passed.
     */
    private void nextClicked() {
        // Weight counts as unset when null (the watcher stores that for empty text) or "" (new).
        // The other three measures count as unset at 0. The description is read from the field
        // itself.
        boolean nothingChecked = dataCorrection.getLength() == 0 && dataCorrection.getHeight() == 0 &&
                dataCorrection.getWidth() == 0 && (dataCorrection.getWeight() == null || dataCorrection.getWeight().isEmpty())
                && (descriptionEditText.getText().toString().equals("")) && (pagesColl.getImages().size() == 0);
        if (nothingChecked) {
            Toast.makeText(this, getString(R.string.data_correction_no_values), Toast.LENGTH_LONG).show();
        } else {
            log("current_status " + status_id);
            // A status of 0 closes the screen without touching DirectStatus.
            if (status_id != 0) {
                setTrackingEntry();
            }
            finish();
        }
    }

    /**
     * Fills the DirectStatus singleton with the status, a one-element barcode list, the variations
     * id and the photo type, and calls ready only after all four are set.
     */
    private void setTrackingEntry() {
        List<String> barcodes = new ArrayList<>();
        barcodes.add(barcode);
        DirectStatus.getInstance().setStatus(status_id);
        DirectStatus.getInstance().setBarcodes(barcodes);
        DirectStatus.getInstance().setPhotoImageId(variationsId);
        DirectStatus.getInstance().setPhotoType(photoType);
        DirectStatus.getInstance().ready();
        Toast.makeText(this, getString(R.string.data_correction_send), Toast.LENGTH_LONG).show();
    }

    /**
     * Pushes the description field's current text through the one-argument setter.
     */
    private void setDescription() {
        setDescription(descriptionEditText.getText().toString());
    }


    @Override
    public void onBackPressed() {
        showCancelAlertOrFinishIfNoImages();

    }

    /**
     * With photos present, shows two choices: index 0 goes straight to the Done check, and index 1
     * deletes all photos first and then runs the same check. If that leaves nothing entered, the
     * hint appears and the screen stays open. With no photos the screen closes at once; values
     * typed so far have already been stored by the watchers.
     */
    private void showCancelAlertOrFinishIfNoImages() {
        if (pagesColl.getImages().size() > 0) {
            String[] items = new String[]{L.get("tcl_next"), L.get("tcl_remove")};
            showAlert("Bilder vorhanden!", items, true, new TCAlertListener() {
                @Override
                public void onClick(int item)
                {
                    if (item == 1)
                    {
                        log("delete All");
                        logToLocalFile(null, "remove all files");
                        pagesColl.deleteAll();
                    }
                    nextClicked();
                }
            }).show();
        } else {
            finish();

        }
    }

    private void showCamera() {
        log("showCamera");
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no app can handle the capture intent, nothing happens and currentImage is left
        // unused.
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                // If the file cannot be prepared, photoFile stays null and the camera is not
                // started.
                photoFile = createImageFile(currentImage.getUuid());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (photoFile != null) {
                // The authority must match a FileProvider declared in the manifest, and the file
                // must lie under one of its configured paths; otherwise getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.obrotro.fileprovider",
                        photoFile);
                // With EXTRA_OUTPUT the camera writes the full image into that file, and the
                // result intent may carry no data, so onActivityResult rebuilds the path itself.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("Image Activity", "onResult");
        // For the camera request the image is found through currentImage's file; any other request
        // code reads the URI from the result intent.
        boolean camFlowNoData = requestCode == CAMERA_PIC_REQUEST;
        boolean resultOK = resultCode == RESULT_OK;
        // Cancelled or failed results are ignored, and the unsaved currentImage is never added.
        if (resultOK) {
            try {

                PDImage imageToHandle = currentImage;

                Uri selectedImage;
                if (camFlowNoData) {
                    selectedImage = getImageUri(imageToHandle);
                } else {
                    selectedImage = data.getData();
                }

                if (selectedImage != null) {
                    String imagePath = selectedImage.getPath();
                    // If decoding fails, decodeFile returns null, the bitmap calls below throw,
                    // and the catch block logs the error without adding a page.
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                    ExifInterface exif = new ExifInterface(imagePath);

                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                    Matrix matrix = new Matrix();
                    // Rotates by the EXIF angle so the stored bitmap is upright; the raw
                    // orientation is also kept on the image.
                    matrix.postRotate(getImageRotationDegree(orientation));
                    Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                    ByteArrayOutputStream baos;
                    baos = new ByteArrayOutputStream();
                    int width = rotatedBitmap.getWidth();
                    int height = rotatedBitmap.getHeight();
                    // Example: 3000x2000 gives ratio 1.5, so width becomes 450 and height
                    // round(450 / 1.5) = 300; 2000x3000 gives height 450 and width round(450 *
                    // 0.667) = 300. A square image takes the else branch and becomes 450x450.
                    float bitmapRatio = (float) width / (float) height;

                    if (width > height) {
                        width = THUMBNAIL_MAX_WIDTH;
                        height = Math.round(width / bitmapRatio);
                    } else {
                        height = THUMBNAIL_MAX_HEIGHT;
                        width = Math.round(height * bitmapRatio);
                    }

                    Bitmap thumbBitmap = Bitmap.createScaledBitmap(rotatedBitmap, width, height, true);
                    thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                    // The image holds only the thumbnail bitmap; its URL points to the full-size
                    // file on disk.
                    imageToHandle.setBitmap(thumbBitmap);
                    imageToHandle.setImageUrl(getImageFileName(imageToHandle));
                    imageToHandle.setImageOrientation(orientation);
                    // Links the photo's uuid to the barcode being corrected.
                    KeyValueStorage.getInstance().setBarcodeForImageUuid(imageToHandle.getUuid(), barcode);
                    // The page is only added after every step above has succeeded.
                    pagesColl.addPage(imageToHandle);
                    reloadPages();
                }
            } catch (Exception e) {
                // Any failure while reading or scaling lands here, and the photo is not added.
                Log.e("ScanActivity", "Error on Result");
                logToLocalFile(false, "Error on Result", e.getMessage());
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Turns the image's path into a file URI, or returns null when external storage is
     * unavailable, in which case onActivityResult adds nothing.
     */
    private Uri getImageUri(PDImage imageToHandle) {
        String path = getImageFileName(imageToHandle);
        if (path != null) {
            File imgFile = new File(path);
            Uri uri = Uri.fromFile(imgFile);
            log("Image", "file is at " + uri);
            logToLocalFile(null, "imageuri", uri.toString());
            return uri;
        } else {
            return null;
        }
    }

    private String getImageFileName(PDImage imageToHandle) {
        // getExternalFilesDir returns null when shared storage is not available, hence the check.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storageDir != null) {
            return storageDir.getAbsolutePath() + "/Camera/" + imageToHandle.getFileName();
        } else {
            return null;
        }
    }


    /**
     * Only builds the path uuid + ".jpg" in the Camera folder, which is created if missing; the
     * file itself is written by the camera app. The result of mkdirs is not checked.
     */
    private File createImageFile(String uuid) {
        // the folder PDImageUploadService uploads from
        File storageDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Camera");
        storageDir.mkdirs();
        return new File(storageDir + File.separator + uuid + ".jpg");
    }

    /**
     * Maps EXIF orientation to clockwise degrees; normal, unknown and mirrored values all return
     * 0, so mirrored photos are rotated by 0 and not flipped.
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

    @Override
    public void navigationBarExtraButtonClicked() {

    }
}
