/*
 * Runnable that passes one request and its send behavior to the manager's handleRequest when run,
 * so that call can be queued as a task.
 */
package com.apptimize;

class RequestTask implements Runnable {
    final EventSyncManager manager;
    final RequestBuilder<?, ?> request;
    final SendBehavior behavior;

    RequestTask(EventSyncManager manager, RequestBuilder<?, ?> request, SendBehavior behavior) {
        this.manager = manager;
        this.request = request;
        this.behavior = behavior;
    }

    @Override
    public void run() {
        manager.handleRequest(request, behavior);
    }
}
