package com.apptimize;

// Refreshes the hooker's screen once the dispatcher runs it.
class SchedulerTask implements Runnable {
    final SchedulerRunnable owner;

    SchedulerTask(SchedulerRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.hooker.refresh();
    }
}
