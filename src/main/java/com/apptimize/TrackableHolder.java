/*
 * A tracked element's match snapshot, its path steps from the root, and its JSON form.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

interface TrackableHolder {
    NodeSet getSnapshot();

    List<AttributeMap> getPaths();

    JSONObject toJson() throws JSONException;
}
