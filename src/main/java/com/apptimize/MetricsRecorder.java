/*
 * Accumulates goal metrics for each active allocation and hands snapshots out for upload. A
 * sequence counter lets discard tell whether anything changed after a snapshot was taken. Every
 * mutator is synchronized and, unless the recorder is closed, bumps the sequence. discard expects
 * a ChangeSet previously returned by getChanges.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Goal metrics per allocation (experiment variant) not yet uploaded; the sequence grows with every change
public class MetricsRecorder {
    private Map<Long, AllocationChange> active = new HashMap<>();
    private List<AllocationChange> retired = new ArrayList<>();
    private long sequence;
    private boolean closed;

    /**
     * Takes copy() of each active change and a new list of the retired ones, and stamps the result
     * with the current sequence, which discard later compares against.
     */
    public synchronized ChangeSet getChanges() {
        Map<Long, AllocationChange> copies = new HashMap<>();
        for (Map.Entry<Long, AllocationChange> entry : active.entrySet()) {
            copies.put(entry.getKey(), entry.getValue().copy());
        }
        return new ChangeSet(copies, new ArrayList<>(retired), sequence);
    }

    public synchronized long getSequence() {
        return sequence;
    }

    // Takes the allocations still active and the retired ones, as the targeting left them
    public synchronized void accept(Map<Long, AllocationChange> active, List<AllocationChange> retired) {
        this.active = new HashMap<>(active);
        this.retired = new ArrayList<>(retired);
        sequence++;
    }

    public synchronized void recordEnrollment(long allocationId) {
        // Enrolling an allocation that is already active does nothing and leaves the sequence
        // unchanged, so a repeat enrollment keeps the existing totals.
        if (closed || active.containsKey(allocationId)) {
            return;
        }
        active.put(allocationId, new AllocationChange(allocationId));
        sequence++;
    }

    public synchronized void add(String name, double value) {
        if (closed) {
            return;
        }
        // Each metric is applied to every active allocation. With no allocation active, the call
        // still bumps the sequence.
        for (AllocationChange change : active.values()) {
            change.add(name, value);
        }
        sequence++;
    }

    public synchronized void setValue(String name, double value) {
        if (closed) {
            return;
        }
        for (AllocationChange change : active.values()) {
            change.setValue(name, value);
        }
        sequence++;
    }

    // Drops what was uploaded; active metrics only when nothing was recorded since
    public synchronized void discard(ChangeSet uploaded) {
        retired.removeAll(uploaded.getDiffs());
        // Example: getChanges runs at sequence 5, then one add moves the sequence to 6. discard
        // sees 5 != 6, so it keeps the active totals and removes only the uploaded retired
        // entries, matched by equals. discard itself never bumps the sequence.
        if (uploaded.getSequence() == sequence) {
            for (Long id : new ArrayList<>(active.keySet())) {
                active.put(id, new AllocationChange(id));
            }
        }
    }

    public synchronized void close() {
        closed = true;
    }
}
