/*
 * Runs the follow request off the calling thread, asking UserSession for the opposite of
 * followedByMe, the state captured at click time, and handing the reply to FollowCallback.
 */
package com.dalsabex.pelnedex;

class FollowThread extends Thread {
    final FollowClickListener clickListener;
    final String userId;
    final boolean followedByMe;
    final String userName;

    FollowThread(FollowClickListener clickListener, String userId, boolean followedByMe, String userName) {
        this.clickListener = clickListener;
        this.userId = userId;
        this.followedByMe = followedByMe;
        this.userName = userName;
    }

    @Override
    public void run() {
        UserSession.getInstance().followUser(this.userId, !this.followedByMe, new FollowCallback(this));
    }
}
