/*
 * Wraps a parsed JSON response: build creates an instance and stores the object, and the checks
 * and getters read its "result" entry.
 */
package com.obrotro.data;

import org.json.simple.JSONObject;

public class TCResponse {
    private JSONObject response;

    public static TCResponse build(JSONObject response) {
        TCResponse instance = new TCResponse();
        instance.setResponse(response);
        return instance;
    }

    protected void setResponse(JSONObject response) {
        this.response = response;
    }

    public JSONObject getResponse() {
        return this.response;
    }

    public boolean isValid(){
        // The response must not be null. A result whose text form is three characters or shorter,
        // such as an empty object "{}", counts as invalid.
        return response.get("result") != null && response.get("result").toString().length()>3;
    }

    public JSONObject getResult() {
        return (JSONObject) response.get("result");
    }
}
