/*
 * Action that also carries an ordered list of Attribute objects, one for each element of a JSON
 * array.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChainedAction extends Action {
    final List<Attribute> attributes = new ArrayList<>();

    ChainedAction(JSONObject json, JSONArray attributesJson) throws JSONException {
        super(json);
        // Each element must be a JSON object; any other element makes getJSONObject throw
        // JSONException and construction fails.
        for (int i = 0; i != attributesJson.length(); ++i) {
            attributes.add(new Attribute(attributesJson.getJSONObject(i)));
        }
    }

    public ChainedAction getAttributeGroup() {
        // Returns the action itself, so its attribute list serves as the group.
        return this;
    }
}
