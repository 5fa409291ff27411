/*
 * Keeps the ordered pages of one photo collection, giving each page a sort order equal to its list
 * position when added and renumbering all pages whenever moveUp or moveDown swaps two of them. The
 * index-based readers return null instead of throwing, and toJson turns each page into one array
 * entry. release recycles page bitmaps and swaps in an empty list. deleteAll deletes each page's
 * file and then always ends in reset, which wraps release.
 */
package com.obrotro.tobeextracted.images;

import android.graphics.Bitmap;

import com.obrotro.data.userdata.KeyValueStorage;
import com.obrotro.utilities.logging.TCLogger;

import java.util.ArrayList;
import java.util.List;


public class PDImages {

    // by default empty
    private List<PDImage> pages = new ArrayList<>();

    // --> get images
    public List<PDImage> getImages() {
        // Returns the live list, not a copy, so a caller's edits change the collection; after a
        // move, release or reset the field points to a new list, and references fetched earlier
        // keep the old one.
        return pages;
    }

    // --> add page
    public void addPage( PDImage p_photo ) {
        // The new page's sort order is the index it is about to occupy, e.g. the third page added
        // gets 2.
        p_photo.setSortOrder( pages.size() );
        pages.add( p_photo );
    }

    // -- get image number of image in collection
    public int getImageNumberOfImageInCollection( PDImage p_photo ) {
        // One-based position from indexOf; a photo not in the list gives -1 + 1 = 0.
        return pages.indexOf(p_photo) + 1;
    }

    // helper for swapping two images, used in up / down
    private List<PDImage> changeItems( PDImage photo1, PDImage photo2 ) {
        // copy list
        List<PDImage> newList = new ArrayList<>();
        // Rebuilds the list, putting each photo into the other's slot and renumbering every entry
        // by its new index, e.g. [A,B,C] with changeItems(B,A) becomes [B,A,C] with sort orders
        // 0,1,2.
        for ( PDImage photo : pages ) {
            if ( photo.equals( photo1 ) ) {
                photo2.setSortOrder( newList.size() );
                newList.add( photo2 );
            } else {
                if ( photo.equals( photo2 ) ) {
                    photo1.setSortOrder( newList.size() );
                    newList.add( photo1 );
                } else {
                    photo.setSortOrder( newList.size() );
                    newList.add( photo );
                }
            }
        }
        return newList;
    }

    // --> up / downmove
    public void moveUp( PDImage p_photo ) {
        // p_photo must be in the list: for an absent photo i is -1, and pages.get(-2) throws.
        int i = pages.indexOf( p_photo );
        if ( i == 0 ) {
            return;
        }
        // Assigns a new list rather than editing in place.
        pages = changeItems( p_photo, pages.get( i - 1 ) );
    }
    public void moveDown( PDImage p_photo ) {
        int i = pages.indexOf( p_photo );
        // The last page cannot move down; on an empty list size()-1 is -1, which matches the -1 of
        // an absent photo and returns early.
        if ( i  == ( pages.size() - 1 ) ) {
            return;
        }
        pages = changeItems( p_photo, pages.get( i + 1 ) );
    }

    // -- release
    public void release() {
        // Recycling frees the native bitmap memory, and after it those bitmaps can no longer be
        // drawn; null entries and already recycled bitmaps are skipped.
        for ( PDImage photo : pages ) {
            // recycle the bitmap of the photo to free up memory
            if ( photo != null && photo.bitmap != null && !photo.bitmap.isRecycled() ) {
                photo.bitmap.recycle();
            }
        }
        pages = new ArrayList<>();
    }


    // -- remove page
    public void removePage( PDImage photo ) {
        // Removes the first equal entry; later pages keep their old sort orders until the next
        // move renumbers them.
        pages.remove( photo );
    }

    // -- thumbnail
    public Bitmap getThumbnail(int i_Index) {
        try {
            PDImage photo = null;
            // Only the upper bound is checked; a negative index throws from get, which is caught
            // and logged, and null is returned.
            if (getImages().size() > i_Index) {
                photo = getImages().get(i_Index);
            }
            if (photo != null) {
                return photo.getThumbnail();
            }
        } catch (Exception e) {
            TCLogger.logd(this, "Error getting thumbnail for index " + i_Index + ": " + e.getMessage());
        }
        return null;
    }

    // -- subtext
    public String getSubText(int i_Index ) {
        try {
            PDImage photo = null;
            if (getImages().size() > i_Index) {
                photo = getImages().get(i_Index);
            }

            if (photo != null) {
                return photo.getDescriptiveName();
            }
        } catch (Exception e) {
            TCLogger.logd(this, "Error getting sub text for index " + i_Index + ": " + e.getMessage());
        }
        return null;
    }

    // -- description
    public String getDescription() {
        try {
            // The description is looked up only through the first page's uuid; with no pages or no
            // uuid the result is "".
            if (getImages().size() > 0) {
                PDImage photo = getImages().get(0);
                if (photo != null) {
                    String uuid = photo.getUuid();
                    if (uuid != null && !uuid.isEmpty()) {
                        return KeyValueStorage.getInstance().descriptionByUUIDForImage( uuid );
                    }
                }
            }
        } catch (Exception e) {
            TCLogger.logd(this, "Error getting description: " + e.getMessage());
        }
        return "";
    }

    // JSON CREATION
    public org.json.simple.JSONArray toJson() {
        org.json.simple.JSONArray jsonArray = new org.json.simple.JSONArray();
        try {
            // Null pages and pages whose toJson gives null are left out, so the array can be
            // shorter than the page list.
            for (PDImage photo : getImages()) {
                if (photo != null) {
                    org.json.simple.JSONObject photoJSON = photo.toJson();
                    if (photoJSON != null) {
                        jsonArray.add(photoJSON);
                    }
                }
            }
            return jsonArray;
        } catch (Exception e) {
            TCLogger.logd(this, "Error creating JSON: " + e.getMessage());
        }
        return jsonArray;
    }

    public void reset() {
        try {
            release();
        } catch (Exception e) {
            TCLogger.logd(this, "Error during reset: " + e.getMessage());
            // Fallback: create a fresh list
            pages = new ArrayList<>();
        }
    }

    // -- delete all
    public void deleteAll() {
        try {
            // Loop through all images and delete them
            for (PDImage photo : getImages()) {
                if (photo != null) {
                    // delete the image file
                    photo.deleteFile();
                }
            }
        } catch (Exception e) {
            TCLogger.logd(this, "Error during deleteAll: " + e.getMessage());
        } finally {
            // Always reset the collection
            reset();
        }
    }

}
