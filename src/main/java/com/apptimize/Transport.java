/*
 * Manages one live stream connection to a host and port for a SyncClient. open starts a
 * StreamConnection on a daemon reader thread, which calls back onOpen, onMessage and onClosed.
 * Each callback first checks that its source is still the current connection, so late events from
 * a closed or replaced connection are ignored. On open it sends a handshake with the client's API
 * key, device id and user id, then runs the stored open task. The client field must be set before
 * a connection opens, because onOpen and onMessage read it.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class Transport {
    interface Task {
        void run(SyncClient client);
    }

    static final String TAG = Transport.class.getSimpleName();
    private final String host;
    private final int port;
    SyncClient client;
    /**
     * Set by connect and run after every accepted handshake, including the one that follows a
     * reconnect.
     */
    private Task openTask;
    private StreamConnection connection;
    /**
     * Empty while connected or after a clean close; otherwise it holds the text of the last error
     * or close cause.
     */
    private String status = "";

    Transport(String host, int port) {
        this.host = host;
        this.port = port;
    }

    synchronized void connect(Task openTask, boolean start) {
        // With start false this only records the task, and a later resume opens the connection.
        this.openTask = openTask;
        if (start) {
            resume();
        }
    }

    synchronized void resume() {
        // Does nothing if a connection object already exists, even one whose stream is still
        // opening.
        if (connection == null) {
            open();
        }
    }

    synchronized void stop() {
        close();
    }

    synchronized void reconnect() {
        // Only replaces an existing connection; a stopped transport stays stopped.
        if (connection != null) {
            close();
            open();
        }
    }

    synchronized String getStatus() {
        return status;
    }

    synchronized boolean isActive() {
        // A connection object exists before its stream does, and it counts as active only once
        // that stream field is non-null.
        return connection != null && connection.stream != null;
    }

    void send(JSONObject message) {
        StreamConnection current;
        // The connection is read under the lock but written to outside it, so a slow write doesn't
        // hold up the callbacks. A message sent while not active is dropped, not queued.
        synchronized (this) {
            current = connection;
        }
        if (current == null || current.stream == null) {
            Log.debug(TAG, "Not connected, message dropped");
            return;
        }
        current.send(message.toString());
    }

    private void open() {
        connection = new StreamConnection(this, host, port);
        Thread reader = new Thread(connection, TAG);
        reader.setDaemon(true);
        reader.start();
    }

    private void close() {
        StreamConnection current = connection;
        // The field is cleared before closing, so the closing connection's own onClosed no longer
        // matches and leaves status alone.
        connection = null;
        if (current != null) {
            new ConnectionCloser(current).run();
        }
    }

    boolean onOpen(StreamConnection source) throws JSONException {
        Task task;
        synchronized (this) {
            // Refuses an open from a stale connection; false tells the caller that its connection
            // was superseded.
            if (source != connection) {
                return false;
            }
            status = "";
            task = openTask;
        }
        // The handshake is sent before the open task runs, and both happen outside the lock.
        source.send(new JSONObject().put("apiKey", client.apiKey).put("deviceId", client.deviceId)
                .put("userId", client.userId).toString());
        if (task != null) {
            task.run(client);
        }
        return true;
    }

    void onMessage(StreamConnection source, JSONObject message) {
        synchronized (this) {
            if (source != connection) {
                return;
            }
        }
        client.handleMessage(message, client.appContext);
    }

    synchronized void onClosed(StreamConnection source, Exception cause) {
        if (source == connection) {
            connection = null;
            // A null cause marks a clean close and resets status to empty.
            status = cause == null ? "" : cause.toString();
            Log.info(TAG, "Live channel closed: " + status);
        }
    }

    synchronized void onError(Exception e) {
        // Records the error text without touching the connection; String.valueOf turns a null
        // exception into "null".
        status = String.valueOf(e);
    }
}
