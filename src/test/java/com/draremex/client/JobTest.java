package com.draremex.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.draremex.data.Global_vars;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import dispatch.DispatchServer;

/** Runs a job against the dispatch stand-in: the app is pointed at it behind the key check. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

	protected DispatchServer server;
	protected Global_vars gv;
	protected ServiceController<ServiceAction> service;
	private final List<ActivityController<?>> opened = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		server = DispatchServer.start(0);
		// every sound plays, so a test can tell which one
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		gv = (Global_vars) RuntimeEnvironment.getApplication();
		shadowOf(gv).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		gv.setS_ip_address_active("127.0.0.1:" + server.port());
		gv.setS_login(server.login());
		gv.setS_pass(server.password());
	}

	@After
	public void stopAll() {
		// the screens' timers end with them
		for (ActivityController<?> screen : opened) {
			try {
				screen.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already closed by the test
			}
		}
		if (service != null) service.destroy();
		server.stop();
	}

	/** Starts the service as the screens do; it polls the stand-in and answers through the main looper. */
	protected void startService() {
		service = Robolectric.buildService(ServiceAction.class, new Intent(gv, ServiceAction.class).putExtra("lastActivity", MenuActivity.class.getName())).create().startCommand(0, 1);
	}

	/** Runs the main looper until the condition holds. */
	protected void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Waits until the stand-in has received a query holding the text. */
	protected String waitForRequest(String part) {
		waitFor(part, () -> lastRequest(part) != null);
		return lastRequest(part);
	}

	protected String lastRequest(String part) {
		String found = null;
		for (String query : server.received()) if (query.contains(part)) found = query;
		return found;
	}

	/** Opens the screen as Android would; it is closed after the test. */
	protected <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		opened.add(screen);
		return screen.get();
	}

	/** The controller of a screen that open() opened, to take it through its life. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> ActivityController<T> controller(T activity) {
		for (ActivityController<?> screen : opened)
			if (screen.get() == activity) return (ActivityController<T>) screen;
		throw new AssertionError("not opened");
	}

	/** Waits until the app (the service or a screen) starts an activity of this type; others started before it are passed by. */
	protected Intent started(Class<?> type) {
		Intent[] found = {null};
		waitFor(type.getSimpleName(), () -> {
			for (Intent i; found[0] == null && (i = shadowOf(gv).getNextStartedActivity()) != null; )
				if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The activity that the given one started last, as Android would open it. */
	protected Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
