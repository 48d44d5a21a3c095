package com.apptimize;

class ObjectEventListener implements ObjectEventCallback {
    final ObjectEventRegistry registry;

    private ObjectEventListener(ObjectEventRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void onEvent(Object context, int eventId) {
        ViewAccessor viewAccessor = registry.objectCache.lookup(context);
        if (viewAccessor != null) {
            registry.environment.post(
                    new ViewEvent(this, context, eventId, viewAccessor));
            registry.monitor.notifyChanged();
        }
    }
}
