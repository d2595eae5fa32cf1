/*
 * Turns a broadcast carrying TIMER_ACTION into a posted notification, taking the title and body
 * from the intent's extras. Broadcasts with any other action, or a missing notification service,
 * end without posting anything.
 */
package com.seldalia.play68appsdk.lib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.seldalia.play68appsdk.R;

/**
 * Receives AlarmTimer's TIMER_ACTION and posts the notification it was scheduled with.
 */
public class AlarmReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "play68_sdk_timer";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AlarmTimer.TIMER_ACTION.equals(intent.getAction())) {
            return;
        }
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        Notification.Builder builder;
        // From Android O a notification must name a channel. Creating a channel whose id already
        // exists just updates it, so doing this on every alarm is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.app_icon)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true);
        // The id comes from title plus body, so an alarm with the same text replaces the earlier
        // notification instead of adding another. Null extras join as the text null.
        manager.notify((title + body).hashCode(), builder.build());
    }
}
