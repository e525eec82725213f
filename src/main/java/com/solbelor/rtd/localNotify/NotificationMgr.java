/*
 * Schedules and cancels local notifications for the activity that UnityPlayer reports as current.
 * addNotification builds the notification right away, then uses AlarmManager to set a broadcast to
 * NotificationPublisher, which posts it later. Each alarm is keyed by the caller's id, used both
 * as the PendingIntent request code and as the notification id. A later call with the same id
 * replaces the earlier pending broadcast.
 */
package com.solbelor.rtd.localNotify;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class NotificationMgr
{
    private static final String SK_NOTIFY_TAG = "SKNotifyMgr";


    public static void init()
    {
        Log.i(SK_NOTIFY_TAG, "Notification Manager Init");
    }

    /**
     * The delay is in seconds; the notification object is built now and carried inside the
     * broadcast intent.
     */
    public static void addNotification(int id, String content, int delay)
    {
        Notification notification = generateNotification(content);

        Intent notificationIntent = new Intent(UnityPlayer.currentActivity, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, id);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
        // FLAG_CANCEL_CURRENT drops any earlier pending broadcast with the same id, so a repeated
        // id replaces the old alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, id, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Counts on the clock since boot, with one second added; for example, delay 5 fires 5*1000
        // + 1000 = 6000 ms from now, and the alarm can wake the device.
        long futureInMillis = SystemClock.elapsedRealtime() + (delay * 1000L) + 1000;
        AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);

        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);

        Log.i(SK_NOTIFY_TAG, "Add Notification ID[" + id + "] Delay [" + delay + "]" + " Content[" + content + "]");
    }

    public static void cancleNotification(int id)
    {
        // Rebuilds a broadcast with the same target class and request code id so that AlarmManager
        // can match the alarm set in addNotification.
        Intent notificationIntent = new Intent(UnityPlayer.currentActivity, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, id);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, id, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        ((AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);

        Log.i(SK_NOTIFY_TAG, "Cancel Notification ID[" + id + "]");
    }

    @SuppressLint("NewApi")
    private static Notification generateNotification(String content)
    {

        // Tapping the notification reopens the current activity using its own launch intent.
        Intent notificationIntent = UnityPlayer.currentActivity.getIntent();
        PendingIntent pendingIntent = PendingIntent.getActivity(UnityPlayer.currentActivity.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String contentTitle = "";
        ApplicationInfo applicationInfo = null;
        Context context = null;

        // The title is the app's label, and its icon is used as both the small and the large icon.
        try {
            context = UnityPlayer.currentActivity.getApplicationContext();
            PackageManager packageManager = context.getPackageManager();

            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            contentTitle = packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("Unity", "failed, reason: get applicationInfo failed.");
        }


        Notification.Builder nb = new Notification.Builder(UnityPlayer.currentActivity);
        nb.setContentTitle(contentTitle)
                .setSmallIcon(applicationInfo.icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), applicationInfo.icon))
                .setStyle(new Notification.BigTextStyle().bigText(content))
                .setContentText(content)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis());
        // On Android O and later, the channel id is the package name, the same one
        // NotificationPublisher creates before posting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nb.setChannelId(context.getPackageName());

        return nb.build();
    }
}
