/*
 * Stub server, push part (stand-in): a WebSocket push server speaking the app's PushMessage JSON.
 * GET /push/v1/assignServer?device_id= gives a device the WebSocket address (ws://host:port/websocket,
 * host being the name the request came to). On /websocket a device shakes hands with a type 0 command
 * whose params.device names it (id 0); the server answers each type 0 command with a type 1 of the same
 * id. push() is the server's sending call: a type 0 command with params.device and params.message to the
 * device's connection, which the app answers with a type 1 of the same id; a type 2 message carries a
 * reason (4: the handshake expired, shake hands again). Pings are answered with pongs by Java-WebSocket.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class PushStub extends WebSocketServer {
    private final StubServer server;
    private final CountDownLatch started = new CountDownLatch(1);
    private final AtomicLong nextId = new AtomicLong(1);
    /** The device each connection shook hands for. */
    private final Map<WebSocket, String> devices = new ConcurrentHashMap<>();
    private final List<String> handshakes = new ArrayList<>();
    private final List<Long> answers = new ArrayList<>();
    private final Map<String, Integer> assigns = new ConcurrentHashMap<>();
    private volatile boolean refusing;

    PushStub(StubServer server) {
        super(new InetSocketAddress(server.address, 0));
        this.server = server;
        setReuseAddr(true);
        server.http.createContext("/push/v1/assignServer", this::assignServer);
    }

    /** GET ?device_id=: the WebSocket address, read as GetPushServerInfoResultBean and as ModelIp. */
    private void assignServer(HttpExchange exchange) throws IOException {
        String device = StubServer.params(exchange.getRequestURI().getRawQuery()).get("device_id");
        if (!"GET".equals(exchange.getRequestMethod()) || device == null || device.isEmpty()) {
            StubServer.json(exchange, 400, "{\"errorCode\":400,\"valid\":false}");
            return;
        }
        assigns.merge(device, 1, Integer::sum);
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = server.address.getHostAddress();
        } else if (host.lastIndexOf(':') > host.lastIndexOf(']')) {
            host = host.substring(0, host.lastIndexOf(':'));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("errorCode", 0);
        answer.addProperty("valid", true);
        answer.addProperty("ip", host);
        answer.addProperty("port", String.valueOf(getPort()));
        JsonArray addrs = new JsonArray();
        addrs.add(host);
        answer.add("ipAddrs", addrs);
        StubServer.json(exchange, 200, answer.toString());
    }

    /** The port the server listens on, once it has started. */
    @Override
    public int getPort() {
        try {
            started.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return super.getPort();
    }

    /**
     * Sends a type 0 command with this message to the device's connections; returns its id, or -1 when
     * the device is not connected.
     */
    public long push(String device, String message) {
        return push(device, device, message);
    }

    /** As push(), to the connections of connectedDevice, with params.device set to device. */
    public long push(String connectedDevice, String device, String message) {
        long id = nextId.getAndIncrement();
        JsonObject params = new JsonObject();
        params.addProperty("device", device);
        params.addProperty("message", message);
        JsonObject command = new JsonObject();
        command.addProperty("type", 0);
        command.addProperty("id", id);
        command.add("params", params);
        return sendTo(connectedDevice, command.toString()) ? id : -1;
    }

    /** The device's handshake has expired: forget it and tell the device (type 2, reason 4). */
    public boolean expireHandshake(String device) {
        JsonObject notice = new JsonObject();
        notice.addProperty("type", 2);
        notice.addProperty("reason", 4);
        String json = notice.toString();
        boolean sent = false;
        for (Map.Entry<WebSocket, String> entry : devices.entrySet()) {
            if (entry.getValue().equals(device) && entry.getKey().isOpen()) {
                devices.remove(entry.getKey());
                entry.getKey().send(json);
                sent = true;
            }
        }
        return sent;
    }

    private boolean sendTo(String device, String json) {
        boolean sent = false;
        for (Map.Entry<WebSocket, String> entry : devices.entrySet()) {
            if (entry.getValue().equals(device) && entry.getKey().isOpen()) {
                entry.getKey().send(json);
                sent = true;
            }
        }
        return sent;
    }

    public boolean isConnected(String device) {
        for (Map.Entry<WebSocket, String> entry : devices.entrySet()) {
            if (entry.getValue().equals(device) && entry.getKey().isOpen()) {
                return true;
            }
        }
        return false;
    }

    /** The devices whose handshakes arrived, in order. */
    public synchronized List<String> handshakes() {
        return new ArrayList<>(handshakes);
    }

    /** The ids of the type 1 answers the devices sent, in order. */
    public synchronized List<Long> answers() {
        return new ArrayList<>(answers);
    }

    /** How many times the device asked for its push address. */
    public int assignCount(String device) {
        return assigns.getOrDefault(device, 0);
    }

    /** Closes every open connection. */
    public void closeAll() {
        for (WebSocket conn : getConnections()) {
            conn.close(CloseFrame.GOING_AWAY, "closed by server");
        }
    }

    /** While refusing, the server closes each new connection at once, as a push server that is going down. */
    public void setRefusing(boolean refusing) {
        this.refusing = refusing;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (refusing) {
            conn.close(CloseFrame.TRY_AGAIN_LATER, "refused");
        } else if (!"/websocket".equals(handshake.getResourceDescriptor())) {
            conn.close(CloseFrame.REFUSE, "no such endpoint");
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        devices.remove(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonObject json;
        try {
            json = JsonParser.parseString(message).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        JsonElement type = json.get("type");
        JsonElement id = json.get("id");
        if (type == null || id == null || !conn.isOpen()) {
            return;
        }
        if (type.getAsInt() == 0) {
            // A command from the device: the handshake names the device of this connection.
            JsonElement params = json.get("params");
            JsonElement device = params != null && params.isJsonObject() ? params.getAsJsonObject().get("device") : null;
            if (device != null && !device.isJsonNull()) {
                devices.put(conn, device.getAsString());
                synchronized (this) {
                    handshakes.add(device.getAsString());
                }
            }
            JsonObject response = new JsonObject();
            response.addProperty("type", 1);
            response.add("id", id);
            conn.send(response.toString());
        } else if (type.getAsInt() == 1) {
            synchronized (this) {
                answers.add(id.getAsLong());
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            // The server itself failed (e.g. it could not bind).
            ex.printStackTrace();
            started.countDown();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
