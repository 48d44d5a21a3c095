/*
 * A visitor that appends every visited variant to the given list and returns true for every node,
 * rule sets included.
 */
package com.apptimize;

import java.util.List;

class ExperimentCollector extends VariantVisitor {
    final List<Experiment> experiments;

    ExperimentCollector(ExperimentConfig config, List<Experiment> experiments) {
        this.experiments = experiments;
    }

    @Override
    public boolean accept(Experiment e) {
        experiments.add(e);
        return true;
    }

    @Override
    public boolean accept(RuleSet r) {
        return true;
    }
}
