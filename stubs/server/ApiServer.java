package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Replacement for the vendor's API server, which can't be had here. It takes the two calls the app
 * makes (the survey answer and the subscription refresh) on this machine's loopback address,
 * prints and keeps each request it receives, and answers an empty JSON object: it never reports a
 * paid or renewed subscription.
 *
 * Run: java stubs/server/ApiServer.java PORT, then set the app's api_base_url to http://127.0.0.1:PORT/
 */
public final class ApiServer {

    public record Request(String path, String authorization, String body) {
    }

    private static final List<String> PATHS = List.of("/survey/answer", "/subscription/refresh");

    private final HttpServer server;
    private final List<Request> received = new CopyOnWriteArrayList<>();

    private ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public List<Request> received() {
        return received;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean known = "POST".equals(exchange.getRequestMethod()) && PATHS.contains(path);
        if (known) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Request request = new Request(path, exchange.getRequestHeaders().getFirst("Authorization"), body);
            received.add(request);
            System.out.println("received " + request);
        }
        byte[] answer = (known ? "{}" : "{\"error\":\"not found\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(known ? 200 : 404, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public static void main(String[] args) throws IOException {
        ApiServer apiServer = start(Integer.parseInt(args[0]));
        System.out.println("API replacement server on http://127.0.0.1:" + apiServer.port() + "/");
    }
}
