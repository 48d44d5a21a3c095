/*
 * Runs a line-based JSON connection over a TCP socket on the thread that calls run. run connects,
 * stores the socket and a UTF-8 writer under the lock, and asks the listener whether to proceed.
 * It then passes each newline-separated JSON object to onMessage until the stream ends. However
 * the loop ends, ConnectionCloser runs and onClosed gets the exception, or null after a clean end.
 */
package com.apptimize;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

import org.json.JSONObject;

class StreamConnection implements Runnable {
    static final String logTag = StreamConnection.class.getSimpleName();
    final Transport listener;
    private final String host;
    private final int port;
    Socket stream;
    private Writer writer;

    StreamConnection(Transport listener, String host, int port) {
        this.listener = listener;
        this.host = host;
        this.port = port;
    }

    @Override
    public void run() {
        Exception cause = null;
        try {
            Socket socket = new Socket(host, port);
            // Set under the same lock that send holds, so send sees the socket and the writer
            // together.
            synchronized (this) {
                stream = socket;
                writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            if (listener.onOpen(this)) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // Blank lines are skipped. A line that is not a JSON object throws
                    // JSONException, which ends the read loop.
                    if (line.length() > 0) {
                        listener.onMessage(this, new JSONObject(line));
                    }
                }
            }
        } catch (Exception e) {
            cause = e;
        }
        new ConnectionCloser(this).run();
        listener.onClosed(this, cause);
    }

    synchronized void send(String message) {
        try {
            writer.write(message);
            writer.write('\n');
            writer.flush();
        } catch (IOException e) {
            Logger.logException(logTag, "Send failed", e);
            listener.onError(e);
        }
    }
}
