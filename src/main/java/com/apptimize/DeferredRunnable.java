/*
 * Defers a task: running it only posts a ForwardingRunnable wrapping this object onto
 * TaskDispatcher.executor.
 */
package com.apptimize;

class DeferredRunnable implements Runnable {
    final TaskDispatcher dispatcher;
    final Runnable runnable;

    DeferredRunnable(TaskDispatcher dispatcher, Runnable runnable) {
        this.dispatcher = dispatcher;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        TaskUtils.post(TaskDispatcher.executor, new ForwardingRunnable(this));
    }
}
