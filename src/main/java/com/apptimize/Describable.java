/*
 * Anything that can render itself as a JSON object, possibly throwing JSONException.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public interface Describable {
    JSONObject toJson() throws JSONException;
}
