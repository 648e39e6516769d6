/*
 * Delivers process lifecycle events to Application's observer methods: ON_STOP calls
 * onAppBackgrounded, and ON_START calls onAppForegrounded and then onStart, in that order. Calls
 * with onAny set, and every other event, do nothing.
 */
package com.dalsabex.pelnedex;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class Application_LifecycleAdapter implements GeneratedAdapter {
    final Application app;

    Application_LifecycleAdapter(Application app) {
        this.app = app;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (!onAny) {
            if (event == Lifecycle.Event.ON_STOP) {
                // With a logger, each method runs only if approveCall allows it, which lets the
                // logger suppress a repeated call for the same event; with no logger the method
                // always runs.
                if (!hasLogger || logger.approveCall("onAppBackgrounded", 1)) {
                    app.onAppBackgrounded();
                }
            } else if (event == Lifecycle.Event.ON_START) {
                if (!hasLogger || logger.approveCall("onAppForegrounded", 1)) {
                    app.onAppForegrounded();
                }
                if (!hasLogger || logger.approveCall("onStart", 1)) {
                    app.onStart();
                }
            }
        }
    }
}
