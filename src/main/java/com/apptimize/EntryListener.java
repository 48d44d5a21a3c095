/*
 * A base type for objects that are handed entry items one at a time.
 */
package com.apptimize;

public abstract class EntryListener {
    static int flowMarker;

    public abstract void onEntry(EntryItem entry);
}
