/*
 * Shows a spinner dialog while a connection request runs, then passes the response by reflection
 * to a subclass method named by the request id and hides the dialog. requestStart must run before
 * requestDone or requestFail, because those hide the dialog that requestStart creates.
 */
package com.obrotro.ui.base;

import android.app.ProgressDialog;

import androidx.appcompat.app.AppCompatActivity;

import com.obrotro.data.connection.ConnectionInterface;

import org.json.simple.JSONObject;

import java.lang.reflect.Method;

public class TCRequest extends AppCompatActivity implements ConnectionInterface {
    private ProgressDialog pd = null;

    @Override
    public void requestStart() {
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.show();
    }

    // Dispatches the response to the method of this class named by requestId
    @Override
    public void requestDone(String requestId,JSONObject data) {
        try {
            // getDeclaredMethod on the runtime class finds only methods that class declares
            // itself. For example, a requestId of "loadItems" needs loadItems(JSONObject) declared
            // there.
            Method method = getClass().getDeclaredMethod(requestId, JSONObject.class);
            method.invoke(this,data);
        } catch (Exception e) {}

        pd.hide();
    }

    @Override
    public void requestDone(String requestId,JSONObject data,Object extra) {
        try {
            Method method = getClass().getDeclaredMethod(requestId, JSONObject.class,Object.class);
            method.invoke(this,data,extra);
        } catch (Exception e) {}

        pd.hide();
    }

    @Override
    public void requestFail() {
        pd.hide();
    }

}
