/*
 * Edits the sender and recipient addresses of one shipment and sends them to the server, creating
 * the shipment or updating it. onCreate picks the shipment from the shared Scan list (by scanned
 * barcode, or the first entry) or starts a blank ShipmentForForm, then builds and labels both
 * address blocks. The form object is shared state: location lookup, address-book results and the
 * save path all write it, and setFieldsContentsFromAddresses copies it into the fields (on resume
 * and after a location lookup). Saving reads the fields back into the form, stores it in Scan,
 * then posts a new shipment or puts an update, and finishes on a non-null response.
 */
package com.obrotro.ui.shipment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.obrotro.R;
import com.obrotro.data.connection.TCJsonAsyncClient;
import com.obrotro.data.connection.TCJsonHttpResponseHandler;
import com.obrotro.data.location.TCGeoLocation;
import com.obrotro.data.model.address.TCAddress;
import com.obrotro.data.model.language.L;
import com.obrotro.data.model.settings.SettingsFromDB;
import com.obrotro.data.model.shipment.Shipment;
import com.obrotro.data.model.shipment.ShipmentForForm;
import com.obrotro.data.scan.Scan;
import com.obrotro.data.userdata.KeyValueStorage;
import com.obrotro.ui.addressbook.AddressBookActivity;
import com.obrotro.ui.base.TCActivity;
import com.obrotro.ui.navbar.api.NavigationBarButtonHandler;
import com.obrotro.ui.navbar.api.NavigationUnit;
import com.obrotro.ui.utilities.ActionStackHelper;
import com.obrotro.ui.utilities.NextView;
import com.obrotro.utilities.listener.TCButtonOnClickListener;

import org.apache.http.Header;
import org.json.simple.JSONObject;

public class ShipmentActivity extends TCActivity implements NavigationBarButtonHandler {
    /**
     * Block of the last location request: 0 for sender, 1 for recipient. It is stored here but not
     * read in this class.
     */
    int type;
    String title;

    boolean signatureRequired;
    /**
     * True only when a matching shipment was found in Scan's list; onCreate recomputes it from the
     * list rather than trusting the intent extra alone.
     */
    boolean shipmentExists;
    boolean showReasons;
    private NextView nextView;
    /**
     * Null means the server has no shipment yet, so nextStep posts a new one; non-null sends an
     * update with put.
     */
    Shipment shipment;
    /**
     * Working copy of both addresses. Every path that changes an address writes here first, and
     * the fields are refilled from it.
     */
    ShipmentForForm shipmentForm;
    ProgressDialog pd;

    //sender
    TextView headerView;
    Button whereAmIButton;
    Button addressBookButton;
    TextView companyLabel;
    EditText companyField;
    TextView nameLabel;
    EditText nameField;
    TextView streetLabel;
    EditText streetField;
    TextView zipLabel;
    EditText zipField;
    TextView cityLabel;
    EditText cityField;
    TextView emailLabel;
    EditText emailField;
    TextView hintLabel;
    EditText hintField;
    // recipient
    TextView recHeaderView;
    Button recWhereAmIButton;
    Button recAddressBookButton;
    TextView recCompanyLabel;
    EditText recCompanyField;
    TextView recNameLabel;
    EditText recNameField;
    TextView recStreetLabel;
    EditText recStreetField;
    TextView recZipLabel;
    EditText recZipField;
    TextView recCityLabel;
    EditText recCityField;
    TextView recEmailLabel;
    EditText recEmailField;
    TextView recHintLabel;
    EditText recHintField;

    // navigation bar:
    NavigationUnit navBar;

    /**
     * When set, the recipient block is hidden, its fields are not saved or validated, and the
     * sender address becomes the shipment address.
     */
    boolean noRecipient;
    boolean noSender;

    /**
     * Stays false for one second after onCreate so the text watchers ignore the initial
     * programmatic fill, then becomes true for the rest of the activity.
     */
    boolean fieldWasChangedAfterFirstTime = false;
    /**
     * Null when the intent has no "barcode_label" extra; every use checks for null and empty
     * before relying on it.
     */
    String shipmentBarcode = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.shipment);
        // Color.parseColor throws IllegalArgumentException on a malformed color string, so all
        // three company colors must be valid before the layout can be built.
        Integer light = Color.parseColor(KeyValueStorage.getInstance().getCompanyColors().light);
        Integer normal = Color.parseColor(KeyValueStorage.getInstance().getCompanyColors().normal);
        Integer dark = Color.parseColor(KeyValueStorage.getInstance().getCompanyColors().dark);

        shipmentBarcode = getIntent().getStringExtra("barcode_label");
        shipmentExists = getIntent().getBooleanExtra("shipmentExists", false);

        log("shipmentBarcode", shipmentBarcode);

        if (shipmentBarcode != null && shipmentBarcode.length() > 0) {
            // shipment barcode was scanned, so shipment may exist already
            shipmentExists = false;
            // Linear search by barcode label; the first match wins, so duplicate labels in the
            // list resolve to the earliest entry.
            for (int i = 0; i < Scan.getInstance().getShipmentList().size(); i++) {
                if (shipmentBarcode.equals(Scan.getInstance().getShipmentList().get(i).getBarcodeLabel())) {
                    // shipment was found!
                    shipmentExists = true;
                    shipment = Scan.getInstance().getShipmentList().get(i);
                    shipmentForm = shipment.getShipmentForForm();
                    break;
                }
            }
            if (!shipmentExists) {
                shipment = null;
                shipmentForm = new ShipmentForForm();
            }
        } else {
            // Without a barcode the extra only counts when the list is non-empty; for example, an
            // extra of true with an empty list gives a blank form instead of a get(0) failure.
            shipmentExists = shipmentExists && (!Scan.getInstance().getShipmentList().isEmpty());
            if (shipmentExists) {
                shipment = Scan.getInstance().getShipmentList().get(0);
                shipmentForm = Scan.getInstance().getShipmentList().get(0).getShipmentForForm();
            } else {
                shipment = null;
                shipmentForm = new ShipmentForForm();
            }
        }

        findViewById(R.id.shipment_layout).requestFocus();

        // The field starts false, so in practice the extra alone decides whether the recipient
        // block is hidden.
        noRecipient = noRecipient || getIntent().getBooleanExtra("noRecipient", false);
        if (noRecipient) {
            LinearLayout rec = (LinearLayout) findViewById(R.id.rec);
            rec.setVisibility(View.GONE);
        }

        noSender = noSender || getIntent().getBooleanExtra("noSender", false);
        if (noSender) {
            LinearLayout sender = (LinearLayout) findViewById(R.id.sender);
            sender.setVisibility(View.GONE);
        }

        signatureRequired = getIntent().getBooleanExtra("signatureRequired", false);

        // The extra is an ordinal into NextView.values(), defaulting to 0, the first constant; a
        // value outside the enum's range throws ArrayIndexOutOfBoundsException.
        nextView = NextView.values()[getIntent().getIntExtra("the_view_after_shipment",0)];
        navBar = (NavigationUnit) findViewById(R.id.shipment_nav);
        navBar.setButtonHandler(this);
        title = getIntent().getStringExtra("title");
        String backButtonTitle = getIntent().getStringExtra("backButtonTitle");
        navBar.setTitle(title);
        navBar.setBackButtonTitle(backButtonTitle);
        navBar.setNextButtonTitle(L.get("tcl_save"));

        RelativeLayout rl = (RelativeLayout) findViewById(R.id.action_bar);
        rl.setBackgroundColor(Color.parseColor(KeyValueStorage.getInstance().getCompanyColors().light));

        headerView = (TextView) findViewById(R.id.header);
        headerView.setText(L.get("tcl_sender"));
        recHeaderView = (TextView) findViewById(R.id.rec_header);
        recHeaderView.setText(L.get("tcl_recipient"));

        whereAmIButton = (Button) findViewById(R.id.sender_where_am_i);
        whereAmIButton.setText(L.get("tcl_get_current_location"));
        whereAmIButton.setOnClickListener(new TCButtonOnClickListener() {

            @Override
            public void onClick(View v) {
                super.onClick(v);
                whereAmIButtonClicked(0);
            }
        });
        // LightingColorFilter multiplies the button background by the light color and adds the
        // dark color, tinting it with the company scheme.
        whereAmIButton.getBackground().setColorFilter(new LightingColorFilter(light, dark));
        addressBookButton = (Button) findViewById(R.id.sender_address_book);
        addressBookButton.setText(L.get("tcl_addressbook"));
        addressBookButton.setOnClickListener(new TCButtonOnClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                addressButtonClicked(0);
            }
        });
        addressBookButton.getBackground().setColorFilter(new LightingColorFilter(light, dark));

        recWhereAmIButton = (Button) findViewById(R.id.rec_where_am_i);
        recWhereAmIButton.setText(L.get("tcl_get_current_location"));
        recWhereAmIButton.setOnClickListener(new TCButtonOnClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                whereAmIButtonClicked(1);
            }
        });
        recWhereAmIButton.getBackground().setColorFilter(new LightingColorFilter(light, dark));
        recAddressBookButton = (Button) findViewById(R.id.rec_address_book);
        recAddressBookButton.setText(L.get("tcl_addressbook"));
        recAddressBookButton.setOnClickListener(new TCButtonOnClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                addressButtonClicked(1);
            }
        });
        recAddressBookButton.getBackground().setColorFilter(new LightingColorFilter(light, dark));

        companyLabel = (TextView) findViewById(R.id.company_label);
        companyLabel.setText(L.get("tcl_company"));
        nameLabel = (TextView) findViewById(R.id.name_label);
        nameLabel.setText(L.get("tcl_name"));
        streetLabel = (TextView) findViewById(R.id.street_label);
        streetLabel.setText(L.get("tcl_street"));
        zipLabel = (TextView) findViewById(R.id.zip_label);
        zipLabel.setText(L.get("tcl_zip"));
        cityLabel = (TextView) findViewById(R.id.city_label);
        cityLabel.setText(L.get("tcl_city"));
        emailLabel = (TextView) findViewById(R.id.email_label);
        emailLabel.setText(L.get("tcl_email"));
        hintLabel = (TextView) findViewById(R.id.hint_label);
        hintLabel.setText(L.get("tcl_hint"));

        recCompanyLabel = (TextView) findViewById(R.id.rec_company_label);
        recCompanyLabel.setText(L.get("tcl_company"));
        recNameLabel = (TextView) findViewById(R.id.rec_name_label);
        recNameLabel.setText(L.get("tcl_name"));
        recStreetLabel = (TextView) findViewById(R.id.rec_street_label);
        recStreetLabel.setText(L.get("tcl_street"));
        recZipLabel = (TextView) findViewById(R.id.rec_zip_label);
        recZipLabel.setText(L.get("tcl_zip"));
        recCityLabel = (TextView) findViewById(R.id.rec_city_label);
        recCityLabel.setText(L.get("tcl_city"));
        recEmailLabel = (TextView) findViewById(R.id.rec_email_label);
        recEmailLabel.setText(L.get("tcl_email"));
        recHintLabel = (TextView) findViewById(R.id.rec_hint_label);
        recHintLabel.setText(L.get("tcl_hint"));


        companyField = (EditText)findViewById(R.id.company_field);
        companyField.setHint(L.get("tcl_company"));
        companyField.addTextChangedListener(new TCTextWatcher(companyField));

        nameField = (EditText)findViewById(R.id.name_field);
        nameField.setHint(L.get("tcl_a_name"));
        nameField.addTextChangedListener(new TCTextWatcher(nameField));

        streetField = (EditText)findViewById(R.id.street_field);
        streetField.setHint(L.get("tcl_a_street"));
        streetField.addTextChangedListener(new TCTextWatcher(streetField));

        zipField = (EditText)findViewById(R.id.zip_field);
        zipField.setHint(L.get("tcl_a_zip"));
        zipField.addTextChangedListener(new TCTextWatcher(zipField));

        cityField = (EditText)findViewById(R.id.city_field);
        cityField.setHint(L.get("tcl_a_city"));
        cityField.addTextChangedListener(new TCTextWatcher(cityField));

        emailField = (EditText)findViewById(R.id.email_field);
        emailField.setHint(L.get("tcl_email"));
        emailField.addTextChangedListener(new TCTextWatcher(emailField));

        hintField = (EditText)findViewById(R.id.hint_field);
        hintField.setHint(L.get("tcl_a_hint"));
        hintField.addTextChangedListener(new TCTextWatcher(hintField));


        recCompanyField = (EditText)findViewById(R.id.rec_company_field);
        recCompanyField.setHint(L.get("tcl_company"));
        recCompanyField.addTextChangedListener(new TCTextWatcher(recCompanyField));

        recNameField = (EditText)findViewById(R.id.rec_name_field);
        recNameField.setHint(L.get("tcl_a_name"));
        recNameField.addTextChangedListener(new TCTextWatcher(recNameField));

        recStreetField = (EditText)findViewById(R.id.rec_street_field);
        recStreetField.setHint(L.get("tcl_a_street"));
        recStreetField.addTextChangedListener(new TCTextWatcher(recStreetField));

        recZipField = (EditText)findViewById(R.id.rec_zip_field);
        recZipField.setHint(L.get("tcl_a_zip"));
        recZipField.addTextChangedListener(new TCTextWatcher(recZipField));

        recCityField = (EditText)findViewById(R.id.rec_city_field);
        recCityField.setHint(L.get("tcl_a_city"));
        recCityField.addTextChangedListener(new TCTextWatcher(recCityField));

        recEmailField = (EditText)findViewById(R.id.rec_email_field);
        recEmailField.setHint(L.get("tcl_email"));
        recEmailField.addTextChangedListener(new TCTextWatcher(recEmailField));

        recHintField = (EditText)findViewById(R.id.rec_hint_field);
        recHintField.setHint(L.get("tcl_a_hint"));
        recHintField.addTextChangedListener(new TCTextWatcher(recHintField));

        // only count field changes made after the initial fill
        new Handler().postDelayed(new Runnable(){
            public void run() {
                fieldWasChangedAfterFirstTime = true;
            }
        }, 1000);

    }

    /**
     * Cancels and returns the barcode, which may be null, so the caller can tell which scanned
     * label was abandoned.
     */
    @Override
    public void navigationBarBackButtonClicked() {
        setResult(Activity.RESULT_CANCELED, new Intent().putExtra("barcode_label", shipmentBarcode));
        finish();
    }

    /**
     * senderOrRecipient selects the block: 0 is the sender, 1 the recipient, and other values
     * only refill the fields.
     */
    public void whereAmIButtonClicked(final int senderOrRecipient) {
        // A new dialog is created on each click; the lookup below is synchronous, so the dialog is
        // dismissed before the method returns.
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.show();
        type = senderOrRecipient;

        TCAddress newAddress = TCGeoLocation.getInstance().getCurrentAddress();
        // A null address means the position could not be resolved; the form is left unchanged and
        // only a toast is shown.
        if (newAddress == null) {
            toast("Position konnte nicht aufgelöst werden");
            pd.dismiss();
            return;
        }
        // Any block value other than 1 is marked as a sender address.
        newAddress.setIsRecipient(senderOrRecipient == 1 ? 1 : 0);
        // Filled-in location data counts as an address change even before the one-second guard on
        // the text watchers has passed.
        Scan.getInstance().setAddressFieldWasChanged(true);

        switch (senderOrRecipient) {
            case 0 :
                shipmentForm.setSenderAddress(newAddress);
                break;
            case 1 :
                shipmentForm.setRecipientAddress(newAddress);
                break;
            default:
                break;
        }
        // Company and name fields that already hold text keep it; street, zip, city, email and
        // hint are overwritten from the new address.
        setFieldsContentsFromAddresses();
        try {
            pd.hide();
            pd.dismiss();
        } catch (Exception e) {

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An address picked in the address book goes into its block; onResume then refills the
        // fields from the form.
        if (requestCode != AddressBookActivity.ADDRESS_SELECTED || resultCode != Activity.RESULT_OK) return;
        // Only company, street, zip and city come from the address book, and the "name" extra goes
        // into the company. Because onResume keeps a company field that already holds text, a
        // picked name shows there only when that field is empty.
        TCAddress a = new TCAddress();
        a.setCompany(data.getStringExtra("name"));
        a.setStreet(data.getStringExtra("street"));
        a.setZip(data.getStringExtra("zip"));
        a.setCity(data.getStringExtra("city"));
        // Any section other than "tcl_sender", including a missing one, goes into the recipient
        // block.
        if ("tcl_sender".equals(data.getStringExtra("section"))) shipmentForm.setSenderAddress(a);
        else shipmentForm.setRecipientAddress(a);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When a later screen asks to unwind to the main menu, this screen closes before touching
        // its views.
        if (ActionStackHelper.getInstance().shouldGoBackToMainMenu()) {
            finish();
            return;
        }
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.action_bar);
        rl.setBackgroundColor(Color.parseColor(KeyValueStorage.getInstance().getCompanyColors().light));

        // Runs after onActivityResult, so an address picked in the book appears in the fields
        // here.
        setFieldsContentsFromAddresses();
    }

    /**
     * Fills each block only when the form has that address. Company and name are set only while
     * their field is empty, so typed values survive; the other five fields are always replaced.
     * After the one-second guard, each setText also fires a text watcher and marks the address as
     * changed.
     */
    private void setFieldsContentsFromAddresses() {
        log("setFieldsFromAddress");
        if (shipmentForm.hasSender()) {
            TCAddress shipmentSenderAddress = shipmentForm.getSenderAddress();
            if (companyField.getText().length() == 0)	companyField.setText(shipmentSenderAddress.getCompany());
            if (nameField.getText().length() == 0) 		nameField.setText(shipmentSenderAddress.getName());
            streetField.setText(shipmentSenderAddress.getStreet());
            zipField.setText(shipmentSenderAddress.getZip());
            cityField.setText(shipmentSenderAddress.getCity());
            emailField.setText(shipmentSenderAddress.getEmail());
            hintField.setText(shipmentSenderAddress.getAdditional());
        }
        if (shipmentForm.hasRecipient()) {
            TCAddress shipmentRecipientAddress = shipmentForm.getRecipientAddress();
            if (recCompanyField.getText().length() == 0)	recCompanyField.setText(shipmentRecipientAddress.getCompany());
            if (recNameField.getText().length() == 0) 		recNameField.setText(shipmentRecipientAddress.getName());
            recStreetField.setText(shipmentRecipientAddress.getStreet());
            recZipField.setText(shipmentRecipientAddress.getZip());
            recCityField.setText(shipmentRecipientAddress.getCity());
            recEmailField.setText(shipmentRecipientAddress.getEmail());
            recHintField.setText(shipmentRecipientAddress.getAdditional());
        }
    }

    @Override
    public void navigationBarNextButtonClicked() {
        // Passes false, so saving from the navigation bar stores the fields without showing
        // validation messages.
        nextStep(false);
    }

    @Override
    public void navigationBarExtraButtonClicked() {

    }

    /**
     * Validation runs first in both cases, but its message is used only when prepareAnyway is
     * true; a failed check returns false so nextStep sends nothing.
     */
    protected boolean prepareForNextStep(Boolean prepareAnyway) {
        String validateFailString = validate();
        if (!prepareAnyway) {
            return setShipmentData();
        }
        if (validateFailString != null) {
            toast(validateFailString);
            return false;
        }
        return setShipmentData();
    }

    /**
     * Hidden blocks keep whatever the form already held; visible blocks are replaced by fresh
     * addresses built from the fields. Always returns true.
     */
    private boolean setShipmentData() {
        if (!noSender) shipmentForm.setSenderAddress(getSenderAddressFromFields());
        if (!noRecipient) shipmentForm.setRecipientAddress(getRecipientAddressFromFields());

        // Publishes the form to the shared Scan state before any network call, so it is stored
        // even if the request later fails.
        Scan.getInstance().setShipmentForForm(shipmentForm);
        return true;
    }

    public void nextStep(Boolean shallCheck) {
        if (prepareForNextStep(shallCheck)) {
            TCJsonAsyncClient httpClient = new TCJsonAsyncClient();
            RequestParams p = new RequestParams();
            // New shipment: the address JSON, plus the barcode when one was scanned, seeds the
            // Shipment, which is then sent as string parameters.
            if (shipment == null) {
                JSONObject shipmentAddress = null;
                // The recipient address is the shipment address; the sender's is used only when
                // the recipient block is hidden.
                if (noRecipient) {
                    shipmentAddress = shipmentForm.getSenderAddress().toShipmentAddress();
                } else {
                    shipmentAddress = shipmentForm.getRecipientAddress().toShipmentAddress();
                }
                if (shipmentBarcode != null && shipmentBarcode.length() > 0) {
                    shipmentAddress.put("barcode_label", shipmentBarcode);
                }
                shipment = Shipment.shipmentfromJsonObject(shipmentAddress);
                shipment.setShipmentForForm(shipmentForm);
                JSONObject shipmentJson = shipment.toJson();
                // Each value is turned into a string with toString, so every key in the shipment
                // JSON must have a non-null value here.
                for (Object key : shipmentJson.keySet()) {
                    String keyString = key.toString();
                    p.put(keyString, shipmentJson.get(keyString).toString());
                }
                httpClient.post("SHIPMENT/UNKNOWN", p, new TCJsonHttpResponseHandler(ShipmentActivity.this) {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // A null body leaves the activity open with no result set.
                        if (response == null) return;
                        JSONObject result = (JSONObject) response.get("result");
                        log("result: " + result);

                        // Without a scanned barcode, finish leaves Android's default result,
                        // RESULT_CANCELED, in place.
                        if (shipmentBarcode != null && shipmentBarcode.length() > 0) {
                            setResult(Activity.RESULT_OK, new Intent().putExtra("barcode_label", shipmentBarcode));
                        }
                        finish();
                    }
                });

            } else {
                // Existing shipment: its own JSON goes in first, then the address keys are added;
                // with loopj's RequestParams, a later put on the same key replaces the earlier
                // value, so address fields win on name clashes.
                JSONObject shipmentJson = shipment.toJson();
                for (Object key : shipmentJson.keySet()) {
                    String keyString = key.toString();
                    p.put(keyString, shipmentJson.get(keyString).toString());
                }
                JSONObject shipmentAddress = null;
                if (noRecipient) shipmentAddress = shipmentForm.getSenderAddress().toShipmentAddress();
                else shipmentAddress = shipmentForm.getRecipientAddress().toShipmentAddress();

                for (Object key : shipmentAddress.keySet()) {
                    String keyString = key.toString();
                    // Unlike the create path, null address values are sent as empty strings.
                    if (shipmentAddress.get(keyString) != null) {
                        p.put(keyString, shipmentAddress.get(keyString).toString());
                    } else {
                        p.put(keyString, "");
                    }
                }
                // The update uses HTTP PUT against "SHIPMENT", while a new shipment is posted to
                // "SHIPMENT/UNKNOWN".
                httpClient.put("SHIPMENT", p, new TCJsonHttpResponseHandler(ShipmentActivity.this) {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (response == null) return;
                        JSONObject result = (JSONObject) response.get("result");
                        log("result: " + result);
                        if (shipmentBarcode != null && shipmentBarcode.length() > 0) {
                            setResult(Activity.RESULT_OK, new Intent().putExtra("barcode_label", shipmentBarcode));
                        }
                        finish();
                    }
                });

            }
        }
    }

    /**
     * One watcher is attached to each of the fourteen address fields. Only onTextChanged acts:
     * once the one-second guard has passed, any edit marks the shared Scan state as having a
     * changed address.
     */
    private class TCTextWatcher implements TextWatcher {
        private EditText mEditText;

        public TCTextWatcher(EditText e) { mEditText = e; }

        public void afterTextChanged(Editable s) {}

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {}

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            if (fieldWasChangedAfterFirstTime) Scan.getInstance().setAddressFieldWasChanged(true);
        }
    }

    /**
     * The block number travels as the "type" extra, and the result comes back through
     * onActivityResult under the ADDRESS_SELECTED request code.
     */
    public void addressButtonClicked(int senderOrRecipient) {
        startActivityForResult(new Intent(this, AddressBookActivity.class).putExtra("type", senderOrRecipient), AddressBookActivity.ADDRESS_SELECTED);
    }

    /**
     * Returns null when everything passes or checking is off, otherwise a prefixed message. It
     * checks the addresses as built from the fields, which is exactly what setShipmentData would
     * save.
     */
    private String validate() {
        boolean checkSender = !noSender;
        boolean checkRecipient = !noRecipient;
        SettingsFromDB.getInstance();
        int validationLevel = SettingsFromDB.get(1);
        // A setting value of -1 switches validation off completely, whatever the fields contain.
        if (validationLevel == -1) return null;

        String error = null;

        if (checkRecipient) {
            TCAddress recipientAddressFromFields = getRecipientAddressFromFields();
            error = recipientAddressFromFields.getInvalidMessage();
        }

        if (checkSender) {
            TCAddress senderAddressFromFields = getSenderAddressFromFields();
            String senderError = senderAddressFromFields.getInvalidMessage();
            // The sender is checked after the recipient, so when both are invalid the sender's
            // message is the one reported.
            if (senderError != null) error = senderError;
        }

        if (error != null) {
            return "Sie benötigen mindestens " + error;
        } else {
            return error;
        }
    }

    /**
     * Builds a new address from the seven sender fields on every call. The form is not touched
     * here; setShipmentData does that.
     */
    private TCAddress getSenderAddressFromFields() {
        TCAddress a = new TCAddress();
        a.setCompany(companyField.getText().toString());
        a.setName(nameField.getText().toString());
        a.setStreet(streetField.getText().toString());
        a.setZip(zipField.getText().toString());
        a.setCity(cityField.getText().toString());
        a.setEmail(emailField.getText().toString());
        a.setAdditional(hintField.getText().toString());

        return a;
    }

    /**
     * Mirrors the sender version for the recipient fields; the result is used by validate and
     * setShipmentData, and the recipient flag is not set here.
     */
    private TCAddress getRecipientAddressFromFields() {
        TCAddress a = new TCAddress();
        a.setCompany(recCompanyField.getText().toString());
        a.setName(recNameField.getText().toString());
        a.setStreet(recStreetField.getText().toString());
        a.setZip(recZipField.getText().toString());
        a.setCity(recCityField.getText().toString());
        a.setEmail(recEmailField.getText().toString());
        a.setAdditional(recHintField.getText().toString());

        return a;
    }
}
