/*
 * Queues a task on the tracker's dispatcher for an object event only when the object cache knows
 * an owner for the context, then tells the monitor something changed.
 */
package com.apptimize;

class ObjectEventListener implements ObjectEventCallback {
    final ScreenTracker tracker;

    ObjectEventListener(ScreenTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onEvent(Object context, int eventId) {
        Owner owner = tracker.objectCache.getOwner(context);
        if (owner != null) {
            tracker.taskDispatcher.post(
                    new ObjectEventTask(this, context, eventId, owner));
            tracker.monitor.notifyChanged();
        }
    }
}
