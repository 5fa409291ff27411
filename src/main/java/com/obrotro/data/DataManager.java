/*
 * Singleton that the app's screens and services call for stored or fetched data. setup must run
 * first, because it creates the database helper that every query here uses and that
 * StaticDataBaseTable reuses. After a login, loadAfterLogin fetches the device configuration and
 * the addresses, then has DatabaseTableCreation build the client tables on the main thread. Its
 * readiness callback starts loadJobs on a new thread, which refills the shipments and barcodes
 * tables and posts "loadJobs" through NotificationCenter. The device JSON is cached in memory and
 * in the cache table, and the jobs list is cached until a write clears it with setJobs(null).
 * Outgoing requests wait as rows of the stack table, which transactStackToApi sends in id order
 * while reporting progress by local broadcast.
 */
package com.obrotro.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obrotro.BuildConfig;
import com.obrotro.R;
import com.obrotro.data.base.TCObject;
import com.obrotro.data.connection.Connection;
import com.obrotro.data.connection.RequestMethod;
import com.obrotro.data.connection.TCSocket;
import com.obrotro.data.connection.WebClient;
import com.obrotro.data.database.DatabaseTableCreation;
import com.obrotro.data.database.DatabaseTableCreator;
import com.obrotro.data.database.StaticDataBaseTable;
import com.obrotro.data.database.TCDBOpenHelper;
import com.obrotro.data.database.dynamic.DynamicObjectCollection;
import com.obrotro.data.model.address.TCAddress;
import com.obrotro.data.model.barcode.TCBarcode;
import com.obrotro.data.model.chargingtypes.ChargingTypes;
import com.obrotro.data.model.language.L;
import com.obrotro.data.model.phonebook.Phone;
import com.obrotro.data.model.settings.SettingsFromDB;
import com.obrotro.data.model.shipment.Shipment;
import com.obrotro.data.model.shipmentvars.ShipmentVars;
import com.obrotro.data.model.stack.StackItem;
import com.obrotro.data.model.tcdatetime.TCDatetime;
import com.obrotro.data.notifications.NotificationCenter;
import com.obrotro.data.scan.CodeItem;
import com.obrotro.data.userdata.KeyValueStorage;
import com.obrotro.tobeextracted.images.PDImage;
import com.obrotro.tobeextracted.images.PDPhotoDocumentation;
import com.obrotro.ui.message.Coworker;
import com.obrotro.utilities.logging.TCLogger;
import com.obrotro.utilities.settings.TCSettings;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * The app's central data access: server URLs, the cached device configuration, the local database
 * (jobs, barcodes, addresses, the stack of requests to send), remote and local logging, sounds.
 */
public class DataManager extends TCObject implements DatabaseTableCreator {
    /**
     * Action of the local broadcasts sent by transactStackToApi; its "status" extra is "offline",
     * "sending", "success" or "failure".
     */
    public static final String TRANSMISSION_STATUS = "com.obrotro.TRANSMISSION_STATUS";
    /**
     * Created eagerly with no context or helper, so calls that reach the database before setup has
     * run throw a NullPointerException.
     */
    private static final DataManager instance = new DataManager();

    private Context context;
    private TCDBOpenHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * Parsed device configuration; null means it has not been read yet, and getDevice then loads
     * it from the cache table.
     */
    private JSONObject device;
    /**
     * Cached result of getAlternativeJobs; every method here that changes shipments sets it back
     * to null, so the next read queries the table again.
     */
    private List<Shipment> jobs;
    /**
     * Only tested for null by shouldReloadCoworkers; the parsed coworkers are kept in coworkers
     * instead.
     */
    private JSONObject coworkerJson;
    private final HashMap<Integer, Coworker> coworkers = new HashMap<>();
    /**
     * Unread counts by member id. parseCoworkerJson clears coworkers but only overwrites the
     * counts of members it sees, so counts of members no longer listed remain.
     */
    private final HashMap<Integer, Integer> messageCounts = new HashMap<>();

    public static DataManager getInstance() {
        return instance;
    }

    /**
     * Accepts any text that Double.parseDouble accepts, e.g. "1e3" or " 42 " (surrounding
     * whitespace is trimmed); null gives false instead of throwing.
     */
    public static boolean isNumeric(String s) {
        if (s == null) return false;
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // ---- set-up, database, URLs ----

    public void setup(Context appContext) {
        // Keeps the application context where there is one, so this long-lived singleton holds no
        // Activity; falls back to the given context when that is null.
        context = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
        TCLogger.getInstance(context);
        dbHelper = new TCDBOpenHelper(context, "trackcode.db", null);
        // StaticDataBaseTable reads this static helper, so any scheme(...) call, such as the one
        // in loadAddresses, must come after setup.
        StaticDataBaseTable.dbhelper = dbHelper;
        // Clearing the handle and the caches makes a repeated setup reopen the database and
        // re-read the device config from the cache table.
        database = null;
        device = null;
        jobs = null;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Synchronized so that all threads share one handle; it is reopened when it was never opened,
     * was closed elsewhere, or came back read-only.
     */
    public synchronized SQLiteDatabase getWriteableDB() {
        if (database == null || !database.isOpen() || database.isReadOnly()) {
            database = dbHelper.getWritableDatabase();
        }
        return database;
    }

    public List<String> getPossibleTableKeys(String table) {
        List<String> keys = new ArrayList<>();
        Cursor c = getWriteableDB().rawQuery("PRAGMA table_info(" + table + ")", null);
        while (c.moveToNext()) keys.add(c.getString(c.getColumnIndex("name")));
        c.close();
        return keys;
    }

    /** The server of the developer setting; also stored as "apiServer", which postLocation reads. */
    public String getApiServer() {
        String server = TCSettings.getInstance().getApiServer();
        KeyValueStorage.getInstance().setApiServer(server);
        return server;
    }

    public String getRootUrl() {
        return Connection.getInstance().getRootUrl();
    }

    public String getV2RootUrl() {
        return Connection.getInstance().getV2RootUrl();
    }

    /** Socket.IO is served on the API server's host and port. */
    public String getSocketUrl() {
        return getApiServer();
    }

    /**
     * Falls back to the version compiled into BuildConfig when the package manager lookup throws.
     */
    public String getInstalledAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return BuildConfig.VERSION_NAME;
        }
    }

    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public boolean isOnline() {
        // True only when an active network reports itself connected. Unlike isConnected, which
        // reads Connection's own flag, this says nothing about the server.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isConnected() {
        return Connection.getInstance().isConnected;
    }

    /**
     * Reverse-geocodes to the keys street, city, state, country, zipcode and additional; values
     * may be null. Any exception, such as a missing geocoder backend, is logged and leaves the map
     * empty.
     */
    public HashMap<String, String> getAddressFromLocation(Location location) {
        HashMap<String, String> address = new HashMap<>();
        try {
            // The locale only sets the language of the returned names; one result is requested
            // because only the first is used.
            List<Address> found = new Geocoder(context, Locale.GERMANY).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (found == null || found.isEmpty()) return address;
            Address a = found.get(0);
            // Thoroughfare plus house number: "Main St" and "5" give "Main St 5". Without a
            // thoroughfare the key is still present, with a null value.
            address.put("street", a.getThoroughfare() == null ? null : a.getThoroughfare() + (a.getSubThoroughfare() == null ? "" : " " + a.getSubThoroughfare()));
            address.put("city", a.getLocality());
            address.put("state", a.getAdminArea());
            address.put("country", a.getCountryCode());
            address.put("zipcode", a.getPostalCode());
            address.put("additional", a.getFeatureName());
        } catch (Exception e) {
            log("geocoder: " + e.getMessage());
        }
        return address;
    }

    // ---- logging ----

    /** Sends a log entry to the server's LOG route on its own thread, so a crashing thread can call it. */
    public void logDataToApi(final String message, final Throwable t, final String appVersion, final String source,
                             final String category, final HashMap<String, String> extra) {
        // Failures inside the thread are only logged locally, so a log entry that could not be
        // sent is lost rather than retried.
        Thread thread = new Thread(() -> {
            try {
                // Sent as a POST to the root URL plus "LOG", so WebClient form-encodes the
                // parameters as the body.
                WebClient client = new WebClient(getRootUrl() + "LOG");
                client.AddParam("message", message == null ? "" : message);
                if (t != null) {
                    // The full stack trace text goes into "exception", and only when a throwable
                    // was given.
                    StringWriter trace = new StringWriter();
                    t.printStackTrace(new PrintWriter(trace));
                    client.AddParam("exception", trace.toString());
                }
                client.AddParam("version", appVersion == null ? "" : appVersion);
                if (source != null) client.AddParam("source", source);
                if (category != null) client.AddParam("category", category);
                // extra travels as one JSON string parameter, e.g. the map built by
                // collectExceptionContext.
                if (extra != null) client.AddParam("extra", JSONValue.toJSONString(extra));
                client.Execute(RequestMethod.POST);
                log("logDataToApi: " + client.getResponse());
            } catch (Exception e) {
                log("logDataToApi failed: " + e.getMessage());
            }
        });
        thread.start();
    }

    public void logDataToApi(String message, Throwable t, String appVersion) {
        logDataToApi(message, t, appVersion, null, null, null);
    }

    /**
     * Device snapshot meant as the extra of logDataToApi. free_memory is Runtime.freeMemory, the
     * free bytes within the current heap, not the device's memory.
     */
    public HashMap<String, String> collectExceptionContext() {
        HashMap<String, String> info = new HashMap<>();
        info.put("user_id", String.valueOf(KeyValueStorage.getInstance().getId()));
        info.put("device_model", Build.MANUFACTURER + " " + Build.MODEL);
        info.put("android_version", Build.VERSION.RELEASE);
        info.put("online", String.valueOf(isOnline()));
        info.put("free_memory", String.valueOf(Runtime.getRuntime().freeMemory()));
        return info;
    }

    public void logToLocalFile(Boolean flag, String... lines) {
        // Joins the lines with single spaces into one entry; flag is passed unchanged to
        // TCLogger.localLog.
        TCLogger.localLog(this, flag, String.join(" ", lines));
    }

    public void logUserInteractionsToApi(String interaction) {
        // Every interaction is sent with the same source and category and with the installed
        // version, one thread per call as in logDataToApi.
        logDataToApi(interaction, null, getInstalledAppVersion(), "tc-android-user-interaction", "user-interaction", null);
    }

    // ---- sounds, hashes ----

    public void playErrorSound(Context ctx) {
        play(ctx, R.raw.error_alarm_beep);
    }

    public void playScanSound(Context ctx) {
        play(ctx, R.raw.checkout_scanner);
    }

    /**
     * MediaPlayer.create returns null when the resource cannot be prepared, and then nothing
     * plays. Each call owns its own player, which releases itself on completion.
     */
    private void play(Context ctx, int sound) {
        MediaPlayer player = MediaPlayer.create(ctx, sound);
        if (player == null) return;
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }

    public String sha1(String text) {
        return digest("SHA-1", text);
    }

    public String md5(String text) {
        return digest("MD5", text);
    }

    /**
     * Lower-case hex with two digits per byte: 40 characters for SHA-1, 32 for MD5. A null text or
     * an unavailable algorithm or encoding ends in the catch and returns null.
     */
    private String digest(String algorithm, String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"))) {
                // %02x keeps leading zeros and prints a signed byte as its unsigned value: 0x0a
                // gives "0a" and -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    // ---- device configuration (cached in the table "cache" so the next start finds it) ----

    /**
     * What the login screen runs after a token was stored: device config, addresses, the client
     * DB scheme and then the jobs (posted as "loadJobs" when done). Blocks: call it off the UI thread.
     */
    public void loadAfterLogin() {
        // The network calls run one after another on the caller's thread. A failed device fetch
        // only skips the caching in loadDevice, and the later steps still run.
        loadDevice();
        Connection.getInstance().setDevice(context);
        loadAddresses();
        // Table creation is started on the main looper; its callback, onTableCreationReady, then
        // starts the job load on a background thread.
        new Handler(Looper.getMainLooper()).post(() -> new DatabaseTableCreation(this).create("loadJobs", null));
    }

    @Override
    public void onTableCreationReady(String key, Object item) {
        loadJobsInBackGround();
    }

    /**
     * Only a status-200 reply with an object result replaces the cached configuration; otherwise
     * the old one stays in memory and in the table.
     */
    public void loadDevice() {
        JSONObject result = resultOf(Connection.getInstance().getDevice());
        if (result == null) return;
        ContentValues values = new ContentValues();
        values.put("dictkey", "device");
        values.put("value", result.toJSONString());
        values.put("refreshTime", System.currentTimeMillis());
        // CONFLICT_REPLACE replaces a row that clashes on a unique key instead of failing the
        // insert.
        getWriteableDB().insertWithOnConflict(TCDBOpenHelper.CACHE_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        KeyValueStorage.getInstance().setDeviceRefreshTime(System.currentTimeMillis());
        // Set only after the row is written, so the getters below read the new object. Each
        // dependent singleton is set up only when its section is present.
        device = result;
        if (getLanguageJson() != null) L.getInstance().setup(getLanguageJson());
        if (getSettingsJson() != null) SettingsFromDB.getInstance().setup(getSettingsJson());
        if (getShipmentVars() != null) ShipmentVars.getInstance().setup(getShipmentVars());
        if (getChargingTypes() != null) ChargingTypes.getInstance().setup(getChargingTypes());
        // phonebook is used only when it is a JSON array, and datetime is passed on in its string
        // form.
        if (device.get("phonebook") instanceof JSONArray) Phone.getInstance().setup((JSONArray) device.get("phonebook"));
        if (device.get("datetime") != null) TCDatetime.getInstance().setup(device.get("datetime").toString());
    }

    /**
     * Lazily reads the cached config on first use, e.g. after a restart with no new login. It
     * returns an empty object rather than null, so the getters below yield null for a missing
     * section instead of throwing.
     */
    private synchronized JSONObject getDevice() {
        if (device == null && context != null) {
            Cursor c = getWriteableDB().rawQuery("SELECT value FROM " + TCDBOpenHelper.CACHE_TABLE + " WHERE dictkey = ?", new String[]{"device"});
            if (c.moveToFirst()) device = (JSONObject) JSONValue.parse(c.getString(0));
            c.close();
        }
        return device == null ? new JSONObject() : device;
    }

    public JSONObject getLanguageJson() {
        return (JSONObject) getDevice().get("language");
    }

    public JSONArray getSettingsJson() {
        return (JSONArray) getDevice().get("settings");
    }

    public JSONArray getShipmentVars() {
        return (JSONArray) getDevice().get("shipmentvars");
    }

    public JSONArray getChargingTypes() {
        return (JSONArray) getDevice().get("chargingtypes");
    }

    public JSONObject getMenuJson() {
        return (JSONObject) getDevice().get("menu");
    }

    /** The first of the user's tours as the log-in or a tour screen stored them, else the device config's. */
    public JSONObject getTour() {
        JSONArray tours = KeyValueStorage.getInstance().getTour();
        // An empty stored list counts as no tour, and the device config's "tour" is used instead.
        return tours != null && !tours.isEmpty() ? (JSONObject) tours.get(0) : (JSONObject) getDevice().get("tour");
    }

    /** The "result" of a reply with status 200, else null. */
    private JSONObject resultOf(String response) {
        // Null, unparsable or non-object replies, any status other than 200, and a result that is
        // not an object all give null, so callers need just one null check.
        Object json = response == null ? null : JSONValue.parse(response);
        if (!(json instanceof JSONObject) || Connection.getInstance().getStatus(response) != 200) return null;
        Object result = ((JSONObject) json).get("result");
        return result instanceof JSONObject ? (JSONObject) result : null;
    }

    // ---- addresses ----

    private void loadAddresses() {
        JSONObject result = resultOf(Connection.getInstance().getAddresses());
        // Only a successful fetch touches the addresses table.
        if (result != null) StaticDataBaseTable.scheme("addresses").batchInsert((JSONArray) result.get("addresses"), true);
    }

    /**
     * A null filter lists all addresses by name. Otherwise the text is bound as a substring
     * pattern on name, company or city, so "ber" matches the city "Berlin". SQLite's LIKE ignores
     * case for ASCII letters, and % or _ in the filter act as wildcards.
     */
    public List<TCAddress> getAddresses(String filter) {
        List<TCAddress> addresses = new ArrayList<>();
        Cursor c = filter == null
                ? getWriteableDB().rawQuery("SELECT * FROM addresses ORDER BY name", null)
                : getWriteableDB().rawQuery("SELECT * FROM addresses WHERE name LIKE ? OR company LIKE ? OR city LIKE ? ORDER BY name",
                new String[]{"%" + filter + "%", "%" + filter + "%", "%" + filter + "%"});
        while (c.moveToNext()) addresses.add(TCAddress.fromCursor(c));
        c.close();
        return addresses;
    }

    // ---- jobs, shipments, barcodes ----

    /** Loads the user's jobs from JOBS into the tables "shipments" and "barcodes"; posts "loadJobs". */
    public void loadJobs() {
        // Meant for a background thread: it blocks on the network and the database, and its
        // outcome always reaches the UI through the post at the end.
        boolean success = false;
        try {
            JSONObject result = resultOf(Connection.getInstance().getJobs());
            // The shipments table must already exist. If it has no columns, the tables are created
            // first, and loadJobs runs again from onTableCreationReady.
            if (result != null && getPossibleTableKeys("shipments").size() > 0) {
                SQLiteDatabase db = getWriteableDB();
                // Both tables are emptied before the insert, so the local jobs afterwards mirror
                // only what the server just sent.
                db.delete("shipments", null, null);
                db.delete("barcodes", null, null);
                new DynamicObjectCollection("shipments").insertData((JSONArray) result.get("shipments"));
                if (result.get("barcodes") != null) new DynamicObjectCollection("barcodes").insertData((JSONArray) result.get("barcodes"));
                // Drops the cached list so that getAlternativeJobs re-reads the new rows.
                setJobs(null);
                success = true;
            } else if (result != null) {
                // no client DB yet: create it, then load again (onTableCreationReady)
                new Handler(Looper.getMainLooper()).post(() -> new DatabaseTableCreation(this).create("loadJobs", null));
                // Returns without posting; the notification comes from the second run after table
                // creation.
                return;
            }
        } catch (Exception e) {
            // Any exception leaves success false, which is still posted below; a null result also
            // posts false.
            log("loadJobs failed: " + e.getMessage());
        }
        final boolean done = success;
        // Posted on the main looper so that "loadJobs" listeners run on the UI thread. The value
        // is true only when both tables were refilled.
        new Handler(Looper.getMainLooper()).post(() -> NotificationCenter.getInstance().notify("loadJobs", done, null));
    }

    public void loadJobsInBackGround() {
        new Thread(this::loadJobs).start();
    }

    public synchronized void setJobs(List<Shipment> jobs) {
        this.jobs = jobs;
    }

    public List<Shipment> getJobs(String filter, String order) {
        return queryShipments(filter, null, order);
    }

    public String getJobOrder() {
        return "job_order";
    }

    public synchronized List<Shipment> getAlternativeJobs() {
        // Filled on first read, in job_order order. It stays null while the shipments table does
        // not exist, so callers must handle null.
        if (jobs == null && getPossibleTableKeys("shipments").size() > 0) jobs = getJobs(null, getJobOrder());
        return jobs;
    }

    public boolean isInactiveJob() {
        List<Shipment> current = getAlternativeJobs();
        // True both when there are no jobs and when the shipments table does not exist yet.
        return current == null || current.isEmpty();
    }

    /**
     * Shared reader: where and args follow SQLiteDatabase.query, and order is an ORDER BY clause
     * or null. Rows that Shipment.fromCursor turns into null are skipped, and a missing table
     * gives an empty list.
     */
    private List<Shipment> queryShipments(String where, String[] args, String order) {
        List<Shipment> shipments = new ArrayList<>();
        if (getPossibleTableKeys("shipments").isEmpty()) return shipments;
        Cursor c = getWriteableDB().query("shipments", null, where, args, null, null, order);
        while (c.moveToNext()) {
            Shipment shipment = Shipment.fromCursor(c);
            if (shipment != null) shipments.add(shipment);
        }
        c.close();
        return shipments;
    }

    /**
     * The first match in the order SQLite returns rows, or null when nothing matches.
     */
    private Shipment firstShipment(String where, String... args) {
        List<Shipment> found = queryShipments(where, args, null);
        return found.isEmpty() ? null : found.get(0);
    }

    public Shipment getShipmentById(int id) {
        return firstShipment("shipment_id = ?", String.valueOf(id));
    }

    public Shipment getShipmentByBarcode(String barcode) {
        return firstShipment("barcode_label = ?", barcode);
    }

    public Shipment getShipmentByTrackCode(String trackCode) {
        return firstShipment("trackcode = ?", trackCode);
    }

    public String getBarcodeByTrackCode(String trackCode) {
        Shipment shipment = getShipmentByTrackCode(trackCode);
        return shipment == null ? null : shipment.getBarcodeLabel();
    }

    public List<Shipment> getShipmentsByGroupReference(String groupReference) {
        return queryShipments("group_reference = ?", new String[]{groupReference}, null);
    }

    public List<Shipment> getShipmentsByLadestellenID(String id) {
        List<Shipment> found = new ArrayList<>();
        // The LIKE prefilter finds every shipment whose annotations contain the id anywhere, so
        // "12" also matches "123". The check below keeps only exact matches of the pickup or
        // delivery field.
        for (Shipment shipment : queryShipments("annotations LIKE ?", new String[]{"%" + id + "%"}, null)) {
            if ((shipment.isLadestellenIDPickupExisting() && id.equals(shipment.getAnnotations().optString("ladestellenIDAbholung")))
                    || (shipment.isLadestellenIDDeliveryExisting() && id.equals(shipment.getAnnotations().optString("ladestellenIDZustellung")))) {
                found.add(shipment);
            }
        }
        return found;
    }

    /** Local lookup of the shipments with these barcodes or track codes, each once, ordered by key (e.g. "sender_name"). */
    public List<Shipment> lookupShipments(List<CodeItem> codes, String key) {
        // The joined string is read by the overload below, which splits it on commas.
        return lookupShipments(CodeItem.codeString(codes, false), key);
    }

    public List<Shipment> lookupShipments(String codes, String key) {
        // Keyed by shipment id, so duplicates are dropped while the first-seen order is kept: for
        // "A,B" where both codes belong to shipment 7, one entry remains at A's position.
        LinkedHashMap<Integer, Shipment> found = new LinkedHashMap<>();
        for (String code : codes.split(",")) {
            // Blank pieces, such as the middle of "A,,B", are skipped. Each code matches a track
            // code or any barcode row of the shipment.
            if (code.trim().isEmpty()) continue;
            String[] args = {code.trim(), code.trim()};
            for (Shipment shipment : queryShipments("trackcode = ? OR shipment_id IN (SELECT shipment_id FROM barcodes WHERE barcode_label = ?)",
                    args, key == null || key.isEmpty() ? null : key)) {
                found.put(shipment.getShipmentId(), shipment);
            }
        }
        return new ArrayList<>(found.values());
    }

    public List<Shipment> lookupShipmentByBarcodePart(String part) {
        // Substring match on the shipment's own barcode_label column, not on the barcodes table.
        return queryShipments("barcode_label LIKE ?", new String[]{"%" + part + "%"}, null);
    }

    public int getBarcodesCountForShipment(Shipment shipment) {
        return getBarcodesForShipment(shipment).size();
    }

    public List<CodeItem> getBarcodesForShipment(Shipment shipment) {
        List<CodeItem> codes = new ArrayList<>();
        // No shipment, no shipment id, or no barcodes table gives an empty list.
        if (shipment == null || shipment.getShipmentId() == null || getPossibleTableKeys("barcodes").isEmpty()) return codes;
        Cursor c = getWriteableDB().query("barcodes", null, "shipment_id = ?", new String[]{String.valueOf(shipment.getShipmentId())}, null, null, null);
        while (c.moveToNext()) {
            CodeItem code = new CodeItem(TCBarcode.fromCursor(c).getString("barcode_label"));
            // Each code takes the shipment's auto-fill option when the shipment has one.
            if (shipment.getAutoFillOption() != null) code.setAutoFillOption(shipment.getAutoFillOption());
            codes.add(code);
        }
        c.close();
        return codes;
    }

    public void updateShipmentInDBByBarcode(String barcode, Long statusId) {
        new DynamicObjectCollection("shipments").updateShipmentStatus(barcode, statusId);
        // Every write below clears the jobs cache so that getAlternativeJobs never returns rows
        // from before the change.
        setJobs(null);
    }

    public void resetCurrentStatusIdByGroupReference(String groupReference) {
        new DynamicObjectCollection("shipments").resetCurrentStatusIdByGroupReference(groupReference);
        setJobs(null);
    }

    public void updateShipmentStatusIfChanged(String groupReference, Long status, Context ctx) {
        new DynamicObjectCollection("shipments").syncStatusIdFromCurrentStatusId(groupReference);
        setJobs(null);
    }

    public void removeShipmentFromDb(Shipment shipment) {
        // Deletes the shipment and all of its barcode rows, matched on the same id.
        getWriteableDB().delete("shipments", "shipment_id = ?", new String[]{String.valueOf(shipment.getShipmentId())});
        getWriteableDB().delete("barcodes", "shipment_id = ?", new String[]{String.valueOf(shipment.getShipmentId())});
        setJobs(null);
    }

    public void freeMemory() {
        setJobs(null);
    }

    public int resolveLogisticCompanyIdFromCache() {
        return KeyValueStorage.getInstance().getLogisticCompanyId();
    }

    // ---- the stack of requests to send ----

    public void addItemToStack(JSONObject data, String method, String route) {
        addItemToStack(data, method, route, null);
    }

    /**
     * Queues a request for transactStackToApi with the current user id and hold_the_line set to 0.
     * data must not be null, because its JSON text is read immediately.
     */
    public void addItemToStack(JSONObject data, String method, String route, String callback) {
        ContentValues values = new ContentValues();
        values.put("data", data.toJSONString());
        values.put("method", method);
        values.put("route", route);
        values.put("callback", callback);
        values.put("userid", KeyValueStorage.getInstance().getId());
        values.put("hold_the_line", 0);
        getWriteableDB().insert(TCDBOpenHelper.STACK_TABLE, null, values);
    }

    public int getStackCount() {
        // Counts every queued row, whatever user queued it.
        Cursor c = getWriteableDB().rawQuery("SELECT COUNT(*) FROM " + TCDBOpenHelper.STACK_TABLE, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    public void transactStackToApiInBg() {
        // Each call starts a new thread; since transactStackToApi is synchronized, overlapping
        // runs wait for each other.
        new Thread(this::transactStackToApi).start();
    }

    /** Sends the payload just stacked (and whatever else waits on the stack) now, on this thread. */
    public void commitScanToApi(JSONObject json, String method, String endpoint) {
        // Only method and endpoint are logged. The send happens on the calling thread, so this
        // must not be called on the UI thread.
        log("commitScanToApi " + method + " " + endpoint);
        transactStackToApi();
    }

    /**
     * Sends every row of the stack (putStack, or putStackError after a failure), deletes the rows
     * the server took and broadcasts the outcome to TCApplication.
     */
    private synchronized void transactStackToApi() {
        // When offline, this is reported and every row stays queued for the next run.
        if (!isOnline()) {
            broadcastTransmission("offline");
            return;
        }
        // All rows are read and the cursor is closed before any network call.
        List<StackItem> items = new ArrayList<>();
        Cursor c = getWriteableDB().rawQuery("SELECT * FROM " + TCDBOpenHelper.STACK_TABLE + " ORDER BY id", null);
        while (c.moveToNext()) items.add(StackItem.fromCursor(c));
        c.close();
        // An empty stack returns without any broadcast.
        if (items.isEmpty()) return;
        broadcastTransmission("sending");
        boolean allSent = true;
        for (StackItem item : items) {
            // Invalid items are neither sent nor deleted, and they make the run report "failure".
            if (!item.valid()) {
                allSent = false;
                continue;
            }
            int status = Connection.getInstance().putStack(item);
            // A 401 stops the whole run; the remaining rows are not tried and stay queued.
            if (status == 401) {
                allSent = false;
                break;
            }
            // Any other status above 399 gets a second attempt through putStackError: a 500 from
            // putStack followed by a 200 from putStackError deletes the row.
            if (status > 399) status = Connection.getInstance().putStackError(item, status);
            if (status > 399) {
                allSent = false;
                // the server was not reached: the row stays valid, to be sent when it is back
                if (!Connection.getInstance().ping(getApiServer())) break;
                item.setValid(false);
                continue;
            }
            // Reached only with a status below 400, so a row leaves the stack only after the
            // server took it.
            getWriteableDB().delete(TCDBOpenHelper.STACK_TABLE, "id = ?", new String[]{String.valueOf(item.getId())});
        }
        // "success" only when every row was sent and none was skipped.
        broadcastTransmission(allSent ? "success" : "failure");
    }

    private void broadcastTransmission(String status) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(TRANSMISSION_STATUS).putExtra("status", status));
    }

    /** Queues the photos of the current documentation; PDImageUploadService posts each to GRID. */
    public void stackImagesForUpload() {
        // UUIDs are added to the stored list first; then a service start is sent for every stored
        // UUID, including those stored by earlier calls.
        for (PDImage image : PDPhotoDocumentation.getInstance().getAllImages()) {
            KeyValueStorage.getInstance().addImageUUID(image.getUuid());
        }
        for (String uuid : KeyValueStorage.getInstance().getImageUUIDS()) {
            context.startService(new Intent().setClassName(context, "com.obrotro.tobeextracted.images.PDImageUploadService").putExtra("uuid", uuid));
        }
    }

    /** The background service's periodic work besides the location: the stack and the socket. */
    public void frequentlyWitoutLocation() {
        transactStackToApiInBg();
        TCSocket.getInstance().checkConnection();
    }

    // ---- coworkers and messages ----

    public boolean shouldReloadCoworkers() {
        // True until setCoworkerJsonObject stores a non-null result.
        return coworkerJson == null;
    }

    public synchronized List<Coworker> getSortedCoworkers() {
        List<Coworker> sorted = new ArrayList<>(coworkers.values());
        // Sorted by full name, ignoring case.
        Collections.sort(sorted, (a, b) -> a.getFullName().compareToIgnoreCase(b.getFullName()));
        return sorted;
    }

    /** Parses the "result" of COWORKERS ({coworkers: [...]}); keeps each coworker's unread count. */
    public synchronized boolean parseCoworkerJson(JSONObject result) {
        Object list = result == null ? null : result.get("coworkers");
        // A missing or non-array "coworkers" returns false and leaves both maps untouched.
        if (!(list instanceof JSONArray)) return false;
        coworkers.clear();
        for (Object o : (JSONArray) list) {
            Coworker coworker = new Coworker((JSONObject) o);
            // Invalid entries are skipped and never reach either map.
            if (!coworker.isValid()) continue;
            coworkers.put(coworker.getMemberId(), coworker);
            messageCounts.put(coworker.getMemberId(), coworker.getMessageCount());
        }
        return true;
    }

    public void setCoworkerJsonObject(JSONObject result) {
        coworkerJson = result;
    }

    public synchronized Coworker getCoworker(Integer memberId) {
        return coworkers.get(memberId);
    }

    public synchronized int getMessageCount(int memberId) {
        Integer count = messageCounts.get(memberId);
        // A member without a stored count has 0 unread messages.
        return count == null ? 0 : count;
    }

    public synchronized void resetMessageCount(int memberId) {
        messageCounts.put(memberId, 0);
    }
}
