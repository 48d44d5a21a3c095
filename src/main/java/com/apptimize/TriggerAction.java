package com.apptimize;

// A change whose event fires on the named trigger
public class TriggerAction extends StateChange {
    private final String trigger;

    public TriggerAction(Object event, String trigger) {
        super(event);
        this.trigger = trigger;
    }

    public String getTrigger() {
        return trigger;
    }
}
