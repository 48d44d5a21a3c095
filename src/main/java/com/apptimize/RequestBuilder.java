/*
 * Fluent base for building EventRecord objects. Each setter stores its value in a field map under
 * a fixed key and returns the concrete builder type. build wraps the event code, the name and the
 * map into a record. Wall time and elapsed time are also kept in plain fields, for their getters.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

abstract class RequestBuilder<B extends RequestBuilder<B, R>, R extends EventRecord> implements Serializable {
    private final int code;
    /**
     * Stays empty when setName is never called, and in that case the map has no name entry either.
     */
    private String name = "";
    private final HashMap<String, Object> fields = new HashMap<>();
    private long wallTime;
    private long elapsed;

    RequestBuilder(int code) {
        this.code = code;
    }

    /**
     * The unchecked cast holds when each subclass passes itself as B, as PropertiesRequest does.
     */
    @SuppressWarnings("unchecked")
    B set(String key, Object value) {
        // Setting the same key twice replaces the earlier value, since fields is a map.
        fields.put(key, value);
        return (B) this;
    }

    B setName(String name) {
        // The name goes both into its own field, which build uses, and into the field map.
        this.name = name;
        return set("name", name);
    }

    B setParams(Map<String, Object> params) {
        return set("params", params);
    }

    B setSequence(long sequence) {
        return set(EventRecord.SEQUENCE, sequence);
    }

    B setOrderedTime(long orderedTime) {
        return set(EventRecord.ORDERED_TIME, orderedTime);
    }

    B setWallTime(long wallTime) {
        this.wallTime = wallTime;
        return set("wallTime", wallTime);
    }

    B setElapsed(long elapsed) {
        this.elapsed = elapsed;
        return set("elapsed", elapsed);
    }

    B setBootOffset(long bootOffset) {
        return set("bootOffset", bootOffset);
    }

    B setAttributes(Map<String, Object> attributes) {
        return set(EventRecord.ATTRIBUTES, attributes);
    }

    long getWallTime() {
        return wallTime;
    }

    long getElapsed() {
        return elapsed;
    }

    @SuppressWarnings("unchecked")
    R build() {
        return (R) new EventRecord(code, name, fields);
    }
}
