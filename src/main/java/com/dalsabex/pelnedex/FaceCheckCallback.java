/*
 * Continues an avatar update after a prior check. A count of one or more sends params straight out
 * as a PUT to path. Otherwise the avatar file is first uploaded to S3 under faces, and
 * FaceUploadCallback then sends the same PUT. Failures reach the wrapped callback.
 */
package com.dalsabex.pelnedex;

import app.util.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class FaceCheckCallback implements UserSession.ApiCallback {
    final UserSession session;
    final UserSession.ApiCallback callback;
    final HashMap params;
    final String path;
    final String avatarPath;
    final String fileName;

    FaceCheckCallback(UserSession session, UserSession.ApiCallback callback, HashMap params, String path, String avatarPath, String fileName) {
        this.session = session;
        this.callback = callback;
        this.params = params;
        this.path = path;
        this.avatarPath = avatarPath;
        this.fileName = fileName;
    }

    @Override
    public void onResult(boolean success, JSONObject json) {
        // A failed check is forwarded unchanged, with its original JSON.
        if (!success) {
            this.callback.onResult(success, json);
            return;
        }
        try {
            Map<String, Object> result = JsonUtils.toMapOrEmpty(json);
            int count = 0;
            JSONObject params = new JSONObject(this.params);
            if (result.containsKey("count")) {
                // Parses the value through its text, so an Integer 2 or the string "2" both give
                // 2; non-numeric text throws NumberFormatException, which is caught below.
                count = Integer.parseInt(String.valueOf(result.get("count")));
            }
            if (count >= 1) {
                UserSession.sendWithRefreshFor(this.session, params, "PUT", this.path, this.callback);
                return;
            }
            try {
                this.session.uploadToS3(this.avatarPath, "faces", this.fileName, new FaceUploadCallback(this, params));
            } catch (JSONException e) {
                e.printStackTrace();
                this.callback.onResult(false, UserSession.errorJsonFor(this.session, "Failed to update avatar"));
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            this.callback.onResult(false, UserSession.errorJsonFor(this.session, "Failed to update avatar"));
        }
    }
}
