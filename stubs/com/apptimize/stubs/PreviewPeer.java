// Stand-in for the live preview peer (Transport's other end): one JSON object per line over a plain loopback socket.
package com.apptimize.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PreviewPeer implements Runnable {
    private final ServerSocket server;
    private final File receivedDir;
    private final List<String> received = new ArrayList<>();
    private Socket socket;
    private Writer out;

    public PreviewPeer(int port, File receivedDir) throws IOException {
        this.receivedDir = receivedDir;
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void start() {
        Thread thread = new Thread(this, "PreviewPeer");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() throws IOException {
        server.close();
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket device = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(device.getInputStream(), StandardCharsets.UTF_8));
                synchronized (this) {
                    socket = device;
                    out = new OutputStreamWriter(device.getOutputStream(), StandardCharsets.UTF_8);
                }
                send(message(3));
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    keep(line);
                }
            } catch (IOException | JSONException e) {
                if (!server.isClosed()) {
                    System.err.println("PreviewPeer: " + e);
                }
            }
            synchronized (this) {
                socket = null;
                out = null;
            }
        }
    }

    public boolean pushConfig(String configJson) throws IOException, JSONException {
        return send(message(2).put(key(22), new JSONObject(configJson)));
    }

    public boolean askVariableNames() throws IOException, JSONException {
        return send(message(0));
    }

    public boolean sendShutdown() throws IOException, JSONException {
        return send(message(21).put(key(5), 8));
    }

    public synchronized List<String> getReceived() {
        return new ArrayList<>(received);
    }

    public synchronized List<String> awaitReceived(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        for (long left = timeoutMillis; received.size() < count && left > 0; left = end - System.currentTimeMillis()) {
            wait(left);
        }
        return getReceived();
    }

    private synchronized boolean send(JSONObject message) throws IOException {
        if (out == null) {
            return false;
        }
        out.write(message + "\n");
        out.flush();
        return true;
    }

    private synchronized void keep(String line) throws IOException {
        received.add(line);
        notifyAll();
        if (receivedDir != null) {
            receivedDir.mkdirs();
            try (FileOutputStream file = new FileOutputStream(new File(receivedDir, "preview.jsonl"), true)) {
                file.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    // The message shapes are the client's own: keys and type values come from SyncClient's string table.
    private static JSONObject message(int type) throws JSONException {
        return new JSONObject().put(key(18), key(type));
    }

    private static String key(int index) {
        try {
            Field table = Class.forName("com.apptimize.SyncClient").getDeclaredField("strings");
            table.setAccessible(true);
            return ((String[]) table.get(null))[index];
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        PreviewPeer peer = new PreviewPeer(Integer.parseInt(args[0]), new File(args.length > 2 ? args[2] : "received"));
        File config = args.length > 1 ? new File(args[1]) : null;
        System.out.println("PreviewPeer listening on port " + peer.getPort() + "; commands: config, names, shutdown");
        Thread commands = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    boolean sent = line.equals("config") ? peer.pushConfig(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8))
                            : line.equals("names") ? peer.askVariableNames() : line.equals("shutdown") && peer.sendShutdown();
                    System.out.println(sent ? "sent " + line : "not sent: " + line);
                }
            } catch (IOException | JSONException e) {
                System.err.println("PreviewPeer: " + e);
            }
        });
        commands.setDaemon(true);
        commands.start();
        peer.run();
    }
}
