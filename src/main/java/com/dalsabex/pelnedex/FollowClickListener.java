/*
 * Turns a click into a background FollowThread. The clicked view's tag carries the current state
 * as a map with FOLLOWED_BY_ME, USER_ID and USER_NAME, the same shape FollowUiUpdater writes back
 * after each change.
 */
package com.dalsabex.pelnedex;

import app.util.AppUtils;
import app.util.DebugLog;

import android.view.View;

import java.util.Map;

class FollowClickListener implements View.OnClickListener {
    final MainActivity activity;

    FollowClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        DebugLog.logWarning(DebugLog.callerTag(), "Follow / Unfollow.. "+v.getTag());
        if (!UserSession.getInstance().isLoggedIn()) {
            this.activity.openLoginTab();
            return;
        }
        if (v.getTag()!=null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> info = (Map<String, Object>)v.getTag();
            boolean followed = false;
            // A missing key counts as not followed; a present value must be a Boolean for the cast
            // to succeed.
            if (info.containsKey("FOLLOWED_BY_ME") && (boolean)info.get("FOLLOWED_BY_ME")) {
                followed = true;
            }
            String userId = null;
            if (info.containsKey("USER_ID")) {
                userId = String.valueOf(info.get("USER_ID"));
            }
            String userName = null;
            if (info.containsKey("USER_NAME")) {
                userName = String.valueOf(info.get("USER_NAME"));
            }
            // Without a USER_ID the click does nothing and no progress dialog appears; otherwise
            // the progress shown here is dismissed later by FollowCallback or FollowUiUpdater.
            if (userId!=null) {
                DebugLog.logWarning(DebugLog.callerTag(), "Info : "+followed+", "+userId);
                AppUtils.showProgress(MainActivity.getAppContext(this.activity), this.activity.getString(StringResources.followProgressText));
                new FollowThread(this, userId, followed, userName).start();
            }
        }
    }
}
