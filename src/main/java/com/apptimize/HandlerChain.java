/*
 * An EntryListener that forwards each entry to first and then to second; an exception from first
 * means second is never called.
 */
package com.apptimize;

class HandlerChain extends EntryListener {
    private final EntryListener first;
    private final EntryListener second;

    HandlerChain(EntryListener first, EntryListener second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void onEntry(EntryItem entry) {
        first.onEntry(entry);
        second.onEntry(entry);
    }
}
