// Stand-in for Facebook login: there is no Facebook here, so the login is a request for a result that
// whoever answers it (a test, a run) plays Facebook: RESULT_OK with the extras "user_id" and
// "access_token" logs in (CallbackManager hands it on), any other answer is a cancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import androidx.fragment.app.Fragment;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import java.util.Collection;
import java.util.Date;

public class LoginManager {
    /** The SDK's login request code (CallbackManagerImpl's Login offset). */
    public static final int REQUEST_CODE = 0xface;
    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() { return INSTANCE; }

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        fragment.startActivityForResult(request(), REQUEST_CODE);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(request(), REQUEST_CODE);
    }

    public void logOut() { AccessToken.setCurrentAccessToken(null); }

    private static Intent request() {
        return new Intent().setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
    }

    /** The answer to the login request; its token becomes the current one, without an expiry (as the SDK's when none is given). */
    public boolean onActivityResult(int resultCode, Intent data) {
        if (callback == null) {
            return false;
        }
        String token = resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra("access_token") : null;
        if (token == null) {
            callback.onCancel();
        } else {
            AccessToken.setCurrentAccessToken(new AccessToken(token, data.getStringExtra("user_id"), new Date(Long.MAX_VALUE)));
            callback.onSuccess(new LoginResult(AccessToken.getCurrentAccessToken()));
        }
        return true;
    }
}
