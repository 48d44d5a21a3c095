/*
 * Callback contract for an incoming message channel: one handler for each kind of JSON message,
 * plus a notice that something changed.
 */
package com.apptimize;

import org.json.JSONObject;

interface ChannelListener {
    void handleInfo(JSONObject message);
    void handleLoad(JSONObject message);
    void handleData(JSONObject message);
    void handleRemoval(JSONObject message);
    void handleChange(JSONObject message);
    void handleNotice(JSONObject message);
    void onChanged();
}
