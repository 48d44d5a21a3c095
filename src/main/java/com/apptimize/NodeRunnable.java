/*
 * Wraps a node so that its children are updated later, on whatever thread runs this runnable.
 */
package com.apptimize;

class NodeRunnable implements Runnable {
    final Trackable node;
    final TrackableHolder holder;

    NodeRunnable(TrackableHolder holder, Trackable node) {
        this.holder = holder;
        this.node = node;
    }

    @Override
    public void run() {
        this.node.updateChildren();
    }
}
