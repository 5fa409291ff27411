/*
 * Opens the app's SQLite database and creates or drops its tables. A static map from table name to
 * column definition is filled first with fixed definitions for cpoc, cache and stack, then with
 * every schema from StaticDataBaseTable. onCreate creates each table. onUpgrade runs when VERSION
 * exceeds the stored version; it drops every table, resets refresh times, clears stored
 * credentials and recreates the tables.
 */
package com.obrotro.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obrotro.data.userdata.KeyValueStorage;

import java.util.HashMap;
import java.util.Set;

public class TCDBOpenHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops every table listed in
     * TABLES.
     */
    private static int VERSION = 20;

    private static HashMap<String,String> TABLES = new HashMap<String,String>();

    public static String CPOC_TABLE = "cpoc";
    public static String CACHE_TABLE = "cache";
    public static String STACK_TABLE = "stack";

    static{
        TABLES.put(CPOC_TABLE,"(json TEXT, refreshTime REAL)");
        TABLES.put(CACHE_TABLE,"(dictkey TEXT PRIMARY KEY, value TEXT, refreshTime REAL)");
        TABLES.put(STACK_TABLE,"(id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT, route TEXT, method TEXT, " +
                "userid INTEGER, hold_the_line INTEGER, callback TEXT, executedAt DATE)");

        Set<String> tables = StaticDataBaseTable.tables();

        // Runs after the fixed entries, so a schema with the same name, such as stack, replaces
        // the literal definition above.
        for (String table : tables){
            StaticDataBaseTable scheme = StaticDataBaseTable.scheme(table);
            TABLES.put(table, scheme.typedPropertiesString());
        }
    }

    private String createTable (String table){
      // IF NOT EXISTS lets this run against a database that already has some of the tables.
      return  "CREATE TABLE IF NOT EXISTS " + table + TABLES.get(table) + ";";
    }

    public TCDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory ) {
        super(context, name, factory, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES.keySet()){
            db.execSQL(createTable(table));
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        for (String table : TABLES.keySet()){
            // Each table's refresh time is reset to 0 as the table is dropped.
            KeyValueStorage.getInstance().setRefreshTime(table, 0);
            db.execSQL("DROP TABLE IF EXISTS " + table + ";");
        }

        // The device refresh time, stored email and stored password are cleared as well, before
        // the tables are recreated.
        KeyValueStorage.getInstance().setRefreshTime("device", 0);
        KeyValueStorage.getInstance().setEmail(null);
        KeyValueStorage.getInstance().setPassword(null);

        onCreate(db);

    }
}
