/*
 * Holds one targeting result and ties it to the snapshot it came from. Its maps, sets and list are
 * stored and returned as given, with no copies, so whoever builds it decides whether they may
 * change.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

// The targeting result for one session: variables, experiment IDs by name, active IDs, flag keys and visual changes
public class ExperimentState {
    private final ExperimentSnapshot origin;
    private final Map<String, ExperimentVariable> enrolledVariables;
    private final Map<String, ExperimentVariable> otherVariables;
    private final Map<String, Long> idsByName;
    private final Set<Long> activeIds;
    private final Set<String> pendingIds;
    private final List<ExperimentInfo> experimentInfos;

    /**
     * No argument is checked for null, and each getter returns exactly what was passed.
     */
    public ExperimentState(ExperimentSnapshot origin, Map<String, ExperimentVariable> enrolledVariables,
                           Map<String, ExperimentVariable> otherVariables, Map<String, Long> idsByName,
                           Set<Long> activeIds, Set<String> pendingIds, List<ExperimentInfo> experimentInfos) {
        this.origin = origin;
        this.enrolledVariables = enrolledVariables;
        this.otherVariables = otherVariables;
        this.idsByName = idsByName;
        this.activeIds = activeIds;
        this.pendingIds = pendingIds;
        this.experimentInfos = experimentInfos;
    }

    public ExperimentSnapshot getOrigin() {
        return origin;
    }

    public Map<String, ExperimentVariable> getEnrolledVariables() {
        return enrolledVariables;
    }

    public Map<String, ExperimentVariable> getOtherVariables() {
        return otherVariables;
    }

    public Map<String, Long> getIdsByName() {
        return idsByName;
    }

    public Set<Long> getActiveIds() {
        return activeIds;
    }

    public Set<String> getPendingIds() {
        return pendingIds;
    }

    public List<ExperimentInfo> getExperimentInfos() {
        return experimentInfos;
    }
}
