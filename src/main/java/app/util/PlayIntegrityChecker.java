/*
 * Requests a Play Integrity token in the background, at most once per process, and records each
 * outcome in shared preferences and as an analytics event. checkIntegrity passes through a
 * process-wide flag, a stored submitted-version marker, a 24-hour cooldown tied to version code
 * 256 and a Play services check before asking IntegrityManager for a token. A token is handed to
 * the server through UserSession, and handleServerResponse interprets the reply. Only a reply
 * carrying an ok or verified field records the submitted version, which stops later runs and feeds
 * isServerRejected. Token and server outcomes use separate status keys but share the checked-at
 * and session keys.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import com.dalsabex.pelnedex.UserSession;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Silent background Play Integrity metadata logger.
 *
 * - One run per application process; a separate cooldown prevents rapid repeated token requests.
 * - Token is created only for server verification; raw token is never logged.
 */
public abstract class PlayIntegrityChecker {
    /**
     * Process-wide guard: compareAndSet lets only the first caller in a process proceed, even when
     * calls race, and nothing resets it.
     */
    private static final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * 24 hours in milliseconds, which is 86,400,000; the minimum gap between token attempts for
     * the same version code.
     */
    private static final long cooldownMillis = TimeUnit.HOURS.toMillis(24);

    /**
     * Returns quickly and finishes its work in task callbacks, so callers get no result; outcomes
     * are read later from preferences, for example through isServerRejected.
     */
    public static void checkIntegrity(Context context) {
        // The flag is set before any check, so a run that is later skipped still uses up this
        // process's single attempt.
        if (!started.compareAndSet(false, true)) return;
        final Context appContext = context.getApplicationContext();
        // The marker is written only by recordSubmittedVersion after a definite server answer;
        // once it is set, every later process stops here without saving a token result, so the
        // previous status stays.
        if (getPrefs(appContext).getInt("PREF_PLAY_INTEGRITY_SUBMITTED_VC", -1) == 256) {
            String installer = getInstallerPackage(appContext);
            logEvent("skipped_same_version", installer, "vc=256");
            DebugLog.logWarning(DebugLog.callerTag(), "[PlayIntegrity] skipped same versionCode=256");
            return;
        }

        long now = System.currentTimeMillis();
        int lastAttemptVc = getPrefs(appContext).getInt("PREF_PLAY_INTEGRITY_LAST_TOKEN_ATTEMPT_VC", -1);
        long lastAttemptAt = getPrefs(appContext).getLong("PREF_PLAY_INTEGRITY_LAST_TOKEN_ATTEMPT_AT", 0L);
        // The cooldown applies only when the last attempt was for this version code and has a
        // timestamp. For example, with the last attempt at T, a call at T+3h gives 3h < 24h and
        // skips, while a call at T+25h proceeds.
        if (lastAttemptVc == 256 && lastAttemptAt > 0L && (now - lastAttemptAt) < cooldownMillis) {
            String installer = getInstallerPackage(appContext);
            saveTokenResult(appContext, "skipped_cooldown", installer, null, "last_attempt_at=" + lastAttemptAt);
            logEvent("skipped_cooldown", installer, "vc=256");
            DebugLog.logWarning(DebugLog.callerTag(), "[PlayIntegrity] skipped cooldown versionCode=256");
            return;
        }

        // Any result other than SUCCESS skips the request, and the numeric code is stored as the
        // error detail.
        int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext);
        if (availability != ConnectionResult.SUCCESS) {
            saveTokenResult(appContext, "skipped_no_gms", getInstallerPackage(appContext), null, "gms=" + availability);
            logEvent("skipped_no_gms", getInstallerPackage(appContext), "gms=" + availability);
            DebugLog.logWarning(DebugLog.callerTag(), "[PlayIntegrity] skipped, GMS unavailable code=" + availability);
            return;
        }

        // Read once and captured by both callbacks, so the values that are logged and sent belong
        // to this run.
        final String installer = getInstallerPackage(appContext);
        final String signature = getSignatureDigest(appContext);
        try {
            IntegrityManager manager = IntegrityManagerFactory.create(appContext);
            // The nonce is the URL-safe Base64 of a fixed string, with no padding and no line
            // breaks, so every request from this version carries the same value.
            String requestHash = Base64.encodeToString("pelnedex-integrity-256".getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            IntegrityTokenRequest request = IntegrityTokenRequest.builder()
                    .setNonce(requestHash)
                    .setCloudProjectNumber(1094330012293L)
                    .build();
            // The attempt is stored before the request is made, so the cooldown starts even if the
            // request fails or the process ends before a callback runs.
            getPrefs(appContext).edit()
                    .putInt("PREF_PLAY_INTEGRITY_LAST_TOKEN_ATTEMPT_VC", 256)
                    .putLong("PREF_PLAY_INTEGRITY_LAST_TOKEN_ATTEMPT_AT", now)
                    .apply();

            // Listeners added without an executor run on the main thread, and a Task still
            // delivers its outcome to listeners attached after it completes.
            Task<IntegrityTokenResponse> task = manager.requestIntegrityToken(request);
            task.addOnSuccessListener(response -> {
                // A null response or an empty token is treated as a failure, and in that case
                // nothing is sent to the server.
                String token = response != null ? response.token() : null;
                boolean hasToken = token != null && token.length() > 0;
                String tokenStatus = hasToken ? "token_ok" : "token_fail";
                // The raw token is not stored.
                saveTokenResult(appContext, tokenStatus, installer, null, hasToken ? null : "empty_token");
                logEvent(tokenStatus, installer, hasToken ? "token_len=" + token.length() : "empty_token");
                // Only whether a signature digest was read is logged, never the digest itself.
                DebugLog.logWarning(DebugLog.callerTag(), "[PlayIntegrity] " + tokenStatus + " installer=" + installer + " sig=" + (signature != null ? "yes" : "no") + (hasToken ? " tokenLen=" + token.length() : ""));
                if (hasToken) sendTokenToServer(appContext, token, installer, signature);
            });
            task.addOnFailureListener(error -> {
                String status = "token_fail";
                // For an ApiException this includes the numeric status and its name; otherwise it
                // gives the class name and message.
                String safeErr = describeException(error);
                saveTokenResult(appContext, status, installer, null, safeErr);
                logEvent(status, installer, safeErr);
                DebugLog.logWarning(DebugLog.callerTag(), "[PlayIntegrity] " + status + " " + safeErr);
            });
        } catch (Exception e) {
            String status = "exception";
            // getMessage may be null, which gives text such as "IllegalStateException:null".
            String err = e.getClass().getSimpleName() + ":" + e.getMessage();
            saveTokenResult(appContext, status, installer, null, err);
            logEvent(status, installer, err);
            DebugLog.logWarning(DebugLog.callerTag(), "[PlayIntegrity] " + status + " " + err);
        }
    }

    /**
     * On Android 11 (R) and later this prefers InstallSourceInfo and falls back to
     * getInstallerPackageName when that gives null or empty. It returns "unknown" when no
     * installer is recorded and "error" if a lookup throws, so the result is never null.
     */
    public static String getInstallerPackage(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo info = pm.getInstallSourceInfo(packageName);
                if (info != null) {
                    String installing = info.getInstallingPackageName();
                    if (installing != null && installing.length() > 0) return installing;
                }
            }
            String legacy = pm.getInstallerPackageName(packageName);
            return legacy != null ? legacy : "unknown";
        } catch (Exception e) {
            return "error";
        }
    }

    /**
     * Returns the Base64 of a SHA-1 over the first signer certificate, or null when none can be
     * read. With Base64.DEFAULT the string ends in a line break.
     */
    public static String getSignatureDigest(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            Signature[] signatures = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                if (info.signingInfo == null) return null;
                signatures = info.signingInfo.getApkContentsSigners();
            } else {
                @SuppressWarnings("deprecation")
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                signatures = info.signatures;
            }
            // Only signatures[0] is hashed; with several signers the others do not affect the
            // digest.
            if (signatures == null || signatures.length == 0) return null;
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            digest.update(signatures[0].toByteArray());
            return Base64.encodeToString(digest.digest(), Base64.DEFAULT);
        } catch (Exception e) {
            DebugLog.logWarning(DebugLog.callerTag(), "[PlayIntegrity] signature read failed " + e.getMessage());
            return null;
        }
    }

    /**
     * Routes the (success, response) callback to handleServerResponse. A throw while starting the
     * call stores server_error, which also clears any saved session.
     */
    private static void sendTokenToServer(Context context, String token, String installer, String signature) {
        try {
            UserSession.getInstance().verifyPlayIntegrity(token, installer, signature, (success, response) -> {
                handleServerResponse(context, installer, success, response);
            });
        } catch (Exception e) {
            saveServerStatus(context, "server_error", null);
            logEvent("server_exception", installer, e.getMessage());
            DebugLog.logWarning(DebugLog.callerTag(), "[PlayIntegrity] server call exception " + e.getMessage());
        }
    }

    private static void handleServerResponse(Context context, String installer, boolean success, JSONObject response) {
        // A transport failure or a missing body is stored as pending, without marking the version,
        // so a later launch can try again once the cooldown has passed.
        if (!success || response == null) {
            saveServerStatus(context, "server_pending", null);
            logEvent("server_pending", installer, "http_fail_or_empty");
            DebugLog.logWarning(DebugLog.callerTag(), "[PlayIntegrity] server_pending (retry next launch)");
            return;
        }
        try {
            // A missing success key counts as success; only a present value that does not read as
            // true stops here.
            if (response.has("success") && !response.optBoolean("success", false)) {
                saveServerStatus(context, "server_pending", null);
                logEvent("server_pending", installer, "success_false");
                DebugLog.logWarning(DebugLog.callerTag(), "[PlayIntegrity] server_pending success=false body=" + response);
                return;
            }

            JSONObject data = response;
            // A nested data object is used when present; if data is absent or is not an object,
            // fields are read from the top-level body.
            if (response.has("data") && response.opt("data") instanceof JSONObject) data = response.getJSONObject("data");

            boolean verifiedOk = false;
            // The primary key wins: when ok is present, verified is ignored. The same applies to
            // session over session_ticket and to verdict over appRecognitionVerdict.
            if (data.has("ok")) verifiedOk = data.optBoolean("ok", false);
            else if (data.has("verified")) verifiedOk = data.optBoolean("verified", false);

            String session = null;
            if (data.has("session")) session = data.optString("session", null);
            else if (data.has("session_ticket")) session = data.optString("session_ticket", null);

            String verdict = null;
            if (data.has("verdict")) verdict = data.optString("verdict", null);
            else if (data.has("appRecognitionVerdict")) verdict = data.optString("appRecognitionVerdict", null);

            // For example, {"data":{"ok":false,"verdict":"X"}} goes to the rejected branch and
            // marks the version, while {"data":{}} goes to pending and leaves the version
            // unmarked.
            if (verifiedOk) {
                saveServerStatus(context, "server_ok", session);
                recordSubmittedVersion(context);
                logEvent("server_ok", installer, verdict != null ? verdict : "ok");
                DebugLog.logWarning(DebugLog.callerTag(), "[PlayIntegrity] server_ok verdict=" + verdict + " session=" + (session != null ? "yes" : "no") + " marked vc=" + 256);
            } else if (data.has("ok") || data.has("verified")) {
                // Reached when ok or verified is present but false; the version is still marked,
                // so this result also stops future runs.
                saveServerStatus(context, "server_rejected", null);
                recordSubmittedVersion(context);
                logEvent("server_rejected", installer, verdict != null ? verdict : "rejected");
                DebugLog.logWarning(DebugLog.callerTag(), "[PlayIntegrity] server_rejected verdict=" + verdict + " (flag only; no feature gate yet)");
            } else {
                // Neither key is present, so the body shape is unknown; any session it carries is
                // still kept.
                saveServerStatus(context, "server_pending", session);
                logEvent("server_pending", installer, "unknown_shape");
                DebugLog.logWarning(DebugLog.callerTag(), "[PlayIntegrity] server_pending unknown body=" + response);
            }
        } catch (Exception e) {
            saveServerStatus(context, "server_error", null);
            logEvent("server_error", installer, e.getMessage());
            DebugLog.logWarning(DebugLog.callerTag(), "[PlayIntegrity] server parse error " + e.getMessage());
        }
    }

    /**
     * Writes status, installer, detail and time, with null detail stored as an empty string. Every
     * caller passes a null sessionId, so this never changes the saved session.
     */
    private static void saveTokenResult(Context context, String status, String installer, String sessionId, String detail) {
        SharedPreferences.Editor editor = getPrefs(context).edit()
                .putString("PREF_PLAY_INTEGRITY_STATUS", status)
                .putString("PREF_PLAY_INTEGRITY_INSTALLER", installer != null ? installer : "unknown")
                .putString("PREF_PLAY_INTEGRITY_ERROR", detail != null ? detail : "")
                .putLong("PREF_PLAY_INTEGRITY_CHECKED_AT", System.currentTimeMillis());
        if (sessionId != null) editor.putString("PREF_PLAY_INTEGRITY_SESSION", sessionId);
        editor.apply();
    }

    /**
     * A non-empty session replaces the stored one; rejected or error without a session removes it;
     * pending without a session leaves the existing one in place.
     */
    private static void saveServerStatus(Context context, String status, String sessionId) {
        SharedPreferences.Editor editor = getPrefs(context).edit()
                .putString("PREF_PLAY_INTEGRITY_SERVER_STATUS", status)
                .putLong("PREF_PLAY_INTEGRITY_CHECKED_AT", System.currentTimeMillis());
        if (sessionId != null && sessionId.length() > 0) editor.putString("PREF_PLAY_INTEGRITY_SESSION", sessionId);
        else if ("server_rejected".equals(status) || "server_error".equals(status)) editor.remove("PREF_PLAY_INTEGRITY_SESSION");
        editor.apply();
    }

    /**
     * The key read by the gate at the top of checkIntegrity and by isServerRejected.
     */
    private static void recordSubmittedVersion(Context context) {
        getPrefs(context).edit().putInt("PREF_PLAY_INTEGRITY_SUBMITTED_VC", 256).apply();
    }

    /**
     * True only when the last server status is server_rejected and the submitted marker equals
     * 256; either one alone gives false.
     */
    public static boolean isServerRejected(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return "server_rejected".equals(prefs.getString("PREF_PLAY_INTEGRITY_SERVER_STATUS", null))
                && prefs.getInt("PREF_PLAY_INTEGRITY_SUBMITTED_VC", -1) == 256;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
    }

    /**
     * Failures are caught and printed, so analytics problems never break the integrity flow.
     */
    private static void logEvent(String status, String installer, String detail) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("status", status);
            params.put("installer", installer != null ? installer : "unknown");
            // Details are cut to 90 characters; a 120-character error message keeps its first 90.
            if (detail != null) params.put("detail", detail.length() > 90 ? detail.substring(0, 90) : detail);
            params.put("version", "6.5.26");
            params.put("code", String.valueOf(256));
            AnalyticsService.getInstance().logEvent("play_integrity", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For example, an ApiException with status -8 gives "api:-8:TOO_MANY_REQUESTS:" followed by
     * its message, and a null message becomes an empty string.
     */
    private static String describeException(Exception ex) {
        String msg = ex.getMessage() != null ? ex.getMessage() : "";
        try {
            if (ex instanceof ApiException) {
                int code = ((ApiException) ex).getStatusCode();
                return "api:" + code + ":" + apiErrorName(code) + ":" + msg;
            }
        } catch (Throwable ignored) {
            // Fall back to class name and message.
        }
        return ex.getClass().getSimpleName() + ":" + msg;
    }

    /**
     * Codes not listed fall through to the default; -4, for instance, gives "code_-4".
     */
    private static String apiErrorName(int code) {
        switch (code) {
            case -1: return "API_NOT_AVAILABLE";
            case -2: return "PLAY_STORE_NOT_FOUND";
            case -3: return "NETWORK_ERROR";
            case -5: return "APP_NOT_INSTALLED";
            case -6: return "PLAY_SERVICES_NOT_FOUND";
            case -7: return "APP_UID_MISMATCH";
            case -8: return "TOO_MANY_REQUESTS";
            case -9: return "CANNOT_BIND_TO_SERVICE";
            case -10: return "NONCE_TOO_SHORT";
            case -11: return "NONCE_TOO_LONG";
            case -12: return "GOOGLE_SERVER_UNAVAILABLE";
            default: return "code_" + code;
        }
    }
}
