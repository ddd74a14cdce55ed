/*
 * Tests the map jobs: the navigation intents built from a taken order, the cars map, the mini-map
 * of free orders, and the route lines on the order and tracker screens. Most tests go through
 * takeOrder. It queues an order on the dispatch server, starts the service, fixes the driver's
 * position with here() and taps the first free row, which leaves one entry in my orders. Map state
 * is read back in two ways: markers flattens the overlays into a string, and route finds a
 * polyline by its id. Started intents come from the application shadow's queue, and viewed empties
 * that queue until it reaches an ACTION_VIEW intent.
 */
package com.draremex.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import com.draremex.other.NavigationApps;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Locale;

public class MapsTest extends JobTest {

	@Test
	public void navigationStartsTheSavedAppOnTheClient() {
		// The choice is stored as the enum's ordinal, so these tests depend on the order of the
		// NavigationApps.Apps constants.
		saveNavigationApp(NavigationApps.Apps.GOOGLE_MAPS);
		clickNavigation(takeOrder("order 601 50.46 30.53"));
		// The order's 50.46 and 30.53 reappear as q=lat,lon in the navigation URI.
		assertEquals("google.navigation:q=50.46,30.53", viewed().getDataString());
	}

	@Test
	public void cityGuideRoutePutsTheCurrentPositionFirst() {
		saveNavigationApp(NavigationApps.Apps.CITYGUIDE);
		// Field 19 carries the waypoints as JSON. The expected points start with 50.44,30.51,
		// which is the position from here(), followed by both waypoints.
		OrderActivity activity = takeOrder("order 601 50.46 30.53 19=[{\"lat\":50.46,\"lon\":30.53},{\"lat\":50.47,\"lon\":30.54}]");
		clickNavigation(activity);
		assertEquals("cityguide://route?points=50.44,30.51;50.46,30.53;50.47,30.54", viewed().getDataString());
		// without a position only the first waypoint
		gv.setLatitude(0);
		// The same activity is tapped again, so only the position changes between the two URIs.
		clickNavigation(activity);
		assertEquals("cityguide://route?points=50.46,30.53", viewed().getDataString());
	}

	@Test
	public void carsMapShowsTheCarsAndRemovesOneThatIsGone() {
		// Both cars are queued before the service starts, so its polls report them.
		server.command("car 201 50.45 30.52 0");
		server.command("car 202 50.46 30.53 1");
		startService();
		MapForm form = open(MapForm.class, new Intent(gv, MapForm.class));
		MapView map = form.findViewById(R.id.map);
		// markers follows overlay order, so this string also requires 201 to be drawn before 202.
		waitFor("both cars", () -> markers(map).equals("201@50.45,30.52 202@50.46,30.53 "));
		// stopped and started again within the second: the old timer ends, the new one redraws
		Thread first = form.timer;
		controller(form).pause().stop().restart().start().resume();
		// The old timer must be dead before the removal, so the redraw that drops 202 can only
		// come from the new timer.
		waitFor("the old timer ends", () -> !first.isAlive());
		server.command("car-gone 202");
		waitFor("car 202 gone", () -> markers(map).equals("201@50.45,30.52 "));
	}

	@Test
	@Config(qualifiers = "land")
	public void ordersMiniMapMarksFreeOrders() {
		server.command("order 601 50.46 30.53");
		server.command("order 602 50.47 30.54 13=0"); // coordinates not confirmed
		startService();
		here();
		// Both orders reach the free list, but only 601 is expected on the map, so the order with
		// 13=0 gets no marker.
		waitFor("the free orders", () -> gv.getOrder_list() != null && gv.getOrder_list().length == 2);
		MapView map = open(OrderActivity.class, new Intent(gv, OrderActivity.class)).findViewById(R.id.map_order);
		waitFor("the marker of order 601", () -> markers(map).equals("601@50.46,30.53 "));
	}

	@Test
	@Config(qualifiers = "land")
	public void ordersAndTrackerMapsDrawTheRouteTheServerReturnsOnce() {
		OrderActivity orders = takeOrder("order 601 50.46 30.53");
		// taken from the free list, the order gets the mini-map route to the client
		MapView mini = orders.findViewById(R.id.map_order);
		// The wait is for all six points, not only for the overlay to appear.
		waitFor("the route to the client", () -> route(mini, "customer") != null && route(mini, "customer").getActualPoints().size() == 6);
		// A count of one shows the route overlay was added once and not again on a later redraw.
		assertEquals(1, Collections.frequency(mini.getOverlays(), route(mini, "customer")));

		ListView mine = orders.findViewById(R.id.listMyOrder);
		// The client-in button of my order starts TrackerActivity, which started() picks out of
		// the queue.
		mine.getAdapter().getView(0, null, mine).findViewById(R.id.btn_client_in_car).performClick();
		Intent tracker = started(TrackerActivity.class);
		MapView map = open(TrackerActivity.class, tracker).findViewById(R.id.map_order);
		// the stand-in's straight route: both ends and 4 points between
		waitFor("the route", () -> route(map, "route") != null && route(map, "route").getActualPoints().size() == 6);
		// The first point's longitude is the order's 30.53, so the route begins at the pickup.
		assertEquals(30.53, route(map, "route").getActualPoints().get(0).getLongitude(), 1e-9);
		assertEquals(1, Collections.frequency(map.getOverlays(), route(map, "route")));
	}

	private void saveNavigationApp(NavigationApps.Apps app) {
		gv.getSharedPreferences("NavigationApp", Context.MODE_PRIVATE).edit().putInt("navigation_application", app.ordinal()).apply();
	}

	/** The driver stands at 50.44,30.51. */
	private void here() {
		Location here = new Location("gps");
		here.setLatitude(50.44);
		here.setLongitude(30.51);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) gv.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		waitFor("the position", () -> gv.getLatitude() != 0);
	}

	/** Takes the console's order by a tap (confirmation off) and waits for it in my orders. */
	private OrderActivity takeOrder(String order) {
		// With column 43 set to "f", the later row tap takes the order without asking.
		server.setLogin(34, "f"); // no new-order popup
		server.setLogin(43, "f");
		server.command(order);
		startService();
		here();
		// Any non-null free list ends this wait; the tap below always uses row 0.
		waitFor("the free order", () -> gv.getOrder_list() != null);
		OrderActivity activity = open(OrderActivity.class, new Intent(gv, OrderActivity.class));
		ListView free = activity.findViewById(R.id.listOrder);
		// getView with no convertView builds a fresh row bound to the current data, and the tap
		// goes to that row.
		free.getAdapter().getView(0, null, free).performClick();
		ListView mine = activity.findViewById(R.id.listMyOrder);
		waitFor("my order", () -> mine.getAdapter().getCount() == 1);
		return activity;
	}

	private void clickNavigation(OrderActivity activity) {
		ListView mine = activity.findViewById(R.id.listMyOrder);
		mine.getAdapter().getView(0, null, mine).findViewById(R.id.btn_navigation).performClick();
	}

	/** The navigation app's intent, passing the screens started before it by. */
	private Intent viewed() {
		// Intents that are not ACTION_VIEW, such as screens opened earlier, are thrown away. A
		// later call therefore only sees intents started after this one.
		for (Intent i; (i = shadowOf(gv).getNextStartedActivity()) != null; )
			if (Intent.ACTION_VIEW.equals(i.getAction())) return i;
		throw new AssertionError("no navigation started");
	}

	/** "id@lat,lon " of each marker on the map that has an id. */
	private static String markers(MapView map) {
		String ids = "";
		for (Overlay o : map.getOverlays())
			if (o instanceof Marker && ((Marker) o).getId() != null) ids += String.format(Locale.ROOT, "%s@%.2f,%.2f ", ((Marker) o).getId(),
						((Marker) o).getPosition().getLatitude(), ((Marker) o).getPosition().getLongitude());
		return ids;
	}

	private static Polyline route(MapView map, String id) {
		for (Overlay o : map.getOverlays())
			if (o instanceof Polyline && id.equals(((Polyline) o).getId())) return (Polyline) o;
		return null;
	}
}
