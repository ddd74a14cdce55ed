package com.draremex.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.draremex.data.Global_vars;

/**
 * Sectors (car line areas) with their info and the driver's place in its queue. While shown, the
 * sector list and the sector info are asked for with each poll; tapping a sector and confirming
 * stands the driver in its queue (set_car_line), Leave (login column 13 = "t") takes him out.
 */
public class SectorsActivity extends Activity {
	Global_vars gv;
	ArrayAdapter<String> adapter;
	// the rows shown in the list, [id, name]
	String[][] sectors;
	Handler handler = new Handler();

	Runnable update = new Runnable() {
		@Override
		public void run() {
			update();
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.steps_sectors);
		gv = (Global_vars) getApplicationContext();

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.steps_sector_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ask(sectors[position][0], getString(R.string.steps_ask_sector, sectors[position][1]));
			}
		});

		if (!"t".equals(gv.getBtn_exit_car_line())) findViewById(R.id.steps_leave).setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		MenuActivity.writeLastActivity(getBaseContext(), SectorsActivity.class);
		super.onResume();
	}

	@Override
	protected void onStart() {
		// asked for with each poll while the screen is shown
		gv.setURL_get_car_line_areas("&get_car_line_areas=1");
		gv.setURL_sector_info("&get_sector_info=1");
		handler.post(update);
		super.onStart();
	}

	@Override
	protected void onStop() {
		gv.setURL_get_car_line_areas("");
		gv.setURL_sector_info("");
		handler.removeCallbacks(update);
		super.onStop();
	}

	/**
	 * Title: the driver's sector and place in its queue (sinfo). Rows: sector name and the cars in
	 * its queue (areas_info rows [id, name, cars]).
	 */
	void update() {
		String[][] sinfo = gv.getSinfo();
		if (sinfo != null && sinfo.length > 0 && sinfo[0].length > 1 && sinfo[0][0].length() > 0)
			setTitle(sinfo[0][0] + ", " + sinfo[0][1] + getString(R.string.t_s));
		else setTitle(R.string.btn_sector);

		sectors = gv.getSectors_list();
		adapter.clear();
		if (sectors == null) return;
		for (int i = 0; i < sectors.length; i++) {
			String text = sectors[i][1];
			if (gv.getAreas_info() != null)
				for (int j = 0; j < gv.getAreas_info().length; j++)
					if (gv.getAreas_info()[j][0].equals(sectors[i][0]) && gv.getAreas_info()[j].length > 2)
						text += " (" + getString(R.string.steps_cars, gv.getAreas_info()[j][2]) + ")";
			adapter.add(text);
		}
	}

	public void btn_leave_Click(View v) {
		ask("0", getString(R.string.steps_ask_leave));
	}

	// on yes the request is sent with each poll until the set_car_line reply clears it
	void ask(final String id_area, String question) {
		new AlertDialog.Builder(this)
				.setMessage(question)
				.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						gv.setURL_set_car_line("&set_car_line=1&id_area=" + id_area);
					}
				})
				.setNegativeButton(R.string.btn_no, null)
				.show();
	}
}
