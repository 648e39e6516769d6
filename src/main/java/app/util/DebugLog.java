/*
 * Static helpers that write Android log lines at debug, error and warning level, each gated by
 * isLoggingEnabled, plus tag builders that name the caller's file and line and whether it runs on
 * the main looper's thread.
 */
package app.util;

import android.os.Looper;
import android.util.Log;

/**
 * Only debug code..
 */
public abstract class DebugLog {

    public static void logDebug(String tag, String msg) {
        // isLoggingEnabled returns false, so each log method returns here and writes nothing.
        if (!isLoggingEnabled())
            return;
        Log.d(tag, msg);
    }

    public static void logError(String tag, String msg) {
        if (!isLoggingEnabled())
            return;
        Log.e(tag, msg);
    }

    public static void logMainThreadDebug(String tag, String msg) {
        if (!isLoggingEnabled())
            return;
        // A thread with no looper gets myLooper() null, which differs from the main looper, so it
        // is tagged OTHER.
        String threadName = "[" + ((Looper.myLooper() == Looper.getMainLooper()) ? "MAIN" : "OTHER") + "]" + tag;
        Log.d(threadName, msg);
    }

    public static void logWarning(String tag, String msg) {
        if (!isLoggingEnabled())
            return;
        Log.w(tag, msg);
    }


    public static String callerTag() {
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        String tag = "";
        for (int i = 0; i< ste.length; i++) {

            // The frame after getTag is the method that called getTag, so its file and line form
            // the tag. When callerTag is called directly, with no getTag frame on the stack, the
            // result is the empty string.
            if (ste[i].getMethodName().equals("getTag")) {
                tag = "[" + ste[i+1].getFileName() + ":" + ste[i+1].getLineNumber() + "]" + ((Looper.myLooper() == Looper.getMainLooper()) ? "[MAIN]" : "[OTHER]");
            }

        }
        return tag;
    }

    /**
     * The tag of the method that calls getTag, found by callerTag.
     */
    public static String getTag() {
        return callerTag();
    }

    private static boolean isLoggingEnabled() {
        return false;
    }
}
