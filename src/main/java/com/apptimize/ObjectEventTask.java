package com.apptimize;

// An event of a tracked object: its entry is re-tracked
class ObjectEventTask implements Runnable {
    final ObjectEventListener listener;
    final Owner owner;

    ObjectEventTask(ObjectEventListener listener, Object context, int eventId, Owner owner) {
        this.listener = listener;
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.update(listener.tracker.nodeSet);
    }
}
