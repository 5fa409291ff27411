/*
 * Keeps one static socket.io connection, created lazily through getIO or rebuilt by connect, which
 * first tears down any old socket. On connect, the client emits an authenticate event carrying
 * Connection's token. The server's connected and ping events refresh lastEventRecived, and ping is
 * answered with pong. checkConnection acts as a watchdog: unless stopReconnect is set, it
 * reconnects when the socket reports itself disconnected or no event has arrived for more than
 * maxTimeAfterReconnect seconds. disconnect sets stopReconnect, and only a later connected event
 * clears it.
 */
package com.obrotro.data.connection;

import com.obrotro.data.DataManager;
import com.obrotro.data.base.TCObject;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

public class TCSocket extends TCObject {

	private static final TCSocket instance = new TCSocket();
	public static TCSocket getInstance() { return instance; }

	private static Socket socket = null;
	
	private Date lastEventRecived = new Date();
	/**
	 * Measured in seconds and compared against the whole seconds elapsed since the last event.
	 */
	private long maxTimeAfterReconnect = 90;

	private static Boolean stopReconnect = false;
	
	private Map<String,SocketInterface> callable = new HashMap<String,SocketInterface>();
	
	public static Socket getIO() {
		if (socket != null)
			return socket;
		getInstance().connect();
		return socket;
	}
	
	public void reconnect() {
		if (!getIO().connected()) {
			getInstance().connect();
		}
	}
	
	
	public void checkConnection() {
		
		// Calling getIO here creates and connects a socket when none exists yet.
		log("socket is connected ?" + getIO().connected());
		log("socket is stopReconnect ?" + stopReconnect);
		if (stopReconnect) return;
		
		if (lastEventRecived != null) {
			
			long now = new Date().getTime();
			long lastEvent = lastEventRecived.getTime();
			long inMilisec = now - lastEvent;
			
			// Integer division truncates, so 90,999 ms gives 90 seconds, which is not above the 90
			// limit. 91,000 ms gives 91 and triggers the reconnect.
			long lastEventRecivedAgo = inMilisec / 1000;
			
			log("socket lastEventRecived? " + lastEventRecivedAgo);
			
			if (lastEventRecivedAgo > maxTimeAfterReconnect 
					|| !getIO().connected()) {
				
				log("reconnect right now");

				// This reconnects the existing socket object rather than rebuilding it through
				// connect().
				getIO().connect();
				
			}
			
		}
		
		 
	}
	
	public void connect() {
		
		// disconnect sets stopReconnect, so checkConnection stays idle from here until the
		// server's connected event clears it.
		disconnect();
		
		try {
	        IO.Options opts = new IO.Options();
	        // forceNew gives this socket its own manager instead of reusing a cached one for the
	        // same URL, and reconnection lets the library retry on its own.
	        opts.forceNew = true;
	        opts.reconnection = true;
			
			
			socket = IO.socket(DataManager.getInstance().getSocketUrl(),opts);
		} catch (URISyntaxException e) {
			log("exception " + e.getMessage());
			e.printStackTrace();
		}
		
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
           public void call(Object... args) {
	           JSONObject authenticate = new JSONObject();
	           authenticate.put("token", Connection.getInstance().getToken());
	           log("socket connect, emit authenticate" + authenticate.toString());
	           socket.emit("authenticate", authenticate);
	           
           }
        });
		
        socket.on("connected", new Emitter.Listener() {
           public void call(Object... args) {
        	   
       			lastEventRecived = new Date();
       			stopReconnect = false;

        	   log("socket connected event " + Connection.getInstance().getToken());
				
           }
        });
        
        
        socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
           public void call(Object... args) {

        	   log("socket disconnect event");
           }
        });
        
        

        socket.on("disconnected", new Emitter.Listener() {
           public void call(Object... args) {
        	   log("socket disconnected event");
           }
        });
        
        
        socket.on("ping", new Emitter.Listener() {
           public void call(Object... args) {

        	   log("socket ping event recived " + Connection.getInstance().getToken());
        	   
       			lastEventRecived = new Date();
       			
				socket.emit("pong", "pong");
				
           }
        });

    	socket.connect();
	}

	
	
    public void disconnect() {
    	
    	if (socket != null) {
    		log("socket disconnect " + Connection.getInstance().getToken());
    		// off() drops every listener, so the old socket stops updating lastEventRecived.
    		// Clearing the field below makes the next getIO build a new socket.
    		socket.off();
    		socket.off(Socket.EVENT_CONNECT);
    		socket.disconnect();
    		stopReconnect = true;
    		socket = null;
    	}
		
	}
    
    
    
}
