/*
 * Acts as a single shared client for the API server. Synchronous helpers build a WebClient for a
 * URL, run it and return the response body, or null on failure. Asynchronous calls go through
 * TCJsonAsyncClient and report back through response handler callbacks. Most routes hang off
 * getRootUrl, which combines the API server from DataManager with a token that getToken reads from
 * KeyValueStorage or fetches through Authentication. The public isConnected flag is set by the
 * token checks, cleared by logout and read by both postLocation overloads, which do nothing while
 * it is false.
 */
package com.obrotro.data.connection;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.util.Base64;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.loopj.android.http.RequestParams;
import com.obrotro.data.DataManager;
import com.obrotro.data.base.TCObject;
import com.obrotro.data.concurrency.TCTask;
import com.obrotro.data.concurrency.TaskParams;
import com.obrotro.data.concurrency.TaskResult;
import com.obrotro.data.location.TCGeoLocation;
import com.obrotro.data.model.settings.SettingsFromDB;
import com.obrotro.data.model.shipment.Shipment;
import com.obrotro.data.model.stack.StackItem;
import com.obrotro.data.model.tcdatetime.TCDatetime;
import com.obrotro.data.notifications.NotificationCenter;
import com.obrotro.data.scan.CodeItem;
import com.obrotro.data.userdata.KeyValueStorage;
import com.obrotro.utilities.calculation.Kalman;
import com.obrotro.utilities.date.TCDateHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class Connection extends TCObject implements SocketInterface {
    
    /**
     * Created eagerly; the private constructor below keeps this the only instance.
     */
    private static final Connection instance = new Connection();
    
    private ConnectionInterface delegate;

    /**
     * Set true only when a token check gets a non-empty response whose status is below 400; logout
     * clears it from both of its callbacks.
     */
    public Boolean isConnected = false;

    private Integer statusCode;

    private Connection() { }
    
    public static Connection getInstance() {
        return instance;
    }
    
    /**
     * Sends "statusChanged" with true on every call, even when the code is unchanged.
     */
    public void setStatusCode(Integer sc) {
        NotificationCenter.getInstance().notify("statusChanged", true, null);
        statusCode = sc;
    }
    
    public Integer getStatusCode() {
        return statusCode;
    }
    
    /**
     * Any exception is swallowed and gives null, so callers treat null as failure; ping relies on
     * this.
     */
    public String doGETRequest(String url) {
        WebClient client = new WebClient(url);
        String result = null;
        try {
            client.Execute(RequestMethod.GET);
            result = client.getResponse();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Each map entry becomes a request parameter; putStack passes one entry with an empty key
     * holding the whole JSON body.
     */
    private String doRequest(String method, String url, HashMap<String, String> params) {
        WebClient webClient = new WebClient(url);

        for(String key : params.keySet()) {
            webClient.AddParam(key, params.get(key));
        }

        String res = null;
        try {
            webClient.Execute(httpMethod(method));
            res = webClient.getResponse();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return res;
    }
    
    /**
     * Matching is exact and case-sensitive, so any other string, including lowercase "post",
     * yields GET; a null method throws NullPointerException.
     */
    private RequestMethod httpMethod(String method) {
    	RequestMethod m = RequestMethod.GET;
    	if(method.equals("POST")) {
    		m = RequestMethod.POST;
    	}else if (method.equals("PUT")) {
    		m = RequestMethod.PUT;
        } else if (method.equals("DELETE")) {
    		m = RequestMethod.DELETE;
    	}
        return m;
    }
    
    /**
     * Success only means some body came back; its content is not inspected.
     */
    public boolean ping(String apiServer) {
    	String url = apiServer + "/d3bb0f0d5c996d3f27a53dddc90be2db/PING";
    	log("Ping", url);
        String res = doGETRequest(url);
        return res != null;
    }
    
    /**
     * Uses HTTP Basic authentication with the stored email and password rather than a token, and
     * returns the raw body or null.
     */
    public String authenticate() {
    	String url = DataManager.getInstance().getApiServer() + "/d3bb0f0d5c996d3f27a53dddc90be2db/AUTH";
    	log("authentication url:" + url);
        log("apiserver: " + DataManager.getInstance().getApiServer());
        log("authenticate: " + KeyValueStorage.getInstance().getEmail());

    	String res = null;
    	WebClient client = new WebClient(url);
        // set auth
        client.AddHeader("Authorization", "Basic " + Base64.encodeToString((KeyValueStorage.getInstance().getEmail() + ":" + KeyValueStorage.getInstance().getPassword()).getBytes(), Base64.NO_WRAP));
        client.AddHeader("version", DataManager.getInstance().getInstalledAppVersion());

    	try {
    		client.Execute(RequestMethod.GET);
    		res = client.getResponse();
        } catch (Exception e) {
            e.printStackTrace();
        } 
        return res;
    }
    
    public String getDevice() {
    	String url = getRootUrl() + "DEVICE";
    	log("Url: " + url);
        String res = doGETRequest(url);
        log("Device: " + res);
        return res;
    }
    
    /**
     * A stored token wins; Authentication is asked only when none is stored, and this method does
     * not store what it returns.
     */
    public String getToken() {
    	String token = KeyValueStorage.getInstance().getToken();
    	if(token==null) {
    		Authentication authentication = new Authentication();
    		token = authentication.getToken();
    	}
    	// Logs only whether a token exists, never its value.
    	log("/TOKEN/: " + (token != null ? "present" : "null"));
    	return token;
    }
    
    /**
     * Starts an asynchronous POST to DEVICE and returns an empty string at once, before any
     * response; the outcome is only logged.
     */
    public String setDevice(Context context) {
        log("GCMDeviceToken " );

        String deviceToken = DataManager.getInstance().getDeviceId();
        TCJsonAsyncClient client = new TCJsonAsyncClient();
        RequestParams params = new RequestParams();
        params.put("version", DataManager.getInstance().getInstalledAppVersion());
        params.put("device_id", deviceToken);
        params.put("push_device_token", "");
        params.put("os", "android");

        params.put("manufacturer", Build.MANUFACTURER);
        params.put("brand", Build.BRAND);
        params.put("model", Build.MODEL);
        params.put("product", Build.PRODUCT);
        params.put("version_sdk", Build.VERSION.SDK_INT);
        params.put("version_release", Build.VERSION.RELEASE);
        params.put("serial_number", getSerialNumber());

        client.post("DEVICE", params, new TCJsonHttpResponseHandler(null) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Connection.this.log("GCMDeviceToken response " + response.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] header, String response, Throwable e) {
                Connection.this.log("GCMDeviceToken error " + response);
            }
        });
        return "";
    }

    /**
     * Any exception while reading Build.SERIAL leaves the value "UNKNOWN".
     */
    private String getSerialNumber() {
        String serial = "UNKNOWN";
        try {
            serial = Build.SERIAL;
        } catch (Exception ex) {}
        return serial;
    }
    
    public String getAddresses() {
    	String url = getRootUrl() + "ADDRESSES";
        log("Addresses Url: " + url);
        String res = doGETRequest(url);
        log("Addresses: " + res);
        return res;
    }
    
    public String getJobs() {
        String url = getRootUrl() + "JOBS";
        log("Jobs Url: " + url);
        String res = doGETRequest(url);
        log("Jobs: " + res);
        return res;
    }
    
    /**
     * isConnected ends false whether the server accepts the logout or fails, but only once a
     * callback runs; the socket is disconnected immediately without waiting.
     */
    public void logout() {
        TCJsonAsyncClient client = new TCJsonAsyncClient();
        client.get("LOGOUT", null, new TCJsonHttpResponseHandler(null) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Connection.getInstance().isConnected = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] header, String response, Throwable e) {
                Connection.getInstance().isConnected = false;
            }
        });

        TCSocket.getInstance().disconnect();
    }
    
    private String getClientUrl() {
        return getRootUrl();
    }

    /**
     * Adds the route and a trailing slash to the token root, e.g. root "S/TOKEN/abc/" with
     * "SHIPMENTS/BARCODES" gives "S/TOKEN/abc/SHIPMENTS/BARCODES/".
     */
    public String getClientUrl(String url) {
    	url = getClientUrl() + url + "/";
    	log("url: " + url);
        return url;
    }

    public void postCurrentLocation(boolean notify) {
    }
    
    /**
     * Returns without sending or queueing when disconnected or when KeyValueStorage lacks a token
     * or API server. Otherwise it builds one JSON payload and either posts it or queues it.
     */
    public void postLocation(Location location, Kalman kfgLocation, final boolean notify) {
        log("postLocation " + getInstance().isConnected);
        if (!getInstance().isConnected) {
            return;
        }
        String apiServer;
        String token = KeyValueStorage.getInstance().getToken();
        apiServer = KeyValueStorage.getInstance().getApiServer();

        if (token == null || apiServer == null) {
            return;
        }

        TCJsonAsyncClient client = new TCJsonAsyncClient();
        JSONObject postData = new JSONObject();
        HashMap<String, String> address = DataManager.getInstance().getAddressFromLocation(location);
        RequestParams params = new RequestParams();
        
        // A filtered position adds its own latitude, longitude and accuracy; without one the geo
        // filter is reinitialised instead.
        if(kfgLocation != null) {
            postData.put("kfg_latitude",  String.valueOf(kfgLocation.lat));
            postData.put("kfg_longitude",  String.valueOf(kfgLocation.lng));
            postData.put("kfg_accuracy",  String.valueOf(kfgLocation.getAccuracy()));
        } else {
            TCGeoLocation.getInstance().initFilter();
        }
        
        postData.put("latitude", String.valueOf(location.getLatitude()));
        postData.put("longitude", String.valueOf(location.getLongitude()));
        // Location speed is in metres per second, so multiplying by 3.6 gives km/h: 10 m/s becomes
        // 36.0.
        postData.put("speed", String.valueOf(location.getSpeed() * 3.6));
        postData.put("accuracy", String.valueOf(location.getAccuracy()));
        postData.put("altitude", String.valueOf(location.getAltitude()));
        postData.put("bearing", String.valueOf(location.getBearing()));
        postData.put("client_datetime", TCDateHelper.getTimeString(TCDatetime.getInstance().getDate()));

        // Address fields are added only when the lookup returned a non-empty map.
        if (address != null && address.size() > 0) {
            postData.put("address_street", address.get("street"));
            postData.put("address_city", address.get("city"));
            postData.put("address_state", address.get("state"));
            postData.put("address_country", address.get("country"));
            postData.put("address_zipcode", address.get("zipcode"));
            postData.put("address_additional", address.get("additional"));
        }

        log("post location to server " + postData.toString());

        // Posts only when both online and connected. When online but not connected, nothing is
        // sent or queued; queueing happens only when offline.
        if(DataManager.getInstance().isOnline() && DataManager.getInstance().isConnected()) {

            // Copies every JSON entry into form parameters as strings.
            Set<Object> postKeys = postData.keySet();
            for (Object k : postKeys) {
                final String ks = k.toString();
                params.put(ks, postData.get(ks).toString());
            }

            client.post("LOCATION", params, new TCJsonHttpResponseHandler(null) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Connection.this.log("postLocation " + response);
                    if(notify) {
                        NotificationCenter.getInstance().notify("postLocation", true, null);
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] header, String response, Throwable e) {
                    super.onFailure(statusCode, header, response, e);
                    if(notify) {
                        NotificationCenter.getInstance().notify("postLocation", false, null);
                    }
                }
            });
        } else if (!DataManager.getInstance().isOnline()) {
            SettingsFromDB.getInstance();
            // setting 11 enables collecting locations while offline
            if (SettingsFromDB.get(11) == 1) {
                // Queues the payload as a POST to LOCATION and starts the background transfer of
                // the stack.
                DataManager.getInstance().addItemToStack(postData, "POST", "LOCATION");
                DataManager.getInstance().transactStackToApiInBg();
            }
        }
    }
    
    /**
     * Skips sending when the lat and lng strings are both exactly "0.0"; "0" or "0.00" still goes
     * out. This overload sends only coordinates and time and never queues offline.
     */
    public void postLocation(String lat, String lng, final boolean notify) {
        if (!getInstance().isConnected) {
            return;
        }
        if(lat.equals("0.0") && lng.equals("0.0")) {
            return;
        }
        String apiServer;
        String token = KeyValueStorage.getInstance().getToken();
        
        apiServer = KeyValueStorage.getInstance().getApiServer();

        if (token == null || apiServer == null) {
            return;
        }
        TCJsonAsyncClient client = new TCJsonAsyncClient();
        RequestParams params = new RequestParams();
        params.put("latitude", lat);
        params.put("longitude", lng);
        params.put("client_datetime", TCDateHelper.getTimeString(TCDatetime.getInstance().getDate()));
        client.post("LOCATION", params, new TCJsonHttpResponseHandler(null) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if(notify) {
                    NotificationCenter.getInstance().notify("postLocation", true, null);
                }
                
            }

            @Override
            public void onFailure(int statusCode, Header[] header, String response, Throwable e) {
                if(notify) {
                    NotificationCenter.getInstance().notify("postLocation", false, null);
                }
            }
        });
    }

    public void socketConnect() {
        TCSocket.getInstance().connect();
        log("Socket", "start");
    }

    public void socketReConnect() {
        TCSocket.getInstance().reconnect();
        log("Socket", "start");
    }

    @Override
    public void getSocketData(JSONObject message) {
        log("Socket", "Event inner Class");
    }

    /**
     * Returns 500 for a null body or one that does not parse to a JSON object. Otherwise it
     * returns the "status" field as an integer, e.g. {"status":404} gives 404.
     */
    public int getStatus(String responseString) {
        if(responseString == null) {
            return 500;
        }

        JSONObject response = (JSONObject) JSONValue.parse(responseString);

        if (response == null) {
            return 500;
        }

        return new Integer(response.get("status").toString());
    }
    
    /**
     * Returns 401 when no token can be had. Otherwise it sends the item's JSON, with debug set to
     * false, using the item's method to the root plus the item's route. It returns the body's
     * status, or 500 when nothing came back.
     */
    public int putStack(StackItem stackItem) {
        String token = getToken();
        if(token==null) {
            return 401;
        }
        String url =  getRootUrl() + stackItem.getRoute();
        log("url: ", url);
        HashMap<String,String> mParams = new HashMap<>();

        JSONObject json = stackItem.getDataJson();
        json.put("debug", false);

        log("json: ", json.toString());
        mParams.put("", json.toString());
        String response = doRequest(stackItem.getMethod(), url, mParams);
        log("Stack Response" + response);
        return getStatus(response);
    }

    /**
     * Returns null without a token; otherwise the whole JSON string becomes the single parameter
     * key with an empty value.
     */
    public RequestParams parseStackItem(StackItem stackItem) {
        String token = getToken();
        if(token==null) {
            return null;
        }

        RequestParams result = new RequestParams();
        result.put(stackItem.getDataJson().toString(), "");

        return result;
    }
    
    /**
     * Same flow as putStack but always sent to AISHIPMENTERROR, with the previous failure code
     * added as last_error.
     */
    public int putStackError(StackItem stackItem, Integer lastCode) {
        String token = getToken();
        if(token==null) {
            return 401;
        }
        String url =  getRootUrl() + "AISHIPMENTERROR";
        log("url: ", url);
        HashMap<String,String> mParams = new HashMap<>();

        JSONObject json = stackItem.getDataJson();
        json.put("debug", false);
        json.put("last_error", lastCode);

        log("json: ", json.toString());
        mParams.put("", json.toString());
        String response = doRequest(stackItem.getMethod(), url, mParams);
        log("Stack Response" + response);
        return getStatus(response);
    }
    
    /**
     * Calls getToken on every use, which may go through Authentication; server S and token abc
     * give "S/TOKEN/abc/".
     */
    public String getRootUrl() {
        return DataManager.getInstance().getApiServer()+ "/TOKEN/" + getToken() + "/";
    }

    /**
     * Unlike getRootUrl, carries no token in the path.
     */
    public String getV2RootUrl() {
        return DataManager.getInstance().getApiServer() + "/v2";
    }

    @Deprecated
    public void asyncRequest(String url, ConnectionInterface delegate, final String method) {
        this.asyncRequest(url, null, delegate, method);
    }
    
    /**
     * The delegate is kept in the shared field and read again when the response completes. A later
     * call that replaces it before then receives the earlier response.
     */
    @Deprecated
    public void asyncRequest(String url, final Object transfer, ConnectionInterface delegate, final String method) {
        setDelegate(delegate);
        getDelegate().requestStart();
        AsyncHttpClient.getDefaultInstance().getString(url, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
                ObjectMapper mapper = new ObjectMapper();
                JSONObject json = null;
                try {
                    // A failed parse or a missing "result" leaves json null, and null is still
                    // passed to requestDone.
                    JSONObject response = (JSONObject) JSONValue.parse(result);
                    json = (JSONObject) response.get("result");
                } catch (Exception ex) { }

                // Picks the two-argument requestDone when no transfer object was given.
                if(transfer == null) {
                    getDelegate().requestDone(method, json);
                } else {
                    getDelegate().requestDone(method, json, transfer);
                }

            }
        });
    }

    /**
     * Takes a list of CodeItem, joined by CodeItem.codeString, or a String; any other object
     * leaves the code string empty.
     */
    public List<Shipment> getShipmentByBarcodes(Object codeObj, Long modified) {
        List<Shipment> shipments = new ArrayList<Shipment>();
        String codeStr = "";
        if(codeObj instanceof List) {
            codeStr = CodeItem.codeString((List<CodeItem>)codeObj, false);
        } else if(codeObj instanceof String) {
            codeStr = (String)codeObj;
        }

        String type = "BARCODES";

        // Commas and the whitespace after them are removed before the check, so "A, B" is tested
        // as "AB"; a match switches the route to TRACKCODES.
        if(CodeItem.checkTrackCode(codeStr.replaceAll(",\\s*", ""))) {
            type = "TRACKCODES";
        }

        Boolean isSuccess = false;
        try {
            // URLEncoder turns spaces into "+", which is replaced so they travel as "%20" in the
            // path: "A B" becomes "A%20B".
            String url = getClientUrl("SHIPMENTS/" + type) + URLEncoder.encode(codeStr, "UTF-8").replace("+", "%20");

            // The PROGRESS suffix is added only for a non-null, non-zero modification time.
            if (modified != null && modified != 0) {
                url += "/PROGRESS/" + modified;
            }

            String response = doGETRequest(url);

            log("Shipment by barcodes response: " + response);

            JSONObject responseData = (JSONObject) JSONValue.parse(response);

            // Returns before the notification below, so an error status sends no
            // shipmentByBarcodes event.
            if (getStatus(response) > 399) {
                return shipments;
            }

            JSONObject result = (JSONObject) responseData.get("result");
            JSONArray json = (JSONArray) result.get("shipments");
            Boolean isShipmentValid = true;

            // valid only if every shipment carries an id
            if (json != null) {
                Iterator<JSONObject> iterator = json.iterator();
                while (iterator.hasNext()) {
                    JSONObject shipment = iterator.next();
                    if (shipment.get("shipment_id") == null) {
                        isShipmentValid = false;
                    }
                }
            }

            log("Shipment valid? " + isShipmentValid);

            // If any shipment lacks an id, the list stays empty and the notification reports
            // false.
            if (isShipmentValid) {
                shipments = Shipment.shipmentsFromJsonArray(json);
            }

            isSuccess = isShipmentValid;
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Exceptions reach this point with isSuccess still false.
        NotificationCenter.getInstance().notify("shipmentByBarcodes", isSuccess, null);
        return shipments;
    }

    // Check token async

    public interface TokenCheckCallback {

        void onTokenChecked(boolean isValid);

    }

    /**
     * Checks the token held by getRootUrl by requesting "SOCKET/" on a background task.
     * deliverResult sets isConnected and then calls the callback.
     */
    public void testToken(String token, TokenCheckCallback callback) {
        String url = getRootUrl() + "SOCKET/";
        TestTokenTask testTokenTask = new TestTokenTask();
        testTokenTask.setUrl(url);
        testTokenTask.setCallback(callback);
        testTokenTask.execute();
    }

    // Check token sync

    public boolean testToken(String token) {
        // Blocks up to 15 seconds on the latch that the task releases in doInBackground. If the
        // wait times out, the response may still be null, which counts as invalid.
        String url = getRootUrl() + "SOCKET/";
        CountDownLatch latch = new CountDownLatch(1);

        TestTokenTask testTokenTask = new TestTokenTask();
        testTokenTask.setUrl(url);
        testTokenTask.setDoneLatch(latch);
        testTokenTask.execute();

        long timeoutSec = 15;
        try {
            latch.await(timeoutSec, TimeUnit.SECONDS);
        } catch (InterruptedException ite) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }

        String response = testTokenTask.getResponse();
        // E.g. status 200 gives true, while 401, an empty body or an unparseable body (500) give
        // false.
        boolean tokenValid = (response != null) && (!response.isEmpty()) && (Connection.this.getStatus(response) < 400);
        log("TestTokenTask token: " + tokenValid + " url:" + url + " Response " + response);

        Connection.getInstance().isConnected = tokenValid;

        return tokenValid;
    }

    /**
     * Runs one GET in task() and keeps the body. doInBackground releases the waiting thread, and
     * after or onError both mark it ready and deliver the result. A synchronous check therefore
     * sets isConnected twice.
     */
    class TestTokenTask extends TCTask {
        private boolean ready;
        private String url;
        /**
         * volatile so the thread waiting in testToken sees the body written on the background
         * thread.
         */
        private volatile String response;
        private CountDownLatch doneLatch;
        private TokenCheckCallback callback;

        private String getUrl() {
            return url;
        }

        void setUrl(String url) {
            this.url = url;
        }

        void setDoneLatch(CountDownLatch latch) {
            this.doneLatch = latch;
        }

        void setCallback(TokenCheckCallback callback) {
            this.callback = callback;
        }

        String getResponse() {
            return response;
        }

        private void setResponse(String response) {
            this.response = response;
        }

        boolean isReady() {
            return ready;
        }

        private void setReady(boolean ready) {
            this.ready = ready;
        }

        @Override
        protected TaskResult doInBackground(TaskParams... params) {
            try {
                return super.doInBackground(params);
            } finally {
                if (doneLatch != null) {
                    doneLatch.countDown();
                }
            }
        }

        @Override
        protected void task(TaskParams params) throws Exception {
            setResponse(Connection.this.doGETRequest(getUrl()));
        }

        @Override
        protected void before() {
            setReady(false);
        }

        @Override
        protected void after(TaskResult result) {
            Connection.this.log("TestTokenTask ready after true");
            setReady(true);

            deliverResult();
        }

        @Override
        protected void onError(TaskResult result) {
            Connection.this.log("TestTokenTask ready true onError");
            setReady(true);

            deliverResult();
        }

        /**
         * Uses the same validity rule as the synchronous testToken; the callback is null in the
         * synchronous case and is skipped.
         */
        private void deliverResult() {
            String url = getUrl();
            String response = getResponse();
            boolean tokenValid = (response != null) && (!response.isEmpty()) && (Connection.this.getStatus(response) < 400);
            Connection.this.log("TestTokenTask token: " + tokenValid + " url:" + url + " Response " + response);
            Connection.getInstance().isConnected = tokenValid;

            if (callback != null) {
                callback.onTokenChecked(tokenValid);
            }
        }
    }


    public ConnectionInterface getDelegate() {
        return delegate;
    }
    
    public void setDelegate(ConnectionInterface delegate) {
        this.delegate = delegate;
    }
    
    public static final String SENDER_ID = "YOUR_SENDER_ID";
}
