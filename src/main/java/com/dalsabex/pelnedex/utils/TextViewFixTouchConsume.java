package com.dalsabex.pelnedex.utils;

import android.text.method.LinkMovementMethod;

/** Holds the movement method that the screens give text views with clickable spans. */
public class TextViewFixTouchConsume {
    /** Opens the span under a tap, as LinkMovementMethod does. */
    public static class LocalLinkMovementMethod extends LinkMovementMethod {
        private static LocalLinkMovementMethod sInstance;

        public static LocalLinkMovementMethod getInstance() {
            if (sInstance == null)
                sInstance = new LocalLinkMovementMethod();
            return sInstance;
        }
    }
}
