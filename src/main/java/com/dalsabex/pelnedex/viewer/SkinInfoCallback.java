/*
 * Handles the server reply for one skin's details. On failure it either reports to the thread's
 * callback or shows an error with a reload option. On success it copies the skin's fields into the
 * fragment's shared skin data map under upper-case keys, marks the skin as owned when the
 * logged-in user uploaded it, and keeps a short list of recent comments. It then clears the
 * loading state, notifies the callback and posts a UI refresh. A JSON parse error also clears
 * loading and posts the refresh, but reports failure.
 */
package com.dalsabex.pelnedex.viewer;

import app.util.DebugLog;
import app.util.AppUtils;

import com.dalsabex.pelnedex.UserSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SkinInfoCallback implements UserSession.ApiCallback {
	final SkinInfoThread thread;

	SkinInfoCallback(SkinInfoThread thread) {
		this.thread = thread;
	}

	@Override
	public void onResult(boolean success, JSONObject response) {
		// With a callback, the caller handles the failure itself; only without one is the error
		// logged and shown to the user, with ReloadCompleteCallback attached.
		if (!success) {
			if (this.thread.callback != null) {
				this.thread.callback.onSkinLoaded(false, null);
			} else {
				DebugLog.logWarning(DebugLog.callerTag(), "Load Skin Error " + response);

				AppUtils.showErrorWithCallback(
						ViewerFragment.contextOf(this.thread.fragment)
						, response
						, new ReloadCompleteCallback(this));
			}
			// Loading is cleared on both failure branches before returning.
			ViewerFragment.setLoadingState(this.thread.fragment, false);
			return;
		}
        try {
            JSONObject skin = response.getJSONObject("data");
            // optBoolean yields false when arm3px is absent, so a missing flag maps to STEVE.
            boolean arm3px = skin.optBoolean("arm3px");
            // getString, getInt, getLong and getJSONObject throw JSONException when a field is
            // missing, which sends the whole parse to the failure path; the opt calls fall back to
            // defaults instead.
            String title = skin.getString("title");
            String type = arm3px ? "ALEX" : "STEVE";
			boolean likedByMe = skin.optBoolean("liked_by_me");
			String uploaderUserId = skin.getJSONObject("user").optString("userid");
			String uploaderUserName = skin.getJSONObject("user").optString("username");
			String uploaderAvatarUrl = skin.getJSONObject("user").getJSONObject("avatar").getString("url");
			String description = skin.optString("description");
			int likes = skin.getInt("likes");
			int comments = skin.getInt("comments");
			// created_time is scaled by 1000, so a value of 5 is stored in CREATED as 5000; views
			// is stored unchanged as DOWNLOADED.
			long created = skin.getLong("created_time") * 1000L;
			long downloaded = skin.getLong("views");
			JSONObject credit = skin.optJSONObject("credit_to");

			// Ownership is only ever set to true here; a mismatch leaves the existing flag as it
			// is.
			if (UserSession.getInstance().isLoggedIn()
					&& uploaderUserId.contentEquals(UserSession.getInstance().getCurrentUserId())) {
				ViewerFragment.setOwnedFlag(this.thread.fragment, true);
			}

			// A title already on the fragment wins over the server title, and TITLE is then
			// written from whichever one the fragment holds.
			if (ViewerFragment.titleOf(this.thread.fragment) == null) {
				ViewerFragment.setTitleOf(this.thread.fragment, title);
			}

			ViewerFragment.skinDataOf(this.thread.fragment).put("TITLE", ViewerFragment.titleOf(this.thread.fragment));
            ViewerFragment.skinDataOf(this.thread.fragment).put("TYPE", type);
			ViewerFragment.skinDataOf(this.thread.fragment).put("LIKED_BY_ME", likedByMe);
			ViewerFragment.skinDataOf(this.thread.fragment).put("UPLOADER_USER_ID", uploaderUserId);
			ViewerFragment.skinDataOf(this.thread.fragment).put("UPLOADER_USER_NAME", uploaderUserName);
			ViewerFragment.skinDataOf(this.thread.fragment).put("UPLOADER_AVATAR_URL", uploaderAvatarUrl);
			if (description != null) {
				ViewerFragment.skinDataOf(this.thread.fragment).put("DESCRIPTION", description);
			}
			ViewerFragment.skinDataOf(this.thread.fragment).put("LIKES", likes);
			ViewerFragment.skinDataOf(this.thread.fragment).put("COMMENTS", comments);
			ViewerFragment.skinDataOf(this.thread.fragment).put("CREATED", created);
			ViewerFragment.skinDataOf(this.thread.fragment).put("DOWNLOADED", downloaded);
			if (credit != null) {
				// Credit is kept as JSON text rather than as an object.
				ViewerFragment.skinDataOf(this.thread.fragment).put("CREDIT", credit.toString());
			}
			if (skin.has("recent_comments")) {
				JSONArray commentData = skin.getJSONArray("recent_comments");
				ArrayList<HashMap<String, Serializable>> commentArrayList = new ArrayList<>();
				// Walk from the newest entry and keep at most two comments
				for (int i = commentData.length() - 1; i >= 0; --i) {
					// The limit counts only comments that were actually added, so skipped or
					// filtered entries do not use up a slot. For example, with five entries where
					// index 4 is filtered, indices 3 and 2 are kept and the loop stops at index 1.
					if (commentArrayList.size() == 2) {
						break;
					}
					HashMap<String, Serializable> commentInfo = new HashMap<>();
					String commentId = commentData.getJSONObject(i).getString("id");
					JSONObject userInfo = commentData.getJSONObject(i).getJSONObject("user");
					// An entry with an empty user object is logged and skipped rather than added.
					if (userInfo.length() == 0) {
						DebugLog.logWarning(DebugLog.callerTag(), i + " Skip UserInfo " + userInfo);
					} else {
						String userName = userInfo.optString("username");
						String userId = userInfo.optString("userid");
						String url = null;
						String frameId = null;
						// Without an avatar object, both the avatar URL and the frame id are
						// stored as null.
						if (userInfo.has("avatar")) {
							url = userInfo.getJSONObject("avatar").getString("url");
							frameId = userInfo.getJSONObject("avatar").optString("frameid");
						}
						boolean userMe = userInfo.has("me") ? userInfo.getBoolean("me") : false;
						String comment = commentData.getJSONObject(i).getString("comment");
						double createdTime = commentData.getJSONObject(i).getDouble("created_time");
						if (!AppUtils.isCommentFiltered(comment)) {
							commentInfo.put("ID", commentId);
							commentInfo.put("USER_ID", userId);
							commentInfo.put("USER_AVATAR_URL", url);
							commentInfo.put("USER_AVATAR_FRAME_ID", frameId);
							commentInfo.put("IS_ME", userMe);
							commentInfo.put("USERNAME", userName);
							commentInfo.put("COMMENT", comment);
							commentInfo.put("CREATED", createdTime);
							commentArrayList.add(commentInfo);
						}
					}
				}
				// The kept comments, at most two, are then reordered by CreatedComparator, so the
				// list order does not depend on the reverse walk above.
				Collections.sort(commentArrayList, new CreatedComparator(this));
				ViewerFragment.skinDataOf(this.thread.fragment).put("COMMENT_LIST", commentArrayList);
			}
			// Loading is cleared before the callback runs, and the callback receives the
			// fragment's own map, not a copy.
			ViewerFragment.setLoadingState(this.thread.fragment, false);
			if (this.thread.callback != null) {
				this.thread.callback.onSkinLoaded(true, ViewerFragment.skinDataOf(this.thread.fragment));
			}
			// The UI refresh is posted to the fragment's handler rather than run here.
			this.thread.fragment.handler.post(new RefreshUiRunnable(this));
        } catch (JSONException e) {
            e.printStackTrace();
			ViewerFragment.setLoadingState(this.thread.fragment, false);
			if (this.thread.callback != null) {
				this.thread.callback.onSkinLoaded(false, null);
			}
			this.thread.fragment.handler.post(new RefreshUiRunnable(this));
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

	}
}
