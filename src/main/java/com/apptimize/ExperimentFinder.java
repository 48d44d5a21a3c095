/*
 * A visitor that looks for the variant whose ID equals the given one and stores it in the shared
 * reference.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class ExperimentFinder extends VariantVisitor {
    final Long variantId;
    final AtomicReference<Experiment> result;

    ExperimentFinder(ExperimentConfig config, Long variantId, AtomicReference<Experiment> result) {
        this.variantId = variantId;
        this.result = result;
    }

    @Override
    public boolean accept(Experiment e) {
        // A null target ID matches nothing. A match is stored and returns false, while every
        // non-matching variant returns true.
        if (variantId != null && variantId.equals(e.getVariantId())) {
            result.set(e);
            return false;
        }
        return true;
    }

    @Override
    public boolean accept(RuleSet r) {
        return true;
    }
}
