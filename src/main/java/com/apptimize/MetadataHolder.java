package com.apptimize;

// The event-name metadata built from the config in force
public class MetadataHolder {
    private DefaultSettings values = DefaultSettings.instance;

    public synchronized void update(DefaultSettings values) {
        this.values = values;
    }

    public synchronized DefaultSettings getValues() {
        return values;
    }
}
