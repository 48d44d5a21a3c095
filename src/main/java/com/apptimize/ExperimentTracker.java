package com.apptimize;

import java.util.Map;

public interface ExperimentTracker {
    void onEnrolled(long experimentId);

    void onEvent(String eventName, EventType2 eventType, Map<String, Object> properties);
}
