// Stand-in for Facebook's callback manager: hands the answer to the login request to LoginManager's callback.
package com.facebook;

import android.content.Intent;
import com.facebook.login.LoginManager;

public class CallbackManager {
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return requestCode == LoginManager.REQUEST_CODE && LoginManager.getInstance().onActivityResult(resultCode, data);
    }

    public static class Factory {
        public static CallbackManager create() { return new CallbackManager(); }
    }
}
