package com.apptimize;

class TaskRunnable implements Runnable {
    final TaskQueue queue;

    TaskRunnable(TaskQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        queue.task.run();
    }
}
