/*
 * Wraps the NotificationChannel constructor, a class available only from Android API level 26.
 */
package com.dalsabex.pelnedex;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
