package com.obrotro.ui.base;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;

import com.obrotro.data.DataManager;
import com.obrotro.data.connection.ConnectionInterface;
import com.obrotro.data.location.TCGeoLocation;
import com.obrotro.ui.utilities.consts.AppConsts;

import org.json.simple.JSONObject;

import java.lang.reflect.Method;

public class TCListActivity extends ListActivity implements ConnectionInterface {
    private ProgressDialog pd = null;
    private boolean isFirstStart = true;
    private static Thread.UncaughtExceptionHandler androidDefaultUEH;
    /**
     * Stops location tracking and logs the crash with the app version, then passes it to the
     * handler that was the default before any list screen, so the platform still handles the crash.
     */
    private Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
        public void uncaughtException(Thread thread, Throwable exception) {
            TCGeoLocation.getInstance().stop();

            String version = "";
            // If the package lookup fails, the crash is still logged with the version left as
            // initialized.
            try {
                version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            DataManager.getInstance().logDataToApi(exception.getMessage(), exception, version);

            androidDefaultUEH.uncaughtException(thread, exception);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Saved before being replaced, so the custom handler can forward to it; another list
        // screen's handler is not saved, so handlers never chain to earlier screens.
        if (Thread.getDefaultUncaughtExceptionHandler() == null || Thread.getDefaultUncaughtExceptionHandler().getClass() != handler.getClass()) {
            androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(handler);
        isFirstStart = true;
    }

    @Override
    protected void onDestroy() {
        // The handler holds this screen; the saved one takes over again.
        if (Thread.getDefaultUncaughtExceptionHandler() == handler) {
            Thread.setDefaultUncaughtExceptionHandler(androidDefaultUEH);
        }
        super.onDestroy();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Counts started screens across the app; onStop decrements it.
        AppConsts.viewCount++;
        // Runs onFirstStart once per onCreate, not on every return to the foreground.
        if(isFirstStart) {
            isFirstStart = false;
            onFirstStart();
        }
    }

    protected void onFirstStart() { }

    protected void disableStatusBar() {}

    @Override
    public void onStop() {
        super.onStop();
        AppConsts.viewCount--;
        // When no screen is started, location tracking stops and the app is marked as in
        // background.
        if(AppConsts.viewCount == 0) {
            TCGeoLocation.getInstance().stop();
            AppConsts.inBackground = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        disableStatusBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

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
            // Only methods declared on the runtime class itself are found, not inherited ones. Any
            // lookup or invocation failure is ignored, and the spinner is still hidden.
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
