package com.draremex.viewcustom;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.draremex.client.R;

import java.util.ArrayList;

/**
 * A sector picker, filled from the car_line_areas rows [id, name], and a time picker in minutes,
 * for the set_car_line request.
 */
public class SwitchSector extends LinearLayout {

	/** One car_line_areas row; the spinner shows its name. */
	public static class Sector {
		private String id, name;

		Sector(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public String getId() { return id; }

		public String getName() { return name; }

		@Override
		public String toString() { return name; }
	}

	private Spinner mSectors;
	private NumberPicker mTime;

	public SwitchSector(Context ctx) {
		super(ctx);
		setOrientation(VERTICAL);
		mSectors = new Spinner(ctx);
		addView(mSectors);
		TextView label = new TextView(ctx);
		label.setText(R.string.meter_sector_time);
		addView(label);
		mTime = new NumberPicker(ctx);
		mTime.setMinValue(0);
		mTime.setMaxValue(60);
		addView(mTime);
	}

	/**
	 * Returns false when there is no row with an id and a name to show.
	 */
	public boolean setSectors(String[][] sectors) {
		if (sectors == null) return false;
		ArrayList<Sector> list = new ArrayList<>();
		for (String[] row : sectors) {
			if (row.length > 1) list.add(new Sector(row[0], row[1]));
		}
		if (list.isEmpty()) return false;
		mSectors.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, list));
		return true;
	}

	public Sector getSelectedSector() {
		return (Sector) mSectors.getSelectedItem();
	}

	/** Minutes. */
	public int getSelectedTime() {
		return mTime.getValue();
	}
}
