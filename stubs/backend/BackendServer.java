// Stands in for the SDK's backend (cloud data, union user, policy, push token, crossing list,
// upgrade checks, remote config, status reports, short links and the email reward): a small HTTP
// server on 127.0.0.1:PORT that keeps its state in memory. Requests are JSON bodies posted to the
// URLs in res/values/backend.xml; a GET of a short link redirects to its long link.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
    public static final int PORT = 18068;
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static HttpServer server;

    /** One game user's cloud data. */
    public static class Cloud {
        public int version = 0;
        public final Map<String, String> values = new LinkedHashMap<>();
    }

    private static final Map<String, Cloud> clouds = new HashMap<>();
    private static final Map<String, String> config = new LinkedHashMap<>();
    private static final JSONArray crossing = new JSONArray();
    private static final List<JSONObject> reports = new ArrayList<>();
    private static final Map<String, String> unionIds = new HashMap<>();
    private static final Map<String, String> pushTokens = new HashMap<>();
    private static final Map<String, Boolean> policyAccepted = new HashMap<>();
    private static final Map<String, String> shortLinks = new HashMap<>();
    private static final Map<String, JSONObject> mailUsers = new HashMap<>(); // uuid -> user
    private static int newestVersion = 0;
    private static String forceUpdate = "0";
    private static String unionError = null;
    private static int counter = 0;

    public static synchronized void start() {
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (IOException e) {
            throw new IllegalStateException("backend cannot listen on " + PORT, e);
        }
        server.createContext("/", BackendServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    public static synchronized void reset() {
        clouds.clear();
        config.clear();
        while (crossing.length() > 0) crossing.remove(0);
        reports.clear();
        unionIds.clear();
        pushTokens.clear();
        policyAccepted.clear();
        shortLinks.clear();
        mailUsers.clear();
        newestVersion = 0;
        forceUpdate = "0";
        unionError = null;
    }

    // ---- hooks for tests: server data that no client call sets ----

    /** The newest app version; update "1" makes the upgrade checks force it. */
    public static synchronized void setNewestVersion(int version, String update) {
        newestVersion = version;
        forceUpdate = update;
    }

    /** The cloud data of (appId, uid), created when absent; read or change it under this class's lock. */
    public static synchronized Cloud cloud(String appId, String uid) {
        return clouds.computeIfAbsent(appId + "|" + uid, k -> new Cloud());
    }

    public static synchronized void putConfig(String key, String value) {
        config.put(key, value);
    }

    /** An entry of the crossing list: package_name, video_url, video_pic, title, message, jump_url. */
    public static synchronized void addCrossing(JSONObject entry) {
        crossing.put(entry);
    }

    /** A message the union-user call answers as its error; null answers normally. */
    public static synchronized void setUnionError(String message) {
        unionError = message;
    }

    /** The push token saved for the user, or null. */
    public static synchronized String pushToken(String userId) {
        return pushTokens.get(userId);
    }

    /** Whether the user of that login type accepted the policy. */
    public static synchronized boolean policyAccepted(String type, String uid) {
        return policyAccepted.containsKey(type + "|" + uid);
    }

    /** The status reports received so far. */
    public static synchronized List<JSONObject> reports() {
        return new ArrayList<>(reports);
    }

    // ---- requests ----

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String answer;
        try {
            synchronized (BackendServer.class) {
                if (exchange.getRequestMethod().equals("GET")) {
                    String link = shortLinks.get(path.substring(path.lastIndexOf('/') + 1));
                    if (link != null) {
                        exchange.getResponseHeaders().add("Location", link);
                        exchange.sendResponseHeaders(302, -1);
                        exchange.close();
                        return;
                    }
                    status = 404;
                    answer = "not found";
                } else {
                    JSONObject body = readBody(exchange);
                    String auth = exchange.getRequestHeaders().getFirst("Authorization");
                    answer = answer(path, body, auth);
                    if (answer == null) {
                        status = 404;
                        answer = "not found";
                    }
                }
            }
        } catch (Exception e) {
            status = 400;
            answer = "bad request: " + e;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type",
                answer.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject readBody(HttpExchange exchange) throws IOException, JSONException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0) buffer.write(chunk, 0, n);
        }
        String text = buffer.toString("UTF-8").trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static String answer(String path, JSONObject body, String auth) throws JSONException {
        switch (path) {
            case "/upgrade": {
                int version = toInt(str(body, "version_code"));
                if (newestVersion > version) return forceUpdate.equals("1") ? "force" : "tips";
                return "none";
            }
            case "/upgrade_v2":
                return new JSONObject().put("version", String.valueOf(newestVersion))
                        .put("update", forceUpdate).toString();
            case "/version":
                return ok(new JSONObject().put("version", String.valueOf(newestVersion)));
            case "/data/set":
                return setData(body);
            case "/data/get":
                return getData(body);
            case "/crossing":
                return ok(new JSONObject().put("width", 200).put("height", 200).put("pos_x", 0)
                        .put("pos_y", 0).put("pad_percent", 1).put("show_interval", 600)
                        .put("list", new JSONArray(crossing.toString())));
            case "/remote_config":
                return ok(new JSONObject(config));
            case "/report":
                reports.add(body);
                return ok(new JSONObject());
            case "/union_user": {
                if (unionError != null) return fail(1, unionError);
                String key = str(body, "login_type") + "|" + str(body, "user_id");
                String openId = unionIds.get(key);
                if (openId == null) {
                    openId = "union" + (++counter);
                    unionIds.put(key, openId);
                }
                return ok(new JSONObject().put("open_id", openId).put("name", str(body, "user_name"))
                        .put("avatar", str(body, "user_photo")));
            }
            case "/save_token":
                pushTokens.put(str(body, "user_id"), str(body, "token"));
                return ok(new JSONObject());
            case "/policy": {
                String key = str(body, "type") + "|" + str(body, "uid");
                if (str(body, "accept").equals("yes")) policyAccepted.put(key, true);
                return ok(new JSONObject().put("is_show", policyAccepted.containsKey(key) ? 0 : 1));
            }
            case "/short_link": {
                String prefix = str(body, "prefix");
                String link = str(body, "link");
                if (prefix.isEmpty() || link.isEmpty()) return fail(1, "prefix and link are required");
                String code = "s" + Integer.toString(++counter, 36);
                shortLinks.put(code, link);
                return ok(new JSONObject().put("short_link",
                        (prefix.endsWith("/") ? prefix : prefix + "/") + code));
            }
            case "/email/token": {
                String accessKey = str(body, "accessKey");
                if (accessKey.isEmpty()) return new JSONObject().put("errorMsg", "access key required").toString();
                return new JSONObject().put("access_token", token(str(body, "packageName"))).toString();
            }
            case "/email/login":
                return emailLogin(body, auth);
            case "/email/submit":
            case "/email/finish":
                return emailStep(path, body, auth);
            default:
                return null;
        }
    }

    // the client sends its version + 1, or -1 when it has none
    private static String setData(JSONObject body) throws JSONException {
        Cloud cloud = cloud(str(body, "app_id"), str(body, "uid"));
        int sent = toInt(str(body, "ver_code"));
        JSONArray keys = new JSONArray();
        if (sent == -1) {
            if (cloud.version < 1) cloud.version = 1;
            return dataAnswer(98, cloud.version, keys);
        }
        if (sent != cloud.version + 1 && !str(body, "force").equals("yes")) {
            return dataAnswer(99, cloud.version, keys);
        }
        JSONObject data = new JSONObject(str(body, "data"));
        for (Iterator<String> it = data.keys(); it.hasNext(); ) {
            String key = it.next();
            cloud.values.put(key, data.getString(key));
            keys.put(key);
        }
        cloud.version = Math.max(sent, cloud.version + 1);
        return dataAnswer(0, cloud.version, keys);
    }

    private static String dataAnswer(int code, int version, JSONArray keys) throws JSONException {
        return new JSONObject().put("code", code)
                .put("data", new JSONObject().put("ver_code", String.valueOf(version)).put("keys", keys))
                .toString();
    }

    private static String getData(JSONObject body) throws JSONException {
        Cloud cloud = cloud(str(body, "app_id"), str(body, "uid"));
        String keys = str(body, "keys");
        JSONObject data = new JSONObject();
        if (keys.equals("all")) {
            for (Map.Entry<String, String> e : cloud.values.entrySet()) data.put(e.getKey(), e.getValue());
        } else {
            JSONArray wanted = new JSONArray(keys);
            for (int i = 0; i < wanted.length(); i++) {
                String value = cloud.values.get(wanted.getString(i));
                if (value != null) data.put(wanted.getString(i), value);
            }
        }
        return ok(data);
    }

    private static String emailLogin(JSONObject body, String auth) throws JSONException {
        String packageName = str(body, "packageName");
        if (!("JWT " + token(packageName)).equals(auth)) return mailFail(401, "token invalid");
        String thirdUuid = str(body, "thirdUuid");
        String who = packageName + "|" + (thirdUuid.isEmpty() ? str(body, "deviceId") : thirdUuid);
        JSONObject user = null;
        for (JSONObject u : mailUsers.values()) {
            if (u.getString("who").equals(who)) user = u;
        }
        if (user == null) {
            user = new JSONObject().put("who", who).put("package", packageName)
                    .put("uuid", "uu" + (++counter)).put("rewardStatus", 1).put("email", "");
            mailUsers.put(user.getString("uuid"), user);
        }
        return mailOk(new JSONObject().put("uuid", user.getString("uuid"))
                .put("appInfo", new JSONObject().put("rewardStatus", user.getInt("rewardStatus"))));
    }

    // rewardStatus: 1 waits for an email, 2 has one (reward ready), 0 finished
    private static String emailStep(String path, JSONObject body, String auth) throws JSONException {
        JSONObject user = mailUsers.get(str(body, "uuid"));
        if (user == null) return mailFail(404, "user not found");
        if (!("JWT " + token(user.getString("package"))).equals(auth)) return mailFail(401, "token invalid");
        if (path.equals("/email/submit")) {
            String email = str(body, "email").trim();
            if (email.isEmpty()) return mailFail(422, new JSONObject().put("email", "The email is required."));
            if (!EMAIL.matcher(email).matches()) {
                return mailFail(422, new JSONObject().put("email", "The email is not valid."));
            }
            user.put("email", email).put("rewardStatus", 2);
        } else {
            if (user.getString("email").isEmpty()) return mailFail(409, "no email submitted");
            user.put("rewardStatus", 0);
        }
        return mailOk(new JSONObject().put("rewardStatus", user.getInt("rewardStatus")));
    }

    private static String token(String packageName) {
        return "tk-" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(packageName.getBytes(StandardCharsets.UTF_8));
    }

    private static String ok(JSONObject data) throws JSONException {
        return new JSONObject().put("code", 0).put("data", data).toString();
    }

    private static String fail(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("data", new JSONObject().put("msg", message)).toString();
    }

    private static String mailOk(JSONObject data) throws JSONException {
        return new JSONObject().put("errorCode", 0).put("data", data).toString();
    }

    private static String mailFail(int code, Object message) throws JSONException {
        return new JSONObject().put("errorCode", code).put("errorMsg", message).toString();
    }

    // a missing or JSON-null field reads as ""
    private static String str(JSONObject json, String key) {
        Object value = json.opt(key);
        return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
    }

    private static int toInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
