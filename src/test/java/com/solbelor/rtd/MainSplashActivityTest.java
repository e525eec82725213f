/*
 * Checks the splash hand-off: once its delay has run, the splash must have started MainActivity
 * and be finishing, and a MainActivity built from that intent must become Unity's current
 * activity.
 */
package com.solbelor.rtd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainSplashActivityTest
{
	@Test
	public void splashHandsOnToMainActivity()
	{
		MainSplashActivity splash = Robolectric.setupActivity(MainSplashActivity.class);
		// idleFor runs every main-looper task due within three seconds, so a hand-off posted with
		// a shorter delay has run by the next line.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertSame(main, UnityPlayer.currentActivity);
	}
}
