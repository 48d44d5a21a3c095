package com.apptimize;

// A visual change of a view path; its event goes to the screen's dispatcher
public class StateChange {
    private final Object event;

    public StateChange(Object event) {
        this.event = event;
    }

    public Object getEvent() {
        return event;
    }
}
