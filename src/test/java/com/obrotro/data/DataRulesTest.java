/*
 * Checks single storage rules under Robolectric with a plain Application, so none of the
 * TCApplication startup runs. The rules covered are the image id list in KeyValueStorage, the
 * TCParallelTask limit, DynamicObjectCollection skipping rows whose SQL fails, text escaping in
 * bulk-insert SQL, column type detection, and static table inserts with extra fields. Most
 * database tests use in-memory databases from SQLiteDatabase.create(null), so nothing persists
 * between them. Tests that change static fields, TCParallelTask.numberOfTasks and
 * StaticDataBaseTable.dbhelper, set them back at the end.
 */
package com.obrotro.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.obrotro.data.concurrency.TCParallelTask;
import com.obrotro.data.concurrency.TaskParams;
import com.obrotro.data.concurrency.TaskResult;
import com.obrotro.data.database.StaticDataBaseTable;
import com.obrotro.data.database.TCDBOpenHelper;
import com.obrotro.data.database.dynamic.DynamicObject;
import com.obrotro.data.database.dynamic.DynamicObjectCollection;
import com.obrotro.data.database.dynamic.TypePatternMatcher;
import com.obrotro.data.preferences.implementation.TCPreferencesEditor;
import com.obrotro.data.userdata.KeyValueStorage;
import com.obrotro.data.utilities.CSVMapping;
import com.obrotro.data.utilities.json.JSONHelper;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataRulesTest {

    @Test
    public void noImageIdIsLeftAfterTheLastIsDeleted() {
        KeyValueStorage kvs = KeyValueStorage.getInstance();
        // With a plain Application nothing sets up KeyValueStorage, so each test that uses it
        // calls setup with a preferences editor first.
        kvs.setup(new TCPreferencesEditor(RuntimeEnvironment.getApplication()));
        kvs.addImageUUID("a");
        kvs.addImageUUID("b");
        kvs.deleteImageUUID("a");
        assertEquals(1, kvs.getImageUUIDS().size());
        kvs.deleteImageUUID("b");
        // Deleting the last id leaves an empty list.
        assertTrue(kvs.getImageUUIDS().isEmpty());
    }

    @Test
    public void aTaskOverTheLimitFailsAndLeavesTheCountAlone() throws Exception {
        // Pretends five tasks are already running, so execute() is expected to refuse this one.
        TCParallelTask.numberOfTasks = 5;
        final boolean[] ran = {false}, failed = {false};
        // ran is set in both task() and after(), so any run of the task is detected.
        new TCParallelTask() {
            protected void before() { }
            protected void after(TaskResult in) { ran[0] = true; }
            protected void onError(TaskResult in) { failed[0] = true; }
            protected void task(TaskParams params) { ran[0] = true; }
        }.execute();
        // Pumps the main looper up to 200 times, 10 ms apart, which is about two seconds at most,
        // and stops once either flag is set.
        for (int i = 0; i < 200 && !failed[0] && !ran[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(failed[0]);
        assertFalse(ran[0]);
        // The refused task leaves the counter at 5; the test then resets it to 0 for later tests.
        assertEquals(5, TCParallelTask.numberOfTasks);
        TCParallelTask.numberOfTasks = 0;
    }

    /** Begins and ends with a double quote, as a quoted name from the server does. */
    private static final String TEXT = "\"O'Neil\" Bio\nC:\\Lager/2 \"A\"";

    @Test
    public void rowsWhoseSqlFailsAreSkippedAndTheTransactionEnds() {
        KeyValueStorage.getInstance().setup(new TCPreferencesEditor(RuntimeEnvironment.getApplication()));
        // A null path gives an in-memory database.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE t (\"id\" INTEGER PRIMARY KEY, \"shipment_id\" INTEGER, \"name\" TEXT)");
        DynamicObjectCollection t = new DynamicObjectCollection("t");
        t.setDatabase(db);

        // Row 1 names an unknown column, so its SQL fails and it is skipped while row 2 is stored;
        // no transaction stays open afterwards.
        t.insertData((JSONArray) JSONValue.parse("[{\"id\":1,\"unknown\":\"x\"},{\"id\":2,\"shipment_id\":7,\"name\":\"a\"}]"));
        assertFalse(db.inTransaction());
        // The second row carries no id, yet row 2 ends with name "b", as the assertion below
        // confirms.
        t.updateArrayData((JSONArray) JSONValue.parse("[{\"shipment_id\":7,\"id\":2},{\"shipment_id\":7,\"name\":\"b\"}]"));
        assertFalse(db.inTransaction());
        // A batch whose only row fails must still end its transaction.
        t.addObjectsToDB("[{\"id\":3,\"unknown\":\"x\"}]");
        assertFalse(db.inTransaction());
        // Only row 2 remains, because rows 1 and 3 were both rejected.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "t"));
        assertEquals("b", DatabaseUtils.stringForQuery(db, "SELECT name FROM t WHERE id = 2", null));
    }

    @Test
    public void storedTextKeepsQuotesBackslashesAndNewlines() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE t (\"id\" INTEGER PRIMARY KEY, \"name\" TEXT)");
        JSONObject row = new JSONObject();
        row.put("id", 1);
        row.put("name", TEXT);
        DynamicObject first = new DynamicObject();
        first.setTableName("t");
        first.create(row);
        row.put("id", 2);
        DynamicObject second = new DynamicObject();
        second.setTableName("t");
        second.create(row);
        // Both rows go into one statement built as bulk start, then the two value lists, then the
        // bulk end.
        db.execSQL(first.getBulkEnd(first.getBulkStart() + first.getBulkValues() + second.getBulkValues()));

        Cursor cursor = db.rawQuery("SELECT * FROM t ORDER BY id", null);
        assertEquals(2, cursor.getCount());
        // Reads row 2 back through jsonfromCursor, and its name must match TEXT character for
        // character.
        cursor.moveToLast();
        DynamicObject read = new DynamicObject();
        read.parse(JSONHelper.jsonfromCursor(cursor));
        cursor.close();
        assertEquals(TEXT, read.getString("name"));
    }

    @Test
    public void schemeKeepsEveryRowsColumnsAndTypesWholeValues() {
        // Two rows with different keys give two columns, so the scheme includes the columns of
        // every row, not just the first.
        assertEquals(2, JSONHelper.getRawHash("[{\"a\":\"1\"},{\"b\":\"2\"}]").size());
        TypePatternMatcher types = new TypePatternMatcher();
        // A street with digits stays TEXT; only a value that is wholly a number becomes INTEGER
        // ("12") or REAL ("0.5").
        assertEquals("TEXT", types.getType("street", "Hauptstr. 12"));
        assertEquals("INTEGER", types.getType("count", "12"));
        assertEquals("REAL", types.getType("weight", "0.5"));
    }

    @Test
    public void addressRowsWithExtraFieldsOrNullNumbersAreStored() {
        // Static tables reach their database through this field, which is set back to null after
        // the check.
        StaticDataBaseTable.dbhelper = new TCDBOpenHelper(RuntimeEnvironment.getApplication(), "trackcode.db", null);
        // The row has a null is_recipient and an unknown zz_new_field, and it must still be
        // stored.
        StaticDataBaseTable.scheme("addresses").batchInsert((JSONArray) JSONValue.parse(
                "[{\"id\":1,\"name\":\"A\",\"is_recipient\":null,\"zz_new_field\":\"x\"}]"), true);
        assertEquals("A", DatabaseUtils.stringForQuery(StaticDataBaseTable.dbhelper.getReadableDatabase(),
                "SELECT name FROM addresses WHERE id = 1", null));
        StaticDataBaseTable.dbhelper = null;
        // The mapping returns null for "b", so that field is left out and the text is just "a".
        assertEquals("a", new CSVMapping(new String[]{"a", "b"}, f -> f.equals("b") ? null : f).toString());
    }
}
