/*
 * Tests the device helpers against Robolectric's shadows. Each test sets the state of a system
 * service, calls one static AndroidUtils method and checks its result, or the activity, dialog or
 * clipboard text it produced. Most of these methods take no context, so setUp builds MainActivity
 * before each test.
 */
package com.solbelor.rtd.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.solbelor.rtd.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest
{
	private MainActivity activity;

	@Before
	public void setUp()
	{
		activity = Robolectric.setupActivity(MainActivity.class);
	}

	@Test
	public void deviceInfo()
	{
		// These three ids must give an empty string; among them, a 14-character id fails while the
		// 15-character one below is returned as it is.
		for (String id : new String[] {null, "9774d56d682e549c", "12345678901234"})
		{
			Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, id);
			assertEquals("", AndroidUtils.getDeviceID());
		}
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "123456789012345");
		assertEquals("123456789012345", AndroidUtils.getDeviceID());

		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimCountryIso("cn");
		// The SIM country comes back upper-cased: cn gives CN.
		assertEquals("CN", AndroidUtils.getCountryCode());
	}

	@Test
	public void memory() throws Exception
	{
		// The expected size comes from the host's /proc/meminfo, whose first line is MemTotal in
		// kB. replaceAll drops every non-digit and / 1024 gives MB, e.g. 16384000 kB gives 16000.
		// The test needs a Linux host.
		String memTotal = Files.readAllLines(Paths.get("/proc/meminfo")).get(0);
		int megabytes = Integer.parseInt(memTotal.replaceAll("\\D", "")) / 1024;
		assertEquals(megabytes, AndroidUtils.getDeviceRAMMemory());
		// Devices with 1500 MB or less count as small.
		assertEquals(megabytes <= 1500, AndroidUtils.IsASmallRamMemoryDevice());

		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		memoryInfo.availMem = 3L << 30;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
		// 3L << 30 bytes is 3 GiB, reported as 3072, so the result is in MB (bytes / 1024 / 1024).
		assertEquals(3072, AndroidUtils.getAvailableMemory());
	}

	@Test
	public void isWifiOnlyForAnActiveWifiNetwork()
	{
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		assertTrue(AndroidUtils.isWifi());
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
		assertFalse(AndroidUtils.isWifi());
		// No active network counts as not Wi-Fi, with no exception.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(AndroidUtils.isWifi());
	}

	@Test
	public void isTopActivityLooksAtTheFirstTask()
	{
		ActivityManager.RunningTaskInfo ours = new ActivityManager.RunningTaskInfo();
		ours.topActivity = new ComponentName(activity, MainActivity.class);
		ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
		other.topActivity = new ComponentName("com.other", "com.other.Main");
		ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

		// Only the first task's top activity counts; with ours second, the answer is false.
		shadowOf(activityManager).setTasks(List.of(ours, other));
		assertTrue(AndroidUtils.isTopActivity(activity));
		shadowOf(activityManager).setTasks(List.of(other, ours));
		assertFalse(AndroidUtils.isTopActivity(activity));
	}

	@Test
	public void sdCardChildDirOnlyWhenMounted()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String path = AndroidUtils.getSDCardChildDir("/game");
		// The child path is appended to the external storage directory as given, leading slash
		// included, and the directory is created.
		assertEquals(Environment.getExternalStorageDirectory() + "/game", path);
		assertTrue(new File(path).isDirectory());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Any state other than mounted gives an empty string.
		assertEquals("", AndroidUtils.getSDCardChildDir("/game"));
	}

	@Test
	public void copyPasteboard()
	{
		AndroidUtils.CopyPasteboard("invite 1234");
		assertEquals("invite 1234", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
	}

	@Test
	public void installApkStartsThePackageInstaller()
	{
		AndroidUtils.InstallAPK("/sdcard/update.apk");
		Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
		// The intent is read from the application's shadow and must carry a file URI for the path,
		// the package-archive MIME type and NEW_TASK.
		assertEquals(Uri.fromFile(new File("/sdcard/update.apk")), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void showMessageOk()
	{
		AndroidUtils.showMessageOK("Update", "A new version", "OK");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Update", shadowOf(dialog).getTitle().toString());
		assertEquals("A new version", shadowOf(dialog).getMessage().toString());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
	}

	@Test
	public void startActivityAnswersWhetherItStarted()
	{
		assertTrue(AndroidUtils.startActivity("market://details?id=game", true));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse("market://details?id=game"), intent.getData());
		// NEW_TASK must be set on the intent for the URL.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// Nothing on the device handles the url.
		shadowOf(activity.getApplication()).checkActivities(true);
		// With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
		// nothing resolves; startActivity must answer false instead of throwing.
		assertFalse(AndroidUtils.startActivity("market://details?id=game", false));
	}

	/** The message that reaches GameSDK.OnAndroidPingCallBack within 10 s. */
	private static String pingAnswer() throws InterruptedException
	{
		// 200 rounds of 50 ms give about ten seconds. The looper is idled each round because the
		// answer reaches the main thread later, from another thread.
		for (int i = 0; i < 200; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer"))
			{
				if (item.msg.startsWith("GameSDK.OnAndroidPingCallBack "))
				{
					return item.msg.substring("GameSDK.OnAndroidPingCallBack ".length());
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no ping answer");
	}

	@Test
	public void pingAnswersTheAverageTime() throws Exception
	{
		ShadowLog.clear();
		// A reachable host must answer a whole-number PingTime.
		AndroidUtils.ping("127.0.0.1", 2, 5);
		assertTrue(pingAnswer().matches("\\{\"Url\":\"127.0.0.1\",\"PingTime\":\\d+\\}"));

		ShadowLog.clear();
		AndroidUtils.ping("-V", 2, 5);
		// A host that starts with - must answer PingTime -1 and log nothing under the Unity tag.
		assertEquals("{\"Url\":\"-V\",\"PingTime\":-1}", pingAnswer());
		assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
	}
}
