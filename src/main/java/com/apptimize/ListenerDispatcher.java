/*
 * A ListenerNotifier subclass with the same behaviour and nothing added.
 */
package com.apptimize;

class ListenerDispatcher extends ListenerNotifier {
    ListenerDispatcher(Notifier<UpdateListener> notifier, Runnable inner, ExperimentBase config) {
        super(notifier, inner, config);
    }
}
