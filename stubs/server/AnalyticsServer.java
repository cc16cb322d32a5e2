// A stand-in of the analytics server, not the real one: the maker's server cannot be had, so this
// small server answers the SDK's two requests on 127.0.0.1 for local runs and tests.
//   POST /report  stores the body as a new file in DIR, answers 200 with the number of bytes stored
//   POST /verify  answers 200 with the appid when appid, time and sign are present and time
//                 (seconds since the epoch) is not in the past, else 400
//   anything else 404
// Run: java stubs/server/AnalyticsServer.java PORT DIR

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class AnalyticsServer {

    /**
     * Starts the server on 127.0.0.1; port 0 picks a free port, read it back with
     * server.getAddress().getPort(). Stop it with server.stop(0).
     */
    public static HttpServer start(int port, Path dir) throws IOException {
        Files.createDirectories(dir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, dir);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/server/AnalyticsServer.java PORT DIR");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("analytics stand-in listening on http://127.0.0.1:"
                + server.getAddress().getPort() + ", storing reports in " + args[1]);
    }

    private static void handle(HttpExchange exchange, Path dir) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 404, "not found");
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("/report".equals(path)) {
            Path file = Files.createTempFile(dir, "report-", ".bin");
            Files.write(file, body);
            answer(exchange, 200, String.valueOf(body.length));
        } else if ("/verify".equals(path)) {
            Map<String, String> form;
            try {
                form = parseForm(new String(body, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                // a malformed %-escape
                form = new HashMap<>();
            }
            String appid = form.get("appid");
            if (isEmpty(appid) || isEmpty(form.get("sign")) || !notPast(form.get("time"))) {
                answer(exchange, 400, "bad request");
            } else {
                answer(exchange, 200, appid);
            }
        } else {
            answer(exchange, 404, "not found");
        }
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    /** time is seconds since the epoch; true when it is now or later. */
    private static boolean notPast(String time) {
        if (isEmpty(time)) {
            return false;
        }
        try {
            return Long.parseLong(time.trim()) >= System.currentTimeMillis() / 1000;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
