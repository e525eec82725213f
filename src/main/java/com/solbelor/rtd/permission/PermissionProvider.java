/*
 * Wraps XXPermissions to check and request Android runtime permissions for the Unity game, and
 * reports each outcome as a JSON string sent to the Unity object "GameSDK" through the method
 * OnPermissionsRequest. init must run first, because every check uses the activity it stores.
 * requestPermissions splits a '|'-separated list and keeps the array, which denial reporting, the
 * settings jump and onActivityResult all reuse later. The never flag from the most recent denial
 * goes into every result, and results are posted to the UI thread before delivery.
 */
package com.solbelor.rtd.permission;

import android.content.Intent;
import android.util.Log;

import com.solbelor.rtd.MainActivity;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PermissionProvider {
  	/**
  	 * Set by init and passed to every XXPermissions call, so init has to run before any other
  	 * method here.
  	 */
  	private static MainActivity mActivity;
	/**
	 * Permissions from the latest request that reached the system; it stays null until then and is
	 * left unchanged when a request is skipped because everything is already granted.
	 */
	private static String[] mRequestPermissions;

	/**
	 * Reset to false at the start of each request and set from the library's onDenied flag;
	 * reported as "Never" in each result.
	 */
	private static boolean mNeverRequest;


	private static final String UNITY_OBJECT = "GameSDK";

	public static boolean init(MainActivity activity)
	{
		mActivity = activity;
		// 分区存储
		XXPermissions.setScopedStorage(true);
		return true;
	}

	public static boolean isPermissionsGranted(String permissionName)
	{
		// The string is split on '|', so "CAMERA|RECORD_AUDIO" checks both permissions in one
		// call.
		return XXPermissions.isGranted(mActivity, permissionName.split("\\|"));
	}

	public static boolean isPermissionsGranted(String[] permissionName)
	{
		return XXPermissions.isGranted(mActivity, permissionName);
	}

	/**
	 * Returns true on every path, because the real outcome reaches Unity later as a message; null,
	 * empty or already-granted input reports success at once without prompting.
	 */
	public static boolean requestPermissions(String permissions) {
		mNeverRequest = false;
		if(permissions != null && !permissions.isEmpty() && !isPermissionsGranted(permissions))
		{
			mRequestPermissions = permissions.split("\\|");
			Log.d("FTGame", "Request Permissions " + permissions + " " + mRequestPermissions.length);

			XXPermissions.with(mActivity)
					.permission(mRequestPermissions)
					.request(new OnPermissionCallback()
					{
						@Override
						public void onGranted(List<String> permissions, boolean all) {
							// all is false when only part of the set was granted, so the
							// still-denied subset is reported.
							if(all)
							{
								onAllPermissionsGranted();
							}
							else
							{
								onSomePermissionsDenied();
							}
							Log.d("FTGame", "OnPermissionsGranted All " + all);
						}

						@Override
						public void onDenied(List<String> permissions, boolean never) {
							mNeverRequest = never;
							// Nothing is sent from here while at least one requested permission is
							// held; that partial case is left to onGranted's all=false branch.
							boolean allDenied = isAllPermissionsDenied(mRequestPermissions);
							if(allDenied)
							{
								onSomePermissionsDenied();
							}
							Log.d("FTGame", "OnPermissionsDenied Never " + never + " AllDenied " + allDenied);
						}
					});

			return true;
		}
		else
		{
			onAllPermissionsGranted();
			return true;
		}
	}

	public static void jumpToPermissionSetting()
	{
		// Opens the settings page for the stored set; onActivityResult rechecks the set when
		// XXPermissions.REQUEST_CODE comes back.
		XXPermissions.startPermissionActivity(mActivity, mRequestPermissions);
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any other request code is ignored.
		switch (requestCode)
		{
			// 请求应用详情
			case XXPermissions.REQUEST_CODE:
			{
				// 判断申请的权限是否全部允许
				if(isPermissionsGranted(mRequestPermissions))
				{
					onAllPermissionsGranted();
				}
				else
				{
					onSomePermissionsDenied();
				}
			}
			break;
			default:
				break;
		}
	}

	/**
	 * Returns false as soon as one permission is held; an empty array returns true.
	 */
	private static boolean isAllPermissionsDenied(String[] permissions)
	{
		for (int i = 0; i < permissions.length; i++){
			if(XXPermissions.isGranted(mActivity, permissions[i]))
			{
				return false;
			}
		}
		return true;
	}

	private static void onAllPermissionsGranted()
	{
		try
		{
			// Produces, for example, {"Success":true,"Never":false}.
			JSONObject result = new JSONObject();
			result.put("Success", true);
			result.put("Never", mNeverRequest);
			SendUnityMessage("OnPermissionsRequest", result.toString());
			Log.d("FTGame", "OnAllPermissionsGranted" + result.toString());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private static void onSomePermissionsDenied()
	{
		try
		{
			JSONObject result = new JSONObject();
			result.put("Success", false);
			result.put("Never", mNeverRequest);
			JSONArray deniedPermissions = new JSONArray();

			// Each permission is rechecked now, so the list shows current state, e.g.
			// {"Success":false,"Never":true,"DeniedPermissions":["android.permission.CAMERA"]}.
			for (int i = 0; i < mRequestPermissions.length; i++)
			{
				if(!isPermissionsGranted(mRequestPermissions[i]))
				{
					deniedPermissions.put(mRequestPermissions[i]);
				}
			}

			result.put("DeniedPermissions", deniedPermissions);
			SendUnityMessage("OnPermissionsRequest", result.toString());
			Log.d("FTGame", "OnSomePermissionsDenied" + result.toString());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private static void SendUnityMessage(final String methodName, final String param)
	{
		// Posted to the UI thread of Unity's current activity, so delivery happens after this
		// method returns.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				UnityPlayer.UnitySendMessage(UNITY_OBJECT, methodName, param);
			}
		});
	}
}
