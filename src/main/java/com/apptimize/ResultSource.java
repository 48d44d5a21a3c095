package com.apptimize;

public class ResultSource {
    private final ConfigStore store;
    private final RequestQueue queue;

    public ResultSource(ConfigStore store) {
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
