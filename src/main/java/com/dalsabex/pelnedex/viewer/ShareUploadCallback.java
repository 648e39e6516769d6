/*
 * Handles the result of the share upload started by ShareUrlThread. On success it takes a share id
 * from the uploaded file URL, appends it to the session's share URL and asks UserSession to
 * shorten that link, handing off to ShareUrlCallback. On failure, or when RESULT is missing, it
 * dismisses the progress dialog and shows an error built from the result.
 */
package com.dalsabex.pelnedex.viewer;

import app.util.AppUtils;
import app.util.BitmapUtils;
import app.util.DebugLog;

import com.dalsabex.pelnedex.UserSession;

import org.json.JSONException;
import org.json.JSONObject;

class ShareUploadCallback implements UserSession.ApiCallback {
    final ShareUrlThread shareThread;
    /**
     * Local path of the uploaded file, used here only to log its XMP metadata next to the result.
     */
    final String path;

    ShareUploadCallback(ShareUrlThread shareUrlThread, String path) {
        this.shareThread = shareUrlThread;
        this.path = path;
    }

    @Override
    public void onResult(boolean success, JSONObject result) {
        if (!success) {
            AppUtils.dismissProgress(ViewerActivity.getActivityContext(this.shareThread.activity));
            AppUtils.showError(ViewerActivity.getActivityContext(this.shareThread.activity), result);
            return;
        }

        try {
            String url = result.getString("RESULT");
            DebugLog.logDebug(DebugLog.callerTag(), "Upload Result " + url + "\n\n" + BitmapUtils.readXmpMetadata(path));
            String shareUrl = UserSession.getInstance().getShareUrl(UserSession.ShareType.SHARE);
            // Worked example: for a RESULT ending in /files/ab12.png, last is the index of the
            // final slash, sid becomes ab12 and shareUrlPath is shareUrl followed by /ab12.
            int last = url.lastIndexOf("/");
            // file name of the uploaded image without its 4-character extension
            String sid = url.substring(last + 1, url.length() - 4);
            // The dialog is closed before the shorten request, so the success path does not keep
            // it open while waiting for the shortener.
            AppUtils.dismissProgress(ViewerActivity.getActivityContext(this.shareThread.activity));
            String shareUrlPath = shareUrl + "/" + sid;
            UserSession.getInstance().shortenUrl(shareUrlPath, new ShareUrlCallback(this, shareUrlPath));
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.dismissProgress(ViewerActivity.getActivityContext(this.shareThread.activity));
            AppUtils.showError(ViewerActivity.getActivityContext(this.shareThread.activity), result);
        }

    }
}
