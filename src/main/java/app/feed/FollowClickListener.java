/*
 * Handles a follow button click: it requires a logged-in session, reads FOLLOWED and USER_ID from
 * the button's tag, records the button on the adapter and starts a FollowThread behind a progress
 * dialog.
 */
package app.feed;

import app.util.DebugLog;
import app.util.AppUtils;
import app.util.Dialogs;

import android.view.View;
import android.widget.ImageButton;

import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.UserSession;

import java.util.HashMap;
import java.util.Map;

class FollowClickListener implements View.OnClickListener {
    final FeedAdapter adapter;

    FollowClickListener(FeedAdapter adapter) {
    	this.adapter = adapter;
    }

    public void onClick(final View view) {
    	if( !UserSession.getInstance().isLoggedIn() ) {
    		Dialogs.showAlertOnUiThread( FeedAdapter.getContext(adapter), null, 
    				FeedAdapter.getContext(adapter).getString(StringResources.loginRequired) );
    		return ;
    	}

    	Map v = (HashMap)view.getTag();
    	
    	// Stored before the request so FollowCallback can update this button; a newer click
    	// overwrites it.
    	FeedAdapter.setFollowButton(adapter, (ImageButton)view);
    	boolean followed = ((Boolean)v.get("FOLLOWED")).booleanValue();
    	String id = (String)v.get("USER_ID");
		DebugLog.logWarning(DebugLog.callerTag(), "Info : "+followed + 
				", " + id);
    	
    	AppUtils.showProgress(FeedAdapter.getContext(adapter), FeedAdapter.getContext(adapter).getString(StringResources.progressMessage));
        new FollowThread(this, id, followed).start();
    }
}
