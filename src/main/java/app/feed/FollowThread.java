/*
 * Sends the follow request off the main thread and asks for the opposite of isFollowed, so a
 * followed user is unfollowed.
 */
package app.feed;

import com.dalsabex.pelnedex.UserSession;

class FollowThread extends Thread {
    final FollowClickListener clickListener;
    final String userId;
    final boolean isFollowed;

    FollowThread(FollowClickListener clickListener, String userId, boolean isFollowed) {
		this.clickListener = clickListener;
		this.userId = userId;
		this.isFollowed = isFollowed;
    }
    
    public void run() {
    	UserSession.getInstance().followUser(this.userId, ! 
            isFollowed, new FollowCallback(this));
    }
}
