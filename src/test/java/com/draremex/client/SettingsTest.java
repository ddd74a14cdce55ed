/*
 * Exercises the settings screen end to end. The first test types into every field of FIELDS, sets
 * BOXES, saves through press and checks the setup file's line and several SharedPreferences files.
 * It then reopens the screen through the menu and expects the same values back. The second writes
 * setup files by hand with a wrong key and an empty one, and expects the menu to reopen settings
 * and the service to send nothing. The third picks a sound for the third slot and expects the
 * sound list to be rebuilt from the saved choice when the menu opens.
 */
package com.draremex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowSettings;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

/** Issue 4: the settings screen, the key check behind it and the sound choice. */
public class SettingsTest extends JobTest {

	/**
	 * The order matches the typed array in the first test, and only the first nine of these end up
	 * in the setup file line.
	 */
	private static final int[] FIELDS = { R.id.setup_ip, R.id.setup_key, R.id.setup_login, R.id.setup_pass, R.id.setup_sound_path,
			R.id.setup_ip2, R.id.setup_key2, R.id.setup_text_size, R.id.setup_delay, R.id.setup_radius, R.id.setup_autoget_radius };
	/**
	 * Matched by index with the checked array: map, toasts, hide swipe, window up.
	 */
	private static final int[] BOXES = { R.id.setup_map, R.id.setup_toasts, R.id.setup_hide_swipe, R.id.setup_window_up };

	/** Clicks the screen's button with this label (the layouts give it no id). */
	private static void press(Activity screen, int label) {
		ArrayList<View> found = new ArrayList<>();
		// Matches any view showing the label's text; the first match is clicked, and a missing
		// label makes get(0) throw.
		screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(label), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	private SharedPreferences prefs(String name) {
		return gv.getSharedPreferences(name, 0);
	}

	@Test
	public void typedValuesReachTheFileAndComeBackOnTheNextOpening() throws Exception {
		ShadowSettings.setCanDrawOverlays(true);
		// no settings yet: the menu opens the screen
		open(MenuActivity.class, new Intent(gv, MenuActivity.class));
		SetupActivity setup = open(SetupActivity.class, started(SetupActivity.class));
		// The first value points at this test server's port, and the remaining values line up with
		// FIELDS.
		String[] typed = { "127.0.0.1:" + server.port(), "12345", "101", "1234", "/sdcard/snd", "127.0.0.2:80", "54321", "120", "3000", "2.5", "1.5" };
		boolean[] checked = { false, false, true, true };
		for (int i = 0; i < FIELDS.length; i++) ((EditText) setup.findViewById(FIELDS[i])).setText(typed[i]);
		for (int i = 0; i < BOXES.length; i++) ((CheckBox) setup.findViewById(BOXES[i])).setChecked(checked[i]);
		((Spinner) setup.findViewById(R.id.setup_navigation)).setSelection(2);
		press(setup, R.string.lb_a_save);

		try (Scanner file = new Scanner(gv.openFileInput(gv.getF_setup()))) {
			// Only the first nine values, joined by "|", form the file's line; the two radius
			// values go to FilterSetup below.
			assertEquals(String.join("|", Arrays.copyOf(typed, 9)), file.nextLine());
		}
		assertEquals(2.5f, prefs("FilterSetup").getFloat("radius_value", 0), 0);
		assertEquals(1.5f, prefs("FilterSetup").getFloat("autoget_radius_value", 0), 0);
		// Checked boxes are stored as "t" and unchecked ones as "f", except window up, which is
		// stored as the int 1.
		assertEquals("f", prefs("MapSetup").getString("show_map_in_orders", ""));
		assertEquals("f", prefs("toasts_about_new_orders").getString("show_toasts_about_new_orders", ""));
		assertEquals("t", prefs("hideOrdersSetup").getString("t_hide_orders_swipe", ""));
		assertEquals(2, prefs("NavigationApp").getInt("navigation_application", 0));
		assertEquals(1, prefs("assignWindowUpSetup").getInt("assing_window_up", 0));

		// back in the menu, which reads the file again and (the key does not match) opens the screen again
		open(MenuActivity.class, started(MenuActivity.class));
		// Text size 120 is the eighth typed value, taken up when the menu reads the file again.
		assertEquals(120, gv.getTextSize());
		SetupActivity again = open(SetupActivity.class, started(SetupActivity.class));
		for (int i = 0; i < FIELDS.length; i++) assertEquals(typed[i], text(again, FIELDS[i]));
		for (int i = 0; i < BOXES.length; i++) assertEquals(checked[i], ((CheckBox) again.findViewById(BOXES[i])).isChecked());
		assertEquals(2, ((Spinner) again.findViewById(R.id.setup_navigation)).getSelectedItemPosition());
	}

	@Test
	public void aKeyThatDoesNotMatchOrIsEmptyReopensTheSettingsAndTheServiceSendsNothing() throws Exception {
		// Clearing the active address means any address seen afterwards could only have come from
		// the settings.
		gv.setS_ip_address_active("");
		for (String key : new String[] { "12345", "" }) {
			try (OutputStream out = gv.openFileOutput(gv.getF_setup(), 0)) {
				// Writes the same nine "|"-separated fields the screen saves, with only the key
				// changing between passes.
				out.write(("127.0.0.1:" + server.port() + "|" + key + "|101|1234||||100|5000").getBytes());
			}
			open(MenuActivity.class, new Intent(gv, MenuActivity.class));
			started(SetupActivity.class);
			// The previous pass's service is destroyed, so each key is tried with a fresh service.
			if (service != null) service.destroy();
			startService();
			// Waits a fixed 3 s of real time, long enough for polls to have been sent if the
			// service were going to send any.
			long end = System.currentTimeMillis() + 3000;
			waitFor("the service's polls", () -> System.currentTimeMillis() > end);
			assertNull(key, gv.getS_ip_address());
			assertEquals(key, "", gv.getS_ip_address_active());
			// The key is the assertion message, so a failure shows which pass sent requests.
			assertEquals(key, 0, server.received().size());
		}
	}

	@Test
	public void aChosenSoundIsSavedAndReadBackAsTheSlotsSound() {
		open(MenuActivity.class, new Intent(gv, MenuActivity.class));
		press(open(SetupActivity.class, started(SetupActivity.class)), R.string.lb_a_sounds);
		SoundSetupActivity sounds = open(SoundSetupActivity.class, started(SoundSetupActivity.class));
		((LinearLayout) sounds.findViewById(R.id.sound_list)).getChildAt(2).findViewById(R.id.sound_setup).performClick();
		SoundSelectActivity select = open(SoundSelectActivity.class, started(SoundSelectActivity.class));
		ListView list = select.findViewById(R.id.sound_select_list);
		assertEquals("message", list.getItemAtPosition(list.getCheckedItemPosition()));
		int sos = 0;
		while (!"sos".equals(list.getItemAtPosition(sos))) sos++;
		list.performItemClick(null, sos, sos);
		assertEquals(R.raw.sos, shadowOf(select.mp).getSourceResId());
		press(select, R.string.lb_a_save);

		// Emptying the list means the list asserted below can only come from the saved choice read
		// when the menu opens.
		gv.getSound_list().clear();
		open(MenuActivity.class, new Intent(gv, MenuActivity.class));
		// Only the third entry differs from the other slots' sounds, and it now holds the sos
		// clip.
		assertEquals(Arrays.asList(R.raw.neworder, R.raw.ordersapply, R.raw.sos, R.raw.newprorder, R.raw.offline), gv.getSound_list());
	}
}
