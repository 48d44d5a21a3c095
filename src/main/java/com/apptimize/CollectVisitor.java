/*
 * Walks a tree of config nodes and descends into each node's children through a ChildVisitor. A
 * VariantVisitor decides whether the walk goes below RuleSet and Experiment nodes. Once stopped is
 * true, every visit returns false at once without descending.
 */
package com.apptimize;

class CollectVisitor implements Visitor {
    final VariantVisitor callback;
    /**
     * When set, every later visit returns false and descends no further.
     */
    boolean stopped;

    CollectVisitor(VariantVisitor callback) {
        this.callback = callback;
    }

    /**
     * Children are visited only when proceed is true, and the same flag is returned, so a parent
     * visitor can tell whether the subtree was entered.
     */
    boolean descend(EntryItem node, boolean proceed) {
        if (proceed) {
            new ChildVisitor(this).dispatch(node);
        }
        return proceed;
    }

    @Override
    public boolean visit(ExperimentConfig node) {
        return !stopped && descend(node, true);
    }

    @Override
    public boolean visit(RuleSet node) {
        // Only RuleSet and Experiment nodes consult the callback; every other node type always
        // descends.
        return !stopped && descend(node, callback.accept(node));
    }

    @Override
    public boolean visit(ActionItem node) {
        return !stopped && descend(node, true);
    }

    @Override
    public boolean visit(ExperimentItem node) {
        return !stopped && descend(node, true);
    }

    @Override
    public boolean visit(FilterItem node) {
        return !stopped && descend(node, true);
    }

    @Override
    public boolean visit(Action node) {
        return !stopped && descend(node, true);
    }

    @Override
    public boolean visit(Experiment node) {
        return !stopped && descend(node, callback.accept(node));
    }
}
