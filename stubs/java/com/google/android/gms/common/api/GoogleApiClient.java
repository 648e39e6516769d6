// Stand-in for Google Play services' GoogleApiClient: builds a client that connects to nothing.
package com.google.android.gms.common.api;

import android.content.Context;
import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        public Builder(Context context) {}

        public Builder addApi(Object api) { return this; }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) { return this; }

        public GoogleApiClient build() { return new GoogleApiClient(); }
    }
}
