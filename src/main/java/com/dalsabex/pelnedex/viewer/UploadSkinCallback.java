package com.dalsabex.pelnedex.viewer;

import app.util.DebugLog;
import app.util.Dialogs;

import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.StringResources;

import android.content.Intent;

import com.dalsabex.pelnedex.webview.LoadSkinWebviewActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the upload started by UploadSkinThread. On success it opens the remote-skin page in a
 * web view for the uploaded image.
 */
class UploadSkinCallback implements UserSession.ApiCallback {
    final UploadSkinThread thread;

    @Override
    public void onResult(boolean success, JSONObject result) {
        // The progress dialog is hidden first, on both outcomes.
        ViewerActivity.getHandler(this.thread.activity).post(new HideProgressOnUiRunnable(this));
        if (!success) {
            DebugLog.logDebug(DebugLog.callerTag(), "Upload error ");
            Dialogs.showAlertOnUiThread(this.thread.context, this.thread.activity.getString(StringResources.upload_error), null);
        }
        else {
            String s = "";
            try {
                s = result.getString("RESULT");
                DebugLog.logDebug(DebugLog.callerTag(), "Upload Result " + s);
                // RESULT holds the uploaded image's URL. It is encoded before being appended as
                // the url query value.
                String thread = "https://minecraft.net/profile/skin/remote?url=" + UserSession.getInstance().encodeUri(s);
                DebugLog.logDebug(DebugLog.callerTag(), "Encode Url " + thread);
                Intent activity = new Intent(this.thread.context, LoadSkinWebviewActivity.class);
                activity.putExtra("WEBVIEW_TITLE", this.thread.activity.getString(StringResources.upload_skin_title));
                activity.putExtra("WEBVIEW_URL", thread);
                this.thread.activity.startActivity(activity);
            } catch (JSONException e) {
                e.printStackTrace();
                Dialogs.showAlertOnUiThread(this.thread.context, this.thread.activity.getString(StringResources.upload_error), null);
            }
        }
    }

    UploadSkinCallback(UploadSkinThread thread) {
        this.thread = thread;
    }
}
