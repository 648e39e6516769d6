// Stand-in for Google's Consent SDK: the user is outside the EEA and consent stays as set.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    private static ConsentInformation instance;
    private ConsentStatus status = ConsentStatus.UNKNOWN;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) instance = new ConsentInformation();
        return instance;
    }

    public void setTagForUnderAgeOfConsent(boolean underAge) {}

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onConsentInfoUpdated(status);
    }

    public boolean isRequestLocationInEeaOrUnknown() { return false; }

    public ConsentStatus getConsentStatus() { return status; }

    public void setConsentStatus(ConsentStatus status) { this.status = status; }
}
