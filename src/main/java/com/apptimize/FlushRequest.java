/*
 * A RequestBuilder with no setters of its own; create() returns a fresh instance.
 */
package com.apptimize;

class FlushRequest extends RequestBuilder<FlushRequest, EventRecord> {
    FlushRequest() {
        super(4);
    }

    static FlushRequest create() {
        return new FlushRequest();
    }
}
