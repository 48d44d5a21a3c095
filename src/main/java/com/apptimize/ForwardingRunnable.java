/*
 * When run, adds the deferred runnable to the queue of that runnable's own dispatcher instead of
 * running it.
 */
package com.apptimize;

class ForwardingRunnable implements Runnable {
    final DeferredRunnable deferred;

    ForwardingRunnable(DeferredRunnable deferred) {
        this.deferred = deferred;
    }

    @Override
    public void run() {
        deferred.dispatcher.addToQueue(deferred.runnable);
    }
}
