/*
 * Replacement for the app's backend (test stand-in, not the real service).
 * A small HTTP server on the JDK's com.sun.net.httpserver that answers the calls the app makes, computed from the
 * JSON files in <user.dir>/stubs/server/data and the state the app stores here (push tokens, price alerts,
 * search profiles, settings).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {

    static final String BASE = "/autodealers/";
    /** Keys every request carries that are transport, not content. */
    private static final Set<String> TRANSPORT = Set.of("function", "deviceID", "dealer", "os", "version", "useTestServer");

    final JSONObject dealers, catalog, plates, shared;
    final JSONArray places;
    final List<JSONObject> stock = new ArrayList<>();

    private final HttpServer http;
    private final ExecutorService pool;
    private volatile int supportedVersion = 8;
    /** The most objects search.php answers per page, whatever limit the app asks for. */
    volatile int maxPageSize = 999;

    private final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> objectPushes = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> profiles = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> settings = new ConcurrentHashMap<>();

    // ---- API for the tests ----

    public static StubServer start() throws IOException {
        return start(0);
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String configUrl() {
        return "http://127.0.0.1:" + port() + BASE + "config.php";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public String pushToken(String deviceId) {
        return pushTokens.get(deviceId);
    }

    public Set<String> objectPushes(String deviceId) {
        Set<String> set = objectPushes.get(deviceId);
        return set == null ? Collections.emptySet() : new TreeSet<>(set);
    }

    public JSONObject searchProfile(String deviceId, String dealer) {
        JSONObject profile = profiles.get(profileKey(deviceId, dealer));
        return profile == null ? null : copy(profile);
    }

    public void setSupportedVersion(int v) {
        supportedVersion = v;
    }

    /** Makes search.php answer smaller pages than the app asks for, as a busy backend may, so that paging shows with little stock. */
    public void setMaxPageSize(int n) {
        maxPageSize = n;
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.configUrl());
        Thread.currentThread().join();
    }

    // ---- setup ----

    private StubServer(int port) throws IOException {
        Path dir = Paths.get(System.getProperty("user.dir"), "stubs", "server", "data");
        try {
            dealers = new JSONObject(read(dir, "dealers.json"));
            catalog = new JSONObject(read(dir, "catalog.json"));
            plates = new JSONObject(read(dir, "plates.json"));
            shared = new JSONObject(read(dir, "shared.json"));
            places = new JSONArray(read(dir, "places.json"));
            JSONArray cars = new JSONArray(read(dir, "stock.json"));
            for (int i = 0; i < cars.length(); i++) stock.add(cars.getJSONObject(i));
        } catch (JSONException e) {
            throw new IOException("bad data file in " + dir, e);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    private static String read(Path dir, String name) throws IOException {
        return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
    }

    // ---- request plumbing ----

    /** One parsed request: query parameters, the json form field, and the base URL from the Host header. */
    static final class Req {
        final Map<String, String> query;
        final JSONObject json;
        final String base;

        Req(Map<String, String> query, JSONObject json, String base) {
            this.query = query;
            this.json = json;
            this.base = base;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith(BASE)) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host == null ? "127.0.0.1:" + port() : host) + BASE;
            Req req = new Req(parseForm(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8), readJson(ex), base);
            String name = path.substring(BASE.length());
            switch (name) {
                case "config.php": xml(ex, config(req)); break;
                case "configDealer.php": json(ex, configDealer(req)); break;
                case "functions.php": json(ex, functions(req)); break;
                case "searchProfile.php": json(ex, searchProfileCall(req)); break;
                case "search.php": xml(ex, new Search(this).answer(req)); break;
                case "brandModel.php": xml(ex, brandModel()); break;
                case "accessories.php": xml(ex, accessories(req)); break;
                case "resize.php": png(ex, Images.resize(this, req.query)); break;
                default:
                    if (name.startsWith("photos/")) png(ex, Images.photo(this, name.substring("photos/".length())));
                    else if (name.startsWith("images/")) png(ex, Images.original(this, name.substring("images/".length())));
                    else send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(ex, 400, "text/plain", ("bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The form field "json" of a POST, with the app's text substitutions undone; empty for a GET. */
    private static JSONObject readJson(HttpExchange ex) throws IOException, JSONException {
        byte[] body = readAll(ex.getRequestBody());
        if (body.length == 0) return new JSONObject();
        // getXML posts ISO-8859-1 (no charset given), sendRequest posts UTF-8 and says so.
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        Charset cs = type.contains("charset=utf-8") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
        String text = parseForm(new String(body, StandardCharsets.ISO_8859_1), cs).get("json");
        if (text == null) return new JSONObject();
        text = text.replace("plussign", "+").replace("m2value", "m\u00b2").replace("eurosign", "\u20ac");
        return new JSONObject(text);
    }

    static Map<String, String> parseForm(String raw, Charset cs) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(k, cs), URLDecoder.decode(v, cs));
            } catch (IllegalArgumentException e) {
                map.put(k, v); // a raw value with a stray '%'
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void xml(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/xml; charset=utf-8",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange ex, JSONObject body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void png(HttpExchange ex, byte[] image) throws IOException {
        if (image == null) send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, "image/png", image);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- shared helpers ----

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void tag(StringBuilder sb, String name, Object value) {
        sb.append('<').append(name).append('>').append(esc(String.valueOf(value))).append("</").append(name).append(">\n");
    }

    static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean blank(String s) {
        return s == null || s.isEmpty() || s.equals("alle") || s.equals("null");
    }

    /** The dealer id as stored in the data, matched without case; null when unknown. */
    String dealerId(String dealer) {
        if (dealer == null) return null;
        for (Iterator<String> it = dealers.keys(); it.hasNext(); ) {
            String id = it.next();
            if (id.equalsIgnoreCase(dealer)) return id;
        }
        return null;
    }

    JSONObject branch(String vestigingId) {
        for (Iterator<String> it = dealers.keys(); it.hasNext(); ) {
            JSONArray contact = dealers.optJSONObject(it.next()).optJSONArray("contact");
            for (int i = 0; contact != null && i < contact.length(); i++)
                if (contact.optJSONObject(i).optString("id").equalsIgnoreCase(vestigingId)) return contact.optJSONObject(i);
        }
        return null;
    }

    JSONObject car(String objectId) {
        for (JSONObject car : stock) if (car.optString("objectID").equals(objectId)) return car;
        return null;
    }

    private static String profileKey(String deviceId, String dealer) {
        return deviceId + "\n" + (blank(dealer) ? "autoapp" : dealer.toLowerCase());
    }

    JSONObject storedProfile(String deviceId, String dealer) {
        return deviceId == null ? null : profiles.get(profileKey(deviceId, dealer));
    }

    // ---- config ----

    private String config(Req req) {
        String deviceId = req.query.get("deviceID");
        if (blank(deviceId)) deviceId = UUID.randomUUID().toString();
        int version;
        try {
            version = Integer.parseInt(req.query.getOrDefault("serverVersion", "0").trim());
        } catch (NumberFormatException e) {
            version = 0;
        }
        Map<String, String> items = new LinkedHashMap<>();
        if (version < supportedVersion) {
            items.put("status", "unsupportedVersion");
        } else {
            for (String name : new String[] {"configDealer", "functions", "search", "brandModel", "searchProfile", "accessories", "resize"})
                items.put(name, req.base + name + ".php");
            items.put("photos", req.base + "photos/");
            items.put("max_rdw_requests", String.valueOf(catalog.optInt("maxRdwRequests", 10)));
        }
        items.put("deviceID", deviceId);
        StringBuilder sb = new StringBuilder("<config>\n");
        for (Map.Entry<String, String> e : items.entrySet()) {
            sb.append("<item>");
            tag(sb, "name", e.getKey());
            tag(sb, "value", e.getValue());
            sb.append("</item>\n");
        }
        return sb.append("</config>\n").toString();
    }

    private JSONObject configDealer(Req req) throws JSONException {
        String asked = req.json.optString("dealer", "");
        String id = dealerId(asked);
        if (id == null) return obj("status", "ok", "didFindDealer", "false", "dealer", asked);
        return obj("status", "ok", "didFindDealer", "true", "dealer", asked, "profile", profile(id, req.base));
    }

    /** The dealer's profile with image names made URLs, branches tagged with the dealer, and its brands. */
    JSONObject profile(String id, String base) throws JSONException {
        JSONObject p = copy(dealers.getJSONObject(id));
        for (String key : new String[] {"backgroundImageUrl", "bannerImageUrl", "logoImageUrl"})
            if (p.has(key)) p.put(key, base + "images/" + p.getString(key));
        JSONArray contact = p.optJSONArray("contact");
        if (contact == null) p.put("contact", contact = new JSONArray());
        for (int i = 0; i < contact.length(); i++) contact.getJSONObject(i).put("dealer", id);
        Set<String> brands = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        if (id.equals("autoapp")) {
            for (Iterator<String> it = catalog.getJSONObject("brands").keys(); it.hasNext(); ) brands.add(it.next());
        } else {
            for (JSONObject car : stock) if (car.optString("dealer").equals(id)) brands.add(car.optString("merk"));
        }
        JSONArray list = new JSONArray();
        for (String b : brands) list.put(b);
        p.put("brands", list);
        return p;
    }

    // ---- functions ----

    private JSONObject functions(Req req) throws JSONException {
        JSONObject j = req.json;
        String device = j.optString("deviceID", null);
        switch (j.optString("function")) {
            case "getLocation": return location(j);
            case "verifyDealer": return verifyDealer(j.optString("dealer", ""));
            case "getInfoFromLicense": return licence(j);
            case "setPushToken": {
                String token = j.optString("pushToken", "");
                if (device == null || token.isEmpty()) return obj("status", "error", "message", "deviceID and pushToken required");
                pushTokens.put(device, token);
                return obj("status", "ok", "pushToken", token);
            }
            case "addObjectPush":
            case "removeObjectPush": {
                String objectId = j.optString("objectID", "");
                if (device == null) return obj("status", "error", "message", "deviceID required");
                if (car(objectId) == null) return obj("status", "unknownObject", "objectID", objectId);
                Set<String> set = objectPushes.computeIfAbsent(device, k -> ConcurrentHashMap.newKeySet());
                if (j.optString("function").equals("addObjectPush")) set.add(objectId);
                else set.remove(objectId);
                return obj("status", "ok", "objectID", objectId);
            }
            case "getNotificationMessageAction": {
                JSONObject m = shared.getJSONObject("messages").optJSONObject(j.optString("pushId"));
                if (m == null) return obj("status", "notFound");
                return obj("status", "ok", "action", m.optString("action"), "title", m.optString("title"), "message", m.optString("message"));
            }
            case "getSettings":
            case "setSettings": {
                if (device == null) return obj("status", "error", "message", "deviceID required");
                JSONObject s = settings.computeIfAbsent(device, k -> new JSONObject());
                synchronized (s) {
                    if (j.optString("function").equals("setSettings"))
                        for (Iterator<String> it = j.keys(); it.hasNext(); ) {
                            String k = it.next();
                            if (!TRANSPORT.contains(k)) s.put(k, j.get(k));
                        }
                    JSONObject answer = copy(s);
                    answer.put("status", "ok");
                    return answer;
                }
            }
            default:
                return obj("status", "error", "message", "unknown function " + j.optString("function"));
        }
    }

    private JSONObject location(JSONObject j) throws JSONException {
        double lat, lon;
        try {
            lat = Double.parseDouble(j.optString("latitude"));
            lon = Double.parseDouble(j.optString("longitude"));
        } catch (NumberFormatException e) {
            return obj("status", "error", "message", "latitude and longitude required");
        }
        JSONObject best = null;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            double dLat = p.getDouble("latitude") - lat;
            double dLon = (p.getDouble("longitude") - lon) * Math.cos(Math.toRadians(lat));
            double dist = dLat * dLat + dLon * dLon;
            if (dist < bestDist) {
                bestDist = dist;
                best = p;
            }
        }
        if (best == null) return obj("status", "notFound");
        return obj("status", "ok", "city", best.optString("city"), "street", best.optString("street"),
                "houseNumber", best.has("houseNumber") ? best.optString("houseNumber") : null);
    }

    private JSONObject verifyDealer(String typed) throws JSONException {
        String q = typed.trim().toLowerCase();
        JSONArray list = new JSONArray();
        if (!q.isEmpty()) {
            for (Iterator<String> it = dealers.keys(); it.hasNext(); ) {
                String id = it.next();
                if (id.equals("autoapp")) continue;
                JSONObject d = dealers.getJSONObject(id);
                boolean match = id.contains(q.replace(" ", "")) || d.optString("name").toLowerCase().contains(q);
                JSONArray contact = d.optJSONArray("contact");
                for (int i = 0; !match && contact != null && i < contact.length(); i++)
                    match = contact.getJSONObject(i).optString("plaats").toLowerCase().equals(q);
                if (match) list.put(obj("id", id, "friendlyName", d.optString("name")));
            }
        }
        return obj("status", "ok", "dealerList", list);
    }

    private JSONObject licence(JSONObject j) throws JSONException {
        String plate = j.optString("license").replaceAll("[^A-Za-z0-9]", "").toUpperCase();
        JSONObject answer = obj("status", "ok", "id", j.optString("id"));
        JSONObject data = plates.optJSONObject(plate);
        if (data == null) return answer;
        JSONObject car = new JSONObject();
        for (Iterator<String> it = data.keys(); it.hasNext(); ) {
            String k = it.next();
            String v = data.getString(k);
            // dates become epoch milliseconds, as the garage screen reads them
            if (k.startsWith("vervaldatum") || k.startsWith("datum"))
                v = String.valueOf(LocalDate.parse(v).atStartOfDay(ZoneId.of("Europe/Amsterdam")).toInstant().toEpochMilli());
            car.put(k, v);
        }
        return answer.put("object", car);
    }

    // ---- search profiles ----

    private JSONObject searchProfileCall(Req req) throws JSONException {
        JSONObject j = req.json;
        String device = j.optString("deviceID", null);
        String dealer = j.optString("dealer", "autoapp");
        String function = j.optString("function");
        if (function.equals("getSearchProfileFromRequest")) {
            JSONObject r = shared.getJSONObject("requests").optJSONObject(j.optString("requestCode").trim().toUpperCase());
            if (r == null) return obj("status", "notFound");
            return obj("status", "ok", "dealer", r.optString("dealer"), "profile", copy(r.getJSONObject("profile")));
        }
        if (device == null) return obj("status", "error", "message", "deviceID required");
        String key = profileKey(device, dealer);
        switch (function) {
            case "getSearchProfileForDealer": {
                JSONObject p = profiles.get(key);
                return p == null ? obj("status", "ok") : obj("status", "ok", "profile", copy(p));
            }
            case "setSearchProfile": {
                JSONObject p = new JSONObject();
                for (Iterator<String> it = j.keys(); it.hasNext(); ) {
                    String k = it.next();
                    if (!TRANSPORT.contains(k)) p.put(k, j.optString(k));
                }
                profiles.put(key, p);
                return obj("status", "ok");
            }
            case "removeSearchProfileForDealer":
                profiles.remove(key);
                return obj("status", "ok");
            default:
                return obj("status", "error", "message", "unknown function " + function);
        }
    }

    // ---- lists ----

    private String brandModel() throws JSONException {
        JSONObject brands = catalog.getJSONObject("brands");
        List<String> names = new ArrayList<>();
        for (Iterator<String> it = brands.keys(); it.hasNext(); ) names.add(it.next());
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        StringBuilder sb = new StringBuilder("<brands>\n");
        for (String name : names) {
            sb.append("<brand>\n");
            tag(sb, "name", name);
            sb.append("<models>\n");
            JSONArray models = brands.getJSONArray(name);
            for (int i = 0; i < models.length(); i++) tag(sb, "model", models.getString(i));
            sb.append("</models>\n</brand>\n");
        }
        return sb.append("</brands>\n").toString();
    }

    private String accessories(Req req) throws JSONException {
        JSONArray list = catalog.getJSONArray("accessories");
        StringBuilder sb = new StringBuilder("<accessories>\n");
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            sb.append("<accessory>\n");
            tag(sb, "id", a.getString("id"));
            tag(sb, "name", a.getString("name"));
            tag(sb, "imageURL", req.base + "images/" + a.getString("image"));
            sb.append("</accessory>\n");
        }
        return sb.append("</accessories>\n").toString();
    }

    /** Accessory names for the given ids, in catalogue order. */
    List<String> accessoryNames(JSONArray ids) throws JSONException {
        Set<String> wanted = new HashSet<>();
        for (int i = 0; ids != null && i < ids.length(); i++) wanted.add(ids.getString(i));
        List<String> names = new ArrayList<>();
        JSONArray list = catalog.getJSONArray("accessories");
        for (int i = 0; i < list.length(); i++)
            if (wanted.contains(list.getJSONObject(i).getString("id"))) names.add(list.getJSONObject(i).getString("name"));
        return names;
    }
}
