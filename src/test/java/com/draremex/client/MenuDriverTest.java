/*
 * Drives the menu and order screens against the dispatch server and checks both the widgets and
 * what reached the server, through lastValue and lastCommand. To change a setting while the
 * service runs, a test first changes a login column on the server. It then sets URL_get_setup to
 * "&log_in=2" and waits for the new value to show in Global_vars before it acts. Started screens
 * are read from the shadows' started-activity queues, which nextStarted and started consume.
 */
package com.draremex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The menu's own jobs: pause, style, the multi-driver hand-over; the clock check; calling the client. */
public class MenuDriverTest extends JobTest {

	/**
	 * Taps pause and confirms in the dialog, whose title must be the given string. The button must
	 * stay disabled until the server answers, then come back enabled with the new label, and
	 * set_work_status must carry the expected value. Two calls in a row toggle pause: first "1"
	 * with the stop-pause label, then "0" with the pause label again.
	 */
	private void pause(MenuActivity menu, int title, String sent, int label) {
		menu.removeDialog(1); // Robolectric prepares a managed dialog only when it creates it
		Button btn = menu.findViewById(R.id.btn_pause);
		btn.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(title), shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the confirmation posted, so the disabled state can be seen before the
		// server answers.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(btn.isEnabled()); // until the server answers
		waitFor("work_status " + sent, () -> btn.isEnabled() && btn.getText().toString().equals(menu.getString(label)));
		assertEquals(sent, server.lastValue("set_work_status"));
	}

	@Test
	public void pauseAsksSendsTheStatusAndTheButtonFollowsTheServer() {
		startService();
		// An empty URL_login shows that the service has finished logging in.
		waitFor("the login", () -> gv.getURL_login().isEmpty());
		MenuActivity menu = open(MenuActivity.class, new Intent(gv, MenuActivity.class));
		pause(menu, R.string.t_ask_pause, "1", R.string.btn_stop_pause);
		pause(menu, R.string.t_ask_start, "0", R.string.btn_pause);
	}

	@Test
	public void phoneButtonDialsTheClientOrWithColumn33AsksTheServerToCall() {
		server.command("order 601");
		// Slot 0 of the set_order queue puts order 601 into my orders without a tap, as the wait
		// below checks.
		gv.getURL_set_order_list()[0] = "&set_order=1&id_order=601";
		startService();
		waitFor("my order", () -> gv.getMy_order_list() != null && gv.getMy_order_list().length == 1);
		OrderActivity orders = open(OrderActivity.class, null);
		phone(orders);
		Intent dial = nextStarted(orders);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0000000000", dial.getDataString()); // +380000000000 without +38

		// Column 33 changes only on the server. The setup fetch requested next brings it to the
		// app, where getT_phone_driver_client turns "t".
		server.command("login 33=t");
		gv.setURL_get_setup("&log_in=2");
		waitFor("column 33", () -> gv.getT_phone_driver_client().equals("t"));
		// A new OrderActivity is opened so its row is built with the changed column.
		orders = open(OrderActivity.class, null);
		phone(orders);
		waitFor("the toast", () -> gv.getString(R.string.t_wait_call).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("601", server.lastCommand("set_phone_to_client").get("id_order"));
		// With column 33 on, no dial intent is started; the server receives set_phone_to_client
		// for order 601 instead.
		assertNull(nextStarted(orders));
	}

	private static void phone(OrderActivity orders) {
		ListView my = orders.findViewById(R.id.listMyOrder);
		my.getAdapter().getView(0, null, my).findViewById(R.id.btn_phone_client).performClick();
	}

	@Test
	public void aClockFarFromTheServersWarnsAndStopsTheServiceOnlyWithColumn62() {
		server.command("time-offset 60");
		startService();
		// More than four received queries show the service keeps polling, and it must not have
		// stopped itself while column 62 is off.
		waitFor("some polls", () -> server.received().size() > 4);
		assertFalse(shadowOf(service.get()).isStoppedBySelf());

		server.setLogin(62, "t");
		gv.setURL_get_setup("&log_in=2");
		// started() waits for the SyncWarning screen, which appears only after column 62 reaches
		// the app.
		SyncWarning warning = open(SyncWarning.class, started(SyncWarning.class));
		assertEquals(gv.getString(R.string.warning_time_sync, "5"), text(warning, R.id.warning)); // column 63: 300 s
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	/**
	 * Builds the text/multidriver ACTION_SEND intent. Fields are split by '|', and in these tests
	 * the zero-based fields 2, 4 and 5 hold the server address, the login and the password.
	 */
	private Intent share(String text) {
		return new Intent(gv, MenuActivity.class).setAction(Intent.ACTION_SEND).setType("text/multidriver")
				.putExtra(Intent.EXTRA_TEXT, text);
	}

	@Test
	public void multiDriverShareTakesTheLoginAndAsksForSettingsButAWrongKeySavesNothing() throws Exception {
		startService();
		waitFor("the login", () -> gv.getURL_login().isEmpty());
		// No setup fetch has been sent yet, so the one awaited after the share must come from the
		// share.
		assertNull(lastRequest("log_in=2"));
		String ip = gv.getS_ip_address_active();
		MenuActivity menu = open(MenuActivity.class, share("5|0|" + ip + "|1|" + server.login() + "|" + server.password() + "|||1"));
		Intent orders = nextStarted(menu); // not the settings screen
		assertEquals(OrderActivity.class.getName(), orders.getComponent().getClassName());
		assertTrue(orders.getBooleanExtra("multi_driver", false));
		assertTrue(gv.getTime_go_to_client() > System.currentTimeMillis() + 4 * 60000);
		waitForRequest("log_in=2");

		// another login: first the queued trip close reaches the server
		gv.setUpdate_http(false);
		gv.getURL_take_order_list()[0] = "&take_order=6&id_order=0";
		// The id 77 paired with that slot is later reported by the server as take_order_id.
		gv.getURL_take_order_id_list()[0] = "77";
		menu.onNewIntent(share("0|0|" + ip + "|1|driver2|pw2|||0"));
		// Pumps the looper for about 1.5 s (30 × 50 ms) rather than waiting on a condition,
		// because the point is that nothing changes: the progress dialog shows and the old login
		// stays.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(server.login(), gv.getS_login());
		// Once sending resumes, the queued close goes out, and only then does the login switch.
		gv.setUpdate_http(true);
		waitFor("the switch", () -> gv.getS_login().equals("driver2") && gv.getS_pass().equals("pw2"));
		assertEquals("77", server.lastCommand("take_order").get("take_order_id"));
		// The first query with the new credentials must also ask for the settings.
		assertTrue(waitForRequest("id_car=driver2&pass=pw2").contains("&log_in=2"));
		// No file named by getF_setup exists after the switch.
		assertFalse(gv.getFileStreamPath(gv.getF_setup()).exists());
	}

	@Test
	public void aScreenNamedInTheIntentOpensOnlyWhenItWasTheLastVisited() {
		// The last visited screen is recorded as OrderActivity, so only that goToActivity is
		// followed; the SosActivity request is not.
		MenuActivity.writeLastActivity(gv, OrderActivity.class);
		open(MenuActivity.class, new Intent(gv, MenuActivity.class).putExtra("goToActivity", OrderActivity.class.getName()));
		open(MenuActivity.class, new Intent(gv, MenuActivity.class).putExtra("goToActivity", SosActivity.class.getName()));
		List<String> opened = new ArrayList<>();
		// Empties the queue of activities both menus started, in order.
		for (Intent i; (i = shadowOf(gv).getNextStartedActivity()) != null; ) opened.add(i.getComponent().getClassName());
		assertFalse(opened.contains(SosActivity.class.getName()));
		assertTrue(opened.contains(OrderActivity.class.getName()));
	}

	@Test
	public void styleButtonSwitchesLightAndDark() {
		MenuActivity menu = open(MenuActivity.class, new Intent(gv, MenuActivity.class));
		ImageView icon = menu.findViewById(R.id.ic_orders);
		// Each index pairs a background with an icon tint: the first click must give the white
		// background with black icons, and the second the black background with white icons.
		int[] backgrounds = {R.drawable.background_white, R.drawable.background_black};
		int[] tints = {Color.BLACK, Color.WHITE};
		for (int i = 0; i < 2; i++) {
			menu.findViewById(R.id.btn_light).performClick();
			assertEquals(backgrounds[i], shadowOf(menu.findViewById(R.id.LinearLayout_menu).getBackground()).getCreatedFromResId());
			assertEquals(new PorterDuffColorFilter(tints[i], PorterDuff.Mode.SRC_ATOP), icon.getColorFilter());
		}
	}
}
