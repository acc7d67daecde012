// Stand-in for the app's backend server: serves the content, channel, image, file and user services the app calls
// (the real content/user service can't be had), from stubs/server/data.json plus in-memory users, tokens and uploads.
package com.welvoza.iiyh.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final String BACKEND = "http://app-backend.example/iiyh-3.1/services/";
    private static final int LIMIT = 10;
    private static final double EARTH_RADIUS = 6371000;
    private static final Pattern PART_NAME = Pattern.compile("(?i);\\s*name=\"?([^\";]*)\"?");
    private static final Pattern PART_TYPE = Pattern.compile("(?im)^content-type:\\s*([^\\r\\n]+)");

    private static final Map<String, JSONObject> channels = new LinkedHashMap<>();
    private static final List<JSONObject> contents = new ArrayList<>();
    private static final Map<String, JSONObject> users = new LinkedHashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();
    private static final Map<String, StoredFile> files = new HashMap<>();
    private static boolean started;
    private static int userSeq;
    private static int fileSeq;

    private record StoredFile(String type, byte[] bytes) {}

    private record Reply(int status, String type, byte[] body) {}

    private BackendServer() {}

    /** Loads data.json and starts the HTTP and HTTPS servers on 127.0.0.1; later calls do nothing. */
    public static synchronized void startOnce() {
        if (started) return;
        started = true;
        System.setProperty("java.awt.headless", "true");
        try {
            load(Path.of(System.getProperty("backend.data", "stubs/server/data.json")));
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            });
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            http.createContext("/", BackendServer::handle);
            http.setExecutor(pool);
            http.start();
            Path keystore = Path.of(System.getProperty("backend.keystore", "target/backend.p12"));
            if (!Files.isRegularFile(keystore)) {
                System.err.println("WARNING: backend stand-in: no keystore at " + keystore.toAbsolutePath() + ", HTTPS not started");
                return;
            }
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore, "changeit")));
            https.createContext("/", BackendServer::handle);
            https.setExecutor(pool);
            https.start();
        } catch (Exception e) {
            throw new IllegalStateException("Backend stand-in failed to start", e);
        }
    }

    private static SSLContext sslContext(Path keystore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void load(Path path) throws IOException, JSONException {
        JSONObject data = new JSONObject(Files.readString(path, StandardCharsets.UTF_8));
        JSONArray a = data.getJSONArray("channels");
        for (int i = 0; i < a.length(); i++) channels.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i));
        a = data.getJSONArray("contents");
        for (int i = 0; i < a.length(); i++) contents.add(a.getJSONObject(i));
        a = data.getJSONArray("users");
        for (int i = 0; i < a.length(); i++) users.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i));
    }

    // ---- request plumbing ----

    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            // The raw target, not URI.getPath(): that would read a leading "//x/..." as a host name.
            String target = ex.getRequestURI().toString().replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?]*", "");
            int mark = target.indexOf('?');
            String path = (mark < 0 ? target : target.substring(0, mark)).replaceAll("/{2,}", "/");
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            reply = route(ex, path, query(mark < 0 ? null : target.substring(mark + 1)), body);
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, JSON, ("{\"responseCode\":500,\"responseMessage\":"
                    + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body());
        }
        ex.close();
    }

    private static Reply route(HttpExchange ex, String path, Map<String, String> q, byte[] body) throws Exception {
        return switch (path) {
            case "/iiyh-3.1/services/content/list" -> json(contentList(q));
            case "/iiyh-3.1/services/dircontent/list" -> json(directoryList(q));
            case "/app-3.1/services/content/list" -> json(markers(q));
            case "/app-3.1/services/content/detail", "/v3.1/services/content/detail" -> json(detail(q.get("id")));
            case "/iiyh-3.1/services/content/detail" -> json(fitting(find("id", q.get("id"))));
            case "/iiyh-3.1/fservices/ar-content" -> json(fitting(find("target_id", q.get("t"))));
            case "/iiyh-3.1/services/channel/list" -> json(channelList());
            case "/iiyh-3.1/services/image" -> image(q.getOrDefault("name", "placeholder"), q.get("width"));
            case "/iiyh-3.1/svc/file/upload" -> json(upload(ex.getRequestHeaders().getFirst("Content-Type"), body));
            case "/iiyh-3.1/services/file" -> file(q.get("id"));
            case "/iiyh-3.1/fservices/data/get" -> json(dataGet(q));
            case "/iiyh-3.1/fservices/data/put" -> json(dataPut(new String(body, StandardCharsets.UTF_8)));
            default -> new Reply(404, JSON, bytes(status(404, "Not found")));
        };
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.putIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static Reply json(JSONObject o) {
        return new Reply(200, JSON, bytes(o));
    }

    private static byte[] bytes(JSONObject o) {
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static JSONObject status(int code, String message) throws JSONException {
        return new JSONObject().put("responseCode", code).put("responseMessage", message);
    }

    private static JSONObject err(int code, String message) throws JSONException {
        return new JSONObject().put("err_code", code).put("message", message);
    }

    /** The field as a string, or "" when missing or JSON null. */
    private static String str(JSONObject o, String key) {
        return o.isNull(key) ? "" : o.optString(key);
    }

    /** The field, or JSON null when missing, null or blank. */
    private static Object orNull(JSONObject o, String key) {
        return str(o, key).isBlank() ? JSONObject.NULL : o.opt(key);
    }

    private static Double number(String s) {
        try {
            double d = Double.parseDouble(s);
            return Double.isFinite(d) ? d : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- content ----

    private static JSONObject find(String key, String value) {
        for (JSONObject c : contents) if (value != null && value.equals(str(c, key))) return c;
        return null;
    }

    private static boolean hasLocation(JSONObject c) {
        return !c.isNull("lat") && !c.isNull("lng");
    }

    private static JSONObject contentList(Map<String, String> q) throws JSONException {
        String ch = q.get("ch");
        if (ch == null || !channels.containsKey(ch)) return status(404, "Channel not found");
        String k = q.getOrDefault("k", "").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject c : contents) {
            if (!ch.equals(str(c, "channel"))) continue;
            if (k.isEmpty() ? "main".equals(str(c, "section")) && c.isNull("parent")
                    : str(c, "title").toLowerCase(Locale.ROOT).contains(k)
                    || str(c, "shortDesc").toLowerCase(Locale.ROOT).contains(k)) items.add(c);
        }
        return page(q, items);
    }

    private static JSONObject directoryList(Map<String, String> q) throws JSONException {
        String id = q.getOrDefault("id", "");
        List<JSONObject> items = new ArrayList<>();
        if (id.isEmpty() || id.equals("null")) {
            String ch = q.get("ch");
            if (ch == null || !channels.containsKey(ch)) return status(404, "Channel not found");
            for (JSONObject c : contents)
                if (ch.equals(str(c, "channel")) && "directory".equals(str(c, "section")) && c.isNull("parent")) items.add(c);
        } else {
            for (JSONObject c : contents) if (id.equals(str(c, "parent"))) items.add(c);
        }
        return page(q, items);
    }

    private static JSONObject page(Map<String, String> q, List<JSONObject> items) throws JSONException {
        Double p = number(q.getOrDefault("p", "1"));
        int page = p == null || p < 1 || p > 1_000_000 ? 1 : p.intValue();
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * LIMIT; i < Math.min(items.size(), page * LIMIT); i++) {
            JSONObject c = items.get(i);
            list.put(new JSONObject().put("id", str(c, "id")).put("type", str(c, "type")).put("title", str(c, "title"))
                    .put("shortDesc", str(c, "shortDesc")).put("iconUrl", orNull(c, "iconUrl"))
                    .put("imageUrl", str(c, "imageUrl")).put("distance", 0)
                    .put("sponsored", c.optBoolean("sponsored", false)).put("targetUrl", orNull(c, "targetUrl")));
        }
        return status(0, "OK").put("page", page).put("limit", LIMIT).put("total", items.size())
                .put("totalPage", Math.max(1, (items.size() + LIMIT - 1) / LIMIT)).put("list", list);
    }

    private static JSONObject markers(Map<String, String> q) throws JSONException {
        Double lat = number(q.get("lat")), lng = number(q.get("lng")), rad = number(q.get("rad"));
        if (lat == null || lng == null || rad == null || rad < 0) return status(400, "lat, lng and rad are required");
        String ch = q.get("ch");
        if (ch == null || !channels.containsKey(ch)) return status(404, "Channel not found");
        Map<JSONObject, Double> found = new IdentityHashMap<>();
        for (JSONObject c : contents) {
            if (!ch.equals(str(c, "channel")) || !hasLocation(c)) continue;
            double d = distance(lat, lng, c.getDouble("lat"), c.getDouble("lng"));
            if (d > rad) continue;
            found.put(new JSONObject().put("id", str(c, "id")).put("title", str(c, "title"))
                    .put("lat", c.getDouble("lat")).put("lng", c.getDouble("lng")).put("shortDesc", str(c, "shortDesc"))
                    .put("iconUrl", orNull(c, "iconUrl")).put("imageUrl", str(c, "imageUrl")), d);
        }
        List<JSONObject> nearest = new ArrayList<>(found.keySet());
        nearest.sort(Comparator.comparingDouble(found::get));
        return status(0, "OK").put("list", new JSONArray(nearest));
    }

    /** Great-circle (haversine) distance in metres. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static JSONObject detail(String id) throws JSONException {
        JSONObject c = find("id", id);
        if (c == null) return status(404, "Content not found");
        JSONObject o = status(0, "OK").put("id", str(c, "id")).put("type", str(c, "type")).put("title", str(c, "title"))
                .put("subTitle", str(c, "subTitle")).put("html", str(c, "html")).put("imageUrl", str(c, "imageUrl"))
                .put("lat", hasLocation(c) ? c.getDouble("lat") : -1).put("lng", hasLocation(c) ? c.getDouble("lng") : -1);
        for (String key : new String[] {"address1", "address2", "address3", "telp", "fax", "email", "website",
                "province", "city", "kabupaten"}) o.put(key, orNull(c, key));
        return o;
    }

    private static JSONObject fitting(JSONObject c) throws JSONException {
        if (c == null) return err(404, "Content not found");
        JSONArray images = new JSONArray();
        JSONArray urls = c.optJSONArray("images");
        for (int i = 0; urls != null && i < urls.length(); i++) images.put(new JSONObject().put("image", urls.getString(i)));
        return err(0, "OK").put("content", new JSONObject().put("overlay_image", str(c, "overlay_image")).put("images", images));
    }

    private static JSONObject channelList() throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject ch : channels.values())
            list.put(new JSONObject().put("id", str(ch, "id")).put("name", str(ch, "name")).put("description", str(ch, "description")));
        return status(0, "OK").put("channels", list);
    }

    // ---- images and files ----

    /** A solid PNG whose colour comes from the name; "overlay..." names give a half-transparent image. */
    private static Reply image(String name, String widthParam) throws IOException {
        Double w = number(widthParam);
        int width = w == null ? 200 : (int) Math.max(1, Math.min(2000, w));
        int height = Math.max(1, width * 3 / 4);
        boolean overlay = name.startsWith("overlay");
        int rgb = (name.hashCode() * 0x9E3779B1) >>> 8;
        BufferedImage img = new BufferedImage(width, height, overlay ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, overlay ? 128 : 255));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    private static synchronized JSONObject upload(String contentType, byte[] body) throws JSONException {
        Matcher m = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (m.find()) {
            byte[] data = concat("\r\n".getBytes(StandardCharsets.ISO_8859_1), body);
            byte[] delimiter = ("\r\n--" + m.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
            byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            for (int pos = indexOf(data, delimiter, 0); pos >= 0; ) {
                int start = pos + delimiter.length;
                int next = indexOf(data, delimiter, start);
                if (next < 0) break;
                int headersEnd = indexOf(data, headerEnd, start);
                if (headersEnd >= 0 && headersEnd < next) {
                    String headers = new String(data, start, headersEnd - start, StandardCharsets.UTF_8);
                    Matcher name = PART_NAME.matcher(headers), type = PART_TYPE.matcher(headers);
                    if (name.find() && name.group(1).equals("image")) {
                        String id;
                        do id = "f" + ++fileSeq; while (files.containsKey(id));
                        files.put(id, new StoredFile(type.find() ? type.group(1).trim() : "application/octet-stream",
                                Arrays.copyOfRange(data, headersEnd + headerEnd.length, next)));
                        return status(0, "OK").put("fileId", id);
                    }
                }
                pos = next;
            }
        }
        return status(400, "No image uploaded");
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private static int indexOf(byte[] data, byte[] target, int from) {
        outer:
        for (int i = from; i <= data.length - target.length; i++) {
            for (int j = 0; j < target.length; j++) if (data[i + j] != target[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static synchronized Reply file(String id) throws JSONException {
        StoredFile f = id == null ? null : files.get(id);
        if (f == null) return new Reply(404, JSON, bytes(status(404, "File not found")));
        return new Reply(200, f.type(), f.bytes());
    }

    // ---- users ----

    private static JSONObject user(String token) {
        String id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    private static JSONObject profile(JSONObject u) throws JSONException {
        JSONObject o = err(0, "OK");
        for (String key : new String[] {"id", "fullname", "gender", "address", "mobile", "photo"})
            o.put(key, str(u, key));
        return o;
    }

    private static synchronized JSONObject dataGet(Map<String, String> q) throws JSONException {
        if (!"profile".equals(q.get("cmd"))) return err(400, "Unknown command");
        JSONObject u = user(q.get("token"));
        return u == null ? err(401, "Invalid token, please login again") : profile(u);
    }

    private static synchronized JSONObject dataPut(String body) throws JSONException {
        JSONObject req;
        try {
            req = new JSONObject(body);
        } catch (JSONException e) {
            return err(400, "Unknown command");
        }
        String cmd = str(req, "cmd");
        switch (cmd) {
            case "registration": {
                String email = str(req, "email").trim();
                if (str(req, "fullname").isBlank() || email.isEmpty() || str(req, "password").isBlank())
                    return err(2, "fullname, email and password are required");
                for (JSONObject u : users.values())
                    if (str(u, "email").equalsIgnoreCase(email)) return err(1, "Email already registered");
                String id;
                do id = "u" + ++userSeq; while (users.containsKey(id));
                JSONObject u = new JSONObject().put("id", id).put("email", email);
                for (String key : new String[] {"password", "fullname", "dob", "pob", "gender", "address", "mobile"})
                    u.put(key, str(req, key));
                users.put(id, u.put("photo", BACKEND + "image?name=avatar-" + id));
                return err(0, "Registration succeed").put("id", id);
            }
            case "login": {
                for (JSONObject u : users.values()) {
                    if (str(u, "email").equalsIgnoreCase(str(req, "email").trim()) && str(u, "password").equals(str(req, "password"))) {
                        String token = UUID.randomUUID().toString();
                        tokens.put(token, str(u, "id"));
                        return err(0, "Login succeed").put("token", token);
                    }
                }
                return err(1, "Wrong email or password");
            }
            case "upd_profile", "upd_pwd", "upd_photo": {
                JSONObject u = user(str(req, "token"));
                if (u == null) return err(401, "Invalid token, please login again");
                if (cmd.equals("upd_profile")) {
                    for (String key : new String[] {"mobile", "fullname", "gender", "address"})
                        if (req.has(key)) u.put(key, str(req, key));
                } else if (cmd.equals("upd_pwd")) {
                    if (!str(u, "password").equals(str(req, "old_pwd"))) return err(3, "Old password is wrong");
                    if (str(req, "pwd").isBlank()) return err(2, "New password is required");
                    u.put("password", str(req, "pwd"));
                    return err(0, "Password updated");
                } else {
                    String photoId = str(req, "photo_id");
                    if (!files.containsKey(photoId)) return err(4, "Photo not found");
                    u.put("photo", BACKEND + "file?id=" + photoId);
                }
                return profile(u);
            }
            default:
                return err(400, "Unknown command");
        }
    }
}
