/*
 * Collects start-up options through a chain of setters. Each setter stores one value and returns
 * the same object, so calls can be chained. Free-form string settings go into a Properties object,
 * which other classes in the package read through getProperties. getServerOverride prefers an
 * explicitly set URL and otherwise asks ApptimizeManager to derive one from those properties.
 */
package com.apptimize;

import java.util.Properties;

public class ApptimizeOptions {
    public enum LogLevel { VERBOSE, DEBUG, INFO, WARN, ERROR }

    private final Properties properties = new Properties();
    private String deviceName;
    private String serverOverride;
    private boolean rollbackEnabled;

    public ApptimizeOptions setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public ApptimizeOptions setServerOverride(String url) {
        this.serverOverride = url;
        return this;
    }

    public ApptimizeOptions setRollbackEnabled(boolean enabled) {
        this.rollbackEnabled = enabled;
        return this;
    }

    public ApptimizeOptions setProperty(String key, String value) {
        // Properties is a Hashtable, so a null key or value throws NullPointerException here.
        properties.setProperty(key, value);
        return this;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getServerOverride() {
        // Only a null explicit override falls back to the properties; any URL set through
        // setServerOverride takes priority.
        return serverOverride != null ? serverOverride : ApptimizeManager.getOverrideOption(properties);
    }

    public boolean isRollbackEnabled() {
        return rollbackEnabled;
    }

    Properties getProperties() {
        return properties;
    }
}
