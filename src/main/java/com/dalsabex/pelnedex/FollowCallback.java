/*
 * Handles the server reply to a follow toggle. Errors are reported directly; on success it logs
 * analytics, then posts FollowUiUpdater to the activity's main handler for the visible changes.
 */
package com.dalsabex.pelnedex;

import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.DebugLog;

import java.util.HashMap;

import org.json.JSONObject;

class FollowCallback implements UserSession.ApiCallback {
    final FollowThread thread;

    FollowCallback(FollowThread thread) {
        this.thread = thread;
    }

    @Override
    public void onResult(boolean success, JSONObject result) {
        if (!success) {
            AppUtils.dismissProgress(MainActivity.getAppContext(this.thread.clickListener.activity));
            AppUtils.showError(MainActivity.getAppContext(this.thread.clickListener.activity), result);
            return;
        }
        DebugLog.logWarning(DebugLog.callerTag(), "Follow... result.. "+result);
        HashMap<String, Object> info = new HashMap<>();
        info.put("place", "profile");
        info.put("result", "success");
        // followedByMe is the state before the click, so false here means a follow was just
        // requested and the event is named follow.
        AnalyticsTracker.getInstance().trackEvent(!this.thread.followedByMe?"follow":"unfollow", info);
        this.thread.clickListener.activity.mainHandler.post(new FollowUiUpdater(this));
    }
}
