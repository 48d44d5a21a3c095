/*
 * Runnable that runs a SyncTask for its manager through GuardedRunner under the manager's log tag.
 */
package com.apptimize;

class SyncRunnable
  implements Runnable
{
  final ExperimentManager manager;
  
  SyncRunnable(ExperimentManager manager)
  {
    this.manager = manager;
  }
  
  @Override
  public void run()
  {
    GuardedRunner.run(ExperimentManager.TAG, new SyncTask(this));
  }
}
