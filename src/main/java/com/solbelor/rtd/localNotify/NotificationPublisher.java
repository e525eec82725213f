/*
 * Receives the broadcast scheduled by NotificationMgr and posts the notification carried inside
 * it. On Android O and later, it first creates or updates a channel whose id is the package name,
 * matching the channel id the notification was built with.
 */
package com.solbelor.rtd.localNotify;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class NotificationPublisher extends BroadcastReceiver
{
    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";
    private static String SK_PUBLISHER_TAG = "SKNotifyPublisher";

    @Override
    @SuppressLint("NewApi")
    public void onReceive(Context context, Intent intent)
    {
        Log.i(SK_PUBLISHER_TAG, "Publish Notify Context [" + (context == null?0:1) + "]");

        // Defaults to 0 when the extra is missing; NotificationMgr always sets it to the caller's
        // id.
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);

        Notification notification = intent.getParcelableExtra(NOTIFICATION);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The channel name is taken from the id of the notification being posted now, and the
            // importance is maximum.
            NotificationChannel channel = new NotificationChannel(context.getPackageName(), String.valueOf(id), NotificationManager.IMPORTANCE_MAX);

            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }

        // Posting with the same id replaces any notification already shown under that id.
        notificationManager.notify(id, notification);

        Log.i(SK_PUBLISHER_TAG, "Publish Notify ID [" + id + "]");
    }
}
