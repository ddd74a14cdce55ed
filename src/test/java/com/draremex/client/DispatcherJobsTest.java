/*
 * Drives the windows that dispatcher events open against a scripted server: each test queues an
 * event with server.command, opens the activity whose launch intent started() returns, acts on its
 * views, then polls with waitFor until the server has recorded the expected request, read back as
 * a parameter map through lastCommand or lastValue. Shared state lives in the Global_vars instance
 * gv and in static fields of the activities, such as the beep and reset threads, which tests take
 * hold of before a later window opens.
 */
package com.draremex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.draremex.other.PayLink;
import com.draremex.other.dialogs.Dialog_new_order;
import com.draremex.other.dialogs.Dialog_order_accept;
import com.draremex.other.dialogs.Dialog_order_accept_adv;
import com.draremex.other.dialogs.Dialog_order_cancel_reason;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The windows the dispatcher's actions open (messages, auction, offered orders, new orders) and the account screen. */
public class DispatcherJobsTest extends JobTest {

	@Test
	public void dispatchersMessageIsAnsweredWithItsIdAndHistoryListsAndSends() {
		startService();
		// The service turns this scripted event into a NewMessageActivity launch, which started()
		// reports.
		server.command("message Come to the office");
		NewMessageActivity popup = open(NewMessageActivity.class, started(NewMessageActivity.class));
		assertEquals("Come to the office", text(popup, R.id.textMessage));
		((EditText) popup.findViewById(R.id.editAnswer)).setText("Coming");
		popup.findViewById(R.id.button1).performClick();
		waitFor("the reply", () -> server.lastCommand("set_message") != null);
		// A reply to a dispatcher message carries that message's id, here 1.
		assertEquals("1", server.lastCommand("set_message").get("id_msg"));
		assertEquals("Coming", server.lastCommand("set_message").get("text"));

		MessageActivity history = open(MessageActivity.class, new Intent(gv, MessageActivity.class));
		ListView list = history.findViewById(R.id.listMessage);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Come to the office", text(list.getAdapter().getView(0, null, list), R.id.text2));
		((EditText) history.findViewById(R.id.EditMessage)).setText("Late by 5 min");
		history.findViewById(R.id.btn_send_message).performClick();
		waitFor("the typed message", () -> "Late by 5 min".equals(server.lastValue("text")));
		// A message typed in the history answers nothing, so it goes out with id_msg 0.
		assertEquals("0", server.lastCommand("set_message").get("id_msg"));
	}

	@Test
	public void aLongHistoryKeepsItsNewest100AndAPopupWithNoMessageCloses() throws Exception {
		// a history of 102 lines shows 101 and keeps the newest 100
		StringBuilder lines = new StringBuilder();
		// Each line is a date, a time, "|" and the text, ending in CRLF; 102 lines overflow the
		// kept 100 by two.
		for (int i = 0; i < 102; i++) lines.append("01.01.25 10:00|message ").append(i).append("\r\n");
		Path file = gv.getFileStreamPath(gv.getF_message()).toPath();
		Files.write(file, lines.toString().getBytes());
		ListView all = open(MessageActivity.class, new Intent(gv, MessageActivity.class)).findViewById(R.id.listMessage);
		assertEquals(101, all.getAdapter().getCount());
		assertEquals(100, Files.readAllLines(file).size());
		// a message popup with no message left closes
		gv.setMessage(new String[0][]);
		assertTrue(open(NewMessageActivity.class, new Intent(gv, NewMessageActivity.class)).isFinishing());
	}

	@Test
	public void auctionBidAndDeclineReachTheServerAndTheNextWindowRepeatsItsSound() throws InterruptedException {
		startService();
		server.command("auction 7 150");
		NewAuctionActivity bid = open(NewAuctionActivity.class, started(NewAuctionActivity.class));
		assertEquals("Main St 1 - Airport", text(bid, R.id.order_address));
		((EditText) bid.findViewById(R.id.order_edit_price)).setText("140");
		bid.findViewById(R.id.button_ok_10min).performClick();
		waitFor("the bid", () -> server.lastCommand("set_auction") != null);
		Map<String, String> sent = server.lastCommand("set_auction");
		// Four fields are joined into one string so one assertion checks them: set_auction 1 is a
		// bid, time 10 comes from the 10-minute button, then the order id and the typed price.
		assertEquals("1|10|7|140", sent.get("set_auction") + "|" + sent.get("time") + "|" + sent.get("id_order") + "|" + sent.get("price"));

		server.command("auction 8");
		NewAuctionActivity second = open(NewAuctionActivity.class, started(NewAuctionActivity.class));
		assertTrue("the second window's sound repeats", NewAuctionActivity.active);
		second.button_cancel_Click(null);
		// A decline is set_auction 2; the second window must be the one answered, so its order id
		// 8 is checked.
		waitFor("the decline", () -> "2".equals(server.lastValue("set_auction")));
		assertEquals("8", server.lastCommand("set_auction").get("id_order"));

		// a window left with back stops beeping and lets the next auction open
		server.command("auction 9");
		// The controller is kept so the lifecycle can be driven through pause, stop and destroy by
		// hand.
		ActivityController<NewAuctionActivity> left = Robolectric.buildActivity(NewAuctionActivity.class, started(NewAuctionActivity.class)).setup();
		// Read before the window is left, while the static field still holds this window's thread.
		Thread beeps = NewAuctionActivity.timer;
		left.get().onBackPressed();
		left.pause().stop().destroy();
		beeps.interrupt(); // ends its 10 s sleep
		beeps.join(1000);
		assertFalse(beeps.isAlive());
		server.command("auction 10");
		NewAuctionActivity ended = open(NewAuctionActivity.class, started(NewAuctionActivity.class));
		// the auction ends on the server (a poll without it) before the answer
		gv.setAuction(null);
		ended.findViewById(R.id.button_ok_2min).performClick();
		// Answering after the auction is gone still closes the window.
		assertTrue(ended.isFinishing());
		// with no auction left the window closes at once
		gv.setAuction(new String[0][]);
		assertTrue(open(NewAuctionActivity.class, new Intent(gv, NewAuctionActivity.class)).isFinishing());
	}

	@Test
	public void accountShowsBalanceHistoryPagesPayLinksAndRating() {
		startService();
		AccountAndRatingActivity account = open(AccountAndRatingActivity.class, new Intent(gv, AccountAndRatingActivity.class).putExtra("PERIOD", 0));
		ListView history = account.findViewById(R.id.listAccount);
		// the first page fills the screen's end, which asks for the next one
		waitFor("page 2", () -> history.getAdapter().getCount() >= 4);
		// lastRequest finds the logged request containing this query, so non-null proves page 2
		// was asked for.
		assertTrue(lastRequest("get_account_info=1&page=2") != null);
		View row = history.getAdapter().getView(3, null, history);
		// A history row shows date and time, two spaces, then the signed sum in brackets.
		assertEquals("2024-05-02 18:45  [-20.00]", text(row, R.id.text1));
		assertEquals("Order 490 fee\n[checked]", text(row, R.id.text2));
		// The balance line is the account label, two spaces and the server's balance of 250.
		assertEquals(account.getString(R.string.t_account) + "  250", text(history.getRootView(), R.id.textAccount));

		account.findViewById(R.id.pay_sys).performClick();
		AlertDialog links = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Card top-up", ((PayLink) links.getListView().getAdapter().getItem(0)).getName());
		shadowOf(links.getListView()).performItemClick(0);
		// Picking a pay link opens its URL as the data of the next started activity.
		assertEquals("http://pay.example/topup", shadowOf(account).getNextStartedActivity().getDataString());

		((TabHost) account.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// The rating text ends in a space, so that exact string is awaited after switching to the
		// second tab.
		waitFor("the rating", () -> text(history.getRootView(), R.id.rating).equals("4.8 "));
		assertEquals("96%", text(history.getRootView(), R.id.rating100));
		ListView rates = account.findViewById(R.id.ratingList);
		assertEquals(3, rates.getAdapter().getCount());
		View rate = rates.getAdapter().getView(0, null, rates);
		assertEquals("great", text(rate, R.id.comment));
		// the row reused for the rate of 4 puts its fifth star out
		rates.getAdapter().getView(1, rate, rates);
		// Row 0's view is handed back as convertView, so the check runs on a recycled row rather
		// than a fresh one.
		assertEquals(android.R.drawable.star_off, shadowOf(((ImageView) rate.findViewById(R.id.star5)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void anOfferedOrderAcceptedWithMinutesStandsInMyOrders() throws InterruptedException {
		server.setLogin(46, "60"); // an unanswered window resets after 60 s
		startService();
		server.command("assign 610");
		// OrderActivity is opened first so its my-orders list exists to watch after the
		// acceptance.
		OrderActivity orders = open(OrderActivity.class, started(OrderActivity.class));
		Dialog_order_accept accept = open(Dialog_order_accept.class, started(Dialog_order_accept.class));
		// Kept before the next offer opens so the first window's reset thread can be ended later.
		Thread reset = Dialog_order_accept.timer_hide_window;
		assertEquals("Main St 610 - Airport", text(accept, R.id.order_address));
		accept.findViewById(R.id.button_ok_5min).performClick();
		// orderState "1" is how the server records a taken order.
		waitFor("take_order=1", () -> "1".equals(server.orderState("610")));
		assertEquals("5", server.lastCommand("take_order").get("minutes"));
		ListView mine = orders.findViewById(R.id.listMyOrder);
		waitFor("my orders", () -> mine.getAdapter().getCount() == 1);

		// the answered window's reset time passes while the next offer is open
		server.command("assign 611");
		open(Dialog_order_accept.class, started(Dialog_order_accept.class));
		reset.interrupt(); // ends its 60 s sleep
		reset.join(1000);
		// The old window's reset must not clear the newer offer: the assigned order is still 611
		// after it ran.
		assertEquals("611", gv.getOrder_assigned()[0][0]);
		assertFalse("polling stays paused under the open offer", gv.getUpdate_http());
	}

	@Test
	public void anAdvancedOfferDeclinedWithAReasonSendsItWithTakeOrder5() {
		startService();
		server.command("advassign 620");
		open(OrderActivity.class, started(OrderActivity.class));
		Dialog_order_accept_adv accept = open(Dialog_order_accept_adv.class, started(Dialog_order_accept_adv.class));
		accept.findViewById(R.id.button_cancel).performClick();
		Intent ask = started(Dialog_order_cancel_reason.class);
		Dialog_order_cancel_reason reason = open(Dialog_order_cancel_reason.class, ask);
		((EditText) reason.findViewById(R.id.reason)).setText("Too far");
		reason.findViewById(R.id.btn_yes).performClick();
		// Robolectric does not pass results between activities, so the reason window's result
		// intent is delivered to the offer by hand, which makes it send take_order.
		shadowOf(accept).receiveResult(ask, Activity.RESULT_OK, shadowOf(reason).getResultIntent());
		waitFor("take_order=5", () -> server.lastCommand("take_order") != null);
		Map<String, String> sent = server.lastCommand("take_order");
		// take_order 5 is the decline, carrying the order id and the typed reason.
		assertEquals("5|620|Too far", sent.get("take_order") + "|" + sent.get("id_order") + "|" + sent.get("reason"));
	}

	@Test
	public void aNewFreeOrderOpensThePopupWhoseGetSendsSetOrder() {
		startService();
		// Waits for the first order poll so order 630 arrives in a later answer.
		waitForRequest("get_order=1");
		server.command("order 630");
		Dialog_new_order popup = open(Dialog_new_order.class, started(Dialog_new_order.class));
		assertEquals("Main St 630 - Airport", text(popup, R.id.order_address));
		popup.findViewById(R.id.button_get).performClick();
		waitFor("set_order", () -> "1".equals(server.orderState("630")));
	}

	@Test
	public void ordersBeyondTheRadiusAndSwipedOnesAreNotShown() throws IOException {
		// Turns on hiding by swipe, and pre-hides order 639 in the saved set that the swipe adds
		// to.
		gv.getSharedPreferences("hideOrdersSetup", 0).edit().putString("t_hide_orders_swipe", "t").commit();
		gv.getSharedPreferences(OrderActivity.ORDERS_HIDE_PREF_NAME, 0).edit().putStringSet("ordersHide", Collections.singleton("639")).commit();
		// A 5 km radius around the driver's position set next; order 642 lies beyond it.
		gv.setRadius_filter(5);
		gv.setLatitude(50.4501);
		gv.setLongitude(30.5234);
		server.command("order 640");
		server.command("order 641");
		server.command("order 642 50.9 30.5234"); // 50 km away
		startService();
		OrderActivity orders = open(OrderActivity.class, new Intent(gv, OrderActivity.class));
		ListView list = orders.findViewById(R.id.listOrder);
		waitFor("the orders in the radius", () -> list.getChildCount() == 2);
		// The filter applies to gv's order list too, not only to the rows drawn.
		assertEquals("640,641", gv.getOrder_list()[0][0] + "," + gv.getOrder_list()[1][0]);

		View row = list.getChildAt(1);
		long t = SystemClock.uptimeMillis();
		// A 230 px drag to the right over 150 ms, from down at x 10 to up at x 240.
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 10, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 240, 10, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 240, 10, 0));
		// Runs a second of the main looper's queued work so delayed steps after the swipe take
		// place.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		waitFor("the swiped order gone", () -> list.getChildCount() == 1);
		int polls = server.received().size();
		// The server still holds 641, so two further polls check that it stays hidden.
		waitFor("two more polls", () -> server.received().size() > polls + 1);
		assertEquals("640", gv.getOrder_list()[0][0]);
		assertEquals(1, list.getChildCount());
		// the hidden order is on disk for the next start
		assertTrue(new String(Files.readAllBytes(new File(gv.getDataDir(), "shared_prefs/" + OrderActivity.ORDERS_HIDE_PREF_NAME + ".xml").toPath())).contains(">641<"));
	}

	@Test
	public void anIdleDriverTakesOrdersWithinTheAutoTakeRadiusOnly() {
		// Login setting 28 is "t" here; the test relies on it for orders to be taken without the
		// driver.
		server.setLogin(28, "t");
		// Auto-take radius of 2 km, so order 650, 50 km away, stays untaken with a null state.
		gv.setAutoget_radius_filter(2);
		gv.setLatitude(50.4501);
		gv.setLongitude(30.5234);
		server.command("order 650 50.9 30.5234"); // 50 km away
		server.command("order 651");
		startService();
		waitFor("the near order taken", () -> "1".equals(server.orderState("651")));
		assertEquals(null, server.orderState("650"));
	}

	@Test
	public void withTheWindowOverOtherAppsAnOfferIsAcceptedWithMinutesFromTheService() {
		server.setLogin(46, "8"); // an unanswered window resets after 8 s
		// Dialog type 1 shows offers as the over-other-apps window, an AlertDialog here.
		gv.setAssign_order_dialog_type(1);
		startService();
		server.command("assign 660");
		waitFor("the offer over other apps", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		long opened = System.currentTimeMillis();
		assertEquals(gv.getString(R.string.t_you_assing_to_order), shadowOf(offer).getTitle().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the click posted so the minutes dialog is shown before it is read.
		ShadowLooper.idleMainLooper();
		AlertDialog minutes = ShadowAlertDialog.getLatestAlertDialog();
		// Picks the second minutes choice, whose value must match gv.getButton()[1] below.
		shadowOf(minutes).clickOnItem(1);
		minutes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		waitFor("the acceptance", () -> server.lastCommand("take_order") != null);
		Map<String, String> accept = server.lastCommand("take_order");
		assertEquals("1", accept.get("take_order"));
		assertEquals(gv.getButton()[1], accept.get("minutes"));
		assertEquals("660", accept.get("id_order"));
		assertTrue(accept.containsKey("tzt"));

		// the answered window's reset time passes while the next offer (opened 1.5 s later) is open
		waitFor("1.5 s", () -> System.currentTimeMillis() > opened + 1500);
		server.command("assign 661");
		// The next offer is told apart by a different latest dialog.
		waitFor("the next offer", () -> ShadowAlertDialog.getLatestAlertDialog() != minutes);
		AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
		// 8.7 s after the first window opened, its 8 s reset has passed, while the next window,
		// opened at 1.5 s or later, resets no sooner than 9.5 s, so it must still be showing.
		waitFor("8.7 s", () -> System.currentTimeMillis() > opened + 8700);
		assertTrue(next.isShowing());
		assertFalse("polling stays paused under the open offer", gv.getUpdate_http());
	}
}
