/*
 * Represents one row of a stored request queue: its route, method, JSON data as text, user,
 * callback and execution time, read from a database cursor by column name. Validity is not kept
 * per object but in a static list of ids shared by all instances, so marking one item invalid
 * marks every StackItem with the same id.
 */
package com.obrotro.data.model.stack;

import android.database.Cursor;

import com.obrotro.data.base.TCObject;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class StackItem extends TCObject {


    private int id;

    private String route;

    private String data;

    private String method;

    private int userId;

    private int holdTheLine;

    private String callback;

    private String executedAt;

    private static List<Integer> invalidItems = new ArrayList<>();


    /**
     * The cursor must already point at a row, and because each column is looked up by name the
     * query must select route, data, method, userid, hold_the_line, callback, executedAt and id.
     */
    public static StackItem fromCursor(Cursor cursor) {
        StackItem stackItem = new StackItem();

        stackItem.setRoute(cursor.getString(cursor.getColumnIndex("route")));
        stackItem.setData(cursor.getString(cursor.getColumnIndex("data")));
        stackItem.setMethod(cursor.getString(cursor.getColumnIndex("method")));
        stackItem.setUserId(cursor.getInt(cursor.getColumnIndex("userid")));
        stackItem.setHoldTheLine(cursor.getInt(cursor.getColumnIndex("hold_the_line")));
        stackItem.setCallback(cursor.getString(cursor.getColumnIndex("callback")));
        stackItem.setExecutedAt(cursor.getString(cursor.getColumnIndex("executedAt")));
        stackItem.setId(cursor.getInt(cursor.getColumnIndex("id")));

        return stackItem;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public String getRoute() {
        return this.route;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getData() {
        return this.data;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return this.method;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getUserId() {
        return this.userId;
    }

    public void setHoldTheLine(int holdTheLine) {
        this.holdTheLine = holdTheLine;
    }

    public int getHoldTheLine() {
        return this.holdTheLine;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    public String getCallback() {
        return this.callback;
    }

    public void setExecutedAt(String executedAt) {
        this.executedAt = executedAt;
    }

    public String getExecutedAt() {
        return this.executedAt;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    /**
     * Parses the stored text on each call; text holding a JSON array or another non-object value
     * throws ClassCastException.
     */
    public JSONObject getDataJson() {
        return (JSONObject) JSONValue.parse(this.getData());
    }

    public boolean valid() {
        boolean invalid = invalidItems.contains(this.getId());
        log("StackItem:" + this.getId() + " isValid: " + !invalid);
        return !invalid;
    }

    /**
     * Only false has an effect: it appends the id, so setValid(true) cannot undo an earlier
     * invalid mark, and repeated calls add the id again.
     */
    public void setValid(boolean valid) {
        if (!valid) {
            invalidItems.add(this.getId());
        }
    }
}
