package com.apptimize;

class NodeRunnable implements Runnable {
    final Trackable node;
    final NodeHolder holder;

    NodeRunnable(NodeHolder holder, Trackable node) {
        this.holder = holder;
        this.node = node;
    }

    @Override
    public void run() {
        this.node.update();
    }
}
