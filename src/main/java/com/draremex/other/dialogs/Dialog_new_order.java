/*
 * Shows one order from the shared order lists in a dialog and fills its text fields from the
 * order's string array. The dialog closes after 20 seconds, or when either button is pressed. The
 * intent's order_id picks a row of the Pr order list or of the regular list, depending on
 * is_advanced. The get button stores a request string carrying the order's id in the shared
 * URL_set_order_list array before closing; hide simply closes.
 */
package com.draremex.other.dialogs;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draremex.client.MenuActivity;
import com.draremex.client.R;
import com.draremex.data.Global_vars;
import com.draremex.other.ActivityDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

public class Dialog_new_order extends ActivityDialog {
	Global_vars gv;
	int id = 0, seconds = 0;
	boolean is_advanced = false, active = true;
	String[] new_order;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_new_order);			
		Log.e("TEST", "----------> Dialog_new_order");
		gv = (Global_vars) getApplicationContext();
		MenuActivity.writeLastActivity(getBaseContext(), Dialog_new_order.class);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			try {
				id = extras.getInt("order_id");
				is_advanced = extras.getBoolean("is_advanced");
				// A bad index or a missing list throws here and the dialog finishes; with no
				// extras, new_order stays null and the field code below finishes on the resulting
				// NullPointerException.
				if (is_advanced) new_order = gv.getPr_order_list()[id];
				else new_order = gv.getOrder_list()[id];
			} catch (Exception exception){
				finish();
			}
		}


		
		//чтобы дисплей не засыпал
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (gv.getStyle_light() == 1) {
        	 ((LinearLayout) findViewById(R.id.LL_Dialog)).setBackgroundResource(R.drawable.background_white);
        	 
        	 ((TextView) findViewById(R.id.order_address)).setTextColor(Color.BLACK);
        	 ((TextView) findViewById(R.id.order_comment)).setTextColor(Color.parseColor("#282828"));
        	 ((TextView) findViewById(R.id.order_area)).setTextColor(Color.parseColor("#686a6b"));
        	 ((TextView) findViewById(R.id.order_car_type)).setTextColor(Color.parseColor("#686a6b"));
        	 ((TextView) findViewById(R.id.order_distance)).setTextColor(Color.parseColor("#686a6b"));
        	 ((TextView) findViewById(R.id.order_summ)).setTextColor(Color.parseColor("#686a6b"));

        	 Button button_get = (Button) findViewById(R.id.button_get);
        	 button_get.setBackgroundResource(R.drawable.button_style_w_yes);
        	 button_get.setTextColor(Color.parseColor("#686a6b"));
        	 Button button_hide = (Button) findViewById(R.id.button_hide);
        	 button_hide.setBackgroundResource(R.drawable.button_style_w_no);
        	 button_hide.setTextColor(Color.parseColor("#686a6b"));
        }

		
		setTitle(R.string.t_new_order);

		try {
			TextView order_area = (TextView) findViewById(R.id.order_area);
			// Sector rows are [id, name]; the area is shown only when more than one sector exists
			// and the order carries a sector id in column 12.
			if (gv.getSectors_list() != null && gv.getSectors_list().length > 1 && new_order.length > 12 && new_order[12] != null) order_area.setText(get_area_name(new_order[12]));
			else order_area.setVisibility(View.GONE);
		  	
			TextView order_distance = (TextView) findViewById(R.id.order_distance);
			// Distance is shown only when column 13 is "4" or "5" and both the order's coordinates
			// and the device's last coordinates are non-zero.
			if (new_order.length > 13 && new_order[13] != null && (new_order[13].equals("5") || new_order[13].equals("4")) && Double.parseDouble(new_order[8]) != 0 && Double.parseDouble(new_order[9]) != 0 && gv.getLatitude_last() != 0 && gv.getLongitude_last() != 0) {
				double order_lat = Double.parseDouble(new_order[8]);
				double order_lng = Double.parseDouble(new_order[9]);
				if (order_lat == 0 || order_lng == 0) order_distance.setText("");
				else {
					double distance = gps2m(order_lat, order_lng, gv.getLatitude_last(), gv.getLongitude_last());
					// Rounding metres to hundreds and then dividing by 10 gives kilometres with
					// one decimal: 2345 m becomes 23 and prints as 2.3 km.
					distance = Math.round(distance/100);
					order_distance.setText("" + (distance/10) + " " +  getString(R.string.t_km));
				}
			} else order_distance.setVisibility(View.GONE);
			
			
			TextView order_summ = (TextView) findViewById(R.id.order_summ);
		  	if (new_order.length > 11 && new_order[11] != null && gv.getS_display_cost()) {
		  		if (Double.parseDouble(new_order[11]) != 0) order_summ.setText(new_order[11] + " " + gv.getS_unit());
				else order_summ.setText("");
		  	}  	
	  		else order_summ.setText("");

	  			
	  	  	// A value of "1" or "2" in column 18 paints the cost red.
	  	  	if (new_order.length > 18 && new_order[18] != null && (new_order[18].equals("1") || new_order[18].equals("2")))	
	  			order_summ.setTextColor(Color.RED);
	  		
	  		TextView order_car_type = (TextView) findViewById(R.id.order_car_type);
	  		// Column 6 indexes the tariff list, whose first cell holds the name shown.
	  		if (gv.getTarif_list() != null && gv.getTarif_list().length > 1) order_car_type.setText(gv.getTarif_list()[Integer.parseInt(new_order[6])][0]);
	  		else order_car_type.setText("");
	  		
	  		

	  		TextView order_type = (TextView) findViewById(R.id.order_type);
	  		if (new_order[10].equals("1")) order_type.setText(getString(R.string.t_bn));
			else order_type.setText("");

	  		TextView order_time = (TextView) findViewById(R.id.order_time);
	  		SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	  		
	  		String order_time_hour = "";    		
			SimpleDateFormat dateFormatLocal = new SimpleDateFormat("HH:mm");
			// Both formats use the default time zone, so a stored 14:05:30 simply shows as 14:05;
			// a parse failure leaves the time blank.
			if (new_order[14] != null && new_order[14].length() > 0)
				try {order_time_hour = dateFormatLocal.format(dateFormatGmt.parse(new_order[14]));} catch (ParseException e) {e.printStackTrace();}
			order_time.setText(order_time_hour);


		  	TextView order_address = (TextView) findViewById(R.id.order_address);
		  	String address = new_order[2];
		  	// Column 3, when non-empty, is added after address column 2 following a dash.
		  	if (new_order[3].length() > 0) address += " - " + new_order[3];
		  	order_address.setText(address);
			
		  	TextView order_comment = (TextView) findViewById(R.id.order_comment);
			String comment = new_order[4];
			// Columns 4 and 5 are joined by a new line, and the comment view is hidden only when
			// both are empty.
			if (!new_order[5].equals("")) {
				comment += "\n" + new_order[5];
			}
			if (!"".equals(comment)) {
				order_comment.setVisibility(TextView.VISIBLE);
				order_comment.setText(comment);
			} else
				order_comment.setVisibility(TextView.GONE);
			
		} catch (NullPointerException exception) {
			finish();
		}
		
		// closes the dialog after 20 seconds
		new Thread(new Runnable() {
	        public void run() {
	            // The thread checks once per second and calls finish from the background thread
	            // once 20 seconds have passed.
	            while (active) {
	                try {
	                    TimeUnit.SECONDS.sleep(1);
	                    seconds ++;
	                    if (seconds >= 20) {
	                    	active = false;
	                    	finish();
	                    }
	                } catch (InterruptedException iex) {
	                    iex.printStackTrace();
	                }
	            }
	        }
	    }).start();
		
		
	}
	
	public void button_get(View button) 
	{		
		int i = 0;
		while (gv.getURL_set_order_list()[i] != null) i ++;
		gv.getURL_set_order_list()[i] = "&set_order=1&id_order="+ new_order[0];
		finish();				
	}
	public void button_hide(View button) 
	{		
		finish();
	}
	
	private String get_area_name(String id) 
	{
		String name = "-";
		// Linear scan in which the last matching id wins; "-" is returned when none matches.
		for (int i = 0;  i < gv.getSectors_list().length; i++) 
			 if (gv.getSectors_list()[i][0].equals(id))	name = gv.getSectors_list()[i][1];
		return name;
		
	}
	
	private double gps2m(double lat_a, double lng_a, double lat_b, double lng_b) {
		double pk = 180/Math.PI;

	    double a1 = lat_a / pk;
	    double a2 = lng_a / pk;
	    double b1 = lat_b / pk;
	    double b2 = lng_b / pk;

	    // Spherical law of cosines: t1 plus t2 equals cos a1 cos b1 cos(a2 - b2), so acos yields
	    // the central angle, which is multiplied by a 6366000 m radius.
	    double t1 = Math.cos(a1)*Math.cos(a2)*Math.cos(b1)*Math.cos(b2);
	    double t2 = Math.cos(a1)*Math.sin(a2)*Math.cos(b1)*Math.sin(b2);
	    double t3 = Math.sin(a1)*Math.sin(b1);
	    double tt = Math.acos(t1 + t2 + t3);

	   return 6366000*tt;
	}

}
