/*
 * Handles the server's reply to one comment page request started by CommentLoadThread. On failure
 * it shows the error. On success it parses the page into the fragment's list, resets the ad
 * position, and for a "load previous" page puts the header label back. Both branches call
 * finishLoad.
 */
package app.share;

import com.dalsabex.pelnedex.UserSession;

import app.util.AppUtils;

import org.json.JSONObject;

class CommentLoadCallback implements UserSession.ApiCallback {
    final CommentLoadThread thread;

    CommentLoadCallback(CommentLoadThread thread) {
        this.thread = thread;
    }

    @Override
    public void onResult(boolean success, JSONObject result) {
        if (!success) {
            AppUtils.showError(CommentFragment.getAppContext(thread.fragment), result);
            CommentFragment.finishLoad(thread.fragment);
        } else {
            CommentFragment.parseCommentsFrom(thread.fragment, result, thread.newer);
            CommentFragment.finishLoad(thread.fragment);
            // Reset after finishLoad so a later insertAds pass can place a new ad.
            CommentFragment.setAdPosition(thread.fragment, -1);

            if (thread.newer) {
                CommentFragment.showLoadingTextStatic(thread.fragment);
            }
        }
    }
}
