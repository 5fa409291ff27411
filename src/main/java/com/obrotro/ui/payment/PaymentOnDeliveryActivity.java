/*
 * Takes payment on delivery for the first shipment of the current scan. The user picks a method by
 * radio button and enters an amount. The amount can be checked against the shipment on demand, and
 * it is checked again on next, which then stores the payment on the Scan singleton and opens the
 * view TCSystemServices names. The navigation-bar back button and the system back button both
 * clear the stored payment. The scan status read in onCreate is put back on every onResume.
 */
package com.obrotro.ui.payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obrotro.R;
import com.obrotro.data.model.language.L;
import com.obrotro.data.model.shipment.Shipment;
import com.obrotro.data.notifications.NotificationCenter;
import com.obrotro.data.notifications.Notifyable;
import com.obrotro.data.payment.PaymentMethod;
import com.obrotro.data.payment.PaymentOnDelivery;
import com.obrotro.data.scan.Scan;
import com.obrotro.ui.base.TCActivity;
import com.obrotro.ui.navbar.api.NavigationBarButtonHandler;
import com.obrotro.ui.navbar.api.NavigationUnit;
import com.obrotro.ui.shipment.ShipmentInformationView;
import com.obrotro.ui.utilities.ActionStackHelper;
import com.obrotro.ui.utilities.TCSystemServices;
import com.obrotro.utilities.listener.TCButtonOnClickListener;

public class PaymentOnDeliveryActivity extends TCActivity implements Notifyable, NavigationBarButtonHandler {

	private PaymentOnDelivery payment;
	private EditText amountInput;
	private RadioGroup radioGroup;
	private String title;
	/**
	 * Scan status read in onCreate and restored on each onResume.
	 */
	private long rememberStatus = 0;

	private EditText amountText;

	Shipment shipment;

	NavigationUnit navBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cashondelivery);
		
		NotificationCenter.getInstance().register(this);
		
		// Requires a non-empty shipment list; get(0) throws IndexOutOfBoundsException otherwise.
		shipment = Scan.getInstance().getShipmentList().get(0);
		
		navBar = this.findViewById(R.id.navbar);
		navBar.setButtonHandler(this);
		
		title = L.get("tcl_pay_on_delivery");
		String backButtonTitle = getIntent().getStringExtra("backButtonTitle");
		
		navBar.setTitle(title);
		navBar.setBackButtonTitle(backButtonTitle);
		navBar.setNextButtonTitle(L.get("tcl_next"));

		rememberStatus = Scan.getInstance().getStatus();

		ShipmentInformationView info = findViewById(R.id.info);
		info.setInfo(shipment.getInfo(true));
		info.setSpecialInfo(shipment.getSpecialInfo());

		TextView amount = findViewById(R.id.amount);
		amount.setText(shipment.getFormatedPaymentOnDelivery());

		// amountInput and amountText below refer to the same field: one is read for the amount,
		// the other is colored by the check result.
		amountInput = findViewById(R.id.check_amount_input);
		
		radioGroup = findViewById(R.id.radioGroup);

		TextView methodLabel = findViewById(R.id.method);
		methodLabel.setText(L.get("tcl_payment_method"));
		((TextView) findViewById(R.id.bar)).setText(L.get(PaymentMethod.CASH.getLanguageKey()));
    	((TextView) findViewById(R.id.check)).setText(L.get(PaymentMethod.CHECK.getLanguageKey()));

		((TextView)findViewById(R.id.amount_label)).setText(L.get("tcl_sum"));
    	((TextView) findViewById(R.id.check_amount_label)).setText(L.get("tcl_sum"));
    	((Button)findViewById(R.id.check_amount_button)).setText(L.get("tcl_confirm"));

		((TextView)findViewById(R.id.info_label)).setText(L.get("tcl_payment_info"));
		Button notPossible = this.findViewById(R.id.payment_not_possible_button);
		notPossible.setText(L.get("tcl_payment_not_accepted"));
		notPossible.setOnClickListener(new TCButtonOnClickListener() {

            @Override
			public void onClick(View v) {
				super.onClick(v);
				// Opens the variations screen with the undelivered-shipment variations passed as
				// JSON text.
				Intent i = getVariationsIntent(7L, 0L, title, L.get("tcl_payment_not_accepted"));
				i.putExtra("json", Scan.getInstance().getVariations("shipment_undelivered").toString());
				startActivity(i);
			}
        });

		Button checkAmount = findViewById(R.id.check_amount_button);
		amountText = findViewById(R.id.check_amount_input);
		checkAmount.setText(L.get("tcl_check_amount"));
		checkAmount.setOnClickListener(new TCButtonOnClickListener() {

            @Override
			public void onClick(View v) {
				super.onClick(v);

				// getPayment rebuilds the amount and method from the current inputs on every
				// click.
				boolean validAmount = shipment.checkPaymentOnDeliveryValid(getPayment());

				log("Amount: " + getPayment().getAmount());
				
				if (validAmount)
					amountText.setBackgroundResource(R.color.success);
				else
					amountText.setBackgroundResource(R.color.error);
			}
        });
	}
	
	@Override
	public void navigationBarBackButtonClicked() {
		Scan.getInstance().setPaymentOnDelivery(null);
		TCSystemServices.getInstance().backClicked();
		finish();
	}

	@Override
	public void navigationBarNextButtonClicked() {
		// The method is checked before the amount, so a missing method is reported first and the
		// amount field is not colored.
		if (getMethodValue() == null) {
			toast(L.get("tcl_payment_method") + " " + L.get("tcl_missing"));
			return;
		}
		
		if(!shipment.checkPaymentOnDeliveryValid(getPayment()))	{
			toast(L.get("tcl_sum") + " " + L.get("tcl_missing"));
			amountText.setBackgroundResource(R.color.error);
			return;
		}
		
		// Only reached when a method is chosen and the amount passed the shipment's check.
		Scan.getInstance().setPaymentOnDelivery(getPayment());
		
		Intent intent = new Intent(getApplicationContext(), TCSystemServices.getInstance().getNextView());
		intent.putExtra("backButtonTitle", title);
		intent.putExtra("title", L.get("tcl_shipment"));
		startActivity(intent);
	}
	
	@Override
	public void navigationBarExtraButtonClicked(){
		
	}
	
	@Override
	public void notify(String message, boolean onMainThread, Object object){}
	
	@Override
	public void onBackPressed() {
	  // Like the back button: no payment is left stored on the scan.
	  Scan.getInstance().setPaymentOnDelivery(null);
	  TCSystemServices.getInstance().backClicked();
	  finish();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// When the action stack asks for the main menu, this screen closes without restoring the
		// status.
		if (ActionStackHelper.getInstance().shouldGoBackToMainMenu())
		{
			finish();
			return;
		}

		Scan.getInstance().setStatus(rememberStatus);
	}
		
	/**
	 * Creates the payment object once and then overwrites its amount and method on every call; the
	 * method may be null when no button is checked.
	 */
	private PaymentOnDelivery getPayment() {
		if (payment == null)
			payment = new PaymentOnDelivery();
		payment.setAmount(getAmountInputValue());
	 	payment.setMethod(getMethodValue());
		return payment;
	}

	private PaymentMethod getMethodValue() {
		PaymentMethod value = null;
		
		// With nothing checked the id is -1, findViewById finds no view, and the method stays
		// null.
		int selectedId = radioGroup.getCheckedRadioButtonId();

		View radioButton = radioGroup.findViewById(selectedId);
		// The radio buttons are ordered like the PaymentMethod values
		if (null != radioButton) {		
			// The button's position among the group's children picks the enum value; for example,
			// the second child gives index 1 and so values()[1].
			int index = radioGroup.indexOfChild(radioButton);
			PaymentMethod[] types = PaymentMethod.values();
			value = types[index];
		}
		return value;
	}
	
	/**
	 * Any exception while reading the field is swallowed, and an empty string is returned instead.
	 */
	public String getAmountInputValue() {
		String value = "";
		try {
	      value = amountInput.getText().toString();
        } catch (Exception e) {
        }
		return value;
	}
}
