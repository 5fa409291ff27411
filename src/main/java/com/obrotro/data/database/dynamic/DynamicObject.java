/*
 * Holds one record as a sorted map of keys to raw values, filled from JSON text, from a JSON
 * object or by the setters. The typed getters read values back, parsing numbers from their string
 * form. The same map drives SQL generation: the column list, literal values, placeholders and
 * bound parameters all walk the map in key order, so columns and values line up as long as the map
 * is not changed between building a statement and binding it. A bulk insert is built by calling
 * getBulkStart once, getBulkValues once per object, then getBulkEnd on the joined text.
 */
package com.obrotro.data.database.dynamic;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;

import com.obrotro.data.base.TCObject;
import com.obrotro.data.utilities.json.JSONHelper;
import com.obrotro.utilities.logging.TCLogger;

import java.util.TreeMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class DynamicObject extends TCObject implements TCDataProvider {

    /**
     * A TreeMap keeps keys sorted, which gives the one fixed order shared by every column and
     * value list built below.
     */
    TreeMap<String, Object> raw = new TreeMap<>();

    private DynamicObjectCollection collection;


    private String tableName;

    public DynamicObject() {

    }


    public void parse(String jsonString) {
        // Assigns a new map, so any values set earlier through the setters are dropped.
        raw = JSONHelper.getRawHash(jsonString);
        TCLogger.longOut("DynamicObject raw parse ", raw.toString());

    }


    public void create(JSONObject jsonObject) {
        raw = JSONHelper.getJSONTreeMap(jsonObject);
    }


    public Object rawValueForKey(final Object key) {
        // A null key is answered here because TreeMap.get(null) throws NullPointerException under
        // natural ordering.
        if (key == null) {
            return null;
        }
        return raw.get(key);
    }


    public Integer getInteger(final String key) {
        if (rawValueForKey(key) == null) {
            return null;
        } else {
            try {
                // A missing key gives null, but a present value that cannot be parsed even after
                // quotes are stripped gives 0.
                return Integer.parseInt(rawValueForKey(key).toString());
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    // A value in quotes, e.g. "\"42\"", parses as 42 once they are stripped.
                    return Integer.parseInt(rawValueForKey(key).toString().replace("'", "").replace("\"", ""));
                } catch (Exception exx) {
                    exx.printStackTrace();
                    return 0;
                }
            }

        }
    }


    public JSONArray getArray(String key) {
        if (rawValueForKey(key) == null) {
            return null;
        } else {
            // The value's string form is parsed again as JSON text, so the array is built on each
            // call.
            return (JSONArray) JSONValue.parse(rawValueForKey(key).toString());
        }

    }


    public String getString(final String key) {
        if (rawValueForKey(key) == null) {
            return null;
        } else {
            return unescape(rawValueForKey(key).toString());
        }
    }


    public String getStringRaw(final String key) {
        if (rawValueForKey(key) == null) {
            return null;
        } else {
            return rawValueForKey(key).toString();
        }
    }


    public String unescape(String in) {
        // Values are stored as they came (setString adds no quotes), so the text stays as it is.
        return in;


    }


    public Double getDouble(final String key) {
        if (rawValueForKey(key) == null) {
            return null;
        } else {
            try {
                // Follows the same steps as getInteger: for example "\"2.5\"" fails, is stripped
                // to 2.5, and anything still unparseable returns 0.0.
                return Double.parseDouble(rawValueForKey(key).toString());
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    return Double.parseDouble(rawValueForKey(key).toString().replace("'", "").replace("\"", ""));
                } catch (Exception exx) {
                    exx.printStackTrace();
                    return 0.0;
                }
            }

        }
    }


    /**
     * The value is stored as it is, like the values parsed from JSON.
     */
    public void setString(final String key, final String value) {
        raw.put(key, value);
    }


    public void setInteger(final String key, final Integer value) {
        // Numbers are stored as strings, so 7 is kept as "7" and getInteger parses it back.
        raw.put(key, value.toString());
    }


    public void setDouble(final String key, final Double value) {
        raw.put(key, value.toString());
    }


    public JSONObject toJson() {
        // The round trip through text gives a new JSONObject that does not share the raw map.
        return ((JSONObject) JSONValue.parse(toJsonString()));
    }


    public String toJsonString() {
        return JSONValue.toJSONString(raw);
    }


    public String typeForKey(final String key) {

        // The key must be present, because toString is called on its value.
        return new TypePatternMatcher().getType(key, rawValueForKey(key).toString());
    }


    public String insertSQL() {

        // For example, keys age="3" and name="Bo" with table T give INSERT OR REPLACE INTO T
        // ("age", "name") VALUES ('3', 'Bo');
        String sql = "INSERT OR REPLACE INTO " + getTableName() + " " + getAttributeNamesCSV() + " VALUES " + getValuesCSV() + ";";

        log("InsertQuery insertSQL: " + sql);

        return sql;
    }


    public String prepareInsertStmt() {

        String sql = "INSERT OR REPLACE INTO " + getTableName() + " " + getAttributeNamesCSV() + " VALUES ( ";

        int i = 0;
        // Adds one placeholder per key with a comma between each pair, so three keys give ( ?, ?,
        // ?).
        for (String key : raw.keySet()) {

            sql += "?";

            i++;
            if (i < raw.keySet().size()) {
                sql += ", ";
            }
        }

        sql += ")";

        log("InsertQuery prepareInsertStmt: " + sql);

        return sql;
    }


    public String getBulkStart() {
        return "INSERT OR REPLACE INTO " + getTableName() + " " + getAttributeNamesCSV() + " VALUES ";
    }


    public String getBulkValues() {

        String sql = " ( ";

        int i = 0;
        for (String key : raw.keySet()) {

            sql += DatabaseUtils.sqlEscapeString(unescape(rawValueForKey(key).toString()));
            i++;
            if (i < raw.keySet().size()) {
                sql += ", ";
            }
        }

        // The trailing comma lets the next object's values be appended directly; getBulkEnd
        // removes it.
        sql += "),";

        return sql;
    }


    public String getBulkEnd(String sql) {
        // Drops the last character, which is the comma from getBulkValues, so "('1'),('2'),"
        // becomes "('1'),('2');".
        return sql.substring(0, sql.length() - 1) + ";";
    }


    public SQLiteStatement bindInsertParams(SQLiteStatement statement) {

        SQLiteStatement stmt = statement;

        try {

            // SQLite bind indexes start at 1, and they count in the same key order as the
            // placeholders from prepareInsertStmt.
            int index = 1;
            for (String key : raw.keySet()) {
                stmt.bindString(index, unescape(rawValueForKey(key).toString()));
                index++;
            }
        } catch (Exception ex) {
            log("query error " + ex.getMessage());
            // On any binding error the caller gets null instead of the statement.
            stmt = null;
        }

        return stmt;
    }


    private String getValuesCSV() {

        String csv = "(";

        int i = 0;
        for (String key : raw.keySet()) {


            // sqlEscapeString wraps the text in single quotes for the literal VALUES list.
            csv += DatabaseUtils.sqlEscapeString(unescape(rawValueForKey(key).toString()));

            i++;
            if (i < raw.keySet().size()) {
                csv += ", ";
            }
        }

        csv += ")";

        return csv;
    }


    private String getAttributeNamesCSV() {

        String csv = "(";

        int i = 0;
        for (String key : raw.keySet()) {
            csv += quoteIdentifier(key);

            i++;
            if (i < raw.keySet().size()) {
                csv += ", ";
            }
        }

        csv += ")";

        return csv;
    }


    private static String quoteIdentifier(String name) {
        // Embedded double quotes are doubled, so a"b becomes "a""b".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }


    public void setTableName(String name) {
        tableName = name;
    }


    public String getTableName() {
        return tableName;
    }


    public void setCollection(DynamicObjectCollection collection) {
        this.collection = collection;
    }


    public DynamicObjectCollection getCollection() {
        return collection;
    }

}
