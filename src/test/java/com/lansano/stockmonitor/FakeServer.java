package com.lansano.stockmonitor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/** A small HTTP server on 127.0.0.1: each route answers the requests whose path and query start with it. */
final class FakeServer implements AutoCloseable {
    /** What a route answers: a status and a body. */
    static final class Reply {
        final int status; final byte[] body; final String type;
        Reply(int status, byte[] body, String type) { this.status = status; this.body = body; this.type = type; }
    }

    private final HttpServer server;
    /**
     * Insertion order decides which prefix wins, so a short prefix added before a longer one
     * shadows it. Registering a prefix again replaces its answer but keeps its place.
     */
    private final Map<String, Function<HttpExchange, Reply>> routes = new LinkedHashMap<>();

    FakeServer(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            String target = ex.getRequestURI().toString();
            Reply r = new Reply(404, new byte[0], "text/plain");
            for (Map.Entry<String, Function<HttpExchange, Reply>> e : routes.entrySet()) {
                if (target.startsWith(e.getKey())) { r = e.getValue().apply(ex); break; }
            }
            ex.getResponseHeaders().add("Content-Type", r.type);
            // A length of -1 tells HttpServer that no body follows.
            ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(r.body); }
        });
        server.start();
    }

    FakeServer() throws Exception { this(0); }

    FakeServer route(String prefix, Function<HttpExchange, Reply> answer) { routes.put(prefix, answer); return this; }

    FakeServer page(String prefix, String body) {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        return route(prefix, ex -> new Reply(200, b, "text/html; charset=utf-8"));
    }

    String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    @Override public void close() { server.stop(0); }
}
