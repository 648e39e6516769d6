package app.login;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Posts a test's data to the backend stand-in that BackendListener started for this run. */
public final class Server {
    private static int next;

    /** UserSession and NetworkManager keep the first test's application for good; point them at this test's one, whose preferences the screens use. */
    public static void sessionOnThisApp() throws Exception {
        for (java.lang.reflect.Field f : new java.lang.reflect.Field[] {com.dalsabex.pelnedex.UserSession.class.getDeclaredField("appContext"),
                com.dalsabex.pelnedex.NetworkManager.class.getDeclaredField("mContext")}) {
            f.setAccessible(true);
            f.set(null, org.robolectric.RuntimeEnvironment.getApplication());
        }
    }

    public static JSONObject call(String method, String hostPath, String userId, Object body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("backend.url") + "/" + hostPath).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("token", "test");
        if (userId != null) c.setRequestProperty("userid", userId);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", body instanceof byte[] ? "image/png" : "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static JSONObject api(String method, String path, String userId, Object body) throws Exception {
        return call(method, "api.webapp.example/11" + path, userId, body);
    }

    /** A new e-mail account with that user name (none when null) and the password "pw", hashed as the app sends it; returns its id. */
    public static String user(String name) throws Exception {
        String id = api("POST", "/user/session", null, new JSONObject().put("email", "u" + (++next) + System.nanoTime() + "@test.example")
                .put("password", AppUtils.md5Hash("pw<PASSWORD_SALT>")).put("signup", true)).getJSONObject("data").getString("userid");
        if (name != null) api("PUT", "/user", id, new JSONObject().put("username", name));
        return id;
    }

    /** What Google's sign-in answers as the id token of that account: a JWT whose payload's "sub" is the id (base64url, unsigned). */
    public static String googleIdToken(String id) {
        java.util.Base64.Encoder b64 = java.util.Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(("{\"sub\":\"" + id + "\"}").getBytes(StandardCharsets.UTF_8)) + ".signature";
    }

    /** A user name no other test took. */
    public static String name(String base) {
        return base + (++next) + "x" + Long.toString(System.nanoTime() % 1000000, 36);
    }

    /** The user shares a skin with that title (its PNG uploaded first); returns the skin's id. */
    public static String skin(String userId, String title) throws Exception {
        return skin(userId, title, 64);
    }

    /** The same, of that width and height (64 or 128). */
    public static String skin(String userId, String title, int size) throws Exception {
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(++next * 40 % 256, 90, 160));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        String hash = "h" + next + "x" + System.nanoTime();
        call("PUT", "s3.amazonaws.com/pelnedex/skins/" + hash + ".png", null, png.toByteArray());
        return api("POST", "/skin/share", userId, new JSONObject().put("title", title).put("hash", hash)
                .put("arm3px", false).put("width", size).put("height", size)).getJSONObject("data").getString("id");
    }

    public static JSONObject get(String path) throws Exception {
        return api("GET", path, null, null);
    }
}
