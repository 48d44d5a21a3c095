package com.apptimize;

class TaskRunnable implements Runnable {
    final ActivityTaskRunner queue;

    TaskRunnable(ActivityTaskRunner queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        queue.task.run();
    }
}
