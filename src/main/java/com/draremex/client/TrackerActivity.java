/*
 * Runs the trip-tracking screen: it starts and stops a trip, keeps a per-km price, and at the end
 * queues a result request, saves the queue to a file and speaks the final sum. The Global_vars
 * application object holds all trip state; the static views are written here but never assigned,
 * so several writers check them for null first. A one-second tick thread posts to a main-thread
 * handler, which runs Calc, enforces the corrected sum, opens order dialogs, watches the service
 * and refreshes the pages. startClick toggles the trip; stopping it builds a PriceAccept whose
 * completion calls send_data and clears the counters.
 */
package com.draremex.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.draremex.data.Global_vars;
import com.draremex.other.Calc;
import com.draremex.other.MockLocationUtils;
import com.draremex.other.NavigationApps;
import com.draremex.other.ObserverPaymentRequest;
import com.draremex.other.PriceAccept;
import com.draremex.other.TrackerAction;
import com.draremex.other.Utilities;
import com.draremex.other.dialogs.Dialog_order_accept;
import com.draremex.other.dialogs.Dialog_order_accept_adv;
import com.draremex.viewcustom.SwitchSector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class TrackerActivity extends FragmentActivity {
	
	/**
	 * Intent extra key read in onCreate; both dialog buttons remove it from the intent, so the
	 * sector dialog is not shown again when the activity is created anew from the same intent.
	 */
	public static final String BUNDLE_SWITCH_SECTOR = "try_switch_to_next_sector";

	/**
	 * Static handles shared across the class; the buttons and text views are only read here, and
	 * reset() uses them without a null check.
	 */
	public static Button btn_start,btn_close;
	public static Activity activity;
	
	public static boolean set_center = false;
	/**
	 * Read by MyFragmentPagerAdapter.getCount: 2 when an active order exists at onCreate, 1
	 * otherwise, and reset() sets 1 again so the second page is dropped.
	 */
	public static int PAGE_COUNT = 2;
	public ViewPager pager;
	
	
	public static TextView textLat,textSumm,textDistance,textTimeWait,
	textLon,textSatelit,textDiscountProc,textDiscountSumm,min_price,
	km_price, h_price, sum_finish, order_info_route, order_info_comment, order_info_price,order_info_km,order_info_text
	,order_info_km_text,order_info_price_unit, bonuses, order_tarif_add;
	/**
	 * Per-km price shown in km_price; onCreate seeds it from the chosen tariff row, and
	 * updateKmPrice recomputes it from tariff, area and time rules.
	 */
	public static double cost_km;
	public static LinearLayout order_info_price_layout;
	public static LinearLayout order_info_km_layout;
	public static LinearLayout sum_finish_with_bonuses;
	public static LinearLayout layoutDiscount;

	/**
	 * Replaced each time a trip stops (request code 902) or resetTrackerState runs (901);
	 * onActivityResult forwards results to whichever instance is current.
	 */
	private volatile PriceAccept mPriceAccept;
	/**
	 * Calc reports through the listener from getTrackerListener, so its results go straight into
	 * the static text views.
	 */
	private volatile Calc mCalcTracker;
	Global_vars gv;

	/**
	 * Static and shared by every sound played here; each play stops and releases the previous
	 * player before creating a new one, so only one clip sounds at a time.
	 */
	private static MediaPlayer mp;
	Handler handelr;
	/**
	 * volatile because the tick thread reads it while the main thread clears it in onStop and
	 * onDestroy.
	 */
	volatile boolean active = true;
	boolean first_launch = true;
	/**
	 * Each tick loop keeps running only while this field names its own thread, so assigning a new
	 * thread or null ends the older loop.
	 */
	volatile Thread timer;
	/**
	 * Set in onDestroy so the payment callbacks stop dismissing the progress dialog once the
	 * activity is gone.
	 */
	private boolean mDestroyed = false;

	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.tracker_main_pager);
		gv = (Global_vars)getApplicationContext();
		activity = TrackerActivity.this;

		// The second page exists only when an order is active.
		if(gv.getMy_order_active() != null){	
			PAGE_COUNT = 2;
		}
		else{
			PAGE_COUNT = 1;
		}
		pager = (ViewPager)findViewById(R.id.viewpager);
		PagerAdapter pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		// A fresh adapter is set here; reset() repeats this pattern to apply a changed PAGE_COUNT.
		pagerAdapter.notifyDataSetChanged();
		// The screen stays on for as long as this window is shown during a trip.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Bundle extras = getIntent().getExtras();
		// Both the key and a true value are needed; the dialog's cancel rule comes from
		// gv.isNextSectorDialogCancelable().
		if (extras != null && extras.containsKey(BUNDLE_SWITCH_SECTOR)) {
			if (extras.getBoolean(BUNDLE_SWITCH_SECTOR)) {
				getNotifySwitchSector(activity, gv.isNextSectorDialogCancelable());
			}
		}

		// Row getTarif_select()+1 of the tariff list is the chosen tariff and column 3 its per-km
		// price; with tarif_select 0, row 1 is read, and an empty column leaves cost_km unchanged.
		if (gv.getTarif_list() != null && gv.getTarif_list().length >= gv.getTarif_select() + 1 && !gv.getTarif_list()[gv.getTarif_select() + 1][3].equals(""))
			cost_km = Double.parseDouble(gv.getTarif_list()[gv.getTarif_select() + 1][3]);

		mCalcTracker = new Calc(getTrackerListener());

		// Created on the main thread, so each tick's work runs on the UI thread and may touch
		// views directly.
		handelr = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				// Distance, waiting time and sums advance only while the tracker is switched on;
				// the other checks run on every tick.
				if (gv.isTracker_on()) {
					mCalcTracker.getCalculation(gv);
				}
				chech_correct_summ();
				check_my_order();
				check_service();

				if(pager != null) {
				    // The map is on page 0; FragmentPagerAdapter tags its attached pages by pager id and position.
				    TrackerPageFragment mapPage = (TrackerPageFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":0");
                    if (mapPage != null) {
                        mapPage.updateCarPosition();
                    }
                }

				UpdateOrderInfoLayout();
				// km_price may not exist yet, so the per-km text is refreshed only once it has
				// been assigned.
				if(km_price != null){
                    km_price.setText(getPriceFormat(cost_km));
                }

			}

		};
		// The tick thread sleeps one second and then posts to the handler. It ends once active is
		// cleared or timer names another thread, as onStart's does at once; it checks only between
		// ticks, so one more tick can arrive.
		timer = new Thread(new Runnable(){
			@Override
			public void run() 
			{
				while(active && timer == Thread.currentThread()){
					// Sleeps first, so the first tick arrives one second after the thread starts;
					// an interrupt only cuts that sleep short.
					try {TimeUnit.SECONDS.sleep(1);} catch (InterruptedException e) {e.printStackTrace();}
					handelr.sendEmptyMessage(0);
				}
			}});
		timer.start();


		// Value 2 plays start.mp3 on entering this screen; startClick uses value 1. Setting 0
		// first means the clip plays once per setting.
		if(gv.getPlay_sound() == 2){
			gv.setPlay_sound(0);
			//===объект расположения файла===
			File f = new File(gv.getS_sound_path(), "start.mp3");
			//=== проверяем наличие файла===
			if(f.exists()){
				Uri path = Uri.fromFile(f);		
				// The old player is stopped and released before a new one is created, as
				// MediaPlayer holds native resources.
				if(mp != null && mp.isPlaying()){
					mp.stop();
				}
				if(mp != null){	mp.release();mp = null;}
				//=== загружаем файл===
				mp = MediaPlayer.create(this, path);
				//=== проигрываем музыку===
				mp.start();
			}
			else{System.out.println("File NO load");}

		}
		
		// Starts ServiceAction only when the flag reads 0; check_service restarts it later when
		// its timestamp goes stale.
		if(gv.getWork_service() == 0){	
				startService(new Intent(this, ServiceAction.class));
		}
		
		// One calculation right away so the views show current values without waiting for the
		// first tick.
		if (gv.isTracker_on()) {
			mCalcTracker.getCalculation(gv);
		}
	}

	/**
	 * Each callback writes one result string into its static view and skips views that are still
	 * null, so Calc can report before the pages build them.
	 */
	private Calc.OnTrackerCalcListener getTrackerListener() {
		return new Calc.OnTrackerCalcListener() {

			@Override
			public void showSatellites(String str) {
				if (textSatelit != null) textSatelit.setText(str);
			}

			@Override
			public void showTimeWait(String str) {
				if (textTimeWait != null) textTimeWait.setText(str);
			}

			@Override
			public void showDistance(String str) {
				if (textDistance != null) textDistance.setText(str);
			}

			@Override
			public void showDiscount(String percent, String sum) {
				if (textDiscountProc != null) textDiscountProc.setText(percent);
				if (textDiscountSumm != null) textDiscountSumm.setText(sum);
			}

			@Override
			public void showFinishSum(String str) {
				if (sum_finish != null) sum_finish.setText(str);
			}

			@Override
			public void showSum(String str) {
				if (textSumm != null) textSumm.setText(str);
			}

		};
	}

	/**
	 * Picks decimal places from the whole part: under 100 gives two decimals, under 1000 one, and
	 * from 1000 up both remaining branches print Double's own text. Example: 45.5 gives "45.50",
	 * 250.75 gives "250.8", 1500.0 gives "1500.0"; the default locale sets the decimal mark.
	 */
	String getPriceFormat(double value) {
		int intVal = (int) value;
		if (intVal / 100 == 0) return String.format(Locale.getDefault(), "%.2f", value);
		else if (intVal / 1000 == 0) return String.format(Locale.getDefault(), "%.1f", value);
		else if (intVal / 10000 == 0) return String.format(Locale.getDefault(), "%s", value);
		else return String.format(Locale.getDefault(), "%s", value);
	}
	
	/**
	 * Watchdog called on every tick: when work_application is 1 and the service timestamp is more
	 * than 10 seconds old, the service is stopped, started again and the timestamp renewed, so
	 * this path restarts it at most once per 10 seconds.
	 */
	private void check_service()
	{
		if(gv.getWork_application() == 1){
			if(System.currentTimeMillis() - gv.getTime_service() > 1000 * 10){
				stopService(new Intent(this, ServiceAction.class));
				startService(new Intent(this, ServiceAction.class));
				gv.setTime_service(System.currentTimeMillis());
			}
		}
	}
	
	/**
	 * onStop clears active, which ends the old loop, so a fresh tick thread is started here each
	 * time the screen becomes visible. The old loop also ends when it sees another thread in
	 * timer, even when the screen starts again within its second.
	 */
	@Override
	public void onStart()
	{
		active = true;
		timer = new Thread(new Runnable(){
			@Override
			public void run() 
			{
				while(active && timer == Thread.currentThread()){
					try {TimeUnit.SECONDS.sleep(1);} catch (InterruptedException e) {e.printStackTrace();}
					handelr.sendEmptyMessage(0);
				}
			}});
		timer.start();

		super.onStart();
	}

	@Override
	@SuppressLint("MissingPermission")
	public void onResume()
	{
		LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
		// The GPS check runs on every resume until the Cancel button turns it off for a driver not
		// bound to GPS.
		if(gv.need_check_work_with_gps) {
			String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			boolean enabled_gps = false;
			try {enabled_gps = service.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch (Exception e){}
			// The prompt appears when the GPS provider reports disabled, or the secure
			// LOCATION_PROVIDERS_ALLOWED setting is null or lacks "gps".
			if (!(enabled_gps) || provider == null || !provider.contains(LocationManager.GPS_PROVIDER)) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setMessage(getResources().getString(R.string.t_turn_on_gps));
				dialog.setPositiveButton(getResources().getString(R.string.btn_setup_gps), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialogInterface, int which) {
						Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(myIntent);
					}
				});
				dialog.setNegativeButton(getString(R.string.btn_cancel2), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialogInterface, int which) {
						// With work_with_gps "t" declining GPS finishes the screen and marks the
						// app to finish; otherwise the check is just turned off.
						if(gv.getWork_with_gps().equals("t")) {
							gv.need_finish_app = true;
							finish();
						} else {
							gv.need_check_work_with_gps = false;
						}
					}
				});
				// Not cancelable, so the driver must pick one of the two buttons.
				dialog.setCancelable(false);
				dialog.show();
			}
		}

        // When gv.isFakeGpsAllowed returns true and either mock locations are switched on or the
        // last GPS fix is flagged as mock, HTTP updating is turned off and a blocking dialog leads
        // to developer settings.
        if (gv.isFakeGpsAllowed(this) && (MockLocationUtils.isMockLocationEnabled(this)
                || MockLocationUtils.isMockLocation(service != null ? service.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null))) {
            gv.setUpdate_http(false);
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(R.string.mock_location_message);
            dialog.setCancelable(false);
            dialog.setPositiveButton(getResources().getString(R.string.btn_setup_gps),
                    (dialogInterface, which) -> {
                        Intent myIntent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                        startActivity(myIntent);
                        dialogInterface.dismiss();
                    });
            dialog.show();
        }
		
        // Records this screen as the last one shown, for MenuActivity to use.
        MenuActivity.writeLastActivity(getBaseContext(), TrackerActivity.class);
        super.onResume();
	}

	/**
	 * Keeps the finish sum at or above a positive correction value: with correction 50 and finish
	 * 42 the sum becomes 50 and textSumm shows "50.0"; a correction of 0 changes nothing.
	 */
	protected void chech_correct_summ(){
		if(gv.getSumm_correct() > 0){
			if(gv.getSumm_finish() < gv.getSumm_correct()){
				gv.setSumm_finish(gv.getSumm_correct());
				textSumm.setText(Double.toString(gv.getSumm_finish()));
			}
		}
	}
	
	/**
	 * Opens the accept dialog once per HTTP update: clearing update_http stops the next tick from
	 * opening it again. The advanced dialog is used when column 13 of the assigned order is "1" or
	 * auto arrival time is "t"; a shorter row or null column gets the plain one.
	 */
	private void check_my_order(){
		if(gv.getOrder_assigned() != null && gv.getUpdate_http() == true && gv.getAssign_order_dialog_type() == 0){
			gv.setUpdate_http(false);
			if(gv.getOrder_assigned()[0].length > 13 && gv.getOrder_assigned()[0][13] != null) {
				if(gv.getOrder_assigned()[0][13].equals("1") || gv.getAuto_calc_time_arriving().equals("t")){
					startActivity(new Intent(this, Dialog_order_accept_adv.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				} else {
					startActivity(new Intent(this, Dialog_order_accept.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				}
			} else {
				startActivity(new Intent(this, Dialog_order_accept.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			}
		}
		// The new-order flag is simply cleared here on each tick.
		if(gv.getNew_order()){
			gv.setNew_order(false);
		}
	}


	/**
	 * Builds a PriceAccept with request code 901, in manual mode only when manual pricing is on
	 * and a trip is active; on completion it sends data if still active, resets and unlocks the
	 * tariff spinner.
	 */
	protected void resetTrackerState() {
		mPriceAccept = new PriceAccept(this, gv.isPriceManually() && gv.isTrackerActive(), new PriceAccept.OnPriceListener() {
			@Override
			public void onComplete() {
				if (gv.isTrackerActive()) send_data();
				reset();
				TrackerPageFragment.selectTarifSpinner.setEnabled(true);
			}

			@Override
			public void onNewPrice(double newPrice) {
				gv.setSumm_finish(newPrice);
			}
		}, 901);
	}

	/**
	 * Opens the chosen navigation app, whose index is stored under "navigation_application" with 0
	 * as default. Column 28 route points take priority; otherwise columns 21 and 22 give one
	 * point. Nothing happens without an active order.
	 */
	public void mapClick(View view)
	{
		try
		{
			if(gv.getMy_order_active() != null) {

				SharedPreferences prefs = getSharedPreferences("NavigationApp", Context.MODE_PRIVATE);
				int nav = prefs.getInt("navigation_application", 0);

				if (gv.getMy_order_active().length > 28 && !gv.getMy_order_active()[28].isEmpty()) {
					NavigationApps.LatLng[] latLngs = NavigationApps.getJSONCoordinates(gv.getMy_order_active()[28]);
					// The first route point is dropped when more than one exists, so the app is
					// given the points after it.
					if (latLngs.length > 1) latLngs = Arrays.copyOfRange(latLngs, 1, latLngs.length);
					NavigationApps.Apps app = NavigationApps.Apps.values()[nav];
					if (app == NavigationApps.Apps.CITYGUIDE && gv != null) {
						// CITYGUIDE gets only the first remaining point when the current position
						// has a zero latitude or longitude; otherwise the current position is put
						// in front of the route.
						if(gv.getCurrentPosition().latitude == 0 || gv.getCurrentPosition().longitude == 0) {
							new NavigationApps(getBaseContext()).setDestination(NavigationApps.Apps.values()[nav]
									, latLngs[0]).guideMe(true);
						} else {
							latLngs = Utilities.concat(new NavigationApps.LatLng[] { gv.getCurrentPosition() }, latLngs);
							new NavigationApps(getBaseContext()).setDestination(app
									, latLngs).guideMe(true);
						}
					} else {
						new NavigationApps(getBaseContext()).setDestination(app, latLngs).guideMe(true);
					}
					return;
				}

				if (gv.getMy_order_active().length > 21 && !gv.getMy_order_active()[21].equals("") && !gv.getMy_order_active()[22].equals("")) {

					// The single point is used when either coordinate is non-zero; "0" for both is
					// taken as no point.
					if (Double.parseDouble(gv.getMy_order_active()[21]) != 0.0 || Double.parseDouble(gv.getMy_order_active()[22]) != 0.0) {
						double lat = Double.valueOf(gv.getMy_order_active()[21]);
						double lon = Double.valueOf(gv.getMy_order_active()[22]);
						new NavigationApps(getBaseContext()).setDestination(NavigationApps.Apps.values()[nav]
								, new NavigationApps.LatLng(lat, lon)).guideMe(true);
						return;
					}
				}
			}
		}
		catch(ActivityNotFoundException e){
			// No app can handle the navigation intent; other failures, such as a bad number, are
			// ignored.
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.t_need_google_maps), Toast.LENGTH_LONG).show();
		}catch (Exception e){
		}
	}
		
	/**
	 * Runs a final calculation, sets the tracker OFF, then queues one result request in the first
	 * free slot of a request list and saves that list to its file. Order trips, unbound trips
	 * started in startClick, and any other trip each build a different request.
	 */
	public void send_data(){

		mCalcTracker.getCalculation(gv);
		gv.setTrackerState(Global_vars.Job.OFF);

		if(gv.getMy_order_active() != null){ //если заказ конечно был
			int i = 0;
			// Stops at the first null slot or at the last index, so when no slot is free the last
			// entry is overwritten.
			while(gv.getURL_take_order_list()[i] != null && i < gv.getURL_take_order_list().length - 1) //смотрим пустое значение в списке для записи
	        {
				i++;
	        }
			gv.getURL_take_order_list()[i] = "&take_order=6&id_order="+gv.getMy_order_active()[0]+"&distance_fact="+Double.toString(gv.getDistance())+"&time_wait_fact="+Integer.toString(gv.getTime_wait())+"&price_fact="+Double.toString(gv.getSumm_finish())+"&bonus_summ_fact="+gv.getSumm_bonus_fact()+"&discount_summ_fact="+gv.getSumDiscount()+"&add_price="+gv.getId_tarif_add()+"&tzt="+gv.getTZtimeEncode();
	    	
	    	
			Random rand = new Random();
		    // Each queued request gets a random tag from 0 to 998 in the matching slot of the
		    // parallel id list.
		    gv.getURL_take_order_id_list()[i] = String.valueOf(rand.nextInt(999));

			// Column 9 of the order decides payment: any value other than "1" starts waiting for
			// payment for this order and sum.
			if(!gv.getMy_order_active()[9].equals("1")){
				getPaymentWaiting(gv.getMy_order_active()[0], Double.toString(gv.getSumm_finish()));
			}
			// Clearing the active order here means UpdateOrderInfoLayout and mapClick have nothing
			// to show afterwards.
			gv.setMy_order_active(null);
			gv.setLog_error(11);
			writeOrderListToFile(gv.getF_take_order());
		}
		else if(Global_vars.isLeftOrder){
			int i = 0;
			while(gv.getURL_left_order()[i] != null && i < gv.getURL_left_order().length - 1) //смотрим пустое значение в списке для записи
	        {
				i++;
	        }
			// Car type comes from column 6 of the chosen tariff row; this closes the
			// "&set_left_order=0" entry queued in startClick.
			gv.getURL_left_order()[i] = "&set_left_order=1&distance_fact_l="+Double.toString(gv.getDistance())+"&time_wait_fact_l="+Integer.toString(gv.getTime_wait())+"&price_fact_l="+Double.toString(gv.getSumm_finish())+"&car_type_l="+gv.getTarif_list()[gv.getTarif_select()+1][6]+"&discount_summ_fact_l="+gv.getSumDiscount()+"&add_price="+gv.getId_tarif_add();
			
			
			Global_vars.isLeftOrder = false;
			
			Random rand = new Random();
			gv.getURL_left_order_id()[i] = String.valueOf(rand.nextInt(999));
			writeOrderListToFile(gv.getF_left_order());
		}
		else{
			int i = 0;
			while(gv.getURL_take_order_list()[i] != null && i < gv.getURL_take_order_list().length - 1) //смотрим пустое значение в списке для записи
	        {
				i++;
	        }
			// A trip with no order is sent with order id 0 and the log and data-clear values, so
			// the result is still reported.
			gv.getURL_take_order_list()[i] = "&take_order="+6+"&id_order=0&n_log=4&log_error="+gv.getLog_error()+"&data_clear="+gv.getData_clear()
					+"&distance_fact="+Double.toString(gv.getDistance())
					+"&time_wait_fact="+Integer.toString(gv.getTime_wait())
					+"&price_fact="+Double.toString(gv.getSumm_finish())
					+"&bonus_summ_fact="+gv.getSumm_bonus_fact()
					+"&discount_summ_fact="+gv.getSumDiscount()
					+"&add_price="+gv.getId_tarif_add()
					+"&tzt="+gv.getTZtimeEncode();
			
			Random rand = new Random();
			gv.getURL_take_order_id_list()[i] = String.valueOf(rand.nextInt(999));
			writeOrderListToFile(gv.getF_take_order());
		}
	}
	
	/**
	 * Clears every trip counter and extra flag, restores the button and text labels, and rebuilds
	 * the pager with one page. play_sound 1 makes the next start play start.mp3, and first_start
	 * true lets the next start queue a new unbound-trip entry.
	 */
	public void reset(){
		if(gv.isPriceManually()) gv.setSumm_finish(0D);
		gv.setDistance(0.0);
        gv.setData_clear(4);
        
        gv.setSumm_dist(0.0);
        gv.setSumm_correct(0.0);
        gv.setSumm_dist_min(0.0);
        gv.setSumm_area_add(0.0);
        gv.setSumm_tarif_add(0.0);
        gv.setSumDiscount(0.0);
        gv.setId_tarif_add("");
        gv.setTarif_add_changed_by_driver(false);
        gv.setPrice_start(0.0);
        gv.setPrice_finish(0.0);
        // Every add-on tariff flag is switched off, keeping the array and its length.
        if(gv.getTarif_add() != null) for(int i = 0;i < gv.getTarif_add().length;i++){gv.getTarif_add()[i] = false;}
        gv.setArea_in(null);
        gv.setTime_wait(0);
        gv.setTime_order_wait(0);
        gv.setTime_wait_to_wait(0);
        gv.setPlay_sound(1);
        gv.setTime_waiting(false);
        gv.setTracker_on(false);
        gv.setFirst_start(true);
        btn_start.setText(R.string.btn_start);
        btn_close.setText(R.string.btn_exit);
        
        
        
        textTimeWait.setText("00:00");
        textDistance.setText("0.0");
        textDiscountProc.setText("00.00");
		textDiscountSumm.setText("00.00");
        textSumm.setText("00.0");
        PAGE_COUNT = 1;
		PagerAdapter pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
 	    pager.setAdapter(pagerAdapter);
 	    pagerAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Order details are filled only while the pager holds more than one page. Route is "from - to"
	 * from columns 1 and 2, and comment lines come from columns 3 and 4; columns 1 and 3 are set
	 * even when empty, so columns 2 and 4 are appended once. Price (column 10) and km (column 23)
	 * are hidden when "0".
	 */
	public void UpdateOrderInfoLayout(){
		
		TextView t = (TextView) findViewById(R.id.textMassage);
        // The status line reads busy while a trip is active and free otherwise.
        if(t != null){t.setText(gv.isTrackerActive() ? R.string.busy : R.string.free);}
		
		// Counts page views held by the pager, not PAGE_COUNT, so the order page must already be
		// built before its fields are filled.
		if(pager.getChildCount() > 1){
			if(gv.getMy_order_active() != null && gv.getMy_order_active().length > 1 && gv.getMy_order_active()[1] != null){order_info_route.setText(gv.getMy_order_active()[1]);}
			if(gv.getMy_order_active() != null && gv.getMy_order_active().length > 2 && gv.getMy_order_active()[2] != null && !gv.getMy_order_active()[2].equals("")){order_info_route.setText(order_info_route.getText().toString()+" - "+gv.getMy_order_active()[2]);}
			if(gv.getMy_order_active() != null && gv.getMy_order_active().length > 3 && gv.getMy_order_active()[3] != null){order_info_comment.setText(gv.getMy_order_active()[3]);}
			if(gv.getMy_order_active() != null && gv.getMy_order_active().length > 4 && gv.getMy_order_active()[4] != null && !gv.getMy_order_active()[4].equals("")){order_info_comment.setText(order_info_comment.getText().toString()+"\n"+gv.getMy_order_active()[4]);}
			
			if(gv.getMy_order_active() != null && gv.getMy_order_active().length > 10 && gv.getMy_order_active()[10] != null && !gv.getMy_order_active()[10].equals("0")){
				order_info_price.setText(gv.getMy_order_active()[10]);
				order_info_price_layout.setVisibility(View.VISIBLE);
			}
			else{
				order_info_price_layout.setVisibility(View.GONE);
			}
			
			if(gv.getMy_order_active() != null && gv.getMy_order_active().length > 23 && gv.getMy_order_active()[23] != null && !gv.getMy_order_active()[23].equals("0")){
				order_info_km.setText(gv.getMy_order_active()[23]);
				order_info_km_layout.setVisibility(View.VISIBLE);
			}
			else{
				order_info_km_layout.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Works out cost_km in three stages: the chosen tariff's column 3, then an area price when the
	 * car is inside a zone, then a time-of-day rule. Example: base 10, no area, a time rule of
	 * type 2 with price 20 gives 10 + 10*20/100 = 12.
	 */
	public void updateKmPrice(){

		if(gv.getTarif_list() != null && gv.getTarif_list().length > 0){
			String tariffKm = gv.getTarif_list()[gv.getTarif_select()+1][3];
			if(!tariffKm.isEmpty()) cost_km = Double.parseDouble(tariffKm);
		}

		
		if(gv.getArea_border() != null){
	    	for(int i = 0;i < gv.getArea_border().length;i++){
	    		
	    		// A zone row is its id then coordinate pairs, so a row of 7 gives (7-1)/2 = 3
	    		// vertices.
	    		int[]poly_x = new int[(gv.getArea_border()[i].length - 1) / 2];
	    		int[]poly_y = new int[(gv.getArea_border()[i].length - 1) / 2];
	    		
	    		for(int j = 1;j < gv.getArea_border()[i].length;j++){
	    			if(j%2 == 0){
	    				// Odd columns go to x and even columns to y, both scaled by 100000 to
	    				// integers; x is compared with longitude and y with latitude below.
	    				poly_x[j/2 -1] = (int)(Double.parseDouble(gv.getArea_border()[i][j-1]) * 100000);
	    				poly_y[j/2 -1] = (int)(Double.parseDouble(gv.getArea_border()[i][j]) * 100000);
	    			}
	    		}

	    		if(TrackerAction.isInsidePolygon(poly_x, poly_y, (int)(gv.getLongitude() * 100000),(int)(gv.getLatitude() * 100000)) && gv.getTarif_area() != null){
	    			for(int x = 0;x < gv.getTarif_area().length;x++){
	    				// A zone price applies when its column 1 matches the zone id and column 0
	    				// the tariff number (tarif_select+1); a later match replaces an earlier
	    				// one.
	    				if(gv.getTarif_area()[x][1].equals(gv.getArea_border()[i][0]) &&
	    						gv.getTarif_area()[x][0].equals(String.valueOf(gv.getTarif_select()+1))
			    	){
	    					cost_km = Double.parseDouble(gv.getTarif_area()[x][3]);
	    				}
	    			}

	    		}
	    	}
		}
		if(gv.getTarif_time() != null) {
			try {
				final TypeCostKm tariffTime = getCalcPriceByTimeTariff(gv);
				// type -1 means no time rule matched; 0 replaces the price, 1 adds to it, 2 adds a
				// percentage of it.
				if (tariffTime.type >= 0) {
					switch (tariffTime.type) {
						case 0:
							cost_km = tariffTime.price;
							break;
						case 1:
							cost_km += tariffTime.price;
							break;
						case 2:
							cost_km += (cost_km * tariffTime.price) / 100;
							break;
					}

					Log.e("Tariff_Time", String.format("type: %s, price: %s calc price: %s", tariffTime.type, tariffTime.price, cost_km));
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}


        km_price.setText(getPriceFormat(cost_km));
	}

	/**
	 * Time-rule result: price from column 3 and type from column 4, with 0 and -1 used when a
	 * column is null or empty.
	 */
	final static class TypeCostKm {
		double price = 0;
		int type = -1;

		TypeCostKm(String[] tariffPartTime) {
			if (tariffPartTime != null) {
				price = Double.parseDouble(tariffPartTime[3] != null && !tariffPartTime[3].isEmpty()
						? tariffPartTime[3] : "0");
				type = Integer.parseInt(tariffPartTime[4] != null && !tariffPartTime[4].isEmpty()
						? tariffPartTime[4] : "-1");
			}
		}
	}

	/**
	 * Returns the first time rule for the chosen tariff whose from and to times, parsed as
	 * HH:mm:ss on the same day, lie strictly around the current time and whose row has more than 4
	 * columns; otherwise a type -1 result.
	 */
	static TypeCostKm getCalcPriceByTimeTariff(Global_vars gv) throws ParseException {
		final Calendar calendar = Calendar.getInstance();

		final int hours = calendar.get(Calendar.HOUR_OF_DAY);
		final int minutes = calendar.get(Calendar.MINUTE);
		final int seconds = calendar.get(Calendar.SECOND);
		final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		for (int i = 0; i < gv.getTarif_time().length; i++) {
			if (Integer.parseInt(gv.getTarif_time()[i][0])
					== (gv.getTarif_select() + 1)) {
				final Date fromTime = formatter.parse(gv.getTarif_time()[i][1]);
				final Date toTime = formatter.parse(gv.getTarif_time()[i][2]);
				// The time is built without zero padding, for example "9:5:3"; the formatter still
				// parses it, which keeps the comparison on the same clock as the rule times.
				final Date currentTime = formatter.parse(String.format("%s:%s:%s", hours, minutes, seconds));

				Log.e("Tariffs_by_time", ">> " + Arrays.toString(gv.getTarif_time()[i])
				+ " length: " + gv.getTarif_time()[i].length);
				if (fromTime.compareTo(currentTime) < 0 && currentTime.compareTo(toTime) < 0) {
					if (gv.getTarif_time()[i].length != 0 && gv.getTarif_time()[i].length > 4) {
						return new TypeCostKm(gv.getTarif_time()[i]);
					}
				}
			}
		}

		// Column 3 "0" and column 4 "-1" make TypeCostKm hold price 0 and type -1, which
		// updateKmPrice skips.
		return new TypeCostKm(new String[] { null, null, null, "0", "-1" });
	}
	
	public void resetClick(View v)
	{
	}
	/**
	 * Refreshes cost_km, then flips the tracker. Starting sets PLAY, may lock the tariff spinner,
	 * and for a first start without an order takes the zone start price and queues an unbound-trip
	 * entry. Stopping sets PAUSE, takes the zone finish price, runs a calculation, may show a
	 * PriceAccept and speaks the sum.
	 */
	public void startClick(View v)
	{
		updateKmPrice();
		gv.setTracker_on(!gv.isTracker_on());
		if(gv.isTracker_on())
		{
			gv.setTrackerState(Global_vars.Job.PLAY);
			btn_start.setText(R.string.btn_stop);
			btn_close.setText(R.string.btn_cut_down);
			// The tariff can no longer be changed once a trip starts when check_tarif_on_trip is
			// "f".
			if(gv.getCheck_tarif_on_trip().equals("f") && TrackerPageFragment.selectTarifSpinner != null){
				TrackerPageFragment.selectTarifSpinner.setEnabled(false);
			}
			
			gv.setPrice_finish(0.0);
			
			
			
			// Runs once per trip because first_start is cleared here and set again only by the
			// resets.
			if(gv.isFirst_start() && gv.getMy_order_active() == null)
			{
				gv.setFirst_start(false);
				getPrice_start();
				
				int i = 0;
				while(gv.getURL_left_order()[i] != null && i < gv.getURL_left_order().length - 1) //смотрим пустое значение в списке для записи
		                {
		                i++;
		                }
		                gv.getURL_left_order()[i] = "&set_left_order=0";
		             
		                Global_vars.isLeftOrder = true;
		                		
		                Random rand = new Random();
		                gv.getURL_left_order_id()[i] = String.valueOf(rand.nextInt(999));
			}
			
			if(gv.getPlay_sound() == 1){
				gv.setPlay_sound(0);
				//===объект расположения файла===
				File f = new File(gv.getS_sound_path(), "start.mp3");
				//=== проверяем наличие файла===
				if(f.exists()){
					Uri path = Uri.fromFile(f);		
					if(mp != null && mp.isPlaying()){
						mp.stop();
					}
					if(mp != null){	mp.release();mp = null;}
					//=== загружаем файл===
					mp = MediaPlayer.create(this, path);
					//=== проигрываем музыку===
					mp.start();
				}
				else{System.out.println("File NO load");}

			}
		}
		else{
			gv.setTrackerState(Global_vars.Job.PAUSE);
			btn_start.setText(R.string.btn_start);
			btn_close.setText(R.string.btn_exit);
			
			getPrice_finish();
			// One-element array so the bonus set inside the try can be read from the completion
			// listener below.
			final double bonus_has_client [] = {0};

			mCalcTracker.getCalculation(gv);

			try {
				// Column 25 of the order holds the client's bonus; a missing, bad or non-positive
				// value leaves 0.
				if (gv.getMy_order_active() != null &&
						gv.getMy_order_active().length > 25 &&
						Double.parseDouble(gv.getMy_order_active()[25]) > 0)
					bonus_has_client[0] = Double.parseDouble(gv.getMy_order_active()[25]);
			} catch (Exception ignored) {}

			// The accept step and its full reset happen only when btn_pause is "f"; otherwise the
			// trip stays paused with its counters kept.
			if (gv.getBtn_pause().equals("f")) {
				mPriceAccept = new PriceAccept(this, gv.isPriceManually() && gv.isTrackerActive(), new PriceAccept.OnPriceListener() {
					@Override
					public void onComplete() {
						if(gv.isTrackerActive()){send_data();}
						if(gv.isPriceManually()){gv.setSumm_finish(0.0);}
						gv.setDistance(0.0);
						gv.setData_clear(5);

						gv.setSumm_dist(0.0);
						gv.setSumm_correct(0.0);
						gv.setSumm_dist_min(0.0);
						gv.setSumm_area_add(0.0);
						gv.setSumm_tarif_add(0.0);

						gv.setId_tarif_add("");
						gv.setTarif_add_changed_by_driver(false);

						if(gv.getTarif_add() != null) for(int i = 0;i < gv.getTarif_add().length;i++){gv.getTarif_add()[i] = false;}
						gv.setArea_in(null);
						gv.setTime_wait(0);
						gv.setTime_order_wait(0);
						gv.setTime_client_wait(0);
						gv.setTime_wait_to_wait(0);
						gv.setPlay_sound(1);
						gv.setTime_waiting(false);
						gv.setTracker_on(false);
						gv.setFirst_start(true);
					}

					@Override
					public void onNewPrice(double newPrice) {
						gv.setSumm_finish(newPrice);
					}
				}, 902);
			}

			// With manual pricing nothing is played; otherwise stop.mp3 plays and its completion
			// speaks the sum, or the sum is spoken at once when the file is missing.
			if(!gv.isPriceManually()){ //проигрываем звук
				//===объект расположения файла===
				File f = new File(gv.getS_sound_path(), "stop.mp3");
				//=== проверяем наличие файла===
				if(f.exists()){
					Uri path = Uri.fromFile(f);		
					if(mp != null && mp.isPlaying()){
						mp.stop();
					}
					if(mp != null){	mp.release();mp = null;}
					//=== загружаем файл===
					mp = MediaPlayer.create(this, path);
	
					//=== проигрываем музыку===
					if(mp != null){
						mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	                        
	                        @Override
	                        public void onCompletion(MediaPlayer mp) {
								  // A client with bonuses hears the sum after bonuses; both are
								  // rounded to whole units, so 149.6 is spoken as 150.
								  if(bonus_has_client[0] > 0){get_sounds_name(String.valueOf((int)(Math.round(gv.getSumm_finish_with_bonuses()))));}
								  else{get_sounds_name(String.valueOf((int)(Math.round(gv.getSumm_finish()))));}
	                        }
	                    });
					mp.start();}
				}
				else{
					System.out.println("File NO load");
					  if(bonus_has_client[0] > 0){get_sounds_name(String.valueOf((int)(Math.round(gv.getSumm_finish_with_bonuses()))));}
					  else{get_sounds_name(String.valueOf((int)(Math.round(gv.getSumm_finish()))));}
				}
			}
		}
	}
	

	/**
	 * Sets the start price from column 4 of the zone row for the chosen tariff when the car is
	 * inside that zone; rows with 4 or fewer columns are skipped.
	 */
	private void getPrice_start(){

		if(gv.getArea_border() != null){
			Log.i("TA","getArea_border - ok");
	    	for(int i = 0;i < gv.getArea_border().length;i++){
	    		
	    		int[]poly_x = new int[(gv.getArea_border()[i].length - 1) / 2];
	    		int[]poly_y = new int[(gv.getArea_border()[i].length - 1) / 2];
	    		
	    		for(int j = 1;j < gv.getArea_border()[i].length;j++){
	    			if(j%2 == 0){
	    				poly_x[j/2 -1] = (int)(Double.parseDouble(gv.getArea_border()[i][j-1]) * 100000);
	    				poly_y[j/2 -1] = (int)(Double.parseDouble(gv.getArea_border()[i][j]) * 100000);
	    				Log.i("TA","getArea_border - XY"+poly_x[j/2 -1] + "|"+poly_y[j/2 -1]);
	    			}
	    		}
	    		
	    		if(TrackerAction.isInsidePolygon(poly_x, poly_y, (int)(gv.getLongitude() * 100000),(int)(gv.getLatitude() * 100000))){
	    			Log.i("TA","getArea_border - ok2");
                    if(gv.getTarif_area() != null){
	    				for(int j = 0;j < gv.getTarif_area().length;j++){
	    					if(gv.getTarif_area()[j][1].equals(gv.getArea_border()[i][0]) &&
	    							gv.getTarif_area()[j][0].equals(String.valueOf((gv.getTarif_select()+1))) &&
									gv.getTarif_area()[j].length > 4
			    		){
	    						gv.setPrice_start(Double.parseDouble(gv.getTarif_area()[j][4]));
	    					}
	    				}
	    			}
                    else{
                        gv.setTarif_area(null);
                    }
	    		}
	    	}
		}
	}

	
	/**
	 * Same zone test as getPrice_start, but takes the finish price from column 5 and skips rows
	 * with 5 or fewer columns.
	 */
	private void getPrice_finish(){

		if(gv.getArea_border() != null){
	    	for(int i = 0;i < gv.getArea_border().length;i++){
	    		
	    		int[]poly_x = new int[(gv.getArea_border()[i].length - 1) / 2];
	    		int[]poly_y = new int[(gv.getArea_border()[i].length - 1) / 2];
	    		
	    		for(int j = 1;j < gv.getArea_border()[i].length;j++){
	    			if(j%2 == 0){
	    				poly_x[j/2 -1] = (int)(Double.parseDouble(gv.getArea_border()[i][j-1]) * 100000);
	    				poly_y[j/2 -1] = (int)(Double.parseDouble(gv.getArea_border()[i][j]) * 100000);
	    			}
	    		}
	    		
	    		if(TrackerAction.isInsidePolygon(poly_x, poly_y, (int)(gv.getLongitude() * 100000),(int)(gv.getLatitude() * 100000))){
	    			if(gv.getTarif_area() != null){
	    				for(int j = 0;j < gv.getTarif_area().length;j++){
	    					if(gv.getTarif_area()[j][1].equals(gv.getArea_border()[i][0]) &&
	    							gv.getTarif_area()[j][0].equals(String.valueOf(gv.getTarif_select()+1)) &&
									gv.getTarif_area()[j].length > 5
			    		){
	    						gv.setPrice_finish(Double.parseDouble(gv.getTarif_area()[j][5]));
	    					}
	    				}
	    			}
                    else{
                        gv.setTarif_area(null);
                    }
	    		}
	    	}
		}
	}

	
	/**
	 * Joins clip names with "|", the separator play_summ splits on; in get_sounds_name the list
	 * always starts with "price".
	 */
	private String add_sound_to_sounds(String sounds, String sound){
		if(sounds != ""){
			sounds = sounds + "|" + sound;
		}
		else{
			sounds = sound;
		}
		return sounds;
	}
	/**
	 * Turns a whole-number price into clip names, reading digits left to right and choosing by how
	 * many digits remain. Example with unit "грн" and "215": "200", then "15", then the last 5 is
	 * dropped because the tens digit was 1, giving "price|200|15|grn_ch". Voice setting "0" turns
	 * this off.
	 */
	private void get_sounds_name(String price_str){
		
		if(gv.getS_voice_lang().equals("0")){
			return;
		}

		String sound = "price";
		int price_len = price_str.length();
		String price_str_tmp = price_str;
		String prefix = "";
		String num = "";
		String num2 = "";
		String part;
		
		// Each pass reads the leading digit (num) and the leading two digits (num2), then drops
		// one digit at the end of the loop.
		for(int i = 0;i < price_len;i++){
			num = price_str_tmp.substring(0, 1);
			if(price_str_tmp.length() > 1){
				num2 = price_str_tmp.substring(0, 2);
			}
			else{
				num2 = num;
			}
		
			switch(price_str_tmp.length()){
				case 9: //сотни милионов
					if(!num.equals("0")){
						sound = add_sound_to_sounds(sound, num+"00");
					}
					prefix = num;
					break;
				case 8: //десятки милионов
					// A tens digit of 1 speaks a whole teen from num2; a tens digit of 0 adds
					// nothing; other digits speak the round ten, as in 4 giving "40".
					if(num.equals("0") || num.equals("1")){
						if(num2.equals("10")){sound = add_sound_to_sounds(sound, "10");}
						else if(num2.equals("11")){sound = add_sound_to_sounds(sound, "11");}
						else if(num2.equals("12")){sound = add_sound_to_sounds(sound, "12");}
						else if(num2.equals("13")){sound = add_sound_to_sounds(sound, "13");}
						else if(num2.equals("14")){sound = add_sound_to_sounds(sound, "14");}
						else if(num2.equals("15")){sound = add_sound_to_sounds(sound, "15");}
						else if(num2.equals("16")){sound = add_sound_to_sounds(sound, "16");}
						else if(num2.equals("17")){sound = add_sound_to_sounds(sound, "17");}
						else if(num2.equals("18")){sound = add_sound_to_sounds(sound, "18");}
						else if(num2.equals("19")){sound = add_sound_to_sounds(sound, "19");}
					}
					else{
						sound = add_sound_to_sounds(sound, num+"0");
					}
					prefix = num;
					break;
				case 7: //милионы
					// Millions get a word form from their digit, and the digit itself is spoken
					// before it unless it is 0; after a teen in the tens of millions only the
					// plain form is used.
					if(num.equals("0")){part = "mln_v";}
					else if(num.equals("1")){part = "mln";}
					else if(num.equals("2")){part = "mln_a";}
					else if(num.equals("3")){part = "mln_a";}
					else if(num.equals("4")){part = "mln_a";}
					else{part = "mln_v";}
					
					if(!num.equals("0")){
						part = num + "|" + part;
					}
					if(prefix.equals("1")){part = "mln_v";}
					
					sound = add_sound_to_sounds(sound, part);
					prefix = part;
					break;
				case 6: //сотни тысяч
					if(!num.equals("0")){
						sound = add_sound_to_sounds(sound, num + "00");
					}
					prefix = num;
					break;
				case 5: //десятки тысяч
					if(num.equals("0") || num.equals("1")){
						if(num2.equals("10")){sound = add_sound_to_sounds(sound, "10");}
						else if(num2.equals("11")){sound = add_sound_to_sounds(sound, "11");}
						else if(num2.equals("12")){sound = add_sound_to_sounds(sound, "12");}
						else if(num2.equals("13")){sound = add_sound_to_sounds(sound, "13");}
						else if(num2.equals("14")){sound = add_sound_to_sounds(sound, "14");}
						else if(num2.equals("15")){sound = add_sound_to_sounds(sound, "15");}
						else if(num2.equals("16")){sound = add_sound_to_sounds(sound, "16");}
						else if(num2.equals("17")){sound = add_sound_to_sounds(sound, "17");}
						else if(num2.equals("18")){sound = add_sound_to_sounds(sound, "18");}
						else if(num2.equals("19")){sound = add_sound_to_sounds(sound, "19");}
					}
					else{
						sound = add_sound_to_sounds(sound, num+"0");
					}
					prefix = num;
					break;
				case 4: //тысячи
					// Thousands work like millions, but 1 and 2 are spoken as "1_a" and "2_e"
					// forms before their word.
					if(num.equals("1")){part = "tus_a";num = num + "_a";}
					else if(num.equals("2")){part = "tus_i";num = num + "_e";}
					else if(num.equals("3")){part = "tus_i";}
					else if(num.equals("4")){part = "tus_i";}
					else{part = "tus_ch";}
					
					if(!num.equals("0")){
						part = num + "|" + part;
					}
					if(prefix.equals("1")){part = "tus_ch";}
					
					sound = add_sound_to_sounds(sound, part);
					prefix = part;
					break;
				case 3: //сотни
					if(!num.equals("0")){
						sound = add_sound_to_sounds(sound, num + "00");
					}
					prefix = num;
					break;
				case 2: //десятки

					if(num.equals("0") || num.equals("1")){
						if(num2.equals("10")){sound = add_sound_to_sounds(sound, "10");}
						else if(num2.equals("11")){sound = add_sound_to_sounds(sound, "11");}
						else if(num2.equals("12")){sound = add_sound_to_sounds(sound, "12");}
						else if(num2.equals("13")){sound = add_sound_to_sounds(sound, "13");}
						else if(num2.equals("14")){sound = add_sound_to_sounds(sound, "14");}
						else if(num2.equals("15")){sound = add_sound_to_sounds(sound, "15");}
						else if(num2.equals("16")){sound = add_sound_to_sounds(sound, "16");}
						else if(num2.equals("17")){sound = add_sound_to_sounds(sound, "17");}
						else if(num2.equals("18")){sound = add_sound_to_sounds(sound, "18");}
						else if(num2.equals("19")){sound = add_sound_to_sounds(sound, "19");}
					}
					else{
						sound = add_sound_to_sounds(sound, num+"0");
					}

					prefix = num;
					break;
				case 1: //еденицы
					String unit;
					// Any unit text not listed here is spoken as rubles.
					if(gv.getS_unit().equals("грн") || gv.getS_unit().equals("грн.")){unit = "grn";}
					else if(gv.getS_unit().equals("р") || gv.getS_unit().equals("р.") || gv.getS_unit().equals("руб") || gv.getS_unit().equals("руб.")){unit = "rub";}
					else if(gv.getS_unit().equals("тг") || gv.getS_unit().equals("тг.")){unit = "tg";}
					else if(gv.getS_unit().equals("egp") || gv.getS_unit().equals("egp.")){unit = "egp";}
					else if(gv.getS_unit().equals("eur") || gv.getS_unit().equals("eur.")){unit = "eur";}
					else if(gv.getS_unit().equals("dram") || gv.getS_unit().equals("драм") || gv.getS_unit().equals("драм.")){unit = "dram";}
					else if(gv.getS_unit().equals("Сом") || gv.getS_unit().equals("сом") || gv.getS_unit().equals("сом.") || gv.getS_unit().equals("Сом.")){unit = "som";}
					else{unit = "rub";}
					
					// Rubles use word forms only, so the digit name stays plain; other units
					// change the spoken digit for 1 and 2 as with thousands. Example "42" in
					// rubles gives "40" then "2|rub_i".
					if(unit.equals("rub")){
						if(num.equals("1")){part = "rub_a";}
						else if(num.equals("2")){part = "rub_i";}
						else if(num.equals("3")){part = "rub_i";}
						else if(num.equals("4")){part = "rub_i";}
						else{part = "rub_ch";}
					}
					else{
						if(num.equals("1")){part = unit + "_a";num = num + "_a";}
						else if(num.equals("2")){part = unit + "_i";num = num + "_e";}
						else if(num.equals("3")){part = unit + "_i";}
						else if(num.equals("4")){part = unit + "_i";}
						else{part = unit + "_ch";}
					}
					
					if(!num.equals("0")){
						part = num + "|" + part;
					}
					// After a teen only the plural unit word is added, with no units digit, as the
					// teen already contained it.
					if(prefix.equals("1")){part = unit + "_ch";}
					
					sound = add_sound_to_sounds(sound, part);
					prefix = part;
					break;
				// Numbers longer than nine digits add nothing for their extra leading digits.
				default:
					prefix = num;
					break;
				
			}
			price_str_tmp = price_str_tmp.substring(1, price_str_tmp.length());
		}

		play_summ(sound);
	}
	
	/**
	 * Plays a "|"-separated clip list one after another: the first name is looked up as a raw
	 * resource "<lang>_<name>", and when it finishes the method calls itself with the rest. A
	 * missing resource or failed player skips to the next name. Example: "price|40|2|rub_i" with
	 * voice setting "1" starts with ru_price.
	 */
	public void play_summ(String sounds){
		
		if(gv.getS_voice_lang().equals("0")){
			return;
		}

		String lang = "";
		// Voice settings 1 to 5 pick the resource prefix; any other value leaves the prefix empty.
		if(gv.getS_voice_lang().equals("1")){lang = "ru";}
		else if(gv.getS_voice_lang().equals("2")){lang = "uk";}
		else if(gv.getS_voice_lang().equals("3")){lang = "en";}
		else if(gv.getS_voice_lang().equals("4")){lang = "sk";}
		else if(gv.getS_voice_lang().equals("5")){lang = "am";}
		
		final String get_sounds = sounds;
		int res_id = 0;
		
		String sound;
		if(sounds.indexOf("|") > 0){
			sound = sounds.substring(0, sounds.indexOf("|"));
		}
		else{
			sound = sounds;
		}
		
		res_id = getResources().getIdentifier(lang+"_"+sound, "raw", getPackageName());
		if(res_id != 0){
			if(mp != null && mp.isPlaying()){
				mp.stop();
				mp.reset();
			}
			if(mp != null){	mp.release();mp = null;}
			//=== загружаем файл===
			mp = MediaPlayer.create(this, res_id);

			//=== проигрываем музыку===
			if(mp != null){
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	                
	                @Override
	                public void onCompletion(MediaPlayer mp) {
	                    if(get_sounds.indexOf("|") > 0){
	                    	play_summ(get_sounds.substring(get_sounds.indexOf("|") + 1, get_sounds.length()));
	                    }
	                }
	            });
				mp.start();
			}
			else if(get_sounds.indexOf("|") > 0){
            	play_summ(get_sounds.substring(get_sounds.indexOf("|") + 1, get_sounds.length()));
            }
		}
		else if(get_sounds.indexOf("|") > 0){
        	play_summ(get_sounds.substring(get_sounds.indexOf("|") + 1, get_sounds.length()));
        }
	}
	
	/**
	 * Opens the add-on tariff screen only when an add-on list is loaded.
	 */
	public void onSummClick()
	{
		if(gv.getTarif_add_list() != null){
	        startActivity(new Intent(this, TrackerTariffAddActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		}
	}
	
	/**
	 * Rewrites the whole file for the take-order or left-order queue from memory: each entry is
	 * "request|id|", entries joined by CRLF, stopping at the first empty slot. A name matching
	 * neither list writes nothing.
	 */
	public void writeOrderListToFile(String fname){
    	//запись в файл
    	FileOutputStream outputStream;
    	try {
    		if(fname.equals(gv.getF_take_order())){
    			outputStream = openFileOutput(gv.getF_take_order(), Context.MODE_PRIVATE);
	    	  	String data = "";
	    	  	for(int i = 0;i < gv.getURL_take_order_list().length;i++){
	    	  		if(gv.getURL_take_order_list()[i] != null){
	    	  			if(data == ""){
	    	  				data = gv.getURL_take_order_list()[i]+"|"+gv.getURL_take_order_id_list()[i] + "|";
	    	  			}
	    	  			else{
	    	  				data = data + "\r\n" +gv.getURL_take_order_list()[i]+"|"+gv.getURL_take_order_id_list()[i] + "|";
	    	  			}
	    	  		}
	    	  		else{
	    	  			break;
	    	  		}
	    	  	}
	    	  	outputStream.write(data.getBytes());
	    	  	outputStream.close();
    		}
    		else if(fname.equals(gv.getF_left_order())){
    			outputStream = openFileOutput(gv.getF_left_order(), Context.MODE_PRIVATE); 
	    	  	String data = "";
	    	  	for(int i = 0;i < gv.getURL_left_order().length;i++){
	    	  		if(gv.getURL_left_order()[i] != null){
	    	  			if(data == ""){
	    	  				data = gv.getURL_left_order()[i]+"|"+gv.getURL_left_order_id()[i] + "|";
	    	  			}
	    	  			else{
	    	  				data = data + "\r\n" +gv.getURL_left_order()[i]+"|"+gv.getURL_left_order_id()[i] + "|";
	    	  			}
	    	  		}
	    	  		else{
	    	  			break;
	    	  		}
	    	  	}
	    	  	outputStream.write(data.getBytes());
	    	  	outputStream.close();
    		}
    	} catch (final FileNotFoundException e) {
		} catch (final IOException e) {
			e.printStackTrace();
		}
    }

	/**
	 * The running tick thread ends after its current sleep, once it sees active cleared or timer
	 * changed.
	 */
	@Override
	public void onStop(){	
		active = false;
		timer = null;
		super.onStop();
	}
	
	
	@Override
	protected void onDestroy(){
		// active is cleared so any tick thread still running stops after its current sleep.
		mDestroyed = true;
		active = false;	
		super.onDestroy();
	}


	@Override
	public void onBackPressed() {
		// Back is ignored while the tracker runs or a trip is active, so a trip cannot be left
		// this way.
		if (!gv.isTracker_on() && !gv.isTrackerActive()) super.onBackPressed();
	}


	/**
	 * Shows a sector choice dialog, unless setSectors returns false. Passing false makes the
	 * dialog dismissable and adds Cancel; passing true leaves only OK. OK stores a set_car_line
	 * request with the chosen sector and job time in gv.
	 */
	private void getNotifySwitchSector(final Activity activity, boolean cancelable) {
		final SwitchSector sectorView = new SwitchSector(activity);

		if (!sectorView.setSectors(gv.getSectors_list())) return;

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(R.string.title_destination_sector)
				.setCancelable(!cancelable)
				.setView(sectorView);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				gv.setURL_set_car_line("&set_car_line=1&id_area=" + sectorView.getSelectedSector().getId()
						+ "&job_time=" + sectorView.getSelectedTime());
				getIntent().removeExtra(BUNDLE_SWITCH_SECTOR);
			}
		});

		if (!cancelable) {
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getIntent().removeExtra(BUNDLE_SWITCH_SECTOR);
				}
			});
		}

		builder.create().show();
	}

	/**
	 * Shows a non-dismissable-by-touch progress dialog while ObserverPaymentRequest watches the
	 * order; a change or the final callback hides it, and an unpaid result opens PaymentDialog
	 * with currency, sum, link and SMS availability.
	 */
	public void getPaymentWaiting(String order_id, String price) {
		final ProgressDialog progress_dialog = new ProgressDialog(TrackerActivity.this);
		progress_dialog.setCanceledOnTouchOutside(false);
		progress_dialog.setMessage(getString(R.string.pay_waiting));
		new ObserverPaymentRequest(this, gv, order_id, new ObserverPaymentRequest.OnObservedChanges() {
			@Override
			public void onStart(Context context) {
				progress_dialog.show();
			}

			@Override
			public void onChanges(Context context, ObserverPaymentRequest.UnpaidModel unpaidModel) {
				if (!mDestroyed && progress_dialog != null && progress_dialog.isShowing()) progress_dialog.dismiss();
				if (unpaidModel != null) {
					Intent intent = new Intent(context, PaymentDialog.class)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
							.putExtra("ORDER_CURRENCY", unpaidModel.getCurrency())
							.putExtra("ORDER_SUM", unpaidModel.getValue())
							.putExtra("ORDER_URL", unpaidModel.getUrl())
							.putExtra("SMS_BUTTON_IS_AVAILABLE", unpaidModel.isSMSAvailable());
					startActivity(intent);
				}
			}

			@Override
			public void onFinal() {
				Log.e("LOGIN:", "Taracker Activity data send and order payment");
				if (!mDestroyed && progress_dialog != null && progress_dialog.isShowing()) progress_dialog.dismiss();
			}
		});
	}

	/**
	 * PriceAccept request codes
	 * 901 - reset tracker state
	 * 902 - finish trip and reset tracker state
	 **/
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result goes to the current PriceAccept and then to every attached fragment that is
		// not being removed, whatever the request code.
		super.onActivityResult(requestCode, resultCode, data);

		if (mPriceAccept != null) mPriceAccept.onResult(requestCode, resultCode, data);

		FragmentManager fm = getSupportFragmentManager();
		if (fm != null) {
			List<Fragment> list = fm.getFragments();
			if (list != null && list.size() != 0) {
				for (Fragment f : list) {
					if (f != null && !f.isDetached() && !f.isRemoving()) f.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
	}

	/**
	 * Builds pages from TrackerPageFragment.newInstance by position and reads PAGE_COUNT at call
	 * time, which is why a new adapter is set whenever PAGE_COUNT changes.
	 */
	private class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
		    return TrackerPageFragment.newInstance(position);
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}

	}

}
