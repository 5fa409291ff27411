/*
 * Handles responses for requests sent by the client classes. JSON-object successes, string
 * failures and JSON-object failures all pass through checkStatus. On the current activity's UI
 * thread, checkStatus records the status code in Connection, forces a logout on 401, and logs and
 * shows a toast for other codes from 400 up. Successful org.json objects are reparsed into
 * json-simple objects and handed to the overridable onSuccess overload, which is the one
 * subclasses implement.
 */
package com.obrotro.data.connection;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.obrotro.data.DataManager;
import com.obrotro.data.model.language.L;
import com.obrotro.ui.base.TCActivity;
import com.obrotro.ui.menu.MenuActivity;
import com.obrotro.ui.utilities.ActionStackHelper;
import com.obrotro.ui.utilities.consts.AppConsts;
import com.obrotro.utilities.logging.TCLogger;

import org.apache.http.Header;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class TCJsonHttpResponseHandler extends JsonHttpResponseHandler {
	
	Context context;
	
	public TCJsonHttpResponseHandler(Context context) {
		this.context = context;
	}
	
	private final String TAG = TCJsonHttpResponseHandler.class.getSimpleName();
	
	public ProgressDialog pd;
	
	@Override
	public void onStart() {
	}
	
	@Override
	public void onFinish() {
	}
	/**
	 * Fires when the request worked, override to handle in your own code
	 * @param statusCode the HTTP Status Code
	 * @param headers response headers
	 * @param response the response parsed as org.json.simple.JSONObject
	 */
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		// The default only logs, so a subclass that needs the data must override this overload.
		Log.e("TCJsonHttpResponseHandl", "onSuccess(int, Header[], org.json.simple.JSONObject) was not overriden, but callback was received");
	}
	
	@Override
	public final void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
		try {
			checkStatus(statusCode, response.toString());
			// overrided which return  org.json.simple.json object
			onSuccess(statusCode, headers, (JSONObject) new JSONParser().parse(response.toString()));
		} catch (ParseException e) {
			e.printStackTrace();
			TCLogger.getInstance(context);
			TCLogger.localLog(this, false, "error parsing response json: " + response);
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		checkStatus(statusCode, responseString);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
		// Any exception here, including one from a null errorResponse, is only printed, and then
		// no status is recorded.
		try {
			checkStatus(statusCode, errorResponse.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void checkStatus(final Integer statusCode, final String responseString) {

		final String reqURI = getRequestURI().toString();
		TCLogger.logd(TCJsonHttpResponseHandler.class.getSimpleName(), "statuscode " + statusCode.toString() + " response " + responseString );
		// Without a current activity there is no UI thread to post to, so nothing is recorded,
		// logged or shown for this response.
		if (AppConsts.ref_currentActivity != null) {
			AppConsts.ref_currentActivity.runOnUiThread(new Runnable() {
					@Override
				public void run() {
					
					// The code is recorded before any branching, so Connection holds the latest
					// code for successes and failures alike.
					Connection.getInstance().setStatusCode(statusCode);
					
					
					if (statusCode == null)  return;
					
					if (statusCode == 401) {
						forceLogout();
						return;
					}
					
					// Any other client or server error, such as 404 or 500, is logged locally with
					// its URL and body and shown as a generic localized toast.
					if (statusCode > 399) {
	
						try{
							TCLogger.getInstance(context);
							
							TCLogger.localLog(this, false,"statuscode: " + statusCode.toString() + " url: " + reqURI + " response: " + responseString );
							
							Toast.makeText(context, L.get("tcl_error_default"), Toast.LENGTH_LONG).show();
							
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			});
		}
	}
	
	private void forceLogout() {
		
		Connection.getInstance().isConnected = false;
		
		// go directly back to main menu
		ActionStackHelper.getInstance().goBackToMainMenuAndLogin();
		
		try {
			boolean isMainMenu = false;

			Context context = this.context;
			if (context == null) context = AppConsts.ref_currentActivity;
				
			// A context that is not a TCActivity throws here, and the catch below logs the message
			// instead of navigating.
			TCActivity activity = (TCActivity) context;
			
			if (activity != null && activity instanceof MenuActivity) {
				isMainMenu = true;
			}
			
			if (isMainMenu) {
				return;
			}
				
			// When the activity is already finishing, MenuActivity is started instead. CLEAR_TOP
			// removes screens above an existing menu, and NEW_TASK lets a non-activity context
			// start it.
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
			else {
				if (context != null) {
					Intent myIntent = new Intent(context, MenuActivity.class);
					myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
						      Intent.FLAG_ACTIVITY_NEW_TASK );
					context.startActivity(myIntent);
				}
			}
			DataManager.getInstance().logToLocalFile(null, "forceLogout() and show login");
			
		} catch (Exception ex) {
			DataManager.getInstance().logToLocalFile(null, "forceLogout() error with context: " + ex.getMessage());
			ex.getMessage();
		}
	}

	@Override
	public boolean getUseSynchronousMode() {
		// Reporting false keeps the library from running callbacks synchronously on the request
		// thread.
		return false;
	}
}
