/*
 * Receiver for JSON messages from the socket; Connection implements it and only logs them.
 */
package com.obrotro.data.connection;

import org.json.simple.JSONObject;

public interface SocketInterface {
    void getSocketData(JSONObject message);
}
