/*
 * Collects proof of the recipient's identity for the first scanned shipment: salutation, name,
 * document type, document number and validity date. Next checks each field in order and requires a
 * future validity date. It then stores the name, the salutation key and an Identity in the shared
 * Scan and opens the screen TCSystemServices names next. The validity field opens a date picker
 * fragment whose result returns through mHandler into mYear, mMonth and mDay; both the field text
 * and the date check read these. The abort button leads to the "shipment_undelivered" variations,
 * and the Scan status captured on creation is restored on each resume.
 */
package com.obrotro.ui.identity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obrotro.R;
import com.obrotro.data.identity.Identity;
import com.obrotro.data.model.language.L;
import com.obrotro.data.model.shipment.Shipment;
import com.obrotro.data.scan.Scan;
import com.obrotro.ui.base.TCFragmentActivity;
import com.obrotro.ui.navbar.api.NavigationBarButtonHandler;
import com.obrotro.ui.navbar.api.NavigationUnit;
import com.obrotro.ui.shipment.ShipmentInformationView;
import com.obrotro.ui.utilities.ActionStackHelper;
import com.obrotro.ui.utilities.TCSystemServices;
import com.obrotro.utilities.alert.DatePickerDialogFragment;
import com.obrotro.utilities.date.TCDateHelper;
import com.obrotro.utilities.listener.TCButtonOnClickListener;

import java.util.Calendar;

import org.json.simple.JSONArray;

public class IdentityActivity extends TCFragmentActivity implements NavigationBarButtonHandler {
	
	NavigationUnit navBar;
	/**
	 * Holds the localized short-identification title; besides labelling the nav bar, it is passed
	 * on as the back-button label of each screen opened from here.
	 */
	private String title = new String();
	private Shipment shipment;

	private RadioButton Mr = null;
	private RadioButton Mrs = null;
	private EditText Name = null;
	private Button buttonName = null;
	private Button buttonAbort = null;
	private RadioButton ID = null;
	private RadioButton Passport = null;
	private EditText DocumentNumber = null;
	private EditText DocumentValidity = null;
	
	private TextView salutation = null;
	private TextView textName = null;
	private TextView textDocument = null;
	private TextView textNumber = null;
	private TextView textValidty = null;
	
	/**
	 * Set before a picker opens and cleared only in mHandler, so focus and touch events that
	 * arrive while a picker is shown do not open a second one.
	 */
	private boolean datePickerPresented = false;
	
	/**
	 * Scan's status when this screen was created. onResume writes it back, so a status set by a
	 * screen opened from here is undone when the user returns.
	 */
	private long rememberStatus = 0;
	
	/**
	 * The validity date as Calendar fields, with the month zero-based (January is 0); they start
	 * at today and change only through the picker.
	 */
	int mYear;
	int mMonth;
	int mDay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.identity);
		
		navBar = findViewById(R.id.identity_nav);
		navBar.setButtonHandler(this);
		
		title = L.get("tcl_short_identification");
		String backButtonTitle = getIntent().getStringExtra("backButtonTitle");
		
		navBar.setTitle(title);
		navBar.setBackButtonTitle(backButtonTitle);
		navBar.setNextButtonTitle(L.get("tcl_next"));
		
		// Expects the scan list to hold at least one shipment; only the first is identified here.
		shipment  = Scan.getInstance().getShipmentList().get(0);
		
		Mr = findViewById(R.id.mr);
		Mr.setText(L.get("tcl_mr"));
		Mrs = findViewById(R.id.mrs);
		Mrs.setText(L.get("tcl_mrs"));
		Name = findViewById(R.id.editName);
		
		buttonName = findViewById(R.id.buttonName);
		buttonAbort = findViewById(R.id.buttonAbort);
		buttonAbort.setText(L.get("tcl_unable_to_check"));
		
		ID = findViewById(R.id.ID);
		ID.setText(L.get("tcl_identification"));
		Passport = findViewById(R.id.Passport);
		Passport.setText(L.get("tcl_passport"));
		DocumentNumber = findViewById(R.id.editNumber);
		DocumentValidity = findViewById(R.id.editValidty);
		
		salutation = findViewById(R.id.salutation);
		salutation.setText(L.get("tcl_salutation"));
		textName = findViewById(R.id.textName);
		textName.setText(L.get("tcl_name"));
		textDocument = findViewById(R.id.textDocument);
		textDocument.setText(L.get("tcl_document"));
		textNumber = findViewById(R.id.textNumber);
		textNumber.setText(L.get("tcl_number"));
		textValidty = findViewById(R.id.textValidty);
		textValidty.setText(L.get("tcl_validity"));
		
		rememberStatus = Scan.getInstance().getStatus();
		
		ShipmentInformationView info = findViewById(R.id.info);
		info.setInfo(shipment.getInfo(true));
		info.setSpecialInfo(shipment.getSpecialInfo());
		
		final Calendar c = Calendar.getInstance();
		long todayMilliseconds = c.getTime().getTime();
		long timeZoneOffsetMilliseconds = 5 * 60 * 60 * 1000; // 5 hours
		long rightNow = todayMilliseconds + timeZoneOffsetMilliseconds + 60 * 1000;
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		
		buttonName.setOnClickListener(new TCButtonOnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				super.onClick(view);
				
				// Acts as a toggle: an empty name field is filled with the shipment's recipient
				// name, and any other content is cleared.
				if (Name.getText().length() == 0)
				{
					Name.setText(shipment.getRecipientName());
				}
				else
				{
					Name.setText("");
				}
			}
		});
		
		buttonAbort.setOnClickListener(new TCButtonOnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				super.onClick(view);
				
				JSONArray variations = Scan.getInstance().getVariations("shipment_undelivered");
				
				// When there are no variations for that key, the tap does nothing.
				if (variations != null)
				{
					Intent intent = getVariationsIntent(7, 0, title, L.get("tcl_unable_to_check"));
					intent.putExtra("json", variations.toString());
					startActivity(intent);
				}
			}
		});
		
		DocumentValidity.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				// The focus listener runs both on gaining and on losing focus, and a tap can also
				// reach the touch listener below; the flag lets only the first of these open a
				// picker.
				if (datePickerPresented == false)
				{
					datePickerPresented = true;
					openDateDialog();
				}
			}
		});
		
		DocumentValidity.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if (datePickerPresented == false)
				{
					datePickerPresented = true;
					openDateDialog();
				}
				
				// Returning false leaves the touch to the EditText's own handling, such as taking
				// focus.
				return false;
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		if (ActionStackHelper.getInstance().shouldGoBackToMainMenu()) {
			finish();
			return;
		}
		
		Scan.getInstance().setStatus(rememberStatus);
	}

	@Override
	public void navigationBarBackButtonClicked() {
		TCSystemServices.getInstance().backClicked();
		finish();
	}

	@Override
	public void navigationBarNextButtonClicked() {
		// Checks run in a fixed order, and only the first missing field is reported per press.
		// Text fields also get the error background; the radio groups get only the toast.
		if (!Mr.isChecked() && !Mrs.isChecked())
		{
			toast(L.get("tcl_salutation")+" "+L.get("tcl_missing"));
		}
		else if (Name.getText().toString().length() == 0)
		{
			toast(L.get("tcl_name")+" "+L.get("tcl_missing"));
			Name.setBackgroundResource(R.color.error);
		}
		else if (!ID.isChecked() && !Passport.isChecked())
		{
			toast(L.get("tcl_identification")+" "+L.get("tcl_missing"));
		}
		else if (DocumentNumber.getText().length() == 0)
		{
			toast(L.get("tcl_number")+" "+L.get("tcl_missing"));
			DocumentNumber.setBackgroundResource(R.color.error);
		}
		else if (DocumentValidity.getText().length() == 0)
		{
			toast(L.get("tcl_validity")+" "+L.get("tcl_missing"));
			DocumentValidity.setBackgroundResource(R.color.error);
		}
		else
		{
			// The check uses the picker's mYear, mMonth and mDay at 00:01 of that day, not the
			// field text; a compareTo result below 1 means on or before now. For example, at
			// 10:00, choosing today gives 00:01 today, which is earlier than now, so it is
			// rejected, while tomorrow passes.
			Calendar selectDate = Calendar.getInstance();
			selectDate.set(mYear, mMonth, mDay, 0, 1);
			if (selectDate.compareTo(Calendar.getInstance()) < 1)
			{
				toast(L.get("tcl_validity"));
				DocumentValidity.setBackgroundResource(R.color.error);
			}
			else
			{
				// Reached only after every check has passed.
				Scan.getInstance().setSignatureName(Name.getText().toString());
				
				if (Mr.isChecked())
				{
					// Language keys are stored rather than translated text, for the salutation and
					// the document type alike.
					Scan.getInstance().setSignatureSalutation("tcl_mr");
				}
				else
				{
					Scan.getInstance().setSignatureSalutation("tcl_mrs");
				}
				
				Identity identity = new Identity();
				
				if (ID.isChecked())
				{
					identity.identification_document = "tcl_identification";
				}
				else
				{
					identity.identification_document = "tcl_passport";
				}
				
				identity.identification_validity = DocumentValidity.getText().toString();
				identity.identification_number = DocumentNumber.getText().toString();
				
				Scan.getInstance().setIdentity(identity);
				
				Intent intent = new Intent(getApplicationContext(), TCSystemServices.getInstance().getNextView());
				intent.putExtra("backButtonTitle", title);
				intent.putExtra("title", L.get("tcl_shipment"));
				startActivity(intent);
			}
		}
	}

	@Override
	public void navigationBarExtraButtonClicked()
	{
	}
	
	@Override
	public void onBackPressed() {
		// Like the nav bar's back button, tells TCSystemServices about the back step before
		// closing.
		TCSystemServices.getInstance().backClicked();
		finish();
	}
	
	public void openDateDialog() {
		Bundle bundle = new Bundle();
		// Passes the current fields so the picker opens at the last chosen date, or at today
		// before any choice.
		bundle.putInt("set_day", mDay);
		bundle.putInt("set_month", mMonth);
		bundle.putInt("set_year", mYear);
		
		DatePickerDialogFragment dialog = new DatePickerDialogFragment(mHandler);
		dialog.setArguments(bundle);
		FragmentManager fm =  getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Added by tag through a transaction; the chosen date comes back only through mHandler.
		ft.add(dialog, "date_picker");
		ft.commit();
	}
	
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * DocumentValidity. It receives the date chosen in the picker, or that it was cancelled.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Cleared here, so the picker can open again once it has closed.
			datePickerPresented = false;
			if (msg.what == DatePickerDialogFragment.CANCELED) return;
			Bundle bundle = msg.getData();
			mDay = bundle.getInt("set_day");
			mMonth = bundle.getInt("set_month");
			mYear = bundle.getInt("set_year");
			Calendar validity = Calendar.getInstance();
			// Rebuilds the date from the stored fields and shows it through TCDateHelper, so the
			// text and the later future-date check refer to the same day.
			validity.set(mYear, mMonth, mDay, 0, 1);
			DocumentValidity.setText(TCDateHelper.getDateString(validity.getTime()));
		}
	};
}
