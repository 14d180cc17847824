/*
 * Stand-in for the app's own REST backend: the server behind BelroNiaClient.SERVER
 * ("https://api.backend.example", or the remote-config value "https_api"), which cannot be had
 * here. It replaces that server for the calls BelroNiaClient makes: accounts, sessions,
 * devices, settings, call log, voicemails, greetings (uploaded audio and /api/polly speech as
 * RIFF/WAVE), blocked and verified numbers, stats, invitations, subscriptions, Stripe plans and
 * sessions, Twilio tokens, lookups and call control, Spotify catalogue, host messages.
 *
 * Plain Java 17 on the JDK's com.sun.net.httpserver and Gson, bound to 127.0.0.1 only. Every answer
 * is computed from the state it holds (optionally seeded from a JSON file or string). JSON calls
 * are answered with HTTP 200 and a JSON object with "status" ("OK" or "error") and, on error,
 * "error_code" and "error", as BelroNiaClient reads them. Messages the real server would push over
 * FCM or SMS (call_action, verify_number, SMS codes, host messages) are kept in an outbox: outbox()
 * in-process, GET /stub/outbox from outside.
 *
 * The caller identity is the id token of the sign-in stand-in: "stub-id-token:<phone-or-uid>".
 *
 * In-process: BackendServer s = BackendServer.start(0); s.baseUrl(); ...; s.stop();
 * As a program: java -cp <classes>:gson-2.8.9.jar backend.BackendServer <port> [seed.json]
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {

    /** Prefix of the id tokens the sign-in stand-in issues; the rest is the phone number or uid. */
    public static final String ID_TOKEN_PREFIX = "stub-id-token:";

    private static final long DAY = 24L * 60 * 60 * 1000;

    private final HttpServer http;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private final byte[] secret = new byte[32];
    private long counter = 1000;

    // ---- state -------------------------------------------------------------------------------
    private final Map<String, Account> accounts = new LinkedHashMap<>();      // by account id
    private final Map<String, Session> sessions = new HashMap<>();            // by bearer token
    private final Set<String> spam = new LinkedHashSet<>();                   // digits only
    private final Map<String, JsonObject> plans = new LinkedHashMap<>();      // Stripe plans by id
    private final Map<String, JsonObject> stripeSessions = new LinkedHashMap<>();
    private final Map<String, JsonObject> tracks = new LinkedHashMap<>();     // Spotify tracks by id
    private final Map<String, JsonObject> artists = new LinkedHashMap<>();
    private final Map<String, List<String>> forwardingPool = new HashMap<>(); // country -> numbers
    private final Map<String, String> verifications = new HashMap<>();        // request id -> account|number|code
    private final Map<String, Set<String>> conferences = new LinkedHashMap<>();
    private final Map<String, JsonObject> videoRooms = new LinkedHashMap<>();
    private final Set<String> qrCodes = new LinkedHashSet<>();
    private final Map<String, byte[]> files = new HashMap<>();                // path -> bytes
    private final Map<String, String> fileTypes = new HashMap<>();
    private final List<JsonObject> lookups = new ArrayList<>();
    private final List<JsonObject> outbox = new ArrayList<>();
    private long tokenTtl = 30 * DAY;
    private String testNumberSeed;

    static final class Account {
        String id, uid, number = "", email = "", name = "", gender = "", picture = "", twilio = "";
        String language = "en-US";
        long created, age;
        boolean callForwarding, voicemail, pin;
        JsonObject settings = new JsonObject();
        JsonObject subscription;
        final List<JsonObject> calls = new ArrayList<>();
        final List<JsonObject> voicemails = new ArrayList<>();
        final Set<String> blocked = new LinkedHashSet<>();
        final List<JsonObject> numbers = new ArrayList<>();          // verified numbers
        final Map<String, JsonObject> devices = new LinkedHashMap<>();
        final Map<String, JsonObject> greetings = new LinkedHashMap<>(); // "" = default
        final List<JsonObject> invitations = new ArrayList<>();
        final List<JsonObject> broadcasts = new ArrayList<>();
        final List<JsonObject> actions = new ArrayList<>();
        final List<JsonObject> tests = new ArrayList<>();
        final List<String> history = new ArrayList<>();             // Spotify track ids
    }

    static final class Session {
        String accountId, deviceId;
        long expires;
    }

    /** An answer: JSON, raw bytes or a redirect. */
    private static final class Reply {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
    }

    /** Thrown by handlers to answer with a JSON error inside an HTTP 200. */
    private static final class ApiError extends RuntimeException {
        final String code;

        ApiError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private BackendServer(int port) throws IOException {
        random.nextBytes(secret);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Starts on 127.0.0.1; port 0 picks a free port. */
    public static BackendServer start(int port) throws IOException {
        return start(port, null);
    }

    /** Starts on 127.0.0.1 with the state seeded from a JSON object string (may be null). */
    public static BackendServer start(int port, String seedJson) throws IOException {
        BackendServer server = new BackendServer(port);
        server.seed(seedJson == null ? "{}" : seedJson);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Messages the real server would push over FCM or SMS, oldest first, as JSON strings. */
    public synchronized List<String> outbox() {
        List<String> out = new ArrayList<>();
        for (JsonObject o : outbox) out.add(o.toString());
        return out;
    }

    /**
     * Adds state. Keys: accounts[] (uid, account_id, number, email, name, gender, picture, age,
     * twilio, token, settings, subscription, calls[], voicemails[], blocked[], verified_numbers[],
     * devices[], greetings{number or "": {text,url,language}}, invitations[]), spam[], plans[],
     * tracks[], artists[], forwarding_numbers{ISO: [numbers]}, qr_codes[], test_number,
     * token_ttl_ms.
     */
    public synchronized void seed(String json) {
        JsonObject s = JsonParser.parseString(json).getAsJsonObject();
        for (JsonElement e : arr(s, "spam")) spam.add(digits(e.getAsString()));
        for (JsonElement e : arr(s, "plans")) plans.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        if (!s.has("plans") && plans.isEmpty()) {
            plans.put("plan_monthly", plan("plan_monthly", "Monthly", 499, "7"));
            plans.put("plan_yearly", plan("plan_yearly", "Yearly", 3999, "7"));
        }
        for (JsonElement e : arr(s, "tracks")) tracks.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (JsonElement e : arr(s, "artists")) artists.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (JsonElement e : arr(s, "qr_codes")) qrCodes.add(e.getAsString());
        if (s.has("forwarding_numbers")) {
            for (Map.Entry<String, JsonElement> e : s.getAsJsonObject("forwarding_numbers").entrySet()) {
                List<String> pool = forwardingPool.computeIfAbsent(e.getKey().toUpperCase(Locale.ROOT), k -> new ArrayList<>());
                for (JsonElement n : e.getValue().getAsJsonArray()) pool.add(n.getAsString());
            }
        }
        if (s.has("test_number")) testNumberSeed = str(s, "test_number");
        if (s.has("token_ttl_ms")) tokenTtl = s.get("token_ttl_ms").getAsLong();
        for (JsonElement e : arr(s, "accounts")) seedAccount(e.getAsJsonObject());
    }

    private void seedAccount(JsonObject o) {
        String uid = str(o, "uid");
        Account a = accountByUid(uid);
        if (a == null) {
            a = newAccount(uid);
            if (o.has("account_id")) {
                accounts.remove(a.id);
                a.id = str(o, "account_id");
                accounts.put(a.id, a);
            }
        }
        if (o.has("number")) a.number = str(o, "number");
        if (o.has("email")) a.email = str(o, "email");
        if (o.has("name")) a.name = str(o, "name");
        if (o.has("gender")) a.gender = str(o, "gender");
        if (o.has("picture")) a.picture = str(o, "picture");
        if (o.has("twilio")) a.twilio = str(o, "twilio");
        if (o.has("age")) a.age = o.get("age").getAsLong();
        if (o.has("settings")) a.settings = o.getAsJsonObject("settings");
        if (o.has("subscription")) a.subscription = o.getAsJsonObject("subscription");
        for (JsonElement e : arr(o, "calls")) a.calls.add(fill(e.getAsJsonObject(), "id", nextId("c")));
        for (JsonElement e : arr(o, "voicemails")) a.voicemails.add(newVoicemail(a, e.getAsJsonObject()));
        for (JsonElement e : arr(o, "blocked")) a.blocked.add(e.getAsString());
        if (o.has("greetings")) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("greetings").entrySet()) {
                a.greetings.put(e.getKey(), fill(e.getValue().getAsJsonObject(), "code", nextId("g")));
            }
        }
        for (JsonElement e : arr(o, "verified_numbers")) {
            a.numbers.add(numberObject(a, str(e.getAsJsonObject(), "number"), e.getAsJsonObject()));
        }
        for (JsonElement e : arr(o, "devices")) a.devices.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (JsonElement e : arr(o, "invitations")) a.invitations.add(e.getAsJsonObject());
        if (o.has("token")) {
            newSession(str(o, "token"), a, o.has("token_expires") ? o.get("token_expires").getAsLong() : System.currentTimeMillis() + tokenTtl);
        }
    }

    // ---- transport -----------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, List<String>> query = parseForm(ex.getRequestURI().getRawQuery());
            byte[] raw = readAll(ex.getRequestBody());
            String ctype = ex.getRequestHeaders().getFirst("Content-Type");
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String remote = ex.getRemoteAddress().getAddress().getHostAddress();
            synchronized (this) {
                reply = route(method, path, query, raw, ctype, auth, remote);
            }
        } catch (ApiError e) {
            reply = json(error(e.code, e.getMessage()));
        } catch (RuntimeException e) {
            reply = json(error("bad_request", String.valueOf(e)));
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        byte[] body = reply.body == null ? new byte[0] : reply.body;
        ex.sendResponseHeaders(reply.code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    private Reply route(String method, String path, Map<String, List<String>> q, byte[] raw,
                        String ctype, String auth, String remote) {
        boolean post = "POST".equals(method) || "PUT".equals(method);
        JsonObject body = new JsonObject();
        Map<String, List<String>> form = new HashMap<>();
        if (post && raw.length > 0 && ctype != null && ctype.toLowerCase(Locale.ROOT).contains("json")) {
            body = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
        } else if (post && (ctype == null || ctype.contains("form"))) {
            form = parseForm(new String(raw, StandardCharsets.UTF_8));
        }
        Map<String, List<String>> p = new HashMap<>(q);
        p.putAll(form);
        String[] seg = path.replaceAll("/+$", "").split("/");

        // Downloads and uploads without Authorization.
        if (path.startsWith("/files/")) {
            String key = path.substring("/files/".length());
            if (post) {
                files.put(key, raw);
                fileTypes.put(key, ctype == null ? "application/octet-stream" : ctype);
                return json(ok("url", baseUrl() + "/files/" + key));
            }
            return files.containsKey(key) ? bytes(files.get(key), fileTypes.get(key)) : notFound();
        }
        if (path.equals("/api/voicemail/greeting")) return greetingAudio(p);
        if (path.equals("/stub/outbox")) {
            JsonArray list = new JsonArray();
            for (JsonObject o : outbox) list.add(o.deepCopy());
            return json(ok("outbox", list));
        }
        if (path.equals("/api/qrcode/new")) {
            String code = nextId("qr");
            qrCodes.add(code);
            return json(ok("code", code));
        }
        if (path.endsWith("_oauth2") || path.equals("/api/spotify/auth") || path.endsWith("/done")) {
            return oauth(path, p);
        }
        if (path.equals("/api/account/create") && post) return json(createAccount(p));
        if (path.equals("/api/account/login") && post) return json(login(body, remote));
        if (!path.startsWith("/api/")) return notFound();

        // Everything else needs the bearer token.
        Session session = session(auth);
        Account a = accounts.get(session.accountId);
        if (a == null) throw new ApiError("account_not_found", "account deleted");
        String route = method + " " + path;
        switch (route) {
            case "POST /api/account/logout": return json(logout(a, auth, p));
            case "POST /api/account/delete": return json(deleteAccount(a));
            case "POST /api/account/device/update": return json(deviceUpdate(a, p, remote));
            case "GET /api/account/devices": return json(devices(a, ok()));
            case "POST /api/account/device/reset": return json(deviceReset(a, p));
            case "POST /api/account/settings": return json(settings(a, body));
            case "POST /api/account/broadcast": return json(broadcast(a, body, p));
            case "GET /api/account/verified_numbers": return json(verifiedNumbers(a));
            case "POST /api/account/number": return json(defaultNumber(a, p));
            case "GET /api/account/verify/sms": return json(verifySms(a, p));
            case "POST /api/account/verify/sms": return json(verifyCode(a, p));
            case "GET /api/account/stats": return json(stats(a, p));
            case "POST /api/account/subscription/update": return json(subscriptionUpdate(a, p));
            case "POST /api/account/subscription/remove": return json(subscriptionRemove(a, p));
            case "POST /api/invite": return json(invite(a, p));
            case "GET /api/account/calls": return json(calls(a, p));
            case "POST /api/account/call/delete": return json(deleteCall(a, p));
            case "POST /api/account/call/delete/all": a.calls.clear(); return json(ok());
            case "POST /api/account/call/add": return json(addCall(a, p));
            case "GET /api/voicemail/retrieve": return json(voicemails(a, p));
            case "POST /api/voicemail/read/all":
                for (JsonObject v : a.voicemails) markRead(v);
                return json(ok());
            case "GET /api/account/greeting": return json(greeting(a, p));
            case "POST /api/account/greeting": return json(setGreeting(a, p));
            case "GET /api/polly": return polly(p);
            case "GET /api/blocked/numbers/list": return json(blockedList(a));
            case "POST /api/blocked/numbers/add": return json(block(a, p));
            case "POST /api/blocked/numbers/delete": return json(unblock(a, p));
            case "GET /api/twilio/token": return json(twilioToken(a, p));
            case "POST /api/twilio/call/hangup": return json(hangup(a, p));
            case "POST /api/twilio/voicemail/test": return json(voicemailTest(a, p));
            case "POST /api/channel/send/host": return json(sendHost(a, p));
            case "GET /api/stripe/plan": return json(stripePlans(p));
            case "GET /api/stripe/session": return json(stripeSession(a, p));
            case "GET /api/spotify/history": return json(spotifyHistory(a, p));
            case "GET /api/spotify/search": return json(spotifySearch(p));
            case "GET /api/spotify/artist": return json(spotifyArtist(p));
            default:
                break;
        }
        // Routes with path parameters.
        if (post && seg.length == 5 && path.startsWith("/api/qrcode/login/")) return json(qrLogin(a, seg[4], remote));
        if (post && seg.length == 5 && path.startsWith("/api/voicemail/ack/")) return json(voicemailFlag(a, seg[4], "ack"));
        if (post && seg.length == 5 && path.startsWith("/api/voicemail/read/")) return json(voicemailFlag(a, seg[4], "read"));
        if (post && seg.length == 5 && path.startsWith("/api/voicemail/delete/")) return json(voicemailFlag(a, seg[4], "delete"));
        if (!post && seg.length == 5 && path.startsWith("/api/twilio/attach/")) return json(attach(a, seg[4], p));
        if (post && seg.length == 6 && path.startsWith("/api/twilio/call/action/")) return json(callAction(a, seg[5], p));
        if (post && seg.length == 6 && path.startsWith("/api/twilio/screen/")) return json(screen(a, seg[4], seg[5], p));
        if (!post && seg.length == 5 && path.startsWith("/api/twilio/conference/")) return json(conference(seg[4]));
        if (post && seg.length == 6 && path.startsWith("/api/twilio/conference/")) return json(toConference(a, seg[4], seg[5], p));
        if (!post && seg.length == 5 && path.startsWith("/api/twilio/lookup/")) return json(lookup(seg[4]));
        if (post && seg.length == 5 && path.startsWith("/api/twilio/video/")) return json(video(a, seg[4], p));
        return notFound();
    }

    private Session session(String auth) {
        if (auth == null || !auth.startsWith("Bearer ")) throw new ApiError("token_not_found", "no bearer token");
        Session s = sessions.get(auth.substring(7).trim());
        if (s == null) throw new ApiError("token_not_found", "unknown token");
        if (s.expires < System.currentTimeMillis()) throw new ApiError("token_expired", "token expired");
        return s;
    }

    // ---- account, session, devices -------------------------------------------------------------

    private String uidOf(String idToken) {
        if (idToken == null || !idToken.startsWith(ID_TOKEN_PREFIX) || idToken.length() == ID_TOKEN_PREFIX.length()) {
            throw new ApiError("auth_failed", "invalid id token");
        }
        return idToken.substring(ID_TOKEN_PREFIX.length());
    }

    private JsonObject createAccount(Map<String, List<String>> p) {
        String uid = uidOf(one(p, "access_token"));
        Account a = accountByUid(uid);
        if (a == null) a = newAccount(uid);
        String clientId = one(p, "client_id");
        if (!clientId.isEmpty()) {
            JsonObject d = a.devices.computeIfAbsent(clientId, k -> new JsonObject());
            put(d, "id", clientId, "host", Boolean.parseBoolean(one(p, "host")), "type", "android",
                    "last_activity", System.currentTimeMillis(), "blocked", false);
        }
        JsonObject r = ok("account_id", a.id, "master_channel", "master-" + a.id,
                "client_channel", "client-" + a.id + "-" + clientId, "twilio", a.twilio);
        if (!a.number.isEmpty()) r.addProperty("number", a.number);
        return r;
    }

    private JsonObject login(JsonObject body, String remote) {
        Account a = accountByUid(uidOf(str(body, "access_token")));
        if (a == null) throw new ApiError("account_not_found", "no account for this identity; create it first");
        JsonObject dev = body.has("device") ? body.getAsJsonObject("device") : new JsonObject();
        String deviceId = str(dev, "id");
        if (!deviceId.isEmpty()) {
            JsonObject d = a.devices.computeIfAbsent(deviceId, k -> new JsonObject());
            for (String k : new String[]{"type", "registration", "device", "brand", "manufacturer", "model", "name", "operator", "sim"}) {
                if (dev.has(k)) d.add(k, dev.get(k));
            }
            put(d, "id", deviceId, "host", Boolean.parseBoolean(str(body, "host")), "ip", remote, "blocked", false,
                    "last_activity", System.currentTimeMillis());
        }
        if (!str(body, "country").isEmpty()) fill(a.settings, "country", str(body, "country").toUpperCase(Locale.ROOT));
        String token = randomHex(24);
        Session s = newSession(token, a, System.currentTimeMillis() + tokenTtl);
        s.deviceId = deviceId;

        JsonArray users = new JsonArray();
        users.add(obj("uid", a.uid, "email", a.email, "name", a.name));
        JsonObject g = a.greetings.get("");
        JsonObject session = obj("account_id", a.id, "verified_numbers", numbersArray(a), "name", a.name,
                "gender", a.gender, "settings", a.settings.deepCopy(), "start", a.created, "users", users,
                "age", a.age, "picture", a.picture, "call_forwarding", a.callForwarding, "voicemail", a.voicemail, "pin", a.pin);
        if (!a.number.isEmpty()) session.addProperty("number", a.number);
        if (g != null) session.addProperty("greeting", str(g, "code"));
        if (a.subscription != null) session.add("subscription", a.subscription.deepCopy());
        return ok("token", token, "expires", s.expires, "session", session);
    }

    private JsonObject logout(Account a, String auth, Map<String, List<String>> p) {
        sessions.remove(auth.substring(7).trim());
        JsonObject d = a.devices.get(one(p, "client_id"));
        if (d != null) put(d, "last_activity", System.currentTimeMillis()).remove("registration");
        return ok();
    }

    private JsonObject deleteAccount(Account a) {
        accounts.remove(a.id);
        sessions.values().removeIf(s -> s.accountId.equals(a.id));
        return ok();
    }

    private JsonObject deviceUpdate(Account a, Map<String, List<String>> p, String remote) {
        String id = one(p, "client_id");
        if (id.isEmpty()) throw new ApiError("device_not_found", "client_id missing");
        JsonObject d = a.devices.computeIfAbsent(id, k -> new JsonObject());
        put(d, "id", id, "registration", one(p, "registration"), "name", one(p, "name"),
                "operator", one(p, "operator"), "sim", one(p, "sim"), "type", one(p, "client_type"),
                "version", one(p, "version_id"), "ip", remote, "last_activity", System.currentTimeMillis());
        fill(d, "host", false, "blocked", false);
        return ok();
    }

    private JsonObject devices(Account a, JsonObject r) {
        JsonArray list = new JsonArray();
        for (JsonObject d : a.devices.values()) {
            JsonObject o = d.deepCopy();
            o.remove("registration");
            list.add(o);
        }
        r.add("devices", list);
        return r;
    }

    private JsonObject deviceReset(Account a, Map<String, List<String>> p) {
        String id = one(p, "client_id");
        if (a.devices.remove(id) == null) throw new ApiError("device_not_found", "no device " + id);
        sessions.values().removeIf(s -> s.accountId.equals(a.id) && id.equals(s.deviceId));
        return devices(a, ok());
    }

    private JsonObject qrLogin(Account a, String code, String remote) {
        if (!qrCodes.remove(code)) throw new ApiError("not_found", "unknown or used QR code");
        String id = "web-" + code;
        JsonObject d = obj("id", id, "name", "Web browser", "type", "web", "ip", remote, "host", false, "blocked", false,
                "last_activity", System.currentTimeMillis());
        a.devices.put(id, d);
        return ok();
    }

    private JsonObject settings(Account a, JsonObject body) {
        for (Map.Entry<String, JsonElement> e : body.entrySet()) a.settings.add(e.getKey(), e.getValue());
        if (body.has("name")) a.name = str(body, "name");
        if (body.has("gender")) a.gender = str(body, "gender");
        if (body.has("hold_music")) {
            for (JsonObject t : tracks.values()) {
                if (str(t, "preview").equals(str(body, "hold_music"))) {
                    a.history.remove(str(t, "id"));
                    a.history.add(0, str(t, "id"));
                }
            }
        }
        return ok("settings", a.settings.deepCopy());
    }

    private JsonObject broadcast(Account a, JsonObject body, Map<String, List<String>> p) {
        String target = one(p, "client_id");
        if (!target.isEmpty() && !a.devices.containsKey(target)) {
            throw new ApiError("device_not_found", "no device " + target);
        }
        a.broadcasts.add(put(body.deepCopy(), "received", System.currentTimeMillis()));
        String from = str(body, "client_id");
        for (JsonObject d : a.devices.values()) {
            String id = str(d, "id");
            if (id.equals(from) || !d.has("registration") || (!target.isEmpty() && !id.equals(target))) continue;
            outbox.add(obj("kind", "push", "to", str(d, "registration"), "device", id, "message", body.toString()));
        }
        return ok("settings", a.settings.deepCopy());
    }

    private JsonObject verifiedNumbers(Account a) {
        return ok("numbers", numbersArray(a));
    }

    private JsonObject defaultNumber(Account a, Map<String, List<String>> p) {
        String number = one(p, "number");
        JsonObject found = null;
        for (JsonObject n : a.numbers) if (sameNumber(str(n, "number"), number)) found = n;
        if (found == null) throw new ApiError("invalid_number", number + " is not verified");
        for (JsonObject n : a.numbers) n.addProperty("default", n == found);
        a.number = str(found, "number");
        return ok();
    }

    private JsonObject verifySms(Account a, Map<String, List<String>> p) {
        String number = one(p, "number");
        String requestId = one(p, "request_id");
        if (digits(number).length() < 6) throw new ApiError("invalid_number", "invalid number " + number);
        if (requestId.isEmpty()) requestId = nextId("r");
        String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        verifications.put(requestId, a.id + "|" + number + "|" + code);
        outbox.add(obj("kind", "sms", "to", number, "text", "assistant code: " + code));
        return ok("request_id", requestId);
    }

    private JsonObject verifyCode(Account a, Map<String, List<String>> p) {
        String v = verifications.get(one(p, "request_id"));
        if (v == null || !v.startsWith(a.id + "|")) throw new ApiError("not_found", "unknown request_id");
        String[] parts = v.split("\\|");
        if (!parts[2].equals(one(p, "code"))) throw new ApiError("invalid_code", "wrong code");
        verifications.remove(one(p, "request_id"));
        boolean known = false;
        for (JsonObject n : a.numbers) known |= sameNumber(str(n, "number"), parts[1]);
        if (!known) a.numbers.add(numberObject(a, parts[1], new JsonObject()));
        if (a.number.isEmpty()) a.number = parts[1];
        pushTo(a, obj("action", "verify_number", "status", "success", "number", parts[1]));
        return ok();
    }

    private JsonObject stats(Account a, Map<String, List<String>> p) {
        long since = lng(one(p, "since"), 0);
        int calls = 0, screen = 0, hold = 0, hangup = 0, blocked = 0, spamCalls = 0, greeting = 0, vms = 0;
        for (JsonObject c : a.calls) {
            if (c.has("date") && c.get("date").getAsLong() < since) continue;
            calls++;
            String action = str(c, "server_action_type");
            String type = str(c, "type");
            if (action.equals("screener")) screen++;
            if (action.equals("hold")) hold++;
            if (action.equals("hangup")) hangup++;
            if (type.equals("blocked")) blocked++;
            if (type.equals("voicemail") || type.equals("missed")) greeting++;
            if (spam.contains(digits(str(c, "number")))) spamCalls++;
        }
        for (JsonObject v : a.voicemails) if (v.get("date").getAsLong() >= since) vms++;
        return ok("stats", obj("calls", calls, "screen", screen, "hold", hold, "hangup", hangup, "blocked", blocked,
                "spam", spamCalls, "greeting", greeting, "voicemails", vms));
    }

    private JsonObject subscriptionUpdate(Account a, Map<String, List<String>> p) {
        if (one(p, "subscription_type").isEmpty() || one(p, "subscription_token").isEmpty()) {
            throw new ApiError("invalid_subscription", "subscription_type and subscription_token are required");
        }
        a.subscription = obj("time", lng(one(p, "subscription_time"), System.currentTimeMillis()));
        for (String k : new String[]{"type", "order", "token", "number", "source"}) a.subscription.addProperty(k, one(p, "subscription_" + k));
        return ok();
    }

    private JsonObject subscriptionRemove(Account a, Map<String, List<String>> p) {
        String order = one(p, "subscription_order");
        if (a.subscription != null && !order.isEmpty() && !order.equals(str(a.subscription, "order"))) {
            throw new ApiError("not_found", "no subscription with order " + order);
        }
        a.subscription = null;
        return ok();
    }

    private JsonObject invite(Account a, Map<String, List<String>> p) {
        String number = one(p, "number");
        if (digits(number).length() < 6) throw new ApiError("invalid_number", "invalid number " + number);
        for (Account other : accounts.values()) {
            if (sameNumber(other.number, number) || sameNumber(other.uid, number)) {
                throw new ApiError("already_exists", number + " already has an account");
            }
        }
        for (JsonObject i : a.invitations) {
            if (sameNumber(str(i, "number"), number)) throw new ApiError("already_invited", number + " was already invited");
        }
        a.invitations.add(obj("number", number, "date", System.currentTimeMillis()));
        outbox.add(obj("kind", "sms", "to", number,
                "text", (a.name.isEmpty() ? a.number : a.name) + " invites you to the call assistant"));
        return ok();
    }

    // ---- call log ------------------------------------------------------------------------------

    private JsonObject calls(Account a, Map<String, List<String>> p) {
        JsonArray out = new JsonArray();
        for (JsonObject c : window(a.calls, p, "before")) out.add(c.deepCopy());
        return ok("calls", out);
    }

    /** Newest first: limit+before (older than), limit+since/after as named, or from..to. */
    private List<JsonObject> window(List<JsonObject> all, Map<String, List<String>> p, String olderKey) {
        List<JsonObject> list = new ArrayList<>(all);
        list.sort(Comparator.comparingLong((JsonObject o) -> o.has("date") ? o.get("date").getAsLong() : 0).reversed());
        long from = lng(one(p, "from"), Long.MIN_VALUE), to = lng(one(p, "to"), Long.MAX_VALUE);
        long older = lng(one(p, olderKey), Long.MAX_VALUE), since = lng(one(p, "since"), Long.MIN_VALUE);
        int limit = (int) lng(one(p, "limit"), Integer.MAX_VALUE);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list) {
            long d = o.has("date") ? o.get("date").getAsLong() : 0;
            if (d < from || d > to || d >= older || d <= since) continue;
            if (out.size() >= limit) break;
            out.add(o);
        }
        return out;
    }

    private JsonObject deleteCall(Account a, Map<String, List<String>> p) {
        String id = one(p, "call_id");
        if (!a.calls.removeIf(c -> str(c, "id").equals(id) || str(c, "call_id").equals(id))) {
            throw new ApiError("not_found", "no call " + id);
        }
        return ok();
    }

    private JsonObject addCall(Account a, Map<String, List<String>> p) {
        String address = one(p, "address");
        if (address.isEmpty()) throw new ApiError("invalid_number", "address missing");
        JsonObject c = obj("id", nextId("c"), "call_id", "", "number", address,
                "date", lng(one(p, "time"), System.currentTimeMillis()),
                "video", Boolean.parseBoolean(one(p, "video")), "type", one(p, "call_type").toLowerCase(Locale.ROOT),
                "duration", lng(one(p, "duration"), 0));
        put(c, "internal", false, "server_action_type", "");
        if (p.containsKey("name")) c.addProperty("name", one(p, "name"));
        a.calls.add(c);
        return ok();
    }

    // ---- voicemail and greeting ----------------------------------------------------------------

    private JsonObject newVoicemail(Account a, JsonObject v) {
        String id = v.has("id") ? str(v, "id") : nextId("v");
        put(v, "id", id, "account", a.id);
        fill(v, "date", System.currentTimeMillis(), "read", false, "read_date", 0, "to", a.number, "call_id", "");
        if (!v.has("url")) {
            byte[] wav = speech(v.has("text") ? str(v, "text") : "voicemail from " + str(v, "from"), false);
            files.put("voicemail/" + id + ".wav", wav);
            fileTypes.put("voicemail/" + id + ".wav", "audio/wav");
            v.addProperty("url", "/files/voicemail/" + id + ".wav");  // made absolute when listed
            fill(v, "duration", (wav.length - 44 + 15999) / 16000);
        }
        return v;
    }

    private JsonObject voicemails(Account a, Map<String, List<String>> p) {
        JsonArray out = new JsonArray();
        for (JsonObject v : window(a.voicemails, p, "after")) {
            JsonObject o = v.deepCopy();
            if (str(o, "url").startsWith("/files/")) o.addProperty("url", baseUrl() + str(o, "url"));
            o.remove("acked");
            out.add(o);
        }
        return ok("voicemails", out);
    }

    private JsonObject voicemailFlag(Account a, String id, String what) {
        for (JsonObject v : a.voicemails) {
            if (!str(v, "id").equals(id)) continue;
            if (what.equals("ack")) v.addProperty("acked", true);
            if (what.equals("read")) markRead(v);
            if (what.equals("delete")) a.voicemails.remove(v);
            return ok();
        }
        throw new ApiError("not_found", "no voicemail " + id);
    }

    private static void markRead(JsonObject v) {
        if (!v.get("read").getAsBoolean()) {
            v.addProperty("read", true);
            v.addProperty("read_date", System.currentTimeMillis());
        }
    }

    private JsonObject greeting(Account a, Map<String, List<String>> p) {
        JsonObject g = greetingFor(a, one(p, "number"));
        return g == null ? ok() : ok("greeting", obj("text", str(g, "text"), "url", str(g, "url"), "language", str(g, "language")));
    }

    private JsonObject greetingFor(Account a, String number) {
        for (Map.Entry<String, JsonObject> e : a.greetings.entrySet()) {
            if (!number.isEmpty() && sameNumber(e.getKey(), number)) return e.getValue();
        }
        return a.greetings.get("");
    }

    private JsonObject setGreeting(Account a, Map<String, List<String>> p) {
        String number = one(p, "number");
        if (!p.containsKey("text") && !p.containsKey("url")) throw new ApiError("bad_request", "text or url required");
        JsonObject g = new JsonObject();
        String code = nextId("g");
        put(g, "code", code, "text", one(p, "text"), "url", one(p, "url"),
                "language", p.containsKey("language") ? one(p, "language") : a.language,
                "date", System.currentTimeMillis());
        a.greetings.put(number, g);
        for (JsonObject n : a.numbers) {
            if (number.isEmpty() ? !a.greetings.keySet().stream().anyMatch(k -> !k.isEmpty() && sameNumber(k, str(n, "number")))
                    : sameNumber(number, str(n, "number"))) {
                n.addProperty("greeting", code);
            }
        }
        return ok("greeting", code);
    }

    /** GET /api/voicemail/greeting?number&token&gender&accountKey: the greeting's audio. */
    private Reply greetingAudio(Map<String, List<String>> p) {
        Session s = sessions.get(one(p, "token"));
        if (s == null || s.expires < System.currentTimeMillis()) return status(401);
        Account a = accounts.get(s.accountId);
        if (a == null || (p.containsKey("accountKey") && !a.id.equals(one(p, "accountKey")))) return notFound();
        JsonObject g = greetingFor(a, one(p, "number"));
        boolean male = one(p, "gender").toUpperCase(Locale.ROOT).startsWith("M");
        if (g != null && !str(g, "url").isEmpty()) {
            String url = str(g, "url");
            int i = url.indexOf("/files/");
            if (i >= 0 && files.containsKey(url.substring(i + 7))) {
                String key = url.substring(i + 7);
                return bytes(files.get(key), fileTypes.get(key));
            }
            Reply r = new Reply();
            r.code = 302;
            r.headers.put("Location", url);
            return r;
        }
        String text = g != null && !str(g, "text").isEmpty() ? str(g, "text")
                : "You have reached " + (a.name.isEmpty() ? a.number : a.name) + ". Please leave a message.";
        return bytes(speech(text, male), "audio/wav");
    }

    private Reply polly(Map<String, List<String>> p) {
        String text = one(p, "text");
        if (text.trim().isEmpty()) return status(400);
        String g = one(p, "gender").toUpperCase(Locale.ROOT);
        return bytes(speech(text, g.startsWith("M")), "audio/wav");
    }

    /**
     * Synthesises a RIFF/WAVE (PCM 16-bit mono 8 kHz) from the text: one voiced syllable per
     * letter, pitch from the voice (male lower) and the letter, short pauses between words.
     */
    static byte[] speech(String text, boolean male) {
        final int rate = 8000;
        double base = male ? 120 : 210;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        String t = text.length() > 400 ? text.substring(0, 400) : text;
        for (char ch : t.toLowerCase(Locale.ROOT).toCharArray()) {
            int n = Character.isLetterOrDigit(ch) ? rate * 70 / 1000 : rate * 90 / 1000;
            boolean voiced = Character.isLetterOrDigit(ch);
            boolean vowel = "aeiouy".indexOf(ch) >= 0;
            double f0 = base * (1 + ((ch * 7) % 13) / 40.0);
            double formant = vowel ? 700 + ((ch * 31) % 9) * 60 : 1800 + ((ch * 17) % 7) * 150;
            for (int i = 0; i < n; i++) {
                double env = voiced ? Math.sin(Math.PI * i / n) : 0;
                double x = i / (double) rate;
                double v = 0.6 * Math.sin(2 * Math.PI * f0 * x) + (vowel ? 0.3 : 0.15) * Math.sin(2 * Math.PI * formant * x);
                short sample = (short) (v * env * 12000);
                pcm.write(sample & 0xff);
                pcm.write((sample >> 8) & 0xff);
            }
        }
        byte[] data = pcm.toByteArray();
        ByteBuffer b = ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data.length).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data.length).put(data);
        return b.array();
    }

    // ---- blocked numbers -----------------------------------------------------------------------

    private JsonObject blockedList(Account a) {
        JsonArray list = new JsonArray();
        for (String n : a.blocked) list.add(n);
        return ok("numbers", list);
    }

    private JsonObject block(Account a, Map<String, List<String>> p) {
        String number = one(p, "number");
        if (number.trim().isEmpty()) throw new ApiError("invalid_number", "number missing");
        a.blocked.add(number);
        return ok();
    }

    private JsonObject unblock(Account a, Map<String, List<String>> p) {
        String number = one(p, "number");
        if (!a.blocked.removeIf(n -> sameNumber(n, number))) throw new ApiError("not_found", number + " is not blocked");
        return ok();
    }

    // ---- Twilio --------------------------------------------------------------------------------

    private JsonObject twilioToken(Account a, Map<String, List<String>> p) {
        long ttl = lng(one(p, "ttl"), 3600);
        long now = System.currentTimeMillis();
        JsonObject payload = obj("jti", nextId("tok"), "sub", a.id, "iat", now / 1000, "exp", now / 1000 + ttl);
        JsonObject grants = obj("identity", a.id, "voice", obj("incoming", true));
        if (p.containsKey("room")) grants.add("video", obj("room", one(p, "room")));
        payload.add("grants", grants);
        String head = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\",\"cty\":\"twilio-fpa;v=1\"}".getBytes(StandardCharsets.UTF_8));
        String body = b64(payload.toString().getBytes(StandardCharsets.UTF_8));
        String sig = b64(hmac(head + "." + body));
        return ok("token", head + "." + body + "." + sig, "expires", now + ttl * 1000);
    }

    private JsonObject attach(Account a, String country, Map<String, List<String>> p) {
        if (a.twilio.isEmpty()) {
            List<String> pool = forwardingPool.get(country.toUpperCase(Locale.ROOT));
            Set<String> used = new LinkedHashSet<>();
            for (Account o : accounts.values()) used.add(o.twilio);
            String number = null;
            for (String n : pool == null ? List.<String>of() : pool) if (!used.contains(n) && number == null) number = n;
            if (number == null) {
                if (pool != null && !pool.isEmpty()) throw new ApiError("not_found", "no free number for " + country);
                number = String.format(Locale.ROOT, "+1555%07d", (counter++) % 10_000_000);
            }
            a.twilio = number;
        }
        return ok("number", Boolean.parseBoolean(one(p, "single")) ? a.twilio.replaceAll("[^0-9]", "") : a.twilio);
    }

    private JsonObject findCall(Account a, String callSid) {
        for (JsonObject c : a.calls) if (str(c, "call_id").equals(callSid) && !callSid.isEmpty()) return c;
        return null;
    }

    private JsonObject callAction(Account a, String activationId, Map<String, List<String>> p) {
        String action = one(p, "action");
        if (action.isEmpty()) throw new ApiError("bad_request", "action missing");
        JsonObject rec = obj("id", activationId);
        for (Map.Entry<String, List<String>> e : p.entrySet()) rec.addProperty(e.getKey(), e.getValue().get(0));
        a.actions.add(rec);
        // The live call is the newest call of the last ten minutes that has no action yet.
        JsonObject live = null;
        long now = System.currentTimeMillis();
        for (JsonObject c : a.calls) {
            long d = c.has("date") ? c.get("date").getAsLong() : 0;
            if (now - d < 600_000 && str(c, "server_action_type").isEmpty() && (live == null || d > live.get("date").getAsLong())) live = c;
        }
        String type = action.equals("screen") ? "screener" : action;
        if (live != null && List.of("screener", "hold", "hangup").contains(type)) live.addProperty("server_action_type", type);
        JsonObject msg = obj("action", "call_action", "call_action", action, "id", activationId,
                "call_id", live == null ? "" : str(live, "call_id"), "from", live == null ? "" : str(live, "number"),
                "text", one(p, "text"), "url", one(p, "url"), "lang", one(p, "language"));
        if (type.equals("hold")) msg.addProperty("conference_id", "conf-" + activationId);
        pushTo(a, msg);
        return ok();
    }

    private JsonObject hangup(Account a, Map<String, List<String>> p) {
        String sid = one(p, "callSid");
        JsonObject c = findCall(a, sid);
        if (c == null) throw new ApiError("not_found", "no live call " + sid);
        c.addProperty("server_action_type", "hangup");
        if (Boolean.parseBoolean(one(p, "voicemail"))) c.addProperty("type", "voicemail");
        pushTo(a, obj("action", "twilio_hangup", "call_id", sid));
        return ok();
    }

    private JsonObject screen(Account a, String callSid, String conference, Map<String, List<String>> p) {
        JsonObject c = findCall(a, callSid);
        if (c == null) throw new ApiError("not_found", "no live call " + callSid);
        c.addProperty("server_action_type", "screener");
        conferences.computeIfAbsent(conference, k -> new LinkedHashSet<>()).add(callSid);
        pushTo(a, obj("action", "screener", "from", str(c, "number"), "call_id", callSid, "text", one(p, "text"),
                "lang", one(p, "lang"), "time", System.currentTimeMillis()));
        return ok();
    }

    private JsonObject conference(String name) {
        Set<String> members = conferences.get(name);
        if (members == null) throw new ApiError("not_found", "no conference " + name);
        JsonArray parts = new JsonArray();
        for (String sid : members) parts.add(obj("call_id", sid));
        return ok("conference", obj("name", name, "participants", parts));
    }

    private JsonObject toConference(Account a, String callSid, String name, Map<String, List<String>> p) {
        JsonObject c = findCall(a, callSid);
        if (c != null) c.addProperty("server_action_type", "hold");
        conferences.computeIfAbsent(name, k -> new LinkedHashSet<>()).add(callSid);
        pushTo(a, obj("action", "conference", "conference_name", name, "conference_id", name, "call_id", callSid,
                "event", "participant-join"));
        return a.twilio.isEmpty() ? ok() : ok("number", a.twilio);
    }

    private JsonObject lookup(String number) {
        String d = digits(number);
        if (d.length() < 3) throw new ApiError("invalid_number", "invalid number " + number);
        JsonObject l = obj("number", number, "nomorobo_spam", spam.contains(d) ? 1 : 0, "date", System.currentTimeMillis());
        lookups.add(l);
        return ok("lookup", l.deepCopy());
    }

    private JsonObject voicemailTest(Account a, Map<String, List<String>> p) {
        String number = one(p, "number");
        if (digits(number).length() < 6) throw new ApiError("invalid_number", "invalid number " + number);
        String test = testNumberSeed != null ? testNumberSeed
                : String.format(Locale.ROOT, "+1555%07d", Math.abs(a.id.hashCode()) % 10_000_000);
        a.tests.add(obj("number", number, "test_number", test, "date", System.currentTimeMillis()));
        return ok("test_number", test);
    }

    private JsonObject video(Account a, String what, Map<String, List<String>> p) {
        String room = one(p, "room");
        if (room.isEmpty()) throw new ApiError("bad_request", "room missing");
        JsonObject v = videoRooms.get(room);
        if (what.equals("call")) {
            videoRooms.put(room, v = obj("room", room, "caller", a.id, "from", one(p, "from"), "to", one(p, "to")));
        } else if (v == null || !(what.equals("ringing") || what.equals("answer") || what.equals("reject") || what.equals("hangup"))) {
            throw new ApiError("not_found", "no video room " + room);
        }
        put(v, "state", what, "updated", System.currentTimeMillis());
        return ok();
    }

    private JsonObject sendHost(Account a, Map<String, List<String>> p) {
        JsonObject host = null;
        for (JsonObject d : a.devices.values()) if (d.has("host") && d.get("host").getAsBoolean() && d.has("registration")) host = d;
        if (host == null) throw new ApiError("device_not_found", "no host device with push registration");
        JsonParser.parseString(one(p, "message")).getAsJsonObject();
        outbox.add(obj("kind", "push", "to", str(host, "registration"), "device", str(host, "id"), "key", one(p, "key"),
                "message", one(p, "message")));
        return ok();
    }

    private void pushTo(Account a, JsonObject message) {
        for (JsonObject d : a.devices.values()) {
            if (d.has("registration")) outbox.add(obj("kind", "push", "to", str(d, "registration"), "device", str(d, "id"), "message", message.toString()));
        }
    }

    // ---- Stripe, Spotify, OAuth pages ----------------------------------------------------------

    private JsonObject stripePlans(Map<String, List<String>> p) {
        JsonArray out = new JsonArray();
        for (String id : p.getOrDefault("id", List.of())) if (plans.containsKey(id)) out.add(plans.get(id).deepCopy());
        return ok("plans", out);
    }

    private JsonObject stripeSession(Account a, Map<String, List<String>> p) {
        String plan = one(p, "plan");
        if (!plans.containsKey(plan)) throw new ApiError("not_found", "no plan " + plan);
        String id = (Boolean.parseBoolean(one(p, "test")) ? "cs_test_" : "cs_live_") + randomHex(12);
        stripeSessions.put(id, obj("id", id, "plan", plan, "account", a.id, "created", System.currentTimeMillis()));
        return ok("session", id);
    }

    private JsonArray page(List<JsonObject> list, Map<String, List<String>> p) {
        int limit = (int) lng(one(p, "limit"), 20), pageNo = (int) lng(one(p, "page"), 0);
        JsonArray out = new JsonArray();
        for (int i = pageNo * limit; i < list.size() && i < (pageNo + 1) * limit; i++) out.add(list.get(i).deepCopy());
        return out;
    }

    private JsonObject spotifyHistory(Account a, Map<String, List<String>> p) {
        List<JsonObject> list = new ArrayList<>();
        for (String id : a.history) if (tracks.containsKey(id)) list.add(tracks.get(id));
        return ok("history", page(list, p));
    }

    private JsonObject spotifySearch(Map<String, List<String>> p) {
        String query = one(p, "query").toLowerCase(Locale.ROOT);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : tracks.values()) if (t.toString().toLowerCase(Locale.ROOT).contains(query)) list.add(t);
        return ok("search", page(list, p));
    }

    private JsonObject spotifyArtist(Map<String, List<String>> p) {
        JsonObject artist = artists.get(one(p, "id"));
        if (artist == null) throw new ApiError("not_found", "no artist " + one(p, "id"));
        return ok("artist", artist.deepCopy());
    }

    /** WebView sign-in pages: set the cookie the app reads, then land on a "?code=" page. */
    private Reply oauth(String path, Map<String, List<String>> p) {
        Reply r = new Reply();
        if (path.endsWith("/done")) {
            r.type = "text/html; charset=utf-8";
            r.body = "<html><body>Signed in.</body></html>".getBytes(StandardCharsets.UTF_8);
            return r;
        }
        String code = randomHex(8);
        if (path.equals("/api/spotify/auth")) {
            Session s = sessions.get(one(p, "token"));
            if (s == null) throw new ApiError("token_not_found", "unknown token");
            r.headers.put("Set-Cookie", "access_token=spotify-" + randomHex(16) + "; Path=/");
        } else {
            String provider = path.substring(1, path.indexOf("_oauth2"));
            r.headers.put("Set-Cookie", "access_token=" + ID_TOKEN_PREFIX + provider + "-" + code + "; Path=/");
        }
        r.code = 302;
        r.headers.put("Location", baseUrl() + path + "/done?code=" + code);
        return r;
    }

    // ---- helpers -------------------------------------------------------------------------------

    private Account newAccount(String uid) {
        Account a = new Account();
        a.id = nextId("acc");
        a.uid = uid;
        a.created = System.currentTimeMillis();
        if (uid.matches("\\+?[0-9 ()-]{6,}")) a.number = uid;
        accounts.put(a.id, a);
        return a;
    }

    private Session newSession(String token, Account a, long expires) {
        Session s = new Session();
        s.accountId = a.id;
        s.expires = expires;
        sessions.put(token, s);
        return s;
    }

    private Account accountByUid(String uid) {
        for (Account a : accounts.values()) if (a.uid.equals(uid)) return a;
        return null;
    }

    private JsonObject numberObject(Account a, String number, JsonObject given) {
        JsonObject g = greetingFor(a, number);
        return fill(put(given.deepCopy(), "number", number), "id", nextId("n"), "date", System.currentTimeMillis(), "title", "",
                "language", a.language, "greeting", g == null ? "" : str(g, "code"), "default", a.numbers.isEmpty(),
                "caller_id", true, "voip", false, "auto_update", false, "credit_update", 0);
    }

    private JsonArray numbersArray(Account a) {
        List<JsonObject> list = new ArrayList<>(a.numbers);
        list.sort(Comparator.comparing((JsonObject n) -> !n.get("voip").getAsBoolean()));
        JsonArray out = new JsonArray();
        for (JsonObject n : list) out.add(n.deepCopy());
        return out;
    }

    private static JsonObject plan(String id, String description, long amount, String trial) {
        return obj("id", id, "description", description, "amount", amount, "currency", "usd", "trial_period_days", trial);
    }

    private String nextId(String prefix) {
        return prefix + (++counter);
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private byte[] hmac(String data) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(secret, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** Sets key/value pairs: JsonElement, Number, Boolean or String (null = JSON null). */
    private static JsonObject put(JsonObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            String k = (String) kv[i];
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else o.addProperty(k, v == null ? null : v.toString());
        }
        return o;
    }

    /** Like put, for the keys the object does not have yet. */
    private static JsonObject fill(JsonObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) if (!o.has((String) kv[i])) put(o, kv[i], kv[i + 1]);
        return o;
    }

    private static JsonObject obj(Object... kv) {
        return put(new JsonObject(), kv);
    }

    private static JsonObject ok(Object... kv) {
        return put(obj("status", "OK"), kv);
    }

    private static JsonObject error(String code, String message) {
        return obj("status", "error", "error_code", code, "error", message);
    }

    private static Reply json(JsonObject o) {
        Reply r = new Reply();
        r.body = o.toString().getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static Reply bytes(byte[] b, String type) {
        Reply r = new Reply();
        r.body = b;
        r.type = type == null ? "application/octet-stream" : type;
        return r;
    }

    private static Reply status(int code) {
        Reply r = new Reply();
        r.code = code;
        return r;
    }

    private static Reply notFound() {
        Reply r = json(error("not_found", "no such endpoint"));
        r.code = 404;
        return r;
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    /** Same number when the digits match, or one ends with the other's last 9+ digits. */
    private static boolean sameNumber(String x, String y) {
        String a = digits(x), b = digits(y);
        if (a.isEmpty() || b.isEmpty()) return x != null && x.equals(y);
        return a.equals(b) || (Math.min(a.length(), b.length()) >= 9 && (a.endsWith(b) || b.endsWith(a)));
    }

    private static JsonArray arr(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e instanceof JsonNull ? "" : e instanceof JsonPrimitive ? e.getAsString() : e.toString();
    }

    private static String one(Map<String, List<String>> p, String key) {
        List<String> v = p.get(key);
        return v == null || v.isEmpty() ? "" : v.get(0);
    }

    private static long lng(String s, long def) {
        try {
            return s.isEmpty() ? def : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static Map<String, List<String>> parseForm(String s) {
        Map<String, List<String>> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.computeIfAbsent(decode(k), x -> new ArrayList<>()).add(decode(v));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (in) {
            return in.readAllBytes();
        }
    }

    /** Arguments: port (0 = any free port) and optionally a seed JSON file. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java backend.BackendServer <port> [seed.json]");
            System.exit(2);
        }
        String seed = args.length > 1 ? new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8) : null;
        BackendServer server = start(Integer.parseInt(args[0]), seed);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("backend stand-in listening on " + server.baseUrl());
        Thread.currentThread().join();
    }
}
