/*
 * Static factory that returns a fresh TimeSyncBuilder.
 */
package com.apptimize;

class TimeSyncRequest {
    static TimeSyncBuilder create() {
        return new TimeSyncBuilder();
    }
}
