/*
 * Applies a successful follow toggle to the activity's follow button container: dismisses
 * progress, flips the label and selected state, rewrites the tag, and records the new state
 * through keepFollowState.
 */
package com.dalsabex.pelnedex;

import android.widget.TextView;

import app.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

class FollowUiUpdater implements Runnable {
    final FollowCallback callback;

    FollowUiUpdater(FollowCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        AppUtils.dismissProgress(MainActivity.getAppContext(this.callback.thread.clickListener.activity));
        TextView view = MainActivity.getFollowButtonContainer(this.callback.thread.clickListener.activity).findViewById(ResourceIds.followButtonLabel);
        // The new state is the inverse of followedByMe: false before the click gives
        // followingLabel and a selected container.
        view.setText(this.callback.thread.clickListener.activity.getString(!this.callback.thread.followedByMe?StringResources.followingLabel:StringResources.followLabel));
        MainActivity.getFollowButtonContainer(this.callback.thread.clickListener.activity).setSelected(!this.callback.thread.followedByMe);
        // A fresh tag with the flipped flag lets the next click request the reverse action.
        Map<String, Object> info = new HashMap<>();
        info.put("FOLLOWED_BY_ME", !this.callback.thread.followedByMe);
        info.put("USER_ID", this.callback.thread.userId);
        info.put("USER_NAME", this.callback.thread.userName);
        MainActivity.getFollowButtonContainer(this.callback.thread.clickListener.activity).setTag(info);
        this.callback.thread.clickListener.activity.keepFollowState(this.callback.thread.userId, !this.callback.thread.followedByMe);
    }
}
