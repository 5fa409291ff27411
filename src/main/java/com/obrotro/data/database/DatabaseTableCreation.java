/*
 * Rebuilds the local shipments and barcodes tables from a table structure fetched from the server,
 * then reports back through a DatabaseTableCreator. exists() checks DataManager for known shipment
 * keys. create() starts an asynchronous request. onTableCreationReady receives the key and item
 * given to create, and only after both tables have been rebuilt.
 */
package com.obrotro.data.database;

import com.obrotro.data.DataManager;
import com.obrotro.data.base.TCObject;
import com.obrotro.data.connection.TCJsonAsyncClient;
import com.obrotro.data.connection.TCJsonHttpResponseHandler;
import com.obrotro.data.database.dynamic.DynamicObjectCollection;
import com.obrotro.ui.utilities.consts.AppConsts;

import org.apache.http.Header;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DatabaseTableCreation extends TCObject{


    /**
     * Receives the completion callback. It is set once in the constructor and used from inside the
     * response handler.
     */
    private DatabaseTableCreator dbCreator;

    public DatabaseTableCreation(DatabaseTableCreator _dbCreator) {
        dbCreator = _dbCreator;
    }

    public Boolean exists(){
        Boolean r = false;

        // True as soon as DataManager reports at least one key for shipments; an empty list gives
        // false.
        if (DataManager.getInstance().getPossibleTableKeys("shipments").size() > 0){
            r = true;
        }
        return r;
    }

    public void create(final String key ,final Object item){

        TCJsonAsyncClient client = new TCJsonAsyncClient();
        // The request is asynchronous, so create returns before the tables exist. key and item are
        // final so the handler can pass them back unchanged.
        client.get("CLIENTDB", null, new TCJsonHttpResponseHandler(AppConsts.ref_currentActivity){

            // write result to shipment and barcode tables

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject source) {

                DatabaseTableCreation.this.log("loadJobs getDBStruct onSuccess: " + source);

                if (source == null) {return;}
                int status = Integer.valueOf(source.get("status").toString());

                // Any other status ends here without a log or a callback, so the creator is never
                // called.
                if (status == 200) {
                    JSONObject content = (JSONObject) source.get("result");

                    DynamicObjectCollection shipmentsCollection = new DynamicObjectCollection("shipments");
                    // Shipments are rebuilt before barcodes, and the creator is told only after
                    // both calls return.
                    shipmentsCollection.recreateDatabase((JSONArray) ((JSONObject) content.get("db")).get("shipment"));

                    DynamicObjectCollection barcodeCollection = new DynamicObjectCollection("barcodes");
                    barcodeCollection.recreateDatabase((JSONArray) ((JSONObject) content.get("db")).get("barcode"));

                    dbCreator.onTableCreationReady(key,item);
                    DatabaseTableCreation.this.log("loadJobs onTableCreationReady ");


                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // A failure is only logged; onTableCreationReady is not called.
                DatabaseTableCreation.this.log("loadJobs getDBStruct onFailure: " + responseString);

            }
        });

    }



}
