/*
 * STAND-IN for the library's server, which can't be had here: a small working replacement on
 * 127.0.0.1. It answers the config request (POST /vv/sd/config) with the config file it was given,
 * Base64-encoded and unencrypted, as {"code":200,"encrypt":"","data":"..."}, and keeps every event
 * posted to /vv/sd/adEvent, /vv/sd/dcs/event and /vv/sd/dcs/ad_error_event,
 * answering {"code":200} (started by hand, it prints each one). Not part of the library.
 *
 * Start it by hand:  java -cp target/classes stubs.AdServer <port> <config.json>
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

public final class AdServer {

    public static final String[] EVENT_PATHS = {"/vv/sd/adEvent", "/vv/sd/dcs/event", "/vv/sd/dcs/ad_error_event"};

    private static boolean verbose;
    private final HttpServer server;
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    public AdServer(int port, String configJson) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String data = Base64.getEncoder().encodeToString(configJson.getBytes(StandardCharsets.UTF_8));
        server.createContext("/vv/sd/config", exchange -> {
            exchange.getRequestBody().readAllBytes();
            answer(exchange, "{\"code\":200,\"encrypt\":\"\",\"data\":\"" + data + "\"}");
        });
        for (String path : EVENT_PATHS) {
            server.createContext(path, exchange -> {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                events.add(path + " " + body);
                if (verbose) {
                    System.out.println("[server] " + path + " " + body);
                }
                answer(exchange, "{\"code\":200}");
            });
        }
        server.start();
    }

    private static void answer(com.sun.net.httpserver.HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The address to hand to AmJyManager.init. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Every event received so far, as "<path> <json body>", in order. */
    public List<String> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        verbose = true;
        AdServer server = new AdServer(Integer.parseInt(args[0]), new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        System.out.println("[server] listening on " + server.url());
    }
}
