/*
 * Measures round-trip time to a host by running the system ping binary on a background thread and
 * reporting the average to the Unity object "GameSDK" as OnAndroidPingCallBack JSON
 * {"Url":...,"PingTime":...}. startPing fills a PingRunnable and starts a new thread for it. The
 * runnable collects ping's output, GetPingList extracts each "time=... ms" value, and the mean,
 * truncated to whole milliseconds, is sent. PingTime -1 signals failure or that no times were
 * parsed, and every message is posted to the UI thread.
 */
package com.solbelor.rtd.utils;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PingTask
{
	private static final String UNITY_OBJECT = "GameSDK";
	
	/**
	 * count becomes ping's -c and timeSecond its -w deadline; each call starts its own thread.
	 */
	public static void startPing(String url, int count, int timeSecond)
	{
		try
		{
			PingRunnable ping = new PingRunnable();
			ping.mUrl 		= url; 			// 地址
			ping.mPingTimes = count; 		// 次数
			ping.mOverTime 	= timeSecond; 	// 秒超时
			new Thread(ping).start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Reached only if building or starting the thread throws.
			SendUnityMessage("OnAndroidPingCallBack", url, -1);
		}
	}
	
	private static class PingRunnable implements Runnable
	{
		/**
		 * These defaults are overwritten by startPing before the thread starts.
		 */
		public String mUrl = "";
		public int mPingTimes = 1;
		public int mOverTime = 1;
		
		@Override
		public void run()
		{
			long startTime = System.currentTimeMillis();
			// A host beginning with '-' is answered with -1 before exec, so it is never passed to
			// ping, where it would read as an option.
			if (mUrl != null && mUrl.startsWith("-"))
			{
				SendUnityMessage("OnAndroidPingCallBack", mUrl, -1);
				return;
			}
			Runtime runtime = Runtime.getRuntime();
			// Passed as an argument array, not a shell string, so the host stays one argument.
			String[] cmd = {"system/bin/ping", "-c", String.valueOf(mPingTimes), "-w", String.valueOf(mOverTime), String.valueOf(mUrl)};
			Process process = null;
			BufferedReader bufferedReader = null;
			StringBuilder sbReturnInfo = new StringBuilder();
			int pingTime = -1;

			try
			{
				process = runtime.exec(cmd);
				bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String inline = bufferedReader.readLine();
				while(inline != null)
				{
					sbReturnInfo.append(inline + "\n");
					// Each logged line carries the milliseconds elapsed since run began.
					Log.w("Unity", mUrl + " " + inline + " " +  (System.currentTimeMillis() - startTime) + "\n");

					inline = bufferedReader.readLine();
				}
				// Waits for ping to exit once its output has reached end of stream.
				process.waitFor();
				List<Float> pingList = GetPingList(sbReturnInfo.toString());
				if(!pingList.isEmpty())
				{
					float sum = 0;
					for (int i = 0; i < pingList.size(); i++)
					{
						sum += pingList.get(i);
					}
					// Truncated mean, e.g. 10.5, 12.1 and 11.0 sum to 33.6, and 33.6 / 3 = 11.2
					// gives 11.
					pingTime = (int)(sum / pingList.size());
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				SendUnityMessage("OnAndroidPingCallBack", mUrl, -1);
				return;
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				SendUnityMessage("OnAndroidPingCallBack", mUrl, -1);
				return;
			}
			finally
			{
				// Runs on every path, including the early returns in the catch blocks, so the
				// reader is closed and the process destroyed.
				if(bufferedReader != null)
				{
					try
					{
						bufferedReader.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
						SendUnityMessage("OnAndroidPingCallBack", mUrl, -1);
					}
				}
				if(process != null)
				{
					process.destroy();
				}
			}

			// Sent when ping ran, and pingTime is still -1 when no time was parsed.
			SendUnityMessage("OnAndroidPingCallBack", mUrl, pingTime);
		}
	}

	private static void SendUnityMessage(final String methodName, final String url, final int pingTime)
	{
		// Called from the ping thread, so the send is posted to the UI thread; the broad catch
		// also covers failures inside UnitySendMessage.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					JSONObject result = new JSONObject();
					result.put("Url", url);
					result.put("PingTime", pingTime);
					UnityPlayer.UnitySendMessage(UNITY_OBJECT, methodName, result.toString());
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 解析time
	 * @param pingInfo    ping结果
	 * @return    返回每次ping  time，单位ms
	 */
	private static List<Float> GetPingList(String pingInfo)
	{
		// Scans for each "time=" and the next " ms", e.g. "time=12.3 ms" yields 12.3; a summary
		// such as "time 3004ms" has no '=' and is not matched.
		List<Float> result = new ArrayList<Float>();
		int start = 0;
		while(start != -1)
		{
			start = pingInfo.indexOf("time=", start);
			if(start == -1)
			{
				break;
			}
			else
			{
				int end = pingInfo.indexOf(" ms", start);
				if(end == -1)
				{
					// Stops when a "time=" has no following " ms"; values already found are kept.
					break;
				}
				String sTime = pingInfo.substring(start + "time=".length(), end);
				// Resuming at end moves the search past the value just read, so the loop always
				// advances.
				start = end;
				// Text between the markers that is not a number throws NumberFormatException,
				// which the IOException and InterruptedException catches in run do not handle.
				float time = Float.parseFloat(sTime);
				result.add(time);
				Log.w("Unity", "Ping Time " + sTime + " ms");
			}
		}
		return result;
	}
}
