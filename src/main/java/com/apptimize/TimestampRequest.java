/*
 * Request builder that passes 3 to its base constructor, with a factory and a chainable setter for
 * the timestamp value.
 */
package com.apptimize;

class TimestampRequest extends RequestBuilder<TimestampRequest, EventRecord> {
    TimestampRequest() {
        super(3);
    }

    static TimestampRequest create() {
        return new TimestampRequest();
    }

    TimestampRequest setTimestamp(long timestamp) {
        return set("timestamp", timestamp);
    }
}
