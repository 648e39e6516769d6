/*
 * Finishes the no-count branch of FaceCheckCallback: after a successful S3 upload it sends the
 * stored face data as a PUT using that callback's session, path and final callback.
 */
package com.dalsabex.pelnedex;

import app.util.DebugLog;

import org.json.JSONObject;

class FaceUploadCallback implements UserSession.ApiCallback {
    final FaceCheckCallback faceCheckCallback;
    final JSONObject faceData;

    FaceUploadCallback(FaceCheckCallback faceCheckCallback, JSONObject faceData) {
        this.faceCheckCallback = faceCheckCallback;
        this.faceData = faceData;
    }

    @Override
    public void onResult(boolean s3Success, JSONObject s3Result) {
        if (!s3Success) {
            // An upload failure reports false with null JSON rather than the S3 result.
            this.faceCheckCallback.callback.onResult(false, null);
            return;
        }
        DebugLog.logWarning(DebugLog.callerTag(), "Success to upload face image");
        UserSession.sendWithRefreshFor(this.faceCheckCallback.session, this.faceData, "PUT", this.faceCheckCallback.path, this.faceCheckCallback.callback);
    }
}
