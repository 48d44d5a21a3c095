// Stand-in for the outside config and upload server (the peer of ApiClient, ConfigFetchTask and StatePersister), on loopback.
package com.apptimize.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConfigServer {
    private final HttpServer server;
    private final File receivedDir;
    private final List<String> received = new ArrayList<>();
    private byte[] config;
    private String etag;

    public ConfigServer(int port, File configFile, File receivedDir) throws IOException {
        this.receivedDir = receivedDir;
        if (configFile != null) {
            setConfig(new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort() + "/";
    }

    public synchronized void setConfig(String json) {
        config = json.getBytes(StandardCharsets.UTF_8);
        etag = Integer.toHexString(Arrays.hashCode(config));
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

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        byte[] reply = null;
        int code = 200;
        synchronized (this) {
            if (body.length > 0) {
                keep(new String(body, StandardCharsets.UTF_8));
            } else if (config == null) {
                code = 404;
            } else if (exchange.getRequestHeaders().values().stream().anyMatch(values -> values.contains(etag))) {
                code = 304;
            } else {
                reply = config;
                exchange.getResponseHeaders().set("ETag", etag);
            }
        }
        exchange.sendResponseHeaders(code, reply == null ? -1 : reply.length);
        if (reply != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        }
        exchange.close();
    }

    private void keep(String upload) throws IOException {
        received.add(upload);
        notifyAll();
        if (receivedDir != null) {
            receivedDir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(receivedDir, "uploads.jsonl"), true)) {
                out.write((upload.replace('\n', ' ') + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    public static void main(String[] args) throws IOException {
        ConfigServer server = new ConfigServer(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null,
                new File(args.length > 2 ? args[2] : "received"));
        server.start();
        System.out.println("ConfigServer serving at " + server.getUrl());
    }
}
