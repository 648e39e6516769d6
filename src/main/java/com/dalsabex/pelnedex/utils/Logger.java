package com.dalsabex.pelnedex.utils;

import app.util.DebugLog;

/**
 * Log calls of the other version's classes, handed to app.util.DebugLog.
 */
public abstract class Logger {

    /**
     * The tag of the method that calls getTag.
     */
    public static String getTag() {
        return DebugLog.callerTag();
    }

    public static void D(String tag, String msg) {
        DebugLog.logDebug(tag, msg);
    }

    public static void W(String tag, String msg) {
        DebugLog.logWarning(tag, msg);
    }

    /**
     * Debug line whose tag says whether it came from the main thread.
     */
    public static void TD(String tag, String msg) {
        DebugLog.logMainThreadDebug(tag, msg);
    }
}
