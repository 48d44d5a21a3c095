/*
 * Visitor that appends each Experiment and RuleSet it is offered to a caller-supplied list, in
 * visit order, and returns true each time.
 */
package com.apptimize;

import java.util.List;

class SegmentCollector extends VariantVisitor {
    final List segments;
    final ExperimentConfig config;

    SegmentCollector(ExperimentConfig config, List segments) {
        super();
        this.config = config;
        this.segments = segments;
    }

    @Override
    public boolean accept(Experiment e) {
        segments.add(e);
        return true;
    }

    @Override
    public boolean accept(RuleSet r) {
        segments.add(r);
        return true;
    }
}
