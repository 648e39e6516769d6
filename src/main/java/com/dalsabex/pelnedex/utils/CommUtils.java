/*
 * Static helpers for UI and text work: they format epoch-millisecond times and elapsed durations
 * as short strings, abbreviate counts, hash strings and byte arrays to hex, rewrite link spans in
 * a TextView, pull @ and # tokens out of text, and test text against keyword lists kept in shared
 * preferences. The progress helpers share one static dialog. MakeProgress replaces any dialog that
 * is showing, and DismissProgress takes the dialog and clears the field; both do this on the
 * Activity's UI thread. The dialog and alert helpers cast their Context to Activity, so callers
 * must pass an Activity or null. The network alert variants read error.message from a JSON body
 * and fall back to a fixed text.
 */
package com.dalsabex.pelnedex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.R;
import com.facebook.FacebookSdk;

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

public class CommUtils {

    /**
     * The one progress dialog this class owns. It is read and written only inside runnables posted
     * with runOnUiThread, and it is set to null before a dismiss, so a dismissed dialog is never
     * left in the field.
     */
    private static SweetAlertDialog progressDialog;

    /**
     * Unit lengths in milliseconds, from largest to smallest: a 365-day year, a 30-day month, a
     * day, an hour, a minute and a second. The duration formatters scan this list in order and
     * stop at the first unit that fits, so the order matters.
     */
    public final static List<Long> times = Arrays.asList(
            TimeUnit.DAYS.toMillis(365),
            TimeUnit.DAYS.toMillis(30),
            TimeUnit.DAYS.toMillis(1),
            TimeUnit.HOURS.toMillis(1),
            TimeUnit.MINUTES.toMillis(1),
            TimeUnit.SECONDS.toMillis(1));
    /**
     * Suffixes that pair with times by index, so both lists must keep the same length and order.
     */
    public final static List<String> timesString = Arrays.asList(
            "Y",
            "M",
            "D",
            "h",
            "m",
            "s");

    /**
     * Copies the text into a new SpannableString and adds a WebviewSpan over the range of each
     * URLSpan whose URL does not start with "mailto:". It then sets the copy back and installs a
     * movement method so the spans receive clicks. The original URLSpan stays in place, mailto
     * links are left as plain URLSpans, and other ClickableSpan types are not touched.
     */
    public static void setUrlSpanCustomWebview(TextView textview) {
        Spannable spans = new SpannableString(textview.getText());
        Logger.W(Logger.getTag(), "URL SPAN :: text :: " + textview.getText());

        for (final ClickableSpan span : spans.getSpans(0, spans.length(), ClickableSpan.class)) {
            int start = spans.getSpanStart(span);
            int end = spans.getSpanEnd(span);
            if (span instanceof URLSpan) {
                String s = textview.getText().subSequence(start, end).toString();
                Logger.W(Logger.getTag(), "URL SPAN :: " + s);
                String url = ((URLSpan) span).getURL();
                if (!url.startsWith("mailto:")) {
                    // The WebviewSpan gets the application context from FacebookSdk, not the
                    // TextView's own context.
                    spans.setSpan(new WebviewSpan(url, FacebookSdk.getApplicationContext()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        // The spans were changed on a copy, so the TextView shows no change until the copy is set
        // back here.
        textview.setText(spans);
        textview.setMovementMethod(app.util.ClickableLinkMovementMethod.getInstance());
    }

    /**
     * Formats epoch milliseconds as a date and time in the default locale's MEDIUM style. If
     * formatting throws, it returns a fixed zeroed placeholder instead of passing the exception
     * on.
     */
    public static String getDateTime(long date) {
        try {
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault()).format(new Date(date));
        } catch (Exception e) {

        }
        return "00/00/00 00:00 00";
    }

    /**
     * Date only, in MEDIUM style. Its fallback text still includes a time placeholder.
     */
    public static String getDate(long date) {
        try {
            return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(date));
        } catch (Exception e) {

        }
        return "00/00/00 00:00 00";
    }

    /**
     * A MEDIUM-style date followed by a 24-hour "HH:mm" time. For example, a moment at 14:05 local
     * time ends in " 14:05". SimpleDateFormat uses the default locale and time zone here.
     */
    public static String getMedeumDateTime(long date) {
        try {
            return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(date)) + " " + (new SimpleDateFormat("HH:mm").format(new Date(date)));
        } catch (Exception e) {

        }
        return "00/00/00";
    }

    /**
     * Gives the same output as getDate, but the fallback is the shorter "00/00/00".
     */
    public static String getMediumDate(long date) {
        try {
            return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(date));
        } catch (Exception e) {

        }
        return "00/00/00";
    }

    /**
     * SHORT date style, which getTimesAgo uses for durations of 30 days or more.
     */
    public static String getShortDate(long date) {
        try {
            return DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date(date));
        } catch (Exception e) {

        }
        return "00/00";
    }

    /**
     * Takes a duration in milliseconds and uses the largest unit that fits, e.g. 90,000 ms gives
     * "1 m" because 90000 / 60000 truncates to 1. From 30 days up it shows a short date for now
     * minus the duration instead. Anything under one second, including zero and negative values,
     * gives "now".
     */
    public static String getTimesAgo(long duration) {
        StringBuffer res = new StringBuffer();
        for (int i = 0; i < times.size(); i++) {
            Long current = times.get(i);
            long temp = duration / current;
            if (temp > 0) {
                // This tests the whole duration, not the unit that matched. A 40-day duration
                // matches the month unit (40 / 30 = 1) and takes the date branch.
                if (duration < TimeUnit.DAYS.toMillis(30)) {
                    // For example, 7,200,000 ms fails the year, month and day units, then matches
                    // the hour unit with 2, which gives "2 h".
                    res.append(temp).append(" ").append(timesString.get(i));
                } else {
                    long now = System.currentTimeMillis();
                    res.append(getShortDate(now - duration));
                }
                break;
            }
        }
        if ("".equals(res.toString())) {
            return "now";
        } else {
            return res.toString();
        }
    }

    /**
     * Runs the same unit scan as getTimesAgo, but with no 30-day date switch and no space, so
     * every duration of at least one second becomes a count and a suffix. For example, 400 days
     * gives 400 / 365 = 1, which is "1Y", and 45 days gives "1M". Anything under one second gives
     * "now".
     */
    public static String getTimesAgoFull(long duration) {
        StringBuffer res = new StringBuffer();
        for (int i = 0; i < times.size(); i++) {
            Long current = times.get(i);
            long temp = duration / current;
            if (temp > 0) {
                res.append(temp).append(timesString.get(i));
                break;
            }
        }
        if ("".equals(res.toString())) {
            return "now";
        } else {
            return res.toString();
        }
    }

    /**
     * Widens the int and uses the long version, so both overloads give the same strings.
     */
    public static String getCountString(int count, boolean shortUnit) {
        return getCountString((long) count, shortUnit);
    }

    /**
     * Negative counts are treated as 0. With shortUnit false, or for a count under 1000, it
     * returns the count with US digit grouping, for example "1,234,567". With shortUnit true, it
     * picks the largest of T (10^12), B (10^9), M (10^6) and K (10^3) that holds at least one
     * whole unit. Ten or more units print as a truncated whole number. One to nine units print
     * with one decimal, cut down to the tenth rather than rounded.
     */
    public static String getCountString(long count, boolean shortUnit) {
        if (count < 0) {
            count = 0;
        }


        if (shortUnit) {
            long tera = count / (1000000000000L);
            if (tera > 9) {
                // String.format with no locale uses the default locale, so the decimal separator
                // in the %.1f branches follows it. The final fallback always uses US grouping.
                return String.format("%dT", tera);
            } else if (tera > 0) {
                return String.format("%.1fT", ((float) ((int) (count / (100000000000L)) * 100000000000L) / 1000000000000f));
            }
            long giga = count / (1000000000L);
            if (giga > 9) {
                return String.format("%dB", giga);
            } else if (giga > 0) {
                return String.format("%.1fB", ((float) ((int) (count / (100000000L)) * 100000000L) / 1000000000f));
            }
            long mega = count / (1000000L);
            if (mega > 9) {
                return String.format("%dM", mega);
            } else if (mega > 0) {
                // Trace for 1,290,000: mega is 1, so count / 100,000 = 12, times 100,000 is
                // 1,200,000, divided by 1,000,000 is 1.2, which gives "1.2M" (truncated, not
                // rounded to 1.3). A count of 15,700,000 instead takes the branch above and gives
                // "15M".
                return String.format("%.1fM", ((float) ((int) (count / (100000L)) * 100000L) / 1000000f));
            }
            long kilo = count / (1000L);
            if (kilo > 9) {
                return String.format("%dK", kilo);
            } else if (kilo > 0) {
                return String.format("%.1fK", ((float) ((int) (count / (100L)) * 100L) / 1000f));
            }
        }
        return NumberFormat.getNumberInstance(Locale.US).format(count);
    }

    /**
     * Hashes the string's bytes, taken in the platform default charset. Returns 32 lowercase hex
     * characters, two for each of the 16 digest bytes, or an empty string if MD5 is not available.
     */
    static public String md5(String in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(in.getBytes());
            byte[] hash = digest.digest();
            int len = hash.length;
            StringBuilder sb = new StringBuilder(len << 1);
            for (int i = 0; i < len; i++) {
                // The & 0xff turns the signed byte into an int from 0 to 255, so -1 becomes 255
                // and prints as "ff". The %02x pads values below 16, so 10 prints as "0a".
                sb.append(String.format("%02x", hash[i] & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Gives the same digest as the String version but in uppercase hex, so the two overloads
     * return differently cased strings for the same bytes. It also logs the input length.
     */
    static public String md5(byte[] imageData) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(imageData);
            byte[] hash = digest.digest();
            Logger.W(Logger.getTag(), "Image Size : " + imageData.length);
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) sb.append(String.format("%02X", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Copies raw uncompressed pixel bytes, or returns null for a null bitmap. The buffer size
     * assumes 4 bytes per pixel, so a 100 by 50 bitmap gets 20,000 bytes, which matches 4-byte
     * formats such as ARGB_8888.
     */
    public static byte[] convertBitmapToBytesLoseless(Bitmap bm) {
        if (bm == null) {
            return null;
        }
        int bytes = bm.getWidth() * bm.getHeight() * 4; //calculate how many bytes our image consists of
        ByteBuffer buffer = ByteBuffer.allocate(bytes);
        bm.copyPixelsToBuffer(buffer); //Move the byte data to the buffer
        byte[] array = buffer.array(); //Get the underlying array containing the data.
        return array;
    }

    /**
     * Multiplies by the system display density and truncates. For example, 10 dp at density 2.75
     * is 27.5, which gives 27 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The inverse of dpToPx, also truncating, so a dp to px to dp round trip can come back one
     * lower.
     */
    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }


    /**
     * Precondition: the TextView's text must already be a Spannable, or the cast throws. Each
     * URLSpan is removed and replaced over the same range by one that draws without an underline,
     * keeping the URL and the click behaviour.
     */
    public static void stripUnderlines(TextView textView) {
        Spannable s = (Spannable) textView.getText();
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        textView.setText(s);
    }

    /**
     * Keeps URLSpan's click handling and link color. Only the underline is turned off.
     */
    private static class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The super call comes first because it switches the underline on. Calling
            // setUnderlineText(false) afterwards overrides it.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /**
     * True when i is at or past the end of the text, or when the character there is a space, @, #,
     * newline or tab. These are the same characters that end a token in getMentionLists. A
     * negative i makes charAt throw.
     */
    public static boolean isContainBreaker(String text, int i) {
        return i >= text.length() || ((i < text.length()) && (text.charAt(i) == ' ' || text.charAt(i) == '@' || text.charAt(i) == '#' || text.charAt(i) == '\n' || text.charAt(i) == '\t'));
    }

    public static List<String> getMentionLists(String text) {
        List<String> mentions = new ArrayList<String>();
        for (int start = 0; start < text.length(); start++) {

            if (text.charAt(start) == '@' || text.charAt(start) == '#') {
                // A symbol in the last position has nothing after it, so the scan can end here.
                if (start + 1 >= text.length()) {
                    return mentions;
                }
                int end = start + 1;
                boolean notMatched = false;
                while (end < text.length()) {
                    if ((text.charAt(end) == ' ') || (text.charAt(end) == '@') || (text.charAt(end) == '#') || (text.charAt(end) == '\n') || (text.charAt(end) == '\t')) {
                        String temp = text.substring(start, end);
                        // A length of 1 means the symbol was followed straight away by a breaker,
                        // as in "@ " or "@@", so nothing is added.
                        if (temp.length() > 1) {
                            // Breakers stop the token, so the only @ or # in temp is the leading
                            // one, and the replace calls just remove that symbol.
                            String mentionName = temp.replace("@", "").replace("#", "");
                            if (isAlphaNumeric(mentionName)) {
                                mentions.add(temp);
                            }
                        }
                        // The loop increment lands on the breaker, so a breaker that is itself @
                        // or # starts the next token: "@a@b" gives ["@a", "@b"].
                        start = end - 1;
                        notMatched = true;
                        break;
                    }
                    end++;
                }
                // No breaker was found, so the token ran to the end of the text and is checked
                // here with end equal to text.length().
                if (!notMatched) {
                    String temp = text.substring(start, end);
                    if (temp.length() > 1) {
                        String mentionName = temp.replace("@", "").replace("#", "");
                        if (isAlphaNumeric(mentionName)) {
                            mentions.add(temp);
                        }
                    }
                }
            }
        }
        return mentions;
    }

    /**
     * Accepts only ASCII letters, digits and underscore. The * also lets an empty string match, so
     * callers check the length separately.
     */
    public static boolean isAlphaNumeric(String s) {
        String pattern = "^[a-zA-Z0-9_]*$";
        return s.matches(pattern);
    }

    /**
     * Shows a non-cancelable progress dialog on the UI thread, with the bar in the accent color
     * and an optional title. A null context does nothing. Exceptions are printed and swallowed,
     * for example a BadTokenException when the Activity's window is gone.
     */
    public static void MakeProgress(final Context context, final String title) {
        if (context == null) {
            return;
        }
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        SweetAlertDialog dialog = progressDialog;
                        // The field is cleared before dismiss, so it never points at a dismissed
                        // dialog even if dismiss throws.
                        progressDialog = null;
                        dialog.dismiss();
                    }
                    // A new dialog is always built with this context, so a dialog tied to an
                    // earlier Activity is never reused.
                    progressDialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
                    progressDialog.getProgressHelper().setBarColor(ContextCompat.getColor(context, R.color.colorAccent));
                    if (title != null) {
                        progressDialog.setTitleText(title);
                    }
                    // Back presses cannot close it. Only DismissProgress or a later MakeProgress
                    // removes it.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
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
     * Takes the shared dialog and clears the field before dismissing it on the UI thread. The
     * context only supplies the UI thread, so the dialog is dismissed even if another Activity
     * showed it. A null context does nothing and leaves the field set.
     */
    public static void DismissProgress(final Context context) {
        if (context == null) {
            return;
        }
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SweetAlertDialog dialog = progressDialog;
                    progressDialog = null;
                    if (dialog != null && dialog.isShowing()) {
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
     * Expects an error body shaped like {"error":{"message":...}} and shows that message. It shows
     * "Unknown error." when error is null or when either key is missing or has the wrong type,
     * which raises a JSONException. The full JSON is logged.
     */
    public static void MakeNetworkAlert(final Context context, final JSONObject error) {
        if (error != null) {
            Log.e("Error", "Error " + error.toString());
            try {
                MakeAlert(context, error.getJSONObject("error").getString("message"));
            } catch (JSONException e) {
                e.printStackTrace();
                MakeAlert(context, "Unknown error.");
            }
        } else {
            MakeAlert(context, "Unknown error.");
        }
    }

    /**
     * Follows the same message rules as MakeNetworkAlert and passes complete on to
     * MakeAlertWithCompletion.
     */
    public static void MakeNetworkAlertWithCompletion(final Context context, final JSONObject error, AlertComplete complete) {
        if (error != null) {
            Log.e("Error", "Error " + error.toString());
            try {
                MakeAlertWithCompletion(context, error.getJSONObject("error").getString("message"), complete);
            } catch (JSONException e) {
                e.printStackTrace();
                MakeAlertWithCompletion(context, "Unknown error.", complete);
            }
        } else {
            MakeAlertWithCompletion(context, "Unknown error.", complete);
        }
    }

    /**
     * Posts a plain AlertDialog with the message and an OK button that only closes it. A
     * BadTokenException, thrown when the Activity's window is no longer valid, is printed and
     * dropped. Other exceptions are not caught. A null context does nothing.
     */
    public static void MakeAlert(final Context context, final String message) {
        if (context == null) {
            return;
        }
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    new AlertDialog.Builder(context)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * complete.onComplete() runs only when OK is tapped, so complete must be non-null by then.
     * Closing the dialog any other way, such as the back button (AlertDialog is cancelable by
     * default), does not call it.
     */
    public static void MakeAlertWithCompletion(final Context context, final String message, AlertComplete complete) {
        if (context == null) {
            return;
        }
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    new AlertDialog.Builder(context)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    complete.onComplete();
                                }
                            })
                            .show();
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Callback run from the OK button's click listener, on the UI thread.
     */
    public interface AlertComplete {
        public void onComplete();
    }

    /**
     * Lowercases text and shortUrl, then checks whether either contains any keyword as a plain
     * substring, so "foo" matches "food". The default list is checked only while
     * PREF_MODERATION_DEFAULT_KEYWORD_HIDE_SKIN is on, but the custom list is always checked. text
     * must not be null; shortUrl may be.
     */
    public static boolean isFiltered(String text, String shortUrl) {
        SharedPreferences prefs = Application.getAppContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        boolean isDefaultKeywordHideOn = prefs.getBoolean("PREF_MODERATION_DEFAULT_KEYWORD_HIDE_SKIN", false);
        text = text.toLowerCase();
        shortUrl = shortUrl != null ? shortUrl.toLowerCase() : shortUrl;
        if (isDefaultKeywordHideOn) {
            String defaultKeywords = prefs.getString("PREF_CONTENT_FILTERING_KEYWORD", "");
            // The split drops the whitespace around commas, so "a, b ,c" gives ["a", "b", "c"]. An
            // empty preference gives [""], which the length check skips. Whitespace before the
            // first item is not split off, which is why trim() is applied.
            String[] items = defaultKeywords.split("\\s*,\\s*");
            for (String keyword : items) {
                if (keyword.length() != 0 && (text.contains(keyword.trim().toLowerCase()) || (shortUrl != null && shortUrl.contains(keyword.trim().toLowerCase())))) {
                    Logger.W(Logger.getTag(), "Filtered... " + keyword + " :: " + text + " :: " + shortUrl);
                    return true;
                }
            }
        }
        // custom part
        String customKeywords = prefs.getString("PREF_MODERATION_CUSTOM_KEYWORD", "");
        if (customKeywords != null && customKeywords.length() > 0) {
            String[] items = customKeywords.split("\\s*,\\s*");
            for (String keyword : items) {
                if (keyword.length() != 0 && (text.contains(keyword.trim().toLowerCase()) || (shortUrl != null && shortUrl.contains(keyword.trim().toLowerCase())))) {
                    Logger.W(Logger.getTag(), "Filtered...11 " + keyword + " :: " + text + " :: " + shortUrl);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false at once unless PREF_MODERATION_DEFAULT_KEYWORD_HIDE_COMMENT is on. When it is
     * on, it checks both the default and custom lists against the lowercased text, matching the
     * same way as isFiltered but with no URL. Unlike isFiltered, the custom list is also ignored
     * while the switch is off.
     */
    public static boolean isFilteredComment(String text) {
        SharedPreferences prefs = Application.getAppContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        boolean isCommentHideOn = prefs.getBoolean("PREF_MODERATION_DEFAULT_KEYWORD_HIDE_COMMENT", false);
        if (!isCommentHideOn) {
            return false;
        }
        String defaultKeywords = prefs.getString("PREF_CONTENT_FILTERING_KEYWORD", "");
        String customKeywords = prefs.getString("PREF_MODERATION_CUSTOM_KEYWORD", "");
        text = text.toLowerCase();
        String[] items = defaultKeywords.split("\\s*,\\s*");
        for (String str : items) {
            if (str.length() != 0 && text.contains(str.trim().toLowerCase())) {
                return true;
            }
        }
        items = customKeywords.split("\\s*,\\s*");
        for (String str : items) {
            if (str.length() != 0 && text.contains(str.trim().toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
