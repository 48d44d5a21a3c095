/*
 * A visitor that appends each visited variant's event records to the given list and returns true
 * for every node.
 */
package com.apptimize;

import java.util.List;

class ExperimentInfoCollector extends VariantVisitor {
    final List<ExperimentInfo> infos;

    ExperimentInfoCollector(ExperimentConfig config, List<ExperimentInfo> infos) {
        this.infos = infos;
    }

    @Override
    public boolean accept(Experiment e) {
        infos.addAll(e.getRecords());
        return true;
    }

    @Override
    public boolean accept(RuleSet r) {
        return true;
    }
}
