/*
 * Stub server, update part (stand-in): the latest version, the downloads, and the fir.im and pgyer
 * calls of the update flow.
 *
 * It keeps one release of the parent app (version code, description, forced or not) and the package
 * file of that release, and serves it the ways the app's update platforms ask for it:
 * - the MDM's version query GET /pcp-ops/v1/clientApps/latest_version?packageName=&os= and its
 *   download GET /resources/api/v1/download/guest?uuid= (Maintenence);
 * - the fixed download addresses https://downloads.example/parent-client.apk (QiNiu) and
 *   https://downloads.example/apps/jzsh_jz.apk (the CMCC download);
 * - fir.im: GET /api/v2/app/mine?token= (the token owner's apps) and GET /api/v2/app/install/{id};
 * - pgyer: POST /apiv1/user/listMyPublished (uKey, _api_key) and GET /apiv1/app/install?aKey=&_api_key=.
 * The release offered at start is the system property stubserver.latestVersion (default 10008, the
 * app's own version); offer(...) publishes another one, and down makes these servers answer 503.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UpdateStub {
    public static final String PACKAGE_NAME = "com.elvazo.pcp.parent";
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    /** The fir.im API token and the pgyer keys of the account that publishes the app. */
    public final String firToken = "fir-" + UUID.randomUUID().toString().replace("-", "");
    public final String pgyerApiKey = UUID.randomUUID().toString().replace("-", "");
    public final String pgyerUKey = UUID.randomUUID().toString().replace("-", "");
    /** The app's id on fir.im and its key on pgyer. */
    public final String firAppId = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    public final String pgyerAppKey = UUID.randomUUID().toString().replace("-", "");

    /** When true every update server answers 503 (an outage). */
    public volatile boolean down;

    private final StubServer server;
    /** Package files by uuid (the MDM's file store). */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private volatile Release latest;

    private static final class Release {
        final int versionCode;
        final String info;
        final boolean forceUpdate;
        final String fileUuid;

        Release(int versionCode, String info, boolean forceUpdate, String fileUuid) {
            this.versionCode = versionCode;
            this.info = info;
            this.forceUpdate = forceUpdate;
            this.fileUuid = fileUuid;
        }
    }

    UpdateStub(StubServer server) {
        this.server = server;
        offer(Integer.getInteger("stubserver.latestVersion", 10008), "1. 修复已知问题\n2. 提升稳定性", false);

        server.http.createContext("/pcp-ops/v1/clientApps/latest_version", handler(this::latestVersion));
        server.http.createContext("/resources/api/v1/download/guest", handler(this::guestDownload));
        server.http.createContext("/parent-client.apk", handler(this::fixedDownload));
        server.http.createContext("/apps/jzsh_jz.apk", handler(this::fixedDownload));
        server.http.createContext("/api/v2/app/mine", handler(this::firMine));
        server.http.createContext("/api/v2/app/install/", handler(this::firInstall));
        server.http.createContext("/apiv1/user/listMyPublished", handler(this::pgyerList));
        server.http.createContext("/apiv1/app/install", handler(this::pgyerInstall));
    }

    /**
     * Publishes a release of the app: its package file gets a new uuid, and every platform offers
     * it from now on.
     */
    public synchronized void offer(int versionCode, String info, boolean forceUpdate) {
        String uuid = UUID.randomUUID().toString().replace("-", "");
        // Each package body here is one UTF-8 line of text naming the package and version code. It
        // is not an Android package archive, even though sendPackage serves it with the APK
        // content type. A client that parses, verifies or installs the download will not get a
        // valid package from this stub, unlike a real release download.
        files.put(uuid, ("stand-in package " + PACKAGE_NAME + " versionCode " + versionCode + "\n")
                .getBytes(StandardCharsets.UTF_8));
        latest = new Release(versionCode, info, forceUpdate, uuid);
    }

    public String latestFileUuid() {
        return latest.fileUuid;
    }

    private interface Action {
        void handle(HttpExchange exchange) throws IOException;
    }

    private HttpHandler handler(Action action) {
        return exchange -> {
            try {
                if (down) {
                    StubServer.reply(exchange, 503, "text/plain", "service unavailable".getBytes(StandardCharsets.UTF_8));
                } else {
                    action.handle(exchange);
                }
            } finally {
                exchange.close();
            }
        };
    }

    private static boolean isHost(HttpExchange exchange, String host) {
        String header = exchange.getRequestHeaders().getFirst("Host");
        return header != null && header.split(":")[0].equalsIgnoreCase(host);
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        StubServer.reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static boolean isGet(HttpExchange exchange) {
        return "GET".equals(exchange.getRequestMethod()) || "HEAD".equals(exchange.getRequestMethod());
    }

    private void sendPackage(HttpExchange exchange, String uuid) throws IOException {
        byte[] apk = uuid == null ? null : files.get(uuid);
        if (apk == null) {
            notFound(exchange);
            return;
        }
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + uuid + ".apk\"");
        StubServer.reply(exchange, 200, APK_TYPE, apk);
    }

    private void latestVersion(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.params(exchange.getRequestURI().getRawQuery());
        if (!isGet(exchange) || !PACKAGE_NAME.equals(query.get("packageName"))) {
            notFound(exchange);
            return;
        }
        Release release = latest;
        JsonObject answer = new JsonObject();
        answer.addProperty("latestVersion", release.versionCode);
        answer.addProperty("info", release.info);
        answer.addProperty("fileUuid", release.fileUuid);
        answer.addProperty("forceUpdate", release.forceUpdate ? 1 : 0);
        StubServer.json(exchange, 200, answer.toString());
    }

    private void guestDownload(HttpExchange exchange) throws IOException {
        if (!isGet(exchange)) {
            notFound(exchange);
            return;
        }
        sendPackage(exchange, StubServer.params(exchange.getRequestURI().getRawQuery()).get("uuid"));
    }

    private void fixedDownload(HttpExchange exchange) throws IOException {
        if (!isGet(exchange) || !isHost(exchange, "downloads.example")) {
            notFound(exchange);
            return;
        }
        sendPackage(exchange, latest.fileUuid);
    }

    private void firMine(HttpExchange exchange) throws IOException {
        if (!isHost(exchange, "fir.im")) {
            notFound(exchange);
            return;
        }
        String token = StubServer.params(exchange.getRequestURI().getRawQuery()).get("token");
        if (!firToken.equals(token)) {
            StubServer.json(exchange, 401, "{\"code\":100020,\"errors\":{\"exception\":[\"api_token not found\"]}}");
            return;
        }
        Release release = latest;
        JsonObject app = new JsonObject();
        app.addProperty("id", firAppId);
        app.addProperty("appid", PACKAGE_NAME);
        app.addProperty("type", "android");
        app.addProperty("version", release.versionCode);
        app.addProperty("changelog", release.info);
        JsonArray apps = new JsonArray();
        apps.add(app);
        StubServer.json(exchange, 200, apps.toString());
    }

    private void firInstall(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/api/v2/app/install/".length());
        if (!isHost(exchange, "fir.im") || !firAppId.equals(id)) {
            notFound(exchange);
            return;
        }
        sendPackage(exchange, latest.fileUuid);
    }

    private void pgyerList(HttpExchange exchange) throws IOException {
        if (!isHost(exchange, "www.pgyer.com") || !"POST".equals(exchange.getRequestMethod())) {
            notFound(exchange);
            return;
        }
        Map<String, String> form = StubServer.params(StubServer.body(exchange));
        if (!pgyerApiKey.equals(form.get("_api_key")) || !pgyerUKey.equals(form.get("uKey"))) {
            StubServer.json(exchange, 200, "{\"code\":1001,\"message\":\"_api_key or uKey not found\"}");
            return;
        }
        Release release = latest;
        JsonObject app = new JsonObject();
        app.addProperty("appKey", pgyerAppKey);
        app.addProperty("appIdentifier", PACKAGE_NAME);
        app.addProperty("appType", "2");
        app.addProperty("appVersion", String.valueOf(release.versionCode));
        app.addProperty("appUpdateDescription", release.info);
        JsonArray list = new JsonArray();
        list.add(app);
        JsonObject data = new JsonObject();
        data.add("list", list);
        data.addProperty("pageCount", 1);
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 0);
        answer.addProperty("message", "");
        answer.add("data", data);
        StubServer.json(exchange, 200, answer.toString());
    }

    private void pgyerInstall(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.params(exchange.getRequestURI().getRawQuery());
        if (!isHost(exchange, "www.pgyer.com") || !isGet(exchange)
                || !pgyerAppKey.equals(query.get("aKey")) || !pgyerApiKey.equals(query.get("_api_key"))) {
            notFound(exchange);
            return;
        }
        sendPackage(exchange, latest.fileUuid);
    }
}
