/*
 * Covers the sector queue screen and both SOS paths. The sectors test reads rows through row,
 * which first runs the main looper one second so the screen's own refresh has run. It then stands
 * in another sector through a confirm dialog and checks the set_car_line command. The SOS tests
 * follow the first notification's action into SosActivity up to set_sos, and a dispatcher #sos
 * message through Dialog_sos into MapForm centred on that car.
 */
package com.draremex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.draremex.other.dialogs.Dialog_sos;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class SectorsSosTest extends JobTest {

	@Test
	public void sectorsScreenListsSectorsAndPlaceAndStandsInAnother() {
		startService();
		SectorsActivity sectors = open(SectorsActivity.class, new Intent(gv, SectorsActivity.class));
		ListView list = sectors.findViewById(R.id.steps_sector_list);
		// data.txt: the driver is 3rd in Center (2 others); Airport has none, Station 1
		waitFor("the sectors", () -> list.getCount() == 3 && row(list, 0).equals("Center (3 cars)"));
		assertEquals("Center, 3 in queue", sectors.getTitle().toString());
		assertEquals("Airport (0 cars)", row(list, 1));

		// Position and id 1 choose the second row, Airport, and no row view is passed.
		list.performItemClick(null, 1, 1);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Stand in the queue of Airport?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the new place", () -> row(list, 1).equals("Airport (1 cars)"));
		// The new place goes out as set_car_line with id_area 2.
		assertEquals("2", server.lastCommand("set_car_line").get("id_area"));
		assertEquals("Airport, 1 in queue", sectors.getTitle().toString());
	}

	/** The list row after a second on the screen's clock (it refreshes itself each second). */
	private String row(ListView list, int i) {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// A row past the end yields "", so conditions that call equals on it keep polling instead
		// of throwing.
		return list.getCount() > i ? list.getAdapter().getItem(i).toString() : "";
	}

	@Test
	public void sosFromTheNotificationReachesTheServer() {
		startService();
		NotificationManager nm = (NotificationManager) gv.getSystemService(Context.NOTIFICATION_SERVICE);
		// Takes the first posted notification and its first action, so that one must be the SOS
		// action.
		Notification.Action action = shadowOf(nm).getAllNotifications().get(0).actions[0];
		// The action's PendingIntent is opened through its shadow to get the intent it would
		// start.
		Intent intent = shadowOf(action.actionIntent).getSavedIntent();
		assertEquals(SosActivity.class.getName(), intent.getComponent().getClassName());
		SosActivity sos = open(SosActivity.class, intent);
		sos.findViewById(R.id.steps_yes).performClick();
		waitFor("set_sos", () -> server.lastCommand("set_sos") != null);
		// The test ends only once getURL_sos is empty again after the command was seen.
		waitFor("the reply", () -> gv.getURL_sos().isEmpty());
	}

	@Test
	public void sosFromTheDispatcherOpensTheMapFollowingThatCar() {
		// Car 202 and its position are set up on the server before the service starts, so the
		// later position request can find it.
		server.command("car 202 50.46 30.55 1");
		server.command("message #sos 202");
		startService();
		waitFor("the alarm", () -> shadowOf(gv).peekNextStartedActivity() != null);
		Intent alarm = shadowOf(gv).getNextStartedActivity();
		assertEquals(Dialog_sos.class.getName(), alarm.getComponent().getClassName());
		Dialog_sos dialog = open(Dialog_sos.class, alarm);
		assertTrue(((TextView) dialog.findViewById(R.id.steps_text)).getText().toString().contains("202"));

		dialog.findViewById(R.id.steps_yes).performClick();
		MapForm map = open(MapForm.class, nextStarted(dialog));
		waitForRequest("get_cars_position=1&call_position=202");
		MapView view = map.findViewById(R.id.map);
		// A tolerance of 0.001 degrees, about 111 m of latitude, covers rounding in the map's
		// centre.
		waitFor("the map on car 202", () -> Math.abs(view.getMapCenter().getLatitude() - 50.46) < 0.001
				&& Math.abs(view.getMapCenter().getLongitude() - 30.55) < 0.001);
	}
}
