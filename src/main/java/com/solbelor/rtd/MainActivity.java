/*
 * Hosts the Unity player and passes lifecycle events on: creation sets up analytics and
 * permissions after Unity's own onCreate, start and stop go to the analytics bridge, and activity
 * results reach the permission bridge after the superclass has seen them.
 */
package com.solbelor.rtd;

import android.content.Intent;
import android.os.Bundle;

import com.solbelor.rtd.countly.CountlyInterface;
import com.solbelor.rtd.permission.PermissionProvider;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: Unity plays in it, and it hands its lifecycle to the analytics and
 * permission bridges.
 */
public class MainActivity extends UnityPlayerActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		CountlyInterface.create(this);
		PermissionProvider.init(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		CountlyInterface.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		CountlyInterface.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Results of screens the permission code starts, such as app settings, come back through
		// here.
		PermissionProvider.onActivityResult(requestCode, resultCode, data);
	}
}
