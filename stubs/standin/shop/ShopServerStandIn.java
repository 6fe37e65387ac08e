/*
 * Stand-in for the shop's REST server (ApiService), on the JDK's HTTP server on loopback. It reads
 * its accounts and contents from shop-data.json beside it and does the work from the requests:
 * password grants with tokens that expire, the devices and FCM tokens the app registers, accepted
 * terms and saved slider groups, all kept in memory so a run can read them back (account()). A
 * maintenance switch makes the status report maintenance and every other call answer 503. stop()
 * takes it off the network and restart() puts it back on its port, its data kept.
 */
package standin.shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ShopServerStandIn {
    private static final Pattern SITE_PATH = Pattern.compile("/api/([^/]+)/([a-z-]+)");
    private static final Pattern USER_PATH = Pattern.compile("/api/([^/]+)/users/([^/]+)/([a-z-]+)");
    /** The contents served as they stand in the data file, by path name. */
    private static final Map<String, String> CONTENTS = Map.of("config", "config", "login-content", "loginContent",
            "blocked-user", "blockedUser", "disabled-user", "disabledUser", "account-settings", "accountSettings");

    private final JsonObject data;
    private final Map<String, JsonObject> accounts = new HashMap<>();
    private final Map<String, String> tokenUsers = new HashMap<>();
    private final Map<String, Long> tokenExpiry = new HashMap<>();
    private HttpServer server;

    private ShopServerStandIn(JsonObject data) throws IOException {
        this.data = data;
        for (JsonElement account : data.getAsJsonArray("accounts")) {
            accounts.put(account.getAsJsonObject().get("userId").getAsString(), account.getAsJsonObject());
        }
        listen(0);
    }

    private void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on a free loopback port with the data of shop-data.json. */
    public static ShopServerStandIn start() throws IOException {
        try (Reader reader = new InputStreamReader(
                ShopServerStandIn.class.getResourceAsStream("shop-data.json"), StandardCharsets.UTF_8)) {
            return new ShopServerStandIn(JsonParser.parseReader(reader).getAsJsonObject());
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public void restart() throws IOException {
        listen(server.getAddress().getPort());
    }

    public synchronized void setMaintenance(boolean maintenance) {
        data.getAsJsonObject("status").addProperty("blocked", maintenance);
    }

    /** The app's version code that the status reports (the data's until set). */
    public synchronized void setAppVersion(String versionCode) {
        data.getAsJsonObject("status").addProperty("version", versionCode);
    }

    /** Whether the status tells the app to start its analytics (the guidance SDK). */
    public synchronized void setAnalyticsEnabled(boolean enabled) {
        data.getAsJsonObject("status").addProperty("analyticsEnabled", enabled);
    }

    /** The account's current state (its device, FCM token, terms and saved sliders), as a copy. */
    public synchronized JsonObject account(String userId) {
        return accounts.get(userId).deepCopy();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            reply(exchange, 400, error("Bad request"));
        }
    }

    private void route(HttpExchange exchange, String body) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher user = USER_PATH.matcher(path);
        Matcher site = SITE_PATH.matcher(path);
        if (path.equals("/api/" + data.get("site").getAsString() + "/status")) {
            reply(exchange, 200, data.get("status"));
        } else if (data.getAsJsonObject("status").get("blocked").getAsBoolean()) {
            reply(exchange, 503, error("Under maintenance"));
        } else if (path.equals("/oauth/token") && exchange.getRequestMethod().equals("POST")) {
            grant(exchange, form(body));
        } else if (user.matches() && isSite(user.group(1))) {
            JsonObject account = accounts.get(user.group(2));
            if (account == null || !isTokenOf(exchange, user.group(2))) {
                reply(exchange, 401, error("Invalid access token"));
            } else {
                userCall(exchange, account, user.group(3), body);
            }
        } else if (site.matches() && isSite(site.group(1)) && CONTENTS.containsKey(site.group(2))) {
            reply(exchange, 200, data.get(CONTENTS.get(site.group(2))));
        } else {
            reply(exchange, 404, error("Not found"));
        }
    }

    /** The OAuth password grant. */
    private void grant(HttpExchange exchange, Map<String, String> form) throws IOException {
        JsonObject account = accounts.get(form.getOrDefault("username", ""));
        if (!data.get("clientId").getAsString().equals(form.get("client_id"))
                || !data.get("clientSecret").getAsString().equals(form.get("client_secret"))) {
            reply(exchange, 401, error("Bad client credentials"));
        } else if (!"password".equals(form.get("grant_type"))) {
            reply(exchange, 400, error("Unsupported grant type"));
        } else if (account == null || !account.get("password").getAsString().equals(form.get("password"))) {
            reply(exchange, 400, error("Bad credentials"));
        } else if (account.get("disabled").getAsBoolean()) {
            reply(exchange, 400, error("User is disabled"));
        } else if (account.get("blocked").getAsBoolean()) {
            reply(exchange, 401, error("User account is locked"));
        } else {
            String token = UUID.randomUUID().toString();
            long lifetime = data.get("tokenLifetimeMs").getAsLong();
            tokenUsers.put(token, account.get("userId").getAsString());
            tokenExpiry.put(token, System.currentTimeMillis() + lifetime);
            JsonObject answer = new JsonObject();
            answer.addProperty("accessToken", token);
            answer.addProperty("refreshToken", UUID.randomUUID().toString());
            answer.addProperty("expireTime", lifetime);
            reply(exchange, 200, answer);
        }
    }

    private void userCall(HttpExchange exchange, JsonObject account, String call, String body) throws IOException {
        String method = exchange.getRequestMethod();
        JsonObject answer = new JsonObject();
        if (call.equals("device") && method.equals("PUT")) {
            JsonObject sent = JsonParser.parseString(body).getAsJsonObject();
            if (!sent.has("status")) {
                reply(exchange, 400, error("Device status missing"));
                return;
            }
            if (!account.has("device")) {
                account.add("device", new JsonObject());
            }
            // Only the values sent are kept: an empty field leaves the known one in place.
            for (Map.Entry<String, JsonElement> field : sent.entrySet()) {
                if (!field.getValue().isJsonNull() && !field.getValue().getAsString().isEmpty()) {
                    account.getAsJsonObject("device").add(field.getKey(), field.getValue());
                }
            }
            reply(exchange, 200, null);
        } else if (call.equals("fcm") && method.equals("PUT")) {
            String token = query(exchange).getOrDefault("token", "");
            JsonObject device = account.getAsJsonObject("device");
            if (device != null && device.has("fcmToken") && device.get("fcmToken").getAsString().equals(token)) {
                device.remove("fcmToken");
            }
            reply(exchange, 200, null);
        } else if (call.equals("terms")) {
            if (method.equals("POST")) {
                account.addProperty("termsAccepted", true);
            }
            answer.add("accepted", account.get("termsAccepted"));
            reply(exchange, 200, answer);
        } else if (call.equals("status")) {
            String app = account.get("app").getAsString();
            JsonObject device = account.getAsJsonObject("device");
            answer.addProperty("ok", isSite(app));
            answer.add("errorMessage", data.getAsJsonObject("apps").get(app));
            answer.add("tavRequired", account.get("mustResetPassword"));
            answer.addProperty("registered", device != null && device.has("udid"));
            reply(exchange, 200, answer);
        } else if (call.equals("auth-status")) {
            answer.add("success", account.get("termsAccepted"));
            reply(exchange, 200, answer);
        } else if (call.equals("sliders")) {
            if (method.equals("POST")) {
                account.add("savedSliders", JsonParser.parseString(body).getAsJsonObject().get("sliderUidList"));
            }
            reply(exchange, 200, sliders(account));
        } else {
            reply(exchange, 404, error("Not found"));
        }
    }

    /** The slider groups, each marked accepted once the user has saved it. */
    private JsonObject sliders(JsonObject account) {
        JsonArray saved = account.has("savedSliders") ? account.getAsJsonArray("savedSliders") : new JsonArray();
        JsonArray items = data.getAsJsonArray("sliders").deepCopy();
        for (JsonElement item : items) {
            if (saved.contains(item.getAsJsonObject().get("name"))) {
                item.getAsJsonObject().addProperty("acceptedStatus", "accepted");
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("items", items);
        return answer;
    }

    private boolean isSite(String site) {
        return data.get("site").getAsString().equals(site);
    }

    private boolean isTokenOf(HttpExchange exchange, String userId) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? "" : auth.replaceFirst("^Bearer ", "");
        Long expiry = tokenExpiry.get(token);
        return userId.equals(tokenUsers.get(token)) && expiry > System.currentTimeMillis();
    }

    private static JsonObject error(String description) {
        JsonObject error = new JsonObject();
        error.addProperty("error_description", description);
        return error;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        return form(query == null ? "" : query);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int code, JsonElement body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
