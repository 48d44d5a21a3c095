/*
 * One boolean-returning visit overload for each of the seven node types a visitor can be handed.
 */
package com.apptimize;

public interface Visitor {
    boolean visit(ExperimentConfig node);

    boolean visit(RuleSet node);

    boolean visit(ActionItem node);

    boolean visit(ExperimentItem node);

    boolean visit(FilterItem node);

    boolean visit(Action node);

    boolean visit(Experiment node);
}
