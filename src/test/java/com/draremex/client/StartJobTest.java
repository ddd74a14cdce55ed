/*
 * Checks the first launch: the splash screen starts the menu and finishes once its main looper has
 * been run forward 3 s. The menu, with no settings file yet, then starts both SetupActivity and
 * ServiceAction.
 */
package com.draremex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


public class StartJobTest extends JobTest {

	@Test
	public void splashOpensTheMenuWhichStartsTheServiceAndAsksForSettings() {
		ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
		// The menu intent is only expected after the splash's main looper has been run forward 3
		// s.
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		Intent menu = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
		assertTrue(splash.get().isFinishing());

		MenuActivity activity = Robolectric.buildActivity(MenuActivity.class, menu).setup().get();
		// no settings file yet: the menu opens the settings screen and starts the service
		Intent setup = shadowOf(activity).getNextStartedActivity();
		assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
		// The service start is read from gv's shadow rather than the activity's.
		Intent started = shadowOf(gv).getNextStartedService();
		assertEquals(ServiceAction.class.getName(), started.getComponent().getClassName());
	}
}
