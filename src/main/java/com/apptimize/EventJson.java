/*
 * Builds an event payload as a JSON object holding the timestamp, the event's own JSON and the
 * snapshot's attribute values.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class EventJson extends JSONObject {
    EventJson(SyncClient client, Long timestamp, ExperimentInfo event, ConfigSnapshot context) throws JSONException {
        put("timestamp", timestamp);
        put("event", event.toJson());
        put("attributes", new JSONObject(context.getValues()));
    }
}
