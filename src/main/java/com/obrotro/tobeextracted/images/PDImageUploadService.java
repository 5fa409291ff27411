/*
 * Uploads one camera image, named by the uuid in the intent, as a multipart POST to the root URL
 * plus "GRID". First it turns the image upright by its EXIF orientation, rescales it and
 * re-encodes it as JPEG into a temp file in the cache dir. If that step fails, the original file
 * is sent instead. The barcodes and description stored for the uuid are sent with it. On success,
 * the stored uuid and both files are deleted. A static list of uuids in progress keeps the same
 * uuid from being handled twice at once.
 */
package com.obrotro.tobeextracted.images;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;

import com.obrotro.data.DataManager;
import com.obrotro.data.connection.ApiResponseStatus;
import com.obrotro.data.userdata.KeyValueStorage;
import com.obrotro.utilities.logging.TCLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.simple.JSONObject;

public class PDImageUploadService extends IntentService {
    public PDImageUploadService() {
        super("PDImageUploadService");
    }

    public PDImageUploadService(String name) {
        super(name);
    }

    /**
     * The longer side of every upload is scaled to this size.
     */
    final int IMAGE_MAX_WIDTH          = 1600;
    final int IMAGE_MAX_HEIGHT         = 1600;

    /**
     * Static, so it is shared by every service instance in the process.
     */
    private static final List<String> currentlyUploading = new ArrayList<String>();

    @Override
    protected void onHandleIntent(Intent intent) {
        String uuid = intent.getStringExtra("uuid");
        if (!valid(uuid))
            return;

        currentlyUploading.add(uuid);
        try {
            upload(uuid, getCacheDir());
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // Runs even when upload throws, so a failed uuid can be sent again later.
            currentlyUploading.remove(uuid);
        }

    }

    private boolean valid(String uuid){

        return uuid != null && !alreadyUploading(uuid);
    }

    private boolean alreadyUploading(String uuid){

        return currentlyUploading.contains(uuid);
    }

    /**
     * Precondition: "<uuid>.jpg" exists in the app's external Pictures/Camera dir; otherwise the
     * missing file is logged and no request is made.
     */
    public void upload(String uuid, File tempDir) throws IOException {

        //build the request
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(DataManager.getInstance().getRootUrl() + "GRID");

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // BROWSER_COMPATIBLE writes part headers the way browsers do for form uploads.
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        File cameraDir = new File   (
                getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "Camera"
        );
        final String filename = uuid + ".jpg";
        File file = new File(cameraDir, filename);
        TCLogger.logd(this, "image file exists? " + file.exists() + " uuid " + uuid);

        if (!file.exists()) {
            DataManager.getInstance().logToLocalFile(false, "upload", "file not exist", file.getName());
            return;
        }

        // Log some status
        Log.d("PDImageUploadService", "Before: " + file.getPath() + ", " + file.length() / 1024 + " kb");

        Bitmap original;
        Bitmap resized;
        Bitmap rotatedBitmap;
        File fileResized = null;

        // rotate, resize and compress the image into a temporary file
        try {
            // The "temp-" prefix in the cache dir keeps the copy apart from the camera original.
            fileResized = new File(tempDir, "temp-" + filename);
            fileResized.createNewFile();
            original = BitmapFactory.decodeFile(file.getPath());
            Log.d("PDImageUploadService", "Before: " + file.getPath() + ", " + original.getWidth() + "x" + original.getHeight());

            ExifInterface exif = new ExifInterface(file.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            Matrix m = new Matrix();
            // Rotating the pixels by the EXIF orientation means the uploaded JPEG displays upright
            // whatever EXIF the re-encoded file keeps.
            m.postRotate(getImageRotationDegree(orientation));
            rotatedBitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), m, true);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int width = rotatedBitmap.getWidth();
            int height = rotatedBitmap.getHeight();
            // 4000×3000 gives aspect 1.333, so the result is 1600×1200; 3000×4000 gives 1200×1600;
            // a square image goes to the else branch and becomes 1600×1600. Smaller images are
            // scaled up too: 800×600 becomes 1600×1200.
            float aspectRatio = (float) width / height;
            if (width > height) {
                width = IMAGE_MAX_WIDTH;
                height = Math.round(width / aspectRatio);
            } else {
                height = IMAGE_MAX_HEIGHT;
                width = Math.round(height * aspectRatio);
            }
            resized = Bitmap.createScaledBitmap(rotatedBitmap, width, height, true);

            // JPEG quality 85 trades some fidelity for a smaller upload.
            resized.compress(Bitmap.CompressFormat.JPEG, 85, bos);
            byte[] bitmapdata = bos.toByteArray();

            FileOutputStream fos = new FileOutputStream(fileResized);
            fos.write(bitmapdata);
            fos.flush();
            fos.close();

            Log.d("PDImageUploadService", "After: " + fileResized.getPath() + ", " + fileResized.length() / 1024 + " kb");
            Log.d("PDImageUploadService", "After: " + fileResized.getPath() + ", " + resized.getWidth() + "x" + resized.getHeight());
        } catch (Exception | OutOfMemoryError e) {
            // the original is sent instead of a half-written copy
            fileResized = null;
            Log.e("PDImageUploadService", "resize/compress error: " + e.getMessage());
            DataManager.getInstance().logToLocalFile(false, "upload", "resize/compress exception", e.getMessage());
        }

        // JSONObject.escape turns quotes, backslashes and control characters into JSON escapes.
        String jsonDescription = JSONObject.escape(KeyValueStorage.getInstance().descriptionByUUIDForImage(uuid));

        // The server sees "<uuid>.jpg" as the file name, whether the temp copy or the original is
        // sent.
        builder.addPart("image", new FileBody(fileResized!=null?fileResized:file, ContentType.create("image/jpeg"), uuid + ".jpg"));
        builder.addPart("uuid", new StringBody(uuid, ContentType.TEXT_PLAIN));
        builder.addPart("barcodes", new StringBody(KeyValueStorage.getInstance().barcodeByUUIDForImage(uuid), ContentType.TEXT_PLAIN));
        builder.addPart("description", new StringBody(jsonDescription, ContentType.TEXT_PLAIN));

        HttpEntity entity = builder.build();

        httpPost.setEntity(entity);

        HttpResponse response = httpClient.execute(httpPost);
        ApiResponseStatus apiResponse = new ApiResponseStatus(response);

        DataManager.getInstance().logToLocalFile(null, "upload", "apiResponse " + apiResponse.isSuccess());

        // Only a successful response removes the stored uuid and deletes the files; otherwise both
        // the files and the entry stay.
        if(apiResponse.isSuccess()){
            KeyValueStorage.getInstance().deleteImageUUID(uuid);

            file.delete();
            if (fileResized != null) fileResized.delete();

            DataManager.getInstance().logToLocalFile(true, "upload", "file delete ");
        }
        else{

            TCLogger.getInstance(getApplicationContext());
            TCLogger.localLog(this, false, "Can not upload image " + uuid + ".jpg");
        }
    }

    /**
     * Maps EXIF orientation constants to clockwise degrees for Matrix.postRotate; any other value,
     * including ORIENTATION_NORMAL, gives 0.
     */
    private float getImageRotationDegree(int orientation){
        switch(orientation){
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0f;
        }
    }
}
