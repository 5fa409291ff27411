package com.obrotro.ui.scan;

import android.content.Intent;
import android.os.Bundle;

import com.obrotro.data.connection.TCJsonAsyncClient;
import com.obrotro.data.connection.TCJsonHttpResponseHandler;
import com.obrotro.data.model.scan.ScanProcessItem;
import com.obrotro.data.model.settings.SettingsFromDB;
import com.obrotro.data.scan.CodeItem;
import com.obrotro.data.scan.Scan;
import com.obrotro.tobeextracted.images.PDImagesActivity;
import com.obrotro.tobeextracted.images.PDPhotoDocumentation;
import com.obrotro.ui.menu.MenuActivity;
import com.obrotro.ui.utilities.ActionStackHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Scan activity for the customer.
 *
 * Here you can scan the customer; its articles are scanned in the
 * RecipientLoadPieceScanActivity.
 */
public class RecipientLoadScanActivity extends ScanActivity {
    HashMap<String, ArrayList<String>> relationList = new HashMap<String, ArrayList<String>>();
    private String lastCustomerBarcode = "";

    /**
     * These flags are set in the constructor, so they already hold when the base onCreate runs.
     */
    public RecipientLoadScanActivity(){
        noRecipient = true;
        noSender = true;
    }
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * onDone handler.
     *
     * Finishes the scan with a PUT of the pieces and returns to the main menu.
     */
    protected  void readyOnDone() {
        // The scan is completed with PUT on AIPIECES before the menu stack is cleared and this
        // activity finishes.
        Scan.getInstance().ready("PUT","AIPIECES");
        // Clear the menu stack
        ActionStackHelper.getInstance().goBackToMainMenu();

        // Lock the device if the setting requires it
        if (SettingsFromDB.getInstance().get(5) == 1) {
            MenuActivity.getInstance().setDeviceLockedIfNeeded(true);
        }

        finish();
    }

    /**
     * Shows the more icon instead of a title.
     *
     */
    protected void setNextTitle(String title) {
        navBar.setNextButtonIcon(com.obrotro.R.drawable.ic_more);
    }

    /**
     * Moves the already scanned customer to the top of the list and opens its article scan.
     * @param barcode
     */
    protected void barcodeAllreadyInList(String barcode) {
        log("addressresponse "+barcode);
        // With no scannedItemList nothing is reordered, lastCustomerBarcode stays as it was, and
        // no article scan opens.
        if(scannedItemList == null) {
            return;
        }
        lastCustomerBarcode = barcode;
        log("addressresponse "+barcode);
        // Builds the new order: the first item with this barcode, then every other item. For [A,
        // B, C] and barcode B the result is [B, A, C]. Further items with the same barcode are
        // dropped. An unknown barcode leaves the order unchanged.
        List<CodeItem> tmplist = new ArrayList<CodeItem>();
        for(int i = 0; i < items.size(); i++) {
            if(items.get(i).getBarcode().equals(barcode)) {
                tmplist.add(items.get(i));
                break;
            }
        }
        for(int i = 0; i < items.size(); i++) {
            if(!items.get(i).getBarcode().equals(barcode)) {
                tmplist.add(items.get(i));
            }
        }
        // The same list object is refilled rather than replaced, so anything holding this list
        // sees the new order.
        items.clear();
        items.addAll(tmplist);
        updateAdapter();

        // This shows the "not found" toast if the barcode has no resolved address entry yet.
        openArticelScanActivity(cameraWasUsed,barcode);
    }

    /**
     * On resume.
     *
     * Shows an updated customer/sender relation count.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // This runs again on return from the article scan. status is reset to 5 on every resume.
        ScanProcessItem.getInstance().setInactiveMode(true);
        ArrayList<String> customerList = Scan.getInstance().getCustomerRelationList(lastCustomerBarcode);
        status = 5L;
        if(customerList != null) {
            // The placeholder shows the number of related articles, e.g. 3 entries give "3
            // Artikel".
            scannedItemList.get(lastCustomerBarcode).put("placeholder", customerList.size()+" Artikel");
            updateAdapter();
        }
    }

    /**
     * Looks up the customer address for the scanned barcode and opens its article scan.
     *
     * @param barcode
     */
    @Override
    protected void addBarcode(final String barcode) {
        // The base handling runs first. The address lookup below is asynchronous, so its result
        // arrives after this method has returned.
        super.addBarcode(barcode);

        TCJsonAsyncClient client = new TCJsonAsyncClient();
        client.get("ADDRESS/EXTCUSTOMERID/" + barcode, null, new TCJsonHttpResponseHandler(this){
            @Override
            public void onStart() {
                // called before request is started
                log("strart sending onStart");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
                log("addressresponse statusCode " + statusCode);
                log("addressresponse " + response);

                // Only a 200 response with a non-null result.address fills the customer row and
                // opens the article scan. Any other response just refreshes the list.
                if(statusCode==200 && (((JSONObject)response.get("result"))).get("address")!=null) {
                    lastCustomerBarcode = barcode;
                    // Only the first address in the array is used.
                    JSONObject item = (JSONObject)(((JSONArray)(((JSONObject)response.get("result"))).get("address"))).get(0);
                    HashMap<String, String> listItem = new HashMap<String, String>();
                    // A non-empty company wins over the person's name. For company "" and name
                    // "Miller" the row shows "Miller".
                    if(item.get("company")!=null && item.get("company").toString().length() > 0) {
                        listItem.put("name", item.get("company").toString());
                    } else {
                        listItem.put("name", item.get("name").toString());
                    }

                    listItem.put("street", item.get("street").toString());
                    listItem.put("city", item.get("city").toString());
                    listItem.put("group_reference", barcode);

                    processList.get(barcode).setSuccess(true);
                    scannedItemList.put(barcode,listItem);
                    openArticelScanActivity(cameraWasUsed,barcode);
                }
                updateAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String ex, Throwable t) {
                // A failed lookup is only logged. The row gets no address and no article scan
                // opens.
                log("addressresponse statusCode " + statusCode);
                log("addressresponse ex " + ex);
            }

            @Override
            public void onFinish() {

            }

        });
    }

    /**
     * Handle for back action after deleting a barcode.
     *
     * @param barcode
     */
    @Override
    protected void removeBarcode(String barcode) {
        super.removeBarcode(barcode);
        // Remove customer relation list from correction scan state if available
        Scan.getInstance().removeParentFromCustomerRelationlist(barcode);
    }

    /**
     * Handler for the click action on the customer barcode list.
     * Opens the articel scan list.
     *
     * @param groupBarcode
     */
    @Override
    protected void onBarcodeItemClicked(String groupBarcode) {
        // A tap opens the article scan without starting the camera.
        openArticelScanActivity(false, groupBarcode);
    }

    /**
     * Falls back to the default item click handling.
     *
     * @param groupBarcode
     */
    @Override
    protected void onBarcodeItemLongClicked(String groupBarcode) {
        // A long press runs the base class tap handling, not this class's override.
        super.onBarcodeItemClicked(groupBarcode);
    }

    /**
     * Opens the articel scan.
     *
     * @param startCamera
     * @param groupBarcode
     */
    public void openArticelScanActivity(Boolean startCamera, String groupBarcode){
        // Only customers whose address lookup succeeded can be opened. The article scan title is
        // taken from their "name".
        if(scannedItemList.containsKey(groupBarcode)) {
            lastCustomerBarcode = groupBarcode;
            Intent intent = new Intent(getApplicationContext(), RecipientLoadPieceScanActivity.class);
            intent.putExtra("parentBarcode", groupBarcode);
            intent.putExtra("openCamera", startCamera);
            intent.putExtra("title", scannedItemList.get(groupBarcode).get("name").toString());
            intent.putExtra("backButtonTitle", "Kunden");
            startActivity(intent);
        } else {
            toast("not found");
        }
    }

    /**
     * Override for startCameraIntent.
     *
     * call super with a specific scan text.
     *
     */
    @Override
    protected void startCameraIntent() {
        super.startCameraIntent("Kundennummer scannen");
    }

    @Override
    public void navigationBarNextButtonClicked() {
        if(checkForWarning()) {
            return;
        }
        // Warnings or a refused nextClicked stop here. When status is 5 and setting 21 is 1, an
        // empty onBoard_images set opens photo capture instead of the ready alert. Once photos
        // exist, the next press shows the alert.
        if(nextClicked()) {
            if(status.longValue() == 5L) {
                if(SettingsFromDB.getInstance().get(21) == 1) {
                    if (PDPhotoDocumentation.getInstance().getImagesForId("onBoard_images").getImages().size() == 0) {
                        Intent i = new Intent(getApplicationContext(), PDImagesActivity.class);
                        i.putExtra("variations_id", "onBoard_images");
                        startActivity(i);
                        return;
                    } else {
                        showReadyAlertWithMap();
                    }
                } else {
                    showReadyAlertWithMap();
                }
            } else {
                showReadyAlertWithMap();
            }
        }
    }

}
