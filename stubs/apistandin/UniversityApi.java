package apistandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the university's API, which can't be reached from here. It serves API.php on
 * 127.0.0.1 from its own data file (data.json beside this file) and does the work of each mode
 * and action that the app posts; other paths under /files/ give a plain placeholder image.
 * Values in the data that start with /files/ are sent as URLs of this server.
 */
public class UniversityApi {
    public static final String DATA_FILE = "stubs/apistandin/data.json";
    public static final String PLACEHOLDER_FILE = "stubs/apistandin/placeholder.png";

    private final HttpServer server;
    private final JSONObject data;
    private final Map<String, String> deviceTokens = new HashMap<>();
    private final List<JSONObject> scans = new ArrayList<>();
    private final Map<String, Integer> served = new HashMap<>();

    public UniversityApi(File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on its own data file. */
    public static UniversityApi start() throws IOException, JSONException {
        return new UniversityApi(new File(DATA_FILE));
    }

    /** The address that the app's API setting (mysurrey.api.url) takes. */
    public String apiUrl() {
        return base() + "/api/API.php";
    }

    /** The records it answers from; a change shows in the next answer. */
    public JSONObject data() {
        return data;
    }

    public synchronized Map<String, String> deviceTokens() {
        return new HashMap<>(deviceTokens);
    }

    public synchronized List<JSONObject> scans() {
        return new ArrayList<>(scans);
    }

    /** How many requests for this action have been answered. */
    public synchronized int served(String action) {
        return served.getOrDefault(action, 0);
    }

    public void stop() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                send(exchange, 200, "image/png", Files.readAllBytes(new File(PLACEHOLDER_FILE).toPath()));
            } else if (path.equals("/api/API.php") && exchange.getRequestMethod().equals("POST")) {
                Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
                String reply;
                synchronized (this) {
                    reply = withUrls(answer(form)).toString();
                    served.merge(String.valueOf(form.get("action")), 1, Integer::sum);
                }
                send(exchange, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject answer(Map<String, String> form) throws JSONException {
        String mode = String.valueOf(form.get("mode"));
        String action = String.valueOf(form.get("action"));
        switch (mode + "/" + action) {
            case "users/authenticate_user": {
                JSONObject user = findUser(form.get("username"));
                if (user == null || !user.getString("password").equals(form.get("password"))) {
                    return bad(mode, action, "Your username or password is incorrect.");
                }
                return ok(publicUser(user));
            }
            case "users/authenticate_user_nologin": {
                JSONObject user = findUser(form.get("username"));
                if (user == null || !String.valueOf(user.getInt("userid")).equals(form.get("userid"))) {
                    return bad(mode, action, "Automatic login failed. Please try logging in manually.");
                }
                return ok(publicUser(user));
            }
            case "usergroups/get_usergroups_for_user": {
                JSONArray groups = new JSONArray();
                JSONArray all = data.getJSONArray("usergroups");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject group = all.getJSONObject(i);
                    if (contains(group.getJSONArray("members"), form.get("username"))) {
                        JSONObject shown = new JSONObject(group.toString());
                        shown.remove("members");
                        groups.put(shown);
                    }
                }
                return ok(groups);
            }
            case "announcements/register_device_token": {
                String token = form.get("new_device_token");
                if (token == null || form.get("user_id") == null) {
                    return bad(mode, action, "A user id and a device token are needed.");
                }
                deviceTokens.put(form.get("user_id"), token);
                return ok(token);
            }
            case "announcements/unregister_device": {
                String userId = form.get("user_id");
                if (userId == null || !deviceTokens.containsKey(userId)) {
                    return bad(mode, action, "That device is not registered.");
                }
                deviceTokens.remove(userId);
                return ok("");
            }
            case "contact_details/get_contact_details":
                return ok(data.getJSONArray("contacts"));
            case "news/get_newsfeeds":
                return ok(data.getJSONArray("newsfeeds"));
            case "places/get_places":
                return ok(data.getJSONArray("places"));
            case "touchpoints/get_touchpoints":
                return ok(data.getJSONArray("touchpoints"));
            case "staffdirectory/get_staffdirectory": {
                JSONArray staff = data.getJSONArray("staff");
                StringBuilder bios = new StringBuilder();
                for (int i = 0; i < staff.length(); i++) {
                    bios.append(staff.getJSONObject(i).optString("bio"));
                }
                JSONObject directory = new JSONObject();
                directory.put("updateid", Integer.toHexString(staff.toString().hashCode()));
                directory.put("updateid_bio", Integer.toHexString(bios.toString().hashCode()));
                directory.put("staff", staff);
                return ok(directory);
            }
            case "touchpoints/log_scan": {
                JSONObject location = null;
                JSONArray locations = data.getJSONArray("touchpoints");
                for (int i = 0; i < locations.length(); i++) {
                    if (String.valueOf(locations.getJSONObject(i).getInt("id")).equals(form.get("locationid"))) {
                        location = locations.getJSONObject(i);
                    }
                }
                if (location == null) {
                    return bad(mode, action, "Unknown touchpoint location.");
                }
                JSONObject scan = new JSONObject();
                scan.put("locationid", location.getInt("id"));
                scan.put("scanmethod", form.get("scanmethod"));
                scan.put("userid", form.containsKey("userid") ? form.get("userid") : JSONObject.NULL);
                scans.add(scan);
                return ok(scan);
            }
            default:
                return bad(mode, action, "Unknown mode or action.");
        }
    }

    private JSONObject findUser(String username) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("username").equals(username)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject publicUser(JSONObject user) throws JSONException {
        JSONObject shown = new JSONObject(user.toString());
        shown.remove("password");
        return shown;
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject ok(Object value) throws JSONException {
        return new JSONObject().put("status", "ok").put("data", value);
    }

    private static JSONObject bad(String mode, String action, String reason) throws JSONException {
        return new JSONObject().put("status", "bad").put("mode", mode).put("action", action).put("reason", reason);
    }

    /** Turns each /files/ value into a URL of this server. */
    private Object withUrls(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            JSONObject copy = new JSONObject();
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                copy.put(key, withUrls(object.get(key)));
            }
            return copy;
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            JSONArray copy = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                copy.put(withUrls(array.get(i)));
            }
            return copy;
        } else if (value instanceof String && ((String) value).startsWith("/files/")) {
            return base() + value;
        }
        return value;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Each answer ends its connection, so no client keeps one open to a stopped stand-in.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
