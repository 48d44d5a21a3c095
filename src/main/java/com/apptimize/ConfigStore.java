/*
 * SQLite helper at schema version 1 that creates an events table and a name-value entries table,
 * and opens read and write transactions on the database.
 */
package com.apptimize;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class ConfigStore extends SQLiteOpenHelper {
    ConfigStore(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE events (sequence INTEGER, body TEXT NOT NULL)");
        db.execSQL("CREATE TABLE entries (name TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Reads also use getWritableDatabase, so the first call of either kind may create the file and
     * run onCreate.
     */
    ReadTransaction beginRead() {
        return new ReadTransaction(getWritableDatabase());
    }

    WriteTransaction beginWrite() {
        return new WriteTransaction(getWritableDatabase());
    }
}
