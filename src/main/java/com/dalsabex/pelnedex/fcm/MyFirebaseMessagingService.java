/*
 * Handles Firebase Cloud Messaging callbacks. A new registration token is sent through
 * UserSession's push-token update and the outcome is logged. For an incoming message, the sender,
 * the data payload and the notification title and body are logged.
 */
package com.dalsabex.pelnedex.fcm;

import app.util.DebugLog;

import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.StringResources;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * 토큰 refresh 시 발생하는 콜백 메소드
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        //update Token
        UserSession.getInstance().updatePushTokens(null, token, new UserSession.ApiCallback() {
            @Override
            public void onResult(boolean success, JSONObject resultJson) {
                DebugLog.logWarning(DebugLog.callerTag(), "[FCM]Update FCM Token :: " + token + " :: " + success + " :: " + resultJson);
            }
        });
    }

    //Message가 전송되었을 때 호출되는 콜백 메소드
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        DebugLog.logWarning(DebugLog.callerTag(), "Firebase Received : " + remoteMessage.getData());
        DebugLog.logWarning(DebugLog.callerTag(), "From: " + remoteMessage.getFrom());

        // The data map is logged a second time under its own label only when it is not empty.
        if (remoteMessage.getData().size() > 0) {
            DebugLog.logWarning(DebugLog.callerTag(), "Message data payload: " + remoteMessage.getData());
        }

        getString(StringResources.push_message_text);
        // Data-only messages carry no notification, so the body and title are read only after this
        // null check.
        if (remoteMessage.getNotification() != null) {
            DebugLog.logWarning(DebugLog.callerTag(), "Message Notification Body: " + remoteMessage.getNotification().getBody() + " :: " + remoteMessage.getNotification().getTitle());
            remoteMessage.getNotification().getTitle();
            remoteMessage.getNotification().getBody();
        }
    }
}
