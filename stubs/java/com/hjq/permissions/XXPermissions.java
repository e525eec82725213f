package com.hjq.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the XXPermissions library, which is served only from a registry that these
 * machines can't reach: asks the system for runtime permissions through a headless fragment.
 */
public final class XXPermissions
{
	/** The request code of the app's details settings, which the caller's onActivityResult waits for. */
	public static final int REQUEST_CODE = 1025;

	private final Activity mActivity;
	private String[] mPermissions;

	private XXPermissions(Activity activity)
	{
		mActivity = activity;
	}

	public static void setScopedStorage(boolean scopedStorage)
	{
		// The stand-in asks for each permission as given, so scoped storage changes nothing here.
	}

	public static XXPermissions with(Activity activity)
	{
		return new XXPermissions(activity);
	}

	public XXPermissions permission(String... permissions)
	{
		mPermissions = permissions;
		return this;
	}

	public void request(OnPermissionCallback callback)
	{
		RequestFragment fragment = new RequestFragment();
		fragment.mPermissions = mPermissions;
		fragment.mCallback = callback;
		mActivity.getFragmentManager().beginTransaction().add(fragment, null).commitNowAllowingStateLoss();
	}

	/**
	 * Checks every permission with checkSelfPermission, even special ones such as overlay or
	 * all-files access, which the library checks through their own system calls.
	 */
	public static boolean isGranted(Context context, String... permissions)
	{
		for (String permission : permissions)
		{
			if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Ignores the permissions and always opens the app details page, unlike the library, which
	 * picks the settings page that matches them.
	 */
	public static void startPermissionActivity(Activity activity, String[] permissions)
	{
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", activity.getPackageName(), null));
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	/** Makes the system's permission request and hands its result to the callback. */
	public static class RequestFragment extends Fragment
	{
		private String[] mPermissions;
		private OnPermissionCallback mCallback;

		@Override
		public void onAttach(Context context)
		{
			super.onAttach(context);
			requestPermissions(mPermissions, REQUEST_CODE);
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
			List<String> granted = new ArrayList<>();
			List<String> denied = new ArrayList<>();
			boolean never = true;
			for (int i = 0; i < permissions.length; i++)
			{
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
				{
					granted.add(permissions[i]);
				}
				else
				{
					denied.add(permissions[i]);
					// The system no longer asks once it shows no rationale for a denied permission.
					never &= !shouldShowRequestPermissionRationale(permissions[i]);
				}
			}
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			if (!granted.isEmpty())
			{
				mCallback.onGranted(granted, denied.isEmpty());
			}
			if (!denied.isEmpty())
			{
				mCallback.onDenied(denied, never);
			}
		}
	}
}
