/*
 * Public interface exposing filter and target condition lists, a timestamp, and JSON forms of both
 * lists built against a ConfigSnapshot.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONArray;

public interface RuleSource {
    List<Condition> getFilterRules();

    List<Condition> getTargetRules();

    Long getTimestamp();

    JSONArray toFilterJson(ConfigSnapshot context);

    JSONArray toTargetJson(ConfigSnapshot context);
}
