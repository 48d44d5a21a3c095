/*
 * Callback that receives the experiment configuration each time it is updated.
 */
package com.apptimize;

public interface UpdateListener {
    void onUpdate(ExperimentBase config);
}
