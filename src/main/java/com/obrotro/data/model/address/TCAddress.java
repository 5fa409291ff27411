/*
 * Holds one sender or recipient address, filled either from a database Cursor row or through
 * setters. It can be checked for the required fields and exported as JSON. fromCursor maps column
 * names onto the fields. getInvalidMessage reports the missing fields with localized labels from
 * L. toJSON produces the base key set, and toShipmentAddress renames those keys with a sender or
 * recipient prefix chosen by the isRecipient field.
 */
package com.obrotro.data.model.address;

import android.database.Cursor;

import com.obrotro.data.base.TCObject;
import com.obrotro.data.model.language.L;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

public class TCAddress extends TCObject {
    /**
     * Compared with isRecipient in toShipmentAddress; only the value RECIPIENT selects the
     * recipient prefix.
     */
    public static final int SENDER = 0;
    public static final int RECIPIENT = 1;
    private String company;
    private String phone;
    private String fax;
    private String state;
    private String country;
    private String additional;
    private String email;
    private float longitude;
    private float latitude;
    private String street;
    private String city;
    private String zip;
    /**
     * Written by both setIsRecipient and setRecipient and read by getRecipient; it is left at 0,
     * which equals SENDER, unless set.
     */
    private int isRecipient;
    private String lastName;
    private String firstName;
    private String name;
    private String extCustomerId;
    private String extReference;
    private int logisticcompanyId;
    private int id;
    private String key;

    /**
     * Builds an address from the cursor's current row, looking up each column by name. The zip
     * comes from the "zipcode" column, and latitude, longitude, is_recipient, logisticcompany_id
     * and id are read as numbers.
     */
    public static TCAddress fromCursor(Cursor cursor) {
        TCAddress address = new TCAddress();
        address.setCompany(cursor.getString(cursor.getColumnIndex("company")));
        address.setCity(cursor.getString(cursor.getColumnIndex("city")));
        address.setStreet(cursor.getString(cursor.getColumnIndex("street")));
        address.setZip(cursor.getString(cursor.getColumnIndex("zipcode")));
        address.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
        address.setFax(cursor.getString(cursor.getColumnIndex("fax")));
        address.setState(cursor.getString(cursor.getColumnIndex("state")));
        address.setFirstName(cursor.getString(cursor.getColumnIndex("firstname")));
        address.setLastName(cursor.getString(cursor.getColumnIndex("lastname")));
        address.setCountry(cursor.getString(cursor.getColumnIndex("country")));
        address.setExtCustomerId(cursor.getString(cursor.getColumnIndex("ext_customer_id")));
        address.setAdditional(cursor.getString(cursor.getColumnIndex("additional")));
        address.setEmail(cursor.getString(cursor.getColumnIndex("email")));
        address.setName(cursor.getString(cursor.getColumnIndex("name")));
        address.setExtReference(cursor.getString(cursor.getColumnIndex("ext_reference")));
        address.setLongitude(cursor.getFloat(cursor.getColumnIndex("longitude")));
        address.setLatitude(cursor.getFloat(cursor.getColumnIndex("latitude")));
        address.setIsRecipient(cursor.getInt(cursor.getColumnIndex("is_recipient")));
        address.setLogisticcompanyId(cursor.getInt(cursor.getColumnIndex("logisticcompany_id")));
        address.setId(cursor.getInt(cursor.getColumnIndex("id")));
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getStreet() {
        return this.street;
    }

    public String getCompany() {
        return this.company;
    }

    /**
     * Plain string concatenation, so a null part appears as the text "null"; for example, street
     * "Main 1" with no city gives "Main 1, null".
     */
    public String getAddress() {
        return street + ", " + city;
    }

    @Override
    public String toString() {
        return getAddress();
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return this.phone;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getFax() {
        return this.fax;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getState() {
        return this.state;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry() {
        return this.country;
    }

    public void setExtCustomerId(String extCustomerId) {
        this.extCustomerId = extCustomerId;
    }

    public String getExtCustomerId() {
        return extCustomerId;
    }

    public void setAdditional(String additional) {
        this.additional = additional;
    }

    public String getAdditional() {
        return additional;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setExtReference(String extReference) {
        this.extReference = extReference;
    }

    public String getExtReference() {
        return extReference;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setIsRecipient(int isRecipient) {
        this.isRecipient = isRecipient;
    }

    public int getRecipient() {
        return isRecipient;
    }

    public void setRecipient(int recipient) {
        isRecipient = recipient;
    }

    public void setLogisticcompanyId(int logisticcompanyId) {
        this.logisticcompanyId = logisticcompanyId;
    }

    public int getLogisticcompanyId() {
        return logisticcompanyId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Joins firstName and name with one space and ignores lastName. If either part is null the
     * result is the empty string, not null.
     */
    public String getFullName() {
        if(getFirstName() != null && getName() != null) {
            return getFirstName() + " " + getName();
        }
        else {
            return "";
        }

    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Returns null when the address is complete, otherwise the localized labels of the failing
     * checks joined by commas with no spaces. A name or a company satisfies the first check, and
     * street and city must each be non-empty. For example, with a company set and street and city
     * empty, the result is the street label, a comma, then the city label.
     */
    public String getInvalidMessage() {
        boolean nameOK = (getName() != null && !getName().isEmpty()) || (getCompany() != null && !getCompany().isEmpty());
        boolean streetOK = getStreet() != null && !getStreet().isEmpty();
        boolean cityOK = getCity() != null && !getCity().isEmpty();

        List<String> fields = new ArrayList<String>();
        String msg = null;

        if(!nameOK) {
            fields.add(L.get("tcl_a_name"));
        }
        if(!streetOK) {
            fields.add(L.get("tcl_a_street"));
        }
        if(!cityOK) {
            fields.add(L.get("tcl_a_city"));
        }

        if(fields.size() > 0) {
            msg = "";
            for(String m : fields) {
                msg = msg + m;
                // Adds a comma after every label except the one at the last position, so no comma
                // trails the message.
                if(fields.indexOf(m) < fields.size() - 1) {
                    msg = msg + ",";
                }
            }
        }

        return msg;
    }

    /**
     * Exports only the contact, location and region fields; the person name fields, ids, logistics
     * company and recipient flag are not included. The zip is stored under "zipcode", matching the
     * cursor column.
     */
    public JSONObject toJSON() {
        JSONObject address = new JSONObject();
        address.put("company", company);
        address.put("phone", phone);
        address.put("fax", fax);
        address.put("state", state);
        address.put("country", country);
        address.put("additional", additional);
        address.put("email", email);
        address.put("longitude", longitude);
        address.put("latitude", latitude);
        address.put("street", street);
        address.put("city", city);
        address.put("zipcode", zip);
        return address;
    }

    /**
     * Renames each key of toJSON with "recipient_" when isRecipient equals RECIPIENT and "sender_"
     * for any other value. Location keys also get "address_": a recipient's city becomes
     * "recipient_address_city", while a sender's phone becomes "sender_phone".
     */
    public JSONObject toShipmentAddress() {
        JSONObject address = toJSON();
        JSONObject shipmentAddress = new JSONObject();

        for(Object key : address.keySet()) {
            String k = (String) key;
            // The prefix is rebuilt inside the loop so that the "address_" suffix added for one
            // key does not carry over to the next.
            String prefix = isRecipient == RECIPIENT ? "recipient_" : "sender_";
            switch(k) {
                case "longitude":
                case "latitude":
                case "street":
                case "city":
                case "zipcode":
                    prefix = prefix.concat("address_");
                    break;
                default:
                    break;
            }
            shipmentAddress.put(prefix + k, address.get(k));
        }

        return shipmentAddress;
    }
}
