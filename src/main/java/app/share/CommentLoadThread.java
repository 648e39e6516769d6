/*
 * Runs one comment page request off the main thread. It picks a cursor from the fragment's current
 * rows: the first comment's id when loading earlier rows (newer true), otherwise the last
 * comment's id. When ads are enabled, an ad row at either end is skipped, so with [ad, c1, c2] and
 * newer true the start cursor is c1's id. An empty list sends no cursor and gets the first page.
 */
package app.share;

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.UserSession;

import java.util.HashMap;

class CommentLoadThread extends Thread {
    final CommentFragment fragment;
    final boolean newer;

    CommentLoadThread(CommentFragment fragment, boolean newer) {
        this.fragment = fragment;
        this.newer = newer;
    }

    @Override
    public void run() {
        int lastIndex = CommentFragment.getComments(fragment).size() - 1;
        if (lastIndex < 0) lastIndex = 0;

        HashMap<String, Object> firstComment = null;
        if (CommentFragment.getComments(fragment).size() > 0) {
            firstComment = (HashMap<String, Object>) CommentFragment.getComments(fragment).get(0);
        }

        HashMap<String, Object> lastComment = null;
        if (CommentFragment.getComments(fragment).size() > 0) {
            lastComment = (HashMap<String, Object>) CommentFragment.getComments(fragment).get(lastIndex);
        }

        if (!AppConfig.adsDisabled) {
            if (firstComment != null && firstComment.containsKey("ADS")) {
                if (CommentFragment.getComments(fragment).size() > 1) {
                    firstComment = (HashMap<String, Object>) CommentFragment.getComments(fragment).get(1);
                } else {
                    firstComment = null;
                }
            }

            // If the last row is an ad, the row before it is used. With a single ad row, there is
            // no earlier row and no cursor is sent.
            if (lastComment != null && lastComment.containsKey("ADS")) {
                int prevIndex = lastIndex - 1;
                if (prevIndex >= 0) {
                    lastComment = (HashMap<String, Object>) CommentFragment.getComments(fragment).get(prevIndex);
                } else {
                    lastComment = null;
                }
            }
        }

        String startCursor = firstComment != null ? (String) firstComment.get("ID") : null;
        String endCursor = lastComment != null ? (String) lastComment.get("ID") : null;

        // Only one cursor is sent: the start cursor for a prepend, the end cursor for an append.
        if (!newer) {
            startCursor = null;
        } else {
            endCursor = null;
        }

        UserSession.getInstance().fetchComments(CommentFragment.getCommentId(fragment), startCursor, endCursor, 0, new CommentLoadCallback(this));
    }

}
