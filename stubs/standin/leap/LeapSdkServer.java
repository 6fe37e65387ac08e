/*
 * Stand-in for the guidance SDK's server and for a self-hosted content host, on the JDK's
 * HttpsServer on loopback. It answers config/fetch from the project files it holds
 * (projects/<API key>.json): the projects deployed to the key, narrowed by the requested
 * deployment ids and by each project's audience against the posted user properties, each sent as
 * base64(gzip(JSON)); it keeps the profiles put to it and hands them back on a config fetch that
 * names the user; it keeps every request (analytics v1 and v2, ...) so a run can read them back
 * (the error reports of odin/api/v1/exception go to the creator's backend mounted on this host);
 * and under hosted/<API key>/ it serves the key's self-hosted segmentation.json, the configs it
 * points to and the pages they show; under content/ (or a project's folder in it) the files the
 * projects' assists show. "${server}/" in a project file stands for this server's URL. The
 * certificate (sdk-server.p12, SAN IP 127.0.0.1) is trusted by trust().
 */
package standin.leap;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LeapSdkServer {

    /** The folder of this file, from the project's root. */
    public static final Path DEFAULT_DIR = Paths.get("stubs", "standin", "leap");
    private static final char[] STORE_PASSWORD = "standin".toCharArray();
    private static final String HOSTED = "/hosted/";
    private static final String VENDOR = "/examplevendor";

    /** One request as it arrived; header names in lower case. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> headers;
        public final String body;

        Request(String method, String path, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    private final Path dir;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, JSONObject> profiles = Collections.synchronizedMap(new HashMap<>());
    private HttpsServer server;

    public LeapSdkServer(Path dir) {
        this.dir = dir;
    }

    /**
     * Trusts the stand-in's certificate for every HttpsURLConnection of this JVM, and for the
     * clients that take the JVM's default trust store (OkHttp).
     */
    public static void trust(Path dir) throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext(dir).getSocketFactory());
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("sdk-server.p12").toString());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", new String(STORE_PASSWORD));
    }

    /**
     * Trusts the certificate, starts the server from DEFAULT_DIR and points the app's SDK at it
     * through its dev-mode settings, which the SDK reads when it initialises.
     */
    public static LeapSdkServer startForDevMode(Context app) throws Exception {
        trust(DEFAULT_DIR);
        LeapSdkServer server = new LeapSdkServer(DEFAULT_DIR).start();
        app.getSharedPreferences("leap_dev_mode_shared_pref", Context.MODE_PRIVATE).edit()
                .putBoolean("dev_mode_enabled", true)
                .putString("dev_mode_base_url", server.url())
                .commit();
        return server;
    }

    private static SSLContext sslContext(Path dir) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("sdk-server.p12"))) {
            store.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    public LeapSdkServer start() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(dir)));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Serves the paths under the given one with another handler, on this host. */
    public void mount(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    /** The base URL for the SDK's dev-mode base URL setting, ending with "/". */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The self-hosted base URL of a key, as the app hands it to the SDK. */
    public String selfHostedUrl(String apiKey) {
        return url() + HOSTED.substring(1) + apiKey + "/";
    }

    /** Every request so far whose path ends with the given text, oldest first. */
    public List<Request> requests(String pathEnd) {
        List<Request> found = new ArrayList<>();
        synchronized (requests) {
            for (Request request : requests) {
                if (request.path.endsWith(pathEnd)) found.add(request);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(new Request(exchange.getRequestMethod(), path, headers, body));
        int status = 200;
        String reply;
        try {
            String apiKey = headers.get("x-jiny-client-id");
            JSONObject project = path.startsWith("/odin/api/") ? projectFile(apiKey) : null;
            if (path.startsWith("/content/") && path.matches("/content/([a-z_-]+/)?[a-z_-]+\\.html")) {
                // A project's own folder under content/ ("/content/<project>/x.html") serves the
                // shared file of that name.
                reply = content(path);
            } else if (path.startsWith(HOSTED)) {
                String rest = path.substring(HOSTED.length());
                int slash = rest.indexOf('/');
                JSONObject file = slash < 0 ? null : projectFile(rest.substring(0, slash));
                reply = file == null ? null : hostedFile(file, rest.substring(slash));
            } else if (!path.startsWith("/odin/api/")) {
                reply = null;
            } else if (project == null) {
                status = 401;
                reply = "{}";
            } else if (path.equals("/odin/api/v1/config/fetch")) {
                reply = configFetch(apiKey, project, headers.get("x-jiny-deployment-ids"), body.isEmpty() ? new JSONObject() : new JSONObject(body));
            } else if (path.equals("/odin/api/v1/profile")) {
                JSONObject profile = new JSONObject(body);
                profiles.put(apiKey + "/" + profile.getString("id"), profile);
                reply = "{}";
            } else {
                reply = path.matches("/odin/api/v[12]/analytics") ? "{}" : null;
            }
            if (reply == null) status = 404;
        } catch (JSONException | IOException | RuntimeException e) {
            status = 400;
            reply = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = (reply == null ? "{}" : reply).getBytes(StandardCharsets.UTF_8);
        boolean html = path.endsWith(".html");
        exchange.getResponseHeaders().add("Content-Type", html ? "text/html" : "application/json");
        if (!html) exchange.getResponseHeaders().add("x-config-compressed", "true");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The key's project file, or null for a key the server does not know. */
    public JSONObject projectFile(String apiKey) throws IOException, JSONException {
        if (apiKey == null || !apiKey.matches("[A-Za-z0-9_:-]+")) return null;
        Path file = dir.resolve("projects").resolve(apiKey + ".json");
        if (!Files.exists(file)) return null;
        return new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("${server}/", url()));
    }

    /**
     * Without deployment ids: the key's projects that are not deployed as links; with them: the
     * projects of those deployments (none of them served: null, a 404). Either way only projects
     * whose audience the properties match.
     */
    private String configFetch(String apiKey, JSONObject file, String deploymentIdsHeader, JSONObject properties) throws IOException, JSONException {
        List<String> deploymentIds = null;
        if (deploymentIdsHeader != null) {
            deploymentIds = new ArrayList<>();
            JSONArray ids = new JSONArray(deploymentIdsHeader);
            for (int i = 0; i < ids.length(); i++) deploymentIds.add(ids.getString(i));
        }
        List<JSONObject> chosen = new ArrayList<>();
        JSONArray projects = file.getJSONArray("projects");
        for (int i = 0; i < projects.length(); i++) {
            JSONObject project = projects.getJSONObject(i);
            JSONObject parameters = project.getJSONObject("config").getJSONObject("projectParameters");
            boolean deployed = deploymentIds == null
                    ? !"LINK".equals(parameters.optString("deploymentType"))
                    : deploymentIds.contains(parameters.getString("deploymentId"));
            if (deployed && inAudience(project.optJSONObject("audience"), properties)) chosen.add(project);
        }
        if (deploymentIds != null && chosen.isEmpty()) return null;
        JSONObject reply = config(file, chosen);
        JSONObject asked = properties.optJSONObject("wfxProfile");
        if (asked != null) {
            JSONObject stored = profiles.get(apiKey + "/" + asked.optString("id"));
            JSONObject profile = new JSONObject();
            if (stored == null) {
                profile.put("status", 404);
            } else if (stored.optString("updatedAt").equals(asked.optString("updatedAt"))) {
                profile.put("status", 304);
            } else {
                profile.put("status", 200).put("properties", stored.getJSONObject("properties")).put("updatedAt", stored.optString("updatedAt"));
            }
            reply.put("configStatus", 200).put("wfxProfile", profile);
        }
        return reply.toString();
    }

    /** Every audience entry must equal the property of the same name. */
    private static boolean inAudience(JSONObject audience, JSONObject properties) throws JSONException {
        if (audience == null) return true;
        for (java.util.Iterator<String> keys = audience.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!audience.getString(key).equals(properties.optString(key, null))) return false;
        }
        return true;
    }

    /**
     * A config reply: the file's params and features and the projects' data, each project with the
     * projects its sub-flows connect to.
     */
    private static JSONObject config(JSONObject file, List<JSONObject> projects) throws IOException, JSONException {
        List<String> connected = new ArrayList<>();
        for (JSONObject project : projects) {
            JSONArray ids = project.getJSONObject("config").optJSONArray("connectedProjects");
            for (int i = 0; ids != null && i < ids.length(); i++) connected.add(ids.getJSONObject(i).getString("projectId"));
        }
        JSONArray data = new JSONArray();
        JSONArray all = file.getJSONArray("projects");
        for (int i = 0; i < all.length(); i++) {
            JSONObject project = all.getJSONObject(i);
            String deploymentId = project.getJSONObject("config").getJSONObject("projectParameters").getString("deploymentId");
            if (projects.contains(project) || connected.contains(deploymentId)) {
                data.put(compress(project.getJSONObject("config").toString()));
            }
        }
        return new JSONObject().put("data", data).put("params", file.opt("params")).put("feature", file.opt("feature"));
    }

    private static String compress(String json) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** The file of content/ with the path's file name, or null. */
    private String content(String path) throws IOException {
        Path file = dir.resolve("content").resolve(path.substring(path.lastIndexOf('/') + 1));
        return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : null;
    }

    /**
     * The key's self-hosted files: "/examplevendor/segmentation.json" lists its segments and
     * projects, each pointing to a config at "/config/segment-<id>.json" or
     * "/config/project-<deployment id>.json", in the config/fetch reply's form; the pages the
     * configs name, as they name those paths ("/tip.html"), are content/'s.
     */
    private String hostedFile(JSONObject file, String path) throws IOException, JSONException {
        JSONObject hosted = file.optJSONObject("selfHosted");
        if (hosted == null || !path.startsWith(VENDOR + "/")) return null;
        path = path.substring(VENDOR.length());
        if (path.matches("/[a-z_-]+\\.html")) return content(path);
        JSONArray segments = hosted.getJSONArray("segments");
        JSONArray projects = hosted.getJSONArray("projects");
        if (path.equals("/segmentation.json")) {
            JSONArray segmentList = new JSONArray();
            for (int i = 0; i < segments.length(); i++) {
                JSONObject segment = segments.getJSONObject(i);
                segmentList.put(new JSONObject()
                        .put("segmentId", segment.getString("segmentId"))
                        .put("configPath", "/config/segment-" + segment.getString("segmentId") + ".json")
                        .put("lastUpdatedAt", segment.getString("lastUpdatedAt"))
                        .put("orBlocks", segment.getJSONArray("orBlocks")));
            }
            JSONArray projectList = new JSONArray();
            for (int i = 0; i < projects.length(); i++) {
                JSONObject project = projects.getJSONObject(i);
                projectList.put(new JSONObject()
                        .put("projectId", project.getString("deploymentId"))
                        .put("configPath", "/config/project-" + project.getString("deploymentId") + ".json")
                        .put("lastUpdatedAt", project.getString("lastUpdatedAt")));
            }
            return new JSONObject().put("segments", segmentList).put("projects", projectList).toString();
        }
        List<String> deploymentIds = new ArrayList<>();
        for (int i = 0; i < segments.length(); i++) {
            JSONObject segment = segments.getJSONObject(i);
            if (path.equals("/config/segment-" + segment.getString("segmentId") + ".json")) {
                JSONArray ids = segment.getJSONArray("deployments");
                for (int j = 0; j < ids.length(); j++) deploymentIds.add(ids.getString(j));
            }
        }
        for (int i = 0; i < projects.length(); i++) {
            String id = projects.getJSONObject(i).getString("deploymentId");
            if (path.equals("/config/project-" + id + ".json")) deploymentIds.add(id);
        }
        if (deploymentIds.isEmpty()) return null;
        List<JSONObject> chosen = new ArrayList<>();
        JSONArray all = file.getJSONArray("projects");
        for (int i = 0; i < all.length(); i++) {
            JSONObject project = all.getJSONObject(i);
            if (deploymentIds.contains(project.getJSONObject("config").getJSONObject("projectParameters").getString("deploymentId"))) {
                chosen.add(project);
            }
        }
        return config(file, chosen).toString();
    }
}
