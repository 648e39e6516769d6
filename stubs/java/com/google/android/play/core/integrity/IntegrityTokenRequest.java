// Stand-in for Play Integrity's token request.
package com.google.android.play.core.integrity;

public class IntegrityTokenRequest {
    public static Builder builder() { return new Builder(); }

    /**
     * Nonce and project number are dropped here.
     */
    public static class Builder {
        public Builder setNonce(String nonce) { return this; }

        public Builder setCloudProjectNumber(long number) { return this; }

        public IntegrityTokenRequest build() { return new IntegrityTokenRequest(); }
    }
}
