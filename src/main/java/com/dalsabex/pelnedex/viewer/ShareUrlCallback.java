/*
 * Final step of the share flow: receives the shortener's response, picks the URL to share and then
 * either launches a text share or posts a CopyUrlRunnable to the viewer handler, as chosen by
 * ShareUrlThread.shareAsText. When the response has no data.url entry, or data cannot be read as
 * JSON, the unshortened link from the constructor is used instead.
 */
package com.dalsabex.pelnedex.viewer;

import app.util.DebugLog;
import app.util.AppUtils;
import app.util.JsonUtils;

import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.StringResources;

import com.google.gson.Gson;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ShareUrlCallback implements UserSession.ApiCallback {
    final ShareUploadCallback uploadCallback;
    /**
     * Unshortened share link built by ShareUploadCallback; it is the fallback when the response
     * carries no usable URL.
     */
    final String url;

    @Override
    public void onResult(boolean success, JSONObject result) {
        // Only an error is shown here; the progress dialog was already dismissed by
        // ShareUploadCallback before shortening began.
        if (!success) {
            DebugLog.logDebug(DebugLog.callerTag(), "Error :: " + result);
            AppUtils.showError(ViewerActivity.getActivityContext(this.uploadCallback.shareThread.activity), result);
        }
        else {
            Map dataMap;
            DebugLog.logDebug(DebugLog.callerTag(), "GET RESULT " + new Gson().toJson(result));
            String finalUrl = this.url;
            if(result.has("data")) {
                try {
                    dataMap = JsonUtils.toMapOrEmpty(result.getJSONObject("data"));
                    DebugLog.logDebug(DebugLog.callerTag(), "GET RESULT DATA " + dataMap);
                    // For data holding a url entry, finalUrl becomes String.valueOf of that value;
                    // for data without one, or a JSONException, it stays the long link.
                    if (dataMap.get("url") != null) {
                        finalUrl = String.valueOf(dataMap.get("url"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            DebugLog.logDebug(DebugLog.callerTag(), "GET RESULT URL " + finalUrl);
            if (this.uploadCallback.shareThread.shareAsText) {
                ViewerActivity.launchTextShare(this.uploadCallback.shareThread.activity, this.uploadCallback.shareThread.activity.getString(StringResources.share_url_title), finalUrl);
            }
            else {
                // The clipboard write and toast go through the handler inside CopyUrlRunnable
                // rather than running in this callback directly.
                ViewerActivity.getHandler(this.uploadCallback.shareThread.activity).post(new CopyUrlRunnable(this, finalUrl));
            }
        }

    }

    ShareUrlCallback(ShareUploadCallback uploadCallback, String url) {
        this.uploadCallback = uploadCallback;
        this.url = url;
    }
}
