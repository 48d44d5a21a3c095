/*
 * Visitor that accepts every node type and returns false for each without acting, so a subclass
 * can override just the node types it needs.
 */
package com.apptimize;

public class NoOpVisitor implements Visitor {
   public NoOpVisitor() {
      super();
   }

   @Override
   public boolean visit(ExperimentConfig node) {
      return false;
   }

   @Override
   public boolean visit(RuleSet node) {
      return false;
   }

   @Override
   public boolean visit(ActionItem node) {
      return false;
   }

   @Override
   public boolean visit(ExperimentItem node) {
      return false;
   }

   @Override
   public boolean visit(FilterItem node) {
      return false;
   }

   @Override
   public boolean visit(Action node) {
      return false;
   }

   @Override
   public boolean visit(Experiment node) {
      return false;
   }
}
