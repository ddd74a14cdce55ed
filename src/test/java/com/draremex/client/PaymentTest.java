/*
 * Runs an order from the client getting in to the end of the trip through endTrip, then checks
 * what follows for each payment type. With type 2 a payment dialog opens while the meter stays
 * open. The dialog shows the server's last price_fact and the order's link, sends a typed phone
 * without closing, and a cash payment closes both the dialog and the meter. With type 1 the meter
 * finishes at once and no unpaid-order poll is sent.
 */
package com.draremex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public class PaymentTest extends JobTest {

	/** Order id with payment type pay gets into my orders, the client gets in, the trip ends with Stop and Exit. */
	private TrackerActivity endTrip(String id, String pay) {
		server.command("order " + id + " 10=" + pay);
		// Writes the set_order query into the first slot of the array the getter returns, before
		// startService, so the query is already in place when the service begins.
		gv.getURL_set_order_list()[0] = "&set_order=1&id_order=" + id;
		startService();
		// The null check comes first, so the condition does not fail while the list has not
		// arrived yet.
		waitFor("my order", () -> gv.getMy_order_list() != null && gv.getMy_order_list()[0][0].equals(id));
		Activity clientIn = open(ClientInActivityMyOrder.class, new Intent(gv, ClientInActivityMyOrder.class)
				.putExtra("id_list", 0).putExtra("id_order_select", id));
		clientIn.findViewById(R.id.steps_yes).performClick();
		TrackerActivity tracker = open(TrackerActivity.class, nextStarted(clientIn));
		// closed at once, behind the client-in record that is still queued
		tracker.findViewById(R.id.btn_start).performClick();
		tracker.findViewById(R.id.btn_close).performClick();
		return tracker;
	}

	/** waitFor that also lets the clock run, for the observer's and the dialog's 1 s checks. */
	private void waitTicking(String what, BooleanSupplier condition) {
		waitFor(what, () -> {
			// Each poll moves the main looper 500 ms before testing, so two polls cover one of the
			// 1 s checks.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return condition.getAsBoolean();
		});
	}

	@Test
	public void aCardOrderShowsTheSumAndLinkSendsTheSmsPhoneAndClosesOnCash() {
		TrackerActivity tracker = endTrip("700", "2");
		// peekNextStartedActivity leaves the intent queued, so the next line can still take it
		// with getNextStartedActivity.
		waitTicking("the payment dialog", () -> shadowOf(gv).peekNextStartedActivity() != null);
		Intent intent = shadowOf(gv).getNextStartedActivity();
		assertEquals(PaymentDialog.class.getName(), intent.getComponent().getClassName());
		PaymentDialog dialog = open(PaymentDialog.class, intent);
		assertEquals(server.lastValue("price_fact") + " UAH", text(dialog, R.id.pay_sum));
		assertEquals("http://pay.example/order/700", text(dialog, R.id.pay_url));
		// The meter stays open while the payment is pending, unlike the cashless case where it is
		// finishing at once.
		assertFalse(tracker.isFinishing());

		((EditText) dialog.findViewById(R.id.pay_phone)).setText("+380501112233");
		dialog.findViewById(R.id.btn_pay_sms).performClick();
		waitForRequest("payer_phone");
		assertEquals("+380501112233", server.lastValue("payer_phone"));
		// Sending the phone alone leaves the dialog open; only the cash button below closes it.
		assertFalse(dialog.isFinishing());

		dialog.findViewById(R.id.btn_pay_cash).performClick();
		waitTicking("paid", () -> dialog.isFinishing() && tracker.isFinishing());
		assertNotNull(server.lastCommand("pay_order_by_cash"));
	}

	@Test
	public void aCashlessOrderEndsWithoutPaymentWait() {
		TrackerActivity tracker = endTrip("701", "1");
		// With payment type 1 the meter is already finishing when endTrip returns, without any
		// wait.
		assertTrue(tracker.isFinishing());
		assertFalse(gv.isNeedPayment());
		waitForRequest("take_order=6&id_order=701");
		assertNull(lastRequest("get_unpaid_orders"));
	}
}
