/*
 * Shows an order assigned to the driver, taken from the first row of the shared order table in
 * `Global_vars`, and waits for the driver to confirm or cancel it. `onCreate` fills and styles the
 * views from that row and starts a background thread that wakes every 10 seconds and posts to a
 * main-thread `Handler`, which calls `play_sound`. This repeats the alert until `active` turns
 * false. Confirming, or cancelling after the reason dialog returns `RESULT_OK`, puts a request
 * string into the first free slot of the shared take-order queue, clears the assigned order and
 * raises the update flags for the HTTP side.
 */
package com.draremex.other.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draremex.client.MenuActivity;
import com.draremex.client.R;
import com.draremex.data.Global_vars;
import com.draremex.other.ActivityDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class Dialog_order_accept_adv extends ActivityDialog {
	Global_vars gv;

	/**
	 * Static, so each new instance of the dialog replaces the reference left by an earlier one.
	 */
	public static Thread timer;
	static Handler handelr;
	/**
	 * Static player shared by every instance, so `play_sound` and `onDestroy` release whatever an
	 * earlier instance left playing.
	 */
	private static MediaPlayer mp;
	private File soundFile;

	final int DIALOG_EXIT = 1;
    /**
     * Read by the timer thread on each pass; setting it false ends the alert loop after the
     * thread's current 10-second sleep.
     */
    public boolean active = true;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_adv);
		setFinishOnTouchOutside(false);
		gv = (Global_vars) getApplicationContext();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		final Button button_confirm = (Button) findViewById(R.id.button_confirm);
		final Button button_cancel = (Button) findViewById(R.id.button_cancel);
		// Whether the cancel button shows comes from a global setting rather than from the order.
		button_cancel.setVisibility(gv.isOnAcceptOrder_CancelVisible());
		if (gv.getStyle_light() == 1) {
			final LinearLayout LL_Dialog = (LinearLayout) findViewById(R.id.LL_Dialog);
			LL_Dialog.setBackgroundResource(R.drawable.background_white);

			final TextView order_address = (TextView) findViewById(R.id.order_address);
			order_address.setTextColor(Color.BLACK);
			final TextView order_comment = (TextView) findViewById(R.id.order_comment);
			order_comment.setTextColor(Color.parseColor("#282828"));
			final TextView order_area = (TextView) findViewById(R.id.order_area);
			order_area.setTextColor(Color.parseColor("#686a6b"));
			final TextView order_car_type = (TextView) findViewById(R.id.order_car_type);
			order_car_type.setTextColor(Color.parseColor("#686a6b"));
			final TextView order_distance = (TextView) findViewById(R.id.order_distance);
			order_distance.setTextColor(Color.parseColor("#686a6b"));
			final TextView order_summ = (TextView) findViewById(R.id.order_summ);
			order_summ.setTextColor(Color.parseColor("#686a6b"));

			button_confirm.setBackgroundResource(R.drawable.button_style_w_yes);
			button_confirm.setTextColor(Color.parseColor("#686a6b"));
			button_cancel.setBackgroundResource(R.drawable.button_style_w_no);
			button_cancel.setTextColor(Color.parseColor("#686a6b"));
		}
		soundFile = new File(gv.getS_sound_path(), "ordersapply.mp3");

		// Button text is 14 percent of the shared text size; the order fields below use 13, 24 or
		// 20 percent the same way.
		button_confirm.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				gv.getTextSize() * 14 / 100);
		button_cancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				gv.getTextSize() * 14 / 100);

		TextView order_area = (TextView) findViewById(R.id.order_area);
		// Order rows can be shorter than the full layout, so each optional field checks the row
		// length before it is indexed.
		if (gv.getOrder_assigned()[0].length > 9
				&& gv.getOrder_assigned()[0][9] != null) {
			order_area.setText(gv.getOrder_assigned()[0][9]);
		} else
			order_area.setVisibility(View.GONE);
		order_area.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				gv.getTextSize() * 13 / 100);

		TextView order_distance = (TextView) findViewById(R.id.order_distance);
		// A latitude or longitude of 0, from either the order or the last known fix, counts as
		// unknown and hides the distance.
		if (gv.getOrder_assigned()[0].length > 10
				&& gv.getOrder_assigned()[0][10] != null
				&& gv.getOrder_assigned()[0].length > 11
				&& gv.getOrder_assigned()[0][11] != null
				&& gv.getLatitude_last() != 0 && gv.getLongitude_last() != 0) {
			double order_latitude = Double.parseDouble(gv.getOrder_assigned()[0][10]);
			double order_longitude = Double.parseDouble(gv.getOrder_assigned()[0][11]);
			if(order_latitude != 0 && order_longitude != 0)
				order_distance.setText(new StringBuilder().append(Double.valueOf(((Math.round(gps2m(order_latitude,
					order_longitude, gv.getLatitude_last(), gv.getLongitude_last()) / 100))) / 10.0))
					.append(" ").append(getString(R.string.t_km)).toString());
			else
				order_distance.setText("");
			} else
				order_distance.setVisibility(View.GONE);
		order_distance.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				gv.getTextSize() * 13 / 100);

		TextView order_summ = (TextView) findViewById(R.id.order_summ);
		if (gv.getOrder_assigned()[0].length > 12
				&& gv.getOrder_assigned()[0][12] != null
				&& gv.getS_display_my_cost()) {
			// A zero cost shows as empty text, and a disabled cost display also gives empty text.
			// In both cases the view stays visible.
			if (Double.parseDouble(gv.getOrder_assigned()[0][12]) != 0)
				order_summ.setText(gv.getOrder_assigned()[0][12] + " "
						+ gv.getS_unit());
			else
				order_summ.setText("");
		} else
			order_summ.setText("");

		if (gv.getOrder_assigned()[0].length > 16
				&& gv.getOrder_assigned()[0][16] != null) {
			// Field 16 equal to "1" or "2" only recolours the cost; any other value leaves the
			// theme colour.
			if (gv.getOrder_assigned()[0][16].equals("1")
					|| gv.getOrder_assigned()[0][16].equals("2"))
				order_summ.setTextColor(Color.RED);
		}

		order_summ.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				gv.getTextSize() * 13 / 100);

		TextView order_tarif_add = (TextView) findViewById(R.id.order_tarif_add);
		if (gv.getOrder_assigned()[0].length > 15
				&& !gv.getOrder_assigned()[0][15].equals("")) {
			// Each comma-separated id is looked up in column 0 of the tariff add-on list and
			// replaced with the name in column 1. Ids with no match are skipped, so if none match
			// the view shows "()".
			String[] order_tarif_add_split = gv.getOrder_assigned()[0][15]
					.split(",");
			String s = "";
			for (int i = 0; i < order_tarif_add_split.length; i++) {
				for (int j = 0; j < gv.getTarif_add_list().length; j++) {
					if (order_tarif_add_split[i]
							.equals(gv.getTarif_add_list()[j][0])) {
						// ", " goes between matched names. For example, "3,7" with both ids found
						// gives "(name3, name7)".
						if (!s.isEmpty())
							s += ", ";
						s += gv.getTarif_add_list()[j][1];
					}
				}
			}
			order_tarif_add.setText("(" + s + ")");
		} else
			order_tarif_add.setVisibility(View.GONE);

		order_tarif_add.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				gv.getTextSize() * 14 / 100);

		TextView order_car_type = (TextView) findViewById(R.id.order_car_type);
		String s_order_car_type = "";
		try {
			// Field 5 is an index into the tariff list, and -1 means none. A non-numeric value
			// falls into the empty catch and leaves the car type blank.
			if ((gv.getTarif_list() != null) && (gv.getTarif_list().length > 1)) {
				if ((gv.getOrder_assigned()[0].length > 5)
						&& (Integer.parseInt(gv.getOrder_assigned()[0][5]) != -1))
					s_order_car_type = (gv.getTarif_list())[Integer
							.parseInt(gv.getOrder_assigned()[0][5])][0];
			}
		} catch (NumberFormatException e) {
		}
		order_car_type.setText(s_order_car_type);
		order_car_type.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				gv.getTextSize() * 13 / 100);

		TextView order_type = (TextView) findViewById(R.id.order_type);
		order_type
				.setText(gv.getOrder_assigned()[0][8].equals("1") ? getString(R.string.t_bn)
						: "");
		order_type.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				gv.getTextSize() * 13 / 100);

		TextView order_time = (TextView) findViewById(R.id.order_time);

		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
		String date_str = "";
		// A non-empty field 4 marks a reserved order. It is parsed as "yyyy-MM-dd HH:mm:ss" and
		// only "HH:mm" is shown. If parsing fails, the time stays empty but the reserved title is
		// still used.
		if (gv.getOrder_assigned()[0][4].length() > 0) {
			try {
				date_str = sdfTime.format(sdfDate.parse(gv.getOrder_assigned()[0][4]));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			setTitle(R.string.t_new_rsrvd_order);
		} else
			setTitle(R.string.t_you_assing_to_order);

		order_time.setText(date_str);
		order_time.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				gv.getTextSize() * 13 / 100);

		TextView order_address = (TextView) findViewById(R.id.order_address);
		// The car-type string is reused as scratch space for the address, built as field 1 or
		// "field1 - field2".
		s_order_car_type = gv.getOrder_assigned()[0][1];
		if (gv.getOrder_assigned()[0][2].length() > 0)
			s_order_car_type += " - " + gv.getOrder_assigned()[0][2];
		order_address.setText(s_order_car_type);

		order_address.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				gv.getTextSize() * 24 / 100);

		TextView order_comment = (TextView) findViewById(R.id.order_comment);
		s_order_car_type = gv.getOrder_assigned()[0][3];
		if (gv.getOrder_assigned()[0][4].length() > 0)
			s_order_car_type += "\n" + gv.getOrder_assigned()[0][4];
		// When the comment and field 4 are both empty, the view is made INVISIBLE, which keeps its
		// space in the layout.
		if (!s_order_car_type.equals("")) {
			order_comment.setVisibility(LinearLayout.VISIBLE);
			order_comment.setText(s_order_car_type);
		} else
			order_comment.setVisibility(LinearLayout.INVISIBLE);
		order_comment.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				gv.getTextSize() * 20 / 100);

		active = true;

		// The handler is created on the UI thread inside `onCreate`, so `handleMessage`, and with
		// it `play_sound`, runs there rather than on the timer thread.
		handelr = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				play_sound();
			}
		};

		// The first sound plays only after the first 10-second sleep. An interrupted sleep is
		// printed and the loop goes on, and `active` is checked again before posting.
		timer = new Thread(new Runnable() {
			@Override
			public void run() {
				while (active) {
					try {
						TimeUnit.SECONDS.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (active)
						handelr.sendEmptyMessage(0);
				}
			}
		});
		timer.start();
	}

	protected void play_sound() {
		// The previous player is stopped and released before a new one is created. The custom
		// "ordersapply.mp3" in the sound path is used when it exists; otherwise entry 1 of the
		// shared sound list is used.
		boolean sd_exist = soundFile.exists();
		try {
			if (sd_exist) {
				Uri uri = Uri.fromFile(soundFile);

				if (mp != null) {
					if (mp.isPlaying())
						mp.stop();
				}
				if (mp != null) {
					mp.release();
					mp = null;
				}
				// `MediaPlayer.create` returns null when it cannot prepare the source. The
				// following `start` then throws, and the empty catch swallows it, so no sound
				// plays on that tick.
				mp = MediaPlayer.create(this, uri);
				mp.start();
			} else {
				if (mp != null) {
					if (mp.isPlaying())
						mp.stop();
				}
				if (mp != null) {
					mp.release();
					mp = null;
				}

				mp = MediaPlayer.create(this, gv.getSound_list().get(
						1));
				mp.start();
			}
		}
		catch (Exception e) {
		}
	}

	// distance in metres by the spherical law of cosines
	private double gps2m(double lat_a, double lng_a, double lat_b, double lng_b) {
		// Dividing by 57.2957795, about 180/π, converts degrees to radians.
		double radLat1 = (lat_a / 57.2957795);
		double radLng1 = (lng_a / 57.2957795);
		double radLat2 = (lat_b / 57.2957795);
		double radLng2 = (lng_b / 57.2957795);
		double distance = Math.acos(Math.cos(radLat1) * Math.cos(radLng1) * Math.cos(radLat2) * Math.cos(radLng2)
				+ Math.cos(radLat1) * Math.sin(radLng1) * Math.cos(radLat2) * Math.sin(radLng2)
				+ Math.sin(radLat1) * Math.sin(radLat2)) * 6366000;
		return distance;
	}

	@Override
	public void onResume() {
		MenuActivity.writeLastActivity(getBaseContext(),
				Dialog_order_accept_adv.class);
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed, so the dialog closes only through its buttons.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * `minutes` is the time from now until the reserved time, so a reservation 25 minutes ahead
	 * gives 1,500,000 ms / 60000 = 25, and a past time gives a negative value. When field 4 is
	 * empty or unparsable, it stays 0.
	 */
	public void button_confirm_Click(View view) {
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		int minutes = 0;
		try {
			Date reservedDate = sdfDate.parse(gv.getOrder_assigned()[0][4]);
			Date curDate = new Date();
			minutes = (int) (Long.valueOf(reservedDate.getTime() - curDate.getTime())/60000);
		} catch (ParseException e) {
			e.printStackTrace();
		}
        active = false;
        timer = null;
		// `finish` only schedules closing; the code below still runs and reads the order row, so
		// the row must be cleared last.
		finish();
		// The request goes into the first null slot of the queue, or its last slot when the queue
		// is full. Its random id, from 0 to 998, goes to the same index of the parallel id list.
		int i = 0;
		while (gv.getURL_take_order_list()[i] != null && i < gv.getURL_take_order_list().length - 1)
			i++;
		gv.getURL_take_order_list()[i] = "&take_order=1&minutes=" + minutes
				+ "&id_order=" + gv.getOrder_assigned()[0][0];
		Random rand = new Random();
		gv.getURL_take_order_id_list()[i] = String
				.valueOf(rand.nextInt(999));
		// Cleared only after field 0 has been copied into the request.
		gv.setOrder_assigned(null);
		gv.setUpdate_http(true);
		gv.setNew_order(true);
		// The expected arrival is now plus `minutes`, which equals now for a non-reserved order.
		gv.setTime_go_to_client(System.currentTimeMillis()
				+ minutes * 60 * 1000);
	}

	public void button_cancel_Click(View view)
	{
		// The reason dialog opens in accept mode without an order id, so its result carries only
		// an optional "&reason=…" fragment, which `onActivityResult` appends.
		startActivityForResult(
				new Intent(this, Dialog_order_cancel_reason.class)
				.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
				.putExtra(Dialog_order_cancel_reason.ACTIVITY_FLAG, Dialog_order_cancel_reason.ACTIVITY_ACCEPT_FLAG)
				, Dialog_order_cancel_reason.REQUEST_CODE_OK);
	}
	@Override
    protected Dialog onCreateDialog(int id) 
    {
      // Builds a yes/no confirmation whose buttons are handled by `myClickListener`.
      if (id == DIALOG_EXIT) 
      {
    	  AlertDialog.Builder adb = new AlertDialog.Builder(this);
    	  adb.setTitle(R.string.t_ask_cancel_order);
    	  adb.setIcon(android.R.drawable.ic_dialog_info);
    	  adb.setPositiveButton(R.string.btn_yes, myClickListener);
    	  adb.setNegativeButton(R.string.btn_no, myClickListener);
    	  return adb.create();
      }
      return super.onCreateDialog(id);
     }
	
	DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() 
	{
	    public void onClick(DialogInterface dialog, int which) 
	    {
	    	switch (which) 
	    	{
	    	// Queues the same cancel request ("take_order=5") as the reason path but without a
	    	// reason, then stops the alert loop and closes the dialog.
	    	case Dialog.BUTTON_POSITIVE:
	    		// соглашаемся
	    		int i = 0;
				while (gv.getURL_take_order_list()[i] != null && i < gv.getURL_take_order_list().length - 1)
					i++;
				gv.getURL_take_order_list()[i] = "&take_order=5"
							+ "&id_order=" + gv.getOrder_assigned()[0][0];
				Random rand = new Random();
				gv.getURL_take_order_id_list()[i] = String.valueOf(rand.nextInt(999));
				gv.setOrder_assigned(null);
				gv.setUpdate_http(true);
				
				active = false;
				timer = null;
				finish();
	     	   break;
	    	case Dialog.BUTTON_NEGATIVE:
	    		break;
	    	}
	    }
	  };
	  @Override
	 protected void onDestroy()
	 {
	  super.onDestroy();
	  // Stops the timer loop even when the dialog closes through `onActivityResult`, which does
	  // not clear `active` itself.
	  active = false;
	  if (mp != null) {
		  mp.release();
		  mp = null;
	  }
	 }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The reason dialog's No button finishes without setting a result, so it returns
		// `RESULT_CANCELED` and this dialog stays open with its alert still repeating.
		if (resultCode == RESULT_OK)
		{
			Bundle extras = data != null ? data.getExtras() : new Bundle();
			switch (requestCode) 
			{
				case Dialog_order_cancel_reason.REQUEST_CODE_OK:
					String s_reason = extras!= null && extras.containsKey(Dialog_order_cancel_reason.BUNDLE_RESULT) ? extras.getString(Dialog_order_cancel_reason.BUNDLE_RESULT) : null;
					if(s_reason == null)
						s_reason = "";
					if(s_reason.isEmpty())
						s_reason = "";
					int i = 0;
					while (gv.getURL_take_order_list()[i] != null && i < gv.getURL_take_order_list().length - 1)
						i++;
					// For order id "57" with reason "late", the queued entry is
					// "&take_order=5&id_order=57&reason=late"; with no reason it ends at the id.
					gv.getURL_take_order_list()[i] = "&take_order=5"+ "&id_order=" + gv.getOrder_assigned()[0][0] + s_reason;
					Random rand = new Random();
					gv.getURL_take_order_id_list()[i] = String.valueOf(rand.nextInt(999));
					gv.setOrder_assigned(null);
					gv.setUpdate_http(true);
					//сохраняем заказ
					writeOrderListToFile(gv.getF_take_order());
					finish();
					break;
			}
		}
	}

	public void writeOrderListToFile(String type){
		try { 
			// `type` picks which queue is saved; a name matching neither file writes nothing.
			if(type.equals(gv.getF_take_order())){
				FileOutputStream outputStream = openFileOutput(gv.getF_take_order(), MODE_PRIVATE);
				String toWrite = "";
				// Entries are written up to the first null slot as "request|id|" lines joined by
				// "\r\n", so two entries give "A|12|\r\nB|7|". The private file is overwritten
				// each time.
				for (int i = 0; (i < gv.getURL_take_order_list().length) && (gv.getURL_take_order_list()[i] != null); i++) {
					if (toWrite == "")
						toWrite = gv.getURL_take_order_list()[i] + "|" + gv.getURL_take_order_id_list()[i] + "|";
					else
						toWrite += "\r\n" + gv.getURL_take_order_list()[i] + "|"
								+ gv.getURL_take_order_id_list()[i] + "|";
				}
				outputStream.write(toWrite.getBytes());
				outputStream.close();
			}else if(type.equals(gv.getF_left_order())){
				FileOutputStream outputStream = openFileOutput(gv.getF_left_order(), MODE_PRIVATE);
				String toWrite = "";
				for (int i = 0; (i < gv.getURL_left_order().length) && (gv.getURL_left_order()[i] != null); i++) {
					if (toWrite == "")
						toWrite = gv.getURL_left_order()[i] + "|" + gv.getURL_left_order_id()[i] + "|";
					else
						toWrite += "\r\n" + gv.getURL_left_order()[i]
								+ "|" + gv.getURL_left_order_id()[i] + "|";
				}
				outputStream.write(toWrite.getBytes());
				outputStream.close();
			}
		}catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
