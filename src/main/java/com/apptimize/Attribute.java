/*
 * Attribute value built from one JSON object; ChainedAction creates one for each element of its
 * attribute array.
 */
package com.apptimize;

import org.json.JSONObject;

public class Attribute {
    Attribute(JSONObject json) {
    }

    public void setTimestamp(Long timestamp) {
    }
}
