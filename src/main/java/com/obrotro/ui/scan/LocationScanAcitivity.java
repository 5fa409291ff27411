/*
 * Collects one location barcode and hands it on to DeliveredScanActivity. Barcodes can come from
 * typed or hardware-scanner key input, from the camera scanner activity or from Bluetooth scanner
 * messages, and all of them go through pushBarcode. Each accepted barcode replaces the previous
 * one in items, becomes locationBarcode and enables the next button. Next forwards that barcode
 * and the extras this screen was started with, and shows a spinner that onResume hides on return.
 * A long press clears the barcode, and back asks for confirmation while one is held.
 */
package com.obrotro.ui.scan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.obrotro.R;
import com.obrotro.data.DataManager;
import com.obrotro.data.bluetooth.BluetoothService;
import com.obrotro.data.model.language.L;
import com.obrotro.data.scan.CodeItem;
import com.obrotro.data.scan.Scan;
import com.obrotro.data.userdata.KeyValueStorage;
import com.obrotro.ui.base.TCActivity;
import com.obrotro.ui.navbar.api.NavigationBarButtonHandler;
import com.obrotro.ui.navbar.api.NavigationUnit;
import com.obrotro.ui.utilities.ActionStackHelper;
import com.obrotro.utilities.alert.TCAlertListener;

import dm.zbar.android.scanner.ZBarScannerActivity;

import java.util.ArrayList;
import java.util.List;

public class LocationScanAcitivity extends TCActivity implements NavigationBarButtonHandler, AdapterView.OnItemLongClickListener, TextToSpeech.OnInitListener {

	ListView listView;
	TextView itemsCount;
	/**
	 * Holds at most one entry because addBarcode clears it before adding. The adapter is built
	 * over this same list, so clearing it and notifying the adapter empties the screen.
	 */
	final List<CodeItem> items = new ArrayList<>();

	NavigationUnit navBar;

	EditText textInput;
	RelativeLayout bottomBar;
	LinearLayout actionBar;
	ProgressDialog pd;
	protected TextView countPackes;
	protected TextView barcodeSum;
	private static final int MY_DATA_CHECK_CODE = 1234;
	private static final int ZBAR_SCANNER_REQUEST = 0;
	TextInputLayout barcodeInputLayout;
	boolean signatureRequired = false;
	Long status = 0L;
	Integer shipmentId;
	/**
	 * This screen's own title; on next it becomes the following screen's back-button title.
	 */
	String title;
	String tempTitle;
	/**
	 * Last pushed barcode. removeBarcode leaves it set, but nextClicked blocks next while items is
	 * empty, so a cleared value is never sent.
	 */
	String locationBarcode = "";

	private TextToSpeech tts;

	@Override
	public void onCreate(Bundle savedState) {

		super.onCreate(savedState);
		setContentView(R.layout.scan);
		Scan.getInstance().setOnScanning(true);

		bottomBar = findViewById(R.id.bottomBar);
		bottomBar.setVisibility(View.INVISIBLE);

		actionBar = findViewById(R.id.action_bar);
		actionBar.setBackgroundColor(Color.parseColor(KeyValueStorage.getInstance().getCompanyColors().light));

		countPackes = findViewById(R.id.countPackages);
		countPackes.setVisibility(View.INVISIBLE);

		barcodeSum = findViewById(R.id.barcode_sum);
		barcodeSum.setText(L.get("tcl_barcode_sum"));

		navBar = findViewById(R.id.scan_nav);
		navBar.setButtonHandler(this);
		title = L.get("tcl_location_scan");
		// Missing extras fall back to 0, false or null; all of them are forwarded unchanged in
		// navigationBarNextButtonClicked.
		status = getIntent().getLongExtra("statusId", 0);
		signatureRequired = getIntent().getBooleanExtra("signatureRequired", false);
		shipmentId = getIntent().getIntExtra("shipment_id", 0);
		tempTitle = getIntent().getStringExtra("title");
		String backButtonTitle = getIntent().getStringExtra("backButtonTitle");
		navBar.setTitle(title);
		navBar.setBackButtonTitle(backButtonTitle);
		setNextTitle(L.get("tcl_next"));

		itemsCount = findViewById(R.id.barcodes_count);

		listView = findViewById(R.id.scan_list);
		listView.setOnItemLongClickListener(this);

		// Runs after listView and itemsCount are found, since reload uses both; at this point the
		// count shows 0.
		reload();

		barcodeInputLayout = findViewById(R.id.barcode_input_layout);
		barcodeInputLayout.setHint(L.get("tcl_insert_text"));

		textInput = findViewById(R.id.text_input);
		textInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only key-down is handled, so one key press pushes once rather than once for down
				// and once for up.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_ENTER:
							// Returning true consumes Enter, so the field gets no line break and
							// is cleared by pushBarcode.
							pushBarcode(textInput.getText().toString());
							return true;
						// Both a literal backslash-n pair and a real line break are stripped, so
						// "ABC\n" is pushed as "ABC".
						case KeyEvent.KEYCODE_BRIGHTNESS_DOWN:
							// scanner input arrives with a trailing line break; wait for it to be complete
							new Handler().postDelayed(() -> pushBarcode(textInput.getText().toString().replace("\\n", "").replace("\n", "")), 300);
							return true;
						// Other keys return false, so normal typing still reaches the EditText.
						default:
							break;
					}
				}
				return false;
			}
		});
		textInput.requestFocus();
		// Keeps the soft keyboard hidden although the field has focus, so scanner input arrives
		// without the keyboard covering the list.
		showKeyboard(false);

		// The camera scanner's result comes back through onActivityResult.
		barcodeInputLayout.setEndIconOnClickListener(v -> startActivityForResult(new Intent(this, ZBarScannerActivity.class),
				ZBAR_SCANNER_REQUEST));

		tts = new TextToSpeech(this, this);
		// Next starts without a title and gets one only once a barcode is pushed.
		setNextButtonEnabled(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the camera scanner is started for a result here, so requestCode is not checked.
		if (resultCode == Activity.RESULT_OK) {
			String result = data.getStringExtra("SCAN_RESULT");
			pushBarcode(result);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			Toast.makeText(this, "Camera unavailable", Toast.LENGTH_SHORT).show();
		}
	}

	protected void setNextTitle(String value) {
		navBar.setNextButtonTitle(value);
	}

	public static class LinearLayoutHolder {
		public LinearLayout linearHolder;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hides the spinner that navigationBarNextButtonClicked showed before opening the next
		// screen.
		if (pd != null) {
			pd.hide();

		}

		// Installed on every resume, replacing the previous handler, and cleared in onDestroy. One
		// message can hold several barcodes separated by carriage returns; each is pushed in turn
		// and each replaces the last, so "A\rB" leaves only B in items.
		BluetoothService.getInstance().setScanHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {

				String result = msg.getData().getString("barcode");
				String[] barcodes = result.split("\r");
				for (int i = 0; i < barcodes.length; i++) {
					pushBarcode(barcodes[i]);
				}
			}

		});

		// Lets a later screen unwind the stack: this one finishes as soon as it resumes.
		if (ActionStackHelper.getInstance().shouldGoBackToMainMenu()) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}

		// Stops Bluetooth scans from reaching this destroyed screen.
		BluetoothService.getInstance().setScanHandler(null);
	}


	private void pushBarcode(String barcode) {

		// An empty string changes nothing, so a bare Enter leaves the current barcode and the next
		// button as they are.
		if (barcode.length() == 0) {
			return;
		}

		addBarcode(barcode);
		locationBarcode = barcode;
		// Clears the field so the next scan starts empty; reload then rebuilds the list from the
		// replaced item.
		textInput.setText("");
		setNextButtonEnabled(true);
		reload();
	}

	private void showKeyboard(boolean show) {
		InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show) {
			log("Show Keyboard");
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			keyboard.showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);
		} else {
			log("Hide Keyboard");
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			keyboard.hideSoftInputFromInputMethod(textInput.getWindowToken(), 0);
			keyboard.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		}
	}

	/**
	 * Builds a fresh adapter over the shared items list each time; the count shows items.size(),
	 * which is 0 or 1.
	 */
	protected void reload() {

		adapter = new ScanAdapter(this, R.layout.scan_item, items);

		itemsCount.setText(new Integer(items.size()).toString());
		listView.setAdapter(adapter);
	}

	protected void addBarcode(String barcode) {

		DataManager.getInstance().playScanSound(this);
		// Clearing first is what makes this screen keep a single location barcode.
		items.clear();
		items.add(new CodeItem(barcode));
	}

	/**
	 * Also disables next. The long-click handler calls reload afterwards, which rebuilds the
	 * adapter anyway.
	 */
	protected void removeBarcode() {

		items.clear();
		setNextButtonEnabled(false);
		updateAdapter();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		// Button 0 is remove and 1 is cancel. The row position is ignored because the list holds
		// at most one barcode.
		showAlert(null, new String[] {L.get("tcl_remove"), L.get("tcl_cancel")},
				new TCAlertListener() {
					@Override
					public void onClick(int button) {

						if (button == 0) {
							LocationScanAcitivity.this.removeBarcode();
							reload();
						}
					}
				});

		// Returning false leaves the long press unconsumed.
		return false;
	}

	@Override public void onBackPressed() {

		log("back pressed");

		// With a barcode held, leaving needs confirmation through button 0; with an empty list
		// back behaves as usual.
		if (items.size() > 0) {
			showAlert(L.get("tcl_leave_alert"),
					new String[] {L.get("tcl_leave_barcodes"), L.get("tcl_cancel")},
					new TCAlertListener() {
						@Override
						public void onClick(int button) {

							if (button == 0) {
								LocationScanAcitivity.this.finish();
							}
						}
					});
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Inflates a new row on every call without reusing convertView. Each row shows the barcode and
	 * its length, so "LOC12" shows 5, and puts focus back on the input so scanner keys keep
	 * reaching it.
	 */
	private class ScanAdapter extends ArrayAdapter<CodeItem> implements ListAdapter {
		int resource;

		public ScanAdapter(Context context, int resource, List<CodeItem> items) {
			super(context, resource, items);
			this.resource = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LinearLayout holder = (LinearLayout) convertView;

			LayoutInflater inflater;
			inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			holder = (LinearLayout) inflater.inflate(resource, null);

			CodeItem item = getItem(position);
			TextView textView = holder.findViewById(R.id.barcode);
			textView.setText(item.getBarcode());

			textView = holder.findViewById(R.id.barcodeSize);
			textView.setText(new Integer(item.getBarcode().length()).toString());
			textInput.requestFocus();
			return holder;
		}
	}

	public void updateAdapter() {
		adapter.notifyDataSetChanged();
	}

	@Override public void navigationBarExtraButtonClicked() {

	}

	@Override public void navigationBarBackButtonClicked() {
		onBackPressed();
	}

	ScanAdapter adapter;

	/**
	 * An empty list gives a toast and the error sound and returns false, so nothing is started.
	 */
	protected boolean nextClicked() {

		if (items.isEmpty()) {
			toast(L.get("tcl_error_no_barcode"));
			DataManager.getInstance().playErrorSound(this);
			return false;
		}
		return true;
	}

	/**
	 * The progress dialog is shown once the check passed and is hidden in onResume when this
	 * screen comes back to the front.
	 */
	@Override public void navigationBarNextButtonClicked() {
		if (nextClicked()) {
			pd = new ProgressDialog(this);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.show();
			// The title received at start passes through to the next screen, and this screen's
			// title becomes that screen's back-button title.
			Intent intent = new Intent(getApplicationContext(), DeliveredScanActivity.class);
			intent.putExtra("location_barcode", locationBarcode);
			intent.putExtra("statusId", status);
			intent.putExtra("signatureRequired", signatureRequired);
			intent.putExtra("shipment_id", shipmentId);
			intent.putExtra("title", tempTitle);
			intent.putExtra("backButtonTitle", title);
			startActivity(intent);
		}
	}

	@Override public void onInit(int status) {

	}

	/**
	 * Disabling passes a null title to the navigation bar; enabling restores the localized next
	 * label.
	 */
	private void setNextButtonEnabled(boolean enabled) {

		if (enabled) {
			navBar.setNextButtonTitle(L.get("tcl_next"));
		} else if (!enabled) {
			navBar.setNextButtonTitle(null);
		}
	}
}
