/*
 * Turns an upload reply into an export link for the viewer. It closes the progress indicator and
 * stops if the fragment has no activity, and a failure shows the upload-failed alert. On success
 * it reads RESULT from the reply and encodes it. It builds the link from the url in the export
 * object of the fetched config, or from a fixed default prefix, then passes it to showExportUrl.
 */
package com.dalsabex.pelnedex.viewer;

import app.util.DebugLog;
import app.util.Dialogs;

import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.StringResources;

import org.json.JSONException;
import org.json.JSONObject;

class UploadResultRunnable implements Runnable {
    final JSONObject result;
    final boolean success;
    final UploadResultCallback callback;

    UploadResultRunnable(UploadResultCallback uploadResultCallback, boolean success, JSONObject result) {
        this.callback = uploadResultCallback;
        this.success = success;
        this.result = result;
    }

    @Override
    public void run() {
        Dialogs.dismissProgress();
        if (this.callback.thread.fragment.getActivity() == null) {
            return;
        }
        if (!this.success) {
            DebugLog.logDebug(DebugLog.callerTag(), "Upload error ");
            Dialogs.showAlertOnUiThread(this.callback.thread.context, this.callback.thread.fragment.getString(StringResources.uploadFailed), null);
            return;
        }
        try {
            // A reply without RESULT throws a JSONException. The outer catch handles it and shows
            // the upload-failed alert.
            String resultUrl = this.result.getString("RESULT");
            DebugLog.logDebug(DebugLog.callerTag(), "Upload Result " + resultUrl);
            String encodedUrl = UserSession.getInstance().encodeUri(resultUrl);
            String config = UserSession.getInstance().fetchConfig();
            // Used when the server config has no usable export url
            String defaultPrefix = "https://minecraft.net/profile/skin/remote?url=";
            String exportUrl;
            try {
                DebugLog.logDebug(DebugLog.callerTag(), "Encode Url config " + config);
                String serverUrl = new JSONObject(config).optJSONObject("export").getString("url");
                DebugLog.logDebug(DebugLog.callerTag(), "Encode Url from server " + serverUrl);
                // A [URL] placeholder is replaced by the encoded result. For example, a template
                // ending in ?u=[URL] gives ?u= followed by the encoded value. A server url without
                // the placeholder is not used, and the default prefix applies instead.
                if (serverUrl.contains("[URL]")) {
                    exportUrl = serverUrl.replace("[URL]", encodedUrl);
                } else {
                    exportUrl = defaultPrefix + encodedUrl;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                exportUrl = defaultPrefix + encodedUrl;
            } catch (NullPointerException e) {
                e.printStackTrace();
                exportUrl = defaultPrefix + encodedUrl;
            }
            DebugLog.logDebug(DebugLog.callerTag(), "Encode Url " + exportUrl);
            ViewerFragment.showExportUrl(this.callback.thread.fragment, exportUrl);
        } catch (JSONException e) {
            e.printStackTrace();
            Dialogs.showAlertOnUiThread(this.callback.thread.context, this.callback.thread.fragment.getString(StringResources.uploadFailed), null);
        }
    }
}
