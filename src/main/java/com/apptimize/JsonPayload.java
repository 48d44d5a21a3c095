/*
 * An abstract base for objects that can render themselves as a JSONObject.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonPayload {
    public abstract JSONObject toJson() throws JSONException;
}
