/*
 * A Runnable that first passes config to notifier.update and only then runs inner; if update
 * throws, inner never runs.
 */
package com.apptimize;

class ListenerNotifier implements Runnable {
    final Notifier<UpdateListener> notifier;
    final Runnable inner;
    final ExperimentBase config;

    ListenerNotifier(Notifier<UpdateListener> notifier, Runnable inner, ExperimentBase config) {
        this.notifier = notifier;
        this.inner = inner;
        this.config = config;
    }

    @Override
    public void run() {
        notifier.update(config);
        inner.run();
    }
}
