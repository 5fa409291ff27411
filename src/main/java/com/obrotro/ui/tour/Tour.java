/*
 * Wraps one tour record held in a JSON object, reading every field once in the constructor through
 * the JsonData accessors and exposing them read-only. The update timestamp is parsed and
 * reformatted through TCDateHelper, and a tour counts as valid only when its member_id is
 * non-zero.
 */
package com.obrotro.ui.tour;

import com.obrotro.ui.utilities.JsonData;
import com.obrotro.utilities.date.TCDateHelper;

import org.json.simple.JSONObject;

public class Tour extends JsonData {
    private final String id;
    private final String firstname;
    private final String lastname;
    private final int memberId;
    private final String label;
    private final String updateDatetime;

    public Tour(JSONObject jsonObject) {
        super (jsonObject);

        this.id = getString("id");
        this.firstname = getString("firstname");
        this.lastname = getString("lastname");
        // getInt yields 0 for a missing or empty member_id, which isValid then rejects; a
        // non-numeric value makes Integer.parseInt throw NumberFormatException out of the
        // constructor.
        this.memberId = getInt("member_id");
        this.label = getString("label");
        // The raw update_datetime text is parsed into a date and formatted back, so getDateString
        // returns TCDateHelper's format, not the server's string.
        this.updateDatetime = TCDateHelper.getDateString(
                TCDateHelper.getDateFromString(
                        getString("update_datetime")));
    }

    @Override
    public boolean isValid() {
        return this.memberId != 0;
    }

    public String getFullName() {
        String fullName = "";
        // Both names must be non-empty: firstname "Max" with an empty lastname gives "", not
        // "Max".
        if (!this.firstname.isEmpty() && !this.lastname.isEmpty())  {
            fullName = this.firstname + " " + this.lastname;
        }
        return fullName;
    }

    /**
     * First letters of first and last name, e.g. "Max Muster" gives "MM"; an empty name adds
     * nothing.
     */
    public String getInitials() {
        return (this.firstname.isEmpty() ? "" : this.firstname.substring(0, 1))
                + (this.lastname.isEmpty() ? "" : this.lastname.substring(0, 1));
    }

    public String getDateString() {
        return this.updateDatetime;
    }

    public String getLabel() {
        return this.label;
    }

    public String getId() {
        return id;
    }
}
