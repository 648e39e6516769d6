/*
 * Stand-in for the app's backend, which can't be had here: a small working HTTP server on
 * 127.0.0.1 that keeps what the clients post (users, sessions and tokens, skins and their PNGs,
 * likes, comments, follows, blocks, reports, feedback, AI generations, short URLs) in memory and
 * answers from it, in the JSON shapes that UserSession and NetworkManager parse. A Google id token or a
 * Facebook user id and token logs in to the account made for it the first time (agreement required).
 *
 * Every outside URL of the clients is reached here as /<host>/<path> (see UserSession.backendUrl and
 * the "backend.url" setting): api.* (the community API), mcskins.* (config, featured files, uploader
 * credentials, fallback upload), searchapi.* (skin search), is.gd (URL shortener), adservice.google.com
 * (EEA check), safebrowsing.googleapis.com (link check), firebaseremoteconfig.googleapis.com (the Remote
 * Config values, read at start from stubs/server/remote-config.json), and a plain file store for every other host
 * (s3.amazonaws.com, where the AWS stand-ins put uploads, and skins.minecraft.net, the game's
 * skin-by-name server). Not a rebuild of the real service.
 *
 * Start it alone: mvn -B -ntp test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=backend.BackendServer -Dbackend.port=8080
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class BackendServer {

    static final int PAGE = 20;

    final HttpServer http;
    final String base;
    /** The same server over TLS, for the files that the app fetches over https only (AI skins). */
    final HttpsServer https;
    final String secureBase;

    // What the clients posted
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final Map<String, String> accessTokens = new HashMap<>();
    final Map<String, String> refreshTokens = new HashMap<>();
    /** The Facebook access tokens that accounts signed in with, and whose they are. */
    final Map<String, String> facebookTokens = new HashMap<>();
    final Map<String, JsonObject> skins = new LinkedHashMap<>();
    final Map<String, Set<String>> likes = new HashMap<>();
    final Map<String, List<JsonObject>> comments = new HashMap<>();
    final Set<String> follows = new HashSet<>();
    final Set<String> blocks = new HashSet<>();
    final List<JsonObject> reports = new ArrayList<>();
    final List<JsonObject> feedbacks = new ArrayList<>();
    final List<JsonObject> events = new ArrayList<>();
    final Map<String, JsonObject> generations = new LinkedHashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, String> shortUrls = new HashMap<>();
    final Map<String, JsonObject> configs = new HashMap<>();
    /** The Firebase Remote Config values that the app fetches at start. */
    final JsonObject remoteConfig;
    int nextId = 1;

    public BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
        https.createContext("/", this::handle);
        secureBase = "https://127.0.0.1:" + https.getAddress().getPort();
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
        JsonObject importUrl = new JsonObject();
        importUrl.addProperty("url", base + "/skins.minecraft.net/MinecraftSkins/[USERNAME].png");
        JsonObject app = new JsonObject();
        app.add("import", importUrl);
        configs.put("pelnedex", app);
        JsonObject hashes = new JsonObject();
        hashes.add("hashes", new JsonArray());
        JsonObject amz = new JsonObject();
        amz.add("blockedskins", hashes);
        configs.put("skinseedamz", amz);
        JsonObject sources = new JsonObject();
        sources.addProperty("skinsrc", "[]");
        configs.put("", sources);
        File values = new File("stubs/server/remote-config.json");
        remoteConfig = values.exists() ? JsonParser.parseString(new String(java.nio.file.Files.readAllBytes(values.toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
    }

    public BackendServer start() {
        http.start();
        https.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    public String url() {
        return base;
    }

    /** Starts one server for this JVM on a free port, unless "backend.url" is set already. */
    public static synchronized String startForJvm() throws IOException {
        if (System.getProperty("backend.url") == null) {
            System.setProperty("backend.url", new BackendServer(0).start().url());
        }
        return System.getProperty("backend.url");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", 8080);
        BackendServer server = new BackendServer(port).start();
        System.out.println("Backend stand-in at " + server.url() + " (start the app with -Dbackend.url=" + server.url() + ")");
    }

    /**
     * A certificate for 127.0.0.1 made by the JDK's keytool at start. This JVM's HTTPS clients are
     * set to trust it (and only it), so the app's https downloads reach the stand-in.
     */
    static SSLContext selfSigned() throws IOException {
        try {
            File store = File.createTempFile("stand-in", ".p12");
            store.delete();
            store.deleteOnExit();
            char[] pass = "stand-in".toCharArray();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", "stand-in", "-keypass", "stand-in").redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, pass);
            }
            KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            km.init(keys, pass);
            TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tm.init(keys);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            return tls;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    // ---- HTTP plumbing ----

    static class Req {
        String method, host, path, query, userId;
        Map<String, String> params = new HashMap<>();
        JsonObject body = new JsonObject();
        byte[] raw;
        HttpExchange ex;

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }
    }

    static class Resp {
        int status = 200;
        String type = "application/json";
        byte[] bytes;
        String location;
    }

    void handle(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            Req req = new Req();
            req.ex = ex;
            req.method = ex.getRequestMethod();
            String full = ex.getRequestURI().getRawPath();
            String[] parts = full.substring(1).split("/", 2);
            req.host = parts[0];
            req.path = "/" + (parts.length > 1 ? parts[1] : "");
            req.query = ex.getRequestURI().getRawQuery();
            if (req.query != null) {
                for (String kv : req.query.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) req.params.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
                }
            }
            req.raw = ex.getRequestBody().readAllBytes();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (req.raw.length > 0 && ct != null && ct.contains("json")) {
                JsonElement e = JsonParser.parseString(new String(req.raw, StandardCharsets.UTF_8));
                if (e.isJsonObject()) req.body = e.getAsJsonObject();
            }
            synchronized (this) {
                resp = route(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            resp = json(500, error("Server error: " + e));
        }
        if (resp.location != null) ex.getResponseHeaders().add("Location", resp.location);
        ex.getResponseHeaders().add("Content-Type", resp.type);
        ex.sendResponseHeaders(resp.status, resp.bytes.length == 0 ? -1 : resp.bytes.length);
        ex.getResponseBody().write(resp.bytes);
        ex.close();
    }

    static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static Resp json(int status, JsonObject o) {
        Resp r = new Resp();
        r.status = status;
        r.bytes = o.toString().getBytes(StandardCharsets.UTF_8);
        return r;
    }

    static Resp raw(int status, String type, byte[] bytes) {
        Resp r = new Resp();
        r.status = status;
        r.type = type;
        r.bytes = bytes;
        return r;
    }

    static JsonObject error(String message) {
        JsonObject err = new JsonObject();
        err.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.add("error", err);
        return o;
    }

    /** Errors reach the client as HTTP 200 with success false: that is the body it shows. */
    static Resp fail(String message) {
        return json(200, error(message));
    }

    static Resp ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        if (data != null) o.add("data", data);
        return json(200, o);
    }

    /** One page of a list: offset cursor, omitted on the last page. */
    static Resp page(List<JsonObject> all, Req req) {
        int start = 0;
        String c = req.params.getOrDefault("front_cursor", req.params.get("start"));
        if (c != null && c.matches("\\d+")) start = Integer.parseInt(c);
        int limit = req.params.containsKey("limit") ? Integer.parseInt(req.params.get("limit")) : PAGE;
        JsonArray data = new JsonArray();
        for (int i = start; i < Math.min(all.size(), start + limit); i++) data.add(all.get(i));
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.add("data", data);
        if (start + limit < all.size()) o.addProperty("cursor", String.valueOf(start + limit));
        return json(200, o);
    }

    String newId(String prefix) {
        return prefix + (nextId++);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    // ---- routing ----

    Resp route(Req req) throws Exception {
        String h = req.host;
        if (needsToken(req)) {
            String token = req.header("token");
            if (req.path.endsWith("/request/uploader")) token = str(req.body, "token");
            if (token == null || token.isEmpty()) return json(403, error("Missing request token."));
        }
        if (h.startsWith("api.")) return api(req, req.path.replaceFirst("^/\\d+", ""));
        if (h.startsWith("mcskins.")) return mcskins(req, req.path.replaceFirst("^/\\d+", ""));
        if (h.startsWith("searchapi.")) return search(req);
        if (h.equals("is.gd")) return shortener(req);
        // Google's consent endpoint answers from the caller's location, but this one always says
        // that the request is outside the EEA.
        if (h.equals("adservice.google.com")) {
            JsonObject o = new JsonObject();
            o.addProperty("is_request_in_eea_or_unknown", false);
            return json(200, o);
        }
        if (h.equals("safebrowsing.googleapis.com")) return safeBrowsing(req);
        if (h.equals("firebaseremoteconfig.googleapis.com")) {
            JsonObject o = new JsonObject();
            o.add("entries", remoteConfig);
            return json(200, o);
        }
        return fileStore(req);
    }

    /** The request token is required where the client sends one (UserSession's API, search, uploads). */
    static boolean needsToken(Req req) {
        return req.host.equals("api.webapp.example") || req.host.startsWith("searchapi.")
                || req.path.endsWith("/request/uploader") || req.path.endsWith("/skins/upload");
    }

    Resp fileStore(Req req) {
        String key = req.host + req.path;
        // A real S3 PUT answers with an empty body and an ETag header, but this store answers with
        // JSON holding the file's URL. For a POST it keeps the whole raw body as the file, form
        // fields included, where S3 would keep only the form's file part.
        if (req.method.equals("PUT") || req.method.equals("POST")) {
            files.put(key, req.raw);
            JsonObject o = new JsonObject();
            o.addProperty("url", base + "/" + key);
            return ok(o);
        }
        byte[] b = files.get(key);
        if (b == null && req.host.equals("skins.minecraft.net")) b = gameSkin(req.path);
        if (b == null) return raw(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        // The content type comes from the key's suffix only, while S3 returns the type that was
        // given at upload.
        return raw(200, key.endsWith(".png") ? "image/png" : "application/octet-stream", b);
    }

    /** The game's skin-by-name route: the newest skin that a user of that name shared. */
    byte[] gameSkin(String path) {
        Matcher m = Pattern.compile("/MinecraftSkins/(.+)\\.png").matcher(path);
        if (!m.matches()) return null;
        JsonObject user = userByName(dec(m.group(1)));
        if (user == null) return null;
        byte[] found = null;
        // The game's server gave the skin of the game account with that name, but this one
        // searches the community's users and their shared skins instead. When several published
        // skins match, the last one in sharing order wins.
        for (JsonObject s : skins.values()) {
            if (str(user, "userid").equals(str(s, "userid")) && s.get("published").getAsBoolean()) {
                found = files.get(skinKey(s));
            }
        }
        return found;
    }

    Resp shortener(Req req) {
        if (req.path.equals("/create.php")) {
            String code = Integer.toString(shortUrls.size() + 1, 36);
            shortUrls.put(code, req.params.get("url"));
            return raw(200, "text/plain", (base + "/is.gd/" + code).getBytes(StandardCharsets.UTF_8));
        }
        String target = shortUrls.get(req.path.substring(1));
        if (target == null) return raw(404, "text/plain", new byte[0]);
        Resp r = raw(302, "text/plain", new byte[0]);
        r.location = target;
        return r;
    }

    /** Link check: a URL matches when a report's message names it. */
    Resp safeBrowsing(Req req) {
        JsonObject out = new JsonObject();
        JsonArray matches = new JsonArray();
        JsonObject info = req.body.getAsJsonObject("threatInfo");
        if (info != null && info.has("threatEntries")) {
            for (JsonElement e : info.getAsJsonArray("threatEntries")) {
                String url = str(e.getAsJsonObject(), "url");
                // Safe Browsing checks URLs against Google's own threat lists, but here a URL is
                // checked only against stored reports. Each hit comes back as MALWARE, once for
                // every report that names it.
                for (JsonObject r : reports) {
                    if (url != null && r.has("message") && str(r, "message").contains(url)) {
                        JsonObject m = new JsonObject();
                        m.addProperty("threatType", "MALWARE");
                        m.add("threat", e);
                        matches.add(m);
                    }
                }
            }
        }
        if (matches.size() > 0) out.add("matches", matches);
        return json(200, out);
    }

    Resp search(Req req) {
        String k = req.params.getOrDefault("k", "").toLowerCase();
        JsonArray data = new JsonArray();
        for (JsonObject s : published()) {
            if (matches(s, k)) data.add(skinUrl(s));
        }
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.add("data", data);
        return json(200, o);
    }

    Resp mcskins(Req req, String p) {
        if (p.startsWith("/config")) {
            String name = p.replaceFirst("^/config/?", "");
            if (req.method.equals("PUT")) configs.put(name, req.body);
            return json(200, configs.getOrDefault(name, new JsonObject()));
        }
        if (p.equals("/find/FEATURED")) {
            JsonArray names = new JsonArray();
            for (JsonObject s : popular()) names.add(str(s, "hash") + ".png");
            JsonObject o = new JsonObject();
            o.addProperty("success", true);
            o.add("files", names);
            o.addProperty("skinpath", base + "/s3.amazonaws.com/pelnedex/skins");
            return json(200, o);
        }
        if (p.equals("/request/uploader")) {
            JsonObject o = new JsonObject();
            o.addProperty("identity_id", "us-east-1:" + str(req.body, "userid"));
            o.addProperty("token", "cognito-" + str(req.body, "userid") + "-" + str(req.body, "timestamp"));
            return ok(o);
        }
        if (p.equals("/skins/upload")) {
            if (req.raw.length == 0) return fail("Empty upload.");
            String key = "s3.amazonaws.com/pelnedex/" + req.header("key");
            files.put(key, req.raw);
            JsonObject o = new JsonObject();
            o.addProperty("url", base + "/" + key);
            return ok(o);
        }
        if (p.endsWith("/order")) return fail("The purchase could not be verified."); // billing stays unpaid
        return fail("Unknown path " + p);
    }

    // ---- the community API ----

    Resp api(Req req, String p) throws Exception {
        JsonObject me = currentUser(req);
        if (me == UNAUTHORIZED) return json(401, error("Access token expired."));
        String m = req.method;
        String[] s = p.substring(1).split("/");
        String id = s.length > 1 ? dec(s[1]) : null;

        if (p.equals("/user/session") && m.equals("POST")) return login(req);
        if (p.equals("/auth/token/refresh")) return refresh(req);
        if (p.equals("/user/reset")) {
            JsonObject u = userByEmailOrName(str(req.body, "email"));
            return u == null ? fail("User not found.") : ok(null);
        }
        if (p.equals("/users")) {
            String q = req.params.getOrDefault("username", "").toLowerCase();
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject u : users.values()) {
                String n = str(u, "username");
                if (n != null && n.toLowerCase().contains(q)) found.add(userOut(u, me));
            }
            return page(found, req);
        }
        if (s[0].equals("username") && id != null) {
            JsonObject u = userByName(id);
            if (m.equals("GET")) return u == null ? fail("User not found.") : ok(userOut(u, me));
            // The account's owner, proving it with the password, gets its e-mail address back.
            if (u == null) return fail("User not found.");
            if (!passwordMatches(u, req.body)) return fail("Wrong password.");
            return ok(userOut(u, u));
        }
        if (s[0].equals("avatar") && id != null) {
            JsonObject o = new JsonObject();
            o.addProperty("count", files.containsKey(stored("faces", id)) ? 1 : 0);
            return ok(o);
        }
        if (p.startsWith("/skins")) return skinLists(req, p, me);
        if (p.equals("/skin/share")) return share(req, me);
        if (s[0].equals("skin") && id != null) return skin(req, s, id, me);
        if (p.equals("/feedbacks")) {
            JsonObject f = req.body.deepCopy();
            f.addProperty("userid", me == null ? null : str(me, "userid"));
            feedbacks.add(f);
            return ok(f);
        }
        if (p.equals("/urlshortener")) {
            String code = Integer.toString(shortUrls.size() + 1, 36);
            shortUrls.put(code, req.params.get("url"));
            JsonObject o = new JsonObject();
            o.addProperty("url", base + "/is.gd/" + code);
            return ok(o);
        }
        if (p.equals("/integrity/play")) return fail("Play Integrity verdict refused.");
        if (p.startsWith("/content/moderation/image/url/")) {
            // An uploaded face is checked; the stand-in judges no picture explicit.
            if (!files.containsKey(stored("faces", s[s.length - 1]))) return fail("The image was not uploaded.");
            JsonObject o = new JsonObject();
            o.addProperty("is_explicit", false);
            return ok(o);
        }
        if (s[0].equals("user")) return user(req, p, s, id, me);
        return fail("Unknown path " + p);
    }

    static final JsonObject UNAUTHORIZED = new JsonObject();

    /** The user named by the "userid" header; a Bearer token, when sent, must be that user's. */
    JsonObject currentUser(Req req) {
        String uid = req.header("userid");
        JsonObject u = uid == null ? null : users.get(uid);
        String auth = req.header("Authorization");
        if (u != null && auth != null && auth.startsWith("Bearer ")
                && !uid.equals(accessTokens.get(auth.substring(7))) && !req.path.endsWith("/auth/token/refresh")) {
            return UNAUTHORIZED;
        }
        return u == null || u.has("deactivated") ? null : u;
    }

    JsonObject userByName(String name) {
        for (JsonObject u : users.values()) {
            if (name != null && name.equalsIgnoreCase(str(u, "username"))) return u;
        }
        return null;
    }

    JsonObject userByEmailOrName(String key) {
        for (JsonObject u : users.values()) {
            if (key != null && key.equalsIgnoreCase(str(u, "email"))) return u;
        }
        return userByName(key);
    }

    JsonObject newUser(String provider) {
        JsonObject u = new JsonObject();
        u.addProperty("userid", newId("u"));
        u.addProperty("provider", provider);
        u.addProperty("created_time", now());
        users.put(str(u, "userid"), u);
        return u;
    }

    Resp login(Req req) {
        JsonObject b = req.body;
        JsonObject u;
        if (b.has("email")) {
            String email = str(b, "email");
            u = userByEmailOrName(email);
            if (b.has("signup") && b.get("signup").getAsBoolean()) {
                if (u != null) return fail("The e-mail address is already in use.");
                if (email.isEmpty() || !b.has("password")) return fail("E-mail and password are required.");
                u = newUser("email");
                u.addProperty("email", email);
                u.addProperty("password", str(b, "password"));
            } else {
                if (u == null) return fail("User not found.");
                if (!passwordMatches(u, b)) return fail("Wrong password.");
            }
        } else if (b.has("id_token") || b.has("access_token")) {
            String provider = b.has("id_token") ? "google" : "fb";
            String subject = provider + ":" + accountId(b);
            u = null;
            for (JsonObject x : users.values()) if (subject.equals(str(x, "subject"))) u = x;
            if (u == null) {
                u = newUser(provider);
                u.addProperty("subject", subject);
                u.addProperty("agreement_required", true);
            }
            if (provider.equals("fb")) facebookTokens.put(str(b, "access_token"), str(u, "userid"));
        } else {
            return fail("Bad request.");
        }
        if (u.has("deactivated")) return fail("The account is deactivated.");
        keepDevice(u, b);
        return ok(userOut(u, u));
    }

    /**
     * The provider's account of a sign-in body: for Google, as its servers read the id token, the JWT payload's "sub"
     * (no signature check); for Facebook, the userid.
     */
    static String accountId(JsonObject b) {
        if (!b.has("id_token")) return str(b, "userid");
        String payload = new String(Base64.getUrlDecoder().decode(str(b, "id_token").split("\\.")[1]), StandardCharsets.UTF_8);
        return str(JsonParser.parseString(payload).getAsJsonObject(), "sub");
    }

    static boolean passwordMatches(JsonObject user, JsonObject body) {
        return user.has("password") && str(user, "password").equals(str(body, "password"));
    }

    void keepDevice(JsonObject u, JsonObject b) {
        for (String k : new String[]{"device_token", "registration_token", "endpoint_arn"}) {
            if (b.has(k)) u.addProperty(k, str(b, k));
        }
    }

    /**
     * New tokens for the user: the new access token replaces the last one; refresh tokens stay good until logout, as the
     * app keeps the one it got first (UserSession.refreshAccessToken saves no new one).
     */
    JsonObject tokens(JsonObject u) {
        String uid = str(u, "userid");
        String access = "at-" + uid + "-" + (nextId++);
        String refresh = "rt-" + uid + "-" + (nextId++);
        accessTokens.values().remove(uid);
        accessTokens.put(access, uid);
        refreshTokens.put(refresh, uid);
        JsonObject t = new JsonObject();
        t.addProperty("access_token", access);
        t.addProperty("refresh_token", refresh);
        t.addProperty("access_token_expires_in", 3600);
        return t;
    }

    /** A refresh token is checked when sent; without one the logged-in user (header) gets new tokens. */
    Resp refresh(Req req) {
        String rt = str(req.body, "refresh_token");
        String uid = rt != null ? refreshTokens.get(rt) : req.header("userid");
        if (uid == null || !users.containsKey(uid)) return fail("Invalid refresh token.");
        return ok(tokens(users.get(uid)));
    }

    JsonObject userOut(JsonObject u, JsonObject me) {
        String uid = str(u, "userid");
        JsonObject o = new JsonObject();
        for (String k : new String[]{"userid", "username", "bio", "badge", "provider", "agreement_required", "created_time"}) {
            if (u.has(k)) o.add(k, u.get(k));
        }
        if (!u.has("username")) o.addProperty("username", "");
        boolean isMe = me != null && me == u;
        // The user's own answer carries what they stored (post_agree, settings, e-mail, tokens), but the password.
        if (isMe) for (Map.Entry<String, JsonElement> e : u.entrySet()) if (!e.getKey().equals("password")) o.add(e.getKey(), e.getValue());
        JsonObject avatar = new JsonObject();
        avatar.addProperty("url", u.has("avatar") ? base + "/" + stored("faces", str(u, "avatar")) : "");
        avatar.addProperty("frameid", u.has("frameid") ? str(u, "frameid") : "");
        o.add("avatar", avatar);
        JsonObject counts = new JsonObject();
        int n = 0, followers = 0, following = 0;
        for (JsonObject s : published()) if (uid.equals(str(s, "userid"))) n++;
        for (String f : follows) {
            if (f.endsWith(">" + uid)) followers++;
            if (f.startsWith(uid + ">")) following++;
        }
        counts.addProperty("skins", n);
        counts.addProperty("followers", followers);
        counts.addProperty("following", following);
        o.add("counts", counts);
        o.addProperty("me", isMe);
        o.addProperty("followed_by_me", me != null && follows.contains(str(me, "userid") + ">" + uid));
        o.addProperty("blocked_by_me", me != null && blocks.contains(str(me, "userid") + ">" + uid));
        return o;
    }

    Resp user(Req req, String p, String[] s, String id, JsonObject me) {
        String m = req.method;
        if (p.equals("/user") && m.equals("PUT")) {
            if (me == null) return fail("Login required.");
            // A password change: the old password must be the account's, and the new one replaces it.
            if (req.body.has("new_password")) {
                req.body.add("password", req.body.remove("old_password"));
                if (!passwordMatches(me, req.body)) return fail("Wrong password.");
                req.body.add("password", req.body.remove("new_password"));
            }
            // A taken name refuses the whole change, before any of it is kept.
            JsonObject named = req.body.has("username") ? userByName(str(req.body, "username")) : null;
            if (named != null && named != me) return fail("The username is already taken.");
            for (Map.Entry<String, JsonElement> e : req.body.entrySet()) {
                if (!e.getKey().equals("userid")) me.add(e.getKey(), e.getValue());
            }
            return ok(userOut(me, me));
        }
        if (p.equals("/user/migrate")) {
            if (me == null) return fail("Login required.");
            String provider = req.body.has("provider") ? str(req.body, "provider") : req.body.has("id_token") ? "google" : "fb";
            me.addProperty("provider", provider);
            me.addProperty("subject", provider + ":" + accountId(req.body));
            if (provider.equals("fb")) facebookTokens.put(str(req.body, "access_token"), str(me, "userid"));
            return ok(userOut(me, me));
        }
        if (p.equals("/user/state/deactivate")) {
            if (me == null) return fail("Unauthorized.");
            // The credentials must be the account's own: its password, its Google account's id token, or a Facebook token it signed in with.
            JsonObject c = req.body.has("credentials") ? req.body.getAsJsonObject("credentials") : new JsonObject();
            boolean own = c.has("id_token") ? ("google:" + accountId(c)).equals(str(me, "subject"))
                    : c.has("access_token") ? str(me, "userid").equals(facebookTokens.get(str(c, "access_token"))) : passwordMatches(me, c);
            if (!own) return fail("The credentials are not this account's.");
            me.addProperty("deactivated", now());
            accessTokens.values().remove(str(me, "userid"));
            return ok(null);
        }
        JsonObject u = id == null ? null : users.get(id);
        if (u == null) return fail("User not found.");
        String action = s.length > 2 ? s[2] : "";
        if (s.length == 2 && m.equals("GET")) return ok(userOut(u, me));
        if (action.equals("report")) return report(req, "user", id, me);
        if (action.equals("followers") || action.equals("following")) {
            List<JsonObject> list = new ArrayList<>();
            for (String f : follows) {
                String[] ab = f.split(">");
                if (action.equals("followers") && ab[1].equals(id)) list.add(userOut(users.get(ab[0]), me));
                if (action.equals("following") && ab[0].equals(id)) list.add(userOut(users.get(ab[1]), me));
            }
            return page(list, req);
        }
        if (action.equals("skins")) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject sk : published()) {
                if (likes.getOrDefault(str(sk, "id"), Set.of()).contains(id)) list.add(skinOut(sk, me));
            }
            return page(list, req);
        }
        if (action.equals("activities")) {
            List<JsonObject> list = new ArrayList<>();
            // Who did it and the skin, as the asking user sees them now.
            for (int i = events.size() - 1; i >= 0; i--) {
                JsonObject e = events.get(i).deepCopy();
                if (!id.equals(str(e, "to"))) continue;
                // A like or comment leaves with its skin, once unshared: the app lists a skin's activity with its skin.
                if (e.has("skinid") && !skins.containsKey(str(e, "skinid"))) continue;
                e.add("user", userOut(users.get(str(e, "from")), me));
                if (e.has("skinid")) e.add("skin", skinOut(skins.get(str(e, "skinid")), me));
                list.add(e);
            }
            return page(list, req);
        }
        if (me == null) return fail("Login required.");
        String edge = str(me, "userid") + ">" + id;
        if (action.equals("session") && m.equals("DELETE")) {
            accessTokens.values().remove(id);
            refreshTokens.values().remove(id);
            return ok(null);
        }
        if (action.equals("follow")) {
            if (m.equals("POST")) {
                if (blocks.contains(id + ">" + str(me, "userid"))) return fail("You can't follow this user.");
                if (follows.add(edge)) event("follow", me, id, null);
            } else {
                follows.remove(edge);
            }
            return ok(userOut(u, me));
        }
        if (action.equals("block")) {
            if (m.equals("POST")) {
                blocks.add(edge);
                follows.remove(id + ">" + str(me, "userid"));
            } else {
                blocks.remove(edge);
            }
            JsonObject o = userOut(u, me);
            o.addProperty("message", blocks.contains(edge) ? "blocked" : "unblocked");
            return ok(o);
        }
        return fail("Unknown path " + p);
    }

    void event(String type, JsonObject from, String toUser, JsonObject skin) {
        JsonObject e = new JsonObject();
        e.addProperty("id", newId("a"));
        e.addProperty("type", type);
        e.addProperty("to", toUser);
        e.addProperty("from", str(from, "userid"));
        if (skin != null) e.addProperty("skinid", str(skin, "id"));
        e.addProperty("time", now());
        events.add(e);
    }

    Resp report(Req req, String target, String id, JsonObject me) {
        JsonObject r = req.body.deepCopy();
        r.addProperty("target", target);
        r.addProperty("id", id);
        if (me != null) r.addProperty("reporter", str(me, "userid"));
        reports.add(r);
        return ok(r);
    }

    // ---- skins ----

    /**
     * The stored file <folder>/<hash>.png in whichever S3 bucket the client put it (UserSession uploads
     * to "pelnedex", NetworkManager to "myapp-bucket"); the "pelnedex" key when none holds it yet.
     */
    String stored(String folder, String hash) {
        String tail = "/" + folder + "/" + hash + ".png";
        for (String key : files.keySet()) {
            if (key.startsWith("s3.amazonaws.com/") && key.endsWith(tail) && key.indexOf('/', 17) == key.length() - tail.length()) return key;
        }
        return "s3.amazonaws.com/pelnedex" + tail;
    }

    static String skinKey(JsonObject s) {
        return "s3.amazonaws.com/pelnedex/skins/" + str(s, "hash") + ".png";
    }

    String skinUrl(JsonObject s) {
        return base + "/" + skinKey(s);
    }

    List<JsonObject> published() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject s : skins.values()) if (s.get("published").getAsBoolean()) list.add(s);
        list.sort(Comparator.comparingLong((JsonObject s) -> s.get("created_time").getAsLong()).reversed());
        return list;
    }

    List<JsonObject> popular() {
        List<JsonObject> list = published();
        list.sort(Comparator.comparingInt((JsonObject s) -> likes.getOrDefault(str(s, "id"), Set.of()).size()).reversed());
        return list;
    }

    static boolean matches(JsonObject s, String q) {
        String text = (str(s, "title") + " " + (s.has("description") ? str(s, "description") : "")).toLowerCase();
        return q == null || text.contains(q.toLowerCase());
    }

    static List<String> tags(JsonObject s) {
        List<String> tags = new ArrayList<>();
        Matcher m = Pattern.compile("#(\\w+)").matcher(str(s, "title") + " " + (s.has("description") ? str(s, "description") : ""));
        while (m.find()) tags.add(m.group(1).toLowerCase());
        return tags;
    }

    JsonObject skinOut(JsonObject s, JsonObject me) {
        String id = str(s, "id");
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "title", "description", "arm3px", "hash", "width", "height", "created_time", "updated", "views"}) {
            if (s.has(k)) o.add(k, s.get(k));
        }
        o.addProperty("skinid", id);
        o.addProperty("url", skinUrl(s));
        Set<String> l = likes.getOrDefault(id, Set.of());
        o.addProperty("likes", l.size());
        o.addProperty("comments", comments.getOrDefault(id, List.of()).size());
        o.addProperty("liked_by_me", me != null && l.contains(str(me, "userid")));
        o.add("user", userOut(users.get(str(s, "userid")), me));
        if (s.has("credit_to") && users.containsKey(str(s, "credit_to"))) {
            o.add("credit_to", userOut(users.get(str(s, "credit_to")), me));
        }
        return o;
    }

    List<JsonObject> out(List<JsonObject> list, JsonObject me) {
        List<JsonObject> o = new ArrayList<>();
        for (JsonObject s : list) {
            if (me == null || !blocks.contains(str(me, "userid") + ">" + str(s, "userid"))) o.add(skinOut(s, me));
        }
        return o;
    }

    Resp skinLists(Req req, String p, JsonObject me) throws Exception {
        if (p.equals("/skins/featured")) {
            Map<String, List<JsonObject>> byTag = new LinkedHashMap<>();
            for (JsonObject s : popular()) for (String t : tags(s)) byTag.computeIfAbsent(t, k -> new ArrayList<>()).add(s);
            List<JsonObject> sections = new ArrayList<>();
            for (Map.Entry<String, List<JsonObject>> e : byTag.entrySet()) {
                JsonObject sec = new JsonObject();
                sec.addProperty("id", e.getKey());
                sec.addProperty("title", "#" + e.getKey());
                sec.addProperty("description", e.getValue().size() + " skins");
                long updated = 0;
                JsonArray list = new JsonArray();
                for (JsonObject s : out(e.getValue(), me)) {
                    list.add(s);
                    updated = Math.max(updated, s.get("updated").getAsLong());
                }
                sec.addProperty("updated", updated);
                sec.add("skins", list);
                sections.add(sec);
            }
            return page(sections, req);
        }
        if (p.equals("/skins/generate")) return generate(req, me);
        if (p.equals("/skins/generations")) {
            JsonArray data = new JsonArray();
            if (req.params.containsKey("ids")) {
                for (String gid : req.params.get("ids").split(",")) {
                    if (generations.containsKey(gid)) data.add(generations.get(gid));
                }
            } else {
                for (JsonObject g : generations.values()) data.add(g);
            }
            return ok(data);
        }
        String type = req.params.getOrDefault("type", "popular");
        List<JsonObject> list;
        switch (type) {
            case "recent":
                list = published();
                break;
            case "feed":
                list = new ArrayList<>();
                if (me == null) return fail("Login required.");
                for (JsonObject s : published()) {
                    if (follows.contains(str(me, "userid") + ">" + str(s, "userid"))) list.add(s);
                }
                break;
            case "profile": {
                JsonObject u = !req.params.getOrDefault("username", "").isEmpty() ? userByName(req.params.get("username"))
                        : users.get(req.params.get("userid"));
                if (u == null) return fail("User not found.");
                list = new ArrayList<>();
                for (JsonObject s : published()) if (str(u, "userid").equals(str(s, "userid"))) list.add(s);
                break;
            }
            case "taggedskins":
                list = new ArrayList<>();
                for (JsonObject s : popular()) {
                    if (tags(s).contains(req.params.getOrDefault("tag", "").replace("#", "").toLowerCase())) list.add(s);
                }
                break;
            case "search":
                list = new ArrayList<>();
                for (JsonObject s : popular()) if (matches(s, req.params.get("q"))) list.add(s);
                break;
            default:
                list = popular();
        }
        // The size filter: only skins of that width.
        String width = req.params.get("width");
        if (width != null) list.removeIf(sk -> !sk.has("width") || !width.equals(str(sk, "width")));
        return page(out(list, me), req);
    }

    Resp share(Req req, JsonObject me) {
        if (me == null) return fail("Login required.");
        JsonObject b = req.body;
        String hash = str(b, "hash");
        if (hash == null || !b.has("title")) return fail("Title and image are required.");
        JsonObject s = new JsonObject();
        s.addProperty("id", newId("s"));
        for (String k : new String[]{"title", "description", "arm3px", "hash", "width", "height", "credit_to"}) {
            if (b.has(k)) s.add(k, b.get(k));
        }
        s.addProperty("userid", str(me, "userid"));
        s.addProperty("created_time", now());
        s.addProperty("updated", now());
        s.addProperty("views", 0);
        boolean uploaded = files.containsKey(skinKey(s));
        s.addProperty("published", uploaded);
        skins.put(str(s, "id"), s);
        JsonObject o = skinOut(s, me);
        o.addProperty("uploaded", uploaded);
        if (uploaded) o.addProperty("message", shared(s));
        return ok(o);
    }

    Resp skin(Req req, String[] p, String id, JsonObject me) {
        JsonObject s = skins.get(id);
        if (s == null) return fail("Skin not found.");
        String m = req.method;
        String action = p.length > 2 ? p[2] : "";
        boolean owner = me != null && str(me, "userid").equals(str(s, "userid"));
        if (action.isEmpty()) {
            if (m.equals("GET")) {
                // The newest comments come last, as the viewer reads them.
                JsonObject o = skinOut(s, me);
                List<JsonObject> all = comments.getOrDefault(id, List.of());
                JsonArray recent = new JsonArray();
                for (JsonObject c : all.subList(Math.max(0, all.size() - 5), all.size())) recent.add(commentOut(c, me));
                o.add("recent_comments", recent);
                return ok(o);
            }
            if (!owner) return fail("Only the owner can change this skin.");
            if (m.equals("DELETE")) {
                skins.remove(id);
                return ok(null);
            }
            for (String k : new String[]{"title", "description", "credit_to"}) if (req.body.has(k)) s.add(k, req.body.get(k));
            s.addProperty("updated", now());
            return ok(skinOut(s, me));
        }
        if (action.equals("view")) {
            s.addProperty("views", s.get("views").getAsLong() + 1);
            return ok(null);
        }
        if (action.equals("likes")) {
            List<JsonObject> list = new ArrayList<>();
            for (String uid : likes.getOrDefault(id, Set.of())) list.add(userOut(users.get(uid), me));
            return page(list, req);
        }
        if (action.equals("comments")) {
            // A comment id as rear_cursor asks for the comments after it, as front_cursor for those before it.
            List<JsonObject> all = comments.getOrDefault(id, List.of());
            int from = 0, to = all.size();
            for (int i = 0; i < all.size(); i++) {
                if (str(all.get(i), "id").equals(req.params.get("rear_cursor"))) from = i + 1;
                if (str(all.get(i), "id").equals(req.params.get("front_cursor"))) to = i;
            }
            // The newest page of them, in the order posted (comments of one second too), with a cursor while earlier ones remain.
            int start = Math.max(from, to - PAGE);
            JsonArray data = new JsonArray();
            for (JsonObject c : all.subList(start, Math.max(from, to))) data.add(commentOut(c, me));
            JsonObject o = new JsonObject();
            o.addProperty("success", true);
            o.add("data", data);
            if (start > from) o.addProperty("cursor", String.valueOf(start));
            return json(200, o);
        }
        if (action.equals("comment") && p.length > 4 && p[4].equals("report")) return report(req, "comment", p[3], me);
        if (action.equals("report")) return report(req, "skin", id, me);
        if (me == null) return fail("Login required.");
        if (action.equals("publish")) {
            if (!owner) return fail("Only the owner can publish this skin.");
            if (!files.containsKey(skinKey(s))) return fail("The skin image was not uploaded.");
            s.addProperty("published", true);
            JsonObject o = skinOut(s, me);
            o.addProperty("message", shared(s));
            return ok(o);
        }
        if (action.equals("like")) {
            Set<String> l = likes.computeIfAbsent(id, k -> new HashSet<>());
            if (m.equals("POST")) {
                if (l.add(str(me, "userid")) && !owner) event("like", me, str(s, "userid"), s);
            } else {
                l.remove(str(me, "userid"));
            }
            return ok(skinOut(s, me));
        }
        if (action.equals("comment")) {
            List<JsonObject> list = comments.computeIfAbsent(id, k -> new ArrayList<>());
            if (m.equals("DELETE")) {
                boolean removed = list.removeIf(c -> str(c, "id").equals(p.length > 3 ? p[3] : "")
                        && (str(c, "userid").equals(str(me, "userid")) || owner));
                return removed ? ok(null) : fail("Comment not found.");
            }
            String text = str(req.body, "comment");
            if (text == null || text.trim().isEmpty()) return fail("The comment is empty.");
            JsonObject c = new JsonObject();
            c.addProperty("id", newId("c"));
            c.addProperty("userid", str(me, "userid"));
            c.addProperty("comment", text);
            c.addProperty("created_time", now());
            list.add(c);
            if (!owner) event("comment", me, str(s, "userid"), s);
            return ok(commentOut(c, me));
        }
        return fail("Unknown path /skin/" + id + "/" + action);
    }

    static String shared(JsonObject s) {
        return "\"" + str(s, "title") + "\" is shared with the community.";
    }

    JsonObject commentOut(JsonObject c, JsonObject me) {
        JsonObject o = c.deepCopy();
        JsonObject u = users.get(str(c, "userid"));
        o.add("user", u == null ? new JsonObject() : userOut(u, me));
        return o;
    }

    // ---- AI skins ----

    Resp generate(Req req, JsonObject me) throws Exception {
        String prompt = str(req.body, "prompt");
        String imageUrl = str(req.body, "image_url");
        if ((prompt == null || prompt.trim().isEmpty()) && imageUrl == null) return fail("The prompt is empty.");
        String seed = prompt != null ? prompt.trim() : imageUrl;
        String gid = newId("g");
        String key = "s3.amazonaws.com/pelnedex/generations/" + gid + ".png";
        files.put(key, skinFromText(seed));
        JsonObject g = new JsonObject();
        g.addProperty("id", gid);
        g.addProperty("prompt", seed);
        g.addProperty("url", secureBase + "/" + key);
        g.addProperty("status", "done");
        g.addProperty("created", now());
        if (me != null) g.addProperty("userid", str(me, "userid"));
        generations.put(gid, g);
        // The request is answered as accepted; the made skin (url, created) is then listed by /skins/generations.
        JsonObject job = g.deepCopy();
        job.remove("url");
        job.remove("created");
        job.addProperty("status", "queued");
        return ok(job);
    }

    static final String[] COLOR_WORDS = {"red", "orange", "yellow", "green", "blue", "purple", "pink", "black", "white", "gray", "brown"};
    static final int[] COLOR_VALUES = {0xC62828, 0xEF6C00, 0xF9A825, 0x2E7D32, 0x1565C0, 0x6A1B9A, 0xD81B60, 0x212121, 0xF5F5F5, 0x757575, 0x5D4037};

    /**
     * A 64x64 skin made from the text: the colours of the words that name one (in order) dress the
     * shirt, trousers and hair; the text's digest picks the rest and the skin tone.
     */
    static byte[] skinFromText(String text) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        List<Integer> named = new ArrayList<>();
        for (String w : text.toLowerCase().split("\\W+")) {
            for (int i = 0; i < COLOR_WORDS.length; i++) if (COLOR_WORDS[i].equals(w)) named.add(COLOR_VALUES[i]);
        }
        int[] pick = new int[3];
        for (int i = 0; i < 3; i++) {
            pick[i] = i < named.size() ? named.get(i) : ((d[i * 3] & 0xff) << 16) | ((d[i * 3 + 1] & 0xff) << 8) | (d[i * 3 + 2] & 0xff);
        }
        int[] tones = {0xF1C27D, 0xE0AC69, 0xC68642, 0x8D5524, 0xFFDBAC};
        int skin = tones[(d[9] & 0xff) % tones.length];
        int shirt = pick[0], trousers = pick[1], hair = pick[2];
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        fill(img, 0, 0, 32, 16, skin);        // head
        fill(img, 8, 0, 16, 8, hair);         // head top
        fill(img, 0, 8, 32, 10, hair);        // hair band around the head
        fill(img, 9, 11, 10, 12, 0x1A1A1A);   // eyes
        fill(img, 13, 11, 14, 12, 0x1A1A1A);
        fill(img, 16, 16, 40, 32, shirt);     // body
        fill(img, 40, 16, 56, 32, shirt);     // right arm
        fill(img, 40, 28, 56, 32, skin);      // right hand
        fill(img, 32, 48, 48, 64, shirt);     // left arm
        fill(img, 32, 60, 48, 64, skin);      // left hand
        fill(img, 0, 16, 16, 32, trousers);   // right leg
        fill(img, 16, 48, 32, 64, trousers);  // left leg
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static void fill(BufferedImage img, int x0, int y0, int x1, int y1, int rgb) {
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) img.setRGB(x, y, 0xFF000000 | rgb);
    }
}
