/*
 * Stub server, MDM part (stand-in): registers and drops devices (update_token).
 * POST /pcp/v1/parent_client/update_token with the form fields deviceUuid, account, os, model,
 * appVersionName and brand registers the device for the account; DELETE with deviceUuid and account
 * drops it. Answers {"errorCode":0}, or a nonzero errorCode (400 a field missing, 404 no such
 * device). GET /push/v1/assignServer is served by PushStub.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MdmStub {
    private final StubServer server;
    /** The registered devices' form fields, by deviceUuid and account. */
    private final Map<String, Map<String, String>> devices = new LinkedHashMap<>();

    MdmStub(StubServer server) {
        this.server = server;
        server.http.createContext("/pcp/v1/parent_client/update_token", this::updateToken);
    }

    private void updateToken(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        Map<String, String> form = StubServer.params(StubServer.body(exchange));
        String uuid = form.get("deviceUuid");
        String account = form.get("account");
        if (!"POST".equals(method) && !"DELETE".equals(method)) {
            StubServer.json(exchange, 405, "{\"errorCode\":405}");
            return;
        }
        if (uuid == null || uuid.isEmpty() || account == null || account.isEmpty()) {
            StubServer.json(exchange, 400, "{\"errorCode\":400}");
            return;
        }
        String key = uuid + "\n" + account;
        boolean done;
        synchronized (this) {
            if ("POST".equals(method)) {
                devices.put(key, form);
                done = true;
            } else {
                done = devices.remove(key) != null;
            }
        }
        StubServer.json(exchange, 200, done ? "{\"errorCode\":0}" : "{\"errorCode\":404}");
    }

    /** The form fields of each registered device, in the order they registered. */
    public synchronized List<Map<String, String>> devices() {
        return new ArrayList<>(devices.values());
    }
}
