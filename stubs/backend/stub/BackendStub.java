// Stand-in for the app's REST backend (api/app_service/...), which can't be had here: a small HTTPS
// server on 127.0.0.1. Its state (users, groups, sessions, what the app sent) starts from a JSON
// data file and changes with the requests it receives; every answer is computed from that state.
// Run: java stub.BackendStub <data.json> <port> <keystore.p12> <storepass>
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendStub {
    /** A request as the stand-in received it. */
    public static final class Received {
        public final String method;
        public final String path;
        public final String body;

        Received(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (body.isEmpty() ? "" : " " + body);
        }
    }

    /** The app's paths are "<lang>/api/app_service/..." after a login and "api/app_service/..." before. */
    private static final Pattern API = Pattern.compile("^/(?:[a-z-]+/)?api/app_service/(.*)$");
    private static final Pattern FILE = Pattern.compile("^/(?:[a-z-]+/)?files/(pictures|logos)/([^/]+)\\.png$");

    private final File dataDir;
    private final JSONObject data;
    private final String sessionName;
    /** sessid -> uid, shared by the stand-ins of one run: a user's session holds on each server of the list */
    private static final Map<String, String> sessions = Collections.synchronizedMap(new HashMap<>());
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    private final HttpsServer server;
    private final List<Route> routes = new ArrayList<>();

    /** One endpoint's answer, computed from the stand-in's state. */
    public interface Handler {
        void handle(Call call) throws IOException, JSONException;
    }

    /** A request to an api/app_service endpoint, with the session's user (null when signed out). */
    public static final class Call {
        public final HttpExchange exchange;
        public final Matcher match;
        public final JSONObject body;
        public final String uid;

        Call(HttpExchange exchange, Matcher match, JSONObject body, String uid) {
            this.exchange = exchange;
            this.match = match;
            this.body = body;
            this.uid = uid;
        }

        public void send(int status, String text) throws IOException {
            BackendStub.send(exchange, status, text);
        }

        public String query(String name) {
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals(name)) return kv.length > 1 ? java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            }
            return null;
        }
    }

    private static final class Route {
        final String method;
        final Pattern endpoint;
        final Handler handler;

        Route(String method, Pattern endpoint, Handler handler) {
            this.method = method;
            this.endpoint = endpoint;
            this.handler = handler;
        }
    }

    /** Serves METHOD api/app_service/ENDPOINT (a regular expression) with the handler. */
    public void route(String method, String endpoint, Handler handler) {
        routes.add(new Route(method, Pattern.compile(endpoint), handler));
    }

    /** The folder of the data file, where the files it names lie. */
    public File dataDir() {
        return dataDir;
    }

    /** The state: the data file's content, changed by the requests received. */
    public JSONObject data() {
        return data;
    }

    public BackendStub(File dataFile, int port, File keyStore, String storePass) throws Exception {
        dataDir = dataFile.getAbsoluteFile().getParentFile();
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        sessionName = data.optString("session_name", "SESS");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, storePass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, storePass.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, new SecureRandom());
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        route("POST", "user/user_lb", this::login);
        route("POST", "system/connect", call -> {
            JSONObject user = call.uid == null ? null : findUser(call.uid);
            call.send(200, user == null
                    ? new JSONObject().put("user", new JSONObject().put("uid", "0")).toString()
                    : session(sessionId(call.exchange), user).toString());
        });
        route("POST", "user/logout", call -> {
            sessions.remove(sessionId(call.exchange));
            call.send(200, "[true]");
        });
        AccountApi.register(this);
        GroupApi.register(this);
        LoginApi.register(this);
        DocumentsApi.register(this);
        MeetingsApi.register(this);
        ChatApi.register(this);
        VotesApi.register(this);
        SearchApi.register(this);
        ViewerToolsApi.register(this);
        AnnotationsApi.register(this);
        MembersApi.register(this);
        ToolsApi.register(this);
        SyncApi.register(this);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** What the app sent so far, oldest first. */
    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        received.add(new Received(method, path, body));
        try {
            Matcher api = API.matcher(path);
            Matcher file = FILE.matcher(path);
            if (api.matches()) {
                api(exchange, method, api.group(1), body.isEmpty() ? new JSONObject() : new JSONObject(body));
            } else if (path.startsWith("/chat/")) {
                // The chat server's stand-in (ChatApi) shares this server; its routes start with "chat/".
                api(exchange, method, path.substring(1), body.isEmpty() ? new JSONObject() : new JSONObject(body));
            } else if (file.matches() && method.equals("GET")) {
                image(exchange, file.group(1), file.group(2));
            } else {
                // Web pages (the server's forms and files the web view opens): routes named "page:<path>".
                api(exchange, method, "page:" + path.replaceFirst("^/(?:fr/|eng/|zh-hans/)?", ""), ToolsApi.form(body));
            }
        } catch (JSONException e) {
            send(exchange, 406, "[\"" + e.getMessage().replace("\"", "'") + "\"]");
        }
    }

    private void api(HttpExchange exchange, String method, String endpoint, JSONObject body) throws IOException, JSONException {
        String uid = sessions.get(sessionId(exchange));
        for (Route route : routes) {
            Matcher match = route.endpoint.matcher(endpoint);
            if (route.method.equals(method) && match.matches()) {
                route.handler.handle(new Call(exchange, match, body, uid));
                return;
            }
        }
        send(exchange, 404, "[\"Could not find the controller.\"]");
    }

    private void login(Call call) throws IOException, JSONException {
        JSONObject user = findUser(call.body.optString("username"));
        if (user == null || !user.optString("password").equals(call.body.optString("password"))) {
            call.send(401, "[\"Wrong username or password.\"]");
        } else if (user.optBoolean("blocked")) {
            call.send(403, "[\"The user has not been activated or is blocked.\"]");
        } else if (user.optBoolean("force_saml")) {
            call.send(200, new JSONObject().put("force_saml", true).toString());
        } else {
            call.send(200, LoginApi.answer(this, user).toString());
        }
    }

    /** Opens a session for the user and returns its id. */
    public String newSession(JSONObject user) throws JSONException {
        String sessid = UUID.randomUUID().toString();
        sessions.put(sessid, user.getString("uid"));
        return sessid;
    }

    /** The login and system/connect answer: the session and the user with the groups they belong to. */
    public JSONObject session(String sessid, JSONObject user) throws JSONException {
        JSONObject groups = new JSONObject();
        JSONArray memberOf = user.optJSONArray("groups");
        for (int i = 0; memberOf != null && i < memberOf.length(); i++) {
            JSONObject group = findGroup(memberOf.getString(i));
            if (group == null) continue;
            groups.put(group.getString("nid"), new JSONObject()
                    .put("title", group.optString("title"))
                    .put("nid", group.getString("nid"))
                    .put("weight", group.optString("weight", String.valueOf(i)))
                    .put("sync_lifetime", group.optInt("sync_lifetime", 30))
                    .put("can_sync", group.optBoolean("can_sync", true))
                    .put("can_share_notes", group.optBoolean("can_share_notes", true))
                    .put("can_print", group.optBoolean("can_print", true))
                    .put("logo_url", group.has("logo") ? baseUrl() + "files/logos/" + group.getString("nid") + ".png" : "")
                    .put("client_name", group.optString("client_name")));
        }
        JSONObject userJson = new JSONObject()
                .put("uid", user.getString("uid"))
                .put("name", user.optString("name"))
                .put("mail", user.optString("mail"))
                .put("picture", new JSONObject().put("url", user.has("picture") ? "files/pictures/" + user.getString("uid") + ".png" : ""))
                .put("remember_me_policy", user.optString("remember_me_policy", "no_policy"))
                .put("force_password_change", user.optBoolean("force_password_change") ? "1" : "0")
                .put("field_user_default_group", user.optString("default_group"))
                .put("field_firstname", field(user.optString("firstname")))
                .put("field_lastname", field(user.optString("lastname")))
                .put("og_groups", groups);
        MembersApi.loginFields(user, userJson);
        return new JSONObject()
                .put("sessid", sessid)
                .put("session_name", sessionName)
                .put("token", Integer.toHexString(sessid.hashCode()))
                .put("have_saml", user.has("saml_idp"))
                .put("user", userJson);
    }

    private static JSONObject field(String value) throws JSONException {
        return new JSONObject().put("und", new JSONArray().put(new JSONObject().put("safe_value", value)));
    }

    private void image(HttpExchange exchange, String kind, String id) throws IOException {
        JSONObject owner = kind.equals("pictures") ? findUser(id) : findGroup(id);
        String name = owner == null ? null : owner.optString(kind.equals("pictures") ? "picture" : "logo", null);
        File file = name == null ? null : new File(dataDir, name);
        if (file == null || !file.isFile()) {
            send(exchange, 404, "[\"Not found\"]");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A user by uid, name or mail. */
    public JSONObject findUser(String key) {
        JSONArray users = data.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (key.equals(user.optString("uid")) || key.equalsIgnoreCase(user.optString("name"))
                    || key.equalsIgnoreCase(user.optString("mail"))) {
                return user;
            }
        }
        return null;
    }

    public JSONObject findGroup(String nid) {
        JSONArray groups = data.optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            if (nid.equals(groups.optJSONObject(i).optString("nid"))) return groups.optJSONObject(i);
        }
        return null;
    }

    private String sessionId(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(sessionName)) return pair[1];
            }
        }
        return "";
    }

    public String baseUrl() {
        return "https://localhost:" + port() + "/";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        BackendStub stub = new BackendStub(new File(args[0]), Integer.parseInt(args[1]), new File(args[2]), args[3]);
        stub.start();
        System.out.println("backend stand-in on https://localhost:" + stub.port() + "/");
    }
}
