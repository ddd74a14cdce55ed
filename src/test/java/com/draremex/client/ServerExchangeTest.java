/*
 * Tests the service's exchange with the dispatch server. One test covers the login request, the
 * values it stores and the first polls. Another covers the switch to a second address after 30 s
 * without an answer, and a third covers the active order outliving a service restart. Each test
 * starts ServiceAction through startService and waits on requests the server records.
 */
package com.draremex.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

public class ServerExchangeTest extends JobTest {

	@Test
	public void logsInAndTakesTheLoginRowAndTariffs() throws Exception {
		server.command("tag area_border 7|30.50|50.44|30.55|50.44|30.55|50.47|30.50|50.47|30.50|50.44"); // no area tariffs
		startService();
		String login = waitForRequest("log_in=1");
		assertTrue(login.contains("id_car=" + server.login() + "&pass=" + server.password()));
		waitFor("the login row", () -> gv.getURL_login().isEmpty());
		// No log line may contain the password, and the failing line is given as the message.
		for (ShadowLog.LogItem line : ShadowLog.getLogs())
			assertFalse(line.msg, line.msg.contains("&pass=" + server.password()));
		// a moving car inside an area without an area tariff keeps the meter's price a km: the minimum's 40/2 below 2 km
		gv.setTracker_on(true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(50.45);
		fix.setLongitude(30.52);
		fix.setSpeed(15);
		// The fix at 50.45, 30.52 lies inside the border rectangle 30.50–30.55 by 50.44–50.47,
		// moving at 15 m/s.
		shadowOf((LocationManager) gv.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		// 20.0 is the minimum fare 40 divided by 2 km.
		assertEquals(20.0, TrackerActivity.cost_km, 0);
		gv.setTracker_on(false);
		assertEquals("101", gv.getLog_in()[0][0]);
		assertEquals(1000, gv.getHttp_timer());
		assertEquals("Standard", gv.getTarif_list()[1][0]);
		String tariffs = new String(Files.readAllBytes(new File(gv.getFilesDir(), gv.getF_tarif()).toPath()), "UTF-8");
		assertTrue(tariffs.contains("Comfort"));
		// then it polls with its position and the order lists
		assertTrue(waitForRequest("get_order=1").contains("&get_my_order=1"));
	}

	@Test
	public void withoutAnAnswerFor30sItPlaysOfflineAndSwitchesToTheSecondServer() throws Exception {
		// The primary address is made equal to the active one, so the only other address to switch
		// to is the second.
		gv.setS_ip_address(gv.getS_ip_address_active());
		gv.setS_ip_address2("127.0.0.1:9");
		startService();
		waitForRequest("get_order=1");
		server.stop();
		// the last answer is 31 s old
		service.get().off_line_timer = System.currentTimeMillis() - 31000;
		waitFor("the second server", () -> gv.getS_ip_address_active().equals("127.0.0.1:9"));
		// The static MediaPlayer field is read by reflection with a null instance, and its source
		// must be the offline clip.
		Field mp = ServiceAction.class.getDeclaredField("mp");
		mp.setAccessible(true);
		MediaPlayer player = (MediaPlayer) mp.get(null);
		assertEquals(R.raw.offline, shadowOf(player).getSourceResId());
	}

	@Test
	public void aRestartedServiceRestoresTheActiveOrderWithItsEmptyCells() {
		// The empty cells are part of the expected array, so the restore must keep them rather
		// than drop or fill them.
		String[] order = {"700", "Main St 7 - Airport", "", "0", "", ""};
		gv.setMy_order_active(order);
		startService();
		waitForRequest("get_order=1");
		waitFor("the trip saved", () -> gv.getSharedPreferences("saveTaxom", 0).getString("My_order_active", null) != null);
		service.destroy();
		// Clearing the order means the value checked after the restart can only come from the
		// saved copy.
		gv.setMy_order_active(null);
		startService();
		assertArrayEquals(order, gv.getMy_order_active());
	}
}
