/*
 * Stub server: a small stand-in for the servers the app talks to (the MDM, the push server and the
 * update servers), on this machine. The hosts file stubs/hosts points the code's host names here.
 * HTTPS on port 443 of the address the portal's name resolves to (the code's URLs have no port), with
 * the key and certificate the build makes for the code's host names (system property
 * stubserver.keystore, a PKCS12 file; the tests' JVM trusts that file), and a WebSocket push server on
 * a free port of the same address.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    private static StubServer sRunning;
    private static final char[] KEYSTORE_PASSWORD = "stubserver".toCharArray();

    public final InetAddress address;
    public final HttpServer http;
    public final MdmStub mdm;
    public final PushStub push;
    public final UpdateStub updates;

    private StubServer() throws IOException {
        address = InetAddress.getByName("portal.example");
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        http = https;
        push = new PushStub(this);
        mdm = new MdmStub(this);
        updates = new UpdateStub(this);
        http.start();
        push.start();
    }

    private static SSLContext tls() throws IOException {
        try (FileInputStream in = new FileInputStream(System.getProperty("stubserver.keystore"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEYSTORE_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, KEYSTORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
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
        System.out.println("stub server on " + server.address.getHostAddress() + ":443, push on port " + server.push.getPort());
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
