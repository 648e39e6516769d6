/*
 * Handles the upload started by UploadSkinThread. It first posts a progress dismissal, then on
 * success puts the uploaded URL, passed through UserSession.encodeUri, into a remote skin-loading
 * address and opens LoadSkinWebviewActivity with a title and that address. On failure, or when
 * RESULT is missing, it shows the upload error alert instead.
 */
package com.dalsabex.pelnedex.viewer;

import app.util.DebugLog;
import app.util.Dialogs;

import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.StringResources;

import android.content.Intent;

import com.dalsabex.pelnedex.webview.LoadSkinWebviewActivity;

import org.json.JSONException;
import org.json.JSONObject;

class UploadSkinCallback implements UserSession.ApiCallback {
    final UploadSkinThread thread;

    @Override
    public void onResult(boolean success, JSONObject result) {
        // Posted before branching so both outcomes close the dialog; posting through the handler
        // runs the dismissal on that handler's thread whatever thread delivers onResult.
        ViewerActivity.getHandler(this.thread.activity).post(new HideProgressOnUiRunnable(this));
        if (!success) {
            DebugLog.logDebug(DebugLog.callerTag(), "Upload error ");
            Dialogs.showAlertOnUiThread(this.thread.context, this.thread.activity.getString(StringResources.upload_error), null);
        }
        else {
            String uploadedUrl = "";
            try {
                uploadedUrl = result.getString("RESULT");
                DebugLog.logDebug(DebugLog.callerTag(), "Upload Result " + uploadedUrl);
                // The uploaded URL becomes a query value inside another URL, which is why it goes
                // through encodeUri before being appended.
                String remoteUrl = "https://minecraft.net/profile/skin/remote?url=" + UserSession.getInstance().encodeUri(uploadedUrl);
                DebugLog.logDebug(DebugLog.callerTag(), "Encode Url " + remoteUrl);
                Intent intent = new Intent(this.thread.context, LoadSkinWebviewActivity.class);
                intent.putExtra("WEBVIEW_TITLE", this.thread.activity.getString(StringResources.upload_skin_title));
                intent.putExtra("WEBVIEW_URL", remoteUrl);
                this.thread.activity.startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
                // A response without RESULT counts as an upload error, with the same alert as a
                // failed request.
                Dialogs.showAlertOnUiThread(this.thread.context, this.thread.activity.getString(StringResources.upload_error), null);
            }
        }
    }

    UploadSkinCallback(UploadSkinThread thread) {
        this.thread = thread;
    }
}
