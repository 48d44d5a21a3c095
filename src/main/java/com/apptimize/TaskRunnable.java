/*
 * Runs the task of the given ActivityTaskRunner, reading its task field only when run is called.
 */
package com.apptimize;

class TaskRunnable implements Runnable {
    final ActivityTaskRunner runner;

    TaskRunnable(ActivityTaskRunner runner) {
        this.runner = runner;
    }

    @Override
    public void run() {
        runner.task.run();
    }
}
