/*
 * Tests TrackerActivity, the taximeter screen. startWithoutOrder starts the service, waits for the
 * login row, opens the meter and presses start, and finish presses start again to stop before
 * closing. The tests price an order trip from simulated GPS fixes and check the sector prompt, the
 * spoken fare, the take_order record and the printed receipt. Others take a typed price for a trip
 * without an order, check the km price in an area without area tariffs, and add extra charges and
 * a corrected sum. The rest count the meter's tick threads across a quick stop and restart and
 * check the landscape map and order page.
 */
package com.draremex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.draremex.other.dialogs.TrackerSumCorrect;

import org.junit.After;
import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import dispatch.PrinterStandIn;

public class TaximeterTest extends JobTest {

	/** The meter opened without an order, with the login row taken and the meter started. */
	private TrackerActivity startWithoutOrder() {
		startService();
		// Uses the same sign of the taken login row as ServerExchangeTest: getURL_login has become
		// empty.
		waitFor("the login row", () -> gv.getURL_login().isEmpty());
		TrackerActivity tracker = open(TrackerActivity.class, new Intent(gv, TrackerActivity.class));
		tracker.findViewById(R.id.btn_start).performClick();
		return tracker;
	}

	/** Stop and Exit; the trip's record goes out. */
	private void finish(TrackerActivity tracker) {
		// The same button starts and stops, so this second press stops the meter before Exit.
		tracker.findViewById(R.id.btn_start).performClick();
		tracker.findViewById(R.id.btn_close).performClick();
	}

	@Test
	public void anOrderTripIsPricedFromTheFixesSentPrintedAndTheChosenSectorGoesOut() throws Exception {
		// The printer server writes what it receives into this temporary file, which the receipt
		// check reads.
		File paper = File.createTempFile("receipt", ".txt");
		PrinterStandIn printer = PrinterStandIn.start(0, paper);
		server.command("tag printer 127.0.0.1:" + printer.port());
		// waiting counts after 1 slow second; the sector prompt follows the client getting in; the fare is spoken in voice 1
		server.command("login 6=1 56=t 23=1");
		server.command("order 700 10=1"); // no payment to wait for
		gv.getURL_set_order_list()[0] = "&set_order=1&id_order=700";
		startService();
		waitFor("my order", () -> gv.getMy_order_list() != null && gv.getMy_order_list()[0][0].equals("700"));
		Activity clientIn = open(ClientInActivityMyOrder.class, new Intent(gv, ClientInActivityMyOrder.class)
				.putExtra("id_list", 0).putExtra("id_order_select", "700"));
		clientIn.findViewById(R.id.steps_yes).performClick();
		TrackerActivity tracker = open(TrackerActivity.class, nextStarted(clientIn));

		AlertDialog prompt = null;
		// Each shown dialog is cast to AlertDialog, and the last one titled with the destination
		// sector string is used.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (tracker.getString(R.string.title_destination_sector).equals(shadowOf((AlertDialog) d).getTitle().toString())) prompt = (AlertDialog) d;
		// The prompt's view holds a Spinner at child 0 and a NumberPicker at child 2, and their
		// values go out as id_area 2 and job_time 15.
		ViewGroup sector = (ViewGroup) shadowOf(prompt).getView();
		((Spinner) sector.getChildAt(0)).setSelection(1);
		((NumberPicker) sector.getChildAt(2)).setValue(15);
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForRequest("set_car_line");
		assertEquals("2", server.lastCommand("set_car_line").get("id_area"));
		assertEquals("15", server.lastCommand("set_car_line").get("job_time"));

		// 25 fixes 100 m apart at 54 km/h: the 19 below 2 km at the minimum's 40/2 a km, the 6 from
		// 2 km on at 8 a km
		LocationManager gps = (LocationManager) gv.getSystemService(Context.LOCATION_SERVICE);
		// k from 0 to 25 gives 26 positions with 25 gaps of 0.0009 degrees latitude, about 100 m
		// each, which makes 2.5 km in total.
		for (int k = 0; k <= 25; k++) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(50.4501 + k * 0.0009);
			fix.setLongitude(30.5234);
			fix.setSpeed(15);
			fix.setTime(System.currentTimeMillis());
			shadowOf(gps).simulateLocation(fix);
			// Idling after each fix has the meter take the positions one at a time, in order.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The meter is stopped only after some waiting time has counted, so time_wait_fact is
		// above zero later.
		waitFor("waiting time", () -> gv.getTime_wait() > 0);
		tracker.findViewById(R.id.btn_start).performClick();
		// 42.8 is 19 × 0.1 km × 20 = 38 plus 6 × 0.1 km × 8 = 4.8.
		assertEquals("42.8", text(tracker, R.id.textSumm));
		tracker.findViewById(R.id.btn_close).performClick();
		assertTrue(tracker.isFinishing());
		Field mp = TrackerActivity.class.getDeclaredField("mp");
		mp.setAccessible(true);
		String spoken = "";
		// Reads the current clip's resource name four times, letting each clip end for 100 ms so
		// the next one starts.
		for (int k = 0; k < 4; k++) {
			spoken += tracker.getResources().getResourceEntryName(shadowOf((MediaPlayer) mp.get(null)).getSourceResId()) + " ";
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the clip ends, the next starts
		}
		// The fare 42.8 is spoken with the clips for 40 and 3.
		assertEquals("ru_price ru_40 ru_3 ru_rub_i ", spoken);

		// The trip's end is taken as the server recording state "6" for order 700.
		waitFor("the trip's end", () -> "6".equals(server.orderState("700")));
		Map<String, String> end = server.lastCommand("take_order");
		// 25 gaps of 100 m give 2500.0 m.
		assertEquals("2500.0", end.get("distance_fact"));
		assertTrue(Integer.parseInt(end.get("time_wait_fact")) > 0);
		assertEquals("42.8", end.get("price_fact"));
		waitFor("the receipt", () -> paper.length() > 0);
		String receipt = new String(Files.readAllBytes(paper.toPath()), "UTF-8");
		// The receipt must carry the order id, the 2.5 km distance and the fare.
		assertTrue(receipt, receipt.contains("700") && receipt.contains("2.5") && receipt.contains("42.8"));
		printer.stop();
	}

	@Test
	public void aTripWithoutAnOrderTakesThePriceTypedByHand() {
		server.command("login 61=t");
		TrackerActivity tracker = startWithoutOrder();
		// The hand trip is announced with set_left_order=0 when it starts, and its record goes out
		// later as set_left_order=1.
		waitForRequest("set_left_order=0");
		finish(tracker);
		Intent ask = nextStarted(tracker);
		PriceDialog dialog = open(PriceDialog.class, ask);
		((EditText) dialog.findViewById(R.id.price)).setText("75,5");
		dialog.findViewById(R.id.btn_ok).performClick();
		// The dialog's result is handed back to the meter by hand, since Robolectric does not
		// deliver it by itself.
		shadowOf(tracker).receiveResult(ask, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		assertTrue(tracker.isFinishing());

		waitForRequest("set_left_order=1");
		assertEquals("75.5", server.lastValue("price_fact_l"));
		assertEquals("1", server.lastValue("car_type_l"));
	}

	@Test
	public void startingInAnAreaWithoutAreaTariffsKeepsTheTariffsKmPrice() {
		// The area's border spans 50.40–50.50 by 30.50–30.60, so the starting point 50.45, 30.55
		// lies inside it.
		server.command("tag area_border 1|30.50|50.40|30.60|50.40|30.60|50.50|30.50|50.50|30.50|50.40");
		gv.setLatitude(50.45);
		gv.setLongitude(30.55);
		TrackerActivity tracker = startWithoutOrder();
		assertTrue(gv.isTracker_on());
		// The km price stays the tariff's 8, shown with two decimals.
		assertEquals("8.00", text(tracker, R.id.km_price));
	}

	@Test
	public void extraChargesAddToTheFareAndACorrectedSumIsItsFloor() {
		// a hidden charge before the shown ones
		server.command("tag tarif_add 1|Night|50|0|f<br>2|Baggage|20|0|t<br>3|Pet|10|1|t<br>4|Child seat|5|0|t");
		server.command("login 24=t");
		TrackerActivity tracker = startWithoutOrder();
		// A click on the sum opens the extra charges, and a long click opens the sum correction.
		tracker.findViewById(R.id.textSumm).performClick();
		Activity charges = open(TrackerTariffAddActivity.class, nextStarted(tracker));
		ListView rows = charges.findViewById(R.id.mainListView);
		// The first two rows are chosen by item click, given the adapter's view for each row.
		for (int i = 0; i < 2; i++) rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
		// the last one by its checkbox
		rows.getAdapter().getView(2, null, rows).findViewById(R.id.CheckBox01).performClick();
		((ViewGroup) rows.getParent()).getChildAt(2).performClick();
		// the minimum 40, 10 % of it, 20 and 5
		waitFor("the charged fare", () -> text(tracker, R.id.textSumm).equals("69.0"));

		// The correction replaces the charged 69.0 with the typed 100.
		tracker.findViewById(R.id.textSumm).performLongClick();
		Activity correct = open(TrackerSumCorrect.class, nextStarted(tracker));
		((EditText) correct.findViewById(R.id.price)).setText("100");
		correct.findViewById(R.id.btn_ok).performClick();
		waitFor("the corrected fare", () -> text(tracker, R.id.textSumm).equals("100.0"));

		finish(tracker);
		waitForRequest("set_left_order=1");
		assertEquals("100.0", server.lastValue("price_fact_l"));
		// Charges 2, 3 and 4 are chosen: 40 + 20 + 4 (10 % of 40) + 5 = 69.0; the hidden charge 1
		// is not sent.
		assertEquals("2,3,4", server.lastValue("add_price"));
	}

	@Test
	public void theMeterTicksOnOneThreadAlsoAfterAQuickStopAndStart() throws Exception {
		Thread.sleep(2000); // the ticks of earlier screens end
		// Counts the tick threads still alive before the meter opens, to compare with the counts
		// after it.
		long before = tickThreads();
		TrackerActivity tracker = open(TrackerActivity.class, new Intent(gv, TrackerActivity.class));
		Thread.sleep(2000);
		assertEquals(before + 1, tickThreads());
		// A quick stop and restart must leave no second tick thread beside the first.
		controller(tracker).pause().stop().restart().resume();
		Thread.sleep(2000);
		assertEquals(before + 1, tickThreads());
	}

	private static long tickThreads() {
		// Counts live threads whose stack runs run() in a nested or anonymous class of
		// TrackerActivity.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace()).anyMatch(e ->
				e.getClassName().startsWith(TrackerActivity.class.getName() + "$") && e.getMethodName().equals("run"))).count();
	}

	@Test
	@Config(qualifiers = "land")
	public void anOrderWithEmptyCellsShowsItsMapFareAndOrderPage() throws Exception {
		server.command("tag tarif_add"); // no extra charges loaded
		startService();
		waitFor("the login row", () -> gv.getURL_login().isEmpty());
		gv.setLatitude(50.44);
		gv.setLongitude(30.51);
		// a pre-order with no pickup address, comment, pickup longitude or discount, and an extra charge
		gv.setMy_order_active(new String[] {"700", "", "Airport", "", "2030-01-01 10:00:00", "1", "", "50.45", "", "1", "0", "0", "", "1",
				"+380000000000", "0", "0", "1", "4", "", "", "50.46", "30.53", "0", "1", "0", "", "", ""});
		TrackerActivity tracker = open(TrackerActivity.class, new Intent(gv, TrackerActivity.class));
		// The landscape layout must hold the map_order view.
		assertTrue(tracker.findViewById(R.id.map_order) != null);
		tracker.findViewById(R.id.btn_start).performClick();
		// With no charges loaded, the fare starts at the minimum 40.
		waitFor("the fare", () -> text(tracker, R.id.textSumm).equals("40.0"));
		// Sleeps just over 2 s of real time and then drains the looper before the order page texts
		// are read.
		Thread.sleep(2100);
		shadowOf(Looper.getMainLooper()).idle();
		// The empty pickup address leaves " - Airport", and the comment line holds a newline
		// followed by the pre-order time.
		assertEquals(" - Airport", TrackerActivity.order_info_route.getText().toString());
		assertEquals("\n2030-01-01 10:00:00", TrackerActivity.order_info_comment.getText().toString());
	}

	@Test
	@Config(qualifiers = "land")
	public void theMapFollowsTheCarUntilItIsPanned() {
		gv.setLatitude(50.44);
		gv.setLongitude(30.51);
		TrackerActivity tracker = open(TrackerActivity.class, new Intent(gv, TrackerActivity.class));
		MapView map = tracker.findViewById(R.id.map_order);
		// The first fragment of the meter is cast to TrackerPageFragment.
		TrackerPageFragment page = (TrackerPageFragment) tracker.getSupportFragmentManager().getFragments().get(0);
		gv.setLatitude(50.45);
		// The marker's latitude is compared exactly with the value just set.
		waitFor("the car marker", () -> ((Marker) map.getOverlays().get(0)).getPosition().getLatitude() == 50.45);
		assertTrue(page.set_center);
		// a drag stops the map's own move and pans away
		map.getController().stopAnimation(false);
		map.getController().setCenter(new GeoPoint(50.6, 30.7));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertFalse(page.set_center);
	}
}
