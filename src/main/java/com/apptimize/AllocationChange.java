/*
 * Collects per-name changes for one allocation id. add keeps a running sum per name and setValue
 * keeps the last value per name. Every method locks the instance, so copy and toJson each see one
 * consistent state.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AllocationChange {
    private final long id;
    private final Map<String, Double> sums = new HashMap<String, Double>();
    private final Map<String, Double> values = new HashMap<String, Double>();

    AllocationChange(long id) {
        this.id = id;
    }

    synchronized void add(String name, double value) {
        Double sum = sums.get(name);
        // The first add for a name stores the value and later ones add to it: 2.0 then 3.5 gives
        // 5.5.
        sums.put(name, sum == null ? value : sum + value);
    }

    synchronized void setValue(String name, double value) {
        values.put(name, value);
    }

    synchronized AllocationChange copy() {
        AllocationChange copy = new AllocationChange(id);
        copy.sums.putAll(sums);
        copy.values.putAll(values);
        return copy;
    }

    synchronized JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", id).put("sums", new JSONObject(sums)).put("values", new JSONObject(values));
    }
}
