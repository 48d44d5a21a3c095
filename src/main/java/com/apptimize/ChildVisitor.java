/*
 * Passes each child of an entry to the wrapped visitor; a nonzero EntryListener.flowMarker stops
 * the loop after the first child.
 */
package com.apptimize;

public class ChildVisitor
  extends EntryHandler
{
  private final Visitor target;
  
  public ChildVisitor(Visitor target)
  {
    this.target = target;
  }
  
  @Override
  public void dispatch(EntryItem entry)
  {
    int flowMarker = EntryListener.flowMarker;
    for (EntryItem child : entry.getChildren())
    {
      child.accept(this.target);
      if (flowMarker != 0) {
        break;
      }
    }
  }
}
