package com.apptimize;

// An event of a tracked object: its entry is re-tracked
class ViewEvent implements Runnable {
    final ObjectEventListener listener;
    final Object context;
    final int eventId;
    final Owner owner;

    ViewEvent(ObjectEventListener listener, Object context, int eventId, Owner owner) {
        this.listener = listener;
        this.context = context;
        this.eventId = eventId;
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.update(listener.registry.nodeSet);
    }
}
