/*
 * Callbacks for Connection.asyncRequest: requestStart fires first, then the requestDone overload
 * that matches whether a transfer object was given.
 */
package com.obrotro.data.connection;

import org.json.simple.JSONObject;

public interface ConnectionInterface {
    
    void requestStart();
    void requestDone(String method, JSONObject json);
    void requestDone(String method, JSONObject json, Object transfer);
    void requestFail();
    
}
