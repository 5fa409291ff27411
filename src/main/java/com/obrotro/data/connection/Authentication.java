/*
 * Requests authentication through the Connection singleton and, on success, saves the user
 * profile, the token, the server time and the tour data in the KeyValueStorage singleton. getToken
 * returns null when there is no response, when the JSON status is not 200 or when the token is
 * empty. Nothing is stored unless all of these checks pass.
 */
package com.obrotro.data.connection;

import com.obrotro.data.base.TCObject;
import com.obrotro.data.userdata.KeyValueStorage;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class Authentication extends TCObject {
	
	public String getToken(){
		String response = Connection.getInstance().authenticate();
		log("Authentication response: " , response);
		if(null == response) {
			return null;
		}
		JSONObject myJson = (JSONObject) JSONValue.parse(response);
		final Integer status = new Integer(myJson.get("status").toString());
		log("status: " + status);
		// The Integer is unboxed here, so a status of "200" parses to 200 and continues.
		if(status != 200){
			return null;
		}
		JSONObject result = (JSONObject) myJson.get("result");
		JSONObject user = (JSONObject) result.get("user");
		String token = result.get("token").toString();
		if((null == token) || token.isEmpty()){
			return null;
		}
		JSONArray tour = (JSONArray) result.get("tour");
		KeyValueStorage.getInstance().setUserFromJson(user);
		KeyValueStorage.getInstance().setToken(token);
		KeyValueStorage.getInstance().setDateTime(result.get("datetime").toString());
		KeyValueStorage.getInstance().setCompanyColor((JSONObject) user.get("companyColor"));
		KeyValueStorage.getInstance().setFirstName(user.get("firstname").toString());
		KeyValueStorage.getInstance().setLastName(user.get("lastname").toString());
		KeyValueStorage.getInstance().setCompanyName(user.get("companyname").toString());
		// A missing tour is stored as null rather than as a string.
		KeyValueStorage.getInstance().setTour( (null == tour) ? null : tour.toString() );
		return token;
	}
}
