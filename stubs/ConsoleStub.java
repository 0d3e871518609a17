/*
 * A stand-in for the console server, which these machines do not have. It serves the two calls the
 * metrics library makes, on localhost only:
 *   GET  /api/metrics/metricsConfig/{siteCode}  the metrics settings for that site code
 *   POST /api/metrics                           a JSON list of meters; prints X-Site and each name and value
 * Both answer 401 unless the apiKey header equals this stand-in's key.
 * Run: java stubs/ConsoleStub.java [port] [apiKey] [stepMinutes]   (defaults 8089 local-console-key 1)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConsoleStub {

    private static final String CONFIG_PATH = "/api/metrics/metricsConfig/";
    private static final Pattern OBJECT = Pattern.compile("\\{[^{}]*\\}");
    private static final Pattern NAME = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern VALUE = Pattern.compile("\"value\"\\s*:\\s*([^,}]*)");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String apiKey = args.length > 1 ? args[1] : "local-console-key";
        long stepMinutes = args.length > 2 ? Long.parseLong(args[2]) : 1;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/metrics", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if (!apiKey.equals(exchange.getRequestHeaders().getFirst("apiKey"))) {
                    System.out.println(exchange.getRequestMethod() + " " + path + ": wrong apiKey, 401");
                    answer(exchange, 401, "");
                } else if ("GET".equals(exchange.getRequestMethod()) && path.startsWith(CONFIG_PATH)) {
                    String siteCode = path.substring(CONFIG_PATH.length());
                    System.out.println("settings asked for site " + siteCode);
                    answer(exchange, 200, "{\"data\": {\"siteCode\": \"" + siteCode + "\", \"time\": " + stepMinutes
                            + ", \"url\": \"http://localhost:" + port + "/api/metrics\"}}");
                } else if ("POST".equals(exchange.getRequestMethod()) && path.equals("/api/metrics")) {
                    printMeters(exchange);
                    answer(exchange, 200, "");
                } else {
                    answer(exchange, 404, "");
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("console stand-in on http://localhost:" + port + " with apiKey " + apiKey
                + " and a " + stepMinutes + " minute step");
    }

    private static void printMeters(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        StringBuilder out = new StringBuilder("metrics from X-Site " + exchange.getRequestHeaders().getFirst("X-Site") + ":\n");
        Matcher meter = OBJECT.matcher(body);
        while (meter.find()) {
            Matcher name = NAME.matcher(meter.group());
            Matcher value = VALUE.matcher(meter.group());
            out.append("  ").append(name.find() ? name.group(1) : "?").append(" = ")
                    .append(value.find() ? value.group(1).trim() : "?").append('\n');
        }
        System.out.print(out);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
