// Stand-in for Tapjoy: takes the consent and does nothing else.
package com.tapjoy;

public final class Tapjoy {
    private Tapjoy() {}

    public static void setUserConsent(String consent) {}
}
