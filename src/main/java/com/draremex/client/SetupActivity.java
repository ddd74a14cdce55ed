/*
 * Fills the settings form from two stores and writes both back on Save. The first is a
 * pipe-separated line in the private file named by gv.getF_setup(), mapped by position onto the
 * fields in ids. The second is several SharedPreferences files for the radii, map, toasts, swipe
 * hiding, navigation app and assign-window option. Save also copies the preference values into gv,
 * clears the active address, queues a login and returns to the menu. The overlay checkbox can stay
 * checked only while the draw-over-apps permission is granted.
 */
package com.draremex.client;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.draremex.data.Global_vars;
import com.draremex.other.InlinePermissions;
import com.draremex.other.NavigationApps;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Настройки: поля файла gv.getF_setup() и локальные настройки (SharedPreferences).
 * Ключ не проверяется здесь: после сохранения меню читает файл заново (open_file).
 */
public class SetupActivity extends Activity {
	Global_vars gv;
	// поля файла настроек в порядке: адрес1|ключ1|логин|пароль|папка звуков|адрес2|ключ2|размер текста|задержка окна заказа
	final int[] ids = { R.id.setup_ip, R.id.setup_key, R.id.setup_login, R.id.setup_pass, R.id.setup_sound_path,
			R.id.setup_ip2, R.id.setup_key2, R.id.setup_text_size, R.id.setup_delay };
	CheckBox window_up;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_layout);
		gv = (Global_vars) getApplicationContext();

		// Defaults for a missing or short file: empty strings, except text size and order-window
		// delay, which come from gv. The array has the same length as ids, so the loop below can
		// index both.
		String[] values = { "", "", "", "", "", "", "", "" + gv.getTextSize(), "" + gv.getNew_order_window_delay() };
		try {
			// Lines are joined with no separator, so a file with several lines reads as one. Any
			// IOException, such as a missing file on first start, leaves the defaults in place.
			BufferedReader rd = new BufferedReader(new InputStreamReader(openFileInput(gv.getF_setup())));
			String line, str_input = "";
			while ((line = rd.readLine()) != null) {
				str_input = str_input + line;
			}
			rd.close();
			// split drops trailing empty pieces, so "a|b||" gives two values and the rest keep
			// their defaults. Pieces beyond the ninth are ignored.
			String[] str_output = str_input.split("\\|");
			for (int i = 0; i < str_output.length && i < values.length; i++)
				values[i] = str_output[i];
		} catch (IOException e) {
		}
		for (int i = 0; i < ids.length; i++)
			((EditText) findViewById(ids[i])).setText(values[i]);

		// The radii show 0 when never saved. Map and toasts default to checked ("t"), and swipe
		// hiding defaults to unchecked.
		SharedPreferences filter = getSharedPreferences("FilterSetup", MODE_PRIVATE);
		((EditText) findViewById(R.id.setup_radius)).setText("" + filter.getFloat("radius_value", 0));
		((EditText) findViewById(R.id.setup_autoget_radius)).setText("" + filter.getFloat("autoget_radius_value", 0));
		((CheckBox) findViewById(R.id.setup_map)).setChecked(getSharedPreferences("MapSetup", MODE_PRIVATE)
				.getString("show_map_in_orders", "t").equals("t"));
		((CheckBox) findViewById(R.id.setup_toasts)).setChecked(getSharedPreferences("toasts_about_new_orders", MODE_PRIVATE)
				.getString("show_toasts_about_new_orders", "t").equals("t"));
		((CheckBox) findViewById(R.id.setup_hide_swipe)).setChecked(getSharedPreferences("hideOrdersSetup", MODE_PRIVATE)
				.getString("t_hide_orders_swipe", "f").equals("t"));

		Spinner navigation = (Spinner) findViewById(R.id.setup_navigation);
		navigation.setAdapter(new ArrayAdapter<NavigationApps.Apps>(this, android.R.layout.simple_spinner_item,
				NavigationApps.Apps.values()));
		// The stored int is a spinner position, which equals the enum ordinal because the adapter
		// lists Apps.values() in order.
		navigation.setSelection(getSharedPreferences("NavigationApp", MODE_PRIVATE).getInt("navigation_application", 0));

		window_up = (CheckBox) findViewById(R.id.setup_window_up);
		// Checked only when the saved flag is 1 and the permission is granted right now, so a
		// permission withdrawn since the last save shows as unchecked.
		window_up.setChecked(getSharedPreferences("assignWindowUpSetup", MODE_PRIVATE).getInt("assing_window_up", 0) == 1
				&& new InlinePermissions(this).isCanDrawOverlays());
		window_up.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// без разрешения на показ поверх окон просим его; ответ придет в onActivityResult
				if (isChecked && !new InlinePermissions(SetupActivity.this).checkInlinePermissions(SetupActivity.this))
					buttonView.setChecked(false);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After the permission screen returns, the checkbox follows the permission actually
		// granted, not what was tapped before.
		if (requestCode == InlinePermissions.REQUEST_CODE_OK)
			window_up.setChecked(new InlinePermissions(this).isCanDrawOverlays());
	}

	public void btn_sounds(View view) {
		startActivity(new Intent(this, SoundSetupActivity.class));
	}

	public void btn_save(View view) {
		String str_output = "";
		// Rebuilds the line in ids order with a "|" before every field but the first, so nine
		// fields give eight separators, as the read above expects.
		for (int i = 0; i < ids.length; i++)
			str_output = str_output + (i > 0 ? "|" : "") + ((EditText) findViewById(ids[i])).getText().toString().trim();
		try {
			// A failed write is ignored, and the preferences, gv values and relogin below still go
			// ahead.
			FileOutputStream outputStream = openFileOutput(gv.getF_setup(), MODE_PRIVATE);
			outputStream.write(str_output.getBytes());
			outputStream.close();
		} catch (IOException e) {
		}

		// An empty or non-numeric radius is saved as 0 instead of blocking Save.
		float radius = 0, autoget_radius = 0;
		try {
			radius = Float.parseFloat(((EditText) findViewById(R.id.setup_radius)).getText().toString());
		} catch (NumberFormatException e) {
		}
		try {
			autoget_radius = Float.parseFloat(((EditText) findViewById(R.id.setup_autoget_radius)).getText().toString());
		} catch (NumberFormatException e) {
		}
		String map = ((CheckBox) findViewById(R.id.setup_map)).isChecked() ? "t" : "f";
		String toasts = ((CheckBox) findViewById(R.id.setup_toasts)).isChecked() ? "t" : "f";
		String hide_swipe = ((CheckBox) findViewById(R.id.setup_hide_swipe)).isChecked() ? "t" : "f";
		int assign_window_up = window_up.isChecked() ? 1 : 0;

		getSharedPreferences("FilterSetup", MODE_PRIVATE).edit().putFloat("radius_value", radius)
				.putFloat("autoget_radius_value", autoget_radius).apply();
		getSharedPreferences("MapSetup", MODE_PRIVATE).edit().putString("show_map_in_orders", map).apply();
		getSharedPreferences("toasts_about_new_orders", MODE_PRIVATE).edit().putString("show_toasts_about_new_orders", toasts).apply();
		getSharedPreferences("hideOrdersSetup", MODE_PRIVATE).edit().putString("t_hide_orders_swipe", hide_swipe).apply();
		getSharedPreferences("NavigationApp", MODE_PRIVATE).edit()
				.putInt("navigation_application", ((Spinner) findViewById(R.id.setup_navigation)).getSelectedItemPosition()).apply();
		getSharedPreferences("assignWindowUpSetup", MODE_PRIVATE).edit().putInt("assing_window_up", assign_window_up).apply();

		// меню читает эти настройки только в onCreate, поэтому ставим их и в gv
		gv.setRadius_filter(radius);
		gv.setAutoget_radius_filter(autoget_radius);
		gv.setT_show_map_in_orders(map);
		gv.setT_show_toasts_about_new_orders(toasts);
		gv.setT_hide_orders_swipe(hide_swipe);
		gv.setAssign_order_dialog_type(assign_window_up);

		// новый адрес станет активным, а вход повторится с новыми логином и паролем
		gv.setS_ip_address_active("");
		gv.setURL_login("&log_in=1");
		// возврат в меню: onNewIntent читает файл заново (open_file)
		startActivity(new Intent(this, MenuActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		// The menu was started just above with CLEAR_TOP and SINGLE_TOP, so an existing menu
		// instance is reused and receives the intent. finish closes this screen in any case.
		finish();
	}
}
