/*
 * Factory that returns a new BatchLimitBuilder on every call.
 */
package com.apptimize;

class BatchLimitRequest {
    static BatchLimitBuilder create() {
        return new BatchLimitBuilder();
    }
}
