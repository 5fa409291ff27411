/*
 * Parses a service response and returns its "result" object only when "status" equals 200; any
 * other status gives null.
 */
package com.obrotro.data.utilities.json;

import org.apache.http.HttpStatus;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class TCJSON {

    public static JSONObject getResult(String serviceResponse) {

        JSONObject jsonObject = (JSONObject) JSONValue.parse(serviceResponse);
        Integer errorCode = new Integer(jsonObject.get("status").toString());
        if (errorCode != HttpStatus.SC_OK) {
            return null;
        }

        return (JSONObject) jsonObject.get("result");
    }

}
