package com.apptimize;

class ConfigRunnable
  implements Runnable
{
  final ExperimentManager manager;
  
  ConfigRunnable(ExperimentManager manager)
  {
    this.manager = manager;
  }
  
  @Override
  public void run()
  {
    GuardedRunner.run(ExperimentManager.TAG, new ConfigTask(this));
  }
}
