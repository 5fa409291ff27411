/*
 * Wraps one shipment record, held as a DynamicObject filled from a JSON object, a JSON string or a
 * database cursor, and reads its fields by key through typed getters. Most display logic turns on
 * the isPickedUp flag: when it is "1" the recipient side and the delivery appointment are used,
 * otherwise the sender side and the pickup appointment. Several methods build HTML fragments with
 * <br> and <strong> tags from those getters and from labels fetched through L.get. The annotations
 * field holds a JSON array whose first object drives the job-type checks, and the barcode count is
 * fetched from DataManager once and then cached in the count field.
 */
package com.obrotro.data.model.shipment;

import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;
import com.obrotro.data.DataManager;
import com.obrotro.data.database.dynamic.DynamicObject;
import com.obrotro.data.model.TCModel;
import com.obrotro.data.model.address.TCAddress;
import com.obrotro.data.model.language.L;
import com.obrotro.data.model.shipmentvars.ShipmentVars;
import com.obrotro.data.payment.PaymentOnDelivery;
import com.obrotro.data.scan.CodeItem;
import com.obrotro.data.scan.Scan;
import com.obrotro.data.utilities.json.JSONHelper;
import com.obrotro.utilities.date.TCDateHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Shipment extends TCModel implements Serializable {

    /**
     * Cached barcode count, where 0 means not loaded yet; getCount and getCountString fill it from
     * DataManager, so a shipment whose real count is 0 queries again on every call.
     */
    int count = 0;
    private ShipmentForForm shipmentForForm;

    /**
     * Always returns a new Shipment whose data provider is created from the given object; nothing
     * is checked, so a null object goes straight to DynamicObject.create.
     */
    public static Shipment shipmentfromJsonObject(JSONObject object) {
        Shipment shipment = new Shipment();
        DynamicObject dataProvider = new DynamicObject();
        dataProvider.create(object);
        shipment.setDataProvider(dataProvider);
        return shipment;
    }


    /**
     * A null array yields an empty list rather than null. Each element is cast to JSONObject, so
     * an element of any other type throws ClassCastException and aborts the whole conversion.
     */
    public static List<Shipment> shipmentsFromJsonArray(JSONArray array) {
        List<Shipment> shipmentList = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                Shipment shipment = Shipment.shipmentfromJsonObject((JSONObject) array.get(i));
                if (shipment != null) {
                    shipmentList.add(shipment);
                }
            }
        }
        return shipmentList;
    }

    /**
     * Turns the cursor's current row into a JSON string through JSONHelper and then applies the
     * same emptiness rules as fromJsonString, so a blank row gives null.
     */
    public static Shipment fromCursor(Cursor cursor) {
        return Shipment.fromJsonString(JSONHelper.jsonfromCursor(cursor));
    }


    public static Shipment fromJsonString(String json) {
        // Rejects null, empty, "{}", "[]" and any string shorter than 5 characters by returning
        // null, so callers must handle null. For example "[{}]" has length 4 and is rejected,
        // while "{\"a\":1}" passes on to parsing.
        if (json == null || json.isEmpty() || json.equals("{}") || json.equals("[]") || json.length() < 5) {
            return null;
        } else {
            Shipment shipment = new Shipment();
            DynamicObject dataProvider = new DynamicObject();
            dataProvider.parse(json);
            shipment.setDataProvider(dataProvider);
            return shipment;
        }
    }

    /**
     * Builds the HTML block for every variable listed by ShipmentVars in list order, putting <br>
     * after each part that is not empty. All sender_ and recipient_ variables together produce the
     * full address block once, at the position of the first of them. For example, with the list
     * [sender_name, content, recipient_city] the result is the address block followed by the
     * content value.
     */
    public String getDynamicShipmentVars() {
        //get all possible dynamic shipmentvars
        ArrayList varList = ShipmentVars.getInstance().getValues();
        String result = new String();
        Boolean address = false;
        for (int i = 0; i < varList.size(); i++) {
            String resultPart = new String();
            //get the values
            if (varList.get(i).toString().startsWith("sender_") || varList.get(i).toString().startsWith("recipient_")) {
                //get the address
                if (address != false) {
                    //already added
                    continue;
                }
                resultPart = getCustomWellformatedAddress();
                address = true;
            } else {
                //get it by value
                resultPart = getCustomValue(varList.get(i).toString());
            }
            if (resultPart.length() != 0) {
                result = result + resultPart + "<br>";
            }
        }
        return result;
    }

    /**
     * Annotations are stored as the text of a JSON array, and only its first element is used as
     * the object. An empty string gives an empty object. Malformed text, or an empty array "[]"
     * (get(0) fails), raises JSONException, which is rethrown unchecked, so callers are not
     * shielded from bad data.
     */
    public org.json.JSONObject getAnnotations() {
        try {
            String annotations = getStringRaw("annotations");

            if (annotations.isEmpty()) {
                return new org.json.JSONObject();
            } else {
                org.json.JSONArray annotationArray = new org.json.JSONArray(annotations);
                return (org.json.JSONObject) annotationArray.get(0);
            }

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * True only when the first annotation object has kundennummer equal to the string "27010". A
     * missing key reads as "" and gives false, and unparsable annotations throw a RuntimeException
     * just as in getAnnotations.
     */
    public boolean isCTDIJob(){
        try {
            String annotations = getStringRaw("annotations");

            if (annotations == null || annotations.isEmpty()) {
                return false;
            }

            org.json.JSONArray annotationArray = new org.json.JSONArray(annotations);
            org.json.JSONObject jsonObject = (org.json.JSONObject) annotationArray.get(0);

            String kundennummer = jsonObject.optString("kundennummer", "");
            if(kundennummer.equals("27010")) {
                return true;
            } else {
                return false;
            }

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean isCTDIJobPickupAndDisabled(){
        // True for a flagged job that is still on the pickup leg, has a non-empty
        // ladestellenIDAbholung and whose status_id is not 38. Each call re-parses the annotations
        // several times through the helpers it uses.
        if(isCTDIJob() && !getIsPickedUp() && (isLadestellenIDPickupExisting() && getStatusId() != 38)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isCTDIJobDeliveryAndDisabled() {
        // Mirror of the pickup check for the delivery leg: the job must be picked up, carry a
        // non-empty ladestellenIDZustellung and have a status_id other than 35.
        if (isCTDIJob() && getIsPickedUp() && (isLadestellenIDDeliveryExisting() && getStatusId() != 35)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isLadestellenIDPickupExisting() {
        // The early return means non-flagged jobs never report a pickup id, even if the annotation
        // contains one. Both has() and a non-empty value are required, so a key that is present
        // but empty counts as missing.
        if (!isCTDIJob()) return false;
        return getAnnotations().has("ladestellenIDAbholung") &&
                !getAnnotations().optString("ladestellenIDAbholung", "").isEmpty();
    }

    public boolean isLadestellenIDDeliveryExisting() {
        if (!isCTDIJob()) return false;
        return getAnnotations().has("ladestellenIDZustellung") &&
                !getAnnotations().optString("ladestellenIDZustellung", "").isEmpty();
    }

    /**
     * Chooses formatting by substring match in a fixed order, and the first matching branch wins.
     * For example, any key containing "company_info" becomes a bold "Info" heading followed by the
     * raw value. The ext_special_reference, additional_reference and ext_id keys are suppressed as
     * "", and any other key falls through to getString.
     */
    public String getCustomValue(String key) {
        String resultPart = new String();

        if (key.contains("company_info")) {
            resultPart = "<br><strong>Info</strong><br>" + getStringRaw(key);
        } else if (key.contains("short_info")) {
            resultPart = "<br><strong>Kurzinfo</strong><br>" + getStringRaw(key);
        } else if (key.contains("annotations") && !getStringRaw(key).equals("")) {
            //parse annotations into string
            try {
                org.json.JSONArray annotationArray = new org.json.JSONArray(getStringRaw(key));
                org.json.JSONObject annotations = (org.json.JSONObject) annotationArray.get(0);
                resultPart = "<br><strong>Referenz 1: </strong>" + annotations.getString("referenz1") + "<br>  <strong>Referenz 2: </strong>" + annotations.getString("referenz2") + "<br>";
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        } else if (key.contains("ext_reference")) {
            resultPart = "<strong>Lieferscheinnummer: </strong>" + getStringRaw(key);
        } else if (key.contains("ext_special_reference")) {
            resultPart = "";
        } else if (key.contains("additional_reference")) {
            resultPart = "";
        } else if (key.contains("ext_id")) {
            resultPart = "";
        } else {
            resultPart = getString(key);
        }
        return resultPart;
    }

    /**
     * The sender block comes first, then an extra <br>, then the recipient block. Both blocks
     * already end in <br>, so the separator leaves a blank line between them.
     */
    public String getCustomWellformatedAddress() {
        String wellformatedAddress = new String();

        wellformatedAddress = wellformatedAddress + getCustomWellformatedSender();
        wellformatedAddress = wellformatedAddress + "<br>";
        wellformatedAddress = wellformatedAddress + getCustomWellformatedRecipient();

        return wellformatedAddress;
    }

    /**
     * Heading, company, street, zip plus city, and additional line are always emitted, even when
     * empty. Name, avis and phone are added only when they are non-null and non-empty. Unlike the
     * recipient block, avis and phone carry no label prefix here.
     */
    private String getCustomWellformatedSender() {
        String address = new String();

        address = address + "<strong>" + L.get("tcl_sender") + "</strong><br>";
        address = address + getSenderCompany() + "<br>";
        //name
        if (getSenderName() != null) {
            if (getSenderName().length() != 0) {
                address = address + getSenderName() + "<br>";
            }
        }
        address = address + getSenderAddressStreet() + "<br>";
        address = address + getSenderAddressZipcode() + " " + getSenderAddressCity() + "<br>";
        address = address + getSenderAddressAdditional() + "<br>";
        if (getSenderAvis() != null) {
            if (getSenderAvis().length() != 0) {
                address = address + getSenderAvis() + "<br>";
            }
        }
        if (getSenderPhone() != null) {
            if (getSenderPhone().length() != 0) {
                address = address + getSenderPhone() + "<br>";
            }
        }

        return address;
    }

    /**
     * Same layout as the sender block, but avis and phone get the "Avis: " and "Telefon: "
     * prefixes.
     */
    private String getCustomWellformatedRecipient() {
        String address = new String();

        address = address + "<strong>" + L.get("tcl_recipient") + "</strong><br>";
        address = address + getRecipientCompany() + "<br>";
        //name
        if (getRecipientName() != null) {
            if (getRecipientName().length() != 0) {
                address = address + getRecipientName() + "<br>";
            }
        }
        address = address + getRecipientAddressStreet() + "<br>";
        address = address + getRecipientAddressZipcode() + " " + getRecipientAddressCity() + "<br>";
        address = address + getRecipientAddressAdditional() + "<br>";
        if (getRecipientAvis() != null) {
            if (getRecipientAvis().length() != 0) {
                address = address + "Avis: " + getRecipientAvis() + "<br>";
            }
        }
        if (getRecipientPhone() != null) {
            if (getRecipientPhone().length() != 0) {
                address = address + "Telefon: " + getRecipientPhone() + "<br>";
            }
        }

        return address;
    }

    /**
     * get the sender address country
     *
     * @return
     */
    public String getSenderAddressCountry() {
        return getString("sender_address_country");
    }

    /**
     * get shipment reference
     *
     * @return
     */
    public String getShipmentReference() {
        return getString("ext_reference");
    }

    /**
     * get shipment trackcode
     *
     * @return
     */
    public String getTrackCode() {
        return getString("trackcode");
    }

    /**
     * get shipment ext id
     *
     * @return
     */
    public String getShipmentExtId() {
        return getString("ext_id");
    }

    /**
     * get sender name
     *
     * @return
     */
    public String getSenderName() {
        return getString("sender_name");
    }

    /**
     * get responsible member id
     *
     * @return
     */
    public Integer getResponsibleMember() {
        return getInteger("responsible_member_id");
    }

    /**
     * get recipient address zipcode
     *
     * @return
     */
    public String getRecipientAddressZipcode() {
        return getString("recipient_address_zipcode");
    }

    /**
     * get sender address city
     *
     * @return
     */
    public String getSenderAddressCity() {
        return getString("sender_address_city");
    }

    /**
     * get sender address additional
     *
     * @return
     */
    public String getSenderAddressAdditional() {
        return getString("sender_address_additional");
    }

    /**
     * get length
     *
     * @return
     */
    public String getLength() {
        return getString("length");
    }

    /**
     * get shipment count
     *
     * @return
     */
    public Integer getShipmentGroupCount() {
        return getInteger("shipment_count");
    }

    /**
     * get height
     *
     * @return
     */
    public String getHeight() {
        return getString("height");
    }

    /**
     * get width
     *
     * @return
     */
    public String getWidth() {
        return getString("width");
    }

    /**
     * get area color
     *
     * @return
     */
    public String getAreaColor() {
        // A missing color is normalised to "", so callers can test the result with isEmpty without
        // a null check.
        String color = getString("color");
        if (color == null) {
            color = "";
        }
        return (color);
    }

    /**
     * get area
     */
    public String getAreaLabel(){
        String area = getString("area");
        if (area == null){
            area = "";
        }
        return (area);
    }

    /**
     * get area text color
     */
    public String getAreaTextColor(){
        String textColor = getString("text_color");
        if (textColor == null){
            textColor = "";
        }
        return (textColor);
    }

    /**
     * get a short description for where the shipment is placed
     *
     * @return
     */
    public String getSort() {
        // Both a missing sort value and "0" become "", so "0" is treated the same as having no
        // placement.
        String sort = getString("sort");
        if (sort == null) {
            sort = "";
        }
        if (sort.equals("0")) {
            sort = "";
        }
        return (sort);
    }

    /**
     * get recipient address state
     *
     * @return
     */
    public String getRecipientAddressState() {
        return getString("recipient_address_state");
    }

    /**
     * get recipient address street
     *
     * @return
     */
    public String getRecipientAddressStreet() {
        return getString("recipient_address_street");
    }

    /**
     * get recipient address city
     *
     * @return
     */
    public String getRecipientAddressCity() {
        return getString("recipient_address_city");
    }

    /**
     * get sender phone
     *
     * @return
     */
    public String getSenderPhone() {
        return getString("sender_phone");
    }

    /**
     * get the description of the shipmentcontent
     *
     * @return
     */
    public String getContent() {
        return getString("content");
    }

    /**
     * get recipient phone
     *
     * @return
     */
    public String getRecipientPhone() {
        return getString("recipient_phone");
    }

    /**
     * get the sender avis
     *
     * @return
     */
    public String getSenderAvis() {
        return getString("sender_avis");
    }

    /**
     * get location barcode
     *
     * @return
     */
    public String getLocationBarcode() {
        return getString("location_barcode");
    }

    /**
     * get recipient avis
     *
     * @return
     */
    public String getRecipientAvis() {
        return getString("recipient_avis");
    }

    /**
     * get sender address street
     *
     * @return
     */
    public String getSenderAddressStreet() {
        return getString("sender_address_street");
    }

    /**
     * get group reference
     *
     * @return
     */
    public String getGroupReference() {
        return getString("group_reference");
    }

    public JSONArray getNeeded() {
        return getDataProvider().getArray("needed");
    }

    public Integer getMasterLabelFlag() {
        return getInteger("master_label");
    }

    public Integer getAutoFillOption() {
        return getInteger("auto_fill");
    }

    /**
     * get accepted value
     *
     * @return
     */
    public Integer getAccepted() {
        // The default 1 is kept only when getInteger throws. Whatever getInteger returns without
        // throwing, including null, replaces the default.
        Integer accepted = 1;
        try {
            accepted = getInteger("accepted");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return accepted;
    }

    /**
     * get current status id
     *
     * @return
     */
    public Integer getCurrentStatusId() {
        // Returns -1 only if reading current_status_id throws; otherwise it returns the stored
        // value as it is.
        Integer statusId = -1;
        try {
            statusId = getInteger("current_status_id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusId;
    }

    /**
     * get status id
     *
     * @return
     */
    public Integer getStatusId() {
        // Returns 0 only if reading status_id throws. The job-type checks compare this value with
        // 35 and 38.
        Integer statusId = 0;
        try {
            statusId = getInteger("status_id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusId;
    }

    /**
     * get update datetime
     *
     * @return
     */
    public String getUpdateDatetime() {
        return getString("update_datetime");
    }

    /**
     * get priority
     *
     * @return
     */
    public String getPriority() {
        return getString("priority");
    }

    /**
     * get step
     *
     * @return
     */
    public String getStep() {
        return getString("step");
    }

    /**
     * get the joborder
     *
     * @return
     */
    public String getJobOrder() {
        return getString("job_order");
    }

    /**
     * get pickedup
     *
     * @return
     */
    public String getPickedUp() {
        return getString("isPickedUp");
    }

    /**
     * get isDirect
     *
     * @return
     */
    public String getDirect() {
        return getString("isDirect");
    }

    /**
     * get recipient address country
     *
     * @return
     */
    public String getRecipientAddressCountry() {
        return getString("recipient_address_country");
    }

    /**
     * get sender address zipcode
     *
     * @return
     */
    public String getSenderAddressZipcode() {
        return getString("sender_address_zipcode");
    }

    /**
     * get recipient address additional
     *
     * @return
     */
    public String getRecipientAddressAdditional() {
        return getString("recipient_address_additional");
    }

    /**
     * get recipient company
     *
     * @return
     */
    public String getRecipientCompany() {
        return getString("recipient_company");
    }

    /**
     * get sender company
     *
     * @return
     */
    public String getSenderCompany() {
        return getString("sender_company");
    }

    /**
     * get sender address state
     */
    public String getSenderAddressState() {
        return getString("sender_address_state");
    }

    /**
     * get shipment requires Identification
     *
     * @return
     */
    public Boolean getRequireIdentification() {
        // Only an integer value of exactly 1 counts as required. Any other number gives false.
        if (getInteger("require_identification") == 1) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * get packing add unit counter
     *
     * @return
     */
    public Integer getPackingAddUnitCounter() {
        return getInteger("packing_add_unit_counter");
    }

    /**
     * get the value for packing add unit exchange
     *
     * @return
     */
    public Integer getPackingAddUnitExchange() {
        return getInteger("packing_add_unit_exchange");
    }

    /**
     * get the packing add unit array
     *
     * @return
     */
    public JSONArray getPackingAddUnit() {
        return getDataProvider().getArray("packing_add_unit");
    }

    /**
     * get packing unit counter
     *
     * @return
     */
    public Integer getPackingUnitCounter() {
        return getInteger("packing_unit_counter");
    }

    /**
     * get packing unit exchange
     *
     * @return
     */
    public Integer getPackingUnitExchange() {
        return getInteger("packing_unit_exchange");
    }

    public String getPackingUnit() {
        return getString("packing_unit");
    }

    /**
     * The amount to collect on delivery (payment_on_delivery) as "49,90 €"; "" without one.
     */
    public String getFormatedPaymentOnDelivery() {
        // Returns "" for a missing amount and also for an amount of exactly 0. Locale.GERMANY
        // gives a decimal comma, so 49.9 is shown as "49,90 €".
        Double amount = getDouble("payment_on_delivery");
        return amount == null || amount == 0 ? "" : String.format(Locale.GERMANY, "%.2f €", amount);
    }

    /**
     * True when the entered amount (comma or point) is the amount to collect, to the cent.
     */
    public boolean checkPaymentOnDeliveryValid(PaymentOnDelivery payment) {
        Double amount = getDouble("payment_on_delivery");
        try {
            // Both sides are converted to whole cents before comparing, so float noise does not
            // matter. For example, an entry of "49,9" becomes 49.9, then 4990 cents, which matches
            // a stored 49.90. A missing stored amount gives false, and text that is not a number
            // gives false through the catch.
            return amount != null && Math.round(Double.parseDouble(payment.getAmount().trim().replace(',', '.')) * 100) == Math.round(amount * 100);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * get recipient name
     *
     * @return
     */
    public String getRecipientName() {
        return getString("recipient_name");
    }

    /**
     * get shipment id
     *
     * @return
     */
    public Integer getShipmentId() {
        return getInteger("id");
    }

    /**
     * get latitude recipient
     *
     * @return
     */
    public Double getRecipientAddressLatitude() {
        return getDouble("recipient_address_latitude");
    }

    /**
     * get longitude recipient
     *
     * @return
     */
    public Double getRecipientAddressLongitude() {
        return getDouble("recipient_address_longitude");
    }

    /**
     * get latitude sender
     *
     * @return
     */
    public Double getSenderAddressLatitude() {
        return getDouble("sender_address_latitude");
    }

    /**
     * get longitude sender
     *
     * @return
     */
    public Double getSenderAddressLongitude() {
        return getDouble("sender_address_longitude");
    }

    /**
     * get delivery or pickup appointment from
     *
     * @return
     */
    public Date getAppointmentFrom() {
        // The direction picks the window: a picked-up shipment uses delivery_appointment_from,
        // otherwise pickup_appointment_from. The all-zero datetime marks "no appointment" and
        // becomes null.
        String key = getIsPickedUp() ? "delivery" : "pickup";
        String dateTimeFromString = getString(key.concat("_appointment_from"));
        if (dateTimeFromString.equals("0000-00-00 00:00:00")) {
            return null;
        }
        return TCDateHelper.getDateFromString(dateTimeFromString);
    }

    /**
     * get delivery or pickup appointment till
     *
     * @return
     */
    public Date getAppointmentTill() {
        // Same direction rule as getAppointmentFrom, but reads the _appointment_till key. The zero
        // datetime also becomes null here.
        String key = getIsPickedUp() ? "delivery" : "pickup";
        String dateTimeTillString = getString(key.concat("_appointment_till"));
        if (dateTimeTillString.equals("0000-00-00 00:00:00")) {
            return null;
        }
        return TCDateHelper.getDateFromString(dateTimeTillString);
    }

    /**
     * get delivery avis date
     *
     * @return
     */
    public Date getDeliveryAvisDate() {
        // The delivery avis date is stored as a date without a time, so its "no value" marker is
        // the zero date alone, and it is parsed with getDayFromString.
        String dayTillString = getString("delivery_avis_date");
        if (dayTillString.equals("0000-00-00")) {
            return null;
        }
        return TCDateHelper.getDayFromString(dayTillString);
    }

    /**
     * get the zipcode of the shipment based on its direction
     *
     * @return
     */
    public String getZip() {
        // Returns the zipcode of the leg still to be done: the recipient after pickup, and the
        // sender before it.
        if (getIsPickedUp()) {
            return getRecipientAddressZipcode();
        } else {
            return getSenderAddressZipcode();
        }
    }

    /**
     * Builds HTML notes for this shipment: identity check, appointment, transit documents and
     * receipt. It then appends packing lines that come from every shipment in the shared Scan
     * list, not from this shipment alone. Shipments with equal unit, content, dimensions and
     * weight are merged into one line, and their packing unit counters are added together.
     */
    public String getAdditionalShipmentData() {
        String specialText = new String();
        log("specialText true " + specialText);
        //identify
        if (getRequireIdentification()) {
            specialText = specialText + L.get("tcl_check_identity") + "<br>";
        }

        //appointment
        if (!getAppointmentString().isEmpty()) {
            specialText = specialText + getAppointmentString() + "<br>";
        }

        if (hasTransitDocuments()) {
            specialText = specialText + L.get("tcl_has_transit_documents") + "<br>";
        }

        if (needReceipt()) {
            specialText = specialText + L.get("tcl_need_receipt") + "<br>";
        }

        // Create a map to store combined units
        Map<String, Integer> combinedShipments = new HashMap<>();

        log("tcshipment size " + Scan.getInstance().getShipmentList().size());

        // Collect all units and their counters
        for (int i = 0; i < Scan.getInstance().getShipmentList().size(); i++) {
            Shipment tcshipment = Scan.getInstance().getShipmentList().get(i);
            String unit = tcshipment.getPackingUnit();
            String content = tcshipment.getContent();
            log("tcshipment json " + tcshipment.toJson());
            log("tcshipment unit " + unit);
            log("tcshipment counter " + tcshipment.getPackingUnitCounter());

            // Format dimensions
            String dimensions = "";
            // Length, width and height are divided by 1000 to show metres, which assumes the
            // values are stored in millimetres. For example, 1200, 800 and 1000 are shown as 1.20m
            // x 0.80m x 1.00m. If any of the three fails to parse, dimensions stay "" and only a
            // log is written.
            if (tcshipment.getLength().length() > 0) {
                try {
                    double length = Double.parseDouble(tcshipment.getLength()) / 1000.0;
                    double width = Double.parseDouble(tcshipment.getWidth()) / 1000.0;
                    double height = Double.parseDouble(tcshipment.getHeight()) / 1000.0;
                    dimensions = String.format("%.2fm x %.2fm x %.2fm", length, width, height);
                } catch (Exception e) {
                    log("Error parsing dimensions");
                    e.printStackTrace();
                }
            }

            // Format weight
            String weight = "";
            if (tcshipment.getWeight() != null && tcshipment.getWeight().length() > 0) {
                try {
                    // A comma is accepted as the decimal separator, so "5,5" parses as 5.5. A
                    // weight of 0 or less leaves the weight empty. Text that cannot be parsed is
                    // kept as it is, with " KG" appended.
                    double weightValue = Double.parseDouble(tcshipment.getWeight().replace(",", "."));
                    if (weightValue > 0.0) {
                        weight = String.format("%.2f KG", weightValue);
                    }
                } catch (Exception e) {
                    log("Error parsing weight: " + tcshipment.getWeight());
                    // Use raw weight if parsing fails
                    if (!tcshipment.getWeight().trim().isEmpty()) {
                        weight = tcshipment.getWeight().trim() + " KG";
                    }
                }
            }

            log("Dimensions: " + dimensions);
            log("Weight info: " + weight);

            // Create a combined key that includes unit, content, dimensions, weight
            String key = createCombinedKey(unit, content, dimensions, weight);

            if (combinedShipments.containsKey(key)) {
                // Counters of merged shipments add up. For example, two equal cartons with
                // counters 2 and 3 give one entry of 5.
                combinedShipments.put(key, combinedShipments.get(key) + tcshipment.getPackingUnitCounter());
            } else {
                combinedShipments.put(key, tcshipment.getPackingUnitCounter());
            }
        }

        // Build the output strings
        for (Map.Entry<String, Integer> entry : combinedShipments.entrySet()) {
            String key = entry.getKey();
            Integer counter = entry.getValue();

            if (counter > 0) {
                String[] parts = key.split("\\|");
                String unit = parts.length > 0 ? parts[0] : "";
                String content = parts.length > 1 ? parts[1] : "";
                String dimensions = parts.length > 2 ? parts[2] : "";
                String weight = parts.length > 3 ? parts[3] : "";

                String outputLine = buildOutputLine(counter, unit, content, dimensions, weight);
                if (!outputLine.isEmpty()) {
                    specialText = specialText + outputLine + "<br>";
                }
            }
        }

        log("specialText " + specialText);
        return specialText;
    }

    /**
     * Null parts become "" so that the key always has exactly four fields. For example, unit
     * "Karton", null content, no dimensions and weight "2.00 KG" give "Karton||2.00 KG" with an
     * empty field in between.
     */
    private String createCombinedKey(String unit, String content, String dimensions, String weight) {
        return (unit != null ? unit : "") + "|" +
                (content != null ? content : "") + "|" +
                (dimensions != null ? dimensions : "") + "|" +
                (weight != null ? weight : "");
    }

    /**
     * Joins only the non-empty parts with " | ". The count is shown only together with a unit, so
     * without a unit the counter disappears from the line. For example, counter 3, unit "Palette"
     * and a weight give "3x Palette | à <weight>". The "à" prefix is added only when the counter
     * is above 1.
     */
    private String buildOutputLine(Integer counter, String unit, String content, String dimensions, String weight) {
        List<String> parts = new ArrayList<>();

        // Add unit if available
        if (unit != null && !unit.isEmpty() && counter > 0) {
            parts.add(counter + "x " + unit);
        }

        // Add content if available
        if (content != null && !content.isEmpty()) {
            parts.add(content);
        }

        // Add dimensions if available
        if (dimensions != null && !dimensions.isEmpty()) {
            parts.add(dimensions);
        }

        // Add weight if available
        if (weight != null && !weight.isEmpty()) {
            // Prefix the weight with "à" (per unit) when there is more than one unit
            if (counter > 1) {
                parts.add("à " + weight);
            } else {
                parts.add(weight);
            }
        }

        // Join all parts with " | " separator
        return String.join(" | ", parts);
    }

    /*
        <strong>Zustelltermin: </strong>: 07.02.17 11:00 - 16:00<br>
        were constructed as a paragraph in this manner
         */
    public String getAppointmentString() {
        String appointmentTimeWithTitle = "<strong>";
        // The title follows the same direction rule as getAppointmentFrom: the delivery label once
        // picked up, otherwise the pickup label.
        if (getIsPickedUp()) {
            appointmentTimeWithTitle = appointmentTimeWithTitle + L.get("tcl_delivery_appointment") + ": </strong>";
        } else {
            appointmentTimeWithTitle = appointmentTimeWithTitle + L.get("tcl_pickup_appointment") + ": </strong>";
        }
        // When both ends exist, the start is shown with its day and the end as a short time only.
        // A lone start or a lone end is shown with its day. Without either, the whole result,
        // title included, becomes "", and getAdditionalShipmentData relies on this to skip the
        // line.
        if (getAppointmentFrom() != null && getAppointmentTill() != null) {
            appointmentTimeWithTitle = appointmentTimeWithTitle + ": " + TCDateHelper.getDayTimeString(getAppointmentFrom()) + " - " + TCDateHelper.getShortTimeString(getAppointmentTill());
        } else {
            //either one of them is not null
            if (getAppointmentFrom() != null) {
                appointmentTimeWithTitle = appointmentTimeWithTitle + ": " + TCDateHelper.getDayTimeString(getAppointmentFrom());
            } else if (getAppointmentTill() != null) {
                appointmentTimeWithTitle = appointmentTimeWithTitle + ": " + TCDateHelper.getDayTimeString(getAppointmentTill());
            } else {
                appointmentTimeWithTitle = "";
            }
        }
        return appointmentTimeWithTitle;
    }

    /**
     * Plain-text form without markup. Both ends are shown as short times joined by " bis ", and no
     * day is included. It returns "" when there is no appointment at all.
     */
    public String getShortAppointmentString() {
        String appointmentTimeWithTitle = "";
        if (getIsPickedUp()) {
            appointmentTimeWithTitle = L.get("tcl_delivery_appointment");
        } else {
            appointmentTimeWithTitle = L.get("tcl_pickup_appointment");
        }
        if (getAppointmentFrom() != null && getAppointmentTill() != null) {
            appointmentTimeWithTitle = appointmentTimeWithTitle + ": " + TCDateHelper.getShortTimeString(getAppointmentFrom()) + " bis " + TCDateHelper.getShortTimeString(getAppointmentTill());
        } else {
            //either one of them is not null
            if (getAppointmentFrom() != null) {
                appointmentTimeWithTitle = appointmentTimeWithTitle + ": " + TCDateHelper.getShortTimeString(getAppointmentFrom());
            } else if (getAppointmentTill() != null) {
                appointmentTimeWithTitle = appointmentTimeWithTitle + ": " + TCDateHelper.getShortTimeString(getAppointmentTill());
            } else {
                appointmentTimeWithTitle = "";
            }
        }
        return appointmentTimeWithTitle;
    }

    /*
    in the shipmentview we only show 09:00 - 11:00, a single time, or 23:59 when there is no appointment
     */
    public String getIndicatorAppointmentString() {
        String appointmentTime = "";
        // Unlike the other appointment strings this never returns "". With no appointment it falls
        // back to the literal "23:59".
        if (getAppointmentFrom() != null && getAppointmentTill() != null) {
            appointmentTime = TCDateHelper.getShortTimeString(getAppointmentFrom()) + " - " + TCDateHelper.getShortTimeString(getAppointmentTill());
        } else {
            //either one of them is not null
            if (getAppointmentTill() != null) {
                appointmentTime = "" + TCDateHelper.getShortTimeString(getAppointmentTill());
            } else if (getAppointmentFrom() != null) {
                appointmentTime = "" + TCDateHelper.getShortTimeString(getAppointmentFrom());
            } else {
                appointmentTime = "23:59";
            }
        }
        return appointmentTime;
    }

    /**
     * get the weight
     *
     * @return
     */
    public String getWeight() {
        // Reads weight straight from the data provider rather than through the inherited
        // getString, so it may treat a missing key differently from the other getters.
        // getAdditionalShipmentData guards against null for this value.
        return getDataProvider().getString("weight");
    }

    /**
     * get the colli barcode
     *
     * @return
     */
    public String getBarcodeLabel() {
        return getDataProvider().getString("barcode_label");
    }

    /**
     * get pickup or delivery
     *
     * @return
     */
    public boolean getIsPickedUp() {
        try {
            // Only the exact string "1" means picked up. If reading or comparing throws, for
            // example on a missing value, the exception is printed and false is returned, so the
            // shipment is treated as a pickup.
            return (getPickedUp().equals("1"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * get if a delivery is direct or not
     *
     * @return
     */
    public boolean getIsDirect() {
        try {
            // Same rule as getIsPickedUp: only "1" counts as direct, and any exception gives
            // false.
            return (getDirect().equals("1"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * check if shipment has transit documents
     *
     * @return
     */
    public boolean hasTransitDocuments() {
        // The integer is unboxed to be compared with 1, so a null value from getInteger would
        // throw here.
        return getInteger("has_transit_documents") == 1;
    }

    /**
     * check if shipment needs a receipt
     *
     * @return
     */
    public boolean needReceipt() {
        return getInteger("need_receipt") == 1;
    }

    /**
     * get a string which tells you more about the shipment count
     *
     * @return
     */
    public String getCountString() {
        // Shares the cached count with getCount. The verb follows the direction: "zustellen" after
        // pickup, otherwise "abholen". For example, 3 cached barcodes on a picked-up shipment give
        // "3 x zustellen".
        if (count == 0) {
            //get the needed amount of packing units
            count = DataManager.getInstance().getBarcodesCountForShipment(this);
        }
        String countString = getIsPickedUp() ? "zustellen" : "abholen";
        return count + " x " + countString;
    }

    /**
     * get the amount of tcbarcodes assigned to a shipment
     *
     * @return
     */
    public Integer getCount() {
        if (count == 0) {
            count = DataManager.getInstance().getBarcodesCountForShipment(this);
        }
        return count;
    }

    /**
     * get the scanned barcodes related to this shipment
     *
     * @return
     */
    public List<CodeItem> getScanItems() {
        // Not cached, unlike the count: each call asks DataManager again.
        return DataManager.getInstance().getBarcodesForShipment(this);
    }

    /**
     * Copies the recipient fields into a new TCAddress, so later changes to that object do not
     * reach this shipment's data.
     */
    public TCAddress getRecipientAddress() {
        TCAddress recipientAddress = new TCAddress();
        recipientAddress.setState(getRecipientAddressState());
        recipientAddress.setCity(getRecipientAddressCity());
        recipientAddress.setCompany(getRecipientCompany());
        recipientAddress.setName(getRecipientName());
        recipientAddress.setCountry(getRecipientAddressCountry());
        recipientAddress.setZip(getRecipientAddressZipcode());
        recipientAddress.setStreet(getRecipientAddressStreet());
        recipientAddress.setAdditional(getRecipientAddressAdditional());
        return recipientAddress;
    }

    public TCAddress getSenderAddress() {
        TCAddress senderAddress = new TCAddress();
        senderAddress.setState(getSenderAddressState());
        senderAddress.setCity(getSenderAddressCity());
        senderAddress.setCompany(getSenderCompany());
        senderAddress.setName(getSenderName());
        senderAddress.setZip(getSenderAddressZipcode());
        senderAddress.setCountry(getSenderAddressCountry());
        senderAddress.setStreet(getSenderAddressStreet());
        senderAddress.setAdditional(getSenderAddressAdditional());
        return senderAddress;
    }

    /**
     * A direct shipment returns two points, sender first and then recipient. Otherwise it returns
     * only the point of the current leg: the recipient after pickup, the sender before it. The
     * coordinate Doubles are unboxed into LatLng, so a missing coordinate would throw.
     */
    public ArrayList<LatLng> getTargetForMap() {
        ArrayList<LatLng> target = new ArrayList<>();

        if (getIsDirect()) {
            target.add(new LatLng(getSenderAddressLatitude(), getSenderAddressLongitude()));
            target.add(new LatLng(getRecipientAddressLatitude(), getRecipientAddressLongitude()));
        } else {
            if (getIsPickedUp()) {
                target.add(new LatLng(getRecipientAddressLatitude(), getRecipientAddressLongitude()));
            } else {
                target.add(new LatLng(getSenderAddressLatitude(), getSenderAddressLongitude()));
            }
        }

        return target;
    }

    public String getCompanyOrNameForTracer() {
        // Prefers the company of the current side and falls back to that side's name when the
        // company is null or empty. Unlike the other tracer getters, the result is not normalised,
        // so it can still be null.
        String output = "";
        if (getIsPickedUp()) {
            output = getRecipientCompany();
        } else {
            output = getSenderCompany();
        }
        if (output == null || output.isEmpty()) {
            if (getIsPickedUp()) {
                output = getRecipientName();
            } else {
                output = getSenderName();
            }
        }
        return output;
    }

    public String getNameForTracer() {
        // Null is normalised to "" here, as it is in the phone, avis and company tracer getters.
        // The street, city and additional tracer getters do no such normalisation.
        String output = "";
        if (getIsPickedUp()) {
            output = getRecipientName();
        } else {
            output = getSenderName();
        }
        if (output == null) {
            output = "";
        }
        return output;
    }

    public String getPhoneForTracer() {
        String output = "";
        if (getIsPickedUp()) {
            output = getRecipientPhone();
        } else {
            output = getSenderPhone();
        }
        if (output == null) {
            output = "";
        }
        return output;
    }

    public String getAvisForTracer() {
        String output = "";
        if (getIsPickedUp()) {
            output = getRecipientAvis();
        } else {
            output = getSenderAvis();
        }
        if (output == null) {
            output = "";
        }
        return output;
    }

    public String getCompanyForTracer() {
        String output = "";
        if (getIsPickedUp()) {
            output = getRecipientCompany();
        } else {
            output = getSenderCompany();
        }
        if (output == null) {
            output = "";
        }
        return output;
    }


    public String getStreetForTracer() {
        String output = "";
        if (getIsPickedUp()) {
            output = getRecipientAddressStreet();
        } else {
            output = getSenderAddressStreet();
        }
        return output;
    }

    public String getCityForTracer() {
        String output = "";
        if (getIsPickedUp()) {
            // Zip and city are joined with one space. Because this uses string concatenation, a
            // null part shows up as the text "null".
            output = getRecipientAddressZipcode() + " " + getRecipientAddressCity();
        } else {
            output = getSenderAddressZipcode() + " " + getSenderAddressCity();
        }
        return output;
    }

    public String getAdditionalForTracer() {
        String output = "";
        if (getIsPickedUp()) {
            output = getRecipientAddressAdditional();
        } else {
            output = getSenderAddressAdditional();
        }
        return output.toString();
    }


    /**
     * Always builds a new ShipmentForForm from the current sender and recipient addresses. The
     * stored shipmentForForm field is only logged and never returned.
     */
    public ShipmentForForm getShipmentForForm() {
        log("shipmentForForm " + shipmentForForm);
        ShipmentForForm shipment = new ShipmentForForm();
        shipment.setRecipientAddress(getRecipientAddress());
        shipment.setSenderAddress(getSenderAddress());
        return shipment;
    }

    public void setShipmentForForm(ShipmentForForm shipmentForForm) {
        this.shipmentForForm = shipmentForForm;
    }

    public String getSpecialInfo() {
        String info = "";
        // Appends each applicable label followed by a space. The appointment label appears when
        // either end of the window exists. "Lademittel" is added when packing_unit_exchange is
        // exactly 1. The result can end with a trailing space, or be "".
        if (getAppointmentFrom() != null || getAppointmentTill() != null) {
            if (getIsPickedUp()) {
                info = info + L.get("tcl_delivery_appointment") + " ";
            } else {
                info = info + L.get("tcl_pickup_appointment") + " ";
            }
        }
        if (getRequireIdentification()) {
            info = info + L.get("tcl_check_identity") + " ";
        }

        if (hasTransitDocuments()) {
            info = info + L.get("tcl_has_transit_documents") + " ";
        }

        if (needReceipt()) {
            info = info + L.get("tcl_need_receipt") + " ";
        }

        //packingUnitExchange
        if (getPackingUnitExchange() == 1) {
            info = info + "Lademittel ";
        }
        return info;
    }

    public String getInfo(boolean isRecipient) {
        String name = "";
        if (isRecipient) {
            // The name, followed by ", ", is included only when it is not empty. Company, street,
            // zip and city are always joined with ", ", even if empty. For example: "Firma, Max,
            // Hauptstr. 1, 12345, Berlin".
            name = name + (getRecipientName().length() > 0 ? getRecipientName() + ", " : "");
        } else {
            name = name + (getSenderName().length() > 0 ? getSenderName() + ", " : "");
        }

        if (isRecipient) {
            return getRecipientCompany() + ", " + name + getRecipientAddressStreet() + ", " + getRecipientAddressZipcode() + ", " + getRecipientAddressCity();
        } else {
            return getSenderCompany() + ", " + name + getSenderAddressStreet() + ", " + getSenderAddressZipcode() + ", " + getSenderAddressCity();
        }

    }

    public String getShortInfo() {
        return getStringRaw("short_info");
    }

    /**
     * Fixed fallback value for the job order, returned as 999999.
     */
    public static Integer getJobOrderDefault() {
        return 999999;
    }

    // checks if trackcode starts with "TC" and its length is divisible by 15
    public boolean checkTrackCode(String trackCode) {
        // Both conditions must hold: the code starts with "TC" followed by at least one more
        // character, and its total length is a multiple of 15. For example, "TC" plus 13
        // characters (length 15) passes, while "TC" plus 12 characters (length 14) fails. A null
        // trackCode throws.
        return trackCode.matches("^TC.+") && trackCode.length() % 15 == 0;
    }
}
