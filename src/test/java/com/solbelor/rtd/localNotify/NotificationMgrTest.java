/*
 * Tests local notifications. addNotification must set an exact elapsed-realtime wakeup alarm, and
 * when that alarm's PendingIntent is sent, the notification must appear under the same id with the
 * app's name, the given text, the app icon and a channel named after the package. Adding an id
 * again replaces its alarm, and cancleNotification removes only its own.
 */
package com.solbelor.rtd.localNotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.solbelor.rtd.MainActivity;
import com.solbelor.jsfb.cn.quick.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationMgrTest
{
	private MainActivity activity;
	private AlarmManager alarmManager;

	@Before
	public void setUp()
	{
		activity = Robolectric.setupActivity(MainActivity.class);
		alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
	}

	@Test
	public void scheduledAlarmPostsTheNotification() throws Exception
	{
		NotificationMgr.addNotification(7, "Energy is full", 60);

		ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		// The alarm is expected one second after the given delay: 60 s gives elapsedRealtime() +
		// 61000 ms. Robolectric's clock stands still until the looper is advanced, so both
		// readings of the clock agree.
		assertEquals(SystemClock.elapsedRealtime() + 61000, alarm.getTriggerAtMs());

		// The system fires the alarm by sending its PendingIntent.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notificationManager).getNotification(7);
		assertEquals(activity.getString(R.string.app_name), shadowOf(notification).getContentTitle());
		assertEquals("Energy is full", shadowOf(notification).getContentText());
		assertEquals(R.mipmap.app_icon, notification.getSmallIcon().getResId());
		assertEquals(activity.getPackageName(), notification.getChannelId());
		assertNotNull(notificationManager.getNotificationChannel(activity.getPackageName()));
	}

	@Test
	public void cancelRemovesOnlyThatIdAndRescheduleReplaces()
	{
		NotificationMgr.addNotification(1, "one", 10);
		NotificationMgr.addNotification(2, "two", 20);
		NotificationMgr.addNotification(2, "two again", 30);
		NotificationMgr.cancleNotification(1);

		List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
		assertEquals(1, alarms.size());
		// Id 2's second call with 30 s gives + 31000, so it replaced the 20 s alarm, and id 1's
		// alarm is gone.
		assertEquals(SystemClock.elapsedRealtime() + 31000, alarms.get(0).getTriggerAtMs());
	}
}
