/*
 * Static helpers that let the Unity side read device facts (ID, model, OS release, memory,
 * network, locale, operator) and trigger platform actions (clipboard, APK install, opening URLs,
 * dialogs, ping). Most reach system services through UnityPlayer.currentActivity or its
 * application context, so they need a live Unity activity; isTopActivity instead uses the Context
 * it is given. No state is kept between calls. The two total-memory readers parse the first line
 * of /proc/meminfo and convert kB to MB.
 */
package com.solbelor.rtd.utils;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class AndroidUtils
{

	public static final String getDeviceID()
	{
		// Returns "" when ANDROID_ID is null, shorter than 15 characters, or equal to one fixed
		// rejected value, so callers get either a usable ID or an empty string.
		String androidID = Settings.Secure.getString(UnityPlayer.currentActivity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidID == null || androidID.equals("9774d56d682e549c") || androidID.length() < 15)
		{
			androidID = "";
		}
		return androidID;
	}

	public static final String getCountryCode()
	{
		TelephonyManager tManager = (TelephonyManager)UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		// Uses the SIM's country, unlike getCountry, which uses the default locale; e.g. "us"
		// becomes "US".
		return tManager.getSimCountryIso().toUpperCase();
	}

	public static boolean isTopActivity(Context context)
	{
		String packageName = context.getPackageName();
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the front task is fetched; true when its top activity belongs to this package.
		List<ActivityManager.RunningTaskInfo> appTask = activityManager.getRunningTasks(1);
		if ((appTask.size() > 0) && (packageName.equals(appTask.get(0).topActivity.getPackageName())))
		{
			return true;
		}
		return false;
	}

	public static final String getSdkVersion()
	{
		// Gives the same release string as getOSVersion, not the numeric API level.
		return Build.VERSION.RELEASE;
	}

	public static final String getDeviceMode()
	{
		return Build.MODEL;
	}

	public static final String getDeviceBrand()
	{
		return Build.BRAND;
	}

	public static final String getDeviceVendor()
	{
		return Build.MANUFACTURER;
	}
	
	public static final String getOSVersion()
	{
		return Build.VERSION.RELEASE;
	}

	public static final boolean IsASmallRamMemoryDevice()
	{
		try
		{
			// First line is MemTotal in kB; at or below 1500 MB counts as small, e.g. "MemTotal:
			// 3891408 kB" gives 3891408 / 1024 = 3800 MB, so false.
			FileReader fReader = new FileReader("/proc/meminfo");
			BufferedReader reader = new BufferedReader(fReader, 8192);
			String str = reader.readLine();
			// Splitting on whitespace gives ["MemTotal:", "3891408", "kB"], so fields[1] holds the
			// number.
			String[] fields = str.split("\\s+");
			for (String num : fields)
			{
				// Logs each field with the whole line as the tag.
				Log.i(str, num + "\t");
			}
			long initial_memory = Integer.parseInt(fields[1]) / 1024;
			reader.close();

			if (initial_memory <= 1500)
			{
				return true;
			}
			else
			{
				return false;
			}
			
		}

		catch (IOException e)
		{
			// An unreadable file reports not small; a NumberFormatException from parsing is not
			// caught here and propagates to the caller.
			return false;
		}
	}

	public static final int getDeviceRAMMemory()
	{
		// Stays 0 when /proc/meminfo cannot be read.
		int initial_memory = 0;

		try
		{
			FileReader fReader = new FileReader("/proc/meminfo");
			BufferedReader reader = new BufferedReader(fReader, 8192);
			String str = reader.readLine();
			String[] fields = str.split("\\s+");
			for (String num : fields)
			{
				Log.i(str, num + "\t");
			}

			// Integer division truncates, e.g. 2047 kB gives 1 MB.
			initial_memory = Integer.parseInt(fields[1]) / 1024;
			reader.close();

		}

		catch (IOException e)
		{
		}
		return initial_memory;
	}

	public static int getAvailableMemory()
	{
		ActivityManager am = (ActivityManager)UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		// Bytes to MiB, e.g. 2147483648 gives 2048.
		return((int)(mi.availMem / 1048576L));
	}

	public static final boolean isWifi()
	{
		ConnectivityManager cManager = (ConnectivityManager)UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo ntNetworkInfo = cManager.getActiveNetworkInfo();
		// No active network yields null, which counts as not Wi-Fi.
		if (ntNetworkInfo != null && ntNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
		{
			return true;
		}
		return false;
	}

	public static final String getCountry()
	{
		Locale locale = Locale.getDefault();
		return locale.getCountry();
	}

	public static final String getNetOperator()
	{
		String operatorName = "";
		TelephonyManager telephonyManager = (TelephonyManager)UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null)
		{
			operatorName = telephonyManager.getNetworkOperatorName();
		}

		return operatorName;
	}

	public static final String getSDCardChildDir(String key)
	{
		boolean SDCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

		if (SDCardExist)
		{
			boolean success = false;
			// key is appended directly to the storage root, so it needs a leading separator, e.g.
			// "/Game/Logs"; an existing directory counts as success, and "" comes back when
			// storage is not mounted or mkdirs fails.
			String path = Environment.getExternalStorageDirectory() + key;
			File dir = new File(path);

			if (!dir.exists())
			{
				Log.d("Shark Debug Info", "folder is not exists, create dir!");
				success = dir.mkdirs();
			}
			else
			{
				success = true;
			}

			if (success)
			{
				return path;
			}
		}

		return "";
	}

	public static final void CopyPasteboard(String key)
	{
		ClipboardManager clipboard = (ClipboardManager)UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(key);
	}

	public static void InstallAPK(String apkPath)
	{
		Intent i = new Intent();
		// Needed because the activity is started from the application context rather than an
		// Activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
		UnityPlayer.currentActivity.getApplicationContext().startActivity(i);
	}
	
	public static void showMessageOK(String title, String message, String ok)
    {
        // The neutral button has a null listener, so pressing it only dismisses the dialog.
        new AlertDialog.Builder(UnityPlayer.currentActivity)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(ok, null)
                .create()
                .show();
    }

	public static boolean startActivity(String url, boolean isNewTask)
	{
		try
		{ 
			// The intent has data but no action; any exception, such as no handler for the URL,
			// makes the method return false.
			Intent intent = new Intent();
			intent.setData(Uri.parse(url));

			if (isNewTask)
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			UnityPlayer.currentActivity.startActivity(intent);
			return true;
		} catch (Exception e)
		{
			return false;
		}
	}
	
	public static void ping(String url, int count, int timeSecond)
	{
		// Returns immediately; the result reaches Unity later through PingTask's
		// OnAndroidPingCallBack message.
		PingTask.startPing(url, count, timeSecond);
	}
}
