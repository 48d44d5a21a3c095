/*
 * Request builder constructed with 12 passed to RequestBuilder; setCount stores the count under
 * the "count" field.
 */
package com.apptimize;

class BatchLimitBuilder extends RequestBuilder<BatchLimitBuilder, EventRecord> {
    BatchLimitBuilder() {
        super(12);
    }

    BatchLimitBuilder setCount(int count) {
        return set("count", count);
    }
}
