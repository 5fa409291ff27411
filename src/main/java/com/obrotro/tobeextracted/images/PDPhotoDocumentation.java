/*
 * Holds one process-wide registry mapping a scanned code id to its PDImages collection, plus a
 * current image key. getImagesForId is the central lookup: it creates and registers an empty
 * collection for an unknown id, so toJson and notEmpty also add entries. A null id selects the
 * first non-null collection in HashMap iteration order, or a new collection that is not stored.
 * isAnyImageInList sets the current key as a side effect, and reset recycles every collection's
 * bitmaps before replacing the map.
 */
package com.obrotro.tobeextracted.images;

import com.obrotro.utilities.logging.TCLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PDPhotoDocumentation {

    // -- the instance
    public static final PDPhotoDocumentation instance = new PDPhotoDocumentation();


    // the images of each id are kept in a PDImages-Object
    private HashMap<String,PDImages> imagesCollections = new HashMap<>();

    // -- the current image key
    private String currentImageKey = "";

    private PDPhotoDocumentation() {
    }

    // -- get instance
    public static PDPhotoDocumentation getInstance() {
        return instance;
    }

    // JSON CREATION
    public org.json.simple.JSONObject toJson(String scannedcodeid) {
        try {
            org.json.simple.JSONObject jsonObject = new org.json.simple.JSONObject();

            // getImagesForId never returns null here, so the images key is always written, even as
            // an empty array.
            PDImages photos = getImagesForId(scannedcodeid);
            if (photos != null) {
                // Add description
                String description = photos.getDescription();
                // The description key is left out when the first image has no stored description.
                if (description != null && !description.isEmpty()) {
                    jsonObject.put("description", description);
                }

                // Add images
                org.json.simple.JSONArray photosJSON = photos.toJson();
                if (photosJSON != null) {
                    jsonObject.put("images", photosJSON);
                }
            }

            return jsonObject;
        } catch (Exception e) {
            TCLogger.logd(this, "Error creating JSON: " + e.getMessage());
        }
        return new org.json.simple.JSONObject();
    }

    // -- get current image key
    public String getCurrentImageKey() {
        try {
            // Null and empty keys both come back as "", so callers cannot tell them apart.
            if (currentImageKey != null && !currentImageKey.isEmpty()) {
                return currentImageKey;
            }
        } catch (Exception e) {
            TCLogger.logd(this, "Error getting current image key: " + e.getMessage());
        }
        return "";
    }

    // -- set current image key
    public void setCurrentImageKey( String p_Key ) {
        try {
            // A null key is ignored and the previous key is kept.
            if (p_Key != null) {
                currentImageKey = p_Key;
            }
        } catch (Exception e) {
            TCLogger.logd(this, "Error setting current image key: " + e.getMessage());
        }
    }

    // -- are any images in the list?
    public boolean isAnyImageInList() {
        try {
            if (imagesCollections == null) {
                return false;
            }

            for (String key : imagesCollections.keySet()) {
                PDImages images = imagesCollections.get(key);
                if (images != null && images.getImages().size() > 0) {
                    // Remembers which collection holds images so later code can use
                    // getCurrentImageKey.
                    setCurrentImageKey(key);
                    return true;
                }
            }
        } catch (Exception e) {
            TCLogger.logd(this, "Error checking for images: " + e.getMessage());
        }
        return false;
    }

    // get images for an id; with null the first existing collection is returned
    public PDImages getImagesForId(String scannedcodeid) {
        try {
            // find the images for the id
            PDImages photos = null;
            if (scannedcodeid == null) {
                // take the first existing one
                for (String key : imagesCollections.keySet()) {
                    photos = imagesCollections.get(key);
                    if (photos != null) {
                        break;
                    }
                }
            } else {
                photos = imagesCollections.get(scannedcodeid);
            }

            // Also covers an empty map with a null id, or an id never seen before.
            if (photos == null) {
                // create a new image for it
                photos = new PDImages();
                // With a null id the new collection is not put into the map, so images added to it
                // are not found by later lookups.
                if (scannedcodeid != null) {
                    imagesCollections.put(scannedcodeid, photos);
                }
            }

            return photos;
        } catch (Exception e) {
            TCLogger.logd(this, "Error getting images for ID: " + e.getMessage());
            // This fallback collection is not registered in the map either.
            return new PDImages(); // Return a new empty PDImages object as fallback
        }
    }

    // -- NotEmpty-Check: true if the collection for the id has images
    public boolean notEmpty( String scannedcodeid ) {
        try {
            PDImages photos = getImagesForId(scannedcodeid);
            if (photos != null) {
                TCLogger.logd(this, "Images count: " + photos.getImages().size());
                return photos.getImages().size() > 0;
            }
        } catch (Exception e) {
            TCLogger.logd(this, "Error checking if images are empty: " + e.getMessage());
        }
        return false;
    }

    public void reset() {
        TCLogger.logd("PDPhotoDocumentation", "reset! " + imagesCollections);
        try {
            // -- make sure we recycle the bitmaps
            for ( String key : imagesCollections.keySet() ) {
                PDImages photos = imagesCollections.get(key);
                if (photos != null) {
                    photos.reset();
                }
            }
            // Create a new hashmap
            imagesCollections = new HashMap<>();
        } catch (Exception e) {
            TCLogger.logd("PDPhotoDocumentation", "Error during reset: " + e.getMessage());
            // Fallback: create a fresh hashmap
            imagesCollections = new HashMap<>();
        }
    }

    // getAllImages
    public List<PDImage> getAllImages() {
        // A new list in map iteration order, holding the same PDImage objects that the collections
        // hold.
        List<PDImage> allImages = new ArrayList<>();
        try {
            for (String key : imagesCollections.keySet()) {
                PDImages photos = imagesCollections.get(key);
                if (photos != null) {
                    List<PDImage> images = photos.getImages();
                    if (images != null) {
                        allImages.addAll(images);
                    }
                }
            }
        } catch (Exception e) {
            TCLogger.logd(this, "Error getting all images: " + e.getMessage());
        }
        return allImages;
    }
}
