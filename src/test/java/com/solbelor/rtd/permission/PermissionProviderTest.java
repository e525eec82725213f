/*
 * Tests the permission bridge as Unity calls it. Permissions arrive as names joined with |, a
 * check needs all of them granted, and each request ends in a JSON answer sent to
 * GameSDK.OnPermissionsRequest, read here from the UnityPlayer log tag. userGrants plays the
 * system dialog: it takes the started request, grants only the given names and returns the result
 * to the activity. Success means all were granted. The tests expect Never to be true when the user
 * granted none and after every return from settings, and false otherwise.
 */
package com.solbelor.rtd.permission;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.solbelor.rtd.MainActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PermissionProviderTest
{
	private MainActivity activity;
	private ShadowApplication application;

	@Before
	public void setUp()
	{
		activity = Robolectric.setupActivity(MainActivity.class);
		application = shadowOf(activity.getApplication());
	}

	/** What reached GameSDK.OnPermissionsRequest last. */
	private static String answer()
	{
		// Idling first lets answers posted to the main looper arrive. Only the last UnityPlayer
		// log line counts, and clearing the log keeps it from being read again; with no such line,
		// get(-1) throws.
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityPlayer");
		String message = logs.get(logs.size() - 1).msg;
		ShadowLog.clear();
		return message.replace("GameSDK.OnPermissionsRequest ", "");
	}

	/** The user answers the system's permission request, granting only the given permissions. */
	private String userGrants(String... granted)
	{
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		int[] results = new int[names.length];
		for (int i = 0; i < names.length; i++)
		{
			// A granted name is also granted on the application's shadow, so later checks see it;
			// its result is PERMISSION_GRANTED (0), any other name gets PERMISSION_DENIED (-1).
			boolean grant = Arrays.asList(granted).contains(names[i]);
			results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
			if (grant)
			{
				application.grantPermissions(names[i]);
			}
		}
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
		return answer();
	}

	@Test
	public void grantedOnlyWhenAllAre()
	{
		application.grantPermissions(CAMERA);
		assertFalse(PermissionProvider.isPermissionsGranted(CAMERA + "|" + RECORD_AUDIO));
		assertFalse(PermissionProvider.isPermissionsGranted(new String[] {CAMERA, RECORD_AUDIO}));
		application.grantPermissions(RECORD_AUDIO);
		assertTrue(PermissionProvider.isPermissionsGranted(CAMERA + "|" + RECORD_AUDIO));
		assertTrue(PermissionProvider.isPermissionsGranted(new String[] {CAMERA, RECORD_AUDIO}));
	}

	@Test
	public void requestAnswersWithTheUsersChoice()
	{
		PermissionProvider.requestPermissions(CAMERA + "|" + RECORD_AUDIO);
		// Denying both gives Never true and lists both names in request order.
		assertEquals("{\"Success\":false,\"Never\":true,\"DeniedPermissions\":[\"" + CAMERA + "\",\"" + RECORD_AUDIO + "\"]}", userGrants());

		PermissionProvider.requestPermissions(CAMERA + "|" + RECORD_AUDIO);
		assertEquals("{\"Success\":false,\"Never\":false,\"DeniedPermissions\":[\"" + RECORD_AUDIO + "\"]}", userGrants(CAMERA));

		PermissionProvider.requestPermissions(CAMERA + "|" + RECORD_AUDIO);
		assertEquals("{\"Success\":true,\"Never\":false}", userGrants(CAMERA, RECORD_AUDIO));

		// null, an empty string and permissions already granted (both were granted above) must all
		// answer success at once, with no system request, which the assertNull below checks.
		for (String nothingToAsk : new String[] {null, "", CAMERA + "|" + RECORD_AUDIO})
		{
			PermissionProvider.requestPermissions(nothingToAsk);
			assertEquals("{\"Success\":true,\"Never\":false}", answer());
		}
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void settingsAreCheckedAgainOnReturn()
	{
		PermissionProvider.requestPermissions(CAMERA + "|" + RECORD_AUDIO);
		userGrants(CAMERA);

		PermissionProvider.jumpToPermissionSetting();
		IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
		// Settings return RESULT_CANCELED with no data, so the answer comes from checking again:
		// RECORD_AUDIO is still denied and listed.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertEquals("{\"Success\":false,\"Never\":true,\"DeniedPermissions\":[\"" + RECORD_AUDIO + "\"]}", answer());

		PermissionProvider.jumpToPermissionSetting();
		// Granting while settings are open, before the result comes back, turns the same return
		// into success, with Never still true.
		application.grantPermissions(RECORD_AUDIO);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("{\"Success\":true,\"Never\":true}", answer());
	}
}
