package com.apptimize;

public class NoOpVisitor implements Visitor {
   public NoOpVisitor() {
      super();
   }

   @Override
   public boolean visit(BlockNode node) {
      return false;
   }

   @Override
   public boolean visit(VariableNode node) {
      return false;
   }

   @Override
   public boolean visit(ChangeNode node) {
      return false;
   }

   @Override
   public boolean visit(FlagNode node) {
      return false;
   }

   @Override
   public boolean visit(UpdateNode node) {
      return false;
   }

   @Override
   public boolean visit(GoalNode node) {
      return false;
   }

   @Override
   public boolean visit(EventNode node) {
      return false;
   }

   @Override
   public boolean visit(AttributeNode node) {
      return false;
   }
}
