// Stand-in for Cognito's caching credentials: a refresh asks the app's identity provider and holds the session for an hour.
package com.amazonaws.auth;

import android.content.Context;
import com.amazonaws.regions.Regions;
import java.util.Date;

public class CognitoCachingCredentialsProvider {
    private static final long SESSION_MILLIS = 60 * 60 * 1000L;

    private final AWSAbstractCognitoDeveloperIdentityProvider provider;
    private Date expiration;

    public CognitoCachingCredentialsProvider(Context context, AWSAbstractCognitoDeveloperIdentityProvider provider, Regions region) {
        this.provider = provider;
    }

    public synchronized Date getSessionCredentitalsExpiration() { return expiration; }

    public synchronized void refresh() {
        provider.refresh();
        expiration = new Date(System.currentTimeMillis() + SESSION_MILLIS);
    }

    public synchronized void clear() { expiration = null; }
}
