/*
 * Pairs one ConfigStore with the RequestQueue built over it, so the queue writes into the same
 * store.
 */
package com.apptimize;

public class Storage {
    private final ConfigStore store;
    private final RequestQueue queue;

    public Storage(ConfigStore store) {
        this.store = store;
        this.queue = new RequestQueue(store);
    }

    ConfigStore getDatabase() {
        return store;
    }

    RequestQueue getQueue() {
        return queue;
    }
}
