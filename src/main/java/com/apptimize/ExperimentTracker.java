/*
 * Receives enrollments by experiment ID and named events with a type and properties.
 */
package com.apptimize;

import java.util.Map;

public interface ExperimentTracker {
    void onEnrolled(long experimentId);

    void onEvent(String eventName, TrackedEventType eventType, Map<String, Object> properties);
}
