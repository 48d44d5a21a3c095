package com.apptimize;

import org.json.JSONObject;

public class Attribute {
    final JSONObject json;
    private Long timestamp;

    Attribute(JSONObject json) {
        this.json = json;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
