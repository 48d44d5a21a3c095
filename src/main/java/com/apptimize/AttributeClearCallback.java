/*
 * Refresh callback for clearing attributes, built over an ExperimentManager and passed straight to
 * RefreshCallback.
 */
package com.apptimize;

class AttributeClearCallback extends RefreshCallback {
    AttributeClearCallback(ExperimentManager manager) {
        super(manager);
    }
}
