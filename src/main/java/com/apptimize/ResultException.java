/*
 * Exception carrying its ActivityHooker; the two-argument constructor ignores the marker and
 * delegates.
 */
package com.apptimize;

class ResultException
  extends Exception
{
  final ActivityHooker owner;
  
  ResultException(ActivityHooker hooker, SchedulerRunnable marker)
  {
    this(hooker);
  }
  
  ResultException(ActivityHooker hooker)
  {
    this.owner = hooker;
  }
}
