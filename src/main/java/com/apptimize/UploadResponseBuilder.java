/*
 * Builder for an upload response that carries the server time and the first and last sequence
 * numbers; each setter returns the builder so calls chain.
 */
package com.apptimize;

class UploadResponseBuilder extends RequestBuilder<UploadResponseBuilder, EventRecord> {
    UploadResponseBuilder() {
        super(9);
    }

    UploadResponseBuilder setServerTime(long serverTime) {
        return set("serverTime", serverTime);
    }

    UploadResponseBuilder setFirstSequence(long firstSequence) {
        return set("firstSequence", firstSequence);
    }

    UploadResponseBuilder setLastSequence(long lastSequence) {
        return set("lastSequence", lastSequence);
    }
}
