/*
 * Keeps one shared table of settings read from a JSON array of objects, each with id, enabled and
 * value fields. setup stores a flag of 1 or -1 for each id and, when it is non-empty, a string
 * value. get and getValue look these up by the string form of a numeric id, returning 0 or an
 * empty string for unknown ids.
 */
package com.obrotro.data.model.settings;

import com.obrotro.data.base.TCObject;

import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Settings extends TCObject
{
    static final Settings instance = new Settings();
	private HashMap<String, Integer> item = new HashMap<String, Integer>();
	private HashMap<String, String> itemValue = new HashMap<String, String>();
	
	public static Settings getInstance() {
		return instance;
	}
	
	public void setup(JSONArray json) {
		log("tcsettings json "+json);
		if (json==null) {
			return;
		}
		// Earlier entries are not cleared, so a repeated setup overwrites matching ids and keeps
		// the rest; an exception ends the loop but keeps entries already read.
		try {
			for (int i=0; i<json.size(); i++) {
				JSONObject objJson = (JSONObject)json.get(i);
				// An enabled value of "0" or "-1" stores -1 and anything else stores 1, so get
				// yields 1 for enabled, -1 for disabled and 0 for an id never loaded.
				if (objJson.get("enabled").toString().equals("0")) {
					item.put(objJson.get("id").toString(), -1);
				} else if (objJson.get("enabled").toString().equals("-1")) {
					item.put(objJson.get("id").toString(), -1);
				} else {
					item.put(objJson.get("id").toString(), 1);
				}
				if (objJson.get("value").toString().length()>0) {
					itemValue.put(objJson.get("id").toString(), objJson.get("value").toString());
				}
			}	
		} catch (Exception ex) {log("tcsettings ex "+ex.getMessage());}
		log("tcsettings ready "+item.toString());
	}

	public static Integer get(Integer id) {
		return getInstance().mget(id);
	}

	public static String getValue(Integer id) {
		return getInstance().mgetValue(id);
	}
	
	public Integer mget(Integer id) {
		// Keys were stored as strings, so id 5 is looked up as "5".
		Integer ret = item.get(id.toString());
		log("tcsettings values "+item.toString());
		if (ret==null) {
			log("Undefined: "+id);
			return 0;
		}
		return ret;
	}

	public String mgetValue(Integer id) {
		String ret = itemValue.get(id.toString());
		log("tcsettings values "+itemValue.toString());
		if (ret==null) {
			log("Undefined: "+id);
			return "";
		}
		return ret;
	}
}
