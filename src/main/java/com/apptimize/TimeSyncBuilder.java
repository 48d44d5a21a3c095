/*
 * Request builder that passes 7 to its base constructor and has setters for the expectedTime and
 * actualTime values, each returning the builder for chaining.
 */
package com.apptimize;

class TimeSyncBuilder extends RequestBuilder<TimeSyncBuilder, EventRecord> {
    TimeSyncBuilder() {
        super(7);
    }

    TimeSyncBuilder setExpectedTime(long expectedTime) {
        return set("expectedTime", expectedTime);
    }

    TimeSyncBuilder setActualTime(long actualTime) {
        return set("actualTime", actualTime);
    }
}
