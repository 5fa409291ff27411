/*
 * Describes SQLite tables as maps from column name to SQL type and turns JSON objects into INSERT
 * statements for them. A static schema map is filled once, and scheme() hands out one cached
 * instance per table name. TCDBOpenHelper reads typedPropertiesString() from each instance to
 * build its CREATE TABLE statements. batchInsert() writes a JSONArray row by row through a shared
 * TCDBOpenHelper, building each statement with sqlInsert(). In that statement the column list and
 * the value list are generated from the same JSON keys, so they line up. After each batch, a
 * refresh time one day ahead is recorded for the table.
 */
package com.obrotro.data.database;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.obrotro.data.DataManager;
import com.obrotro.data.base.TCObject;
import com.obrotro.data.userdata.KeyValueStorage;
import com.obrotro.data.utilities.CSVMapper;
import com.obrotro.data.utilities.CSVMapping;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class StaticDataBaseTable extends TCObject {

    /**
     * Maps a table name to its column map. Each column map is a TreeMap, so columns come out
     * sorted by name whenever a schema is read.
     */
    private static HashMap<String,TreeMap<String,String>> scheme;

    public static final String REAL = "REAL";
    public static final String TEXT = "TEXT";
    public static final String INTEGER = "INTEGER";
    /**
     * These composed type clauses are written verbatim after the column name in CREATE TABLE. IPKA
     * columns are skipped on insert so that SQLite assigns their values.
     */
    public static final String IPK = INTEGER+" PRIMARY KEY";
    public static final String IPKA = IPK+" AUTOINCREMENT";
    public static final String TPK = "'" + TEXT+" PRIMARY KEY";

    /**
     * Holds one instance per table name, shared by every caller of scheme(), so the cached
     * property list is computed at most once per table.
     */
    private static HashMap<String, StaticDataBaseTable> cache = new HashMap<String, StaticDataBaseTable>();
    /**
     * Created lazily by the first batchInsert and then reused by every table for the same database
     * file.
     */
    public static TCDBOpenHelper dbhelper;
    public String tableName;
    public TreeMap<String,String> propertyTypesMap;
    /**
     * Holds the sorted schema column names, filled by the first getProperties(null) call.
     */
    private String[] properties;

    static{
        // tables() returns exactly the maps put into scheme, so only those get a CREATE TABLE
        // statement from TCDBOpenHelper.
        scheme = new HashMap<String,TreeMap<String,String>>();

        TreeMap<String,String> addressTable = new TreeMap<String,String>();

        addressTable.put("phone",TEXT);
        addressTable.put("fax",TEXT);

        addressTable.put("logisticcompany_id",INTEGER);
        addressTable.put("street",TEXT);
        addressTable.put("zipcode",TEXT);
        addressTable.put("state" , TEXT);
        addressTable.put("firstname" , TEXT);
        addressTable.put("lastname" , TEXT);
        addressTable.put("is_recipient" , INTEGER);
        addressTable.put("country" , TEXT);
        addressTable.put("city" , TEXT);
        addressTable.put("ext_customer_id" , TEXT);
        // id is the primary key, so an INSERT OR REPLACE with an existing id overwrites that
        // address row.
        addressTable.put("id" , IPK);
        addressTable.put("additional" , TEXT);
        addressTable.put("email" , TEXT);
        addressTable.put("name" , TEXT);
        addressTable.put("company" , TEXT);
        addressTable.put("ext_reference", TEXT);
        addressTable.put("address_ext_reference", TEXT);

        addressTable.put("longitude" , REAL);
        addressTable.put("latitude" , REAL);

        scheme.put("addresses", addressTable);

        TreeMap<String,String> jobTable = new TreeMap<String,String>();

        jobTable.put("shipment_id", IPK);
        jobTable.put("id", INTEGER);
        jobTable.put("priority", INTEGER);

        jobTable.put("notify_status_updates", INTEGER);
        jobTable.put("created_by_member_id", INTEGER);
        jobTable.put("created_by_company_id", INTEGER);
        jobTable.put("from_company_id", INTEGER);
        jobTable.put("delegation_id", INTEGER);
        jobTable.put("sender_id", INTEGER);
        jobTable.put("logisticcompany_id", INTEGER);
        jobTable.put("from_member_id", INTEGER);
        jobTable.put("to_member_id", INTEGER);
        jobTable.put("responsible_member_id", INTEGER);
        jobTable.put("to_logisticcompany_id", INTEGER);
        jobTable.put("created_by_logisticcompany_id", INTEGER);
        jobTable.put("recipient_id", INTEGER);

        jobTable.put("sender_address_country", TEXT);
        jobTable.put("trackcode", TEXT);
        jobTable.put("barcode_label", TEXT);
        jobTable.put("sender_name", TEXT);
        jobTable.put("recipient_address_zipcode", TEXT);
        jobTable.put("datetime", TEXT);
        jobTable.put("reference", TEXT);
        jobTable.put("sender_address_city", TEXT);
        jobTable.put("recipient_email", TEXT);
        jobTable.put("sender_address_additional", TEXT);
        jobTable.put("recipient_address_state", TEXT);

        jobTable.put("recipient_address_street", TEXT);
        jobTable.put("completed", TEXT);
        jobTable.put("recipient_address_city", TEXT);
        jobTable.put("creation_datetime", TEXT);
        jobTable.put("sender_address_street", TEXT);
        jobTable.put("priority", TEXT);
        jobTable.put("sender_email", TEXT);
        jobTable.put("isPickedUp", TEXT);
        jobTable.put("recipient_address_country", TEXT);
        jobTable.put("ext_reference", TEXT);
        jobTable.put("sender_address_zipcode", TEXT);
        jobTable.put("update_datetime", TEXT);
        jobTable.put("group_reference", TEXT);
        jobTable.put("recipient_address_additional", TEXT);
        jobTable.put("recipient_company", TEXT);
        jobTable.put("notify_status_updates", TEXT);
        jobTable.put("sender_company", TEXT);
        jobTable.put("accepted", TEXT);
        jobTable.put("sender_address_state", TEXT);
        jobTable.put("recipient_name", TEXT);

        jobTable.put("recipient_address_latitude", REAL);
        jobTable.put("recipient_address_longitude", REAL);
        jobTable.put("sender_address_latitude", REAL);
        jobTable.put("sender_address_longitude", REAL);

        jobTable.put("weight",TEXT);

        TreeMap<String,String> barcodeTable = new TreeMap<String,String>();

        barcodeTable.put("shipment_id",INTEGER);
        barcodeTable.put("id",IPK);
        barcodeTable.put("label",TEXT);
        barcodeTable.put("barcode_label",TEXT);


        TreeMap<String,String> progressTable = new TreeMap<String,String>();

        progressTable.put("shipment_id",INTEGER);
        progressTable.put("id",IPK);
        progressTable.put("company_id",INTEGER);
        progressTable.put("translation",TEXT);
        progressTable.put("label",TEXT);
        progressTable.put("address_additional", TEXT);
        progressTable.put("address_country", TEXT);
        progressTable.put("address_city", TEXT);
        progressTable.put("address_state", TEXT);
        progressTable.put("progress_ext_reference", TEXT);
        progressTable.put("client_datetime", TEXT);
        progressTable.put("datetime", TEXT);
        progressTable.put("address_zipcode", TEXT);
        progressTable.put("address_street", TEXT);
        progressTable.put("status_id", INTEGER);
        progressTable.put("logisticcompany_id", INTEGER);
        progressTable.put("member_id", INTEGER);

        progressTable.put("longitude", INTEGER);
        progressTable.put("latitude", INTEGER);

        TreeMap<String,String> stackTable = new TreeMap<String,String>();

        stackTable.put("data",TEXT);
        stackTable.put("route",TEXT);
        stackTable.put("method",TEXT);
        stackTable.put("callback",TEXT);
        stackTable.put("executedAt",TEXT);

        // Because this id is AUTOINCREMENT, values() and tableDescription() never write it, and
        // SQLite numbers each stack row.
        stackTable.put("id",IPKA);
        stackTable.put("userid",INTEGER);
        stackTable.put("hold_the_line", INTEGER);

        scheme.put("stack", stackTable);

    }

    public static Set<String> tables(){
        return scheme.keySet();
    }

    /**
     * The first call for a name builds the instance and later calls return the same one. A name
     * absent from scheme still gets a cached instance, with a null type map.
     */
    public static StaticDataBaseTable scheme(String name){
        StaticDataBaseTable table = cache.get(name);

        if (table == null){
            table = new StaticDataBaseTable();
            table.tableName = name;
            table.propertyTypesMap = scheme.get(name);
            cache.put(name, table);
        }

        return table;
    }

    /**
     * With a JSON object, returns that object's own keys in its iteration order and caches
     * nothing. tableDescription and values therefore get the same order for the same object. With
     * null, returns the schema's column names sorted; for stack that is callback, data,
     * executedAt, hold_the_line, id, method, route, userid.
     */
    public String[] getProperties(JSONObject json){

        if (json != null){

            String[] r = new String[json.keySet().size()];
            int i = 0;
            for (String key : (Set<String>) json.keySet()){
                r[i] = key;
                i++;
            }

            return r;
        }

        // Only the schema list is cached here; key lists taken from JSON are never stored.
        if (properties != null){
            return properties;
        }

        TreeMap<String,String> properties = scheme.get(tableName);

        log("TableName: " + tableName);

        String[] r = new String[properties.keySet().size()];
        int i = 0;
        for (String p : properties.navigableKeySet()){
            r[i] = p;
            i++;
        }

        this.properties = r;



        return r;
    }

    /**
     * Returns the declared SQL type, or null when the table has no such column. The insert mappers
     * rely on that null to drop a field.
     */
    public String typeForProperty(String prop){

        String r = propertyTypesMap.get(prop);

        if (r == null){
            log("table: " + tableName + "typeForProperty. prop: " +
                    prop + " type: " + propertyTypesMap.get(prop));

        }

        return r;
    }

    public String typedPropertiesString(){

        // Pairs each schema column with its type, such as id INTEGER PRIMARY KEY AUTOINCREMENT for
        // stack. TCDBOpenHelper appends the result to CREATE TABLE.
        CSVMapping mapping = new CSVMapping(getProperties(null), new CSVMapper() {

            @Override
            public String map(String comp) {
                return comp + " " + typeForProperty(comp);
            }
        });

        return "( " + mapping.toString() + " )";
    }

    /**
     * Builds the INSERT column list. It must skip exactly the fields that values() skips, or
     * columns and values would no longer pair up.
     */
    public String tableDescription (final JSONObject json){
        CSVMapping mapping = new CSVMapping(getProperties(json), new CSVMapper() {

            @Override
            public String map(String comp) {

                // A field the table has no column for is left out, like the autoincrement key.
                if(typeForProperty(comp) == null || typeForProperty(comp).equals(StaticDataBaseTable.IPKA))
                    return null;

                return comp + " ";
            }
        });

        return "( " + mapping.toString() + " )";

    }

    public void batchInsert(JSONArray jsonArray,boolean trunc){
        // A null array writes nothing and leaves the refresh time as it was.
        if (jsonArray == null){return;}

        // One helper is shared for trackcode.db. Opening the writable database below may run
        // onCreate or onUpgrade on first use.
        if (dbhelper == null)
        dbhelper = new TCDBOpenHelper(DataManager.getInstance().getContext(), "trackcode.db", null);

        SQLiteDatabase db = dbhelper.getWritableDatabase();

        log("" + db);

        log("batchInsert " + this.tableName, jsonArray.toString());
        // With trunc, every existing row is deleted first, so the table ends up holding only this
        // array's rows.
        if (trunc){db.execSQL("DELETE FROM " + this.tableName);}
        for (Object json : jsonArray) {
            log("Insert: " , json.toString());
            // Each element must be a JSONObject; each one is executed as its own statement, in
            // array order.
            String insertquery = sqlInsert((JSONObject) json);
            log("insertquery: " + insertquery);
            db.execSQL(insertquery);
        }

        log("ready batch");
        // The refresh time is now plus 86,400,000 ms (1000*60*60*24), that is 24 hours. If now
        // were 1,000 ms, 86,401,000 would be stored. It is also set when the array is empty.
        KeyValueStorage.getInstance().setRefreshTime(this.tableName, new Date().getTime()+(1000 * 60 * 60 *24));
    }

    public String sqlInsert (JSONObject json){

        // OR REPLACE makes a row whose primary key already exists replace the old row instead of
        // failing the statement.
        String sqlStatement = "INSERT OR REPLACE INTO " + this.tableName + " " + tableDescription(json) +
         " VALUES " + values(json) + "; ";

        log("sqlQuery " + sqlStatement);
        return sqlStatement;
    }

    private String values(final JSONObject json){


        // Walks the JSON's own keys, in the same order and with the same skip rule as
        // tableDescription.
        CSVMapping mapping = new CSVMapping(getProperties(json), new CSVMapper() {

            @Override
            public String map(String comp) {

                // A field the table has no column for is left out, like the autoincrement key.
                if(typeForProperty(comp) == null || typeForProperty(comp).equals(StaticDataBaseTable.IPKA))
                    return null;

                Object obj = json.get(comp);
                String r = null;

                // A missing or null value for a TEXT column becomes an empty string, which is then
                // stored as ''. A null in other columns stays null at this point.
                if(obj == null && typeForProperty(comp).equals(StaticDataBaseTable.TEXT)){
                   r = "";
                } else if (obj != null){
                    r = obj.toString();
                }

                // Text columns, and any value that is not a Number or Boolean, are quoted with
                // sqlEscapeString. It wraps the value in single quotes and doubles inner ones, so
                // O'Neil becomes 'O''Neil', and a String 5 in an INTEGER column becomes '5'.
                // Numbers and Booleans are written raw, so 7 stays 7.
                if (r != null && (typeForProperty(comp).equals(StaticDataBaseTable.TEXT)
                        || !(obj instanceof Number || obj instanceof Boolean)))
                   return DatabaseUtils.sqlEscapeString(r);

                // A null number is written as NULL, so every listed column keeps its value.
                return r == null ? "NULL" : r;

            }
        });

        String v = mapping.toString();

        log("values for sql size: " + v.getBytes().length);

        return "( " + v + " )";
    }
}
