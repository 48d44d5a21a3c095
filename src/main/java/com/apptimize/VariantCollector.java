package com.apptimize;

import java.util.List;

class VariantCollector extends VariantVisitor {
    final List variants;
    final ExperimentConfig config;

    VariantCollector(ExperimentConfig config, List variants) {
        super();
        this.config = config;
        this.variants = variants;
    }

    @Override
    public boolean accept(Experiment e) {
        variants.add(e);
        return true;
    }

    @Override
    public boolean accept(RuleSet r) {
        variants.add(r);
        return true;
    }
}
