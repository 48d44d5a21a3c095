package com.apptimize;

class RecordEventTask implements Runnable {
    final ExperimentManager manager;
    final ExperimentConfig config;
    final String eventName;
    final String rule;
    final boolean isControlEvent;

    RecordEventTask(ExperimentManager manager, ExperimentConfig config, String eventName, String rule, boolean isControlEvent) {
        this.manager = manager;
        this.config = config;
        this.eventName = eventName;
        this.rule = rule;
        this.isControlEvent = isControlEvent;
    }

    @Override
    public void run() {
        manager.recordEventWithFlag(config, eventName, rule, isControlEvent);
    }
}
