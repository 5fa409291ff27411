/*
 * Screen that looks up a shipment's tracking history by code. The code can be typed, scanned with
 * the camera through ZBarScannerActivity, or sent by a Bluetooth scanner while the screen is
 * resumed. Each source calls track, which clears the table, writes the code as a heading row and
 * requests TRACK/ plus the encoded code. The response's result object goes to trackResult, which
 * appends one row per progress event in reverse array order. The text field starts faded out and
 * fades in with the keyboard when its button is pressed; the navigation bar's back button closes
 * the activity.
 */
package com.obrotro.ui.track;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.obrotro.R;
import com.obrotro.data.bluetooth.BluetoothService;
import com.obrotro.data.connection.ConnectionInterface;
import com.obrotro.data.connection.TCJsonAsyncClient;
import com.obrotro.data.connection.TCJsonHttpResponseHandler;
import com.obrotro.data.model.language.L;
import com.obrotro.data.userdata.KeyValueStorage;
import com.obrotro.ui.base.TCActivity;
import com.obrotro.ui.navbar.api.NavigationBarButtonHandler;
import com.obrotro.ui.navbar.api.NavigationUnit;
import com.obrotro.utilities.listener.TCButtonOnClickListener;

import dm.zbar.android.scanner.ZBarScannerActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TrackingActivity extends TCActivity implements NavigationBarButtonHandler, ConnectionInterface {
	/**
	 * Request code for the camera scanner; onActivityResult handles every result the same way,
	 * whatever the request code.
	 */
	private static final int ZBAR_SCANNER_REQUEST = 0;

	NavigationUnit navBar;
	private String title = new String();
	Button camButton;
	Button textInputButton;
	RelativeLayout actionBar;

	private EditText textInput;
	TableLayout tbl;

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.tracking);

		navBar = (NavigationUnit) findViewById(R.id.track_nav);
		navBar.setButtonHandler(this);
		// Both titles come from the launching intent's extras, and a missing extra gives null.
		title = getIntent().getStringExtra("title");
        String backButtonTitle = getIntent().getStringExtra("backButtonTitle");
		navBar.setTitle(title);
        navBar.setBackButtonTitle(backButtonTitle);

		textInputButton = (Button) findViewById(R.id.left_button);

        textInputButton.setText(L.get("tcl_insert_text"));

		textInput = (EditText) findViewById(R.id.text_input);
		// An Enter key-down submits the current text and returns true, so the EditText does not
		// handle that Enter itself; other keys return false and are processed normally.
		textInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
					(keyCode == KeyEvent.KEYCODE_ENTER)) {

					track(textInput.getText().toString());
					return true;
				}
				return false;
			}
		});
		// The field takes focus, but the keyboard is hidden and the field faded out until the
		// insert-text button is pressed.
		textInput.requestFocus();
		showKeyboard(false);
		hideTextInput(true);

		textInputButton.setOnClickListener(new TCButtonOnClickListener() {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				hideTextInput(false);
				showKeyboard(true);
			}
		});

		actionBar = (RelativeLayout) findViewById(R.id.action_bar);
		// The company colors are stored as strings, and Color.parseColor throws
		// IllegalArgumentException for a malformed one.
		actionBar.setBackgroundColor(Color.parseColor(KeyValueStorage.getInstance().getCompanyColors().light));

		Integer light =  Integer.valueOf(Color.parseColor(KeyValueStorage.getInstance().getCompanyColors().light));
		Integer dark =  Integer.valueOf(Color.parseColor(KeyValueStorage.getInstance().getCompanyColors().dark));

		// LightingColorFilter multiplies the background by light and adds dark, which tints both
		// buttons with the company colors.
		textInputButton.getBackground().setColorFilter(new LightingColorFilter(light, dark));

		camButton = (Button) findViewById(R.id.right_button);

        camButton.setText(L.get("tcl_cam"));

		camButton.getBackground().setColorFilter(new LightingColorFilter(light, dark));
		// Kept in a final local so the anonymous listener can build the Intent with this activity
		// as its context.
		final Activity context = this;

		camButton.setOnClickListener(new TCButtonOnClickListener() {

			@Override
			public void onClick(View v) {
				super.onClick(v);

				Intent intent = new Intent(context, ZBarScannerActivity.class);
				startActivityForResult(intent, ZBAR_SCANNER_REQUEST);
			}
		});

		tbl = (TableLayout) findViewById(R.id.scan_list);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// RESULT_OK carries the code in the SCAN_RESULT extra. Any RESULT_CANCELED shows the
		// camera message, and other result codes are ignored.
		if (resultCode == RESULT_OK) {
            track(intent.getStringExtra("SCAN_RESULT"));
		} else if (resultCode == RESULT_CANCELED) {
			Toast.makeText(this, "Camera unavailable", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new Handler is installed on each resume. It is created on the main thread, so scans
		// reach track on that thread.
		BluetoothService.getInstance().setScanHandler(new Handler() {

            @Override
            public void handleMessage (Message msg) {
                Bundle data = msg.getData();
                // The scanned code travels in the message bundle under the barcode key.
                track(data.getString("barcode"));
            }
        });
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the handler stops the service from delivering scans to this destroyed activity.
		BluetoothService.getInstance().setScanHandler(null);
	}

	/**
	 * shows textinput with fadeIn animation
	 */
	private void runFadeInAnimation(){
		Animation fade = null;
		fade = AnimationUtils.loadAnimation(this, R.anim.fadein);
		// reset rewinds the loaded animation, and clearAnimation stops any fade still running, so
		// every fade starts from the beginning; the fade-out method below works the same way.
		fade.reset();
		textInput.clearAnimation();
		textInput.startAnimation(fade);
	}

	/**
	 * hides textinput with fadeout animation
	 */
	private void runFadeOutAnimation(){
		Animation fade = null;
		fade = AnimationUtils.loadAnimation(this, R.anim.fadeout);
		fade.reset();
		textInput.clearAnimation();
		textInput.startAnimation(fade);
	}

	/**
	 * Only an animation runs here; the view's visibility itself is never changed.
	 */
	private void hideTextInput(boolean hide){
		if (hide) {
			runFadeOutAnimation();
		} else {
			runFadeInAnimation();
		}
	}

	private void track(String code) {
		// The table is cleared and headed with the code before the request, so result rows appear
		// below it.
		setTableHead(code);

        try {
            // The code is URL-encoded into the path, so "AB 12" becomes TRACK/AB+12.
            new TCJsonAsyncClient().get("TRACK/" + URLEncoder.encode(code, "UTF-8"), null, new TCJsonHttpResponseHandler(this) {
                @Override
                public void onSuccess (int statusCode, Header[] headers, JSONObject response) {
                    // A null body is ignored. The result value is cast without a check, so a
                    // non-object value throws ClassCastException.
                    if(response == null)
                        return;
                    JSONObject allResults = (JSONObject) response.get("result");
                    trackResult(allResults);
                }
            });
        }
        catch(UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not expected to run.
            e.printStackTrace();
        }

		// The field is emptied after every lookup, including lookups that came from scans, so the
		// next entry starts blank.
		textInput.setText("");
	}

//	Header: über Tabellenkopf wird der Barcode geschrieben
	private void setTableHead(String code) {

		// Removing all views drops both the old heading and the previous result rows.
		tbl.removeAllViews();

		final Activity context = this;
		final String barcode = code;
		Thread timer = new Thread() {
			@Override
			public void run() {
				try {
					sleep(100);
					TableRow row = new TableRow(context);
					row.setPadding(10, 10, 10, 10);
					TextView codeView = new TextView(context);
					codeView.setText(barcode);
					codeView.setTextColor(Color.BLACK);
					row.addView(codeView);
					tbl.addView(row, new android.widget.TableLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
				} catch (Exception e) { }
			}
		};
		// run() is called directly, so the body executes on the calling thread after a 100 ms
		// pause rather than on a new thread. Any exception while building the row is caught and
		// ignored.
		timer.run();
	}

	// Hier wird das Ergebnis des Trackings in der Tabelle dargestellt
	public void trackResult(JSONObject allResult) {
        JSONObject result;
        // A non-object tracking value makes the cast throw, and so does a null allResult; both
        // show the several-shipments message and leave the table unchanged.
        try {
             result = (JSONObject) allResult.get("tracking");
        }
        catch (Exception e) {
            toast("Es wurden mehrere Sendungen gefunden, verwenden Sie parcelsearch.example zum tracken");
            return;
        }
		// A missing tracking key leaves only the heading row.
		if(result == null)
			return;
		final JSONArray progress = (JSONArray) result.get("progress");

		// Stretching lets the single column of each row span the table width.
		tbl.setStretchAllColumns(true);
		final Activity context = this;
		Thread updater = new Thread() { //TODO: Checken im Hauptthread zu laufen
			@Override
			public void run() {
				try {
					sleep(100);

	                runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                        // Zeilen werden rückwärt ausgegeben, da die TrackingEvents in der Regel chronologisch angeordnet sind
	                        // -> Damit der aktuellste Status immer oben erscheint
	                        for (int i = progress.size()-1; i >= 0 ; i--) {
	                            TableRow row = new TableRow(context);
	                            row.setPadding(10, 10, 10, 10);

	                            JSONObject progressElement = (JSONObject) progress.get(i);
	                            // Event
	                            TextView child = new TextView(context);
	                            // Every event must carry translation, address_city and datetime,
	                            // since toString is called on each value. Event and city are
	                            // joined with a space, e.g. "Delivered Berlin".
	                            child.setText(progressElement.get("translation").toString() + " " + progressElement.get("address_city").toString());
	                            child.setTextColor(Color.BLACK);
	                            // Datum des Events als zweite Zeile
	                            TextView childDate = new TextView(context);
	                            childDate.setText(progressElement.get("datetime").toString());
	                            childDate.setTextColor(Color.GRAY);

	                            // Die beiden Texte werden im LinearLayout untereinander dargestellt
	                            LinearLayout lt = new LinearLayout(context);
	                            lt.setOrientation(LinearLayout.VERTICAL);
	                            lt.addView(child);
	                            lt.addView(childDate);
	                            // Dem TableRow eine View hinzufügen
	                            row.addView(lt);

	                            tbl.addView(row, new android.widget.TableLayout.LayoutParams(
	                                        ViewGroup.LayoutParams.MATCH_PARENT,
	                                    ViewGroup.LayoutParams.WRAP_CONTENT));
	                        }
	                    }
	                });
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		// As in setTableHead, run() runs on the current thread, so the 100 ms sleep happens there
		// before the row-building runnable is posted to the UI thread.
		updater.run();

	}

	/**
	 * Shows and hides the Keyboard
	 * @param show true to show the keyboard, false to hide it
	 */
	private void showKeyboard(boolean show) {
		InputMethodManager imm = (InputMethodManager) getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		// Setting both the window's soft-input mode and the InputMethodManager request makes the
		// state hold for the window and also take effect at once for textInput.
		if(show) {
			log("Show Keyboard");
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			imm.showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);
		} else {
			log("Hide Keyboard");
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			imm.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
		}

	}

	//Navbar implement
	@Override
	public void navigationBarBackButtonClicked(){
		finish();
	}

	/**
	 * The extra and next buttons have no action on this screen.
	 */
	@Override
	public void navigationBarExtraButtonClicked(){
	}

	@Override
	public  void navigationBarNextButtonClicked(){
	}
}
