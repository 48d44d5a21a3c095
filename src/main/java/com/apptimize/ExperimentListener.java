/*
 * A single callback run when the work it was registered for has finished.
 */
package com.apptimize;

public interface ExperimentListener {
    void onFinished();
}
