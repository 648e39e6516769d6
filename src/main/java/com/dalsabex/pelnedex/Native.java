/*
 * Loads NativeLib when the class initializes and exposes a lazily created singleton whose two
 * public methods forward to native token and signature functions.
 */
package com.dalsabex.pelnedex;

import android.content.Context;
import android.os.StrictMode;

public class Native {

    private static Native instance;

    public native String CreateTokenFromNative(String[] operands);
    public native String GetSignature(Context ctx);

    public static synchronized Native getInstance() {
        if (instance==null) {
            instance = new Native();
        }
        // Runs on every call, not just the first, and lifts all StrictMode thread checks for the
        // calling thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        return instance;
    }

    public String createToken(String[] operands) {
        return this.CreateTokenFromNative(operands);
    }

    public String getSignature(Context ctx) {
        return this.GetSignature(ctx);
    }

    static {
        System.loadLibrary("NativeLib");
    }
}
