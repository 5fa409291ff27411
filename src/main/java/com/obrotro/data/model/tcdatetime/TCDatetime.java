/*
 * Keeps one shared offset between the device clock and a timestamp sent by the API, so that
 * getDate can return device time shifted onto API time. setup must run first; until then the
 * offset is 0 and getDate equals device time.
 */
package com.obrotro.data.model.tcdatetime;

import com.obrotro.data.base.TCObject;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TCDatetime extends TCObject {

    static final TCDatetime instance = new TCDatetime();

    private Date apiDate = new Date();

    private long timeDifference = 0;

    public static TCDatetime getInstance() {
        return instance;
    }

    /**
     * A null timestamp returns before anything changes, keeping the earlier offset and apiDate.
     * The text is parsed as yyyy-MM-dd HH:mm:ss in the device's default time zone.
     */
    public void setup(String ApiDateTime) {
        Date deviceDate = new Date();

        log("setup datetime calc " + ApiDateTime);

        SimpleDateFormat date_local_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        if (ApiDateTime == null)
            return;

        try {
            // Clearing apiDate first means a failed parse leaves it null, so getApiDate and mget
            // then return null.
            this.apiDate = null;
            this.apiDate = date_local_format.parse(ApiDateTime);
            long deviceMillis = deviceDate.getTime();
            long apiMillis = this.apiDate.getTime();

            // Example: device 12:00:05 and API 12:00:00 give 5000 ms, which getDate subtracts from
            // the current time.
            TCDatetime.getInstance().timeDifference = deviceMillis - apiMillis;

            // if the difference is bigger than 24 hours, ignore it
            if (TCDatetime.getInstance().timeDifference > 1000 * 3600 * 24) {
                TCDatetime.getInstance().timeDifference = 0;
            }

            log("difference datetime calc: " + timeDifference);
            log("android datetime: " + deviceDate.toString());
            log("API datetime: " + this.apiDate.toString());
            log("device datetime after calculation over api: " + TCDatetime.getInstance().getDate().toString());
        } catch (Exception ex) {
            log("datetime exception: " + ex.getMessage());
            ex.printStackTrace();
            // A timestamp that can't be read gives no correction.
            TCDatetime.getInstance().timeDifference = 0;
        }
    }

    // device time corrected by the difference to the api time
    public Date getDate() {
        Date date = new Date();

        date.setTime(date.getTime() - TCDatetime.getInstance().timeDifference);

        return date;
    }

    public Date getApiDate() {

        return TCDatetime.getInstance().apiDate;

    }

    public Date mget() {
        Date date = this.apiDate;

        if (date == null) {
            log("Undefined ");
            return null;
        }

        return date;
    }
}
