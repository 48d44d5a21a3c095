/*
 * Write side of the store over a SQLite database. Events are added as JSON bodies keyed by
 * sequence and removed by the sequence in each batch entry, and named string entries are upserted.
 */
package com.apptimize;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;

class WriteTransaction extends ReadTransaction {
    WriteTransaction(SQLiteDatabase db) {
        super(db);
    }

    void add(EventRecord record) {
        ContentValues values = new ContentValues();
        values.put(EventRecord.SEQUENCE, record.sequence);
        values.put("body", record.toJson().toString());
        db.insertOrThrow("events", null, values);
    }

    void remove(List<JSONObject> batch) {
        for (JSONObject event : batch) {
            // An entry lacking a sequence gives optLong's 0 and deletes only a row stored with
            // sequence 0.
            db.delete("events", "sequence = ?", new String[] {String.valueOf(event.optLong(EventRecord.SEQUENCE))});
        }
    }

    void putString(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        db.insertWithOnConflict("entries", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
