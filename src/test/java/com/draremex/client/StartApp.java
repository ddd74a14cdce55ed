/*
 * Runs the app in Robolectric for a set number of seconds against a DispatchServer, with plain
 * HTTP routed to it as a proxy. It grants location and storage permissions, sets the server
 * address, login and password directly, and opens SplashScreenActivity. It then loops every 200 ms
 * of looper time and 200 ms of real time, opening whichever activity was started next and printing
 * each screen's visible texts through collect. It builds ServiceAction once, from the first
 * started service. At the end it destroys the service and stops the server.
 */
package com.draremex.client;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draremex.data.Global_vars;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import dispatch.DispatchServer;

/**
 * Starts the app as Android would, in Robolectric, against the dispatch stand-in:
 * mvn -q test -Dtest=StartApp [-Dport=8080] [-Dseconds=20]
 * It launches SplashScreenActivity with its permissions granted, opens every screen that the app starts,
 * and prints the texts each one shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		DispatchServer server = DispatchServer.start(Integer.getInteger("port", 0));
		// The standard http.proxyHost and http.proxyPort properties send plain HTTP requests,
		// whatever their host, to the dispatch server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		System.out.println("dispatch stand-in on port " + server.port());
		Global_vars gv = (Global_vars) RuntimeEnvironment.getApplication();
		shadowOf(gv).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// behind the key check: the server, login and password that checked settings would give
		gv.setS_ip_address_active("127.0.0.1:" + server.port());
		gv.setS_login(server.login());
		gv.setS_pass(server.password());

		Activity current = open(new Intent(gv, SplashScreenActivity.class));
		ServiceController<ServiceAction> service = null;
		// The run lasts the seconds property, 20 by default.
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 20);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
			// The real sleep gives the server and background threads time, since idling the looper
			// does not move the wall clock.
			Thread.sleep(200);
			Intent next = shadowOf(current).getNextStartedActivity();
			// Starts made by the current activity are taken first, then ones recorded on the
			// application.
			if (next == null) next = shadowOf(gv).getNextStartedActivity();
			// Intents without a component are consumed and skipped.
			if (next != null && next.getComponent() != null) current = open(next);
			Intent started = shadowOf(gv).getNextStartedService();
			// Only the first service start builds a controller; later started services are taken
			// off the queue and ignored.
			if (started != null && service == null) {
				service = Robolectric.buildService(ServiceAction.class, started).create().startCommand(0, 1);
				System.out.println("service started: " + started.getComponent().getShortClassName());
			}
		}
		if (service != null) service.destroy();
		server.stop();
	}

	private Activity open(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		StringBuilder texts = new StringBuilder();
		collect(activity.getWindow().getDecorView(), texts);
		System.out.println("screen " + type.getSimpleName() + ": " + texts);
		return activity;
	}

	private void collect(View view, StringBuilder texts) {
		// A view that is not visible is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) return;
		// Empty texts are left out of the printed line.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.append(" [").append(((TextView) view).getText()).append(']');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
