/*
 * Abstract form of an experiment configuration: its JSON form, rank, key list and event records.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ExperimentBase {
    public abstract JSONObject toJson() throws JSONException;

    public abstract int getRank();

    public abstract List<String> getKeys();

    public abstract List<ExperimentInfo> getEvents();
}
