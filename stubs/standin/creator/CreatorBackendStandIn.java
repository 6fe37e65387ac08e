/*
 * Stand-in for the creator's backend, on the JDK's HTTP server on loopback. It reads the apps it
 * knows (API key, name, creator settings, previews and QR secrets) from creator-apps.json beside it
 * and does the work from the requests: an unknown API key gets 401; the creator config is built
 * from the app; beacons update the device they name; screen grabs, log files, setup reports and
 * exception reports are parsed, checked and kept, so a run can read back what arrived
 * (received(path)); QR secrets are single-use and expire; previews are served by id for their app
 * version; "health" answers that it is up. "${server}/" in the data file stands for the server's own
 * URL.
 */
package standin.creator;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import standin.leap.LeapSdkServer;

public final class CreatorBackendStandIn {
    private final Map<String, JsonObject> apps = new HashMap<>();
    private final Map<String, List<JsonObject>> received = new HashMap<>();
    private final Set<String> usedSecrets = new HashSet<>();
    private final long startedAt = System.currentTimeMillis();
    private final HttpServer server;
    private final String baseUrl;

    private CreatorBackendStandIn(String data, LeapSdkServer host) throws IOException {
        server = host == null ? HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0) : null;
        baseUrl = host == null ? "http://127.0.0.1:" + server.getAddress().getPort() + "/" : host.url();
        for (JsonElement app : JsonParser.parseString(data.replace("${server}/", baseUrl)).getAsJsonObject().getAsJsonArray("apps")) {
            apps.put(app.getAsJsonObject().get("apiKey").getAsString(), app.getAsJsonObject());
        }
        if (host != null) {
            host.mount("/alfred/", this::handle);
            host.mount("/health", this::handle);
            host.mount("/odin/api/v1/exception", this::handle);
        } else {
            server.createContext("/", this::handle);
            server.start();
        }
    }

    /** Starts a server on a free loopback port with the apps of creator-apps.json. */
    public static CreatorBackendStandIn start() throws IOException {
        return load(null);
    }

    /**
     * Serves the backend on the SDK server's host instead, the one backend host of both: its
     * alfred/ routes, health and odin/api/v1/exception, which takes the error reports of the
     * creator and the SDK core's crash reports.
     */
    public static CreatorBackendStandIn mount(LeapSdkServer host) throws IOException {
        return load(host);
    }

    private static CreatorBackendStandIn load(LeapSdkServer host) throws IOException {
        try (InputStream data = CreatorBackendStandIn.class.getResourceAsStream("creator-apps.json")) {
            return new CreatorBackendStandIn(new String(data.readAllBytes(), StandardCharsets.UTF_8), host);
        }
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** What the path (e.g. "alfred/api/v1/device/beacon") has accepted so far, as copies. */
    public synchronized List<JsonObject> received(String path) {
        List<JsonObject> copies = new ArrayList<>();
        for (JsonObject entry : received.getOrDefault(path, List.of())) {
            copies.add(entry.deepCopy());
        }
        return copies;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath().substring(1);
        try {
            if (path.equals("health")) {
                reply(exchange, 200, message("Up"));
                return;
            }
            if (path.equals("alfred/api/v1/device/qr") && isPost(exchange)) {
                qr(exchange, JsonParser.parseString(text(body)).getAsJsonObject());
                return;
            }
            String keyHeader = path.startsWith("odin/") ? "x-jiny-client-id" : "x-auth-id";
            JsonObject app = apps.get(String.valueOf(exchange.getRequestHeaders().getFirst(keyHeader)));
            if (app == null) {
                reply(exchange, 401, message("Unknown API key"));
                return;
            }
            route(exchange, path, app, body);
        } catch (RuntimeException e) {
            reply(exchange, 400, message("Bad request: " + e.getMessage()));
        }
    }

    private void route(HttpExchange exchange, String path, JsonObject app, byte[] body) throws IOException {
        if (path.equals("alfred/api/v1/apps/creator") && exchange.getRequestMethod().equals("GET")) {
            JsonObject fetch = new JsonObject();
            fetch.addProperty("leapId", require(exchange, "x-leap-id"));
            keep(path, fetch);
            reply(exchange, 200, creatorConfig(app));
        } else if (path.equals("alfred/api/v1/device/beacon") && isPost(exchange)) {
            beacon(exchange, app, JsonParser.parseString(text(body)).getAsJsonObject());
        } else if (path.equals("alfred/api/v1/device/screen-grab") && isPost(exchange)) {
            screenGrab(exchange, multipart(exchange, body));
        } else if (path.equals("alfred/api/v1/device/logs") && isPost(exchange)) {
            Map<String, Part> parts = multipart(exchange, body);
            Part log = parts.get("log-file");
            JsonObject entry = new JsonObject();
            entry.addProperty("fileName", log.fileName);
            entry.addProperty("sdkVersion", parts.get("x-sdk-version").text());
            entry.addProperty("content", log.text());
            keep(path, entry);
            JsonObject answer = message("Log file received");
            answer.addProperty("bytes", log.content.length);
            reply(exchange, 200, answer);
        } else if (path.equals("alfred/api/v1/device/setup-reports") && isPost(exchange)) {
            JsonObject report = JsonParser.parseString(text(body)).getAsJsonObject();
            JsonObject metadata = report.getAsJsonObject("wfxSdkMetadata");
            if (metadata == null || !metadata.has("sdkVersion") || !(report.get("validationEndpointResults") instanceof JsonArray)) {
                reply(exchange, 400, message("Report without its SDK version or endpoint results"));
                return;
            }
            report.addProperty("leapId", require(exchange, "x-leap-id"));
            keep(path, report);
            reply(exchange, 201, message("Report saved"));
        } else if (path.equals("odin/api/v1/exception") && isPost(exchange)) {
            JsonObject report = JsonParser.parseString(text(body)).getAsJsonObject();
            if (!report.has("data") || !report.get("data").isJsonPrimitive()) {
                reply(exchange, 400, message("Exception report without data"));
                return;
            }
            report.addProperty("leapId", require(exchange, "x-leap-id"));
            keep(path, report);
            reply(exchange, 200, message("Exception saved"));
        } else if (path.equals("alfred/api/v1/device/preview") && exchange.getRequestMethod().equals("GET")) {
            preview(exchange, app);
        } else {
            reply(exchange, 404, message("Not found"));
        }
    }

    private JsonObject creatorConfig(JsonObject app) {
        JsonObject data = new JsonObject();
        data.add("params", app.get("params"));
        data.add("feature", app.get("feature"));
        data.add("appName", app.get("appName"));
        data.add("documentation", app.get("documentation"));
        JsonObject setup = new JsonObject();
        setup.add("validationEndpoints", app.get("validationEndpoints"));
        JsonObject config = new JsonObject();
        config.add("data", data);
        config.add("setupMetadata", setup);
        return config;
    }

    /** A beacon names its device and the app key it runs with; it is kept. */
    private void beacon(HttpExchange exchange, JsonObject app, JsonObject beacon) throws IOException {
        if (!app.get("apiKey").getAsString().equals(beacon.get("appApiKey").getAsString())) {
            reply(exchange, 400, message("Beacon for another app"));
            return;
        }
        beacon.addProperty("lastSeen", System.currentTimeMillis());
        keep("alfred/api/v1/device/beacon", beacon);
        JsonObject answer = new JsonObject();
        answer.add("status", beacon.get("status"));
        reply(exchange, 200, answer);
    }

    /** The capture file must hold the screenshot and the Base64 layout of the screen. */
    private void screenGrab(HttpExchange exchange, Map<String, Part> parts) throws IOException {
        Part file = parts.get("data");
        JsonObject capture = JsonParser.parseString(file.text()).getAsJsonObject();
        byte[] image = Base64.getDecoder().decode(capture.get("image").getAsString());
        JsonObject layout = JsonParser.parseString(new String(
                Base64.getDecoder().decode(capture.get("filteredHierarchy").getAsString()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        if (image.length == 0 || !layout.has("layout")) {
            reply(exchange, 400, message("Capture without screenshot or layout"));
            return;
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("id", UUID.randomUUID().toString());
        entry.addProperty("fileName", file.fileName);
        entry.addProperty("sdkVersion", parts.get("x-sdk-version").text());
        entry.addProperty("imageBytes", image.length);
        entry.add("capture", capture);
        entry.add("layout", layout);
        keep("alfred/api/v1/device/screen-grab", entry);
        JsonObject answer = message("Screen saved");
        answer.add("id", entry.get("id"));
        reply(exchange, 201, answer);
    }

    private void preview(HttpExchange exchange, JsonObject app) throws IOException {
        String id = require(exchange, "x-preview-id");
        for (JsonElement element : app.getAsJsonArray("previews")) {
            JsonObject preview = element.getAsJsonObject();
            if (!preview.get("id").getAsString().equals(id)) continue;
            if (!preview.get("appVersionName").getAsString().equals(require(exchange, "x-app-version-name"))) {
                reply(exchange, 400, message("Preview made for app version " + preview.get("appVersionName").getAsString()));
            } else {
                reply(exchange, 200, preview.get("config"));
            }
            return;
        }
        reply(exchange, 404, message("Unknown preview"));
    }

    /** A QR secret is used once, within its validity, and tells which app and project it opens. */
    private void qr(HttpExchange exchange, JsonObject request) throws IOException {
        String key = exchange.getRequestHeaders().getFirst("x-auth-id");
        if (key != null && !apps.containsKey(key)) {
            reply(exchange, 401, message("Unknown API key"));
            return;
        }
        String secret = request.get("qrSecret").getAsString();
        for (JsonObject app : apps.values()) {
            if (key != null && !key.equals(app.get("apiKey").getAsString())) continue;
            for (JsonElement element : app.getAsJsonArray("qrSecrets")) {
                JsonObject qr = element.getAsJsonObject();
                if (!qr.get("secret").getAsString().equals(secret)) continue;
                boolean expired = System.currentTimeMillis() - startedAt > qr.get("validForMs").getAsLong();
                if (expired || !usedSecrets.add(secret)) break;
                JsonObject meta = new JsonObject();
                meta.addProperty("owner", "LEAP");
                meta.addProperty("platformType", "ANDROID");
                meta.add("type", qr.get("type"));
                meta.add("id", qr.get("id"));
                meta.add("projectName", qr.get("projectName"));
                meta.add("apiKey", app.get("apiKey"));
                meta.add("webUrl", app.get("webUrl"));
                reply(exchange, 200, meta);
                return;
            }
        }
        reply(exchange, 400, message("Invalid or expired secret"));
    }

    private void keep(String path, JsonObject entry) {
        received.computeIfAbsent(path, p -> new ArrayList<>()).add(entry);
    }

    private static boolean isPost(HttpExchange exchange) {
        return exchange.getRequestMethod().equals("POST");
    }

    private static String require(HttpExchange exchange, String header) {
        String value = exchange.getRequestHeaders().getFirst(header);
        if (value == null) throw new IllegalArgumentException(header + " missing");
        return value;
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static JsonObject message(String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty("message", text);
        return answer;
    }

    private static void reply(HttpExchange exchange, int code, JsonElement answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One part of a multipart/form-data body. */
    private static final class Part {
        String fileName;
        byte[] content;

        String text() {
            return new String(content, StandardCharsets.UTF_8);
        }
    }

    private static Map<String, Part> multipart(HttpExchange exchange, byte[] body) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 maps each byte to one char, so offsets in the text are offsets in the body.
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        int start = raw.indexOf(boundary);
        while (start >= 0) {
            int headersStart = start + boundary.length() + 2;
            int next = raw.indexOf(boundary, headersStart);
            if (next < 0) break;
            int headersEnd = raw.indexOf("\r\n\r\n", headersStart);
            String headers = raw.substring(headersStart, headersEnd);
            Part part = new Part();
            part.content = raw.substring(headersEnd + 4, next - 2).getBytes(StandardCharsets.ISO_8859_1);
            part.fileName = attribute(headers, "filename");
            parts.put(attribute(headers, "name"), part);
            start = next;
        }
        return parts;
    }

    private static String attribute(String headers, String name) {
        String marker = " " + name + "=\"";
        int at = headers.indexOf(marker);
        if (at < 0) at = headers.indexOf(";" + name + "=\"");
        if (at < 0) return null;
        int from = at + marker.length();
        return headers.substring(from, headers.indexOf('"', from));
    }
}
