/*
 * Shows one level of a tree of variation choices for a shipment and turns the user's pick into
 * shared scan state before the process goes on. onCreate reads the intent extras and parses the
 * variation array; onResume resolves the shipment and calls reloadVariationsList, which removes
 * duplicate ids, applies the logistic-company label filter and hands the rows to the inner
 * VariationsAdapter. The adapter builds each row from its variation_type. A list entry with
 * children opens another VariationsActivity one level deeper, while leaf entries, image pickers
 * and text, date and time fields write into the Scan singleton. The next button then opens
 * UpdatedScanActivity or LoadingEquipmentActivity, or shows a choice dialog whose submit path runs
 * scanOnReady. The Scan, PDPhotoDocumentation, DataManager and KeyValueStorage singletons carry
 * the state shared between these screens.
 */
package com.obrotro.ui.variations;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.obrotro.R;
import com.obrotro.data.DataManager;
import com.obrotro.data.model.language.L;
import com.obrotro.data.model.scan.ScanProcessItem;
import com.obrotro.data.model.settings.SettingsFromDB;
import com.obrotro.data.model.shipment.Shipment;
import com.obrotro.data.scan.CodeItem;
import com.obrotro.data.scan.Scan;
import com.obrotro.data.userdata.KeyValueStorage;
import com.obrotro.tobeextracted.images.PDImages;
import com.obrotro.tobeextracted.images.PDImagesActivity;
import com.obrotro.tobeextracted.images.PDPhotoDocumentation;
import com.obrotro.ui.base.TCActivity;
import com.obrotro.ui.loadingequipment.LoadingEquipmentActivity;
import com.obrotro.ui.navbar.api.NavigationBarButtonHandler;
import com.obrotro.ui.navbar.api.NavigationUnit;
import com.obrotro.ui.scan.UpdatedScanActivity;
import com.obrotro.ui.shipment.ShipmentInformationView;
import com.obrotro.ui.signature.SignatureActivity;
import com.obrotro.ui.utilities.ActionStackHelper;
import com.obrotro.utilities.alert.DatePickerDialogFragment;
import com.obrotro.utilities.alert.TCAlertBuilder;
import com.obrotro.utilities.alert.TCAlertListener;
import com.obrotro.utilities.alert.TimePickerDialogFragment;
import com.obrotro.utilities.date.TCDateHelper;
import com.obrotro.utilities.logging.TCLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

@SuppressWarnings({"unchecked", "rawtypes"})
public class VariationsActivity extends TCActivity implements NavigationBarButtonHandler {

    // Parsed variation entries for this level. reloadVariationsList uses an empty array in its
    // place while this is null.
    public JSONArray variationsObject;
    // Rebuilt on every reload; the previous adapter's selected item is copied into the new one so
    // the next button still sees the user's choice.
    VariationsAdapter adapter;
    NavigationUnit navBar;
    String title;
    String subTitle;
    // Highlighted leaf row, shared by all rows, so a click on another row can reset the previous
    // highlight to white.
    TextView lastTextView;
    /**
     * Title, just like in the first variation screen.
     */
    String superTitle;
    Integer shipment_id;
    private String group_reference;
    // Status from the intent, pushed into Scan in onCreate and passed on to child screens and the
    // scan screen.
    Long statusId = 0L;
    // Used only with status 7: it picks which pickup or delivery entry's children are shown.
    Long filterStatus = 0L;
    // Menu item that opened the first variation screen; handed down to every child level and
    // stored in Scan as the clicked variation.
    private String clickedMenuItem;
    // Decides the next-button path: true opens the scan screen, false finishes from this screen.
    Boolean mustScan = true;
    // Intent flag that is ORed with the selected item's own signature_required flag on the scan
    // path.
    Boolean signatureRequired = false;
    private Shipment shipment;
    // Once set by an image-picker row, setNextButtonEnabled(false) no longer hides the next icon.
    private boolean nextButtonAlwaysEnabled;
    // Refreshed in onResume and on each reload so image-picker rows reflect photos taken in
    // PDImagesActivity.
    boolean isImageInList = false;
    // Request code for the photo screen opened from the ready alert; onActivityResult uses it to
    // show that alert again.
    private static final int REQUEST_PHOTO_FOR_COMPLETION = 4711;
    // Compared with the resolved logistic company id; only this company gets the " / " label
    // filtering.
    private static final int MJL_LOGISTICCOMPANY_ID = 90;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class must run before setContentView and findViewById are used.
        super.onCreate(savedInstanceState);

        setContentView(com.obrotro.R.layout.variations_list);
        // Defaults to an empty string so the isEmpty check for the nav bar title is safe.
        superTitle = getIntent().getStringExtra("superTitle") != null ? getIntent().getStringExtra("superTitle") : "";
        title = getIntent().getStringExtra("title");
        subTitle = getIntent().getStringExtra("subtitle");
        clickedMenuItem = getIntent().getStringExtra("clickedMenuItem");

        // Stored in Scan only when given, so a child screen without this extra keeps the value set
        // by its parent.
        if (clickedMenuItem != null) {
            Scan.getInstance().setClickedVariation(clickedMenuItem);
        }

        // Missing extras default to 0 for both statuses and the shipment id, true for mustScan and
        // false for signatureRequired.
        statusId = getIntent().getLongExtra("statusId", 0);
        filterStatus = getIntent().getLongExtra("filterStatusId", 0);
        shipment_id = getIntent().getIntExtra("shipment_id", 0);
        group_reference = getIntent().getStringExtra("group_reference");
        mustScan = getIntent().getBooleanExtra("mustScan", true);
        signatureRequired = getIntent().getBooleanExtra("signatureRequired", false);

        int shipmentId = getIntent().getIntExtra("shipment_id", 0);
        // First guess for the shipment; the try block below prefers the first shipment already
        // held in Scan's list.
        shipment = DataManager.getInstance().getShipmentById(shipmentId);

        log("shipmentstatus set: " + statusId);
        // Scan gets this level's status before the variation source is chosen, so all later Scan
        // calls see it.
        Scan.getInstance().setStatus(statusId);
        // Source order: an explicit "json" extra (set when a parent row opens a child level), else
        // the "shipment_station" variations for status 18, else the clicked menu item's variations
        // for statuses 4, 6, 7, 33 and 34. Any other case keeps the empty string.
        String json = "";
        if (getIntent().getStringExtra("json") != null) {
            json = getIntent().getStringExtra("json");
        } else if (statusId == 18) {
            json = Scan.getInstance().getVariations("shipment_station")
                    .toString();
        } else if ((statusId == 4 || statusId == 6 || statusId == 7 || statusId == 33 || statusId == 34) && clickedMenuItem != null) {
            json = Scan.getInstance().getVariations(clickedMenuItem)
                    .toString();
        }
        if (json != null) {
            variationsObject = (JSONArray) JSONValue.parse(json);
        }

        navBar = findViewById(com.obrotro.R.id.scan_nav);
        navBar.setButtonHandler(this);
        // Title precedence: superTitle, then title, then the translated "tcl_barrier" key when
        // both are null or empty.
        navBar.setTitle((superTitle == null || superTitle.isEmpty()) ? ((title == null || title.isEmpty()) ? L.get("tcl_barrier") : title) : superTitle);

        navBar.setNextButtonIcon(com.obrotro.R.drawable.ic_next);

        try {
            List<Shipment> shipmentsFromVariations = Scan.getInstance().getShipmentList();

            // A shipment list in Scan means a running variations session; its first entry wins
            // over the id lookup.
            if (shipmentsFromVariations != null && !shipmentsFromVariations.isEmpty()) {
                // Variations session: shipments are in Scan.getInstance() - use the first one
                shipment = shipmentsFromVariations.get(0);
            } else if (shipment == null && shipmentId > 0) {
                // Fallback: direct navigation with single shipment_id parameter
                shipment = DataManager.getInstance().getShipmentById(shipmentId);
            }

            // Without a shipment there is nothing to show, so the screen closes before any view is
            // filled.
            if (shipment == null) {
                finish();
                return;
            }
            ShipmentInformationView siv = findViewById(com.obrotro.R.id.info);

            // A parent-supplied title replaces the shipment's own info text in the header.
            String info = title == null ? shipment.getInfo(true) : title;
            siv.setInfo(info, 20, Color.BLACK);

            // Status 7 shows no special info line; otherwise the breadcrumb from getSubTitle(null)
            // is used when a title was passed, else the shipment's special info.
            if (statusId != 7L) {
                String specialInfo = title != null ? getSubTitle(null) : shipment.getSpecialInfo();
                siv.setSpecialInfo(specialInfo, 16, -14079703);
            }

        } catch (Exception e) {
            // Any exception while filling the header is only printed; the screen stays open with
            // its list.
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set by scanOnReady through ActionStackHelper; each screen that resumes with this flag
        // set closes itself, so the stack unwinds to the main menu.
        if (ActionStackHelper.getInstance().shouldGoBackToMainMenu()) {
            finish();
            return;
        }

        // The same shipment fallback as in onCreate, for a screen that resumes without one.
        if (shipment == null) {
            // Try Scan.getInstance().getShipmentList() first (variations session)
            List<Shipment> shipmentsFromVariations = Scan.getInstance().getShipmentList();
            if (shipmentsFromVariations != null && !shipmentsFromVariations.isEmpty()) {
                shipment = shipmentsFromVariations.get(0);
            } else if (shipment_id != null && shipment_id > 0) {
                shipment = DataManager.getInstance().getShipmentById(shipment_id);
            }
            if (shipment == null) {
                finish();
                return;
            }
        }

        // Read before the rebuild so image-picker rows decide the next-button state from current
        // photos.
        isImageInList = PDPhotoDocumentation.getInstance().isAnyImageInList();

        reloadVariationsList();
    }

    // Keeps the first entry for each id and preserves order, for example ids [3, 5, 3] give [3,
    // 5]. Ids are compared with equals, so the number 3 and the string "3" both stay. HashSet
    // accepts null, so every entry after the first one without an id is dropped. Each element must
    // be a JSONObject or the cast throws.
    public static JSONArray filterDuplicatesById(JSONArray original) {
        JSONArray filtered = new JSONArray();
        Set<Object> uniqueIds = new HashSet<>();

        for (Object element : original) {
            JSONObject object = (JSONObject) element;
            Object id = object.get("id");

            if (!uniqueIds.contains(id)) {
                uniqueIds.add(id);
                filtered.add(object);
            }
        }
        return filtered;
    }

    // Resolves the company id afresh on every call, so each filter pass may read storage and cache
    // again.
    private boolean isMjlLogisticCompany() {
        return resolveLogisticCompanyId() == MJL_LOGISTICCOMPANY_ID;
    }

    // Tries three sources in order: stored value, DataManager cache, then the current shipment's
    // logisticcompany_id. The first non-zero hit is written back to KeyValueStorage so later calls
    // stop at the first step. 0 means unknown, which never matches the company constant.
    private int resolveLogisticCompanyId() {
        int logisticCompanyId = KeyValueStorage.getInstance().getLogisticCompanyId();
        if (logisticCompanyId != 0) {
            return logisticCompanyId;
        }

        logisticCompanyId = DataManager.getInstance().resolveLogisticCompanyIdFromCache();
        if (logisticCompanyId != 0) {
            KeyValueStorage.getInstance().setLogisticCompanyId(logisticCompanyId);
            return logisticCompanyId;
        }

        Shipment cachedShipment = shipment;
        if (cachedShipment != null) {
            Integer resolvedLogisticId = cachedShipment.getInteger("logisticcompany_id");
            if (resolvedLogisticId != null && resolvedLogisticId != 0) {
                KeyValueStorage.getInstance().setLogisticCompanyId(resolvedLogisticId);
                return resolvedLogisticId;
            }
        }

        return 0;
    }

    // For other companies the list comes back unchanged. Otherwise it returns the filtered
    // children of all entries, not the parents, e.g. [A{children:[a1,a2]}, B{children:[b1]}] gives
    // filter([a1,a2]) followed by filter([b1]). The first entry without a children array decides
    // differently: the whole source list is then filtered flat and returned instead. An empty
    // source gives an empty array.
    private JSONArray filterParentCTDIVariations(JSONArray sourceVariations, boolean isCTDIJob) {
        if (!isMjlLogisticCompany()) {
            return sourceVariations;
        }

        // Hol dir die Kinder aller Einträge, falls vorhanden
        JSONArray childrenArray = new JSONArray();
        for (Object obj : sourceVariations) {
            JSONObject item = (JSONObject) obj;
            JSONArray children = (JSONArray) item.get("children");
            if (children == null) {
                // Keine Kinder -> die Liste selbst filtern
                return filterCTDIVariations(sourceVariations, isCTDIJob);
            } else {
                // Wenn Kinder vorhanden, filtere die Kinder-Liste und hänge sie an
                childrenArray.addAll(filterCTDIVariations(children, isCTDIJob));
            }
        }
        return childrenArray;
    }

    /**
     * Splits the variations into those whose label contains " / " and the others.
     * <p>
     * For the given job type the variations without " / " are returned, otherwise those with " / ";
     * if the preferred list is empty, the other one is returned.
     */
    private JSONArray filterCTDIVariations(JSONArray sourceVariations, boolean isCTDIJob) {
        // The same company check as in the parent filter, so a direct call on a child list also
        // returns it unchanged for other companies.
        if (!isMjlLogisticCompany()) {
            return sourceVariations;
        }

        JSONArray normalArray = new JSONArray();
        JSONArray ctdiArray = new JSONArray();

        for (Object obj : sourceVariations) {
            JSONObject item = (JSONObject) obj;
            String label = (String) item.get("label");
            // Entries without a label end up in neither list and so disappear from the result.
            if (label == null) continue;

            if (label.contains(" / ")) {
                ctdiArray.add(item);
            } else {
                normalArray.add(item);
            }
        }

        // Example with labels ["Box", "Box / Pallet"]: a CTDI job gets ["Box"], any other job gets
        // ["Box / Pallet"]; a list holding only one kind is returned whole either way.
        if (isCTDIJob) {
            return normalArray.isEmpty() ? ctdiArray : normalArray;
        } else {
            return !ctdiArray.isEmpty() ? ctdiArray : normalArray;
        }
    }


    @SuppressWarnings("deprecation")
    private void reloadVariationsList() {
        // onResume has already tried to find a shipment; if there still is none the screen closes,
        // because isCTDIJob below needs one.
        if (shipment == null) {
            finish();
            return;
        }
        isImageInList = PDPhotoDocumentation.getInstance().isAnyImageInList();
        ListView listview = findViewById(com.obrotro.R.id.list);
        boolean shipmentIsCTDI = shipment.isCTDIJob();

        JSONArray jsonArray = variationsObject;

        if (jsonArray == null) {
            jsonArray = new JSONArray();
        }
        // Duplicates are removed before the company filter, so a child list taken from a duplicate
        // parent never appears twice.
        JSONArray filtered = filterDuplicatesById(jsonArray);
        JSONArray result = filterParentCTDIVariations(filtered, shipmentIsCTDI);
        // Read before the adapter is replaced, so a reload (for example after photos are reset)
        // keeps the current choice.
        JSONObject selectedItem = null;
        if (adapter != null && adapter.selectedItemJSON != null) {
            selectedItem = adapter.selectedItemJSON;
        }

        // status 7 with a filter status: show the children of the matching pickup/delivery entry
        if (statusId == 7L && filterStatus > 0L) {
            // Scans the de-duplicated parents, not the company-filtered result, because that
            // result may already consist of children. Each entry needs a variation_type, or
            // toString throws.
            for (int i = 0; filtered.size() > i; i++) {
                JSONObject itemJSON = (JSONObject) filtered.get(i);
                String type = itemJSON.get("variation_type").toString();
                JSONArray jsonChildren = (JSONArray) itemJSON.get("children");
                if (jsonChildren != null) {
                    jsonChildren = filterCTDIVariations(jsonChildren, shipmentIsCTDI);
                }
                if ((type.equals("listitem")) && (jsonChildren != null)) {

                    String label = itemJSON.get("label").toString();
                    // "tcl_fetch" and "tcl_headline_pickup" match filter status 4, "tcl_deliver"
                    // and "tcl_headline_delivery" match 6. The first match's filtered children
                    // replace the result; with no match the result from the company filter stays.
                    if ((label.equals("tcl_fetch") && filterStatus == 4) || (label.equals("tcl_deliver") && filterStatus == 6) ||
                            (label.equals("tcl_headline_pickup") && filterStatus == 4) || (label.equals("tcl_headline_delivery") && filterStatus == 6)) {
                        result = jsonChildren;
                        break;
                    }
                }
            }
        }

        // A fresh adapter per reload; getView builds every row from scratch, so no state from old
        // rows survives except the copied selection.
        adapter = new VariationsAdapter(VariationsActivity.this, R.layout.variation_list_item, result);
        if (selectedItem != null) {
            adapter.selectedItemJSON = selectedItem;
        }
        listview.setAdapter(adapter);
    }

    // Builds the breadcrumb for a child level. With labelText null it returns subTitle, or null
    // when title equals subTitle. A label equal to title gives null, no subTitle gives the label
    // alone, and otherwise the two are joined, e.g. subTitle "Pickup" and label "Damaged" give
    // "Pickup Damaged".
    String getSubTitle(String labelText) {
        if ((labelText == null && title != null) && title.equals(subTitle)) {
            return null;
        }
        if (labelText != null) {

            if (labelText.equals(title)) {
                return null;
            }
            if (subTitle == null) {
                return labelText;
            }
            return subTitle + " " + labelText;
        }

        return subTitle;
    }

    @Override
    public void navigationBarBackButtonClicked() {
        finish();
    }

    @Override
    public void navigationBarExtraButtonClicked() {

    }

    // Records the row both as the adapter's selection, which the next button reads for its flags,
    // and as Scan's variation input by id; the item must carry an id or toString throws.
    private void setVariationToScan(JSONObject selectedItem) {
        adapter.selectedItemJSON = selectedItem;
        Scan.getInstance().setVariationInput(selectedItem.get("id").toString());
        log("setVariation " + selectedItem.get("id").toString());

    }

    // Row factory for one level. JSONArray is a List, so it backs the ArrayAdapter directly. It
    // also holds the picker state shared by all date and time rows.
    public class VariationsAdapter extends ArrayAdapter<JSONObject> implements ListAdapter {
        int resource;
        /**
         * Set by setVariationToScan on row clicks and text input; navigationBarNextButtonClicked
         * reads its flags, and onActivityResult requires it before showing the ready alert again.
         */
        JSONObject selectedItemJSON;
        /**
         * Target for the date and time handlers; set when a picker opens, so the result is written
         * to the field that opened it.
         */
        EditText currentEditText;


        public VariationsAdapter(Context context, int resource, JSONArray objects) {
            super(context, resource, objects);

            this.resource = resource;
        }

        /**
         * Shared by every date and time row; binding such a row resets them to the current date
         * and time, and the handlers overwrite them with the picked values.
         */
        int mDay;
        int mMonth;
        int mYear;
        int mHour;
        int mMinute;
        /**
         * Keep one dialog per kind open while focus and touch both fire; the matching handler
         * clears the flag when the picker reports back.
         */
        private boolean datePickerPresented = false;
        private boolean timePickerPresented = false;

        HashMap<String, String[]> input = new HashMap();


        public HashMap<String, String[]> getInput() {
            return input;
        }

        public JSONObject getSelectedItemJSON() {
            return selectedItemJSON;
        }

        @android.annotation.SuppressLint("ClickableViewAccessibility")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            JSONObject jsonItem = getItem(position);
            // eine View inflaten, welche die richtigen Items enthält und diese dann je nach Typ füllen
            LinearLayout itemView = new LinearLayout(getContext());
            LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi.inflate(this.resource, itemView, true);
            log("jsonItem " + jsonItem);

            // Every item must have a variation_type; a missing one makes toString throw while the
            // row is built.
            String type = jsonItem.get("variation_type").toString();
            TCLogger.logd(this, "type: " + type);
            /**
             * Die Felder textview, image und edittext sind standardmäßig auf unsichtbar gesetzt und werden nach und nach eingeblendet, je
             * nachdem, welche Inhalte im Layout sichtbar gefordert sind.
             */
            EditText editText = itemView.findViewById(R.id.edit_text);
            // Attached to every row's field, but only the edittext, date and time rows make it
            // visible. Each change selects this row, stores the text in Scan and shows the next
            // icon only for non-empty text, unless an image row has already set
            // nextButtonAlwaysEnabled.
            editText.addTextChangedListener(new TextWatcher() {
                @SuppressWarnings("deprecation")
                @Override
                public void afterTextChanged(Editable s) {
                    setVariationToScan(jsonItem);
                    TCLogger.logd(VariationsActivity.this, "TextInput:" + editText.getText().toString());
                    String input = editText.getText().toString();
                    addVariationTextToScan(input);
                    if (input.isEmpty()) {
                        navBar.setNextButtonTitle(L.get("tcl_next"));
                        navBar.setNextButtonIcon(null);
                        setNextButtonEnabled(false);
                    } else {
                        navBar.setNextButtonTitle(L.get("tcl_next"));
                        navBar.setNextButtonIcon(R.drawable.ic_next);
                        setNextButtonEnabled(true);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count,
                                              int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start,
                                          int before, int count) {
                }
            });
            editText.setFocusableInTouchMode(true);
            editText.setFocusable(true);
            /**
             * Jeweilige Behandlungen der Klicks nach items
             */
            if (type.equals("listitem")) {
                handleListItemClicked(itemView, jsonItem);

            }
            if (type.equals("textview")) {
                handleTextViewItemClicked(itemView, jsonItem);

            }
            if (type.equals("imagepicker")) {
                handleImagePickerItemClicked(itemView, jsonItem);
            }
            if (type.equals("datepicker")) {
                handleDatePickerItemClicked(itemView, jsonItem, editText);
            }
            if (type.equals("timepicker")) {
                handleTimePickerItemClicked(itemView, jsonItem, editText);
            }
            if (type.equals("edittext")) {
                handleEditTextItemClicked(itemView, jsonItem, editText);
            }
            return itemView;
        }

        /**
         * Only shows the label and the field; typed text reaches Scan through the watcher attached
         * in getView.
         */
        private void handleEditTextItemClicked(LinearLayout itemView, JSONObject item,
                                               EditText editText) {
            setAndShowLabelView(itemView, item);
            editText.setVisibility(View.VISIBLE);
            editText.setFocusableInTouchMode(true);
        }

        private void handleListItemClicked(LinearLayout itemView, JSONObject item) {

            TextView textView = itemView.findViewById(R.id.text_view);
            textView.setVisibility(View.VISIBLE);
            String labelText = item.get("label").toString();
            // labels prefixed with "tcl_" are translation keys
            textView.setText(labelText.startsWith("tcl_") ? L.get(labelText) : labelText);
            TCLogger.logd(this, "text added: " + textView.getText());
            //if children given, show child repeated activity
            JSONArray jsonChildren = (JSONArray) item.get("children");

            // Resets the previous leaf highlight, then selects this row before the screen either
            // descends or moves on.
            itemView.setOnClickListener(view -> {
                if (lastTextView != null) {
                    lastTextView.setBackgroundResource(R.color.white);
                }
                setVariationToScan(item);
                //call child activity
                if (jsonChildren != null) {
                    // Opens the same screen one level deeper with the children as its json,
                    // passing on titles, status, shipment id, mustScan and the group reference.
                    Intent intent = new Intent(getContext(), VariationsActivity.class);
                    intent.putExtra("json", jsonChildren.toString());
                    if (superTitle != null) intent.putExtra("superTitle", superTitle);
                    if (clickedMenuItem != null)
                        intent.putExtra("clickedMenuItem", clickedMenuItem);
                    // The item must carry signature_required, loading_equipment_required and
                    // auto_scan as integers, or the click throws before the child screen opens.
                    int signature_required = Integer.parseInt(item.get("signature_required").toString());
                    int loading_equipment_required = Integer.parseInt(item.get("loading_equipment_required").toString());
                    int auto_scan_item = Integer.parseInt(item.get("auto_scan").toString());
                    log("auto_scan_item " + auto_scan_item);
                    // The top-level label becomes the title for all deeper levels; the subtitle
                    // grows by one label per level through getSubTitle.
                    intent.putExtra("title", title == null ? item.get("label").toString() : title);
                    intent.putExtra("subtitle", getSubTitle(item.get("label").toString()));
                    intent.putExtra("signatureRequired", signature_required == 1);
                    intent.putExtra("loadingEquipmentRequired", loading_equipment_required == 1);
                    intent.putExtra("autoScan", auto_scan_item == 1);
                    intent.putExtra("statusId", statusId);
                    intent.putExtra("shipment_id", shipment_id);
                    intent.putExtra("mustScan", mustScan);
                    if (group_reference != null)
                        intent.putExtra("group_reference", group_reference);
                    startActivity(intent);
                } else {
                    // A leaf entry is highlighted and then advances straight to the next step once
                    // the variation switch is accepted. Its shown text becomes the status text.
                    String currentTextInputString = textView.getText().toString();
                    //set background color for selected view
                    textView.setBackgroundResource(R.color.light_grey);
                    lastTextView = textView;

                    // The shown text, which may be translated, is compared with Scan's status
                    // text; the next-button action only runs once handleVariationSwitch has
                    // accepted the change.
                    handleVariationSwitch(currentTextInputString, () -> {
                        navigationBarNextButtonClicked();
                    });
                }
            });
        }

        /**
         * A plain, untranslated label without a click handler.
         */
        private void handleTextViewItemClicked(LinearLayout itemView, JSONObject item) {
            TextView textView = itemView.findViewById(R.id.text_view);
            textView.setVisibility(View.VISIBLE);
            textView.setText(item.get("label").toString());
        }

        @android.annotation.SuppressLint("ClickableViewAccessibility")
        private void handleImagePickerItemClicked(LinearLayout itemView, JSONObject item) {
            LinearLayout imageInputLayout = itemView.findViewById(R.id.images_preview);
            imageInputLayout.setVisibility(View.VISIBLE);

            TextView imageLabelTextView = itemView.findViewById(R.id.images_preview_text_view);
            imageLabelTextView.setText(item.get("label").toString());

            // Any photo in any list enables the next button; the label is also highlighted when
            // this row's id is the current image key.
            if (isImageInList) {
                nextButtonAlwaysEnabled = true;
                setNextButtonEnabled(true);
                if (PDPhotoDocumentation.getInstance().getCurrentImageKey().equals(item.get("id").toString())) {
                    imageLabelTextView.setBackgroundResource(R.color.light_grey);
                }
            } else {

                nextButtonAlwaysEnabled = false;
                setNextButtonEnabled(false);
            }

            // Photos for this row only; having at least one also sets nextButtonAlwaysEnabled and
            // shows the thumbnail row.
            PDImages imagesForItem = PDPhotoDocumentation.getInstance().getImagesForId(item.get("id").toString());

            LinearLayout imageViewRow = imageInputLayout.findViewById(R.id.image_view_row);
            if (imagesForItem.getImages().size() > 0) {
                nextButtonAlwaysEnabled = true;
                setNextButtonEnabled(true);
                imageViewRow.setVisibility(View.VISIBLE);
            } else {
                imageViewRow.setVisibility(View.GONE);
            }
            ImageView imagesParts[] = {imageInputLayout.findViewById(R.id.image_view_1),
                    imageInputLayout.findViewById(R.id.image_view_2),
                    imageInputLayout.findViewById(R.id.image_view_3)};

            TextView imagesSubTexts[] = {imageInputLayout.findViewById(R.id.image_view_1_sub_text),
                    imageInputLayout.findViewById(R.id.image_view_2_sub_text),
                    imageInputLayout.findViewById(R.id.image_view_3_sub_text)};

            // Three fixed thumbnail slots; a null thumbnail leaves that image view as inflated,
            // while the sub text is always set.
            for (int i = 0; i < 3; i++) {
                ImageView imageView = imagesParts[i];
                TextView imageSubText = imagesSubTexts[i];

                Bitmap thumbnail = imagesForItem.getThumbnail(i);
                if (thumbnail != null) {
                    imageView.setImageBitmap(thumbnail);
                }
                imageSubText.setText(imagesForItem.getSubText(i));
            }

            // reset images on long click; the long click is consumed, so no click follows
            itemView.setOnLongClickListener(v -> {
                // Choosing the first button resets all photo documentation, not just this row's,
                // and reloads the list so every image row is drawn again.
                TCAlertBuilder.create(getContext(), "Zurücksetzen?", new String[]{"Ja", "Nein"}, new TCAlertListener() {
                            @Override
                            public void onClick(int whichButton) {
                                if (whichButton == 0) {
                                    PDPhotoDocumentation.getInstance().reset();
                                    reloadVariationsList();
                                }
                            }
                        }
                ).show();

                return true;
            });

            itemView.setOnClickListener(view -> {
                // The row's raw label becomes the status text; when images exist and the label
                // differs, handleVariationSwitch may first ask to delete them.
                String currentTextInputString = item.get("label").toString();
                handleVariationSwitch(currentTextInputString, () -> {
                    nextButtonAlwaysEnabled = true;
                    setNextButtonEnabled(true);
                    Intent intent = new Intent(VariationsActivity.this, PDImagesActivity.class);
                    intent.putExtra("variations_id", item.get("id").toString());
                    intent.putExtra("variations_main_menu_item", clickedMenuItem);
                    // Scan gets the menu item and the row's id before PDImagesActivity starts, so
                    // the photo screen works on this variation.
                    Scan.getInstance().setClickedVariation(clickedMenuItem);
                    setVariationToScan(item);
                    startActivity(intent);
                });

            });

        }


        private void handleDatePickerItemClicked(LinearLayout itemView, JSONObject item, EditText editText) {
            // Set label view
            setAndShowLabelView(itemView, item);
            // Setup EditText
            editText.setVisibility(View.VISIBLE);
            editText.setFocusableInTouchMode(true);

            // The picker opens on today's date unless a previous pick has changed the shared
            // fields.
            Calendar myCalendar = Calendar.getInstance();
            Long timeStamp = myCalendar.getTime().getTime() + 18000000L + 60000L;
            mYear = myCalendar.get(Calendar.YEAR);
            mMonth = myCalendar.get(Calendar.MONTH);
            mDay = myCalendar.get(Calendar.DAY_OF_MONTH);

            editText.setOnFocusChangeListener((view, hasFocus) -> {
                // Focus and touch can both fire for one tap, so the flag keeps a second date
                // dialog from opening. dateHandler clears it when the picker closes. Losing the
                // focus opens nothing.
                if (hasFocus && !datePickerPresented) {
                    datePickerPresented = true;
                    openDateDialog();
                    currentEditText = editText;
                }
            });
            // Returns false so the field still handles the touch itself; the shared flag stops the
            // focus listener from opening a second dialog for the same tap.
            editText.setOnTouchListener((view, event) -> {
                if (!datePickerPresented) {
                    datePickerPresented = true;
                    openDateDialog();
                    currentEditText = editText;
                }
                return false;
            });
        }

        private void handleTimePickerItemClicked(LinearLayout itemView, JSONObject item, EditText editText) {
            // Set label view
            setAndShowLabelView(itemView, item);
            // Setup EditText
            editText.setVisibility(View.VISIBLE);
            editText.setFocusableInTouchMode(true);
            Calendar myCalendar = Calendar.getInstance();
            // The 12-hour value is only logged; the picker starts from HOUR_OF_DAY below.
            int hour = myCalendar.get(Calendar.HOUR);
            TCLogger.logd(this, "hour: " + hour);

            // The date fields are reset as well, because timeHandler builds its Calendar from the
            // date and the picked time together.
            mYear = myCalendar.get(Calendar.YEAR);
            mMonth = myCalendar.get(Calendar.MONTH);
            mDay = myCalendar.get(Calendar.DAY_OF_MONTH);
            mHour = myCalendar.get(Calendar.HOUR_OF_DAY);
            mMinute = myCalendar.get(Calendar.MINUTE);

            editText.setOnFocusChangeListener((view, hasFocus) -> {
                // Same guard as for the date picker; timeHandler clears it when the picker closes.
                if (hasFocus && !timePickerPresented) {
                    timePickerPresented = true;
                    openTimeDialog();
                    currentEditText = editText;
                }
            });
            editText.setOnTouchListener((view, event) -> {
                if (!timePickerPresented) {
                    timePickerPresented = true;
                    openTimeDialog();
                    currentEditText = editText;
                }
                return false;
            });
        }

        /**
         * Example: status text "Box" and a tap on "Pallet" while photos exist shows a delete
         * prompt. Only choosing delete stores the new text, clears all photos and runs the action;
         * dismissing the prompt changes nothing. With no photos, the same text, or no status text
         * yet, the text is stored and the action runs at once.
         */
        private void handleVariationSwitch(String currentTextInputString, Runnable runnable) {
            boolean isImageInListLocal = PDPhotoDocumentation.getInstance().isAnyImageInList();
            if (Scan.getInstance().getStatusText() != null && !Scan.getInstance().getStatusText().equals(currentTextInputString)) {
                if (isImageInListLocal) {
                    ArrayList<String> options = new ArrayList<>();
                    options.add(getString(R.string.delete));
                    showAlert(getString(R.string.image_existing), options, position -> {
                        if (options.get(position).equals(getString(R.string.delete))) {
                            Scan.getInstance().setStatusText(currentTextInputString);
                            PDPhotoDocumentation.getInstance().reset();
                            runnable.run();
                        }
                    });
                } else {
                    Scan.getInstance().setStatusText(currentTextInputString);
                    runnable.run();
                }
            } else {
                Scan.getInstance().setStatusText(currentTextInputString);
                runnable.run();
            }
        }

        /**
         * The deprecated no-argument Handler binds to the looper of the thread that builds the
         * adapter, so picker results arrive there.
         */
        Handler dateHandler = new Handler() {
            public void handleMessage(Message msg) {
                // Cleared on a picked date and on a cancelled picker alike.
                datePickerPresented = false;
                // A cancelled picker only clears the flag and leaves the field unchanged.
                if (msg.what == DatePickerDialogFragment.CANCELED) return;
                Bundle b = msg.getData();
                mDay = b.getInt("set_day");
                mMonth = b.getInt("set_month");
                mYear = b.getInt("set_year");
                Calendar c = Calendar.getInstance();
                // The Calendar month stays zero-based as delivered by the picker; the date is
                // formatted through TCDateHelper.
                c.set(mYear, mMonth, mDay, 0, 1);
                currentEditText.setText(TCDateHelper.getDateString(c.getTime()));
            }
        };

        Handler timeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Cleared before the cancel check, as in dateHandler, so the next touch can open
                // the picker again.
                timePickerPresented = false;
                if (msg.what == DatePickerDialogFragment.CANCELED) return;
                Bundle b = msg.getData();
                mMinute = b.getInt("set_minute");
                mHour = b.getInt("set_hour");
                Calendar c = Calendar.getInstance();
                // Joins the stored date with the picked hour and minute; only the short time
                // string is written to the field.
                c.set(mYear, mMonth, mDay, mHour, mMinute);
                currentEditText.setText(TCDateHelper.getShortTimeString(c.getTime()));
            }
        };

        /**
         * Unlike list items, this label is shown as given and is not looked up as a "tcl_"
         * translation key.
         */
        private void setAndShowLabelView(LinearLayout itemView, JSONObject item) {
            String labelText = item.get("label").toString();
            TextView textView = itemView.findViewById(R.id.text_view);
            textView.setVisibility(View.VISIBLE);
            textView.setText(labelText);

        }


        /**
         * All five shared fields are passed as starting values; the fragment reports through
         * dateHandler and is added by tag without a back-stack entry.
         */
        public void openDateDialog() {
            Bundle args = new Bundle();
            args.putInt("set_day", mDay);
            args.putInt("set_month", mMonth);
            args.putInt("set_year", mYear);
            args.putInt("set_hour", mHour);
            args.putInt("set_minute", mMinute);
            DatePickerDialogFragment dateFragment = new DatePickerDialogFragment(dateHandler);
            dateFragment.setArguments(args);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(dateFragment, "date_picker");
            transaction.commit();
        }

        /**
         * Only hour and minute are passed; the result comes back through timeHandler.
         */
        public void openTimeDialog() {
            Bundle args = new Bundle();
            args.putInt("set_hour", mHour);
            args.putInt("set_minute", mMinute);

            TimePickerDialogFragment timeFragment = new TimePickerDialogFragment(timeHandler);
            timeFragment.setArguments(args);

            timeFragment.setArguments(args);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(timeFragment, "time_picker");

            transaction.commit();
        }
    }


    // Every text change is forwarded, so Scan ends up holding the field's latest content.
    private void addVariationTextToScan(String edittextinput) {
        Scan.getInstance().addVariationTextInput(edittextinput);
    }

    @Override
    public void navigationBarNextButtonClicked() {
        log("sipment_id & mustScan :" + shipment_id + " " + mustScan);
        // When database setting 44 is not 1, the scan screen and the flag checks are skipped: Scan
        // gets the status and group reference and the ready alert opens right away.
        if (SettingsFromDB.get(44) != 1) {
            log("Setting 44 != 1: Skipping UpdatedScanActivity, finishing process directly");
            Scan.getInstance().setStatus(statusId);
            Scan.getInstance().setGroupReference(group_reference);
            showReadyAlert();
            return;
        }
        boolean loadingEquipmentRequired = false;
        boolean signatureRequired = false;
        // Both flags come from the selected row. If there is no selection or a flag is missing,
        // the exception is printed and the flag that has not been set yet stays false.
        try {
            loadingEquipmentRequired = Integer.parseInt(adapter.getSelectedItemJSON().get("loading_equipment_required").toString()) == 1;
            signatureRequired = Integer.parseInt(adapter.getSelectedItemJSON().get("signature_required").toString()) == 1 || this.signatureRequired;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mustScan) {
            //ready and and start new scanActivity
            Scan.getInstance().setRememberScanItems(true);
            Intent intent = new Intent(getApplicationContext(), UpdatedScanActivity.class);
            log("shipmentstatus: " + statusId);
            int auto_scan_item = 0;
            // auto_scan defaults to 0 when no row is selected or the flag cannot be parsed.
            try {
                auto_scan_item = Integer.parseInt(adapter.selectedItemJSON.get("auto_scan").toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The status is sent under both "statusId" and "STATUS_ID".
            intent.putExtra("statusId", this.statusId);
            intent.putExtra("STATUS_ID", this.statusId);
            intent.putExtra("shipment_id", shipment_id);
            intent.putExtra("group_reference", group_reference);
            intent.putExtra("mustScan", mustScan);
            intent.putExtra("signatureRequired", signatureRequired);
            intent.putExtra("loadingEquipmentRequired", loadingEquipmentRequired);
            intent.putExtra("autoScan", auto_scan_item == 1);
            intent.putExtra("backButtonTitle", title);
            intent.putExtra("title", title);
            intent.putExtra("variations_id", Scan.getInstance().getVariationId());
            intent.putExtra("variations_main_menu_item", clickedMenuItem);
            Scan.getInstance().setClickedVariation(clickedMenuItem);
            startActivity(intent);
        } else { // no scan (and variations display)
            // Loads the group's shipments and barcodes into Scan before any finishing path runs.
            getShipmentsFromDataManger();
            if (loadingEquipmentRequired) {
                Intent intent = new Intent(this, LoadingEquipmentActivity.class);
                intent.putExtra("shipment_id", shipment_id);
                intent.putExtra("STATUS_ID", statusId);
                startActivity(intent);
            } else {

                ArrayList<String> options = new ArrayList<>();
                options.add(getString(com.obrotro.R.string.submit));
                // The signature option is left out when database setting 15 is 1.
                if (SettingsFromDB.get(15) != 1) {
                    options.add(L.get("tcl_signature_add"));
                }
                options.add(L.get("tcl_add_foto"));
                options.add(L.get("tcl_reject"));
                log("scanstatus: " + (Scan.getInstance().getStatus()).toString());

                // Choices are matched by their text, not their position, so the optional signature
                // entry does not shift the other options.
                showAlert(L.get("tcl_choice"), options, position -> {
                    if (options.get(position).equals(getString(com.obrotro.R.string.submit))) {

                        scanOnReady();
                    } else if (options.get(position).equals(L.get("tcl_signature_add"))) {
                        Intent intent = new Intent(getApplicationContext(), SignatureActivity.class);
                        intent.putExtra("addToNextViewStack", false);
                        startActivity(intent);

                    } else if (options.get(position).equals(L.get("tcl_add_foto"))) {
                        Intent intent = new Intent(getApplicationContext(), PDImagesActivity.class);
                        intent.putExtra("variations_id", "VARIATIONS_ID_PLACEHOLDER");
                        startActivity(intent);
                    } else if (options.get(position).equals(L.get("tcl_reject"))) {
                        rejectAlert();
                    }
                });
            }
        }
    }

    // Clears Scan's shipment list and fills it with the alternative jobs sharing this group
    // reference; a null group reference matches none. Each shipment's barcode label is used, or
    // its track code when the label is empty. A null job list (for example when offline) leaves
    // Scan empty.
    private void getShipmentsFromDataManger() {
        List<CodeItem> barcodes = new ArrayList<>();
        Scan.getInstance().clearShipmentList();
        List<Shipment> alternativeJobs = DataManager.getInstance().getAlternativeJobs();
        if (alternativeJobs == null) {
            log("addShipmentsFromDataMangerToScanByGroupReference: alternativeJobs is null (offline?)");
            return;
        }
        for (Shipment shipment : alternativeJobs) {
            if (!shipment.getGroupReference().equals(group_reference)) {
                continue;
            }
            String barcode = shipment.getBarcodeLabel();
            if (barcode.length() <= 0) {
                barcode = shipment.getTrackCode();
            }
            ScanProcessItem scanProcessItem = new ScanProcessItem(barcode);
            scanProcessItem.setSuccess(true);
            scanProcessItem.setActuallyScanned(true);
            Scan.getInstance().addShipment(shipment);
            barcodes.add(new CodeItem(barcode));
            Scan.getInstance().setBarcodes(barcodes);
        }
    }


    // For status 7 with a group reference, every grouped shipment with a barcode label is set to
    // status 7 in the database first; shipments without a label are skipped. The shipment's own
    // group reference then goes to Scan, readyWrapper completes the process and the main-menu flag
    // makes resuming screens close.
    public void scanOnReady() {
        // for status 7, set all shipments of the group reference to status 7 in the DB
        if (statusId != null && statusId == 7L && group_reference != null && !group_reference.isEmpty()) {
            List<Shipment> groupedShipments = DataManager.getInstance().getShipmentsByGroupReference(group_reference);
            for (Shipment shipmentItem : groupedShipments) {
                String barcodeLabel = shipmentItem.getBarcodeLabel();
                if (barcodeLabel == null || barcodeLabel.isEmpty()) {
                    continue;
                }
                DataManager.getInstance().updateShipmentInDBByBarcode(barcodeLabel, 7L);
            }
        }
        Scan.getInstance().setGroupReference(shipment.getGroupReference());
        Scan.getInstance().readyWrapper();
        ActionStackHelper.getInstance().goBackToMainMenu();
        finish();
    }

    @Override
    protected void readyOnDone() {
        scanOnReady();
    }

    @Override
    protected void showReadyAlert(boolean showTimeOption) {

        final ArrayList<String> mList = new ArrayList<>();
        final String mFinishActionText = resolveFinishActionText();
        mList.add(mFinishActionText);

        boolean useSendTimeToogle = KeyValueStorage.getInstance().getSwitchTimeToogle();
        if (useSendTimeToogle) {
            mList.add(L.get("tcl_statustime"));
        }
        // Signature
        if (SettingsFromDB.get(15) != 1) {
            mList.add(L.get("tcl_signature_add"));
        }
        // Image-DocScan

        mList.add(L.get("tcl_add_foto"));
        mList.add(L.get("tcl_reject"));

        showAlert(L.get("tcl_choice"), mList, position -> {
            // As in the next-button dialog, the choice is dispatched by its text, so optional
            // entries can be left out without breaking the mapping.
            if (mList.get(position).equals(mFinishActionText)) {
                scanOnReady();
            } else if (mList.get(position).equals(L.get("tcl_statustime"))) {
                showDatePicker();
            } else if (mList.get(position).equals(L.get("tcl_signature_add"))) {
                startActivity(new Intent(getApplicationContext(), SignatureActivity.class));
            } else if (mList.get(position).equals(L.get("tcl_add_foto"))) {
                Intent intent = new Intent(getApplicationContext(), PDImagesActivity.class);
                intent.putExtra("variations_id", Scan.getInstance().getVariationId());
                intent.putExtra("variations_main_menu_item", Scan.getInstance().getClickedVariation());
                // Started for a result so onActivityResult can show this dialog again once photos
                // exist.
                startActivityForResult(intent, REQUEST_PHOTO_FOR_COMPLETION);
            } else if (mList.get(position).equals(L.get("tcl_reject"))) {
                rejectAlert();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PHOTO_FOR_COMPLETION) {
            boolean isAnyImageInList = PDPhotoDocumentation.getInstance().isAnyImageInList();
            if (isAnyImageInList && adapter != null && adapter.getSelectedItemJSON() != null) {
                showReadyAlert();
            }
        }

    }

    // Only switches the next icon; the button's click handler is not changed. Example: with
    // nextButtonAlwaysEnabled true, a call with false keeps the icon.
    private void setNextButtonEnabled(boolean enabled) {
        if (nextButtonAlwaysEnabled || enabled) {
            navBar.setNextButtonIcon(R.drawable.ic_next);
        } else if (!enabled) {
            navBar.setNextButtonIcon(null);
        }
    }
}
