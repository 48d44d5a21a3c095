/*
 * Wraps an SQLite database in a transaction that begins at construction. It serves lookups from
 * the entries table and JSON event bodies from the events table. Callers must call end exactly
 * once, after calling setSuccessful if the work should be committed. Without setSuccessful,
 * endTransaction rolls the transaction back.
 */
package com.apptimize;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class ReadTransaction {
    final SQLiteDatabase db;

    ReadTransaction(SQLiteDatabase db) {
        this.db = db;
        db.beginTransaction();
    }

    String getString(String name) {
        // The nested SELECT makes a missing name yield one row holding NULL rather than no rows,
        // so stringForQuery returns null instead of throwing.
        return DatabaseUtils.stringForQuery(db, "SELECT (SELECT value FROM entries WHERE name = ?)", new String[] {name});
    }

    JSONObject getLatestEvent() throws JSONException {
        // The row with the highest rowid is taken as the newest event. Returns null when the table
        // is empty.
        List<JSONObject> events = query("SELECT body FROM events ORDER BY rowid DESC LIMIT 1");
        return events.isEmpty() ? null : events.get(0);
    }

    List<JSONObject> getAll() {
        try {
            return query("SELECT body FROM events ORDER BY rowid");
        } catch (JSONException e) {
            // A stored body that is not valid JSON is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    private List<JSONObject> query(String sql) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                result.add(new JSONObject(cursor.getString(0)));
            }
        } finally {
            // The cursor is closed even when parsing a body fails.
            cursor.close();
        }
        return result;
    }

    int count() {
        return (int) DatabaseUtils.queryNumEntries(db, "events");
    }

    void setSuccessful() {
        db.setTransactionSuccessful();
    }

    void end() {
        db.endTransaction();
    }
}
