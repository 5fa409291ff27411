/*
 * Holds one image's metadata: uuid, name, sort order, EXIF orientation, file path and an in-memory
 * bitmap. It also derives a file name, a rotation, a half-size thumbnail and a JSON form. The uuid
 * decides the "<uuid>.jpg" file name and the JSON "uuid" field; imageUrl decides which file
 * getFile and deleteFile touch. Getters fall back to "unknown", "unknown.jpg" or null rather than
 * throwing.
 */
package com.obrotro.tobeextracted.images;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.obrotro.utilities.logging.TCLogger;

import java.util.UUID;

import org.json.simple.JSONObject;

public class PDImage {

    // region Constructor, Getters and Setters

    public PDImage(){

        // An empty URL makes getFile return null until setImageUrl is called.
        imageUrl = "";
        // The uuid carries a "tc-" prefix. Within this class it is set only by the constructors, so
        // getUuid and getFileName use it rather than their fallbacks.
        uuid = "tc-" + UUID.randomUUID().toString();
    }

    /** An image whose uuid is known already, e.g. the one a camera file is named by. */
    public PDImage(String uuid){

        imageUrl = "";
        this.uuid = uuid;
    }

    private String descriptiveName;

    public String getDescriptiveName() {
        try {
            if (descriptiveName != null && !descriptiveName.isEmpty()) {
                return descriptiveName;
            }
        } catch (Exception e) {
            TCLogger.logd(this, "Error getting descriptive name: " + e.getMessage());
        }
        // An unset or empty name gives null, so toJson leaves out "name".
        return null;
    }

    public void setDescriptiveName(String descriptiveName){
        this.descriptiveName = descriptiveName;
    }

    /**
     * Holds an ExifInterface ORIENTATION_* constant; other values count as no rotation.
     */
    private int imageOrientation;

    /**
     * Zero-based; getSortOrderString shows it one-based.
     */
    private int sortOrder;

    private String imageUrl;

    private String uuid;

    public String getUuid() {
        try {
            if (uuid != null && !uuid.isEmpty()) {
                return uuid;
            }
        } catch (Exception e) {
            TCLogger.logd(this, "Error getting UUID: " + e.getMessage());
        }
        // Fallback for a uuid set null or empty by the one-argument constructor.
        return "unknown";
    }

    public Bitmap bitmap;

    public Bitmap getBitmap(){
        return bitmap;
    }

    public void setBitmap(Bitmap b){
        bitmap = b;
    }

    public int getSortOrder(){
        return sortOrder;
    }

    public String getSortOrderString(){

        // Pads to two digits: 0 gives "01", 9 gives "10", 99 gives "100".
        String sortOrder = Integer.toString(getSortOrder() + 1);
        if ( sortOrder.length() == 1 )
            sortOrder = "0" + sortOrder;
        return sortOrder;
    }

    public void setSortOrder(int sortOrder){
        this.sortOrder = sortOrder;
    }

    public void setImageUrl(String url){
        this.imageUrl = url;
    }

    public void setImageOrientation(int imageOrientation){
        this.imageOrientation = imageOrientation;
    }

    public int getImageOrientation(){
        return imageOrientation;
    }

    public float getImageRotation(){

        return rotation(getImageOrientation());
    }

    public float getImageRotationDegree(){
        switch(getImageOrientation()){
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

    private static final float PI = (float) Math.PI;

    /**
     * Returns radians: ROTATE_90 maps to 3π/2 (270°), ROTATE_180 to π and ROTATE_270 to π/2,
     * unlike the degrees from getImageRotationDegree.
     */
    private float rotation(int imageOrientation){

        switch (imageOrientation){
            case ExifInterface.ORIENTATION_ROTATE_90:
                return PI * 3 / 2;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return PI;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return PI / 2;
            default:
                return 0;
        }
    }

    public Bitmap getThumbnail(){
        Bitmap bitmap = getBitmap();

        // createBitmap cannot read a recycled bitmap, so that case returns null early, as does a
        // missing one.
        if (bitmap == null || bitmap.isRecycled()) {
            TCLogger.logd(this, "Bitmap is null or recycled, cannot create thumbnail");
            return null;
        }

        Matrix m = new Matrix();
        float rotation = getImageRotationDegree();

        m.postRotate (rotation);
        // setScale replaces the rotation: the callers store the bitmap already turned upright by
        // its EXIF orientation, so only the halving applies.
        m.setScale(0.5f,0.5f);

        try {
            // With filtering on, a 1000×800 bitmap gives a 500×400 thumbnail.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        } catch (Exception e) {
            TCLogger.logd(this, "Error creating thumbnail: " + e.getMessage());
            return null;
        }
    }

    // endregion


    // region JSON

    public JSONObject toJson(){

        try {
            JSONObject jsonObject = new JSONObject();
            String safeUuid = getUuid();
            String safeDescriptiveName = getDescriptiveName();
            
            // getUuid never returns null or empty, so "uuid" is always written.
            if(safeUuid != null && !safeUuid.isEmpty()){
                jsonObject.put("uuid", safeUuid);
            }
            if(safeDescriptiveName != null && !safeDescriptiveName.isEmpty()){
                jsonObject.put("name", safeDescriptiveName);
            }

            return jsonObject;
        } catch (Exception e) {
            TCLogger.logd(this, "Error creating JSON: " + e.getMessage());
        }
        // Reached only if building the object throws.
        return null;
    }

    // endregion


    // region Image file

    public String getFileName(){
        try {
            if (uuid != null && !uuid.isEmpty()) {
                return uuid + ".jpg";
            }
        } catch (Exception e) {
            TCLogger.logd(this, "Error creating filename: " + e.getMessage());
        }
        return "unknown.jpg";
    }

    /**
     * The path comes from imageUrl, not from the uuid-based file name.
     */
    public java.io.File getFile(){
        try {
            if(imageUrl != null && !imageUrl.isEmpty()){
                return new java.io.File(imageUrl);
            }
        } catch (Exception e) {
            TCLogger.logd(this, "Error creating file from URL: " + e.getMessage());
        }
        return null;
    }

    public void deleteFile(){
        try {
            java.io.File img = getFile();

            if(img != null && img.exists()) {
                boolean deleted = img.delete();
                // The log names getFileName, from the uuid, while the deleted file is the one at
                // imageUrl.
                TCLogger.logd(this, "delete file: " + getFileName() + "\nsuccess: " + deleted);
            } else {
                TCLogger.logd(this, "file does not exist: " + getFileName());
            }
        } catch (Exception e) {
            TCLogger.logd(this, "Error deleting file " + getFileName() + ": " + e.getMessage());
        }
    }


    // endregion
    
}
