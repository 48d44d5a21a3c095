/*
 * Hands an entry to every listener registered on the owning TreeFilter, in iteration order; a
 * nonzero EntryListener.flowMarker stops after the first listener.
 */
package com.apptimize;

import java.util.Iterator;

class ListenerForwarder
  extends EntryHandler
{
  final TreeFilter owner;
  
  ListenerForwarder(TreeFilter filter)
  {
    this.owner = filter;
  }
  
  @Override
  public void dispatch(EntryItem entry)
  {
    int flowMarker = EntryListener.flowMarker;
    Iterator iterator = this.owner.listeners.iterator();
    while (iterator.hasNext())
    {
      EntryListener listener = (EntryListener)iterator.next();
      listener.onEntry(entry);
      if (flowMarker != 0) {
        break;
      }
    }
  }
}
