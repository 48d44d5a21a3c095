/*
 * Adapts the listener callback so that each onEntry call goes straight to the subclass's dispatch.
 */
package com.apptimize;

public abstract class EntryHandler extends EntryListener {
    public abstract void dispatch(EntryItem entry);

    @Override
    public void onEntry(EntryItem entry) {
        dispatch(entry);
    }
}
