/*
 * Takes orders through their steps and checks, next to the screens, the state the dispatch server
 * records for each order through orderState. mine puts orders straight into my orders by filling
 * set_order slots, with step confirmations turned on. atPickup then taps "at the pickup" on row 0,
 * confirms OnPositionActivity and opens the wait screen the app starts. Activities built by
 * Robolectric do not pass results to each other, so each confirmation's result is handed back with
 * receiveResult. The expected states traced here are "1" taken, "2" at the pickup, "3" client in
 * after waiting, "7" client in from my orders, "4" no client and "5" cancelled.
 */
package com.draremex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draremex.other.dialogs.Dialog_new_order;
import com.draremex.other.dialogs.Dialog_order_cancel_reason;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrdersTest extends JobTest {

	private static View row(ListView list, int position) {
		// With no convertView the adapter builds a new row each call, so the row always shows the
		// current data.
		return list.getAdapter().getView(position, null, list);
	}

	private static boolean listed(ListView list, String id) {
		// Only row 0 is checked, so this holds only when the newest order sorts first; addresses
		// start with "Main St " followed by the id.
		return list.getAdapter().getCount() > 0 && text(row(list, 0), R.id.order_address).startsWith("Main St " + id);
	}

	private void yes() {
		// Idles after the click so that work the dialog posted has run before the caller checks
		// anything.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The orders stand in my orders, with the step confirmations on (login column 59). */
	private void mine(String... ids) {
		server.setLogin(59, "t");
		for (int i = 0; i < ids.length; i++) {
			server.command("order " + ids[i]);
			// Order i takes set_order slot i, so the ids fill the first slots in the given order.
			gv.getURL_set_order_list()[i] = "&set_order=1&id_order=" + ids[i];
		}
		startService();
		// Waiting on isConfirmationRequired as well ensures column 59 has reached the app before
		// any step is tapped.
		waitFor("my orders", () -> gv.isConfirmationRequired() && gv.getMy_order_list() != null && gv.getMy_order_list().length == ids.length);
	}

	/** "At the pickup" on my first order (its button or the row), confirmed: take_order=2 and the wait screen. */
	private OrderWaitActivity atPickup(String id, boolean rowTap) {
		// The order must be first in my orders, since every step below works on row 0.
		waitFor(id + " first in my orders", () -> gv.getMy_order_list() != null && gv.getMy_order_list()[0][0].equals(id));
		OrderActivity orders = open(OrderActivity.class, null);
		ListView my = orders.findViewById(R.id.listMyOrder);
		// Both routes, the row tap and the button, must open the same OnPositionActivity.
		if (rowTap) my.performItemClick(row(my, 0), 0, 0);
		else row(my, 0).findViewById(R.id.btn_on_position).performClick();
		Intent ask = started(OnPositionActivity.class);
		open(OnPositionActivity.class, ask).findViewById(R.id.steps_yes).performClick();
		// Handing the OK back makes OrderActivity finish and send the step, which the server
		// records as "2".
		shadowOf(orders).receiveResult(ask, Activity.RESULT_OK, null);
		assertTrue(orders.isFinishing());
		waitFor("take_order=2", () -> "2".equals(server.orderState(id)));
		return open(OrderWaitActivity.class, started(OrderWaitActivity.class));
	}

	@Test
	public void freeAndPreOrdersAreTakenFromTheListsAndThePopupAndStandInMyOrders() {
		server.command("order 501");
		server.command("preorder 502");
		startService();
		waitFor("the lists", () -> gv.getOrder_list() != null && gv.getPr_order_list() != null);
		OrderActivity orders = open(OrderActivity.class, null);
		ListView free = orders.findViewById(R.id.listOrder), pre = orders.findViewById(R.id.listPrOrder);
		// take-order confirmation on (login column 43): a tap asks first
		row(free, 0).performClick();
		assertEquals("Main St 501 - Airport", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		yes();
		orders.removeDialog(1); // Robolectric prepares a managed dialog only when it creates it
		pre.performItemClick(row(pre, 0), 0, 0);
		yes();
		// Each taken order is recorded as "1", whether it came from the free list or the
		// pre-orders.
		waitFor("both taken", () -> "1".equals(server.orderState("501")) && "1".equals(server.orderState("502")));

		// confirmation off: a tap takes the order at once and says so
		server.setLogin(43, "f");
		gv.setURL_get_setup("&log_in=2");
		server.command("order 503");
		server.command("preorder 504");
		// Waiting on the confirm flag being "f" ensures the new column arrived before the taps;
		// listed confirms the newest orders are in row 0.
		waitFor("503 and 504 listed", () -> gv.getD_take_order_confirm().equals("f") && listed(free, "503") && listed(pre, "504"));
		row(free, 0).performClick();
		// The toast joins the responded text and the order's address with a newline.
		assertEquals(orders.getString(R.string.t_responded_order) + "\nMain St 503", ShadowToast.getTextOfLatestToast());
		pre.performItemClick(row(pre, 0), 0, 0);
		assertEquals(orders.getString(R.string.t_responded_order) + "\nMain St 504", ShadowToast.getTextOfLatestToast());
		// No dialog is showing, so neither tap asked for confirmation.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		waitFor("both taken", () -> "1".equals(server.orderState("503")) && "1".equals(server.orderState("504")));

		// the service opens the popup for a new free order; Get takes it
		while (shadowOf(gv).getNextStartedActivity() != null) ;
		server.command("order 505");
		Intent[] popup = new Intent[1];
		waitFor("the popup", () -> (popup[0] = started(Dialog_new_order.class)) != null);
		Dialog_new_order dialog = open(Dialog_new_order.class, popup[0]);
		assertEquals("Main St 505 - Airport", text(dialog, R.id.order_address));
		dialog.findViewById(R.id.button_get).performClick();
		ListView my = orders.findViewById(R.id.listMyOrder);
		// 501 to 505 are all in my orders, with the popup's order last at row 4.
		waitFor("five in my orders", () -> my.getAdapter().getCount() == 5);
		assertEquals("1", server.orderState("505"));
		assertEquals("Main St 505 - Airport", text(row(my, 4), R.id.order_address));
	}

	@Test
	public void atThePickupTheWaitScreenOpensThenNoClientOrCancelWithAReason() {
		mine("601", "602");
		OrderWaitActivity turned = atPickup("601", false);
		// turned, the screen is made again and the wait stays active
		turned.recreate();
		long t = System.currentTimeMillis();
		// About 1.5 s of real time passes with the looper running, and the wait flag must still be
		// set afterwards.
		waitFor("1.5 s", () -> System.currentTimeMillis() > t + 1500);
		assertTrue(gv.getOrderWaitActive());
		OrderWaitActivity wait = ReflectionHelpers.<ActivityController<OrderWaitActivity>>getField(shadowOf(turned), "controller").get();
		assertEquals("Main St 601 - Airport", text(wait, R.id.textAddress));
		wait.findViewById(R.id.button_noone).performClick();
		yes();
		// the server drops the order, the screen closes
		waitFor("no client", () -> "4".equals(server.orderState("601")) && wait.isFinishing());

		// With 601 dropped, 602 is first in my orders; this time the row itself is tapped.
		OrderWaitActivity wait2 = atPickup("602", true);
		wait2.findViewById(R.id.button_cancel).performClick();
		Intent ask = started(Dialog_order_cancel_reason.class);
		Activity reason = open(Dialog_order_cancel_reason.class, ask);
		((Spinner) reason.findViewById(R.id.list_reasons)).setSelection(1);
		// Idles so the spinner's selection is applied before yes is pressed; reason 1 is sent as
		// "Client did not come".
		shadowOf(Looper.getMainLooper()).idle();
		reason.findViewById(R.id.btn_yes).performClick();
		// The reason screen's own result code and intent are handed to the wait screen, which then
		// finishes and sends the cancel.
		shadowOf(wait2).receiveResult(ask, shadowOf(reason).getResultCode(), shadowOf(reason).getResultIntent());
		assertTrue(wait2.isFinishing());
		waitFor("cancelled", () -> "5".equals(server.orderState("602")));
		assertEquals("Client did not come", server.lastValue("reason"));
	}

	@Test
	public void withTheCommandQueueFullTheStepAtThePickupTakesItsLastSlot() {
		mine("901");
		gv.setUpdate_http(false); // offline: nothing is sent
		// Fills every slot of the command queue, so the new step can only go into the last slot,
		// index 99.
		Arrays.fill(gv.getURL_take_order_list(), "&take_order=6&id_order=0");
		ListView my = open(OrderActivity.class, null).findViewById(R.id.listMyOrder);
		row(my, 0).findViewById(R.id.btn_on_position).performClick();
		open(OnPositionActivity.class, started(OnPositionActivity.class)).findViewById(R.id.steps_yes).performClick();
		// Nothing is sent while offline, so the step still sits in that slot with order 901.
		assertTrue(gv.getURL_take_order_list()[99].startsWith("&take_order=2&id_order=901"));
	}

	@Test
	public void clientInAfterWaitingOrFromMyOrdersOpensTheTaximeter() {
		mine("801", "802");
		OrderWaitActivity wait = atPickup("801", false);
		// Client in from the wait screen: its confirmation starts the tracker, and the server
		// records "3".
		wait.findViewById(R.id.button_ok).performClick();
		Intent ask = started(ClientInActivity.class);
		open(ClientInActivity.class, ask).findViewById(R.id.steps_yes).performClick();
		assertNotNull(started(TrackerActivity.class));
		shadowOf(wait).receiveResult(ask, Activity.RESULT_OK, null);
		assertTrue(wait.isFinishing());
		waitFor("take_order=3", () -> "3".equals(server.orderState("801")));

		OrderActivity orders = open(OrderActivity.class, null);
		ListView my = orders.findViewById(R.id.listMyOrder);
		// Row 1 holds 802; confirming client in from my orders records "7" instead of "3".
		row(my, 1).findViewById(R.id.btn_client_in_car).performClick();
		ask = started(ClientInActivityMyOrder.class);
		open(ClientInActivityMyOrder.class, ask).findViewById(R.id.steps_yes).performClick();
		assertNotNull(started(TrackerActivity.class));
		shadowOf(orders).receiveResult(ask, Activity.RESULT_OK, null);
		assertTrue(orders.isFinishing());
		waitFor("take_order=7", () -> "7".equals(server.orderState("802")));
	}

	@Test
	public void aPreOrderRowHasItsOwnTariffColourAndARowWithoutTimeShowsNone() {
		server.command("order 701");
		server.command("order 702 14= 10=1"); // cashless
		server.command("preorder 703 6=2");
		startService();
		// Two free orders and one pre-order must be listed before the rows are checked.
		waitFor("the lists", () -> gv.getOrder_list() != null && gv.getOrder_list().length == 2 && gv.getPr_order_list() != null);
		OrderActivity orders = open(OrderActivity.class, null);
		ListView free = orders.findViewById(R.id.listOrder), pre = orders.findViewById(R.id.listPrOrder);
		// Comfort's colour, not that of the free order in the same place (Standard)
		assertEquals(Color.parseColor("#ff8800"), ((TextView) row(pre, 0).findViewById(R.id.order_address)).getCurrentTextColor());
		assertFalse(text(row(free, 0), R.id.order_time).isEmpty());
		// The second free order, 702, has field 14 left empty and shows no time.
		assertEquals("", text(row(free, 1), R.id.order_time));
		// the row without a payment type, reused for the cashless order, shows it
		View reused = free.getAdapter().getView(1, row(free, 0), free);
		assertEquals(View.VISIBLE, reused.findViewById(R.id.order_type).getVisibility());
	}
}
