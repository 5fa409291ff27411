/*
 * Collects one pending status change (a status id, scanned codes and an optional photo), builds it
 * into a JSON payload and hands it to DataManager's request stack on a background thread. Callers
 * set these on the shared instance and then call ready, which builds the payload, clears status
 * and codes, and starts the upload work.
 */
package com.obrotro.data.scan;

import com.obrotro.data.DataManager;
import com.obrotro.data.base.TCObject;
import com.obrotro.data.location.TCGeoLocation;
import com.obrotro.data.model.tcdatetime.TCDatetime;
import com.obrotro.tobeextracted.images.PDPhotoDocumentation;
import com.obrotro.ui.datacorrection.DataCorrection;
import com.obrotro.ui.datacorrection.DataCorrectionDocumentation;
import com.obrotro.utilities.date.TCDateHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DirectStatus extends TCObject {

    private static final DirectStatus instance = new DirectStatus();
    private Integer status = 0;
    private final List<String> statusItems = new ArrayList<String>();
    public String photoImageId = "";
    public String photoType = "";

    public static DirectStatus getInstance() {
        return instance;
    }

    public Integer getStatus() {
        return status;
    }

    public String getPhotoImageId() {
        return photoImageId;
    }

    public void setPhotoImageId(String photoImageId) {
        this.photoImageId = photoImageId;
    }

    public void setPhotoType(String photoType) {
        this.photoType = photoType;
    }

    public void setStatus(final Integer status) {
        this.status = status;
    }

    /**
     * A null list counts as empty. The codes are copied, so later changes to the caller's list do
     * not reach this object.
     */
    public void setBarcodes(List<String> barcodes) {

        log("set barcode true");

        if (barcodes == null) {
            barcodes = new ArrayList<>();
        }

        log("set barcode is " + barcodes);

        this.statusItems.clear();
        this.statusItems.addAll(barcodes);
    }

    /**
     * Throws RuntimeException when no status or no codes are set, so ready fails on the caller's
     * thread before anything is cleared or queued.
     */
    private JSONObject getDataJson() {
        final JSONObject result = new JSONObject();

        if (this.status == 0) {
            throw new RuntimeException("status is missing");
        }

        if (this.statusItems.isEmpty()) {
            throw new RuntimeException("scannItems are missing");
        }

        result.put("latitude", TCGeoLocation.getInstance().getLatString());
        result.put("longitude", TCGeoLocation.getInstance().getLongString());
        result.put("client_datetime", TCDateHelper.getTimeString(TCDatetime.getInstance().getDate()));
        result.put("status_id", this.status);


        JSONArray trackcodeArray = getStatusItemsTrackcodesArray();
        if (!trackcodeArray.isEmpty()) {
            result.put("trackcodes", trackcodeArray);
        }

        JSONArray barcodeArray = getStatusItemsBarcodesArray();
        if (!barcodeArray.isEmpty()) {
            result.put("barcodes", barcodeArray);
        }
        result.put("media", getMedia());


        // The hash covers the JSON text of every field put above it; fields put after it would not
        // be covered.
        result.put("mobiletransaction", DataManager.getInstance().sha1(result.toString()));

        log("directStatus data: ", result.toString());

        return result;
    }

    private JSONArray getStatusItemsTrackcodesArray() {
        final JSONArray items = new JSONArray();

        for (String item : this.statusItems) {
            // Codes starting with TCS go to trackcodes and all others to barcodes, so TCS001 and
            // 4711 split into one of each. An empty group is left out of the payload.
            if (item.startsWith("TCS")) {
                items.add(item);
            }
        }

        return items;
    }

    private JSONArray getStatusItemsBarcodesArray() {
        final JSONArray items = new JSONArray();

        for (String item : this.statusItems) {
            if (!item.startsWith("TCS")) {
                items.add(item);
            }
        }

        return items;
    }


    public JSONObject getMedia() {

        JSONObject media = new JSONObject();

        log("variation_id photoImageId " + photoImageId);

        // The image node is added only when PDPhotoDocumentation reports the photo id as not
        // empty, and it carries the type set through setPhotoType.
        if (PDPhotoDocumentation.getInstance().notEmpty(photoImageId)) {
            JSONObject imagenode = PDPhotoDocumentation.getInstance().toJson(photoImageId);
            imagenode.put("type", this.photoType);
            media.put("imagenode", imagenode);
        }

        // Only the first code's data correction is sent: the stored one if present, or else a
        // fresh DataCorrection for that barcode. With no codes, this get throws
        // IndexOutOfBoundsException.
        String barcode = this.statusItems.get(0);

        DataCorrection dc;

        if (DataCorrectionDocumentation.getInstance().getDataCorrectionByBarcode(barcode) == null) {
            dc = new DataCorrection(barcode);
        } else {
            dc = DataCorrectionDocumentation.getInstance().getDataCorrectionByBarcode(barcode);
        }

        media.put("data_correction",dc.toJson());

        return media;
    }


    public void ready() {
        ready("PUT", "AIPROGRESS");
    }

    private void ready(final String method, final String route) {
        final JSONObject statusItem = getDataJson();
        // The first item is read and the status cleared here, before the caller can set the next
        // status and items, so the thread neither reads nor clears those.
        final String firstItem = statusItems.get(0);
        unset();

        // Stacks pending images and resets the documentation before queuing the payload with the
        // given method and route and starting the transfer.
        new Thread(() -> {
            DataManager.getInstance().stackImagesForUpload();
            PDPhotoDocumentation.getInstance().reset();
            DataCorrectionDocumentation.getInstance().reset(firstItem);
            DataManager.getInstance().addItemToStack(statusItem, method, route);
            DataManager.getInstance().transactStackToApiInBg();
        }).start();
    }

    /**
     * photoImageId and photoType are not reset here, so they carry into the next payload unless
     * they are set again.
     */
    public void unset() {
        this.statusItems.clear();
        this.status = 0;
    }

}
