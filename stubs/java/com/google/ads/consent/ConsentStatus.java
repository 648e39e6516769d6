// Stand-in for Google's Consent SDK: the user is outside the EEA and consent stays as set.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
