/*
 * Visitor with one decision method for experiments and one for rule sets.
 */
package com.apptimize;

public abstract class VariantVisitor {
    public abstract boolean accept(Experiment experiment);

    public abstract boolean accept(RuleSet ruleSet);
}
