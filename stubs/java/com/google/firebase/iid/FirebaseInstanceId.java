// Stand-in for Firebase Instance ID: no push service here, so there is no token.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.IOException;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() { return INSTANCE; }

    public String getToken() { return null; }

    public Task<InstanceIdResult> getInstanceId() { return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE")); }
}
