/*
 * Request builder that passes 2 to its base constructor and has a static factory.
 */
package com.apptimize;

class SessionRequest extends RequestBuilder<SessionRequest, EventRecord> {
    SessionRequest() {
        super(2);
    }

    static SessionRequest create() {
        return new SessionRequest();
    }
}
