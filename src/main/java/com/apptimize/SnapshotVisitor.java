/*
 * Walks a snapshot tree through seven node kinds, all handled alike. Each node goes first to every
 * added filter in order, then to the handler, and then a ChildVisitor built on this visitor
 * dispatches it. Every visit returns true.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class SnapshotVisitor implements Visitor {
    final String userId;
    private final EntryListener handler;
    private final List<EntryListener> filters = new ArrayList<EntryListener>();

    SnapshotVisitor(String userId, EntryListener handler) {
        this.userId = userId;
        this.handler = handler;
    }

    /**
     * Filters run in the order they were added; returning this allows chained adds.
     */
    SnapshotVisitor add(EntryListener filter) {
        filters.add(filter);
        return this;
    }

    private boolean enter(EntryItem node) {
        // Filters see the node before the handler, so any state they track is already updated when
        // the handler runs.
        for (EntryListener filter : filters) {
            filter.onEntry(node);
        }
        handler.onEntry(node);
        // Dispatch happens only after the filters and the handler have seen the node.
        new ChildVisitor(this).dispatch(node);
        return true;
    }

    @Override
    public boolean visit(ExperimentConfig node) {
        return enter(node);
    }

    @Override
    public boolean visit(RuleSet node) {
        return enter(node);
    }

    @Override
    public boolean visit(ActionItem node) {
        return enter(node);
    }

    @Override
    public boolean visit(ExperimentItem node) {
        return enter(node);
    }

    @Override
    public boolean visit(FilterItem node) {
        return enter(node);
    }

    @Override
    public boolean visit(Action node) {
        return enter(node);
    }

    @Override
    public boolean visit(Experiment node) {
        return enter(node);
    }
}
