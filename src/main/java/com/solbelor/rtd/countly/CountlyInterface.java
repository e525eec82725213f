/*
 * Wraps the Countly analytics SDK in static methods that share one activity reference and one init
 * flag. create must store the activity before Init can start Countly, and Init runs its setup at
 * most once. The session and event methods return without doing anything until Init has succeeded.
 * Every SDK exception is caught and logged under the "Unity" tag rather than thrown to the caller.
 */
package com.solbelor.rtd.countly;

import android.util.Log;

import com.solbelor.rtd.MainActivity;

import java.util.HashMap;

import ly.count.android.sdk.Countly;

public class CountlyInterface 
{
	/**
	 * Set by create and passed to Countly on init and on each onStart; Init does nothing while
	 * this is null.
	 */
	private static MainActivity mActivity;
	/**
	 * Becomes true only after every step in Init finishes without throwing; if Init fails it stays
	 * false, so later calls to Init can try again.
	 */
	private static boolean mInit = false;

	public static boolean create(MainActivity activity)
	{
		mActivity = activity;
		return true;
	}
	
	public static void onStart()
	{
		if(!mInit)
		{
			return;
		}

		try
		{
			Countly.sharedInstance().onStart(mActivity);
		}
		catch (Exception e)
		{
			Log.d("Unity", "Countly onStart Exception: "+Log.getStackTraceString(e));
		}
	}
	
	public static void onStop()
	{
		if(!mInit)
		{
			return;
		}

		try
		{
			Countly.sharedInstance().onStop();
		}
		catch (Exception e)
		{
			Log.d("Unity", "Countly onStop Exception: "+Log.getStackTraceString(e));
		}
	}

	public static void Init(String serverUrl, String appKey, String deviceId)
	{
		// Runs only once, and only after create; repeat calls after a successful init are ignored.
		if(mActivity != null && !mInit)
		{
			try
			{
				// An empty deviceId uses the init overload without a device id.
				if(deviceId.isEmpty())
				{
					Countly.sharedInstance().init(mActivity, serverUrl, appKey);
				}
				else
				{
					Countly.sharedInstance().init(mActivity, serverUrl, appKey, deviceId);
				}
				
				// Sets the queue threshold to one event; SetEventQueneSizeToSend can change it
				// later and does not check mInit.
				Countly.sharedInstance().setEventQueueSizeToSend(1);

				// Starts the session here, because onStart does nothing until mInit is set two
				// lines below.
				Countly.sharedInstance().onStart(mActivity);

				mInit = true;
			}
			catch(Exception e)
			{
				Log.d("Unity", "Countly Init Exception: "+Log.getStackTraceString(e));
			}
		}
	}

	public static void CountlyRecordEvent(String key, int count)
	{
		if(!mInit)
		{
			return;
		}

		try
		{
			Countly.sharedInstance().recordEvent(key, count);
		}
		catch (Exception e)
		{
			Log.d("Unity", "Countly CountlyRecordEvent Exception: " + Log.getStackTraceString(e));
		}
	}

	public static void CountlyRecordEvent(String key, int count, double sum)
	{
		if(!mInit)
		{
			return;
		}

		try
		{
			Countly.sharedInstance().recordEvent(key, count, sum);
		}
		catch (Exception e)
		{
			Log.d("Unity", "Countly CountlyRecordEvent Exception: "+Log.getStackTraceString(e));
		}
	}

	public static void CountlyRecordEvent(String key, HashMap<String, String> segmentation, int count)
	{
		if(!mInit)
		{
			return;
		}

		try
		{
			Countly.sharedInstance().recordEvent(key, segmentation, count);
		}
		catch (Exception e)
		{
			Log.d("Unity", "Countly CountlyRecordEvent Exception: "+Log.getStackTraceString(e));
		}
	}

	public static void CountlyRecordEvent(String key, HashMap<String, String> segmentation, int count, double sum)
	{
		if(!mInit)
		{
			return;
		}

		try
		{
			Countly.sharedInstance().recordEvent(key, segmentation, count, sum);
		}
		catch (Exception e)
		{
			Log.d("Unity", "Countly CountlyRecordEvent Exception: "+Log.getStackTraceString(e));
		}
	}

	public static void SetEventQueneSizeToSend(int size){
	    try {
            Countly.sharedInstance().setEventQueueSizeToSend(size);
        } catch (Exception e) {
            Log.d("Unity", "Countly SetEventQueneSizeToSend Exception: "+Log.getStackTraceString(e));
        }
    }

    public static void SetLoggingEnable(boolean enable){
	    try {
            Countly.sharedInstance().setLoggingEnabled(enable);
        } catch (Exception e) {
            Log.d("Unity", "Countly SetLoggingEnable Exception: "+Log.getStackTraceString(e));
        }
    }
}
