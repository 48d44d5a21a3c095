/*
 * Each run schedules a new SchedulerTask wrapping this runnable, which gives the task the hooker
 * and the dispatcher.
 */
package com.apptimize;

class SchedulerRunnable implements Runnable {
    final TaskDispatcher scheduler;
    final ActivityHooker hooker;

    SchedulerRunnable(ActivityHooker hooker, TaskDispatcher scheduler) {
        this.hooker = hooker;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        scheduler.schedule(new SchedulerTask(this));
    }
}
