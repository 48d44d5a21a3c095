/*
 * Fans a config update out to a fixed list of listeners, in list order. of copies the list it is
 * given, so listeners added to the original list afterwards are not notified.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class Notifier<T extends UpdateListener> {
    private final List<T> listeners;

    private Notifier(List<T> listeners) {
        this.listeners = listeners;
    }

    static <T extends UpdateListener> Notifier<T> of(List<T> listeners) {
        return new Notifier<T>(new ArrayList<T>(listeners));
    }

    void update(ExperimentBase config) {
        for (T listener : listeners) {
            listener.onUpdate(config);
        }
    }
}
