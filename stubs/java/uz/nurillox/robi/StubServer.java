/*
 * Stand-in for the six https hosts the app calls, none of which can be reached here: one
 * in-process HTTP server on 127.0.0.1 (any free port) that serves ChatStub, WeatherStub,
 * PrayerStub, UpdateStub and AccountStub on their real paths. Routing sends the app's https URLs
 * for those hosts here.
 */
package uz.nurillox.robi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class StubServer {
    static HttpServer server;

    /** Starts the server once per class loader, points Routing at it and returns its port. */
    static synchronized int start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/v1/chat/completions", new ChatStub("openai"));
            server.createContext("/openai/v1/chat/completions", new ChatStub("groq"));
            server.createContext("/v1/forecast", new WeatherStub());
            server.createContext("/v1/timings/", new PrayerStub());
            server.createContext("/downloads/android-update.json", new UpdateStub());
            server.createContext("/api/", new AccountStub());
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "stub-server");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
        Routing.install(server.getAddress().getPort());
        return server.getAddress().getPort();
    }

    /** A handler that answers with a JSON object, or with {"error": ...} and a status. */
    abstract static class Json implements HttpHandler {
        abstract JSONObject answer(HttpExchange exchange) throws Exception;

        @Override public void handle(HttpExchange exchange) throws IOException {
            int status = 200;
            JSONObject body;
            try { body = answer(exchange); }
            catch (Failure failure) { status = failure.status; body = error(failure.getMessage()); }
            catch (Exception exception) { status = 400; body = error(String.valueOf(exception.getMessage())); }
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
        }

        static JSONObject error(String message) {
            try { return new JSONObject().put("error", message); } catch (Exception e) { return new JSONObject(); }
        }
    }

    /** An HTTP error with the status it is answered with. */
    static final class Failure extends Exception {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    static JSONObject body(HttpExchange exchange) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream input = exchange.getRequestBody()) { input.transferTo(bytes); }
        return new JSONObject(bytes.toString(StandardCharsets.UTF_8));
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    static double number(Map<String, String> query, String name) throws Failure {
        try { return Double.parseDouble(query.get(name)); }
        catch (Exception exception) { throw new Failure(400, name + " is missing or not a number"); }
    }

    static String resource(String name) throws IOException {
        try (InputStream input = StubServer.class.getResourceAsStream("/" + name)) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
