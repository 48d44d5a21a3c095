/*
 * Builds event-record requests: create gives an empty builder, and setType stores the type as text
 * under eventType.
 */
package com.apptimize;

class EventRequest extends RequestBuilder<EventRequest, EventRecord> {
    EventRequest() {
        super(1);
    }

    static EventRequest create() {
        return new EventRequest();
    }

    EventRequest setType(TrackedEventType type) {
        return set("eventType", String.valueOf(type));
    }
}
