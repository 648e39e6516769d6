// Stand-in for Google's Consent SDK: the user is outside the EEA unless a test sets the debug
// geography, and consent stays as set.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    private static ConsentInformation instance;
    private ConsentStatus status = ConsentStatus.UNKNOWN;
    private DebugGeography geography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) instance = new ConsentInformation();
        return instance;
    }

    public void setTagForUnderAgeOfConsent(boolean underAge) {}

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onConsentInfoUpdated(status);
    }

    public void setDebugGeography(DebugGeography geography) { this.geography = geography; }

    public boolean isRequestLocationInEeaOrUnknown() { return geography == DebugGeography.DEBUG_GEOGRAPHY_EEA; }

    public ConsentStatus getConsentStatus() { return status; }

    public void setConsentStatus(ConsentStatus status) { this.status = status; }
}
