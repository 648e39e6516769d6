/*
 * Static helpers shared across screens: MD5 digests of byte arrays, strings, files and bitmap
 * pixels; bitmap conversion; clickable links in a TextView; alert and progress dialogs; number,
 * date and elapsed-time formatting; tag extraction; and keyword filtering against lists stored in
 * the "PREF_PELNEDEX" preferences. The dialog helpers cast their Context to Activity and post
 * their work with runOnUiThread, so the single progress dialog held in a static field is created,
 * replaced and dismissed on the main thread. showError and showErrorWithCallback read a message
 * out of a JSON error and pass it to showMessage or showMessageWithCallback. extractTags relies on
 * isAlphanumeric to accept a tag, and the elapsed-time formatters walk the paired unit lists from
 * largest to smallest.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import androidx.core.content.ContextCompat;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.ResourceIds3;
import com.facebook.FacebookSdk;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract so it is not instantiated directly; every member is static.
 */
public abstract class AppUtils {

    /**
     * The one progress dialog in use; within this class it is read and written only through the
     * getter and setter, from Runnables that showProgress and dismissProgress post to the UI
     * thread.
     */
    private static SweetAlertDialog progressDialog;
    /**
     * Unit lengths in milliseconds, largest first, paired by index with unitLabels; a year counts
     * as 365 days and a month as 30. The formatters pick the first unit that fits at least once.
     */
    public static final List unitMillis = Arrays.asList(new Long[]{TimeUnit.DAYS.toMillis(365), TimeUnit.DAYS.toMillis(30), TimeUnit.DAYS.toMillis(1), TimeUnit.HOURS.toMillis(1), TimeUnit.MINUTES.toMillis(1), TimeUnit.SECONDS.toMillis(1)});
    /**
     * Labels for unitMillis at the same index; "M" is month and "m" is minute.
     */
    public static final List unitLabels = Arrays.asList(new String[]{"Y", "M", "D","h", "m", "s"});

    /**
     * Returns the digest as 32 uppercase hex digits, or an empty string only if the platform has
     * no MD5. Masking with 0xFF turns each byte into 0–255, so each one yields exactly two digits.
     */
    public static String md5Hex(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bytes);
            byte[] digest = md.digest();
            DebugLog.logWarning(DebugLog.callerTag(),"Image Size : " + bytes.length);
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                sb.append(String.format("%02X", digest[i] & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Hashes the raw pixel bytes rather than an encoded image, so two bitmaps with the same size,
     * layout and pixels give the same hash. Null input gives null.
     */
    public static String bitmapHash(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // The pixels of a hardware bitmap cannot be copied out, so a software copy is hashed
        // instead.
        Bitmap safe = copyIfHardware(bitmap);
        // The buffer is sized for four bytes per pixel, as in ARGB_8888; for example, 100×50
        // pixels gives 20,000 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(safe.getWidth() * safe.getHeight() * 4);
        safe.copyPixelsToBuffer(buffer);
        return md5Hex(buffer.array());
    }

    /**
     * Rebuilds the view's text so that each non-mailto URLSpan range also carries a
     * UrlClickableSpan for the same link. It then installs ClickableLinkMovementMethod so that
     * taps reach those spans. Of the ClickableSpans found, only URLSpan instances are handled, and
     * mailto links keep only their existing span.
     */
    public static void makeLinksClickable(TextView textView) {
        SpannableString s = new SpannableString(textView.getText());
        DebugLog.logWarning(DebugLog.callerTag(),"URL SPAN :: text :: " + textView.getText() );
        int end = s.length();
        ClickableSpan[] spans = s.getSpans(0, end, ClickableSpan.class);
        for (ClickableSpan span : spans) {
            int start = s.getSpanStart(span);
            end = s.getSpanEnd(span);
            if (span instanceof URLSpan) {
                // The visible text of the span is only logged; the link target comes from getURL.
                String thisUrl = textView.getText().subSequence(start, end).toString();
                DebugLog.logWarning(DebugLog.callerTag(),"URL SPAN :: "+thisUrl);
                String linkURL = ((URLSpan) span).getURL();
                if (!linkURL.startsWith("mailto:")) {
                    // The new span gets the application context held by FacebookSdk, not the
                    // TextView's own context.
                    s.setSpan(new UrlClickableSpan(linkURL, FacebookSdk.getApplicationContext()), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        textView.setText(s);
        textView.setMovementMethod(ClickableLinkMovementMethod.getInstance());
    }

    static SweetAlertDialog getProgressDialog() {
        return progressDialog;
    }

    static void setProgressDialog(SweetAlertDialog progressDialog) {
        AppUtils.progressDialog = progressDialog;
    }

    /**
     * Clears the shared reference before dismissing, so a later showProgress never sees a dialog
     * that is being dismissed. context must be an Activity, and a null context returns at once.
     * Exceptions such as BadTokenException, thrown when the window is already gone, are printed
     * and dropped.
     */
    public static void dismissProgress(final Context context) {

        if (context == null)
            return;

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SweetAlertDialog dialog = getProgressDialog();
                    setProgressDialog(null);
                    if (dialog != null) {
                        if (dialog.isShowing())
                            dialog.dismiss();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Shows a plain alert whose OK button only closes it. The work is posted to the UI thread of
     * context, which must be an Activity. If the Activity is finished, BadTokenException is
     * printed and the message is not shown.
     */
    public static void showMessage(final Context context, final String message) {

        if (context == null)
            return;

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(message).setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    }).show();
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Works like showMessage, but listener.onComplete runs when OK is pressed. Closing the dialog
     * another way, such as with the back key, does not call it.
     */
    public static void showMessageWithCallback(final Context context, final String message, final AppUtils.OnCompleteListener listener) {
        if (context == null) {
            return;
        }

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(message).setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            listener.onComplete();
                        }
                    }).show();
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Expects an object shaped like {"error":{"message":"..."}}. A null object, a missing "error"
     * object or a missing "message" shows "Unknown error." instead.
     */
    public static void showError(final Context context, JSONObject error) {
        if (error != null) {
            Log.e("Error", "Error " + error.toString());
            String errorMessage = null;
            try {
                JSONObject err = error.getJSONObject("error");
                errorMessage = err.getString("message");
                showMessage(context, errorMessage);
            } catch (JSONException e) {
                e.printStackTrace();
                showMessage(context, "Unknown error.");
            }
        } else {
            showMessage(context, "Unknown error.");
        }
    }

    /**
     * Parses the error the same way as showError. listener reaches showMessageWithCallback in
     * every branch, so it runs once OK is pressed whichever message is shown.
     */
    public static void showErrorWithCallback(final Context context, JSONObject error, OnCompleteListener listener) {
        if (error != null) {
            Log.e("Error", "Error " + error.toString());
            String errorMessage = null;
            try {
                JSONObject err = error.getJSONObject("error");
                errorMessage = err.getString("message");
                showMessageWithCallback(context, errorMessage, listener);
            } catch (JSONException e) {
                e.printStackTrace();
                showMessageWithCallback(context, "Unknown error.", listener);
            }
        } else {
            showMessageWithCallback(context, "Unknown error.", listener);
        }
    }

    /**
     * Replaces any showing progress dialog with a new one that cannot be cancelled. The new
     * dialog's bar is tinted with the ResourceIds3.res color, and it is titled with message when
     * message is not null. context must be an Activity; exceptions are printed and dropped.
     */
    public static void showProgress(final Context context, final String message) {

        if (context == null)
            return;

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A dialog that is set but no longer showing is replaced without calling
                    // dismiss.
                    if (getProgressDialog() != null) {
                        if (getProgressDialog().isShowing()) {
                            SweetAlertDialog dialog = getProgressDialog();
                            // The field is cleared before dismiss, as in dismissProgress, so it
                            // never points at a dialog that is being closed.
                            setProgressDialog(null);
                            dialog.dismiss();
                        }
                    }

                    setProgressDialog(new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE));

                    getProgressDialog().getProgressHelper().setBarColor(ContextCompat.getColor(context, ResourceIds3.res));
                    if (message != null)
                        getProgressDialog().setTitleText(message);
                    // Because it cannot be cancelled, the back key does not close it; only
                    // dismissProgress or the next showProgress removes it.
                    getProgressDialog().setCancelable(false);

                    getProgressDialog().show();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns raw pixel bytes in the bitmap's own memory layout, in a buffer sized for four bytes
     * per pixel. Unlike bitmapHash, it does not copy hardware bitmaps first. Null gives null.
     */
    public static byte[] bitmapToRgbaBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight() * 4);
        bitmap.copyPixelsToBuffer(buffer);
        return buffer.array();
    }

    /**
     * Encodes the bitmap as PNG; PNG is lossless, so the quality value of 100 has no effect. If
     * encoding throws, the raw pixel bytes (as in bitmapToRgbaBytes) are returned instead, so the
     * result alone does not show which form came back.
     */
    public static byte[] bitmapToPngBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return stream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            ByteBuffer buffer = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight() * 4);
            bitmap.copyPixelsToBuffer(buffer);
            return buffer.array();
        }
    }

    /**
     * Uses the system display density, not an app context, and truncates the result: 10 dp at
     * density 2.625 is 26.25, returned as 26.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Bitmaps created on API 26+ can return HARDWARE config, whose pixels can't be
     * read back or drawn to a software canvas. Returns a safe, readable ARGB_8888
     * copy when needed, otherwise the original bitmap.
     */
    public static Bitmap copyIfHardware(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // The copy is immutable because the second argument is false. Bitmaps on older releases,
        // or in any other config, are returned as the same object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && bitmap.getConfig() == Bitmap.Config.HARDWARE) {
            return bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
        return bitmap;
    }

    /**
     * Widens count to long and formats it exactly as formatCompactNumber does.
     */
    public static String formatCount(int count, boolean compact) {
        return formatCompactNumber(count, compact);
    }

    /**
     * Negative values become 0. When compact is set, the largest of T, B, M and K that fits into
     * the value at least once is chosen. Ten or more of that unit prints as a whole number; fewer
     * prints one decimal, truncated rather than rounded. Values under 1000, and any value when
     * compact is false, print in full with US grouping, so 1234567 gives "1,234,567".
     */
    public static String formatCompactNumber(long value, boolean compact) {
        if (value < 0) {
            value = 0;
        }

        if (compact) {
            long unit = 1000000000000L; // Trillion
            long curValue;
            if ((curValue = value / unit) > 9) {
                return String.format("%dT", curValue);
            } else if (curValue > 0) {
                // Cuts the value down to a multiple of one tenth of the unit, so %.1f shows the
                // truncated tenth instead of rounding up. The quotient fits in an int even for the
                // largest long.
                curValue = (int) (value / (unit / 10)) * (unit / 10);
                // String.format without a locale uses the device default, so the decimal mark may
                // be a comma.
                return String.format("%.1fT", curValue / (float) unit);
            }
            unit = 1000000000L; // Billion
            if ((curValue = value / unit) > 9) {
                return String.format("%dB", curValue);
            } else if (curValue > 0) {
                curValue = (int) (value / (unit / 10)) * (unit / 10);
                return String.format("%.1fB", curValue / (float) unit);
            }
            unit = 1000000L; // Million
            if ((curValue = value / unit) > 9) {
                return String.format("%dM", curValue);
            } else if (curValue > 0) {
                // Example: 1,234,567 / 100,000 = 12, times 100,000 is 1,200,000, divided by one
                // million is 1.2, giving "1.2M". Likewise 1,999 gives "1.9K".
                curValue = (int) (value / (unit / 10)) * (unit / 10);
                return String.format("%.1fM", curValue / (float) unit);
            }
            unit = 1000L; // Thousand
            if ((curValue = value / unit) > 9) {
                return String.format("%dK", curValue);
            } else if (curValue > 0) {
                curValue = (int) (value / (unit / 10)) * (unit / 10);
                return String.format("%.1fK", curValue / (float) unit);
            }
        }
        return NumberFormat.getNumberInstance(Locale.US).format(value);
    }

    /**
     * Callback for showMessageWithCallback and showErrorWithCallback, run when the user presses
     * OK.
     */
    public interface OnCompleteListener{
        void onComplete();
    }

    /**
     * Formats the date only, in medium style, using the device locale and time zone. The fixed
     * fallback string is returned if formatting throws.
     */
    public static String formatDate(long timestamp){
        try {
            return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(timestamp));
        } catch (Exception e) {
            return "00/00/00 00:00 00";
        }
    }

    /**
     * Reads the file in 8 KB chunks so it is never loaded whole, and returns 32 lowercase hex
     * digits. Any failure, including a missing file, prints the error and returns null.
     * Try-with-resources closes the stream on every path.
     */
    public static String fileMd5(String path) {
        try (InputStream is = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;

            while ((read = is.read(buffer)) != -1) {
                md.update(buffer, 0, read);
            }

            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Gives a medium date in the device locale followed by a 24-hour "HH:mm" time; the time
     * pattern uses the default locale and time zone.
     */
    public static String formatDateTime(long timestamp){
        try {
            String dateString = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(timestamp));
            dateString = dateString+" "+new SimpleDateFormat("HH:mm").format(new Date(timestamp));
            return dateString;
        } catch (Exception e) {
            return "00/00/00";
        }
    }

    public static List extractTags(String extractString){
        ArrayList tags = new ArrayList();
        for (int i=0;i< extractString.length();i++){
            if (extractString.charAt(i) == '@' || extractString.charAt(i) == '#'){
                i++;
                boolean atEnd = false;
                if (i >= extractString.length()){
                    return tags;
                }
                // end is the first index after the sign, so substring(end-1, i) includes the sign.
                int end = i;
                while ((i< extractString.length()) ) {
                    if (extractString.charAt(i) == ' ' || extractString.charAt(i) == '@' || extractString.charAt(i) == '#' || extractString.charAt(i) == '\n' || extractString.charAt(i) == '\t'){
                        atEnd = true;
                        String tag =  extractString.substring(end-1, i);
                        if (tag.length() > 1 ){
                            String tagStripped = tag.replace("@","").replace("#","");
                            if (AppUtils.isAlphanumeric(tagStripped)){
                                tags.add(tag);
                            }
                            atEnd = true;
                        }
                        // Steps back so the outer loop's i++ lands on the delimiter. If that
                        // delimiter is '@' or '#', it starts the next tag, so "@@bob" yields
                        // "@bob".
                        i--;
                        break;
                    }
                    i++;

                }
                // Reached only when the text ended before any delimiter was found.
                if (!atEnd) {
                    String tag = extractString.substring(end-1, i);
                    if (tag.length() > 1){
                        String tagStripped = tag.replace("@","").replace("#","");
                        if (AppUtils.isAlphanumeric(tagStripped)){
                            tags.add(tag);
                        }
                    }
                }
            }

        }
        return tags;
    }

    /**
     * Short date style in the device locale; a fixed fallback is returned if formatting throws.
     */
    public static String formatShortDate(long timestamp) {
        try {
            return DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date(timestamp));
        } catch (Exception e) {
            return "00/00";
        }
    }

    /**
     * Treats the argument as an elapsed span in milliseconds. Under 30 days it prints the largest
     * fitting unit with a space, so 7,200,000 gives "2 h". At 30 days or more it prints the short
     * date of the current time minus the argument. Spans under one second, including zero or
     * negative values, give "now".
     */
    public static String formatElapsedLong(long timeStamp) {
        StringBuffer sb = new StringBuffer(); //stores formatted result
        long time = timeStamp;
        for(int i=0; i<unitMillis.size(); i++) {
            long current = time / (Long)unitMillis.get(i);
            if(current > 0) {
                if (time < TimeUnit.DAYS.toMillis(30)) {
                    sb.append(current).append(" ").append(unitLabels.get(i));
                } else {
                    sb.append(formatShortDate(System.currentTimeMillis() - timeStamp));
                }
                break;
            }
        }
        if ("".equals(sb.toString())) {
            return "now";
        } else {
            return sb.toString();
        }
    }

    /**
     * Chooses the unit the same way as formatElapsedLong, but with no space and no 30-day switch.
     * For example, 90,000 ms gives "1m" and 400 days gives "1Y". Under one second, or a negative
     * span, gives "now".
     */
    public static String formatElapsedShort(long timeStamp) {
        StringBuffer sb = new StringBuffer(); //stores formatted result
        long time = timeStamp;
        for(int i=0; i<unitMillis.size(); i++) {
            long current = time / (Long)unitMillis.get(i);
            if(current > 0) {
                sb.append(current).append(unitLabels.get(i));
                break;
            }
        }
        if ("".equals(sb.toString())) {
            return "now";
        } else {
            return sb.toString();
        }
    }

    /**
     * Accepts only ASCII letters, digits and underscore; the empty string also matches.
     */
    public static boolean isAlphanumeric(String str) {
        return str.matches("^[a-zA-Z0-9_]*$");
    }

    /**
     * True past the end of s, or on the same delimiters that end a tag in extractTags.
     */
    public static boolean isAtEnd(String s, int i) {
        return  (i >= s.length()) ||
                (i < s.length() &&  ( s.charAt(i) == ' '  || s.charAt(i) == '@' || s.charAt(i) == '#' || s.charAt(i) == '\n' || s.charAt(i) == '\t'));
    }

    /**
     * Returns true when status or completeName contains any keyword, ignoring case. The default
     * list is checked only when the hide-skin flag is on; the custom list is checked regardless of
     * the flag. status must not be null; completeName may be.
     */
    public static boolean isFilteredByKeyword(String status, String completeName){
        SharedPreferences pref = Application.getAppContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        boolean keyHideSkin = pref.getBoolean("PREF_MODERATION_DEFAULT_KEYWORD_HIDE_SKIN", false);

        status = status.toLowerCase();
        if (completeName != null) {
            completeName = completeName.toLowerCase();
        }
        if (keyHideSkin) {
            String filtered = pref.getString("PREF_CONTENT_FILTERING_KEYWORD", "");
            // Splits on commas with any whitespace around them, so "cat , dog" gives "cat" and
            // "dog". Spaces at the ends of the whole string are removed by the trim below, and
            // empty entries are skipped.
            String[] keywords = filtered.split("\\s*,\\s*");

            for (String key : keywords) {
                if (key.length() == 0) {
                    continue;
                }
                // Uses a plain substring match, so the keyword "dog" filters "Hotdog".
                if (status.contains(key.trim().toLowerCase()) || (completeName != null && completeName.contains(key.trim().toLowerCase()))) {
                    DebugLog.logWarning(DebugLog.callerTag(),"Filtered... " + key + " :: " + status + " :: " + completeName);
                    return true;
                }
            }
        }

        String filtered = pref.getString("PREF_MODERATION_CUSTOM_KEYWORD", "");
        if (filtered != null && filtered.length() > 0) {
            String []keywords = filtered.split("\\s*,\\s*");
            for (String key : keywords) {
                if (key.length() == 0) {
                    continue;
                }
                if (status.contains(key.trim().toLowerCase()) || (completeName != null && completeName.contains(key.trim().toLowerCase()))) {
                    DebugLog.logWarning(DebugLog.callerTag(),"Filtered...11 " + key + " :: " + status + " :: "+ completeName);
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * Both lists apply only when the hide-comment flag is on; otherwise nothing is filtered. It
     * uses the same comma split and case-insensitive substring match as isFilteredByKeyword.
     * comment must not be null.
     */
    public static boolean isCommentFiltered(String comment){
        SharedPreferences pref = Application.getAppContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        boolean keyHideComment = pref.getBoolean("PREF_MODERATION_DEFAULT_KEYWORD_HIDE_COMMENT", false);

        if (!keyHideComment) {
            return false;
        }

        String filtered = pref.getString("PREF_CONTENT_FILTERING_KEYWORD", "");
        String customList = pref.getString("PREF_MODERATION_CUSTOM_KEYWORD", "");

        comment = comment.toLowerCase();

        for (String key : filtered.split("\\s*,\\s*")) {
            if (key.length() == 0) {
                continue;
            }
            if (comment.contains(key.trim().toLowerCase())) {
                return true;
            }
        }
        for (String key : customList.split("\\s*,\\s*")) {
            if (key.length() == 0) {
                continue;
            }
            if (comment.contains(key.trim().toLowerCase())) {
                return true;
            }
        }


        return false;
    }

    /**
     * Returns the lowercase hex MD5 of base, encoded with the platform default charset, or an
     * empty string only if MD5 is unavailable. md5Hex uses uppercase digits, so the two results
     * for the same bytes do not compare equal as strings.
     */
    public static String md5Hash(String base) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(base.getBytes());
            byte[] hash = digest.digest();
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < hash.length; i++) {
                hexString.append(String.format("%02x", hash[i] & 0xff));
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

       return "";
    }
}
