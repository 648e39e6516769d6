/*
 * Receives the result of a follow or unfollow request started by FollowThread and shows it in the
 * feed. On failure it closes the progress dialog and shows the error; on success it flips the
 * shared follow button, rewrites its tag and updates the matching items.
 */
package app.feed;

import app.util.AppUtils;

import com.dalsabex.pelnedex.UserSession;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class FollowCallback implements UserSession.ApiCallback {
    final FollowThread thread;

    FollowCallback(FollowThread thread) {
		this.thread = thread;
    }
    
	public void onResult(boolean success, JSONObject json) {
		if( ! success ){
			AppUtils.dismissProgress(FeedAdapter.getContext(thread.clickListener.adapter));
			AppUtils.showError(FeedAdapter.getContext(thread.clickListener.adapter), json);
			return ;
		}
		
		if( FeedAdapter.getContext(thread.clickListener.adapter)  == null
			|| FeedAdapter.getContext(thread.clickListener.adapter)  == null ) {
			return ;
		}
		
		FeedAdapter adapter = thread.clickListener.adapter;
		// The new state is the negation of the state captured at click time.
		FeedAdapter.setFollowButtonState(adapter, ! thread.isFollowed, FeedAdapter.getFollowButton(adapter));
		
		Map p = new HashMap();
		p.put("USER_ID", thread.userId );
		p.put("FOLLOWED", ! thread.isFollowed );
		FeedAdapter.getFollowButton(thread.clickListener.adapter).setTag(p);
    	FeedAdapter.syncFollowedStatus(thread.clickListener.adapter, thread.userId, ! thread.isFollowed);
        AppUtils.dismissProgress(FeedAdapter.getContext(thread.clickListener.adapter));
    	
	}
}
