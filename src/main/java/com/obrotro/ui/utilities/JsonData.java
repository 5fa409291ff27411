package com.obrotro.ui.utilities;

import org.json.simple.JSONObject;

/**
 * Class for data with JsonSupport
 *
 */
public class JsonData {
	/**
	 * Jsondata
	 */
	private final JSONObject jsonobject;

	/**
	 * Instantiates a new JsonData
	 *
	 * @param jsonobject the jsonobject
	 */
	public JsonData(JSONObject jsonobject) {
		this.jsonobject = jsonobject;
	}

	/**
	 * Returns an integer from json data according to the key
	 *
	 * @param key the key to search for in json data e.g. id
	 *
	 * @return the value in form of integer for the specified key in json data
	 */
	protected int getInt(String key)  {
		// Missing keys and JSON null give 0. Any other value must be an integer within int range;
		// "3.5", "abc" or 3000000000 throw NumberFormatException.
		String value = getString(key);

		if(!value.isEmpty()) {
			return Integer.parseInt(value);
		}

		return 0;
	}

    /**
     * Returns an String from json data according to the key
     *
     * @param key the key to search for in json data e.g. id
     *
     * @return the value in form of string for the specified key in json data
     */
    protected String getString(String key) {
        Object result = getObjectFromJson(key);
        // A null object, a missing key and a JSON null all map to the empty string.
        if(result == null) {
            return "";
        }
        return result.toString();
    }

	/**
	 * Returns a Object from json data specified by the key
	 *
	 * @param key the key to search for in json data e.g. id
	 *
	 * @return the object
	 */
	private Object getObjectFromJson(String key) {
		if(jsonobject != null) {
			return jsonobject.get(key);
		}
		return null;
	}

	/**
	 *
	 * @return true, if valid with default implementation
	 */
	public boolean isValid(){
		// Subclasses override this to reject incomplete data; the base class accepts everything.
		return true;
	}
}
