// Stand-in for Play Integrity's factory.
package com.google.android.play.core.integrity;

import android.content.Context;

public final class IntegrityManagerFactory {
    private IntegrityManagerFactory() {}

    /**
     * The context is ignored here.
     */
    public static IntegrityManager create(Context context) { return new IntegrityManager(); }
}
