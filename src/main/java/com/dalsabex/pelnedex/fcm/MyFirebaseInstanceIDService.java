/*
 * Handles Firebase token-refresh callbacks by reading the current registration token, logging it
 * and sending it to the backend through NetworkManager, whose reply is only logged.
 */
package com.dalsabex.pelnedex.fcm;

import android.util.Log;

import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.utils.Logger;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.json.JSONObject;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";


    @Override
    public void onTokenRefresh() {

        //Get hold of the registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        //Log the token
        Log.d(TAG, "Firebase Refreshed token: " + refreshedToken);
        // The token can change at any time, so it is pushed on every refresh rather than cached
        // locally.
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(final String token) {
        // Send to server.
        NetworkManager.instance().UpdateUserToken(null, token, new NetworkManager.OnCompleteListener() {
            @Override
            public void onComplete(boolean success, JSONObject results) {
                Logger.W(Logger.getTag(), "Update FCM Token :: " + token + " :: " + success + " :: " + results);
            }
        });
    }

}
