/*
 * Drives the game's Android side end to end as a script under Robolectric. play launches the
 * splash, follows its hand-off to MainActivity and gives the device its state. It then reads the
 * calls file line by line, invokes each static method through callStatic and convert, runs the
 * main looper and feeds every activity the call started to answer. Every step uses
 * UnityPlayer.currentActivity, so the hand-off has to happen before the first call. After the last
 * line it stops the activity and keeps the looper turning for about five seconds.
 */
package com.solbelor.rtd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The start: does the Android system's and Unity's part. It launches the splash, starts the
 * activity that the splash asks for and gives the device its state, then calls the bridges as the
 * game's Unity scripts do, one line of the calls file each: CLASS METHOD ARG... A user answers
 * what the system asks. Run: mvn test -Dtest=UnityExample [-Dcalls=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
	/**
	 * Splits a line into words. A double-quoted run keeps its spaces and loses its quotes (group
	 * 1); anything else is one run of non-space characters (group 2). So X Y "a b" 3 gives X, Y, a
	 * b and 3, and "" gives an empty word. A quote with no closing quote falls to group 2 and
	 * stays in the word.
	 */
	private static final Pattern ARG = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	@Test
	public void play() throws Exception
	{
		// Robolectric's log goes to standard output, so what the bridges log appears between the
		// system:, unity: and user: lines.
		ShadowLog.stream = System.out;
		ShadowAlarmManager.setAutoSchedule(true);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		System.out.println("system: launching MainSplashActivity");
		MainSplashActivity splash = Robolectric.buildActivity(MainSplashActivity.class, launch).setup().get();
		// This runs the splash's delayed hand-off; getNextStartedActivity then returns the intent
		// it started, and MainActivity is built from that same intent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("system: splash is over, finishing " + splash.isFinishing() + ", starts " + next);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
		System.out.println("system: started " + UnityPlayer.currentActivity);
		// The splash's intent names the game's component, which becomes the top activity of the
		// only running task.
		setUpDevice(next.getComponent());

		// The default is example/calls.txt. A relative path is resolved against Maven's basedir
		// property, so the run does not depend on the working directory; if basedir is unset,
		// File(null, path) leaves the path relative.
		File calls = new File(System.getProperty("calls", "example/calls.txt"));
		if (!calls.isAbsolute())
		{
			calls = new File(System.getProperty("basedir"), calls.getPath());
		}
		for (String line : Files.readAllLines(calls.toPath()))
		{
			List<String> words = new ArrayList<>();
			Matcher matcher = ARG.matcher(line);
			while (matcher.find())
			{
				words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
			}
			// Blank lines, a class with no method, and lines whose first word starts with # are
			// skipped; a # later in the line is just an argument.
			if (words.size() < 2 || words.get(0).startsWith("#"))
			{
				continue;
			}
			System.out.println("unity: " + line);
			// The first word must be a full class name, e.g. com.solbelor.rtd.utils.AndroidUtils
			// isWifi; an unknown class or method throws and ends the run.
			Object result = callStatic(Class.forName(words.get(0)), words.get(1), words.subList(2, words.size()));
			System.out.println("unity: returned " + result);
			// What the call posted to the main thread runs before its started activities are
			// collected.
			shadowOf(Looper.getMainLooper()).idle();
			Intent started;
			// An answer can lead to more started activities, so the loop drains them until none is
			// left.
			while ((started = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity()) != null)
			{
				System.out.println("system: started " + started);
				answer(started);
			}
		}
		System.out.println("system: the player leaves the game");
		// Pausing and then stopping reaches MainActivity.onStop and so CountlyInterface.onStop.
		main.pause().stop();
		for (int i = 0; i < 50; i++)
		{
			// Late answers, such as ping's, come from other threads through the main looper.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** The device's state: an id, a SIM, Wi-Fi, free memory, mounted storage, the game on top. */
	private static void setUpDevice(ComponentName game)
	{
		Context context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5a3c9e1f0b2d4c6e");
		TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
		shadowOf(telephony).setSimCountryIso("cn");
		shadowOf(telephony).setNetworkOperatorName("Carrier");
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		// 2L << 30 is 2 GiB in bytes (2 × 1 073 741 824).
		memoryInfo.availMem = 2L << 30;
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = game;
		shadowOf(context.getSystemService(ActivityManager.class)).setMemoryInfo(memoryInfo);
		shadowOf(context.getSystemService(ActivityManager.class)).setTasks(List.of(task));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The user grants what the system asks for, and comes back from the settings. */
	private static void answer(Intent started)
	{
		// A permission request shows up as a started activity with this action. The user grants
		// every name on the application's shadow, so later checks see the grants, and
		// receiveResult hands the result back to the current activity.
		if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction()))
		{
			String[] names = started.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
			System.out.println("user: grants " + Arrays.toString(names));
			shadowOf(UnityPlayer.currentActivity.getApplication()).grantPermissions(names);
			// A new int[] holds PERMISSION_GRANTED (0) for each.
			shadowOf(UnityPlayer.currentActivity).receiveResult(started, Activity.RESULT_OK, new Intent()
					.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
					.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
		}
		else if (Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(started.getAction()))
		{
			System.out.println("user: comes back from the settings");
			// Returning from settings carries no data, so the game can learn the outcome only by
			// checking the permissions again. Intents with any other action only get the looper
			// idled.
			shadowOf(UnityPlayer.currentActivity).receiveResult(started, Activity.RESULT_CANCELED, null);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls CLASS.METHOD as AndroidJavaClass(CLASS).CallStatic(METHOD, ARG...) does. */
	private static Object callStatic(Class<?> type, String name, List<String> args) throws Exception
	{
		// getMethods gives public methods, inherited ones included, in no fixed order. The first
		// one with the name whose parameters convert accepts is invoked, so for overloads the
		// number and form of the words decide: coins 2 1.5 fits (String, int, double) but not
		// (String, int). invoke(null, ...) works only for static methods.
		for (Method method : type.getMethods())
		{
			Object[] values = method.getName().equals(name) ? convert(method.getParameterTypes(), args) : null;
			if (values != null)
			{
				return method.invoke(null, values);
			}
		}
		// Reached when no method fits; the words print as a list, e.g. AndroidUtils.isWifi[x].
		throw new NoSuchMethodException(type.getName() + "." + name + args);
	}

	/**
	 * Turns the words into one value per parameter, or returns null when they don't fit, so that
	 * callStatic tries the next method. A Context parameter takes the current activity and uses no
	 * word; every other parameter takes the next word.
	 */
	private static Object[] convert(Class<?>[] types, List<String> args)
	{
		Object[] values = new Object[types.length];
		int next = 0;
		try
		{
			for (int i = 0; i < types.length; i++)
			{
				if (types[i] == Context.class)
				{
					values[i] = UnityPlayer.currentActivity;
					continue;
				}
				// Too few words throw IndexOutOfBoundsException here, which counts as no fit.
				String arg = args.get(next++);
				if (types[i] == int.class)
				{
					// A word that is not a number throws NumberFormatException, also no fit; 1.5
					// fails here and so can only match a double.
					values[i] = Integer.parseInt(arg);
				}
				else if (types[i] == double.class)
				{
					values[i] = Double.parseDouble(arg);
				}
				else if (types[i] == boolean.class && Arrays.asList("true", "false").contains(arg))
				{
					values[i] = Boolean.parseBoolean(arg);
				}
				else if (types[i] == String.class)
				{
					values[i] = arg;
				}
				else if (types[i] == HashMap.class && arg.contains("="))
				{
					HashMap<String, String> map = new HashMap<>();
					for (String pair : arg.split(","))
					{
						String[] keyValue = pair.split("=", 2);
						map.put(keyValue[0], keyValue[1]);
					}
					values[i] = map;
				}
				else
				{
					// Any other parameter type, such as long or float, has no conversion, so
					// methods taking one can't be called.
					return null;
				}
			}
		}
		catch (IndexOutOfBoundsException | NumberFormatException e)
		{
			return null;
		}
		// Words left over also mean no fit, so (String, int) is not chosen for three words.
		return next == args.size() ? values : null;
	}
}
