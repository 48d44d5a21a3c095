package com.apptimize;

class SchedulerRunnable implements Runnable {
    final Scheduler2 scheduler;
    final ActivityHooker hooker;

    SchedulerRunnable(ActivityHooker hooker, Scheduler2 scheduler) {
        this.hooker = hooker;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        scheduler.schedule(new SchedulerTask(this));
    }
}
