package app.community;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Posts a test's data to the backend stand-in (started for the run by backend.BackendListener). */
final class Backend {
    private static int next;

    static JSONObject call(String method, String hostPath, String userId, Object body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("backend.url") + "/" + hostPath).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("token", "test");
        if (userId != null) c.setRequestProperty("userid", userId);
        if (body != null) {
            c.setDoOutput(true);
            byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
            c.setRequestProperty("Content-Type", body instanceof byte[] ? "image/png" : "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(bytes);
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static JSONObject api(String method, String path, String userId, Object body) throws Exception {
        return call(method, "api.webapp.example/11" + path, userId, body);
    }

    /** A user name no other test took. */
    static String name(String base) {
        return base + (++next) + "x" + Long.toString(System.nanoTime() % 1000000, 36);
    }

    /** A new account with that user name; returns its id. */
    static String user(String name) throws Exception {
        String id = api("POST", "/user/session", null, new JSONObject().put("email", name + (++next) + "@test")
                .put("password", "pw").put("signup", true)).getJSONObject("data").getString("userid");
        api("PUT", "/user", id, new JSONObject().put("username", name));
        return id;
    }

    /** The user shares a skin (its PNG uploaded first); returns the skin's id. */
    static String skin(String userId, String title) throws Exception {
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(++next * 40 % 256, 90, 160));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        String hash = "h" + next + "x" + System.nanoTime();
        call("PUT", "s3.amazonaws.com/pelnedex/skins/" + hash + ".png", null, png.toByteArray());
        return api("POST", "/skin/share", userId, new JSONObject().put("title", title).put("hash", hash)
                .put("arm3px", false).put("width", 64).put("height", 64)).getJSONObject("data").getString("id");
    }

    static JSONObject get(String path) throws Exception {
        return api("GET", path, null, null);
    }
}
