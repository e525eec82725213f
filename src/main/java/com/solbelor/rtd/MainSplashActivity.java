/*
 * Shows the splash screen inherited from GameSplashActivity on a transparent background, then
 * hands off to MainActivity once the splash ends.
 */
package com.solbelor.rtd;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.feelingtouchxiaomi.GameSplashActivity;

public class MainSplashActivity extends GameSplashActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSplashStop()
	{
		// Starts the main game screen and finishes this one, so Back does not return to the
		// splash.
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public int getBackgroundColor()
	{
		return Color.TRANSPARENT;
	}
}
