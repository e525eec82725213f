package com.feelingtouchxiaomi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

/**
 * Stand-in for the publisher's splash SDK: shows the app's icon on getBackgroundColor() for the
 * splash time, then calls onSplashStop().
 */
public abstract class GameSplashActivity extends Activity
{
	private static final long SPLASH_TIME_MS = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ImageView icon = new ImageView(this);
		icon.setImageResource(getApplicationInfo().icon);
		icon.setBackgroundColor(getBackgroundColor());
		setContentView(icon);
		new Handler(Looper.getMainLooper()).postDelayed(this::onSplashStop, SPLASH_TIME_MS);
	}

	public abstract void onSplashStop();

	public abstract int getBackgroundColor();
}
