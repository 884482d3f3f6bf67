/*
 * Stand-in for the sales-ordering app's backend, the sales REST API, for local runs and tests.
 *
 * The real backend can't be had, so this small HTTP server (JDK com.sun.net.httpserver + Gson)
 * answers the endpoints the app calls, on 127.0.0.1 only, under http://127.0.0.1:PORT/api/ (the
 * app joins that base URL with relative paths such as "Account/v2/login"). Every JSON answer is
 * the envelope the app parses: {success, message, developerMessage, responseBody}.
 *
 * It works from a seed file (stubs/salesapi/seed.json) and does the real work: it checks
 * passwords and issues access tokens; every call other than login and SMS verification needs a
 * valid token in the Authorization header (raw or "Bearer ..."), otherwise HTTP 401; SMS
 * two-factor users get a challenge and the code is printed to stdout (and kept for
 * lastSmsCode); it changes passwords, pages the paged datasets, filters by lastSyncDate (epoch
 * seconds, compared with each seed record's "modified"), reports a newer app version when the
 * seed says so, and keeps what the app sends (orders, pre-validations, payments, contact
 * messages, uploads, print-job updates, locations, likes) in memory so later calls return it.
 *
 * Run alone:  java -cp <classes>:<gson jar> salesapi.SalesApiServer 8080 [seed.json]
 * In tests:   SalesApiServer s = SalesApiServer.start(0, seed); ... s.baseUrl() ... s.stop();
 *
 * Classes: SalesApiServer (HTTP, routing, accounts), SalesCatalogue (sync datasets),
 * SalesDocuments (orders, invoices, payments, print jobs, uploads, contact, locations),
 * Render (PDF, PNG, receipts, multipart).
 */
package salesapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongSupplier;

public final class SalesApiServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final String SESSION_ENDED = "Your session has ended. Please log in again.";

    /** Seed tables and the field that keys each record. */
    private static final String[][] TABLES = {
        {"users", "id"}, {"customers", "id"}, {"brands", "code"}, {"categories", "id"}, {"items", "id"},
        {"crossReferences", "id"}, {"depositReferences", "id"}, {"campaigns", "id"},
        {"preorderCampaigns", "no"}, {"translations", "keyName"}, {"lastPrices", "id"}, {"orders", "id"},
        {"invoices", "id"}, {"payments", "id"}, {"printJobs", "id"},
    };
    /** User fields the app reads as "me" (models/User); the others stay on the server. */
    private static final String[] ME_FIELDS = {
        "id", "name", "email", "username", "code", "type", "isActive", "isMultiUserAccount", "isPriceAllowed",
        "isFirstLogin", "showBalance", "salesAreaCodes",
    };

    interface Handler {
        Reply handle(Req r) throws Exception;
    }

    private record Route(String method, String[] parts, boolean auth, Handler handler) {
    }

    record Reply(int status, String contentType, byte[] data) {
    }

    static final class BadRequest extends Exception {
        private static final long serialVersionUID = 1L;

        BadRequest(String message) {
            super(message);
        }
    }

    private static final class Session {
        String userId;
        String language;
        long expiresAt;
    }

    private static final class Challenge {
        String code;
        long expiresAt;
        int attempts;
    }

    /** One request as the handlers see it. */
    static final class Req {
        String method;
        String path;
        Map<String, String> params = new HashMap<>();
        Map<String, String> query = new HashMap<>();
        Headers headers;
        byte[] body;
        JsonObject user;
        String language;
        private JsonObject json;

        String param(String name) {
            return params.get(name);
        }

        String query(String name, String fallback) {
            String v = query.get(name.toLowerCase(Locale.ROOT));
            return v == null ? fallback : v;
        }

        long longQuery(String name, long fallback) throws BadRequest {
            String v = query(name, "").trim();
            if (v.isEmpty() || v.equals("null")) {
                return fallback;
            }
            try {
                return new BigDecimal(v).longValue();
            } catch (NumberFormatException e) {
                throw new BadRequest("Query parameter " + name + " must be a number.");
            }
        }

        /** The JSON body; an empty body counts as {}. */
        JsonObject json() throws BadRequest {
            if (json == null) {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                if (text.isEmpty() || text.equals("null")) {
                    json = new JsonObject();
                } else {
                    try {
                        JsonElement e = JsonParser.parseString(text);
                        if (!e.isJsonObject()) {
                            throw new BadRequest("The request body must be a JSON object.");
                        }
                        json = e.getAsJsonObject();
                    } catch (JsonParseException e) {
                        throw new BadRequest("The request body is not valid JSON.");
                    }
                }
            }
            return json;
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final List<Route> routes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();
    private volatile boolean verbose;
    private volatile LongSupplier clock = () -> System.currentTimeMillis() / 1000;

    final JsonObject seed;
    final Map<String, Map<String, JsonObject>> tables = new LinkedHashMap<>();
    final Map<String, List<JsonObject>> received = new LinkedHashMap<>();
    final JsonObject appSettings;
    final JsonObject company;
    JsonObject appVersion;
    final int maxPageSize;
    final long tokenLifetime;
    final long smsCodeLifetime;
    long salesPricesWipedAt;

    private SalesApiServer(JsonObject seed, int port) throws IOException {
        this.seed = seed;
        for (String[] t : TABLES) {
            Map<String, JsonObject> table = new LinkedHashMap<>();
            JsonArray rows = seed.has(t[0]) ? seed.getAsJsonArray(t[0]) : new JsonArray();
            for (JsonElement e : rows) {
                JsonObject row = e.getAsJsonObject().deepCopy();
                if (!row.has("modified")) {
                    row.addProperty("modified", 1);
                }
                table.put(str(row, t[1]), row);
            }
            tables.put(t[0], table);
        }
        JsonObject server = obj(seed, "server");
        appSettings = obj(seed, "appSettings");
        company = obj(seed, "company");
        appVersion = obj(seed, "appVersion");
        maxPageSize = intOf(server, "maxPageSize", 0);
        tokenLifetime = intOf(server, "tokenLifetimeSeconds", 12 * 3600);
        smsCodeLifetime = intOf(server, "smsCodeLifetimeSeconds", 180);
        salesPricesWipedAt = longOf(seed, "salesPricesWipedAt", 0);

        registerAccountRoutes();
        new SalesCatalogue(this).register();
        new SalesDocuments(this).register();

        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "salesapi");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
    }

    // ---------------------------------------------------------------- public API

    /** Starts the server on 127.0.0.1; port 0 picks a free port. */
    public static SalesApiServer start(int port, Path seedFile) {
        try {
            JsonObject seed = JsonParser.parseString(Files.readString(seedFile, StandardCharsets.UTF_8)).getAsJsonObject();
            return new SalesApiServer(seed, port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Base URL the app joins relative paths to, e.g. http://127.0.0.1:8080/api/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/api/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Logs every request to stdout (on when run through main). */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /** The last SMS code sent to this user (case-insensitive user name), or null. */
    public synchronized String lastSmsCode(String userName) {
        return smsCodes.get(userName.toLowerCase(Locale.ROOT));
    }

    /** Sets the newest and the oldest still accepted app version (older versions get a forced update). */
    public synchronized void setAppVersion(String latest, String minimum) {
        appVersion.addProperty("latest", latest);
        appVersion.addProperty("minimum", minimum);
    }

    /** Ends the sessions of one user (or of everyone with null); later calls with their token get 401. */
    public synchronized int revokeTokens(String userName) {
        JsonObject user = userName == null ? null : userByName(userName);
        int before = sessions.size();
        sessions.values().removeIf(s -> user == null || s.userId.equals(str(user, "id")));
        return before - sessions.size();
    }

    /** A copy of one record of a seed table (e.g. "items", "1001"), or null. */
    public synchronized JsonObject record(String table, String key) {
        JsonObject row = table(table).get(key);
        return row == null ? null : row.deepCopy();
    }

    /** Adds or replaces a record of a seed table and stamps it modified now (for incremental syncs). */
    public synchronized void upsert(String table, JsonObject record) {
        String keyField = null;
        for (String[] t : TABLES) {
            if (t[0].equals(table)) {
                keyField = t[1];
            }
        }
        if (keyField == null) {
            throw new IllegalArgumentException("Unknown table " + table);
        }
        JsonObject row = record.deepCopy();
        row.addProperty("modified", now());
        table(table).put(str(row, keyField), row);
    }

    /**
     * Copies of what the app sent, by kind: orders, preValidations, payments, contacts, uploads,
     * printJobUpdates, locations, likes, mails.
     */
    public synchronized List<JsonObject> received(String kind) {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject o : received.getOrDefault(kind, List.of())) {
            copy.add(o.deepCopy());
        }
        return copy;
    }

    /** Replaces the server clock (epoch seconds), e.g. to line it up with a test's device clock. */
    public void setClock(LongSupplier epochSeconds) {
        this.clock = epochSeconds;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path seedFile = Paths.get(args.length > 1 ? args[1] : "stubs/salesapi/seed.json");
        SalesApiServer server = start(port, seedFile);
        server.setVerbose(true);
        System.out.println("Sales API stand-in listening on " + server.baseUrl() + " (seed " + seedFile + ")");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- plumbing

    void route(String method, String pattern, boolean auth, Handler handler) {
        routes.add(new Route(method, pattern.split("/"), auth, handler));
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = dispatch(ex);
        } catch (BadRequest e) {
            reply = error(400, e.getMessage(), "Bad request");
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(500, "The server could not process the request.", e.toString());
        }
        if (verbose) {
            System.out.println("[salesapi] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status());
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType());
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        byte[] data = reply.data();
        ex.sendResponseHeaders(reply.status(), data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private Reply dispatch(HttpExchange ex) throws Exception {
        String rawPath = ex.getRequestURI().getRawPath();
        if (!rawPath.startsWith("/api/")) {
            return error(404, "Not found.", "Paths start with /api/");
        }
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        r.headers = ex.getRequestHeaders();
        r.body = ex.getRequestBody().readAllBytes();
        List<String> segments = new ArrayList<>();
        for (String s : rawPath.substring(5).split("/")) {
            if (!s.isEmpty()) {
                segments.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
            }
        }
        r.path = String.join("/", segments);
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                r.query.put(k.toLowerCase(Locale.ROOT), v);
            }
        }
        boolean pathKnown = false;
        for (Route route : routes) {
            Map<String, String> params = match(route.parts(), segments);
            if (params == null) {
                continue;
            }
            pathKnown = true;
            if (!route.method().equals(r.method)) {
                continue;
            }
            r.params = params;
            synchronized (this) {
                if (route.auth()) {
                    Reply denied = authenticate(r);
                    if (denied != null) {
                        return denied;
                    }
                }
                return route.handler().handle(r);
            }
        }
        return pathKnown ? error(405, "Method not allowed.", r.method + " is not served on " + r.path)
            : error(404, "Not found.", "No endpoint " + r.path);
    }

    private static Map<String, String> match(String[] parts, List<String> segments) {
        if (parts.length != segments.size()) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].startsWith("{")) {
                params.put(parts[i].substring(1, parts[i].length() - 1), segments.get(i));
            } else if (!parts[i].equalsIgnoreCase(segments.get(i))) {
                return null;
            }
        }
        return params;
    }

    private Reply authenticate(Req r) {
        String header = r.headers.getFirst("Authorization");
        if (header == null || header.isBlank()) {
            return error(401, SESSION_ENDED, "Missing Authorization header");
        }
        String token = header.trim();
        if (token.regionMatches(true, 0, "Bearer ", 0, 7)) {
            token = token.substring(7).trim();
        }
        Session session = sessions.get(token);
        if (session == null || session.expiresAt < now()) {
            sessions.remove(token);
            return error(401, SESSION_ENDED, session == null ? "Unknown access token" : "Access token expired");
        }
        JsonObject user = table("users").get(session.userId);
        if (user == null || !bool(user, "isActive", true)) {
            return error(401, SESSION_ENDED, "User is no longer active");
        }
        r.user = user;
        r.language = session.language;
        return null;
    }

    // ---------------------------------------------------------------- replies and JSON helpers

    static JsonObject envelope(boolean success, String message, String developerMessage, JsonElement body) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.addProperty("message", message == null ? "" : message);
        o.addProperty("developerMessage", developerMessage == null ? "" : developerMessage);
        o.add("responseBody", body == null ? JsonNull.INSTANCE : body);
        return o;
    }

    static Reply json(int status, JsonObject o) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    static Reply ok(String message, JsonElement body) {
        return json(200, envelope(true, message, "", body));
    }

    /** A refusal the app shows as the server's message (HTTP 200, success false). */
    static Reply fail(String message) {
        return json(200, envelope(false, message, message, null));
    }

    static Reply error(int status, String message, String developerMessage) {
        return json(status, envelope(false, message, developerMessage, null));
    }

    static Reply bytes(String contentType, byte[] data) {
        return new Reply(200, contentType, data);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static boolean bool(JsonObject o, String key, boolean fallback) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) {
            return fallback;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isBoolean() ? p.getAsBoolean() : p.isNumber() ? p.getAsInt() != 0 : Boolean.parseBoolean(p.getAsString());
    }

    static int intOf(JsonObject o, String key, int fallback) {
        BigDecimal d = decimal(o, key, null);
        return d == null ? fallback : d.intValue();
    }

    static long longOf(JsonObject o, String key, long fallback) {
        BigDecimal d = decimal(o, key, null);
        return d == null ? fallback : d.longValue();
    }

    static BigDecimal decimal(JsonObject o, String key, BigDecimal fallback) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return new BigDecimal(e.getAsString().trim());
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    // ---------------------------------------------------------------- shared state helpers

    long now() {
        return clock.getAsLong();
    }

    String nowStamp() {
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(now()), ZoneId.systemDefault()).format(STAMP);
    }

    Map<String, JsonObject> table(String name) {
        Map<String, JsonObject> t = tables.get(name);
        if (t == null) {
            throw new IllegalArgumentException("Unknown table " + name);
        }
        return t;
    }

    void keep(String kind, JsonObject what) {
        received.computeIfAbsent(kind, k -> new ArrayList<>()).add(what);
    }

    /** Next number of a counter, starting after the highest number already used with that prefix. */
    int next(String counter, String prefix, String table) {
        int n = counters.computeIfAbsent(counter, k -> {
            int max = 0;
            for (String key : table == null ? List.<String>of() : table(table).keySet()) {
                if (key.startsWith(prefix)) {
                    try {
                        max = Math.max(max, Integer.parseInt(key.substring(prefix.length()).replaceAll("\\D", "")));
                    } catch (NumberFormatException ignored) {
                        // keys without a number don't count
                    }
                }
            }
            return max;
        }) + 1;
        counters.put(counter, n);
        return n;
    }

    /** Relative visual paths from the seed become absolute URLs on this server. */
    String absolute(String url) {
        if (url == null || url.isEmpty() || url.contains("://")) {
            return url;
        }
        return baseUrl() + (url.startsWith("/") ? url.substring(1) : url);
    }

    JsonObject userByName(String userName) {
        for (JsonObject u : table("users").values()) {
            if (str(u, "username").equalsIgnoreCase(userName.trim())) {
                return u;
            }
        }
        return null;
    }

    static boolean isSalesPerson(JsonObject user) {
        return intOf(user, "type", 1) == 1;
    }

    /** The customer if this user may see it: sales persons see all, customer users their own. */
    JsonObject customerFor(JsonObject user, String customerId) {
        JsonObject c = table("customers").get(customerId);
        if (c == null || (!isSalesPerson(user) && !customerId.equals(str(user, "code")))) {
            return null;
        }
        return c;
    }

    // ---------------------------------------------------------------- accounts

    private void registerAccountRoutes() {
        route("POST", "Account/v2/login", false, this::login);
        route("PUT", "Account/verifyTwoFactorAuthToken", false, this::verifyTwoFactor);
        route("PUT", "Account/generateNewAuthCode", false, this::newAuthCode);
        route("POST", "Account/changepassword", true, this::changePassword);
        route("GET", "Account/multiUsers", true, r -> ok("", arr(r.user, "usersWithoutAccount").deepCopy()));
    }

    private Reply login(Req r) throws BadRequest {
        JsonObject b = r.json();
        String userName = str(b, "username").trim();
        String password = str(b, "password");
        if (userName.isEmpty() || password.isEmpty()) {
            return fail("Please enter your user name and password.");
        }
        JsonObject user = userByName(userName);
        if (user == null || !str(user, "password").equals(password)) {
            return fail("The user name or password is incorrect.");
        }
        if (!bool(user, "isActive", true)) {
            return fail("This account is disabled. Please contact your administrator.");
        }
        if (str(b, "appCode").isBlank()) {
            return fail("Please choose a branch.");
        }
        JsonObject body = new JsonObject();
        JsonObject update = availableUpdate(str(b, "version"));
        if (update != null) {
            body.add("availableUpdate", update);
        }
        if (str(user, "twoFactor").equalsIgnoreCase("sms")) {
            body.add("twoFactorChallenge", sendSmsCode(user));
            return ok("A verification code has been sent.", body);
        }
        body.add("loginInfo", loginInfo(user, str(b, "language")));
        return ok("Login successful.", body);
    }

    private JsonObject availableUpdate(String version) {
        String latest = str(appVersion, "latest");
        if (version.isBlank() || latest.isBlank() || compareVersions(version, latest) >= 0) {
            return null;
        }
        String minimum = str(appVersion, "minimum");
        JsonObject u = new JsonObject();
        u.addProperty("title", str(appVersion, "title").replace("{latest}", latest));
        u.addProperty("description", str(appVersion, "description").replace("{latest}", latest));
        u.addProperty("mandatory", !minimum.isBlank() && compareVersions(version, minimum) < 0);
        u.addProperty("url", absolute(str(appVersion, "url").replace("{latest}", latest)));
        u.addProperty("version", latest);
        return u;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? leadingNumber(x[i]) : 0, q = i < y.length ? leadingNumber(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int leadingNumber(String s) {
        String digits = s.replaceAll("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private JsonObject loginInfo(JsonObject user, String language) {
        byte[] raw = new byte[24];
        random.nextBytes(raw);
        StringBuilder token = new StringBuilder();
        for (byte x : raw) {
            token.append(String.format("%02x", x));
        }
        Session s = new Session();
        s.userId = str(user, "id");
        s.language = language.isBlank() ? "DEU" : language.toUpperCase(Locale.ROOT);
        s.expiresAt = now() + tokenLifetime;
        sessions.put(token.toString(), s);

        JsonObject settings = appSettings.deepCopy();
        for (Map.Entry<String, JsonElement> e : obj(user, "appSettings").entrySet()) {
            settings.add(e.getKey(), e.getValue().deepCopy());
        }
        JsonObject me = new JsonObject();
        for (String f : ME_FIELDS) {
            if (user.has(f)) {
                me.add(f, user.get(f).deepCopy());
            }
        }
        JsonObject info = new JsonObject();
        info.addProperty("accessToken", token.toString());
        info.add("appSettings", settings);
        info.add("me", me);
        return info;
    }

    /** Issues a new SMS code for the user, prints the text it would send and returns the challenge. */
    private JsonObject sendSmsCode(JsonObject user) {
        Challenge c = new Challenge();
        c.code = String.format("%06d", random.nextInt(1_000_000));
        c.expiresAt = now() + smsCodeLifetime;
        challenges.put(str(user, "id"), c);
        smsCodes.put(str(user, "username").toLowerCase(Locale.ROOT), c.code);
        String phone = str(user, "phone");
        System.out.println("[salesapi] SMS to " + phone + " for " + str(user, "username")
            + ": Your verification code: " + c.code);
        String masked = phone.length() > 4 ? "*".repeat(phone.length() - 4) + phone.substring(phone.length() - 4) : phone;
        JsonObject challenge = new JsonObject();
        challenge.addProperty("userId", str(user, "id"));
        challenge.addProperty("message", "We have sent a verification code by SMS to " + masked + ".");
        challenge.addProperty("expiresAt", c.expiresAt);
        return challenge;
    }

    private Reply verifyTwoFactor(Req r) throws BadRequest {
        JsonObject b = r.json();
        String userId = str(b, "userId");
        JsonObject user = table("users").get(userId);
        Challenge c = challenges.get(userId);
        if (user == null || c == null) {
            return fail("There is no verification pending for this user. Please log in again.");
        }
        if (now() > c.expiresAt) {
            return fail("The verification code has expired. Please request a new code.");
        }
        if (!c.code.equals(str(b, "authenticationCode").trim())) {
            if (++c.attempts >= 5) {
                challenges.remove(userId);
                return fail("Too many wrong codes. Please log in again.");
            }
            return fail("The verification code is not correct.");
        }
        challenges.remove(userId);
        JsonObject body = new JsonObject();
        body.add("loginInfo", loginInfo(user, str(b, "language")));
        return ok("Your account has been verified.", body);
    }

    private Reply newAuthCode(Req r) throws BadRequest {
        String userId = str(r.json(), "userId");
        JsonObject user = table("users").get(userId);
        if (user == null || !challenges.containsKey(userId)) {
            return fail("There is no verification pending for this user. Please log in again.");
        }
        JsonObject body = new JsonObject();
        body.add("twoFactorChallenge", sendSmsCode(user));
        return ok("A new verification code has been sent.", body);
    }

    private Reply changePassword(Req r) throws BadRequest {
        JsonObject b = r.json();
        String oldPassword = str(b, "oldPassword"), newPassword = str(b, "newPassword");
        if (!str(r.user, "password").equals(oldPassword)) {
            return fail("The current password is not correct.");
        }
        if (newPassword.trim().length() < 4) {
            return fail("The new password must have at least 4 characters.");
        }
        if (newPassword.equals(oldPassword)) {
            return fail("The new password must differ from the current one.");
        }
        r.user.addProperty("password", newPassword);
        r.user.addProperty("isFirstLogin", false);
        r.user.addProperty("modified", now());
        return ok("Your password has been changed.", new JsonObject());
    }
}
