/*
 * Stub server: a small stand-in for the servers the app talks to (the MDM, the push server and the
 * update servers), on this machine. The hosts file stubs/hosts points the code's host names here.
 * HTTP on port 80 of the address the portal's name resolves to (the code's URLs have no port), and a
 * WebSocket push server on a free port of the same address.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class StubServer {
    private static StubServer sRunning;

    public final InetAddress address;
    public final HttpServer http;
    public final MdmStub mdm;
    public final PushStub push;
    public final UpdateStub updates;

    private StubServer() throws IOException {
        address = InetAddress.getByName("portal.example");
        http = HttpServer.create(new InetSocketAddress(address, 80), 0);
        push = new PushStub(this);
        mdm = new MdmStub(this);
        updates = new UpdateStub(this);
        http.start();
        push.start();
    }

    /** Starts the stub server once per process and returns it. */
    public static synchronized StubServer start() throws IOException {
        if (sRunning == null) {
            sRunning = new StubServer();
        }
        return sRunning;
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start();
        System.out.println("stub server on " + server.address.getHostAddress() + ":80, push on port " + server.push.getPort());
        Thread.currentThread().join();
    }

    /** The query string, or a form body, as a map of decoded fields. */
    static Map<String, String> params(String encoded) {
        Map<String, String> map = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return map;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void json(HttpExchange exchange, int status, String json) throws IOException {
        reply(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
