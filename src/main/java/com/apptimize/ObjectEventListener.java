package com.apptimize;

class ObjectEventListener implements ObjectEventCallback {
    final ScreenTracker registry;

    ObjectEventListener(ScreenTracker registry) {
        this.registry = registry;
    }

    @Override
    public void onEvent(Object context, int eventId) {
        Owner viewAccessor = registry.objectCache.getOwner(context);
        if (viewAccessor != null) {
            registry.taskDispatcher.post(
                    new ObjectEventTask(this, context, eventId, viewAccessor));
            registry.monitor.notifyChanged();
        }
    }
}
