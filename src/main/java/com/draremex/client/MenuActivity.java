/*
 * Runs the driver's main menu screen. At creation it reads the setup, tariff, zone-border, queue
 * and sound files and several SharedPreferences groups into the application-wide Global_vars
 * object, restores an unfinished trip or client wait, and starts ServiceAction. While the screen
 * is started, a background thread wakes once a second and posts to a Handler; on the main thread
 * that Handler refreshes the sector and rating labels, opens assigned-order and new-order screens,
 * restarts the service when its time stamp is stale, and updates the pause button. Server settings
 * come from a pipe-separated file, are accepted only when each key matches a value derived from
 * its address, and are written back in the same field order. Text shared with ACTION_SEND and type
 * text/multidriver replaces those settings, either at once or, for a different login, after a task
 * waits for both request queues to empty.
 */
package com.draremex.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.draremex.data.Global_vars;
import com.draremex.http.GetHTTPAppUpdates2;
import com.draremex.other.Calc;
import com.draremex.other.CheckBuffer2;
import com.draremex.other.InlinePermissions;
import com.draremex.other.MockLocationUtils;
import com.draremex.other.ObserverPaymentRequest;
import com.draremex.other.TrackerAction;
import com.draremex.other.dialogs.Dialog_order_accept;
import com.draremex.other.dialogs.Dialog_order_accept_adv;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Menu screen that also serves as the shared entry point other code reaches through the static
 * context and activity fields, which always point at the most recently created instance (context
 * is also reset in onNewIntent).
 */
public class MenuActivity extends Activity implements LocationListener{
	/**
	 * Static run flag for the once-a-second refresh thread. onStart sets it true and onStop sets
	 * it false; because it is static, a second menu instance starting can set it back to true,
	 * which is why the thread also checks its own identity.
	 */
	public static volatile boolean active = true;
	/**
	 * Main-thread handler fed by the timer thread; each empty message runs check_my_order,
	 * check_service and button_work_status in that order, so every refresh happens on the UI
	 * thread even though the tick comes from a background thread.
	 */
	public Handler handler;
	/**
	 * The application object cast to Global_vars in onCreate; nearly all state this screen reads
	 * or writes (settings, trip totals, request queues, flags) lives there and is shared with the
	 * other screens and the service.
	 */
	Global_vars gv;
	private LocationManager myManager;
	/**
	 * Static reference used as the parent for dialogs in readFromMultiDriver, loadOrderWaitData
	 * and btn_close_Click, so those dialogs attach to whichever menu instance set it last.
	 */
	public static Context context;
	/**
	 * Id of the managed dialog currently being answered: 0 for SOS, 1 for pause. onPrepareDialog
	 * sets it just before a dialog is shown, and dialogClickListener reads it to decide which
	 * request string to set.
	 */
	int dialog_type = 0;
	/**
	 * Set only in onDestroy; the progress-dialog callbacks check it so they do not dismiss a
	 * dialog whose window belonged to an activity that is already destroyed.
	 */
	private boolean mDestroyed = false;
	public static Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_layout);
		// All later steps in onCreate read or fill this object, so it must be assigned before
		// setStyle and the loaders run.
		gv = ((Global_vars) this.getApplicationContext());
 		context = this;
 		activity = this;

		try {
			// The version name is parsed as a double, so a name such as "2.5" is stored as 2.5.
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(),  0);
			if (pInfo != null) gv.setVersionOfApp(Double.parseDouble(pInfo.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Applies the light or dark look before any button state is adjusted.
		setStyle();

		btn_pause = (Button) findViewById(R.id.btn_pause);

		// A "f" value disables pause from the start; button_work_status and check_my_order
		// re-apply the same rule on each refresh.
		if (this.gv.getBtn_cofee().equals("f")) {
			btn_pause.setEnabled(false);
		}
		// With exit not allowed, the close button is relabelled, and btn_close_Click then only
		// finishes this screen instead of shutting the app down.
		if (this.gv.getBtn_exit().equals("f")) {
			Button btn_close = (Button) findViewById(R.id.btn_close);
			btn_close.setText(getResources().getText(R.string.btn_cut_down));
		}

		// These four loaders copy saved preferences into Global_vars before the refresh handler
		// exists, so the first tick already sees the radius, map, assign-dialog and toast
		// settings.
		loadFilterSetup();
		loadMapSetup();
		loadAssignWindowUpSetup();
		loadShowToastsAboutNewOrdersSetup();

		// Runs the update check only for the logo_taxi values 0 and 1.
		if(Global_vars.logo_taxi==0 || Global_vars.logo_taxi==1) new GetHTTPAppUpdates2().execute();

		// Stamps the service time now; check_service restarts the service once this stamp is more
		// than 10000 ms old, so without this the first tick could restart it at once.
		gv.setTime_service(System.currentTimeMillis());
		handler = new Handler() {
			public void handleMessage(Message msg) {
				check_my_order();
				check_service();
				button_work_status();
			};
		};

		// Detects a launch by another app sharing text of type text/multidriver. This must run
		// before open_file, because open_file reads fromMultiDriver to decide whether a missing or
		// invalid setup opens SetupActivity.
		final Intent intent = getIntent();
		boolean IS_APP_START_FROM_MULTY;
		try {
			final String action = intent.getAction();
			final String type = intent.getType();
			IS_APP_START_FROM_MULTY = Intent.ACTION_SEND.equals(action)
					&& type != null
					&& "text/multidriver".equals(type);
			if (IS_APP_START_FROM_MULTY)
				fromMultiDriver = true;
		} catch (Exception e) {
		}

		// чтение всего что считали в файлы в открытие приложения
		try {
			// Connection settings are read first; the tariff, zone and queue files that follow are
			// independent, and each one keeps the old Global_vars value when its file does not
			// exist.
			open_file();
			// Считываем файл с дополнительными тарифами
			this.open_tarif_km();
			this.open_tarif_time();
			// Считываем файл стоимости тарифа в зоне
			this.open_tarif_area();
			// Считываем файл границы зоны
			this.open_area_border();
			// Открываем файл очереди
			this.open_take_order();
			// Открываем файл очереди, оставил заказ
			this.open_left_order();
			// открываем список звуков, выбранных пользователем
			this.open_selected_sounds();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			// A saved client-wait state is restored only when no trip is being tracked, so a
			// running trip is not overridden by an older wait.
			if (!gv.isTracker_on())
				loadOrderWaitData();
		} catch (Exception e1) {
			e1.printStackTrace();
		}


		// Routes audio to the speaker and keeps the screen on while this window is shown.
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.setSpeakerphoneOn(true);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Marks the application as working; check_service restarts the service only while this is
		// 1, and closeApplication sets it back to 0.
		gv.setWork_application(1);

		try {
			// The request timer is stored in seconds as text and converted to milliseconds, so "7"
			// becomes 7000; a non-numeric value falls back to 5000.
			gv.setHttp_timer(Integer.parseInt(gv.getRequest_timer()) * 1000);
		} catch (NumberFormatException e) {
			gv.setHttp_timer(5000);
		}
		// Starts the service only when Global_vars reports that it is not already working.
		if (gv.getWork_service() == 0)
			startService(new Intent(this, ServiceAction.class));

		Button btn_sos = (Button) findViewById(R.id.btn_sos);
		// SOS needs a long press; showDialog(0) goes through onCreateDialog and onPrepareDialog,
		// which sets dialog_type to 0 before the answer is handled.
		btn_sos.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				showDialog(0);
				return true;
			}
		});

		// A launch from a notification reopens the screen recorded by writeLastActivity, which is
		// skipped when that screen is the menu itself.
		if(getIntent().getBooleanExtra("fromNotification", false)){
			startLastActivity();
		}
		// the menu is exported: it goes only to the screen that the app recorded as last visited
		if(getIntent().getStringExtra("goToActivity") != null && getIntent().getStringExtra("goToActivity").equals(getSharedPreferences("sharedPrefsName", MODE_PRIVATE).getString("lastActivity", null))){
			try {
				// The class is resolved by name; an unknown name is ignored and nothing is opened,
				// and the menu class is skipped so it does not start itself again.
				Class<?> activity = Class.forName(getIntent().getStringExtra("goToActivity"));
				if(activity != MenuActivity.class){
					Intent acIntent = new Intent(this, activity);
					startActivity(acIntent);
				}
			} catch (ClassNotFoundException e) {
			}
		}
		try{
			// loadTaxomParam restores Tracker_on before readFromMultiDriver checks it, so shared
			// settings are refused while a restored trip is still running.
			loadTaxomParam();

			if(fromMultiDriver){
				String text = intent.getStringExtra(Intent.EXTRA_TEXT);
				// The extra is removed from the intent before it is applied, so a later read of
				// the same intent does not apply the shared settings a second time.
				intent.removeExtra(Intent.EXTRA_TEXT);
				readFromMultiDriver(text);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Picks the theme from getStyle_light: 1 gives a white background with black icons, and any
	 * other value gives a black background with white icons. btn_light_Click calls this again
	 * after flipping the value.
	 */
	private void setStyle() {
		LinearLayout l_layout = (LinearLayout) findViewById(R.id.LinearLayout_menu);

		ImageView ic_orders = (ImageView) findViewById(R.id.ic_orders);
		ImageView ic_tracker = (ImageView) findViewById(R.id.ic_tracker);
		ImageView ic_sectors = (ImageView) findViewById(R.id.ic_sectors);
		ImageView ic_map = (ImageView) findViewById(R.id.ic_map);
		ImageView ic_account = (ImageView) findViewById(R.id.ic_account);
		ImageView ic_msg = (ImageView) findViewById(R.id.ic_msg);
		ImageView ic_pause = (ImageView) findViewById(R.id.ic_pause);
		ImageView ic_rating = (ImageView) findViewById(R.id.ic_rating);
		ImageView ic_sos = (ImageView) findViewById(R.id.ic_sos);
		ImageView ic_light = (ImageView) findViewById(R.id.ic_light);
		ImageView ic_setup = (ImageView) findViewById(R.id.ic_setup);
		ImageView ic_close = (ImageView) findViewById(R.id.ic_close);

		if (gv.getStyle_light() == 1) {
			l_layout.setBackgroundResource(R.drawable.background_white);

			ic_orders.setColorFilter(Color.BLACK);
			ic_tracker.setColorFilter(Color.BLACK);
			ic_sectors.setColorFilter(Color.BLACK);
			ic_map.setColorFilter(Color.BLACK);
			ic_account.setColorFilter(Color.BLACK);
			ic_msg.setColorFilter(Color.BLACK);
			ic_pause.setColorFilter(Color.BLACK);
			ic_rating.setColorFilter(Color.BLACK);
			ic_sos.setColorFilter(Color.BLACK);
			ic_light.setColorFilter(Color.BLACK);
			ic_setup.setColorFilter(Color.BLACK);
			ic_close.setColorFilter(Color.BLACK);
		} else {
			l_layout.setBackgroundResource(R.drawable.background_black);

			ic_orders.setColorFilter(Color.WHITE);
			ic_tracker.setColorFilter(Color.WHITE);
			ic_sectors.setColorFilter(Color.WHITE);
			ic_map.setColorFilter(Color.WHITE);
			ic_account.setColorFilter(Color.WHITE);
			ic_msg.setColorFilter(Color.WHITE);
			ic_pause.setColorFilter(Color.WHITE);
			ic_rating.setColorFilter(Color.WHITE);
			ic_sos.setColorFilter(Color.WHITE);
			ic_light.setColorFilter(Color.WHITE);
			ic_setup.setColorFilter(Color.WHITE);
			ic_close.setColorFilter(Color.WHITE);
		}
	}

	public void loadTaxomParam() {

		// Restores an unfinished trip saved under "saveTaxom" into Global_vars.
		Log.i("denLog", "loadTaxom");
		SharedPreferences prefs = getSharedPreferences("saveTaxom",Context.MODE_PRIVATE);
		SharedPreferences.Editor editorOrder = prefs.edit();

		if(prefs != null)
		{
	        // если считали не пустоту, проверяем, заполнены ли данные и спрашиваем что делать
			if(gv.getMy_order_active()==null && prefs.getString("My_order_active", null) != null || prefs.getFloat("Summ_dist", 0) > gv.getSumm_dist() || prefs.getBoolean("IsLeftOrder", false))
			{


				String loadData = prefs.getString("My_order_active", null);
				String loadData2 = prefs.getString("Area_in", null);
				if(loadData != null)
				{
					// Splitting with limit -1 keeps trailing empty fields, so "5|a||" gives four
					// elements and fixed field positions stay valid for later index reads such as
					// field 9 in orderClosing.
					gv.setMy_order_active(loadData.split("\\|", -1));
				}
				else
				{
					gv.setMy_order_active(null);
					// Log error 5 and data_clear 9 mark a restore without an order string;
					// orderClosing sends both values in the request it builds when no order is
					// active, and resets data_clear to 1.
					gv.setLog_error(5);
				}
				gv.setDistance(prefs.getFloat("Distance", 0));
				gv.setData_clear(9);
				gv.setSumm_dist(prefs.getFloat("Summ_dist", 0));
				gv.setSumm_dist_min(prefs.getFloat("Summ_dist_min", 0));
				gv.setPrice_start(prefs.getFloat("Price_start", 0));

				if(loadData2 != null)
				{
					// The saved zone list is comma-separated, unlike the pipe-separated order
					// string.
					gv.setArea_in(loadData2.split(","));
				}

				gv.setSumm_area_add(prefs.getFloat("Summ_area_add", 0));
				gv.setPrice_finish(prefs.getFloat("Price_finish", 0));
				gv.setSumm_finish_with_bonuses(prefs.getFloat(
						"Summ_finish_with_bonuses", 0));
				gv.setSumm_bonus_fact(prefs.getFloat("Summ_bonus_fact", 0));
				gv.setTime_wait(prefs.getInt("Time_wait", 0));
				gv.setTime_wait_to_wait(prefs.getInt("Time_wait_to_wait", 0));
				gv.setTime_waiting(prefs.getBoolean("Time_waiting", false));
				// First_start defaults to true and Tracker_on to false, matching the values
				// orderClosing leaves after a trip ends.
				gv.setFirst_start(prefs.getBoolean("First_start", true));
				gv.setTracker_on(prefs.getBoolean("Tracker_on", false));
				gv.setTarif_select(prefs.getInt("Tarif_select", 0));
				gv.isLeftOrder = prefs.getBoolean("IsLeftOrder", false);

			}
		}
		editorOrder.remove("saveTaxom");
		editorOrder.clear();


	}

	/**
	 * Records the class name of the screen being shown in "sharedPrefsName" under "lastActivity";
	 * commit writes synchronously. onResume records the menu itself, and startLastActivity and the
	 * goToActivity check in onCreate read the value back.
	 */
	public static void writeLastActivity(Context context, Class lastActivity){

		SharedPreferences prefs = context.getSharedPreferences("sharedPrefsName", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("lastActivity", lastActivity.getName());
		editor.commit();
	}
	private void startLastActivity(){
		try{
			SharedPreferences prefs = getSharedPreferences("sharedPrefsName", MODE_PRIVATE);
			// With nothing recorded, the default is the menu's own class name, which the check
			// below skips, so no screen is started.
			Class<?> activity = Class.forName(prefs.getString("lastActivity", MenuActivity.class.getName()));
			if(activity != MenuActivity.class){
				Intent intent = new Intent(this, activity);
				startActivity(intent);
			}
		} catch (ClassNotFoundException e) {
		}
	}

	/**
	 * True when the current launch came from a text/multidriver share; open_file then does not
	 * open SetupActivity on a missing or invalid setup.
	 */
	private boolean fromMultiDriver;
	private void readFromMultiDriver(String sharedText){
		// Applies pipe-separated shared text: field 0 minutes to the client, 2 server address, 3
		// key, 4 login, 5 password, 6 second address, 7 second key, 8 "1" to open the order list.
		// Field 1 is only checked for presence. It is applied only when text exists and no trip is
		// tracked; otherwise a warning dialog appears.
		String[] tmparray = null;
		if(sharedText!=null && !gv.isTracker_on()){
			Log.i("denLog", gv.isTracker_on()+" <<<");
			tmparray = sharedText.split("\\|");
			if(tmparray.length>1){
				// Minutes become an absolute deadline: "15" gives now plus 15*60*1000 = 900000 ms.
				// A non-numeric field 0 throws NumberFormatException, which onCreate catches.
				gv.setTime_go_to_client(System.currentTimeMillis()+Integer.valueOf(tmparray[0])*60*1000);
			}
			if(tmparray.length>2) gv.setS_ip_address(tmparray[2]);
			if(tmparray.length>3) gv.setS_key(tmparray[3]);
			if(tmparray.length>4) gv.setS_login(tmparray[4]);
			if(tmparray.length>5) gv.setS_pass(tmparray[5]);
			if(tmparray.length>6) gv.setS_ip_address2(tmparray[6]);
			else gv.setS_ip_address2("");
			if(tmparray.length>7) gv.setS_key2(tmparray[7]);
			else gv.setS_key2("");

			// saveSettings re-validates every key and writes the setup file only when the primary
			// key passes; a rejected primary key leaves the file unchanged even though Global_vars
			// already holds the shared values.
			this.saveSettings();
			// Sets the setup request parameter string to "&log_in=2".
			gv.setURL_get_setup("&log_in=2");
			if(tmparray.length>8 && tmparray[8].equals("1")) {// если запущены и изначально были в поиске заказов - переходим в заказы
 				// REORDER_TO_FRONT brings an existing order screen forward instead of stacking
 				// another one, and the multi_driver extra tells that screen it was opened from a
 				// share.
 				Intent i_start_menu = new Intent(MenuActivity.this, OrderActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
 				i_start_menu.putExtra("multi_driver", true);
 				MenuActivity.this.startActivity(i_start_menu);
			}
		}
		else{
			// Shown when the text is null or a trip is tracked; it has only a "yes" button with no
			// action, so the settings stay as they were.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.t_attention)
			.setMessage(R.string.t_you_have_active_order)
			.setIcon(android.R.drawable.stat_notify_error)
			.setCancelable(false)
			.setPositiveButton(context.getResources().getString(R.string.btn_yes),null);
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return this new intent; open_file then reloads the settings
		// from file before the shared text is compared with the current login.
		setIntent(intent);

		try {
			open_file();
			Log.i("OPEN_FILE 2", "YES");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			boolean IS_APP_START_FROM_MULTY;
			final Intent intent1 = getIntent();
			final String action = intent1.getAction();
			final String type = intent1.getType();
			context = this;
			IS_APP_START_FROM_MULTY = Intent.ACTION_SEND.equals(action)
					&& type != null
					&& "text/multidriver".equals(type);
			if (IS_APP_START_FROM_MULTY) {
				String text = intent1.getStringExtra(Intent.EXTRA_TEXT);
				intent1.removeExtra(Intent.EXTRA_TEXT);
				if(text!=null){
					String[] tmparray = null;
					tmparray = text.split("\\|");

					// A different login in field 4 means a switch of accounts. With no trip
					// tracked, the task waits for the request queues to empty and then applies the
					// text; with a trip tracked, the driver is asked, and "yes" closes the trip
					// first, which adds one more entry for the task to wait on.
					if(tmparray.length>4 && !gv.getS_login().equals(tmparray[4])){//если одна из мулти вкладок
						if(!gv.isTracker_on()){ //если не в работе
							// ждём отправки очередей и переключаемся
							new OrderDataSendBeforeMultyLogin(text, context).execute();
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
					    	builder.setTitle(R.string.t_attention)
					    	.setMessage(R.string.t_you_have_active_order)
					    	.setIcon(android.R.drawable.stat_notify_error)
					    	.setCancelable(false)
					    	.setNegativeButton(context.getResources().getString(R.string.btn_no),
					    			null)
					    	.setPositiveButton(context.getResources().getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
					    		public void onClick(DialogInterface dialog, int id) {

			                        orderClosing();


				                        new OrderDataSendBeforeMultyLogin(text, context).execute();


					    		}
					    	});
					    	final AlertDialog alert = builder.create();
					    	alert.show();
						}
					}else if(tmparray.length>4 && gv.getS_login().equals(tmparray[4])){//тот же логин
						if(tmparray.length>8 && tmparray[8].equals("1")){// если запущены и изначально были в поиске заказов - переходим в заказы
			 				Intent i_start_menu = new Intent(this, OrderActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			 				i_start_menu.putExtra("multi_driver", true);
			 				startActivity(i_start_menu);
						}
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Ends the current trip and queues its final report. getPrice_finish runs first so the zone
	 * price at the current position is set before Calc works out the totals that go into the
	 * request. The trip totals are reset only after the request string has read them.
	 */
	protected void orderClosing() {
		getPrice_finish();
		int finish_tracker = 0;
		Calc my_calc = new Calc(null);
		gv.setTracker_on(false);

		if (gv.getMy_order_active() != null) {

			my_calc.getCalculation(gv);

			// Finds the first empty slot; if every earlier slot is filled, k stops at the last
			// index. For example, with slots 0 and 1 used it stops at 2, and with a 100-slot array
			// it never passes 99.
			int k = 0;
			while (gv.getURL_take_order_list()[k] != null
					&& k < gv.getURL_take_order_list().length - 1) {
				k++;
			}
			// take_order=6 carries the order id from field 0 with the measured distance, waiting
			// time, price, bonus, extra tariffs and encoded time zone; the string has no '|', so
			// writeOrderListToFile can use '|' as its separator.
			gv.getURL_take_order_list()[k] = "&take_order=6&id_order="
					+ gv.getMy_order_active()[0] + "&distance_fact="
					+ Double.toString(gv.getDistance()) + "&time_wait_fact="
					+ Integer.toString(gv.getTime_wait()) + "&price_fact="
					+ Double.toString(gv.getSumm_finish()) + "&bonus_summ_fact="
					+ gv.getSumm_bonus_fact() + "&add_price="
					+ gv.getId_tarif_add() + "&tzt=" + gv.getTZtimeEncode();
			Random generator = new Random();
			// Each queued request is paired with a random id from 0 to 998, stored at the same
			// index in the parallel id list and written next to it in the queue file.
			gv.getURL_take_order_id_list()[k] = String.valueOf(generator.nextInt(999));

			// When field 9 of the order is not "1", payment waiting starts and its onFinal
			// finishes TrackerActivity; when it is "1", finish_tracker is set so this method
			// finishes TrackerActivity itself.
			if(!gv.getMy_order_active()[9].equals("1")){
				getPaymentWaiting(gv.getMy_order_active()[0],
						Double.toString(gv.getSumm_finish()));
			} else {
				finish_tracker = 1;// костыль на быстрое закрытие нет оплаты
			}


			// The active order is dropped and log error 2 recorded before the queue file is
			// rewritten, so a restart restores the queue but not the order.
			gv.setMy_order_active(null);
			gv.setLog_error(2);
			writeOrderListToFile(gv.getF_take_order());

		}  else if (gv.isLeftOrder) {
			// A left order goes to its own queue and file with the "_l" parameters; the car type
			// is column 6 of the tariff row at index getTarif_select()+1.
			my_calc.getCalculation(gv);

			int k = 0;
			while (gv.getURL_left_order()[k] != null
					&& k < gv.getURL_left_order().length - 1) {
				k++;
			}
			gv.getURL_left_order()[k] = "&set_left_order=1&distance_fact_l="
					+ Double.toString(gv.getDistance()) + "&time_wait_fact_l="
					+ Integer.toString(gv.getTime_wait()) + "&price_fact_l="
					+ Double.toString(gv.getSumm_finish()) + "&car_type_l="
					+ gv.getTarif_list()[gv.getTarif_select() + 1][6]
					+ "&add_price=" + gv.getId_tarif_add();

			gv.isLeftOrder = false;
			Random generator = new Random();
			gv.getURL_left_order_id()[k] = String.valueOf(generator.nextInt(999));
			writeOrderListToFile(gv.getF_left_order());
			finish_tracker = 1;
		}
		else {
			// With neither an active order nor a left order, the totals are still reported with
			// id_order=0, and log_error and data_clear are added so the report shows how the trip
			// state was reached.
			my_calc.getCalculation(gv);


			int k = 0;
			while (gv.getURL_take_order_list()[k] != null
					&& k < gv.getURL_take_order_list().length - 1) {
				k++;
			}
			gv.getURL_take_order_list()[k] = "&take_order=6&id_order=0&n_log=2&log_error="+gv.getLog_error()+"&data_clear="+gv.getData_clear()+"&distance_fact="
					+ Double.toString(gv.getDistance()) + "&time_wait_fact="
					+ Integer.toString(gv.getTime_wait()) + "&price_fact="
					+ Double.toString(gv.getSumm_finish()) + "&bonus_summ_fact="
					+ gv.getSumm_bonus_fact() + "&add_price="
					+ gv.getId_tarif_add() + "&tzt=" + gv.getTZtimeEncode();
			Random generator = new Random();
			gv.getURL_take_order_id_list()[k] = String.valueOf(generator.nextInt(999));
			writeOrderListToFile(gv.getF_take_order());
			finish_tracker = 1;
		}

		// Zeroes every trip total, clears the extra-tariff flags and zone list, and sets
		// First_start back to true, so the next trip starts from an empty state.
		gv.setDistance(0);
		gv.setData_clear(1);
		gv.setSumm_dist(0);
		gv.setSumm_correct(0);
		gv.setSumm_dist_min(0);
		gv.setSumm_area_add(0);
		gv.setSumm_tarif_add(0);
		gv.setId_tarif_add("");
		gv.setTarif_add_changed_by_driver(false);

		gv.setPrice_start(0);
		gv.setPrice_finish(0);
		if (gv.getTarif_add() != null) {
			for (int i = 0; i < gv.getTarif_add().length; i++) {
				gv.getTarif_add()[i] = false;
			}
		}
		gv.setArea_in(null);
		gv.setTime_wait(0);
		gv.setTime_wait_to_wait(0);
		gv.setTime_waiting(false);
		gv.setFirst_start(true);


		// Only the left-order and no-order paths, and orders whose field 9 is "1", finish the
		// tracker here; the payment path leaves that to getPaymentWaiting.
		if (TrackerActivity.activity != null && finish_tracker!=0) {
			TrackerActivity.activity.finish();
		}

	}

	/**
	 * Восстановление значений глобальных переменных статуса заказа
	 */

	public void loadOrderWaitData() {
		// Restores a client-wait state from "OrderWaitData". When a saved order exists and
		// OrderWaitActive is true, a progress dialog shows for 5000 ms before OrderWaitActivity
		// opens; otherwise the order, wait times and selected id are cleared and log error 7 is
		// set.
		SharedPreferences OrderWaitData = getSharedPreferences(
				"OrderWaitData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editorOrderWaitData = OrderWaitData.edit();
		if (OrderWaitData != null) {
			if(OrderWaitData.getString("My_order_active", null) != null){

			String loadData = OrderWaitData.getString("My_order_active", null);
			if(loadData != null)
				gv.setMy_order_active(loadData.split("\\|", -1));
			else{
				gv.setMy_order_active(null);
				gv.setLog_error(6);
			}
			gv.setTime_client_wait(OrderWaitData.getInt("Time_client_wait", 0));
			gv.setTime_wait(OrderWaitData.getInt("Time_wait", 0));
			gv.setOrderWaitActive(OrderWaitData.getBoolean("OrderWaitActive", false));
			gv.setId_order_select(OrderWaitData.getString("Id_order_select", "0"));

			if(gv.getMy_order_active() != null && gv.getOrderWaitActive()){
				// The dialog is attached to the static context, and the delayed Runnable both
				// opens the wait screen and dismisses the dialog after 5 seconds.
				final ProgressDialog myDialog = ProgressDialog.show(context, "", getResources().getString(R.string.t_recovering_jobs), true);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent i = new Intent(context, OrderWaitActivity.class);
						startActivity(i);
						myDialog.dismiss();
					}
				}, 5000);

			} else {
				gv.setMy_order_active(null);
				gv.setLog_error(7);
				gv.setTime_client_wait(0);
				gv.setTime_wait(0);
				gv.setId_order_select("");


			}
			Log.i("LOAD: My_order_active:", "" + loadData);
			if (gv.getMy_order_active() != null)
				Log.i("LOAD: My_order_active:", "" + gv.getMy_order_active());
			Log.i("LOAD: Time_client_wait:", "" + gv.getTime_client_wait());
			Log.i("LOAD: Time_wait:", "" + gv.getTime_wait());
			Log.i("LOAD: OrderWaitActive:", "" + gv.getOrderWaitActive());
			}
		}
		editorOrderWaitData.remove("OrderWaitData");
		editorOrderWaitData.clear();

	}
	/**
	 * Загрузка настроечных параметров для фильтра заказов
	 */
	private void loadFilterSetup() {
		// Missing radius keys default to 0 for both the order filter and the auto-get filter.
		SharedPreferences FilterSetup = getSharedPreferences("FilterSetup", MODE_PRIVATE);
		SharedPreferences.Editor editorFilterSetup = FilterSetup.edit();
		if (FilterSetup != null) {
			gv.setRadius_filter(FilterSetup.getFloat("radius_value",0));
			gv.setAutoget_radius_filter(FilterSetup.getFloat("autoget_radius_value", 0));
		}
		editorFilterSetup.remove("FilterSetup");
		editorFilterSetup.clear();
	}

	private void loadMapSetup() {
		SharedPreferences prefs = getSharedPreferences("MapSetup", MODE_PRIVATE);
		if(prefs != null) {
			// Map display in the order list defaults to "t" when no value was saved.
			gv.setT_show_map_in_orders(prefs.getString("show_map_in_orders", "t"));
		}
	}

	private void loadAssignWindowUpSetup() {
		SharedPreferences prefs = getSharedPreferences("assignWindowUpSetup", MODE_PRIVATE);
		if (prefs != null) {
			// Without permission to draw over other apps, type 0 is forced whatever was saved;
			// type 0 is the value for which check_my_order opens the order-accept screens itself.
			if(!new InlinePermissions(this).isCanDrawOverlays()){//если нет разрешения на отображение поверх окон
				gv.setAssign_order_dialog_type(0);
			}else gv.setAssign_order_dialog_type(prefs.getInt("assing_window_up",0));
		}
	}

	private void loadShowToastsAboutNewOrdersSetup() {
		SharedPreferences prefs = getSharedPreferences("toasts_about_new_orders", MODE_PRIVATE);
		if(prefs != null) {
			// Toasts about new orders default to "t" when no value was saved.
			gv.setT_show_toasts_about_new_orders(prefs.getString("show_toasts_about_new_orders", "t"));
		}
	}

	private void check_service() {
		// Called every second by the handler. While the application is marked as working and the
		// service stamp is more than 10000 ms old, the service is stopped and started again and
		// the stamp is reset to now.
		if (gv.getWork_application() == 1) {
			if (System.currentTimeMillis() - gv.getTime_service() > 10000) {
				if (System.currentTimeMillis() - gv.getTime_service() > 10000) {
					stopService(new Intent(this, ServiceAction.class));
					startService(new Intent(this, ServiceAction.class));
					gv.setTime_service(System.currentTimeMillis());
				}
			}
		}
	}

	/**
	 * Сохранение списка переданных с телефона данных в файл
	 */
	public void writeOrderListToFile(String f_name) {
		// Rewrites the whole queue file for the given name from the matching arrays in
		// Global_vars, one "url|id|" line per entry joined with CRLF, stopping at the first null
		// slot. Two entries give "A|12|\r\nB|7|", and an empty queue writes an empty file. A name
		// matching neither queue file writes nothing.
		String str_output = "";
		try {
			if (f_name.equals(gv.getF_take_order())) {
				FileOutputStream outputStream = openFileOutput(
						gv.getF_take_order(), Context.MODE_PRIVATE);
				str_output = "";
				int i = 0;
				while(i < gv.getURL_take_order_list().length && gv.getURL_take_order_list()[i] != null){
					if (str_output == "") {
						str_output = gv.getURL_take_order_list()[i]+"|"+gv.getURL_take_order_id_list()[i]+"|";
					} else {
						str_output = str_output + "\r\n"
								+ gv.getURL_take_order_list()[i]+"|"+gv.getURL_take_order_id_list()[i]+"|";
					}
					i++;
				}
				outputStream.write(str_output.getBytes());
				outputStream.close();
			} else if (f_name.equals(gv.getF_left_order())) {
				FileOutputStream outputStream = openFileOutput(
						gv.getF_left_order(), Context.MODE_PRIVATE);
				str_output = "";
				int i = 0;
				while(i < gv.getURL_left_order().length && gv.getURL_left_order()[i] != null){
					if (str_output == "") {
						str_output = gv.getURL_left_order()[i]+"|"+gv.getURL_left_order_id()[i]+"|";
					} else {
						str_output = str_output + "\r\n"+gv.getURL_left_order()[i]+"|"+gv.getURL_left_order_id()[i]+"|";
					}
					i++;
				}
				outputStream.write(str_output.getBytes());
				outputStream.close();
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Добавляем сообщение в файл, даже в случае, если он не существует
	 * @param str_input
	 */
	private void add_message_to_file(String str_input) {

		// Prepends one line of the form "dd.MM.yy hh:mm|text" to the message file, so the newest
		// message comes first; a missing file is treated as empty. hh is the 12-hour field, so
		// 14:05 is written as 02:05.
		BufferedReader rd;
		String str_output = "";
		try {
			rd = new BufferedReader(new InputStreamReader(
					openFileInput(gv.getF_message())));
			String line = "";
			while ((line = rd.readLine()) != null) {
				str_output = str_output + line + "\r\n";
			}
		} catch (IOException e) {}

		try {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"dd.MM.yy hh:mm");
			Date data_now = new Date();
			str_output = sdf.format(data_now) + "|" + str_input + "\r\n" + str_output;
			FileOutputStream outputStream = openFileOutput(gv.getF_message(),	Context.MODE_PRIVATE);
			outputStream.write(str_output.getBytes());
			outputStream.close();
		} catch (IOException e) {}
	}

	/**
	 * Определяем место назначения клиента (в каком тарифе находится)
	 */
	private void getPrice_finish(){
		// Each zone row is an id in column 0 followed by coordinate pairs; for every even j,
		// columns j-1 and j go to x and y at index j/2-1, so [id, a1, b1, a2, b2] gives two
		// points. Values are scaled by 100000 and truncated, so 30.12345 becomes 3012345, and the
		// current longitude and latitude are scaled the same way before the polygon test.
		if(gv.getArea_border() != null){
			for(int i = 0; i < gv.getArea_border().length; i++){
				int[] x = new int[(gv.getArea_border()[i].length-1)/2];
				int[] y = new int[(gv.getArea_border()[i].length-1)/2];
				for(int j = 1; j < gv.getArea_border()[i].length; j++){
					if(j%2 == 0){
						x[j/2-1] = (int) (Double.parseDouble(gv.getArea_border()[i][j-1])*100000);
						y[j/2-1] = (int) (Double.parseDouble(gv.getArea_border()[i][j])*100000);
					}
				}
				if(TrackerAction.isInsidePolygon(x, y, (int)(gv.getLongitude()*100000), (int)(gv.getLatitude()*100000))){
					if(gv.getTarif_area() != null){
						for(int j = 0; j < gv.getTarif_area().length; j++){
							// A price row matches when column 1 equals the zone id and column 0
							// equals the selected tariff plus one; column 5 is used only when the
							// row has more than five columns. A later matching zone overwrites a
							// price set by an earlier one.
							if(gv.getTarif_area()[j][1].equals(gv.getArea_border()[i][0]) && gv.getTarif_area()[j][0].equals(String.valueOf((gv.getTarif_select() + 1)))){
								if(gv.getTarif_area()[j].length > 5)
									gv.setPrice_finish(Double.parseDouble(gv.getTarif_area()[j][5]));
							}
						}
					} else {
						gv.setTarif_area(null);
					}
				}
			}
		}
	}



	/**
	 * Загружаем список звуков, выбранных пользователем
	 * @throws IOException
	 */
	private void open_selected_sounds() throws IOException {
		// Rebuilds the sound list from one raw-resource name per line, resolving each with
		// getIdentifier; a name with no matching resource adds 0. A missing or empty file, or any
		// read error, leaves the list empty, and then five default sounds are added in a fixed
		// order.
		BufferedReader rd;

		gv.getSound_list().clear();
		try {
			rd = new BufferedReader(new InputStreamReader(openFileInput(gv.getF_selected_sounds())));
			String line;

			while ((line = rd.readLine()) != null) {
				gv.getSound_list().add(getResources().getIdentifier(
						line, "raw", getPackageName()));
			}
			rd.close();
		} catch (Exception e) {
		}

		if(gv.getSound_list().size() == 0){
			gv.getSound_list().add(R.raw.neworder);
			gv.getSound_list().add(R.raw.ordersapply);
			gv.getSound_list().add(R.raw.message);
			gv.getSound_list().add(R.raw.newprorder);
			gv.getSound_list().add(R.raw.offline);
		}
	}

	/**
	 * Открываем и загружаем в базу файл тарифов стоимости км
	 * @throws java.io.IOException
	 */
	private void open_tarif_km() throws IOException{
		// Reads the km tariff file line by line, splitting each line on '|' and growing the row
		// array by one for each line. An empty file stores null, and a missing file leaves the
		// previous tariff in Global_vars.
		BufferedReader rd;
		String[][] data;
		String[][] data_buf;
		String[][] data2 = null;
		try {
			rd = new BufferedReader(new InputStreamReader(
					openFileInput(gv.getF_tarif_km())));
			String line = "";
			int i = 0;
			data = null;
			data_buf = null;
			while ((line = rd.readLine()) != null) {
				i++;
				if (data != null) {
					data_buf = data;
				}
				data = new String[i][];
				if (data_buf != null) {
					for (int k = 0; k < data_buf.length; k++) {
						data[k] = data_buf[k];
					}
				}
				data[i - 1] = line.split("\\|");
			}
			rd.close();
			data2 = data;
			gv.setTarif_km(data2);
		} catch (FileNotFoundException e) {
		}

	}
	/**
	 * Открываем и загружаем в базу файл тарифов стоимости времени
	 * @throws IOException
	 */
	private void open_tarif_time() throws IOException{
		// Same row-by-row loading as the km tariffs, for the time tariff file, logging each raw
		// line as it is read.
		BufferedReader rd;
		String[][] data;
		String[][] data_buf;
		String[][] data2 = null;
		try {
			rd = new BufferedReader(new InputStreamReader(
					openFileInput(gv.getF_tarif_time())));
			String line = "";
			int i = 0;
			data = null;
			data_buf = null;
			while ((line = rd.readLine()) != null) {
				i++;
				if (data != null) {
					data_buf = data;
				}
				data = new String[i][];
				if (data_buf != null) {
					for (int k = 0; k < data_buf.length; k++) {
						data[k] = data_buf[k];
					}
				}
				data[i - 1] = line.split("\\|");
				Log.i("tarif_time", line);
			}
			rd.close();
			data2 = data;
			gv.setTarif_time(data2);
		} catch (FileNotFoundException e) {
		}

	}

	/**
	 * Открываем и загружаем в базу файл стоимости тарифа в зоне
	 * @throws IOException
	 */
	private void open_tarif_area() throws IOException{
		// Same row-by-row loading for the zone price file; getPrice_finish reads columns 0, 1 and
		// 5 of these rows.
		BufferedReader rd;
		String[][] data;
		String[][] data_buf;
		String[][] data2 = null;
		try {
			rd = new BufferedReader(new InputStreamReader(
					openFileInput(gv.getF_tarif_area())));
			String line = "";
			int i = 0;
			data = null;
			data_buf = null;
			while ((line = rd.readLine()) != null) {
				i++;
				if (data != null) {
					data_buf = data;
				}
				data = new String[i][];
				if (data_buf != null) {
					for (int k = 0; k < data_buf.length; k++) {
						data[k] = data_buf[k];
					}
				}
				data[i - 1] = line.split("\\|");
			}
			rd.close();
			data2 = data;
			gv.setTarif_area(data2);
		} catch (FileNotFoundException e) {
		}

	}
	/**
	 * Открываем и загружаем в базу файл границ зон
	 * @throws IOException
	 */
	private void open_area_border() throws IOException{
		// Same row-by-row loading for the zone border file; getPrice_finish reads each row as a
		// zone id followed by coordinate pairs.
		BufferedReader rd;
		String[][] data;
		String[][] data_buf;
		String[][] data2 = null;
		try {
			rd = new BufferedReader(new InputStreamReader(
					openFileInput(gv.getF_area_border())));
			String line = "";
			int i = 0;
			data = null;
			data_buf = null;
			while ((line = rd.readLine()) != null) {
				i++;
				if (data != null) {
					data_buf = data;
				}
				data = new String[i][];
				if (data_buf != null) {
					for (int k = 0; k < data_buf.length; k++) {
						data[k] = data_buf[k];
					}
				}
				data[i - 1] = line.split("\\|");
			}
			rd.close();
			data2 = data;
			gv.setArea_border(data2);
		} catch (FileNotFoundException e) {
		}

	}

	/**
	 * Открываем и загружаем очередь запросов по заказам
	 * @throws IOException
	 */
	private void open_take_order() throws IOException{
		// Loads the take-order queue written by writeOrderListToFile: column 0 of each line
		// becomes a request string and column 1 its id, placed from slot 0 in fresh 100-slot
		// arrays. An empty file installs empty arrays, and a missing file keeps the arrays already
		// in Global_vars.
		BufferedReader rd;
		String[][] data;
		String[][] data_buf;
		String[][] data2 = null;
		try {
			rd = new BufferedReader(new InputStreamReader(
					openFileInput(gv.getF_take_order())));
			String line = "";
			int i = 0;
			data = null;
			data_buf = null;
			while ((line = rd.readLine()) != null) {
				i++;
				if (data != null) {
					data_buf = data;
				}
				data = new String[i][];
				if (data_buf != null) {
					for (int k = 0; k < data_buf.length; k++) {
						data[k] = data_buf[k];
					}
				}
				data[i - 1] = line.split("\\|");
			}
			rd.close();
			data2 = data;
			String[] list_url = new String[100];
			String[] list_id = new String[100];
			if (data2 != null) {
				for (int k = 0; k < data2.length; k++) {
					list_url[k] = data2[k][0];
					list_id[k] = data2[k][1];
				}
			}
			gv.setURL_take_order_list(list_url);
			gv.setURL_take_order_id_list(list_id);
		} catch (FileNotFoundException e) {
		}

	}
	/**
	 * Заполняем очередь запросов об оставленных заказах
	 * @throws IOException
	 */
	private void open_left_order() throws IOException{
		// Same loading as the take-order queue, into the left-order request and id arrays.
		BufferedReader rd;
		String[][] data;
		String[][] data_buf;
		String[][] data2 = null;
		try {
			rd = new BufferedReader(new InputStreamReader(
					openFileInput(gv.getF_left_order())));
			String line = "";
			int i = 0;
			data = null;
			data_buf = null;
			while ((line = rd.readLine()) != null) {
				i++;
				if (data != null) {
					data_buf = data;
				}
				data = new String[i][];
				if (data_buf != null) {
					for (int k = 0; k < data_buf.length; k++) {
						data[k] = data_buf[k];
					}
				}
				data[i - 1] = line.split("\\|");
			}
			rd.close();
			data2 = data;
			String[] list_url = new String[100];
			String[] list_id = new String[100];
			if (data2 != null) {
				for (int i1 = 0; i1 < data2.length; i1++) {
					list_url[i1] = data2[i1][0];
					list_id[i1] = data2[i1][1];
				}
			}
			gv.setURL_left_order(list_url);
			gv.setURL_left_order_id(list_id);
		} catch (FileNotFoundException e) {
		}

	}



	/**
	 * Чтение данных для подключения из файла
	 * @throws IOException
	 */
	private void open_file() throws IOException {
		// Reads the setup file by joining all lines without separators and splitting on '|': 0
		// address, 1 key, 2 login, 3 password, 4 sound path, 5 second address, 6 second key, 7
		// text size, 8 new-order window delay. Absent text fields become "". A missing file opens
		// SetupActivity unless the launch came from a share.
		String s_ip_address, s_key, s_key2, s_login, s_pass, s_ip_address2, s_sound_path;
		int code, code2, code3;
		BufferedReader rd;
		String line = "";
		String str_input = "";
		String[] str_output = null;
		try {
			rd = new BufferedReader(new InputStreamReader(
					openFileInput(gv.getF_setup())));
			while ((line = rd.readLine()) != null) {
				str_input = str_input + line;
			}
			str_output = str_input.split("\\|");
			rd.close();
		} catch (FileNotFoundException e) {
			if (!fromMultiDriver){// отменяем переход из мулти таксометров если нет предыдущих настроек
        		startActivity(new Intent(this, SetupActivity.class));
        	}
			return;
		}

		final String[] ip_address_array;
		if (str_output != null && str_output.length >= 1) {
			s_ip_address = str_output[0];
			ip_address_array = s_ip_address.split("\\.");
		} else {
			s_ip_address = "";
			ip_address_array = null;
		}
		if (str_output != null && str_output.length >= 2) {
			s_key = str_output[1];
		} else {
			s_key = "";
		}
		if (str_output != null && str_output.length >= 3) {
			s_login = str_output[2];
		} else {
			s_login = "";
		}
		if (str_output != null && str_output.length >= 4) {
			s_pass = str_output[3];
		} else {
			s_pass = "";
		}
		if (str_output != null && str_output.length >= 5) {
			s_sound_path = str_output[4];
		} else {
			s_sound_path = "";
		}

		if (str_output != null && str_output.length >= 6) {
			s_ip_address2 = str_output[5];
		} else {
			s_ip_address2 = "";
		}
		if (str_output != null && str_output.length >= 7) {
			s_key2 = str_output[6];
		} else {
			s_key2 = "";
		}
		if (str_output != null && str_output.length >= 8) {
			try{
				// A non-numeric text size falls back to 100, and a bad window delay falls back to
				// 5000; when these fields are absent, the current values are left as they are.
				gv.setTextSize(Integer.parseInt(str_output[7]));
			} catch(Exception e){
				e.printStackTrace();
				gv.setTextSize(100);
			}
		}
		if (str_output != null && str_output.length >= 9) {
			try{
				gv.setNew_order_window_delay(Integer.parseInt(str_output[8]));
			} catch(Exception e){
				e.printStackTrace();
				gv.setNew_order_window_delay(5000);
			}
		}

		// Получаем коды 1, 2 и 3
		code = get_code(s_ip_address);
		code2 = get_code2(s_ip_address);
		code3 = get_code3(s_ip_address);

		if (ip_address_array.length > 3) {// чистка грязных ip. если "192.168.1.89:80"
			if (ip_address_array[3].contains(":"))
				ip_address_array[3] = ip_address_array[3].substring(0,
						ip_address_array[3].indexOf(":"));
		}
		try {// пустой или нечисловой ключ (NumberFormatException) - неверные настройки
		// The primary server is accepted when its key equals a code other than 1, or when the
		// address has four dot parts, key, login and password are filled in, and a*15 + b*4 +
		// c*1989 - d equals the key. Octets 1, 2, 3 and 4 give 15 + 8 + 5967 - 4 = 5986. An empty
		// or non-numeric key throws NumberFormatException, which is handled at the end of this
		// method.
		if (ip_address_array != null
				&& ((code != 1 && code == Integer.parseInt(s_key))
						|| (code2 != 1 && code2 == Integer.parseInt(s_key))
						|| (code3 != 1 && code3 == Integer.parseInt(s_key))
						|| (ip_address_array.length == 4 && !s_key.isEmpty()
								&& !s_login.isEmpty() && !s_pass.isEmpty()
								&& Integer.parseInt(ip_address_array[0]) * 15
										+ Integer.parseInt(ip_address_array[1])
										* 4
										+ Integer.parseInt(ip_address_array[2])
										* 1989
										- Integer.parseInt(ip_address_array[3]) == Integer
											.parseInt(s_key)))) {
			gv.setS_ip_address(s_ip_address);
			gv.setS_key(s_key);
			gv.setS_login(s_login);
			gv.setS_pass(s_pass);
			gv.setS_sound_path(s_sound_path);
			// The active address is filled in only when no active address has been set yet.
			if(gv.getS_ip_address_active() == "")
				gv.setS_ip_address_active(gv.getS_ip_address());
		} else {
			if(!fromMultiDriver){// отменяем переход из мулти таксометров если нет предыдущих настроек
	        	startActivity(new Intent(this, SetupActivity.class));
			}
        	return;
		}

		// The second server uses the same tests, but a failure only clears it instead of opening
		// SetupActivity. An empty second address gives 1 for all three codes, so its key is never
		// parsed, and a split into one part takes the length-not-four branch that clears it.
		code = get_code(s_ip_address2);
		code2 = get_code2(s_ip_address2);
		code3 = get_code3(s_ip_address2);
		final String[] ip_address_array2 = s_ip_address2.split("\\.");
		if (ip_address_array2.length > 3) {// чистка грязных ip. если "192.168.1.89:80"
			if (ip_address_array2[3].contains(":"))
				ip_address_array2[3] = ip_address_array2[3].substring(0,
						ip_address_array2[3].indexOf(":"));
		}
		if (ip_address_array2 != null) {
			if ((code != 1 && code == Integer.parseInt(s_key2))
					|| (code2 != 1 && code2 == Integer.parseInt(s_key2))
					|| (code3 != 1 && code3 == Integer.parseInt(s_key2))) {
				gv.setS_ip_address2(s_ip_address2);
				gv.setS_key2(s_key2);
			} else if (ip_address_array2.length != 4) {
				gv.setS_ip_address2(""); // Если mb2 имя домена. Проверять на значимые символы.
				gv.setS_key2("");
			} else {
				if (!s_key2.isEmpty()
						&& Integer.parseInt(ip_address_array2[0]) * 15
								+ Integer.parseInt(ip_address_array2[1]) * 4
								+ Integer.parseInt(ip_address_array2[2])
								* 1989
								- Integer.parseInt(ip_address_array2[3]) == Integer
									.parseInt(s_key2)) {
					gv.setS_ip_address2(s_ip_address2);
					gv.setS_key2(s_key2);
				} else {

					gv.setS_ip_address2("");
					gv.setS_key2("");
				}
			}

		} else {
			gv.setS_ip_address2("");
			gv.setS_key2("");
		}

		// For the two hard-coded primary hosts, an empty second server is filled with the other
		// host and its key and saved at once.
		if(gv.getS_ip_address().equals("203.0.113.10") && gv.getS_ip_address2().equals("")){
			gv.setS_ip_address2("dispatch2.example");
			gv.setS_key2("3007");
			saveSettings();
		} else if(gv.getS_ip_address().equals("dispatch2.example") && gv.getS_ip_address2().equals("")){
			gv.setS_ip_address2("203.0.113.10");
			gv.setS_key2("227792");
			saveSettings();
		}
		} catch (NumberFormatException e) {
			// Any NumberFormatException from the key or octet parsing counts as invalid settings
			// and opens SetupActivity unless the launch came from a share.
			if(!fromMultiDriver)
				startActivity(new Intent(this, SetupActivity.class));
		}
	}


	/**
	 * Validates the settings held in Global_vars with the same tests as open_file, except that the
	 * arithmetic test here does not require login and password, and then writes all nine fields in
	 * the order open_file reads them. An invalid primary key or any number-parsing failure returns
	 * before the file is written.
	 */
	public void saveSettings(){
		String s_ip_address, s_ip_address2, s_key, s_key2, s_login, s_pass, s_sound_path, str_output;
		int code, code2, code3;
		s_ip_address = gv.getS_ip_address();
		s_key = gv.getS_key();
		s_ip_address2 = gv.getS_ip_address2();
		s_key2 = gv.getS_key2();
		s_login = gv.getS_login();
		s_pass = gv.getS_pass();
		s_sound_path = gv.getS_sound_path();

		code = get_code(s_ip_address);
		code2 = get_code2(s_ip_address);
		code3 = get_code3(s_ip_address);
		final String[] ip_address_array = s_ip_address.split("\\.");
		if (ip_address_array.length > 3) {// чистка грязных ip. если "192.168.1.89:80"
			if (ip_address_array[3].contains(":"))
				ip_address_array[3] = ip_address_array[3].substring(0,
						ip_address_array[3].indexOf(":"));
		}
		try {// пустой или нечисловой ключ (NumberFormatException) - не сохраняем
		if (ip_address_array != null
				&& ((code != 1 && code == Integer.parseInt(s_key))
						|| (code2 != 1 && code2 == Integer.parseInt(s_key))
						|| (code3 != 1 && code3 == Integer.parseInt(s_key))
						|| (ip_address_array.length == 4 && !s_key.isEmpty()

								&& Integer.parseInt(ip_address_array[0]) * 15
										+ Integer.parseInt(ip_address_array[1])
										* 4
										+ Integer.parseInt(ip_address_array[2])
										* 1989
										- Integer.parseInt(ip_address_array[3]) == Integer
											.parseInt(s_key)))) {
			gv.setS_ip_address(s_ip_address);
			// Unlike open_file, saving always resets the active address to the primary address.
			gv.setS_ip_address_active(gv.getS_ip_address());
			gv.setS_key(s_key);
			gv.setS_login(s_login);
			gv.setS_pass(s_pass);
			gv.setS_sound_path(s_sound_path);
		} else {
			return;
		}

		code = get_code(s_ip_address2);
		code2 = get_code2(s_ip_address2);
		code3 = get_code3(s_ip_address2);
		final String[] ip_address_array2 = s_ip_address2.split("\\.");
		if (ip_address_array2.length > 3) {// чистка грязных ip. если "192.168.1.89:80"
			if (ip_address_array2[3].contains(":"))
				ip_address_array2[3] = ip_address_array2[3].substring(0,
						ip_address_array2[3].indexOf(":"));
		}
		if (ip_address_array2 != null) {
			if ((code != 1 && code == Integer.parseInt(s_key2))
					|| (code2 != 1 && code2 == Integer.parseInt(s_key2))
					|| (code3 != 1 && code3 == Integer.parseInt(s_key2))) {
				gv.setS_ip_address2(s_ip_address2);
				gv.setS_key2(s_key2);
			} else if (ip_address_array2.length != 4) {
				gv.setS_ip_address2(""); // Если mb2 имя домена. Проверять на значимые символы.
				gv.setS_key2("");
			} else {
				if (!s_key2.isEmpty()
						&& Integer.parseInt(ip_address_array2[0]) * 15
								+ Integer.parseInt(ip_address_array2[1]) * 4
								+ Integer.parseInt(ip_address_array2[2])
								* 1989
								- Integer.parseInt(ip_address_array2[3]) == Integer
									.parseInt(s_key2)) {
					gv.setS_ip_address2(s_ip_address2);
					gv.setS_key2(s_key2);
				} else {

					gv.setS_ip_address2("");
					gv.setS_key2("");
				}
			}

		} else {
			gv.setS_ip_address2("");
			gv.setS_key2("");
		}
		} catch (NumberFormatException e) {
			return;
		}

		// Text size and window delay are appended last so that fields 7 and 8 line up with the
		// indexes open_file parses.
		str_output = gv.getS_ip_address() + "|" + gv.getS_key() + "|"
				+ gv.getS_login() + "|" + gv.getS_pass() + "|"
				+ gv.getS_sound_path() + "|" + gv.getS_ip_address2() + "|"
				+ gv.getS_key2() + "|" + gv.getTextSize() + "|" + gv.getNew_order_window_delay();
		FileOutputStream outputStream;
		try {
			outputStream = openFileOutput(gv.getF_setup(),
					Context.MODE_PRIVATE);
			outputStream.write(str_output.getBytes());
			outputStream.close();
		} catch (IOException e) {
		}
	}



	/**
	 * Multiplies a running product, starting at 1, by a factor for each lowercase letter; within
	 * each keyboard row the factors go 1 to 9 in key order. Other characters, such as digits,
	 * dots, colons and capitals, leave it unchanged, so "" or a numeric address gives 1. For
	 * example, "we" gives 2*3 = 6 and "abc" gives 2*6*4 = 48. Long strings can overflow int and
	 * wrap.
	 */
	private int get_code(String str) {
		int i, k, i1;
		i = 1;
		k = 0;
		while (k < str.length()) {
			i1 = k + 1;
			if (str.substring(k, i1).equals("q"))
				i *= 1;
			if (str.substring(k, i1).equals("w"))
				i *= 2;
			if (str.substring(k, i1).equals("e"))
				i *= 3;
			if (str.substring(k, i1).equals("r"))
				i *= 4;
			if (str.substring(k, i1).equals("t"))
				i *= 5;
			if (str.substring(k, i1).equals("y"))
				i *= 6;
			if (str.substring(k, i1).equals("u"))
				i *= 7;
			if (str.substring(k, i1).equals("i"))
				i *= 8;
			if (str.substring(k, i1).equals("o"))
				i *= 9;
			if (str.substring(k, i1).equals("p"))
				i *= 1;
			if (str.substring(k, i1).equals("a"))
				i *= 2;
			if (str.substring(k, i1).equals("s"))
				i *= 3;
			if (str.substring(k, i1).equals("d"))
				i *= 4;
			if (str.substring(k, i1).equals("f"))
				i *= 5;
			if (str.substring(k, i1).equals("g"))
				i *= 6;
			if (str.substring(k, i1).equals("h"))
				i *= 7;
			if (str.substring(k, i1).equals("j"))
				i *= 8;
			if (str.substring(k, i1).equals("k"))
				i *= 9;
			if (str.substring(k, i1).equals("l"))
				i *= 1;
			if (str.substring(k, i1).equals("z"))
				i *= 2;
			if (str.substring(k, i1).equals("x"))
				i *= 3;
			if (str.substring(k, i1).equals("c"))
				i *= 4;
			if (str.substring(k, i1).equals("v"))
				i *= 5;
			if (str.substring(k, i1).equals("b"))
				i *= 6;
			if (str.substring(k, i1).equals("n"))
				i *= 7;
			if (str.substring(k, i1).equals("m"))
				i *= 8;
			k = i1;
		}
		return i;
	}

	/**
	 * Mixes adding and multiplying per character: w, e, r, a, s, d, z, x and c multiply by 2 to 4;
	 * the other letters and ':' add between 1 and 9; every other character, including digits and
	 * dots, doubles the value. For example, "q1" gives (1+1)*2 = 4, and a numeric address such as
	 * "1.2" gives 1*2*2*2 = 8.
	 */
	private int get_code2(String str) {
		int i, k, i1;
		i = 1;
		k = 0;
		while (k < str.length()) {
			i1 = k + 1;
			if (str.substring(k, i1).equals("q"))
				i += 1;
			else if (str.substring(k, i1).equals("w"))
				i *= 2;
			else if (str.substring(k, i1).equals("e"))
				i *= 3;
			else if (str.substring(k, i1).equals("r"))
				i *= 4;
			else if (str.substring(k, i1).equals("t"))
				i += 5;
			else if (str.substring(k, i1).equals("y"))
				i += 6;
			else if (str.substring(k, i1).equals("u"))
				i += 7;
			else if (str.substring(k, i1).equals("i"))
				i += 8;
			else if (str.substring(k, i1).equals("o"))
				i += 9;
			else if (str.substring(k, i1).equals("p"))
				i += 1;
			else if (str.substring(k, i1).equals("a"))
				i *= 2;
			else if (str.substring(k, i1).equals("s"))
				i *= 3;
			else if (str.substring(k, i1).equals("d"))
				i *= 4;
			else if (str.substring(k, i1).equals("f"))
				i += 5;
			else if (str.substring(k, i1).equals("g"))
				i += 6;
			else if (str.substring(k, i1).equals("h"))
				i += 7;
			else if (str.substring(k, i1).equals("j"))
				i += 8;
			else if (str.substring(k, i1).equals("k"))
				i += 9;
			else if (str.substring(k, i1).equals("l"))
				i += 1;
			else if (str.substring(k, i1).equals("z"))
				i *= 2;
			else if (str.substring(k, i1).equals("x"))
				i *= 3;
			else if (str.substring(k, i1).equals("c"))
				i *= 4;
			else if (str.substring(k, i1).equals("v"))
				i += 5;
			else if (str.substring(k, i1).equals("b"))
				i += 6;
			else if (str.substring(k, i1).equals("n"))
				i += 7;
			else if (str.substring(k, i1).equals("m"))
				i += 8;
			else if (str.substring(k, i1).equals(":"))
				i += 9;
			else
				i *= 2;
			k = i1;
		}
		return i;
	}

	/**
	 * Computes the same per-letter product as get_code, with the same factors and the same value
	 * of 1 when no letter applies.
	 */
	private int get_code3(String str) {
		int i, k, i1;
		i = 1;
		k = 0;
		while (k < str.length()) {
			i1 = k + 1;
			if (str.substring(k, i1).equals("q"))
				i *= 1;
			if (str.substring(k, i1).equals("w"))
				i *= 2;
			if (str.substring(k, i1).equals("e"))
				i *= 3;
			if (str.substring(k, i1).equals("r"))
				i *= 4;
			if (str.substring(k, i1).equals("t"))
				i *= 5;
			if (str.substring(k, i1).equals("y"))
				i *= 6;
			if (str.substring(k, i1).equals("u"))
				i *= 7;
			if (str.substring(k, i1).equals("i"))
				i *= 8;
			if (str.substring(k, i1).equals("o"))
				i *= 9;
			if (str.substring(k, i1).equals("p"))
				i *= 1;
			if (str.substring(k, i1).equals("a"))
				i *= 2;
			if (str.substring(k, i1).equals("s"))
				i *= 3;
			if (str.substring(k, i1).equals("d"))
				i *= 4;
			if (str.substring(k, i1).equals("f"))
				i *= 5;
			if (str.substring(k, i1).equals("g"))
				i *= 6;
			if (str.substring(k, i1).equals("h"))
				i *= 7;
			if (str.substring(k, i1).equals("j"))
				i *= 8;
			if (str.substring(k, i1).equals("k"))
				i *= 9;
			if (str.substring(k, i1).equals("l"))
				i *= 1;
			if (str.substring(k, i1).equals("z"))
				i *= 2;
			if (str.substring(k, i1).equals("x"))
				i *= 3;
			if (str.substring(k, i1).equals("c"))
				i *= 4;
			if (str.substring(k, i1).equals("v"))
				i *= 5;
			if (str.substring(k, i1).equals("b"))
				i *= 6;
			if (str.substring(k, i1).equals("n"))
				i *= 7;
			if (str.substring(k, i1).equals("m"))
				i *= 8;
			k = i1;
		}
		return i;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the managed dialogs once per id: 0 asks about SOS and 1 about pause. Both share
		// dialogClickListener, and because a managed dialog is reused, onPrepareDialog updates the
		// pause title each time it is shown.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (id == 0) {
			builder.setTitle(R.string.t_ask_sos);
			builder.setMessage("");
			builder.setIcon(R.drawable.ic_sos_on);
		} else if (id == 1) {
			builder.setTitle(R.string.t_ask_pause);
			builder.setMessage("");
			builder.setIcon(R.drawable.ic_pause_on);
		}

		builder.setPositiveButton(R.string.btn_yes, dialogClickListener)
				.setNegativeButton(R.string.btn_no, dialogClickListener);
		Dialog dialog = builder.create();
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Recorded here because the shared click listener has no other way to tell which dialog
		// was answered.
		dialog_type = id;
		// The pause dialog asks to pause when the status is 0 and to resume when it is 1; for
		// status 3 (a pending change) the previous title stays.
		if (id == 1) {
			if (gv.getWork_status() == 0) {
				AlertDialog alert = (AlertDialog) dialog;
				alert.setTitle(R.string.t_ask_pause);
				alert.setIcon(R.drawable.ic_pause_on);
			} else if (gv.getWork_status() == 1) {
				AlertDialog alert = (AlertDialog) dialog;
				alert.setTitle(R.string.t_ask_start);
				alert.setIcon(R.drawable.ic_pause);
			}
		}
	}

	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case Dialog.BUTTON_POSITIVE:
				// "Yes" on SOS sets the SOS request string; "yes" on pause requests the opposite
				// status and sets status 3 with the button disabled. button_work_status only
				// handles 0 and 1, so the button stays disabled until the status becomes one of
				// those.
				if (dialog_type == 0) {
					gv.setURL_sos("&set_sos=1");
				} else if (dialog_type == 1) {
					if (gv.getWork_status() == 0) {
						gv.setURL_set_work_status("&set_work_status=1");
						gv.setWork_status(3);
						btn_pause.setEnabled(false); // чтобы не допустить повторное
												// нажатие, заблокировали кнопку
												// до ответа сервера
					} else if (gv.getWork_status() == 1) {
						gv.setURL_set_work_status("&set_work_status=0");
						gv.setWork_status(3); // заблокировали кнопку до ответа сервера
						btn_pause.setEnabled(false);
					}
				}
				break;
			case Dialog.BUTTON_NEGATIVE:
				break;
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void closeApplication() {
		// Stops the service and sets the working flag to 0, so check_service cannot start it
		// again, then finishes and ends the process with System.exit.
		stopService(new Intent(this, ServiceAction.class));
		gv.setWork_application(0);
		finish();
		System.exit(1);
	}

	@Override
	public void onStart()
	{
		active = true;
		// A new thread is created on every start; each loop sleeps one second and then sends an
		// empty message, so the handler refreshes the screen about once per second on the main
		// thread.
		timer = new Thread(new Runnable() {
			public void run() {
				// active is shared by every menu; onStop ends this menu's own thread
				while(active && timer == Thread.currentThread()) {
			        try {
			            TimeUnit.SECONDS.sleep(1);

			        } catch (InterruptedException e) {
			            e.printStackTrace();
			        }
			        handler.sendEmptyMessage(0);
				}
			}
	    });
		timer.start();

		super.onStart();
		// The test1 view is hidden on every start.
		findViewById(R.id.test1).setVisibility(View.GONE);
	}

	@Override
	public void onStop(){
		// Clearing timer makes the running thread fail its identity check. A thread already asleep
		// still sends one more message when it wakes, so one refresh can run after onStop.
		active = false;
		timer = null;
		super.onStop();
	}

	volatile Thread timer;
	Button btn_pause;
	@Override
	protected void onDestroy() {
		// Makes the next menu's onResume check GPS again, even if the driver dismissed that check
		// earlier.
		gv.need_check_work_with_gps = true;
		mDestroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Records the menu as the last screen shown, so a launch from a notification does not
		// reopen a screen the driver has already left.
		writeLastActivity(getBaseContext(), MenuActivity.class);
		Button btn;
		btn = (Button) findViewById(R.id.btn_order);
		// Button text size is the saved percentage times 13 sp, using integer division: 100 gives
		// 13 sp and 150 gives 1950/100 = 19 sp.
		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*13/100);
		btn.setText(btn.getText(), BufferType.SPANNABLE);
		btn = (Button) findViewById(R.id.btn_tracker);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*13/100);
		btn.setText(btn.getText(), BufferType.SPANNABLE);
		btn = (Button) findViewById(R.id.btn_sector);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*13/100);
		btn.setText(btn.getText(), BufferType.SPANNABLE);
		btn = (Button) findViewById(R.id.btn_map);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*13/100);
		btn.setText(btn.getText(), BufferType.SPANNABLE);
		btn = (Button) findViewById(R.id.btn_account);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*13/100);
		btn.setText(btn.getText(), BufferType.SPANNABLE);
		btn = (Button) findViewById(R.id.btn_msg);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*13/100);
		btn.setText(btn.getText(), BufferType.SPANNABLE);
		btn = (Button) findViewById(R.id.btn_pause);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*13/100);
		btn.setText(btn.getText(), BufferType.SPANNABLE);
		btn = (Button) findViewById(R.id.btn_rating);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*13/100);
		btn.setText(btn.getText(), BufferType.SPANNABLE);
		btn = (Button) findViewById(R.id.btn_sos);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*13/100);
		btn.setText(btn.getText(), BufferType.SPANNABLE);
		btn = (Button) findViewById(R.id.btn_light);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*13/100);
		btn.setText(btn.getText(), BufferType.SPANNABLE);
		btn = (Button) findViewById(R.id.btn_setup);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*13/100);
		btn.setText(btn.getText(), BufferType.SPANNABLE);
		btn = (Button) findViewById(R.id.btn_close);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*13/100);
		btn.setText(btn.getText(), BufferType.SPANNABLE);

		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// An exit request from elsewhere takes priority and closes the app; otherwise GPS is
		// checked only while need_check_work_with_gps is set.
		if(gv.need_finish_app){
			gv.need_finish_app = false;
			closeApplication();
		}else if(gv.need_check_work_with_gps) {
			String provider = 
			            Settings.Secure.getString(getContentResolver(),
			           Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

			boolean gpsEnabled = false;
			if (locationManager != null) {
				try{
					gpsEnabled = locationManager
							.isProviderEnabled(LocationManager.GPS_PROVIDER);
				} catch(Exception ex){
					ex.printStackTrace();
				}
			}
			boolean needClose = false;
			// GPS counts as on only when the GPS provider reports enabled and the
			// allowed-providers setting contains "gps"; a null setting counts as off.
			if(!gpsEnabled || provider == null || !provider.contains("gps")) {
				needClose = true;
			}

			if (needClose) {
			   // GPS выключен - предлагаем открыть настройки местоположения
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getString(R.string.t_turn_on_gps));
			    builder.setPositiveButton(getResources().getString(R.string.btn_setup_gps), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
			        	Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
			        }
			    });
				builder.setNegativeButton(getString(R.string.btn_cancel2),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// если работа без GPS запрещена - закрываем приложение
								if (gv.getWork_with_gps().equals("t")) {
									// When work without GPS is not allowed ("t"), cancelling
									// closes the app; otherwise the check is turned off until
									// onDestroy sets it again.
									closeApplication();
								}else{
									gv.need_check_work_with_gps = false;
								}
							}
						});
				builder.setCancelable(false);
				builder.show();
			}
		}


		// When the mock-location condition holds, HTTP updates are switched off and a dialog that
		// cannot be cancelled points to developer settings. Turning off updates also stops
		// check_my_order from opening the order-accept screen.
		if(gv.isFakeGpsAllowed(this) && //если разрешено использование фейковых геоданных
				(MockLocationUtils.isMockLocationEnabled(this) || //если включена опция "разрешить фейковые геоданные"
						MockLocationUtils.isMockLocation(locationManager != null ? locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null)
				)
		){
			gv.setUpdate_http(false);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.mock_location_message);
			builder.setCancelable(false);
			builder.setPositiveButton(getResources().getString(R.string.btn_setup_gps), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
			        	startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
			        	dialog.dismiss();
			        }
			    });
			builder.show();
		}

		super.onResume();
	}

	public void btn_close_Click(View view) {
		// With exit not allowed, only this screen closes and the service keeps running.
		if (gv.getBtn_exit().equals("f")){
			finish();
		} else{

					// With a trip running, the driver must confirm; "yes" closes the trip and
					// queues its report before the exit flow starts, so the report is in the queue
					// before the app ends.
					if(gv.isTracker_on()){
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
				    	builder.setTitle(R.string.t_attention)
				    	.setMessage(R.string.t_you_have_active_order)
				    	.setIcon(android.R.drawable.stat_notify_error)
				    	.setCancelable(false)
				    	.setNegativeButton(context.getResources().getString(R.string.btn_no),
				    			null)
				    	.setPositiveButton(context.getResources().getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog, int id) {

	                            orderClosing(); //выбран какой тариф, и сумма типа расчитана. убеждаемся в закрытии поездки


		                        getCorrectCloseApp();  //попытка корректного обмена  с сервером
								}
				    	});
				    	final AlertDialog alert = builder.create();
				    	alert.show();
						}else{


							getCorrectCloseApp();  //попытка корректного обмена  с сервером


						}
			}

	}

	private void getCorrectCloseApp() {

		final ProgressDialog progress = new ProgressDialog(this);
		progress.setTitle("");
		progress.setMessage(getString(R.string.t_please_wait_before_exit)); // Setting Message
		progress.setIndeterminate(true); // Progress Dialog Style Spinner
		progress.setCancelable(false);
		new CheckBuffer2(gv, new CheckBuffer2.OnBuffersListener() {

			@Override
			public void onStart() {
				progress.show();
			}

			@Override
			public void onFinal() {

			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				if (notificationManager != null)
					notificationManager.cancelAll();
				if(!mDestroyed && progress != null && progress.isShowing()) progress.dismiss();

				closeApplication();

			}

		});
	}

	public void btn_light_Click(View view) {
		// Flips the style between 0 and 1 and redraws the colours; any other stored value is left
		// unchanged.
		if (gv.getStyle_light() == 1) {
			gv.setStyle_light(0);
			setStyle();
		}
		else if (gv.getStyle_light() == 0) {
			gv.setStyle_light(1);
			setStyle();
		}
	}

	public void btn_order_Click(View view) {
		startActivity(new Intent(this, OrderActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
	}

	public void btn_map_Click(View view) {
		// The map opens only when both coordinates are non-zero; until then, a toast asks the
		// driver to wait for GPS.
		if(gv.getLatitude() != 0 && gv.getLongitude() != 0)
			startActivity(new Intent(this, MapForm.class));
		else {
			Toast toast = Toast.makeText(getApplicationContext(),
					getString(R.string.t_wait_gps), Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	public void btn_sectors_Click(View view) {
		startActivity(new Intent(this, SectorsActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
	}

	public void btn_setup_Click(View view) {
		Intent intent = new Intent(this, SetupActivity.class);
		// The btnSettings extra set to 1 marks an opening from the menu button.
		intent.putExtra("btnSettings", 1);
		startActivity(intent);
	}

	public void btn_msg_Click(View view) {
		startActivity(new Intent(this, MessageActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
	}

	public void btn_tracker_Click(View view) {
		startActivity(new Intent(this, TrackerActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
				.putExtra("try_switch_to_next_sector", false));
	}

	public void btn_account_Click(View view) {

		// Sets the login request string before opening the account tab (index 0).
		gv.setURL_login("&log_in=1");
		startActivity(new Intent(this, AccountAndRatingActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
				.putExtra(AccountAndRatingActivity.BUNDLE_KEY_OPEN, 0));
	}

	public void btn_rating_Click(View view) {

		// With a discount active, the button opens the discount URL in a web view, or shows an
		// alert toast when the URL is null or empty. Otherwise it opens the rating tab (index 1)
		// only when a main rating has been saved.
		if (gv.isDiscountActive()) {
			if (gv.getDiscountUrl() != null && !gv.getDiscountUrl().isEmpty()) {
				startActivity(new Intent(this, WebViewActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
						.putExtra(WebViewActivity.BUNDLE_PARAMS, Uri.parse(gv.getDiscountUrl()).buildUpon().build()));
			} else {

				Toast.makeText(getApplicationContext(), R.string.parameters_alert, Toast.LENGTH_LONG).show();
			}
		} else {

			if (gv.getAccount_main_rating() != 0) {// если рейтинг сохранен, разрешить нажатие
				gv.setURL_login("&log_in=1"); // обновляем с сервера
				startActivity(new Intent(this, AccountAndRatingActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
						.putExtra(AccountAndRatingActivity.BUNDLE_KEY_OPEN, 1));
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.t_no_rates), Toast.LENGTH_LONG).show();
			}
		}

	}

	public void btn_pause_Click(View view) {
		// Goes through onPrepareDialog, which sets dialog_type to 1 and picks the pause or resume
		// title.
		showDialog(1);
	}

	public void button_work_status() {
		// Runs every second: status 0 shows the pause label and a plain icon, and status 1 shows
		// the resume label and a green icon (a darker green on the light background). In both
		// cases the button is enabled unless btn_cofee is "f"; any other status leaves the button
		// unchanged.
		Button btn = (Button) findViewById(R.id.btn_pause);
		ImageView ic_pause = (ImageView) findViewById(R.id.ic_pause);
		if (gv.getWork_status() == 0) {
			btn.setText(R.string.btn_pause);
			ic_pause.setColorFilter(gv.getStyle_light() == 1 ? Color.BLACK : Color.WHITE);
			if (gv.getBtn_cofee().equals("f"))
				btn.setEnabled(false);
			else
				btn.setEnabled(true);
		} else if (gv.getWork_status() == 1) {
			btn.setText(R.string.btn_stop_pause);
			ic_pause.setColorFilter(gv.getStyle_light() == 1 ? Color.rgb(0, 185, 30) : Color.GREEN);
			if (gv.getBtn_cofee().equals("f"))
				btn.setEnabled(false);
			else
				btn.setEnabled(true);
		}
	}

	/**
	 * Обновление кнопок меню и показ окон назначенного и нового заказа
	 */
	private void check_my_order() {
		// Runs every second from the handler to refresh the sector and rating labels and to open
		// the assigned-order or new-order screens when their flags are set.
		if (gv.getSinfo() != null) {
			Button btn = (Button) findViewById(R.id.btn_sector);
			String s_sector_my = "";
			// Row 0 of the sector info needs a non-empty name; otherwise the plain sector label is
			// shown. A name longer than 8 characters is cut to its first 7 plus ".", so
			// "Downtown1" becomes "Downtow., " followed by column 1 and the suffix, while an
			// 8-character name is kept whole.
			if(this.gv.getSinfo().length > 0 && this.gv.getSinfo()[0].length > 0 && this.gv.getSinfo()[0][0].length() >0) { // защита от дурных sector
				if(this.gv.getSinfo()[0][0].length() > 8) s_sector_my = this.gv.getSinfo()[0][0].substring(0, 7) 
						+ "., " + this.gv.getSinfo()[0][1] + getString(R.string.t_s);
				else s_sector_my = this.gv.getSinfo()[0][0] + ", " + this.gv.getSinfo()[0][1] + getString(R.string.t_s);
				
				// The text is set only when it differs, so the once-a-second refresh does not
				// reset an unchanged label.
				if(!btn.getText().equals(s_sector_my)) btn.setText(s_sector_my);
			}
			else if(!btn.getText().equals(getString(R.string.btn_sector))) btn.setText(getString(R.string.btn_sector));

			if (gv.getBtn_cofee().equals("f"))
				btn_pause.setEnabled(false);
		}

		ImageView ic_rating = (ImageView) findViewById(R.id.ic_rating);
		ic_rating.setImageResource(gv.isDiscountActive() ? R.drawable.ic_fuel : R.drawable.ic_rating);

		String rating = getString(R.string.btn_rating);
		// The rating number is appended only when both the rating data and a non-zero main rating
		// exist; with a discount active, the refuel label replaces it.
		if (gv.getAccount_rating() != null && gv.getAccount_main_rating() != 0) {
			rating = String.format("%s, %s", getString(R.string.btn_rating), gv.getAccount_main_rating());
		}
		((Button) findViewById(R.id.btn_rating)).setText(gv.isDiscountActive() ? getString(R.string.refuel) : rating);

		// An assigned order opens an accept screen only when an HTTP update is pending and the
		// dialog type is 0. The update flag is cleared first, so one update opens one screen.
		// Column 13 equal to "1" or automatic arrival time "t" selects the advanced screen, and
		// anything else the basic one.
		if(gv.getOrder_assigned() != null && gv.getUpdate_http() && gv.getAssign_order_dialog_type() == 0){
			gv.setUpdate_http(false);
			if(gv.getOrder_assigned()[0].length > 13 && gv.getOrder_assigned()[0][13] != null){
				if(gv.getOrder_assigned()[0][13].equals("1") ||
						gv.getAuto_calc_time_arriving().equals("t"))
					startActivity(new Intent(this, Dialog_order_accept_adv.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				else
					startActivity(new Intent(this, Dialog_order_accept.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} else {
				startActivity(new Intent(this, Dialog_order_accept.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}

		// A new-order flag is consumed here and turned into the new-order tab flag before the
		// order list is brought to the front.
		if(gv.getNew_order()){
			gv.setNew_order(false);
			gv.setTab_new_order(true);
			startActivity(new Intent(this, OrderActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		}
	}

	@Override
	public void onLocationChanged(Location loc) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}

	public void getPaymentWaiting(final String orderId, final String sum) {

		// Waits for payment of a closed order through ObserverPaymentRequest. The progress dialog
		// shows from onStart and is dismissed on either later callback. A non-null unpaid model
		// opens PaymentDialog with its currency, amount, URL and SMS flag, and onFinal finishes
		// TrackerActivity.
		final ProgressDialog progress_dialog = new ProgressDialog(this);

		progress_dialog.setCanceledOnTouchOutside(false);
		progress_dialog.setMessage(getString(R.string.pay_waiting)); // Setting Message


		new ObserverPaymentRequest(this, gv, orderId, new ObserverPaymentRequest.OnObservedChanges() {

			@Override
			public void onStart(Context context) {
				progress_dialog.show();
			}

			@Override
			public void onChanges(Context context, final ObserverPaymentRequest.UnpaidModel m) {
				if(!mDestroyed && progress_dialog != null && progress_dialog.isShowing()) progress_dialog.dismiss();
				if (m != null) {

					// NEW_TASK is added because the context passed to the callback may not be this
					// activity.
					Intent i = new Intent(context, PaymentDialog.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);

					i.putExtra("ORDER_WAIT_CASH_PAYMENT", true);
					i.putExtra("ORDER_CURRENCY", m.getCurrency());
					i.putExtra("ORDER_SUM", m.getValue());
					i.putExtra("ORDER_URL", m.getUrl());
					i.putExtra("SMS_BUTTON_IS_AVAILABLE", m.isSMSAvailable());

					MenuActivity.this.startActivity(i);
				}

			}

			@Override
			public void onFinal() {
				if(!mDestroyed && progress_dialog != null && progress_dialog.isShowing()) progress_dialog.dismiss();
				if(TrackerActivity.activity != null) TrackerActivity.activity.finish();
			}
		});
	}

	/**
	 * Waits for both request queues to empty before applying shared settings for another login, so
	 * requests queued under the old login are not sent with the new server settings. A progress
	 * dialog that cannot be cancelled stays up for the whole wait.
	 */
	public class OrderDataSendBeforeMultyLogin extends AsyncTask<Void, Void, Void> {
		String sharedText;
		Context c_context;
		public ProgressDialog progDailog;
		public OrderDataSendBeforeMultyLogin(String sharedText, Context context) {
			super();
			this.sharedText = sharedText;
			this.c_context = context;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progDailog = new ProgressDialog(c_context);
			progDailog.setMessage(c_context.getResources().getString(R.string.t_please_wait_before_exit));
			progDailog.setIndeterminate(false);
			progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDailog.setCancelable(false);
			progDailog.show();
		}
		@Override
		protected Void doInBackground(Void... params) {

			// Queues fill from slot 0, so a null first slot means that queue is empty. The loop
			// keeps polling once a second for as long as either first slot is filled.
			while(gv.getURL_take_order_list()[0] != null || gv.getURL_left_order()[0] != null){
				try
				{
						TimeUnit.SECONDS.sleep(1);

				}
				catch (InterruptedException e)
				{
						e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progDailog.dismiss();

			// Runs on the main thread after the wait, so readFromMultiDriver can show dialogs and
			// start activities.
			readFromMultiDriver(sharedText);

		}
	}

}
