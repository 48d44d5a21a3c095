/*
 * Buffers event records in memory and writes them to a ConfigStore in one transaction. flush holds
 * the queue's lock through the whole write, so add waits until the commit step ends. Records leave
 * the buffer only after the transaction was marked successful and ended.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class RequestQueue {
    private final ConfigStore store;
    private final List<EventRecord> pending = new ArrayList<>();
    private int written;

    RequestQueue(ConfigStore store) {
        this.store = store;
    }

    synchronized void add(EventRecord record) {
        pending.add(record);
    }

    synchronized int size() {
        return pending.size();
    }

    synchronized void writeTo(WriteTransaction txn) {
        for (EventRecord record : pending) {
            txn.add(record);
        }
        // Counts what was written so onCommitted removes exactly those records; 3 pending gives
        // written = 3 and clears indices 0 to 2.
        written = pending.size();
    }

    synchronized void onCommitted() {
        pending.subList(0, written).clear();
        written = 0;
    }

    void flush() {
        WriteTransaction txn = store.beginWrite();
        synchronized (this) {
            boolean committed = false;
            try {
                writeTo(txn);
                txn.setSuccessful();
                committed = true;
            } finally {
                txn.end();
                // If writeTo or setSuccessful throws, every record stays pending for a later flush
                // and the exception propagates after end.
                if (committed) {
                    onCommitted();
                }
            }
        }
    }

    void stop() {
        flush();
    }
}
