/*
 * Single-use console for tests. The constructor binds and starts the server, url() gives its base
 * address, requests collects every request in arrival order, and close() stops it. Callers open it
 * in try-with-resources so the server is stopped after each test.
 */
package com.obvitor.pmix.metrics;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tests' console: an HTTP server on a free loopback port that answers every request with one
 * status and body, and keeps the requests it received.
 */
class LoopbackConsole implements AutoCloseable {

    static class Request {
        final String method;
        final String path;
        final Headers headers;
        final String body;

        Request(String method, String path, Headers headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    /**
     * A copy-on-write list, because the handler adds on a server thread while the test thread
     * reads.
     */
    final List<Request> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    LoopbackConsole(int status, String answer) throws IOException {
        // Port 0 lets the OS pick a free port, so tests never clash on a fixed one.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The body is read fully before answering, so Request.body holds the exact JSON the
            // client posted.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Headers lookups ignore case, so tests can call getFirst("apiKey") whatever case was
            // sent.
            requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange.getRequestHeaders(), body));
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // A length of -1 tells HttpServer there is no body. A length of 0 would instead mean a
            // chunked body.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
    }
}
