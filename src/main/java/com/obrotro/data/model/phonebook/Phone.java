/*
 * Holds one shared list of phonebook entries. setup fills the list from the elements of a JSON
 * array, and get returns an entry by its index in that list.
 */
package com.obrotro.data.model.phonebook;

import com.obrotro.data.base.TCObject;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Phone extends TCObject
{
    static final Phone instance = new Phone();
	private ArrayList values = new ArrayList();
	
	public static Phone getInstance() {
		return instance;
	}
	
	public void setup(JSONArray json) {
		log("setup phonebook "+json);
		if (json==null) {
			return;
		}
		try {
			// The list is cleared before refilling, so setup replaces entries rather than
			// appending; a null array returns earlier and leaves the previous entries in place.
			values.clear();
			for (int i=0; i<json.size(); i++) {
				values.add(json.get(i));
			}	
		} catch (Exception ex) {}
	}

	public static JSONObject get(Integer id) {
		return getInstance().mget(id);
	}

	public ArrayList getValues() {
		return getInstance().values;
	}
	
	public JSONObject mget(Integer id) {
		// id is a position in values, so entries keep the order of the array given to setup.
		JSONObject ret = (JSONObject)values.get(id);
		if (ret==null) {
			log("Undefined: "+id);
			return null;
		}
		return ret;
	}
}
