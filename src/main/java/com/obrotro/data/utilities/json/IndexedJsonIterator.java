/*
 * Walks a JSONObject whose keys are decimal numbers ("1", "2", …) in numeric order. getNext skips
 * up to five missing keys in a row. hasNext checks the same six-key window, so the two agree on
 * when the walk ends. toJsonArray returns all values sorted by their numeric key.
 */
package com.obrotro.data.utilities.json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class IndexedJsonIterator {

    private JSONObject json;
    private int index;

    public IndexedJsonIterator(JSONObject jsonObject){
        json = jsonObject;
        index = 1;
    }

    public boolean hasNext(){

        // Checks the current index and the five after it, the same keys getNext reaches.
        for(int i = index; i < index + 6; i++){
            if (get(i) != null)
                return true;
        }

        return false;
    }

    public JSONObject getNext(){
        JSONObject result = get();
        index++;

        // If keys are 1, 2 and 5, the call after returning "2" tries 3 and then 4, both null, then
        // finds 5 and leaves index at 6; a gap of six or more returns null.
        for (int i = 0; i < 5; i++){
            if (result == null){
                result = get();
                index++;
            }
        }

        return result;
    }

    private JSONObject get(){
        return get(index);
    }

    private JSONObject get(int index){
        return json == null ? null : (JSONObject)json.get(new Integer(index).toString());
    }

    public JSONArray toJsonArray(){

        JSONArray result = new JSONArray();
        List<String> keys = new ArrayList<String>();
        // Every key must be a decimal integer, or the numeric sort below throws
        // NumberFormatException.
        for(Object k : json.keySet())
            keys.add(k.toString());

        // Sorted by number, so "2" comes before "10".
        Collections.sort(keys, (a, b) -> Integer.valueOf(a).compareTo(Integer.valueOf(b)));

        for (String key : keys){
            result.add(json.get(key));
        }

        return result;
    }
}
