/*
 * Refresh callback for attribute changes, built over an ExperimentManager and passed straight to
 * RefreshCallback.
 */
package com.apptimize;

class AttributeChangeCallback extends RefreshCallback {
    AttributeChangeCallback(ExperimentManager manager) {
        super(manager);
    }
}
