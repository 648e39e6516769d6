// Stand-in for Firebase Cloud Messaging: no push service here, so there is no token.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.IOException;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public Task<Void> subscribeToTopic(String topic) { return Tasks.forResult(null); }

    public Task<String> getToken() { return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE")); }
}
