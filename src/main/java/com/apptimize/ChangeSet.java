package com.apptimize;

import java.util.List;
import java.util.Map;

// Per-allocation metric changes: those of active allocations by ID, the others as a list, and the metrics sequence
public class ChangeSet {
    private final Map<Long, AllocationChange> allocationDiffs;
    private final List<AllocationChange> diffs;
    private final long sequence;

    public ChangeSet(Map<Long, AllocationChange> allocationDiffs, List<AllocationChange> diffs, long sequence) {
        this.allocationDiffs = allocationDiffs;
        this.diffs = diffs;
        this.sequence = sequence;
    }

    public Map<Long, AllocationChange> getAllocationDiffs() {
        return allocationDiffs;
    }

    public List<AllocationChange> getDiffs() {
        return diffs;
    }

    public long getSequence() {
        return sequence;
    }
}
