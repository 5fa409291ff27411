/*
 * Builds a counting screen for exchange equipment: packing units taken from the scanned shipments,
 * from an "equipment" extra or from every charging type in the database become one numeric field
 * per unit, listed twice under the "Lieferung" and "Rücknahme" headers with keys ending in "
 * (geliefert)" and " (zurück)". On Next, collectAllEntryValues reads every field into entryList,
 * createPackRelation turns those counts into packing fields merged into the shipment JSON, and the
 * counts and chosen reason are stored in Scan. Depending on updateShipment, the shipment is sent
 * with a PUT request or checked against the validation rule and, for status 5, stored as packaging
 * on Scan. Then it opens the next view named by TCSystemServices, or writes the status and shows
 * the ready alert.
 */
package com.obrotro.ui.loadingequipment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.obrotro.R;
import com.obrotro.data.DataManager;
import com.obrotro.data.connection.TCJsonAsyncClient;
import com.obrotro.data.connection.TCJsonHttpResponseHandler;
import com.obrotro.data.model.language.L;
import com.obrotro.data.model.settings.SettingsFromDB;
import com.obrotro.data.model.shipment.Shipment;
import com.obrotro.data.notifications.NotificationCenter;
import com.obrotro.data.notifications.Notifyable;
import com.obrotro.data.scan.Scan;
import com.obrotro.ui.base.TCActivity;
import com.obrotro.ui.navbar.api.NavigationBarButtonHandler;
import com.obrotro.ui.navbar.api.NavigationUnit;
import com.obrotro.ui.shipment.ShipmentInformationView;
import com.obrotro.ui.utilities.ActionStackHelper;
import com.obrotro.ui.utilities.TCSystemServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.http.Header;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Gets navigation bar clicks through NavigationBarButtonHandler and registers with
 * NotificationCenter as a Notifyable in onCreate; its notify callback is empty.
 */
public class LoadingEquipmentActivity extends TCActivity implements Notifyable,NavigationBarButtonHandler {

    NavigationUnit navBar;
    private String title;
    Shipment shipment;
    /**
     * True only when scanned shipments exist and a non-empty "barcode_label" extra was given; it
     * selects the PUT branch in navigationBarNextButtonClicked.
     */
    Boolean updateShipment = false;
    String shipmentBarcode;
    private boolean error = false;
    private Long statusId;

    private String descSelected = "";
    /**
     * Maps a row key such as "Palette (geliefert)" to its count; created in onCreate, filled by
     * the Enter listener and rebuilt from scratch by collectAllEntryValues.
     */
    private Map<String, Integer> entryList = null;
    /**
     * Its emptiness decides whether the Enter listener hides the reason spinner; entries are
     * removed when a valid count is confirmed with Enter.
     */
    private Map<String, Integer> errorList = new HashMap<>();
    private ArrayList<Button> checkButtons = new ArrayList<>();
    /**
     * One EditText per row, keyed exactly like entryList, so collectAllEntryValues can read values
     * that were typed without pressing Enter.
     */
    private Map<String, EditText> editTextReferences = new HashMap<>();


    /**
     * When true, Next refuses to continue with no counts for any status other than null, 0, 4 and
     * 5.
     */
    Boolean validate = false;
    private Spinner descSpinner;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_equipment);

        NotificationCenter.getInstance().register(this);

        navBar = findViewById(R.id.navbar);
        navBar.setButtonHandler(this);

        title = getString(R.string.loadingEquipmentTitle);
        // 0 when absent. This value is written to Scan, and to the database when there is a
        // shipment, when no next view follows.
        statusId = getIntent().getLongExtra("STATUS_ID", 0L);
        String backButtonTitle = getIntent().getStringExtra("backButtonTitle");

        if (backButtonTitle == null){
            backButtonTitle = L.get("tcl_back");
        }

        HashMap<String, Integer> equipment = (HashMap<String, Integer>) getIntent().getSerializableExtra("equipment");
        this.shipmentBarcode = getIntent().getStringExtra("barcode_label");
        // The "validate" extra wins; without it the default is whether SettingsFromDB entry 23
        // equals 1.
        validate = getIntent().getBooleanExtra("validate", SettingsFromDB.getInstance().get(23) == 1);

        navBar.setTitle(title);
        navBar.setBackButtonTitle(backButtonTitle);
        navBar.setNextButtonIcon(R.drawable.ic_send);
        log("shipmentBarcode", shipmentBarcode);

        updateShipment = false;
        // A missing "shipment_id" gives 0; the shipment looked up here stays in use only when Scan
        // holds no shipments.
        int shipmentId = getIntent().getIntExtra("shipment_id", 0);
        shipment = DataManager.getInstance().getShipmentById(shipmentId);

        // Scanned shipments take precedence: the first one is used unless a barcode extra matches
        // another, and only then is the info view filled.
        if(Scan.getInstance().getShipmentList().size() != 0){
            shipment = Scan.getInstance().getShipmentList().get(0);
            if(shipmentBarcode != null && shipmentBarcode.length() > 0) {
                updateShipment = true;
                for(int i=0;i < Scan.getInstance().getShipmentList().size(); i++){
                    // The first shipment whose barcode label equals the extra wins; with no match
                    // the first scanned shipment remains selected.
                    if(shipmentBarcode.equals(Scan.getInstance().getShipmentList().get(i).getBarcodeLabel())){
                        shipment = Scan.getInstance().getShipmentList().get(i);
                        break;
                    }
                }
            }

            ShipmentInformationView info = findViewById(R.id.info);
            info.setInfo(shipment.getInfo(true));
            info.setSpecialInfo(shipment.getSpecialInfo());
        }

        LinearLayout innerScrollView = findViewById(R.id.innerScrollView);

        Map<String, Integer> packingUnits = new LinkedHashMap<>();
        entryList = new LinkedHashMap<>();

// PackingUnits sammeln
        for (int i = 0; i < Scan.getInstance().getShipmentList().size(); i++) {
            Shipment s = Scan.getInstance().getShipmentList().get(i);
            String pu = s.getPackingUnit();
            // the add unit's name: the first entry of the array, {"unit": name, ...} or the name itself
            JSONArray paArray = s.getPackingAddUnit();
            Object pa = paArray == null || paArray.isEmpty() ? null : paArray.get(0) instanceof JSONObject ? ((JSONObject) paArray.get(0)).get("unit") : paArray.get(0);

            // Missing counters count as 0, so a unit with no counter still gets a row with no
            // expected value shown.
            Integer puCount = (s.getPackingUnitCounter() != null) ? s.getPackingUnitCounter() : 0;
            Integer paCount = (s.getPackingAddUnitCounter() != null) ? s.getPackingAddUnitCounter() : 0;
            Integer exchange = (s.getPackingAddUnitExchange() != null) ? s.getPackingAddUnitExchange() : 0;

            // correction if packing unit refers to equal add packing unit. in this case add both counter on single packing unit
            Integer additionalPackingUnitCounter = 0;
            // Example: pu "Palette" with 2, add unit "Palette" with 3 and exchange 1 gives
            // additionalPackingUnitCounter 3, so "Palette" totals 5 and the add-unit branch below
            // is skipped because both names are equal.
            if (exchange == 1 && pu != null && pu.equals(pa)) {
                additionalPackingUnitCounter = paCount;
            }

            // packing unit
            if (pu != null && !pu.trim().isEmpty()) {
                if (packingUnits.containsKey(pu)) {
                    // Units shared by several shipments are summed, and the LinkedHashMap keeps
                    // the order in which each unit was first seen.
                    packingUnits.put(pu, packingUnits.get(pu) + puCount + additionalPackingUnitCounter);
                } else {
                    packingUnits.put(pu, puCount + additionalPackingUnitCounter);
                }
            }

            // add packing unit
            if (pa != null && !pa.toString().trim().isEmpty() && (pu == null || !pu.equals(pa))
                    && exchange == 1) {
                // The add unit is counted only when its exchange flag is 1 and its name differs
                // from the main unit, which was already credited above.
                String paStr = pa.toString();
                if (packingUnits.containsKey(paStr)) {
                    packingUnits.put(paStr, packingUnits.get(paStr) + paCount + additionalPackingUnitCounter);
                } else {
                    packingUnits.put(paStr, paCount + additionalPackingUnitCounter);
                }
            }
        }

        // Fallback order: scanned units first, then the "equipment" extra, then every charging
        // type label with a count of 0.
        if(packingUnits.size() == 0) {
            if (equipment != null && equipment.size() > 0) {
                packingUnits = new LinkedHashMap<>(equipment);
            }
        }

        // if packingUnits is still empty add all possible packing units (zero) from db
        if(packingUnits.size() == 0) {
            JSONArray chargingTypes = DataManager.getInstance().getChargingTypes();
            if (chargingTypes != null) {
                for (Object obj : chargingTypes) {
                    if (obj instanceof JSONObject) {
                        JSONObject chargingType = (JSONObject) obj;
                        Object labelObj = chargingType.get("label");
                        if (labelObj != null) {
                            packingUnits.put(labelObj.toString(), 0);
                        }
                    }
                }
            }
        }

        // dp(0) yields a zero top margin for the spinner below.
        int pixels = TCSystemServices.getInstance().dp(0);

        // An exception while building the rows is only printed; rows already added stay and the
        // rest of the setup, including the spinner, is skipped.
        try {
            // --- Gruppierung: halte Artikel-Einträge zusammen (sowohl geliefert als auch zurück) ---

            // 1) Sammle Basis-Namen ohne Zusatz "(geliefert)" / "(zurück)"
            List<String> originalKeys = new ArrayList<>(packingUnits.keySet());
            List<String> baseNames = new ArrayList<>();
            for (String k : originalKeys) {
                // "Palette (geliefert)" and "Palette (zurück)" both reduce to "Palette", and the
                // contains check keeps a single base name in first-seen order.
                String base = k.replace(" (geliefert)", "").replace(" (zurück)", "");
                if (!baseNames.contains(base)) baseNames.add(base);
            }

            // 2) Sortiere baseNames: Rollcontainer ans Ende, sonst nach Preis (absteigend).
            baseNames.sort((b1, b2) -> {
                // Names containing "rollcontainer" in any case go last; all others sort by the
                // price found by extractPreis, and List.sort is stable, so equal prices keep their
                // first-seen order.
                boolean isRoll1 = b1.toLowerCase().contains("rollcontainer");
                boolean isRoll2 = b2.toLowerCase().contains("rollcontainer");

                if (isRoll1 && !isRoll2) return 1;
                if (!isRoll1 && isRoll2) return -1;
                if (isRoll1 && isRoll2) return 0;

                double p1 = extractPreis(b1);
                double p2 = extractPreis(b2);
                // Arguments are swapped for descending order: "à 12,00 €" (12.0) sorts before "à
                // 7,50 €" (7.5), and names without a price (0.0) sort after priced ones.
                return Double.compare(p2, p1);
            });

            // the lambda needs an effectively final reference
            final Map<String, Integer> expectedUnits = packingUnits;

            // --- Lambda für Datensatz (bezieht sich auf packingUnits und editTextReferences) ---
            BiConsumer<String, LinearLayout> addRow = (key, parent) -> {
                // Hole ggf. erwarteten Wert aus packingUnits (Key wie "name (geliefert)" oder "name (zurück)")
                Integer expectedValue = expectedUnits.get(key);
                // Fallback: falls genau key nicht existiert, suche ein Key in packingUnits mit demselben Basis-Namen
                if (expectedValue == null) {
                    // Example: packingUnits has "Palette" = 5 without a suffix, so both "Palette
                    // (geliefert)" and "Palette (zurück)" take 5 from this base-name match.
                    String baseKey = key.replace(" (geliefert)", "").replace(" (zurück)", "");
                    for (Map.Entry<String, Integer> e : expectedUnits.entrySet()) {
                        String eBase = e.getKey().replace(" (geliefert)", "").replace(" (zurück)", "");
                        if (eBase.equals(baseKey)) {
                            expectedValue = e.getValue();
                            break;
                        }
                    }
                }

                LinearLayout ll = new LinearLayout(getApplicationContext());
                ll.setOrientation(LinearLayout.HORIZONTAL);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 8, 0, 0);
                ll.setLayoutParams(params);

                LinearLayout.LayoutParams paramCat = new LinearLayout.LayoutParams(
                        TCSystemServices.getInstance().dp(120),
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                paramCat.setMargins(0, 0, 0, 0);

                // "Leergut Palette (zurück)" is shown as "Palette", and with an expected value of
                // 5 the label reads "5 x Palette"; a value of 0 or none shows the bare name.
                String displayKey = key
                        .replace(" (geliefert)", "")
                        .replace(" (zurück)", "")
                        .replace("Leergut ", "");

                String displayText = (expectedValue != null && expectedValue > 0)
                        ? expectedValue + " x " + displayKey
                        : displayKey;

                TextView category = new TextView(getApplicationContext());

                category.setTextColor(Color.BLACK);
                category.setText(displayText);
                category.setLayoutParams(paramCat);

                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params1.setMargins(32, 0, 0, 0);

                // Number input only; the row key captured by the listeners below ties this field
                // to entryList and editTextReferences.
                EditText entry = new EditText(getApplicationContext());
                entry.setWidth(TCSystemServices.getInstance().dp(80));
                entry.setLayoutParams(params1);
                entry.setSingleLine(false);
                entry.setLines(1);
                entry.setInputType(InputType.TYPE_CLASS_NUMBER);
                entry.setBackgroundResource(android.R.drawable.edit_text);

                // ENTER Listener: speichere Wert unter dem richtigen Key (key)
                entry.setOnKeyListener((view, keyCode, event) -> {
                    // Acts only on the release of Enter with non-empty text, so each confirmed
                    // value is stored once per key press.
                    if (entry.getText() != null && !entry.getText().toString().equals("") &&
                            keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {

                        try {
                            // A value too large for an int fails here and is left out of entryList
                            // without changing the field's look.
                            entryList.put(key, Integer.parseInt(entry.getText().toString()));
                        } catch (NumberFormatException e) {
                            // Ungültige Eingabe ignorieren, wie in collectAllEntryValues
                            return false;
                        }
                        entry.setBackgroundResource(android.R.drawable.edit_text);
                        error = false;
                        errorList.remove(key);

                        if (errorList.isEmpty()) {
                            descSpinner.setVisibility(View.GONE);
                        }
                    }
                    // Returning false lets the EditText still handle the key itself.
                    return false;
                });

                entry.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    @Override
                    public void afterTextChanged(Editable s) {
                        // Clearing a field drops its key, so an emptied row no longer counts as
                        // entered.
                        if (s.toString().length() == 0) {
                            entryList.remove(key);
                        }
                    }
                });

                editTextReferences.put(key, entry);

                ll.addView(category);
                ll.addView(entry);
                parent.addView(ll);
            };

            // Each base name yields two rows, one per section, so every unit can be counted both
            // ways under keys that differ only in their suffix.
            if(!baseNames.isEmpty()) {
                // Abschnitt: Lieferung (geliefert)
                innerScrollView.addView(createSectionHeader("Lieferung"));
                for (String base : baseNames) {
                    String keyGeliefert = base + " (geliefert)";
                    addRow.accept(keyGeliefert, innerScrollView);
                }

                // Abschnitt: Rücknahme (zurück)
                innerScrollView.addView(createSectionHeader("Rücknahme"));
                for (String base : baseNames) {
                    String keyZurueck = base + " (zurück)";
                    addRow.accept(keyZurueck, innerScrollView);
                }
            }
            // --- Spinner (mit Dummy als letztes Element) ---
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, pixels, 0, 0);

            // Seven items are added but getCount reports six, so the last item ("Begründung
            // auswählen...") never appears in the drop-down and serves only as the closed
            // spinner's hint.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(LoadingEquipmentActivity.this,
                    R.layout.spinner_multiline_item) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    // Position 6 is past the reported count; its view shows no text and shows the
                    // hidden last item as a grey hint.
                    if (position == getCount()) {
                        ((TextView)v.findViewById(android.R.id.text1)).setText("");
                        ((TextView)v.findViewById(android.R.id.text1)).setHint(getItem(getCount()));
                    }
                    return v;
                }
                @Override
                public int getCount() {
                    return super.getCount() - 1;
                }
            };
            adapter.setDropDownViewResource(R.layout.spinner_multiline_item);

            adapter.add("Nichttausch, Leergut ist defekt.");
            adapter.add("Nichttausch, Einwegpalette(n)");
            adapter.add("Nichttausch, Kundenpalette(n)");
            adapter.add("Nichttausch, kein Leergut zum Tausch verfügbar");
            adapter.add("Nichttausch, Abstellgenehmigung liegt vor");
            adapter.add("Nichttausch, da Kundenkonto");
            // Must stay the last item added, since the adapter's count and the initial selection
            // rely on its position.
            adapter.add("Begründung auswählen...");

            descSpinner = new Spinner(LoadingEquipmentActivity.this);
            descSpinner.setLayoutParams(params);
            descSpinner.setAdapter(adapter);
            // getCount() is 6 here, so the spinner starts on the hidden hint item rather than on a
            // reason.
            descSpinner.setSelection(adapter.getCount());

            descSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    // Selecting the hint position is ignored, so descSelected stays "" until a
                    // real reason is picked.
                    if(position < parentView.getCount()) {
                        descSelected = parentView.getItemAtPosition(position).toString();
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parentView) {}
            });

            // Starts hidden; the Enter listener hides it again whenever errorList becomes empty.
            descSpinner.setVisibility(View.GONE);
            innerScrollView.addView(descSpinner);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void hideKeyBoard() {
        super.hideKeyBoard();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void collectAllEntryValues() {
        // Rebuilds entryList from all fields, so edits made after pressing Enter, and fields never
        // confirmed, are both reflected.
        entryList.clear();

        for (Map.Entry<String, EditText> entry : editTextReferences.entrySet()) {
            String key = entry.getKey(); // z.B. "Gitterbox (geliefert)" oder "Gitterbox (zurück)"
            EditText editText = entry.getValue();
            String textValue = editText.getText().toString().trim();

            if (!textValue.isEmpty()) {
                try {
                    int count = Integer.parseInt(textValue);
                    // Zero, negative and unparsable entries are left out, so a field containing
                    // "0" counts as not entered.
                    if (count > 0) {
                        entryList.put(key, count);
                    }
                } catch (NumberFormatException e) {
                    // Ungültige Eingabe ignorieren
                }
            }
        }
    }

    private Map<String, Object> createPackRelation(){

        // Returns null with no counts, which callers treat as nothing to merge.
        if(entryList == null || entryList.isEmpty()){
            return null;
        }

        Map<String, Object> value = new HashMap<String, Object>();
        JSONArray additionals = new JSONArray();

        // 1. Erste Einheit mit Menge > 0 als Haupteinheit, weitere als Zusatzeinheiten
        int count = 0;
        for (Map.Entry<String, Integer> entry : entryList.entrySet()) {
            String key = entry.getKey();
            Integer quantity = entry.getValue();

            if(quantity == null || quantity <= 0){
                continue;
            }

            // The first positive entry becomes the main unit; entryList's order is the iteration
            // order of the editTextReferences HashMap, not the order of rows on screen.
            if(count == 0) {
                value.put("packing_unit_exchange", 1);
                value.put("packing_unit", key);
                value.put("packing_unit_counter", quantity.toString());
            }
            else {
                JSONObject obj = new JSONObject();
                obj.put("unit", key);
                obj.put("counter", quantity.toString());
                additionals.add(obj);
            }
            count++;
        }

        // 2. Weitere Einheiten als packing_add_unit
        if(additionals.size() > 0) {
            log("additionals " + additionals.toJSONString());
            value.put("packing_add_unit_exchange", 1);
            // Example: with counts for "Palette (geliefert)" = 2 and "Gitterbox (zurück)" = 1 in
            // that order, packing_unit is "Palette (geliefert)" with counter "2", and this field
            // holds a JSON array string with one object for "Gitterbox (zurück)" with counter "1".
            value.put("packing_add_unit", additionals.toJSONString());
        }

        return value;
    }


    @Override
    public void navigationBarBackButtonClicked() {
        // Counts from this screen are discarded in Scan when leaving through the bar's back
        // button; the system back key in onBackPressed leaves them untouched.
        Scan.getInstance().setPackingUnitCounter(null);
        Scan.getInstance().setPackingUnitCounterDescription(null);

        TCSystemServices.getInstance().backClicked();
        finish();
    }


    @Override
    public void navigationBarNextButtonClicked() {

        log("updateShipment " + updateShipment);

        // Read before counts are collected; Scan's status decides the validation and packaging
        // rules below.
        Long status = Scan.getInstance().getStatus();
        JSONObject shipmentJson = null;
        // the counts typed without Enter count too
        collectAllEntryValues();
        // The shipment's own packing fields are replaced by the counted ones, because putAll
        // overwrites equal keys.
        if(shipment != null) {
            shipmentJson = shipment.toJson();

            // add packing related fields directly
            Map<String, Object> relation = createPackRelation();
            if (relation != null && !relation.isEmpty()) {
                shipmentJson.putAll(relation);
            }

            // update global shipment if present
            if (TCSystemServices.getInstance().getShipment() != null) {
                // The shared shipment is replaced only when one is already set, rebuilt from the
                // merged JSON.
                TCSystemServices.getInstance().setShipment(Shipment.shipmentfromJsonObject(shipmentJson));
            }
        }

        // Without a barcode update the counts stay local: they may be validated and, for status 5,
        // handed to Scan as packaging.
        if(updateShipment == false) {

            // check the equipment counting if validation is active
            if (status != null &&
                    status != 0 && status != 4  && status != 5  && // exclude status 0, 4 and 5
                    validate) {
                // Example: status 3 with validate true and every field empty or 0 shows the alert
                // and keeps this screen open.
                collectAllEntryValues();
                if(entryList.isEmpty()){
                    toast(L.get("tcl_counting_alert"));
                    return;
                }
            }

            // The same relation merged into the shipment is stored on Scan for status 5 only.
            if(Scan.getInstance().getStatus() != null &&
                    Scan.getInstance().getStatus() == 5L){
                    Map<String, Object> relation = createPackRelation();
                    if (relation != null &&
                            !relation.isEmpty()){
                        Scan.getInstance().setPackaging(relation);
                    }
            }
        }
        else {
            if(shipmentJson != null){

                // Every field, including the merged packing fields, is sent as a string parameter;
                // the request runs asynchronously and navigation below does not wait for it.
                TCJsonAsyncClient client = new TCJsonAsyncClient();
                RequestParams params = new RequestParams();
                for (Object key : shipmentJson.keySet()) {
                    String pkey = key.toString();
                    params.put(pkey, shipmentJson.get(pkey).toString());
                }

                client.put("SHIPMENT", params, new TCJsonHttpResponseHandler(this.getApplicationContext()) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                        // The response is only logged; its result does not change this screen or
                        // Scan.
                        if (response == null) return;
                        JSONObject result = (JSONObject) response.get("result");

                        LoadingEquipmentActivity.this.log("result: " + result);

                    }
                });
                log("shipmentJson" + shipmentJson);
            }
        }

        // Collected again so Scan gets the current field values whichever branch ran above.
        collectAllEntryValues();

        // Counts and reason are stored together; with no counts both are cleared so earlier values
        // are not carried on.
        if(entryList != null && !entryList.isEmpty()) {
            // entered some counters
            Scan.getInstance().setPackingUnitCounter(entryList);
            Scan.getInstance().setPackingUnitCounterDescription(descSelected);
        }
        else{
            Scan.getInstance().setPackingUnitCounter(null);
            Scan.getInstance().setPackingUnitCounterDescription(null);
        }

        // A null next view ends the flow here; otherwise the next screen continues it with the
        // state left in Scan.
        Class<?> view = TCSystemServices.getInstance().getNextView();
        if(view == null){
            // Without a shipment (none by id, none scanned) only the status and the counts go on.
            if(shipment != null) {
                // Writes the statusId extra, which is 0 when the extra was absent, to the stored
                // shipment with this barcode.
                DataManager.getInstance().updateShipmentInDBByBarcode(shipment.getBarcodeLabel(),statusId);
            }
            Scan.getInstance().setStatus(statusId);
            if(shipment != null) {
                Scan.getInstance().setGroupReference(shipment.getGroupReference());
            }

            // Runs after Scan's status and group reference are set.
            showReadyAlert();
        }
        else{

            Intent next = new Intent(getApplicationContext(), view);
            // The next screen shows this screen's title on its back button.
            next.putExtra("backButtonTitle", title);
            next.putExtra("title", L.get("tcl_shipment"));

            startActivity(next);
        }

    }

    @Override
    public void navigationBarExtraButtonClicked() {

    }

    @Override
    public void onBackPressed() {
        // Unlike the bar's back button, this leaves the counters already stored in Scan as they
        // are.
        TCSystemServices.getInstance().backClicked();
        finish();
    }

    @Override
    public void notify(String key, boolean error, Object value) {

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Closes this screen on return when the action stack asks to unwind to the main menu.
        if(ActionStackHelper.getInstance().shouldGoBackToMainMenu()) {
            finish();
        }
    }

    private void checkUnitExchange(){

    }

    /**
     * Text size is in sp while padding is in raw pixels, so the gap above grows with screen
     * density differently from the text.
     */
    private TextView createSectionHeader(String title) {
        TextView tv = new TextView(getApplicationContext());
        tv.setText(title);
        tv.setTextSize(20);                      // Schriftgröße
        tv.setTypeface(null, Typeface.BOLD);     // Fett
        tv.setTextColor(Color.BLACK);
        tv.setPadding(0, 48, 0, 4);              // Abstand oben
        return tv;
    }

    private double extractPreis(String beschriftung) {
        try {
            // Suche den Teil nach "à "
            int start = beschriftung.indexOf("à ") + 2;
            int end = beschriftung.indexOf(" €");
            // Without "à ", indexOf gives -1 so start is 1 and 0.0 is returned; the same happens
            // when " €" is missing or comes first.
            if(start < 2 || end <= start) return 0.0;
            String preisString = beschriftung.substring(start, end).replace(",", ".").trim();
            return Double.parseDouble(preisString);
        } catch (Exception e) {
            return 0.0;
        }
    }

}
