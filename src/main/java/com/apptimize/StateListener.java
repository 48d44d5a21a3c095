/*
 * Listener for state updates that carry a ChangeSet, and for resets.
 */
package com.apptimize;

interface StateListener {
    void onUpdate(ChangeSet changes);

    void onReset();
}
