/*
 * A request builder whose two setters each store one named field, checksum or ids, and return the
 * builder typed as AcknowledgeRequest so calls chain.
 */
package com.apptimize;

import java.util.Set;

class AcknowledgeRequest extends RequestBuilder<AcknowledgeRequest, EventRecord> {
    AcknowledgeRequest() {
        super(6);
    }

    static AcknowledgeRequest create() {
        return new AcknowledgeRequest();
    }

    AcknowledgeRequest setChecksum(int checksum) {
        return set("checksum", checksum);
    }

    AcknowledgeRequest setIds(Set<Long> ids) {
        return set("ids", ids);
    }
}
