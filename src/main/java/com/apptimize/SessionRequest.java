package com.apptimize;

class SessionRequest extends RequestBuilder<SessionRequest, BuildFlags> {
    SessionRequest() {
        super(2);
    }

    static SessionRequest create() {
        return new SessionRequest();
    }
}
