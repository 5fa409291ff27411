package com.obrotro.data.utilities.json;

import android.database.Cursor;
import android.util.Log;

import com.obrotro.data.base.TCObject;
import com.obrotro.utilities.logging.TCLogger;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

public class JSONHelper extends TCObject {

    public static TreeMap<String, Object> getRawHash(String jsonString){
        TreeMap<String, Object> jsonMap = new TreeMap<String, Object>();

        JSONParser parser = new JSONParser();
        TCLogger.longOut("JSONHelper json", jsonString);

        // If parsing fails, or the top-level value is neither an object nor an array, the returned
        // map is empty.
        try {
            Object obj = parser.parse(jsonString);
            // test is object
            if (JSONArray.class == obj.getClass()){
                // The elements' entries are merged, so every key of any element is kept; a later
                // element's value replaces an earlier one's.
                for(int i = 0; i<((JSONArray)obj).size(); i++){
                    jsonMap.putAll(getJSONTreeMap((JSONObject) ((JSONArray)obj).get(i)));
                }
            }
            else if(JSONObject.class == obj.getClass()){
                jsonMap = getJSONTreeMap((JSONObject)obj);
            }

        } catch (Exception e) {
            e.printStackTrace();
            TCLogger.longOut("JSONHelper ex", Log.getStackTraceString(e));
        }

        TCLogger.longOut(JSONObject.class.getName(), jsonMap.toString());

        return jsonMap;
    }

    /**
     * Null values are stored as "", so the map never holds null. A non-String key throws inside
     * the try, which returns the entries copied so far.
     */
    public static TreeMap<String, Object> getJSONTreeMap(JSONObject json){
        TreeMap<String, Object> jsonMap = new TreeMap<String, Object>();
        Set keys =  json.keySet();    // get all keys
        Object key;
        Iterator i = keys.iterator();
        try{
        while (i.hasNext()){    // loop to get key
            key = i.next();
            if (json.containsKey(key))
                if (json.get(key) != null)
                    jsonMap.put((String)key, json.get(key));
                else
                    jsonMap.put((String)key, "");
            else
                jsonMap.put((String)key, "");
        }

        } catch (Exception e) {
        e.printStackTrace();
        TCLogger.longOut("JSONHelper ex", Log.getStackTraceString(e));
    }

        return jsonMap;
    }

    public static JSONArray getArrayList(String jsonString){
        return (JSONArray)JSONValue.parse(jsonString);
    }

    public static String[] getList(String jsonResult){

        // Splits on "}" "," "{" boundaries, with optional whitespace. The delimiters are removed,
        // so "[{a},{b}]" gives "[{a" and "b}]".
        return jsonResult.split("\\}\\s*,\\s*\\{");
    }

    /**
     * Builds JSON text for the cursor's current row. String columns are quoted, while other types
     * are written raw. Column names are not escaped, and a null in a non-string column becomes the
     * literal null.
     */
    public static String jsonfromCursor(Cursor cursor) {

        String json = "{";
        for(int index = 0; index < cursor.getColumnCount(); index++){

            // propriety name
            String columnName = cursor.getColumnName(index);
            // propriety value
            String propValue = cursor.getString(index);

            // mask string with " because a valid json propriety name is a valid javascript's literal string
            boolean stringValue = cursor.getType(index) == Cursor.FIELD_TYPE_STRING;

            // A "needed" value containing both brackets is written unquoted, as raw array text,
            // and its quotes are left unescaped.
            if (columnName.equals("needed") && propValue != null && propValue.contains("[") && propValue.contains("]"))
                stringValue = false;
            else if(propValue != null){

                        // Quotes, backslashes and control characters are escaped as JSON text.
                        propValue = JSONValue.escape(propValue);
                    }

            json = json + "\"" + columnName + "\":" + (stringValue ? "\"" : "") + propValue + (stringValue ? "\"" : "");
            // if this is not the last element, put the comma delimiter at the end of the element
            if (index < cursor.getColumnCount() - 1) json = json + ", ";
        }

        json = json + "}";
        return json;
    }

}
