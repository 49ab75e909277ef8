package com.jalrevik.app;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** A static HTTP server on loopback for the tests: path → bytes, 404 for the rest. */
final class LocalServer implements AutoCloseable {

    final Map<String, byte[]> files = new HashMap<>();
    private final HttpServer server;

    LocalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", ex -> {
            byte[] body = files.get(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
            ex.close();
        });
        server.start();
    }

    String url(String path) { return "http://localhost:" + server.getAddress().getPort() + path; }

    /** Serves a file and answers its sha256, as a manifest names it. */
    String put(String path, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        files.put(path, bytes);
        return BundleFetcher.sha256(bytes);
    }

    @Override public void close() { server.stop(0); }
}
