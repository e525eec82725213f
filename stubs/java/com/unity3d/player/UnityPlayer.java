package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's player: holds the current activity and, where the engine would
 * hand a message to a script of the game, logs it.
 */
public class UnityPlayer
{
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		Log.i("UnityPlayer", gameObject + "." + methodName + " " + message);
	}
}
