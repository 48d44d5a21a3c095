/*
 * Request builder that passes 5 to its base constructor and has a static factory.
 */
package com.apptimize;

class SnapshotRequest extends RequestBuilder<SnapshotRequest, EventRecord> {
    SnapshotRequest() {
        super(5);
    }

    static SnapshotRequest create() {
        return new SnapshotRequest();
    }
}
