/*
 * Covers the menu jobs that end or leave the app: closing, the update offer with its download, and
 * the rating page. For closing, a security manager is installed whose checkExit throws. exitWithin
 * pumps the main looper and turns that throw into true. The update test moves http.proxyPort away
 * from the server so that the first download fails, then restores it so the retry succeeds.
 */
package com.draremex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

public class MenuJobsTest extends JobTest {

	@Test
	public void closingWaitsUntilTheServerHasTheQueuedTripCloseThenCloses() {
		startService();
		waitFor("the login", () -> gv.getURL_login().isEmpty());
		MenuActivity menu = open(MenuActivity.class, new Intent(gv, MenuActivity.class));
		gv.setUpdate_http(false); // nothing reaches the stand-in for now
		// With the tracker on, confirming close queues take_order=6 for order 0 in slot 0, as the
		// assertion below checks.
		gv.setTracker_on(true);
		menu.findViewById(R.id.btn_close).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(gv.getURL_take_order_list()[0].startsWith("&take_order=6&id_order=0"));
		// closeApplication ends with System.exit: here it throws instead
		System.setSecurityManager(new SecurityManager() {
			// checkPermission accepts everything, so only exit is blocked, and its status goes
			// into the exception message.
			public void checkPermission(Permission perm) {}

			public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		try {
			// No exit within 3 s: the app waits with a progress dialog while the queued close
			// cannot be sent.
			assertFalse(exitWithin(3000));
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
			gv.setUpdate_http(true);
			// After sending resumes, the close reaches the server and exit must follow within 20
			// s.
			assertTrue(exitWithin(20000));
		} finally {
			// Restored in finally, so the throwing manager never outlives this test, even when an
			// assertion fails.
			System.setSecurityManager(null);
		}
		assertEquals("6", server.lastCommand("take_order").get("take_order"));
		assertTrue(menu.isFinishing());
		assertEquals(0, gv.getWork_application());
	}

	/** Runs the main looper; true once the app calls System.exit. */
	private boolean exitWithin(long ms) {
		// The app's exit call runs inside idle() on this thread, so its SecurityException lands in
		// the catch below. A timeout or an interrupt yields false.
		long end = System.currentTimeMillis() + ms;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
		} catch (SecurityException e) {
			return true;
		} catch (InterruptedException e) {
		}
		return false;
	}

	@Test
	public void aNewerVersionOnOfferIsAskedForAndDownloaded() {
		// No service is started; the offer appears with only the menu open.
		server.command("version 2.5");
		MenuActivity menu = open(MenuActivity.class, new Intent(gv, MenuActivity.class));
		waitFor("the offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Update available".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(offer).getMessage().toString().contains("2.5"));
		// the first download finds no network, and the window offers to repeat it
		System.setProperty("http.proxyPort", "9");
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the repeat offer", () -> "Download interrupted".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// Positive on the repeat dialog starts the second download, now through the server.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ProgressDialog download = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Downloading the update 2.5", shadowOf(download).getMessage().toString());
		waitFor("the download", () -> !download.isShowing());
		Intent install = nextStarted(menu);
		if (!Intent.ACTION_VIEW.equals(install.getAction())) install = nextStarted(menu); // after the settings screen
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The APK must be handed over as a content URI under updates/ named after the version. The
		// saved file must be exactly 400 bytes long.
		assertEquals("content://com.draremex.client.files/updates/2.5.apk", install.getDataString());
		assertEquals(400, new java.io.File(gv.getFilesDir(), "2.5.apk").length());
	}

	@Test
	public void ratingWithTheDiscountOpensItsPageUntilBackToWork() {
		server.setLogin(67, "t");
		// Columns 67 and 68 are set on the server; the wait below shows column 68's URL reaching
		// getDiscountUrl.
		server.setLogin(68, "http://discount.example/fuel");
		startService();
		waitFor("the discount URL", () -> "http://discount.example/fuel".equals(gv.getDiscountUrl()));
		MenuActivity menu = open(MenuActivity.class, new Intent(gv, MenuActivity.class));
		nextStarted(menu); // the settings screen: no settings file
		menu.findViewById(R.id.btn_rating).performClick();
		Intent page = nextStarted(menu);
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		WebViewActivity web = open(WebViewActivity.class, page);
		WebView view = web.findViewById(R.id.webview);
		assertEquals("http://discount.example/fuel", shadowOf(view).getLastLoadedUrl());
		// turned: the recreated page can still close it
		WebViewActivity turned = controller(web).recreate().get();
		view = turned.findViewById(R.id.webview);
		((WebViewActivity.WebAppInterface) shadowOf(view).getJavascriptInterface("MobileDevice")).backToWork();
		assertTrue(turned.isFinishing());
	}
}
