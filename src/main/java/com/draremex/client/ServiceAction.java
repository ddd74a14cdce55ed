/*
 * Keeps a driver client running as a sticky foreground Android service. It loads stored settings,
 * trip state and tariff tables, then starts a GetHTTPdata2 thread and a TrackerAction thread. The
 * HTTP thread is given a Handler whose messages carry server response text. The Handler parses
 * each response into the shared Global_vars application object, raises sounds, toasts and
 * activities for orders, messages, auctions and assignments, and watches for lost contact to swap
 * server addresses. A location listener turns GPS fixes into trip distance and price using the
 * tariff tables those responses deliver. Answers to assigned orders are queued into request arrays
 * in Global_vars, and most state is mirrored to private files and SharedPreferences so a restart
 * can restore it.
 */
package com.draremex.client;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;

import com.draremex.data.Global_vars;
import com.draremex.data.Processing;
import com.draremex.http.GetHTTPdata2;
import com.draremex.other.Brand;
import com.draremex.other.PayLink;
import com.draremex.other.TrackerAction;
import com.draremex.other.dialogs.Dialog_new_order;
import com.draremex.other.dialogs.Dialog_sos;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The service is only started, never bound. onCreate loads the sound list and the main-thread
 * Handler. onStartCommand enters the foreground on every start, but it runs RunService only while
 * Global_vars reports Work_service 0. This keeps repeated starts from adding a second set of
 * listeners and threads.
 */
public class ServiceAction extends Service {
	Global_vars gv;
	GetHTTPdata2 http_get;
	private LocationManager locationManager;
	public Handler handler;
	TrackerAction tracker_action;
	/**
	 * Holds the time of the last response that carried a complete s block, or of the last server
	 * switch. chech_online measures its 30 second timeout from this value.
	 */
	long off_line_timer = System.currentTimeMillis();
	/**
	 * Static counter raised by processing for each parsed response that lacks a my_order block.
	 * Nothing in this class reads it back.
	 */
	public static int loaded_my_order_list_is_null = 0;
	/**
	 * Minutes chosen in the second assignment dialog; the accept request sends this value.
	 */
	int arrival_time = 0;
	/**
	 * The assignment dialog on screen. The first dialog stores itself here and the second dialog
	 * replaces it. The reminder and timeout threads started by the first dialog read this field.
	 */
	AlertDialog alertDialog;

	/**
	 * Optional custom sound files under the configured sound path. RunService creates them, and
	 * play_sound uses each one in place of its bundled sound when the file exists.
	 */
	private File soundID1, soundID2, soundID3, soundID4, soundID5, soundID6, soundID7, soundID8;
	/**
	 * The single shared player. Every play_sound branch stops and releases the previous player
	 * before creating a new one, so only one sound plays at a time.
	 */
	private static MediaPlayer mp;
	/**
	 * Set in onCreate to a Handler on the main looper. Toasts and the reminder sound are posted
	 * through it because their callers may run on other threads.
	 */
	private volatile Handler mMainHandler;

	public LocationListener locationListener = new LocationListener() {

		public void onLocationChanged(Location location) {
			// The current position is updated for every fix. Distance and price change only in the
			// tracker branch below.
			if (location != null) {
				gv.setLatitude(location.getLatitude());
				gv.setLongitude(location.getLongitude());

				// Distance and price build up only while the tracker is on. The stored last
				// location further down still moves with every fix.
				if (gv.isTracker_on()) {
					// getSpeed is in metres per second, and multiplying by 3600/1000 gives km/h;
					// 10 m/s is 36 km/h. A fix at 200 km/h or more, or below the waiting speed
					// from the login data, adds nothing and leaves the waiting counters running.
					if ((location.getSpeed() * 60 * 60 / 1000) < 200
							&& (location.getSpeed() * 60 * 60 / 1000) >= gv.getT_speed_wait()) {

						// m stays 0 on the first fix of a session because there is no earlier
						// location to measure from.
						double m = 0D;
						if (gv.getLast_location() != null) {
							// gps2m gives the metres between the previous and the current fix. A
							// nonzero coefficient then scales the value, so 50 m with a
							// coefficient of 1.1 becomes 55 m.
							m = gps2m(gv.getLatitude_last(), gv.getLongitude_last(), gv.getLatitude(),
									gv.getLongitude());

							// Коэфициент дистанции
							if (gv.get_dist_coef() != 0)
								m = m * gv.get_dist_coef();

							// A step longer than 200 m between two fixes, or a NaN from gps2m,
							// counts as 0. A GPS jump therefore adds neither distance nor price.
							if (m > 200 || Float.isNaN((float) m))
								m = 0;
						}
						// The step is rounded to whole metres before it is added. Data_clear is
						// set to 10 in this branch and to 11 in the other; the code shows only
						// these codes, not their use.
						if (!Float.isNaN((float) Math.rint(m))) {
							gv.setDistance(gv.getDistance() + (float) Math.rint(m));
							gv.setData_clear(10);
						} else {
							gv.setData_clear(11);
						}

						// cost_km starts at 0, and each block below may replace it, so the last
						// rule that applies sets the price. TrackerActivity.cost_km is updated on
						// every change so the screen shows the same value.
						double cost_km = 0;
						if (gv.getTarif_list() != null && gv.getTarif_list().length > 0) {
							// Tarif_list rows are indexed by Tarif_select + 1. Column 3 of the
							// selected row, when not empty, gives the base price per kilometre.
							if (!gv.getTarif_list()[gv.getTarif_select() + 1][3].isEmpty()) {
								cost_km = Double.parseDouble(gv.getTarif_list()[gv.getTarif_select() + 1][3]);
							}
							TrackerActivity.cost_km = cost_km;
						}

						if (gv.getArea_border() != null && gv.getTarif_area() != null) {
							// Если попадаем в сектор с собственным тарифом,
							// то цена за км берется из тарифа на сектор
							for (int k = 0; k < gv.getArea_border().length; k++) {
								// Each area_border row holds an area code in column 0 followed by
								// alternating coordinate pairs, so a row of 7 fields gives 3
								// points. Both coordinates are scaled by 100000 to integers; for
								// example 30.12345 becomes 3012345.
								int[] ms_koord_x = new int[(gv.getArea_border()[k].length - 1) / 2];
								int[] ms_koord_y = new int[(gv.getArea_border()[k].length - 1) / 2];
								for (int i = 1; i < gv.getArea_border()[k].length; i++) {
									if (i % 2 == 0) {
										ms_koord_x[(i / 2) - 1] = (int) (Double
												.parseDouble(gv.getArea_border()[k][i - 1]) * 100000);
										ms_koord_y[(i / 2) - 1] = (int) (Double
												.parseDouble(gv.getArea_border()[k][i]) * 100000);
									}
								}

								// The first value of each pair is tested against longitude and the
								// second against latitude. Both sides use the same 100000 scale.
								if (TrackerAction.isInsidePolygon(ms_koord_x, ms_koord_y,
										(int) (location.getLongitude() * 100000),
										(int) (location.getLatitude() * 100000))) {
									// Если полегон (сетка вокруг сектору)
									// опознан, то проверяем есть ли тариф на
									// сектор
									for (int i = 0; i < gv.getTarif_area().length; i++) {
										// tarif_area rows hold the tariff number in column 0, the
										// area code in column 1, a one-off entry amount in column
										// 2 and a per-kilometre price in column 3. A price of 0
										// keeps the price already chosen.
										if (gv.getTarif_area()[i][1].equals(gv.getArea_border()[k][0])) {
											// если тарифи совпадают с тарифом
											// выбраним
											// в настройках то назначаем цену за
											// км
											if (gv.getTarif_area()[i][0].equals(String.valueOf(gv.getTarif_select() + 1))) {
												if (Double.parseDouble(gv.getTarif_area()[i][3]) != 0) {
													cost_km = Double.parseDouble(gv.getTarif_area()[i][3]);
													TrackerActivity.cost_km = cost_km;
												}

												// Определяем находимся в
												// секторе или уже
												// были
												boolean not_in = true;
												// Area_in lists the areas already entered on this
												// trip. The entry amount is therefore charged once
												// per area, not once per fix inside it.
												if (gv.getArea_in() != null) {
													for (int j = 0; j < gv.getArea_in().length; j++) {
														if (gv.getArea_in()[j]
																.equals(gv.getTarif_area()[i][1])) {
															not_in = false;
														}
													}
												}

												// если зашли в сектор то
												// прибавляем сумму от сектора
												if (not_in
														&& Double.parseDouble(gv.getTarif_area()[i][2]) > 0) {
													// Добавляем код сектора
													String[] area_in;

													// The array grows by one slot per new area by
													// copying the old entries. The new code goes into
													// the last slot, and the entry amount is added to
													// Summ_area_add.
													if (gv.getArea_in() == null) {
														gv.setArea_in(new String[1]);
													} else {
														area_in = gv.getArea_in();
														gv.setArea_in(new String[area_in.length + 1]);
														for (int j = 0; j < area_in.length; j++) {
															gv.getArea_in()[j] = area_in[j];
														}
													}
													gv.getArea_in()[gv.getArea_in().length - 1] = gv.getTarif_area()[i][1];

													gv.setSumm_area_add(gv.getSumm_area_add()
															+ Double.parseDouble(gv.getTarif_area()[i][2]));
												}
											}
										}
									}
								}
							}
						}

						// Distance bands apply when column 0 equals the selected tariff number and
						// the distance in kilometres lies strictly between columns 1 and 2. Column
						// 3 then gives the price, so at 7.5 km a 5|10 band applies. At exactly 5
						// km neither a 0|5 nor a 5|10 band matches.
						if (gv.getTarif_list() != null && gv.getTarif_km() != null) {
							// Проверяем на вхождения текущего растояния по
							// решению
							// сэрвиса в диапазоны тарифных растояний
							for (int j = 0; j < gv.getTarif_km().length; j++) {
								if (Integer.parseInt(gv.getTarif_km()[j][0]) == (gv.getTarif_select() + 1)
										&& (gv.getDistance() / 1000) > Double.parseDouble(gv.getTarif_km()[j][1])
										&& (gv.getDistance() / 1000) < Double.parseDouble(gv.getTarif_km()[j][2])) {
									cost_km = Double.parseDouble(gv.getTarif_km()[j][3]);
									TrackerActivity.cost_km = cost_km;
								}
							}
						}

						// Обработка тарифов по шаговому (постоянному) времени
						if (gv.getTarif_list() != null && gv.getTarif_time() != null) {
							// TrackerActivity.getCalcPriceByTimeTariff picks the time-based rule,
							// and a negative type means no rule applies. Type 0 replaces the
							// price, type 1 adds an amount, and type 2 adds a percentage; price 20
							// on a cost of 10 gives 10 + 10*20/100 = 12. A ParseException keeps
							// the price found so far.
							try {
								TrackerActivity.TypeCostKm typeTariffSec = TrackerActivity.getCalcPriceByTimeTariff(gv);

								if (typeTariffSec.type >= 0) {
									switch (typeTariffSec.type) {

										case 0: // Заменить цену
										{
											cost_km = typeTariffSec.price;
											TrackerActivity.cost_km = cost_km;
										}
										break;
										case 1: // Менять "на" сумму
										{
											cost_km = cost_km + typeTariffSec.price;
											TrackerActivity.cost_km = cost_km;
										}
										break;
										case 2: // Менять "в +"
										{
											cost_km = cost_km + ((typeTariffSec.price * cost_km) / 100);
											TrackerActivity.cost_km = cost_km;
										}
										break;
										default:
											break;
									}

									Log.e("Tariff_Time", String.format(
											"in service type: %s, price: %s calc price: %s",
											typeTariffSec.type,
											typeTariffSec.price,
											TrackerActivity.cost_km));
								}

							} catch (ParseException e) {
								e.printStackTrace();
							}
						}

						// Пока не пройдено минимальное расстояние тарифа,
						// сумма считается по цене минимального расстояния
						if (gv.getTarif_list() != null
								&& !gv.getTarif_list()[gv.getTarif_select() + 1][1].isEmpty()
								&& (gv.getDistance() / 1000) < Double.parseDouble(gv.getTarif_list()[gv
										.getTarif_select() + 1][1])) {
							// Below the tariff's minimum distance (column 1, in km), the price per
							// kilometre is the minimum price (column 2) divided by that distance;
							// 50 over 2 km gives 25. This step's share, 25 * 40 m / 1000 = 1.0 for
							// a 40 m step, goes to Summ_dist_min. cost_km is then zeroed so
							// Summ_dist does not count the step again.
							cost_km = Double.parseDouble(gv.getTarif_list()[gv.getTarif_select() + 1][2]) / Double
									.parseDouble(gv.getTarif_list()[gv.getTarif_select() + 1][1]);
							TrackerActivity.cost_km = cost_km;

							gv.setSumm_dist_min(gv.getSumm_dist_min()
									+ cost_km * m / 1000);

							cost_km = 0;
						}

						// Tracker type 0 adds only this step at the current price, so a price
						// change affects only new metres. Type 1 reprices the whole distance at
						// the current price on every fix. Any other type leaves Summ_dist
						// unchanged.
						switch (gv.getTracker_type()) {
							case 0:
								gv.setSumm_dist(gv.getSumm_dist() + (m * cost_km / 1000));
								break;
							case 1:
								gv.setSumm_dist(gv.getDistance() * cost_km / 1000);
								break;
							default:
								break;
						}

						// Moving at or above the waiting speed resets the waiting time and flag.
						gv.setTime_wait_to_wait(0);
						gv.setTime_waiting(false);
					}
				}

				// The last location is stored even when the tracker is off or the speed was out of
				// range. The next step is measured from here, so metres covered while out of range
				// are never counted.
				gv.setLast_location(location);
				gv.setLatitude_last(location.getLatitude());
				gv.setLongitude_last(location.getLongitude());
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
			Log.i("locationChanged", "Provider enabled");
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.i("locationChanged", "onGpsStatusChange");
		}
	};

	/**
	 * Counts the satellites used in the current fix on each satellite status event. The other GPS
	 * events do nothing.
	 */
	@SuppressLint("MissingPermission")
	final GpsStatus.Listener onGpsStatusChange = new GpsStatus.Listener() {
		public void onGpsStatusChanged(int event) {
			Log.i("locationChanged", "onGpsStatusChange");
			switch (event) {
			case GpsStatus.GPS_EVENT_STARTED:
			case GpsStatus.GPS_EVENT_FIRST_FIX:
			default:
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				GpsStatus gpsStatus = locationManager.getGpsStatus(null);
				// The count restarts at 0 for every status event and is then rebuilt from the
				// satellite list.
				gv.setSatelit_fix(0);

				for (GpsSatellite satellite : gpsStatus.getSatellites()) {
					if (satellite.usedInFix())
						gv.setSatelit_fix(gv.getSatelit_fix() + 1);
				}
			}
		}
	};

/**
 * Global_vars is the application object, shared by every part of the client.
 */
public void onCreate() {
	super.onCreate();
	gv = (Global_vars) getApplicationContext();
	try {
		// The sound list is filled here so play_sound has resource ids even before RunService
		// runs. An IOException is printed and does not stop the service.
		open_selected_sounds();
	} catch (IOException e) {
		e.printStackTrace();
	}
	// Bound to the main looper so that posted toasts and sounds run on the UI thread, whichever
	// thread posts them.
	mMainHandler = new Handler(Looper.getMainLooper());
}

	/**
	 * Looks up the string resource and passes the text to the plain-text overload.
	 */
	private void showToastMsg(@StringRes int text_id, final int aDuration) {
		String text = getResources().getString(text_id);
		showToastMsg(text, aDuration);
	}

	/**
	 * Toast needs a looper thread, so the call is posted to the main Handler instead of running on
	 * the caller's thread.
	 */
	private void showToastMsg(final String aText, final int aDuration) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getBaseContext(), aText, aDuration).show();
			}
		});
	}

	/**
	 * Shows a toast with its text size set to size. It assumes the toast's default view is a
	 * ViewGroup whose first child is a TextView. When cycled is true, the toast is shown again
	 * every second for the new-order window delay minus one second, so 5000 ms gives about 4
	 * seconds of repeats.
	 */
	private void showToastMsg(final String aText, final int size, final int aDuration, final boolean cycled) {

		mMainHandler.post(new Runnable() {
			@Override
			public void run() {

				final Toast tag = Toast.makeText(ServiceAction.this.getBaseContext(), aText, aDuration);

				TextView tv = (TextView) ((ViewGroup) tag.getView()).getChildAt(0);
				tv.setTextSize(size);

				if (cycled) {
					new CountDownTimer(gv.getNew_order_window_delay() - 1000, 1000) {
						public void onTick(long millisUntilFinished) {
							tag.show();
						}

						public void onFinish() {
							tag.show();
						}
					}.start();
				} else {
					tag.show();
				}

			}
		});
	}

	/**
	 * Builds the ongoing notification and moves the service to the foreground. Tapping the
	 * notification reopens actClass with the fromNotification extra. A second action opens
	 * SosActivity on API levels above 15.
	 */
	private void createNotificationStartForeground(final Class actClass) {
		final String CHANNEL_ID = "driver_service";
		String CHANNEL_DESCRIPTION = "Taxi Service";
		Intent notificationIntent = new Intent(getApplicationContext(), actClass);
		notificationIntent.putExtra("fromNotification", true);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

		String channelId = null;
		// Notification channels exist only from API 26. Below that, channelId stays null and the
		// builder is given null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			channelId = createNotificationChannel(CHANNEL_ID, CHANNEL_DESCRIPTION);
		}

		// Both PendingIntents take their request code from the current time cast to int, with
		// flags 0.
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), notificationIntent, 0);
		Intent showMsgIntent = new Intent(getApplicationContext(), SosActivity.class);
		PendingIntent piSos = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), showMsgIntent, 0);

		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(this, channelId)
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle(getString(R.string.app_name))
						.setContentText(getString(R.string.t_back_to_work))
						.setContentIntent(pendingIntent)
						.setAutoCancel(false)
						.setOngoing(true);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			builder.addAction(R.drawable.sos_notification, getString(R.string.btn_sos), piSos);
		}

		// A fixed id means that repeated onStartCommand calls replace the same notification rather
		// than adding new ones.
		startForeground(1337, builder.build());
	}

	@RequiresApi(Build.VERSION_CODES.O)
	private String createNotificationChannel(String channelId, String channelName){
		// IMPORTANCE_NONE keeps the channel silent. The id is returned so the builder uses the
		// same channel.
		NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
		chan.setLightColor(Color.BLUE);
		chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (manager != null) {
			manager.createNotificationChannel(chan);
		}
		return channelId;
	}

	/**
	 * Rebuilds Sound_list from a private file that names one raw resource per line; getIdentifier
	 * gives 0 for an unknown name. Any read error is swallowed and keeps the lines read so far.
	 * When the list ends up empty, five defaults are added in a fixed order.
	 */
	private void open_selected_sounds() throws IOException {
		gv.getSound_list().clear();
		try {
			BufferedReader br = new BufferedReader( new InputStreamReader(openFileInput(gv.getF_selected_sounds())));
			String str;
			while ((str = br.readLine()) != null) {
				gv.getSound_list().add(getResources().getIdentifier(str, "raw", getPackageName()));
			}
			br.close();
		}
		catch (Exception e)
		{
		}

		// Если файл пуст или не был найден, то загрузим по умолчанию
		if (gv.getSound_list().size() == 0) {
			// The order matters: play_sound uses index id-1 for sounds 1 to 4 and index 4 for
			// sound 6.
			gv.getSound_list().add(R.raw.neworder);
			gv.getSound_list().add(R.raw.ordersapply);
			gv.getSound_list().add(R.raw.message);
			gv.getSound_list().add(R.raw.newprorder);
			gv.getSound_list().add(R.raw.offline);
		}
	}

	/**
	 * Returns null, so the service cannot be bound and works only through start commands.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

public int onStartCommand(Intent intent, int flags, int startId) {
	Class actActivity;
	try {
		// The extra names the activity class to reopen from the notification. A missing extra or a
		// null intent makes forName or the lookup throw. Both cases, like an unknown class name,
		// fall back to MenuActivity.
		actActivity = Class.forName(intent.getStringExtra("lastActivity"));
	} catch (ClassNotFoundException e) {
		e.printStackTrace();
		actActivity = MenuActivity.class;
	} catch (NullPointerException e){
		e.printStackTrace();
		actActivity = MenuActivity.class;
	}
	createNotificationStartForeground(actActivity);
	Log.e("LOGIN", "Service start command");
	// Work_service works as a run-once flag across start commands; onDestroy resets it so a later
	// start runs RunService again.
	if (gv.getWork_service() == 0) {
		gv.setWork_service(1);
		RunService();
	}
	// START_STICKY asks the system to recreate the service after it is killed. A restart may
	// deliver a null intent, which is covered above.
	return START_STICKY;
}

	public void onDestroy() {
		// Clearing the flag first lets the next onStartCommand run RunService again.
		gv.setWork_service(0);
		if (this.locationManager != null) {
			this.locationManager.removeGpsStatusListener(this.onGpsStatusChange);
			this.locationManager.removeUpdates(this.locationListener);
		}
		// Both threads are told to stop through their set_do_action flags. The service does not
		// wait for them to finish.
		if (http_get != null)
			http_get.set_do_action(false);
		if (tracker_action != null)
			tracker_action.set_do_action(false);
		super.onDestroy();
		Log.e("LOGIN", "Service onDestroy");
		stopSelf();
		stopForeground(true);
	}

	/**
	 * Order matters here. open_file must set the sound path before the sound files are built.
	 * loadTaxom restores trip state before any response arrives. The Handler must exist before
	 * GetHTTPdata2 is given it. Tariffs are read from file only when none are in memory yet.
	 */
	@SuppressLint("MissingPermission")
	private void RunService() {
		this.gv = ((Global_vars) getApplicationContext());
		this.locationManager = ((LocationManager) getSystemService(LOCATION_SERVICE));
		this.locationManager.addGpsStatusListener(this.onGpsStatusChange);
		// GPS updates have no minimum interval and a 5 m minimum distance, delivered to
		// locationListener.
		this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 5.0F, this.locationListener);

		open_file();
		loadTaxom();
		loadLoginSetup();
		if (gv.getTarif_list() == null)
			load_tarif();

		soundID1 = new File(gv.getS_sound_path(), "neworder.mp3");
		soundID2 = new File(gv.getS_sound_path(), "ordersapply.mp3");
		soundID3 = new File(gv.getS_sound_path(), "message.mp3");
		soundID4 = new File(gv.getS_sound_path(), "newprorder.mp3");
		soundID5 = new File(gv.getS_sound_path(), "online.mp3");
		soundID6 = new File(gv.getS_sound_path(), "offline.mp3");
		soundID7 = new File(gv.getS_sound_path(), "sos.mp3");
		soundID8 = new File(gv.getS_sound_path(), "auction.mp3");

		// The Handler is created on the thread that runs RunService, which is the thread
		// onStartCommand runs on. Each message carries one response string.
		this.handler = new Handler() {
			public void handleMessage(Message msg) {
				String response = (String) msg.obj;
				try {
					// Malformed fields in a response are logged and the rest of processing is
					// skipped. chech_online and saveTaxom still run for that response.
					processing(response);
				} catch (NumberFormatException | IndexOutOfBoundsException | NullPointerException e) {
					Log.e("ServiceActionLog", "Malformed server response", e);
				}
				chech_online(response);
				saveTaxom();

			}
		};

		// The request period is given in seconds and stored in milliseconds; "7" becomes 7000. A
		// missing or non-numeric value gives 5000.
		try {
			gv.setHttp_timer(Integer.parseInt(gv.getRequest_timer())*1000);
		} catch (NumberFormatException e) {
			gv.setHttp_timer(5000);
		}


		// The threads start last, after the settings, the tariffs and the Handler are ready.
		http_get = new GetHTTPdata2(handler, gv);
		http_get.start();

		tracker_action = new TrackerAction(gv);
		tracker_action.start();
	}

	private void service_stop() {
		stopSelf();
	}

	/**
	 * Reads the settings file: one pipe-separated record of address, key, login, password, sound
	 * path, second address, second key, text size and new-order window delay. Lines are joined
	 * without separators. Missing trailing fields stay empty, and a bad text size or delay falls
	 * back to 100 or 5000.
	 */
	private void open_file() {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					openFileInput(gv.getF_setup())));
			String str;
			StringBuilder text = new StringBuilder();
			while ((str = br.readLine()) != null) {
				text.append(str);
			}

			String str_text = text.toString();
			// The pipe is escaped because split takes a regular expression.
			String[] mass_set = str_text.split("\\|");

			br.close();

			String[] ip1 = null;
			String ip1_str = "";
			String key1 = "";
			String login = "";
			String password = "";
			String s_sound = "";

			String ip2_str = "";
			String key2 = "";

			if (mass_set != null && mass_set.length >= 1) {
				ip1_str = mass_set[0];
				ip1 = ip1_str.split("\\.");
			}
			if (mass_set != null && mass_set.length >= 2) {
				key1 = mass_set[1];
			}
			if (mass_set != null && mass_set.length >= 3) {
				login = mass_set[2];
			}
			if (mass_set != null && mass_set.length >= 4) {
				password = mass_set[3];
			}
			if (mass_set != null && mass_set.length >= 5) {
				s_sound = mass_set[4];
			}

			if (mass_set != null && mass_set.length >= 6) {
				ip2_str = mass_set[5];
			}
			if (mass_set != null && mass_set.length >= 7) {
				key2 = mass_set[6];
			}

			if (mass_set != null && mass_set.length >= 8) {
				try {
					gv.setTextSize(Integer.parseInt(mass_set[7]));
				} catch (Exception e) {
					e.printStackTrace();
					gv.setTextSize(100);
				}
			}

			if (mass_set != null && mass_set.length >= 9) {
				try {
					gv.setNew_order_window_delay(Integer.parseInt(mass_set[8]));
				} catch (Exception e) {
					e.printStackTrace();
					gv.setNew_order_window_delay(5000);
				}
			}

			// Three character-based codes are computed from the address, for comparison with the
			// stored key.
			int ip_code_main = get_code(ip1_str);
			int ip_code_main2 = get_code2(ip1_str);
			int ip_code_main3 = get_code3(ip1_str);
			// A port after ':' in the fourth part is cut off before the arithmetic; "1:8080"
			// becomes "1".
			if (ip1.length > 3 && ip1[3].contains(":")) {
				ip1[3] = ip1[3].substring(0, ip1[3].indexOf(":"));
			}
			if (ip1 != null) {
				if (!(ip_code_main != 1
						&& ip_code_main == Integer.parseInt(key1)
						|| ip_code_main2 != 1
						&& ip_code_main2 == Integer.parseInt(key1)
						|| ip_code_main3 != 1
						&& ip_code_main3 == Integer.parseInt(key1)
						|| ip1.length == 4
								&& !key1.isEmpty()
								&& !login.isEmpty()
								&& !password.isEmpty()
								&& Integer.parseInt(ip1[0]) * 15
										+ Integer.parseInt(ip1[1]) * 4
										+ Integer.parseInt(ip1[2]) * 1989
										- Integer.parseInt(ip1[3]) == Integer
											.parseInt(key1)))
					return;
			} else
				return;

			// The first-address settings are stored only after the check above passes.
			gv.setS_ip_address(ip1_str);
			gv.setS_key(key1);
			gv.setS_login(login);
			gv.setS_pass(password);
			gv.setS_sound_path(s_sound);

			if (gv.getS_ip_address_active() == "")
				// Берем основной адрес сервера если еще не назначен актинвный
				gv.setS_ip_address_active(gv.getS_ip_address());

			// проверим рабочий ли ключ для второго адреса
			ip_code_main = get_code(ip2_str);
			// If key2 is empty or not a number, parseInt throws and the catch at the end ends the
			// method. The first-address settings stay stored, and the second address keeps its
			// earlier value.
			ip_code_main2 = get_code2(ip2_str);
			ip_code_main3 = get_code3(ip2_str);
			String[] ip2 = ip2_str.split("\\.");
			if (ip2.length > 3 && ip2[3].contains(":")) {
				ip2[3] = ip2[3].substring(0, ip2[3].indexOf(":"));
			}
			if (ip2 != null)
			{
				// The second address passes either through a code match or through the same
				// arithmetic test as the first. The arithmetic test does not look at login or
				// password. An address that fails both tests is cleared to empty strings.
				if ((ip_code_main == 1
						|| ip_code_main != Integer.parseInt(key2))
						&& (ip_code_main2 == 1
						|| ip_code_main2 != Integer.parseInt(key2))
						&& (ip_code_main3 == 1
						|| ip_code_main3 != Integer.parseInt(key2)))
				{
					// Если ключ не простой, но по правилам это обратный адрес, иначе не применимаем и очищаем
					if (!(ip2.length == 4 && !key2.isEmpty() && (Integer.parseInt(ip2[0])* 15
											+ Integer.parseInt(ip2[1]) * 4
											+ Integer.parseInt(ip2[2]) * 1989
											- Integer.parseInt(ip2[3])) == Integer.parseInt(key2)))
					{
						gv.setS_ip_address2("");
						gv.setS_key2("");
					}
					else
					{
						gv.setS_ip_address2(ip2_str);
						gv.setS_key2(key2);
					}
				}
				else
				{
					gv.setS_ip_address2(ip2_str);
					gv.setS_key2(key2);
				}
			}
			else
			{
				gv.setS_ip_address2("");
				gv.setS_key2("");
			}

			// When the primary address is one of two built-in addresses and no secondary is set,
			// the other built-in address and its key are filled in. saveSettings then writes them
			// back to the file.
			if (gv.getS_ip_address().equals("203.0.113.10") && gv.getS_ip_address2().equals("")) {
				gv.setS_ip_address2("dispatch.example");
				gv.setS_key2("3007");
				saveSettings();
			} else if (gv.getS_ip_address().equals("dispatch.example") && gv.getS_ip_address2().equals("")) {
				gv.setS_ip_address2("203.0.113.10");
				gv.setS_key2("135219");
				saveSettings();
			}

		} catch (FileNotFoundException e) {
		} catch (NumberFormatException e) {// пустой или нечисловой ключ - неверные настройки, не загружаем
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

 /**
  * Runs the same address and key checks on the values in gv, without the login and password
  * condition, and returns without writing if the primary fails. Unlike open_file, it always resets
  * the active address to the primary. It then writes the same nine pipe-separated fields that
  * open_file reads.
  */
 public void saveSettings() {
		
		String[] ip1 = null;
		String ip1_str = gv.getS_ip_address();
		String key1 = gv.getS_key();
		
		String[] ip2 = null;
		String ip2_str = gv.getS_ip_address2();
		String key2 = gv.getS_key2();
		
		String login = gv.getS_login();
		String password = gv.getS_pass();
		String s_sound = gv.getS_sound_path();
		
		
		
		int ip_code_main = get_code(ip1_str);
		int ip_code_main2 = get_code2(ip1_str);
		int ip_code_main3 = get_code3(ip1_str);
		ip1 = ip1_str.split("\\.");
		if (ip1.length > 3 && ip1[3].contains(":")) {
			ip1[3] = ip1[3].substring(0, ip1[3].indexOf(":"));
		}
		if (ip1 != null) {
			if (!(ip_code_main != 1
					&& ip_code_main == Integer.parseInt(key1)
					|| ip_code_main2 != 1
					&& ip_code_main2 == Integer.parseInt(key1)
					|| ip_code_main3 != 1
					&& ip_code_main3 == Integer.parseInt(key1)
					|| ip1.length == 4
							&& !key1.isEmpty()
							&& Integer.parseInt(ip1[0]) * 15
									+ Integer.parseInt(ip1[1]) * 4
									+ Integer.parseInt(ip1[2]) * 1989
									- Integer.parseInt(ip1[3]) == Integer
										.parseInt(key1)))
				return;
		} else
			return;

		gv.setS_ip_address(ip1_str);
		gv.setS_ip_address_active(gv.getS_ip_address());
		gv.setS_key(key1);
		gv.setS_login(login);
		gv.setS_pass(password);
		gv.setS_sound_path(s_sound);

		ip_code_main = get_code(ip2_str);
		ip_code_main2 = get_code2(ip2_str);
		ip_code_main3 = get_code3(ip2_str);
		ip2 = ip2_str.split("\\.");
		if (ip2.length > 3 && ip2[3].contains(":")) {
			ip2[3] = ip2[3].substring(0, ip2[3].indexOf(":"));
		}
		if (ip2 != null) {
			if ((ip_code_main == 1
					|| ip_code_main != Integer.parseInt(key2))
					&& (ip_code_main2 == 1
					|| ip_code_main2 != Integer.parseInt(key2))
					&& (ip_code_main3 == 1
					|| ip_code_main3 != Integer.parseInt(key2)))
			{
				// Если ключ не простой, но по правилам это обратный адрес, иначе не применимаем и очищаем
				if (!(ip2.length == 4 && !key2.isEmpty() && (Integer.parseInt(ip2[0])* 15
										+ Integer.parseInt(ip2[1]) * 4
										+ Integer.parseInt(ip2[2]) * 1989
										- Integer.parseInt(ip2[3])) == Integer.parseInt(key2)))
				{
					gv.setS_ip_address2("");
					gv.setS_key2("");
				}
				else
				{
					gv.setS_ip_address2(ip2_str);
					gv.setS_key2(key2);
				}
			}
			else
			{
				gv.setS_ip_address2(ip2_str);
				gv.setS_key2(key2);
			}
		}
		else
		{
			gv.setS_ip_address2("");
			gv.setS_key2("");
		}

        // Field order must match the indices 0 to 8 that open_file reads. A write failure is
        // ignored.
        String unit_s = gv.getS_ip_address() + "|" + gv.getS_key() + "|"
                        + gv.getS_login() + "|" + gv.getS_pass() + "|"
                        + gv.getS_sound_path() + "|" + gv.getS_ip_address2() + "|" + gv.getS_key2() + "|" + gv.getTextSize() + "|" + gv.getNew_order_window_delay();
                try {
                        FileOutputStream fos = openFileOutput(gv.getF_setup(), MODE_PRIVATE);
                        fos.write(unit_s.getBytes());
                        fos.close();
                        } catch (IOException e) {
                } 
	}

	/**
	 * Multiplies a running product by a digit assigned to each lower-case letter and to ':'; other
	 * characters leave it unchanged. "we" gives 2*3 = 6. An address made only of digits and dots
	 * gives 1, which the callers treat as no code. A long string can overflow int without any
	 * error.
	 */
	private int get_code(String str) {
		int res = 1;
		for (int i = 0; i < str.length(); i++) {
			if (str.substring(i, i + 1).equals("q"))
				res *= 1;
			if (str.substring(i, i + 1).equals("w"))
				res *= 2;
			if (str.substring(i, i + 1).equals("e"))
				res *= 3;
			if (str.substring(i, i + 1).equals("r"))
				res *= 4;
			if (str.substring(i, i + 1).equals("t"))
				res *= 5;
			if (str.substring(i, i + 1).equals("y"))
				res *= 6;
			if (str.substring(i, i + 1).equals("u"))
				res *= 7;
			if (str.substring(i, i + 1).equals("i"))
				res *= 8;
			if (str.substring(i, i + 1).equals("o"))
				res *= 9;
			if (str.substring(i, i + 1).equals("p"))
				res *= 1;
			if (str.substring(i, i + 1).equals("a"))
				res *= 2;
			if (str.substring(i, i + 1).equals("s"))
				res *= 3;
			if (str.substring(i, i + 1).equals("d"))
				res *= 4;
			if (str.substring(i, i + 1).equals("f"))
				res *= 5;
			if (str.substring(i, i + 1).equals("g"))
				res *= 6;
			if (str.substring(i, i + 1).equals("h"))
				res *= 7;
			if (str.substring(i, i + 1).equals("j"))
				res *= 8;
			if (str.substring(i, i + 1).equals("k"))
				res *= 9;
			if (str.substring(i, i + 1).equals("l"))
				res *= 1;
			if (str.substring(i, i + 1).equals("z"))
				res *= 2;
			if (str.substring(i, i + 1).equals("x"))
				res *= 3;
			if (str.substring(i, i + 1).equals("c"))
				res *= 4;
			if (str.substring(i, i + 1).equals("v"))
				res *= 5;
			if (str.substring(i, i + 1).equals("b"))
				res *= 6;
			if (str.substring(i, i + 1).equals("n"))
				res *= 7;
			if (str.substring(i, i + 1).equals("m"))
				res *= 8;
			if (str.substring(i, i + 1).equals(":"))
				res *= 9;
		}

		return res;
	}

	/**
	 * Mixes additions and multiplications per character, and doubles for any unlisted character,
	 * digits and dots included. "1.2" gives 1*2*2*2 = 8. An empty string gives 1; any character
	 * raises the value above 1 unless it overflows.
	 */
	private int get_code2(String str) {
		int res = 1;
		for (int i = 0; i < str.length(); i++) {
			switch (str.substring(i, i + 1)) {
			case "q":
				res += 1;
				break;
			case "w":
				res *= 2;
				break;
			case "e":
				res *= 3;
				break;
			case "r":
				res *= 4;
				break;
			case "t":
				res = res + 5;
				break;
			case "y":
				res = res + 6;
				break;
			case "u":
				res = res + 7;
				break;
			case "i":
				res = res + 8;
				break;
			case "o":
				res = res + 9;
				break;
			case "p":
				res = res + 1;
				break;
			case "a":
				res *= 2;
				break;
			case "s":
				res *= 3;
				break;
			case "d":
				res *= 4;
				break;
			case "f":
				res = res + 5;
				break;
			case "g":
				res = res + 6;
				break;
			case "h":
				res = res + 7;
				break;
			case "j":
				res = res + 8;
				break;
			case "k":
				res = res + 9;
				break;
			case "l":
				res = res + 1;
				break;
			case "z":
				res *= 2;
				break;
			case "x":
				res *= 3;
				break;
			case "c":
				res *= 4;
				break;
			case "v":
				res = res + 5;
				break;
			case "b":
				res = res + 6;
				break;
			case "n":
				res = res + 7;
				break;
			case "m":
				res = res + 8;
				break;
			case ":":
				res = res + 9;
				break;
			default:
				res *= 2;
				break;
			}
		}

		return res;
	}

	/**
	 * Same table as get_code except that ':' is not counted. With a port, the two differ by a
	 * factor of 9: "ab:1" gives 108 in get_code and 12 here.
	 */
	private int get_code3(String str) {
		int res = 1;
		for (int i = 0; i < str.length(); i++) {
			if (str.substring(i, i + 1).equals("q"))
				res *= 1;
			if (str.substring(i, i + 1).equals("w"))
				res *= 2;
			if (str.substring(i, i + 1).equals("e"))
				res *= 3;
			if (str.substring(i, i + 1).equals("r"))
				res *= 4;
			if (str.substring(i, i + 1).equals("t"))
				res *= 5;
			if (str.substring(i, i + 1).equals("y"))
				res *= 6;
			if (str.substring(i, i + 1).equals("u"))
				res *= 7;
			if (str.substring(i, i + 1).equals("i"))
				res *= 8;
			if (str.substring(i, i + 1).equals("o"))
				res *= 9;
			if (str.substring(i, i + 1).equals("p"))
				res *= 1;
			if (str.substring(i, i + 1).equals("a"))
				res *= 2;
			if (str.substring(i, i + 1).equals("s"))
				res *= 3;
			if (str.substring(i, i + 1).equals("d"))
				res *= 4;
			if (str.substring(i, i + 1).equals("f"))
				res *= 5;
			if (str.substring(i, i + 1).equals("g"))
				res *= 6;
			if (str.substring(i, i + 1).equals("h"))
				res *= 7;
			if (str.substring(i, i + 1).equals("j"))
				res *= 8;
			if (str.substring(i, i + 1).equals("k"))
				res *= 9;
			if (str.substring(i, i + 1).equals("l"))
				res *= 1;
			if (str.substring(i, i + 1).equals("z"))
				res *= 2;
			if (str.substring(i, i + 1).equals("x"))
				res *= 3;
			if (str.substring(i, i + 1).equals("c"))
				res *= 4;
			if (str.substring(i, i + 1).equals("v"))
				res *= 5;
			if (str.substring(i, i + 1).equals("b"))
				res *= 6;
			if (str.substring(i, i + 1).equals("n"))
				res *= 7;
			if (str.substring(i, i + 1).equals("m"))
				res *= 8;
		}

		return res;
	}

	/**
	 * Reads the tariff file written by processing, one row per line with pipe-separated columns,
	 * into Tarif_list. Joining with "<br>" and splitting again only rebuilds the lines. A missing
	 * file leaves Tarif_list unchanged.
	 */
	private void load_tarif() {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					openFileInput(gv.getF_tarif())));
			String str;
			StringBuilder text_readed = new StringBuilder();
			while ((str = br.readLine()) != null) {
				text_readed.append(str + "<br>");
			}
			String[] txt = text_readed.toString().split("<br>");
			String[][] file_text = new String[txt.length][];

			for (int i = 0; i < txt.length; i++) {
				file_text[i] = txt[i].split("\\|");
			}
			gv.setTarif_list(file_text);
			br.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs for every Handler message, including null or failed responses. A response with both s
	 * tags resets the timer. Once 30 seconds pass without one, the offline sound plays and the
	 * active address swaps between primary and secondary, if the other one is set. The timer then
	 * restarts, so the next swap needs another 30 seconds.
	 */
	private void chech_online(String line) {
		// Time_service records that the Handler processed a message, whatever the content.
		gv.setTime_service(System.currentTimeMillis());
		if (line != null && line.indexOf("<s>") != -1
				&& line.indexOf("</s>") != -1)
			off_line_timer = System.currentTimeMillis();
		else if (System.currentTimeMillis() - off_line_timer > 30 * 1000) {
			play_sound(6);
			// Если работа идет с серевером 1 IP то переключаем на IP2 и на оборот
			// серверы (2 и 1)
			if (gv.getS_ip_address_active().equals(gv.getS_ip_address())
					&& gv.getS_ip_address2() != "") {
				gv.setS_ip_address_active(gv.getS_ip_address2());
			} else if (gv.getS_ip_address_active().equals(
					gv.getS_ip_address2())
					&& gv.getS_ip_address() != "") {
				gv.setS_ip_address_active(gv.getS_ip_address());
			}
			off_line_timer = System.currentTimeMillis();
		}

	}

	/**
	 * Adds a message to the top of the message file as "dd.MM.yy HH:mm|text". The existing lines
	 * are read first, up to 31 of them, since the count is checked before it is increased. The
	 * file therefore keeps the newest messages first with an upper bound. A missing file starts an
	 * empty history.
	 */
	private void add_message_to_file(String message_str_new) {
		int count_line = 0;
		String message_str = "";
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					openFileInput(gv.getF_message())));
			String str;
			while ((str = br.readLine()) != null && count_line <= 30) {
				count_line++;
				message_str += str + "\r\n";
			}
			br.close();

		} catch (IOException e) {
		}
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HH:mm",
					Locale.getDefault());
			Date datum = new Date();
			String screen_date = sdf.format(datum);
			message_str = screen_date + "|" + message_str_new + "\r\n"
					+ message_str;
			FileOutputStream fos = openFileOutput(gv.getF_message(),
					MODE_PRIVATE);
			fos.write(message_str.getBytes());
			fos.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Empties the message file by writing zero bytes over it.
	 */
	private void clear_message() {
		String data = "";
		try {
			FileOutputStream fos = openFileOutput(gv.getF_message(),
					MODE_PRIVATE);
			fos.write(data.getBytes());
			fos.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Rewrites an upper-case route text for speaking: street abbreviations surrounded by spaces
	 * become a single space, " - " becomes a route word, and '/' becomes a fraction word. The
	 * replacements match only upper-case text with the exact spacing shown.
	 */
	private String get_route(String route) {
		String route_temp = route
				.replace(" УЛ ", " ")
				.replace(" УЛ. ", " ")
				.replace(" П-Т ", " ")
				.replace(" ПР ", " ")
				.replace(" ПР. ", " ")
				.replace(" ПЕР ", " ")
				.replace(" ПЕР. ", " ")
				.replace(" - ", " МАРШРУТ ")
				.replace(" Д:", "").replace(" П:", " ПОДЪЕЗД ")
				.replace("/", " ДРОБЬ ");
		return route_temp;
	}

	// Проверяеит поступила ли команда на клиент или нет
	private Boolean check_command(String[][] message_in) {
		// The first cell of the first message row is checked. A null message is never a command.
		Boolean res = false;
		if (message_in == null)
			return res;
		// "#clear" empties the stored message history.
		if (message_in[0][0].equals("#clear")) {
			clear_message();
			res = true;
		} else if (message_in[0][0].length() >= 4
				&& message_in[0][0].substring(0, 4).equals("#sos")) {
			// A text starting with "#sos" is stored whole, opens Dialog_sos in a new task and
			// plays sound 7. Returning true keeps it out of the normal message window.
			gv.setCall_sos(message_in[0][0]);

			Intent dialog = new Intent(getBaseContext(), Dialog_sos.class);
			dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplication().startActivity(dialog);
			play_sound(7);
			res = true;
		}

		return res;
	}

	// Парсинг всего ответа с сервера
	private void processing(String txt) {

		// parser_check tells whether a named block is present, and parser returns its rows of
		// fields or null. Nothing is applied unless the response has an s block.
		Processing proc = new Processing();
		String[][] mass = null;

		// проверка данных всего обмена s для начала работы парсеров
		if (proc.parser_check("s", txt)) {
			// Orders hidden by the user are always removed. The radius filter runs first, and only
			// when a radius is set. A response without orders sets the list to null.
			if (proc.parser("order", txt) != null) {
				if (gv.getRadius_filter() > 0)
					gv.setOrder_list(filterHiddenOrders(filterOrders(proc.parser("order", txt))));
				else
					gv.setOrder_list(filterHiddenOrders(proc.parser("order", txt)));

				Log.e("TEST", "RADIUS STATUS : " + gv.getAutoget_radius_filter() + " >> " + (gv.getT_allow_autoget_orders_in_radius().equals("t")));

				// Automatic taking runs here, before the highest order id is updated further down.
				// It therefore compares against the highest id from earlier responses.
				if (gv.getAutoget_radius_filter() > 0
						&& gv.getT_allow_autoget_orders_in_radius().equals("t"))
					filterAutoGetOrders();

			} else {
				// Если список не пришёл то с 0
				gv.setOrder_list(mass);
			}
			
			// This list, like others set without a presence check, becomes null when its block is
			// missing.
			gv.setPr_order_list(proc.parser("pr_order", txt));

			if (proc.parser_check("my_order", txt)) {
				gv.setMy_order_list(proc.parser("my_order", txt));
			} else {
				gv.setMy_order_list(mass);
				loaded_my_order_list_is_null++;
			}
			
			// When the device clock is out of sync, trip state and the pending request queue are
			// saved first, and SyncWarning opens with the sync period. The service then stops
			// itself, but the rest of this method still runs for this response.
			if (proc.parser_check("get_time", txt))
			{
				if (gv.isTimeOutOfSync(proc.parser("get_time", txt)[0][0]) == true)
				{
					Log.e("LOGIN", "+++++++++ get_time +++++++++");
					saveTaxom();
					if (Global_vars.isLeftOrder)
						writeOrderListToFile(gv.getF_left_order());
					else
						writeOrderListToFile(gv.getF_take_order());

					Intent syncDialog = new Intent(getApplicationContext(), SyncWarning.class)
													.putExtra("PERIOD", gv.getTimeSyncPeriod()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(syncDialog);

					stopForeground(true);
					stopSelf();
				}
			}
			
			// These values are replaced by every response and become null when the block is
			// missing. The steps below therefore act only on what this response carries.
			gv.setOrder_assigned(proc.parser("order_assigned", txt));
			gv.setSinfo(proc.parser("sinfo", txt));
			gv.setAreas_info(proc.parser("areas_info", txt));
			gv.setLog_in(proc.parser("login", txt));
			String[][] msg = proc.parser("message", txt);
			gv.setAuction(proc.parser("auction", txt));
			// A command message is handled by check_command and not kept as a message.
			gv.setMessage(check_command(msg) ? null : msg);

			gv.setMy_order_change(proc.parser("my_order_change", txt));
			
			if (proc.parser_check("taxi_name", txt))
				gv.setTaxiServiceName(proc.parser("taxi_name", txt)[0][0]);

			if (proc.parser_check("car_line_areas", txt))
				gv.setSectors_list(proc.parser("car_line_areas", txt));

			// Area borders change only in a response that also carries the login block. Each row
			// goes on its own line with every field followed by "|". A login response without
			// borders empties both the file and the memory.
			if (proc.parser_check("login", txt)
					&& proc.parser_check("area_border", txt)) {
				gv.setArea_border(proc.parser("area_border", txt));
				try {
					FileOutputStream fos = openFileOutput(gv.getF_area_border(), MODE_PRIVATE);
					String unit_s = "";
					for (int i = 0; i < gv.getArea_border().length; i++) {
						if (unit_s == "")
							for (int j = 0; j < gv.getArea_border()[i].length; j++)
								unit_s = unit_s + gv.getArea_border()[i][j] + "|";
						else {
							unit_s += "\r\n";
							for (int j = 0; j < gv.getArea_border()[i].length; j++)
								unit_s = unit_s + gv.getArea_border()[i][j] + "|";
						}
					}
					fos.write(unit_s.getBytes());
					fos.close();
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
					e.printStackTrace();
				}

			} else if (proc.parser_check("login", txt)) {

				try {
					FileOutputStream fos = openFileOutput(gv.getF_area_border(), MODE_PRIVATE);
					fos.write("".getBytes());
					fos.close();
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
					e.printStackTrace();
				}

				gv.setArea_border(mass);
			}

			// Area tariffs follow the same rule as the borders. Each row is written with four
			// fields, plus columns 4 and 5 when present.
			if (proc.parser_check("login", txt)
					&& proc.parser_check("tarif_area", txt)) {
				gv.setTarif_area(proc.parser("tarif_area", txt));
				try {
					BufferedOutputStream bos = new BufferedOutputStream(
							openFileOutput(gv.getF_tarif_area(), MODE_PRIVATE));
					StringBuilder unit_s = new StringBuilder();
					for (int i = 0; i < gv.getTarif_area().length; i++) {
						if (unit_s.toString().equals("")) {
							unit_s.append(gv.getTarif_area()[i][0]);
							unit_s.append("|");
							unit_s.append(gv.getTarif_area()[i][1]);
							unit_s.append("|");
							unit_s.append(gv.getTarif_area()[i][2]);
							unit_s.append("|");
							unit_s.append(gv.getTarif_area()[i][3]);
							unit_s.append("|");
							if (gv.getTarif_area()[i].length > 4) {
								unit_s.append(gv.getTarif_area()[i][4]);
								unit_s.append("|");
							}
							if (gv.getTarif_area()[i].length > 5) {
								unit_s.append(gv.getTarif_area()[i][5]);
								unit_s.append("|");
							}
						} else {
							unit_s.append("\r\n");
							unit_s.append(gv.getTarif_area()[i][0]);
							unit_s.append("|");
							unit_s.append(gv.getTarif_area()[i][1]);
							unit_s.append("|");
							unit_s.append(gv.getTarif_area()[i][2]);
							unit_s.append("|");
							unit_s.append(gv.getTarif_area()[i][3]);
							unit_s.append("|");
							if (gv.getTarif_area()[i].length > 4) {
								unit_s.append(gv.getTarif_area()[i][4]);
								unit_s.append("|");
							}
							if (gv.getTarif_area()[i].length > 5) {
								unit_s.append(gv.getTarif_area()[i][5]);
								unit_s.append("|");
							}
						}
					}
					bos.write(unit_s.toString().getBytes());
					bos.close();
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
					e.printStackTrace();
				}

			} else if (proc.parser_check("login", txt)) {
				try {
					FileOutputStream fos = openFileOutput(gv.getF_tarif_area(), MODE_PRIVATE);
					fos.write("".getBytes());
					fos.close();
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
					e.printStackTrace();
				}

				gv.setTarif_area(mass);
			}

			// A rating that is not a number is printed, and the previous main rating stays.
			if (proc.parser_check("login", txt) && proc.parser_check("rating", txt)) {
				gv.setAccount_rating(proc.parser("rating", txt));
				try {
					gv.setAccount_main_rating(Double.parseDouble(gv.getAccount_rating()[0][0]));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}

            // The payment link list is rebuilt from scratch; rows with no fields are skipped.
            if (proc.parser_check("pay_links", txt)) {
                String payLinksStrings[][] = proc.parser("pay_links", txt);

                gv.getTaxiPayService().clear();
                for (String[] stringArrayRow : payLinksStrings) {
                    if (stringArrayRow.length > 0) {gv.setTaxiPayService(new PayLink(stringArrayRow));}
                }
            }


			if (proc.parser_check("printer", txt))
			{
				String printerStr[][] = proc.parser("printer", txt);
				if (!printerStr[0][0].isEmpty()) {
					gv.setPrinterOutput(printerStr[0][0]);
				}
			}

			if (proc.parser_check("cancel_reasons", txt)) {
				String cancelReasonsBuff[][] = proc.parser("cancel_reasons", txt);
				gv.setCancelReasons(cancelReasonsBuff);
			}

			// When the server confirms cash payment ("t") and cash is selected, the pending
			// payment parameter goes back to NONE. The SMS link block below does the same for SMS
			// link payment.
			if (proc.parser_check("pay_by_cash", txt))
			{
				String payByCashBuff[][] = proc.parser("pay_by_cash", txt);
				if (payByCashBuff[0][0].equals("t")) {
					if (gv.getSelectedPaymentType().isCash()) {
						gv.setPaymentQueryParameter(Global_vars.Payment.NONE);
					}
				}
			}

			if (proc.parser_check("pay_sms_send", txt))
			{
				String payByLinkBuff[][] = proc.parser("pay_sms_send", txt);
				if (payByLinkBuff[0][0].equals("t")) {
					if (gv.getSelectedPaymentType().isSmsLink()) {
						gv.setPaymentQueryParameter(Global_vars.Payment.NONE);
					}
				}
			}

			if (proc.parser_check("unpaid_orders", txt)) {
				String unpaidOrders[][] = proc.parser("unpaid_orders", txt);
				gv.setUnpaidOrders(unpaidOrders);
			}

			// Получаем номер телефона выбраного акаунта
			if (proc.parser_check("account_info", txt)) {
				gv.setAccount_info(proc.parser("account_info", txt));
				// Обнуление ссылки на запрос, чтоб проверять на наличие
				// параметра, так как если 1 раз его получим этого хватит
				gv.setURL_get_account_info("");
			}

			// Получаем баланс выбраного акаунта
			if (proc.parser_check("account_balance", txt)) {
				gv.setAccount_balance(proc.parser("account_balance", txt));
			}

			// Получаем позиции машин на з/состоянии
			if (proc.parser_check("cars_position", txt)) {
				gv.setCars_position(proc.parser("cars_position", txt));
			}

			// Получаем список доп услуг
			if (proc.parser_check("tarif_add", txt))
			{
				// The selection array is replaced only when the number of extras changes, so
				// earlier choices survive a same-size list. A new array starts with every element
				// null.
				gv.setTarif_add_list(proc.parser("tarif_add", txt));
				if (gv.getTarif_add() == null ||
					gv.getTarif_add().length != gv.getTarif_add_list().length)
					gv.setTarif_add(new Boolean[gv.getTarif_add_list().length]);
			}

			// Получение данных тарифа приехали и парсим
			if (proc.parser_check("login", txt)) {
				// Distance-band and time tariffs change only with the login block. The matching
				// file is written, or emptied and set to null in memory when the block is missing.
				if (proc.parser_check("tarif_km", txt)) {
					gv.setTarif_km(proc.parser("tarif_km", txt));
					writeTarifKmToFile();
				} else {
					clearFile(gv.getF_tarif_km());
					gv.setTarif_km(mass);
				}

				if (proc.parser_check("tarif_time", txt)) {
					gv.setTarif_time(proc.parser("tarif_time", txt));
					writeTarifTimeToFile();
				} else {
					clearFile(gv.getF_tarif_time());
					gv.setTarif_time(mass);
				}
			}


			// Each tariff row is written with its first seven columns, pipe-separated. A row with
			// fewer fields throws out of processing. load_tarif reads this file after a restart.
			if (proc.parser_check("tarif", txt)) {
				gv.setTarif_list(proc.parser("tarif", txt));
				try {
					BufferedOutputStream bos = new BufferedOutputStream(
							openFileOutput(gv.getF_tarif(), MODE_PRIVATE));
					String unit_s = "";
					for (int i = 0; i < gv.getTarif_list().length; i++) {
						if (unit_s == "") {
							unit_s = gv.getTarif_list()[i][0] + "|"
									+ gv.getTarif_list()[i][1] + "|"
									+ gv.getTarif_list()[i][2] + "|"
									+ gv.getTarif_list()[i][3] + "|"
									+ gv.getTarif_list()[i][4] + "|"
									+ gv.getTarif_list()[i][5] + "|"
									+ gv.getTarif_list()[i][6] + "|";
						} else
							unit_s = unit_s + "\r\n" + gv.getTarif_list()[i][0]
									+ "|" + gv.getTarif_list()[i][1] + "|"
									+ gv.getTarif_list()[i][2] + "|"
									+ gv.getTarif_list()[i][3] + "|"
									+ gv.getTarif_list()[i][4] + "|"
									+ gv.getTarif_list()[i][5] + "|"
									+ gv.getTarif_list()[i][6] + "|";
					}
					bos.write(unit_s.getBytes());
					bos.close();
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

			// Work status is stored as a number. Clearing the request URL marks it as answered, so
			// it is not sent again; the SOS and message blocks below do the same.
			if (proc.parser_check("work_status", txt)) {
				gv.setWork_status(Integer.parseInt(proc.parser("work_status",
						txt)[0][0]));
				gv.setURL_set_work_status("");
			}

			if (proc.parser_check("set_sos", txt)) {
				gv.setURL_sos("");
			}

			if (proc.parser_check("set_message", txt)) {
				gv.setURL_message("");
			}

			// An acknowledgement shifts every queued set_order entry one slot to the front and
			// drops the head. The last slot keeps its old value.
			if (proc.parser_check("set_order", txt)) {
				if(gv.getURL_set_order_list() != null)
				{
					for (int i = 0; i < gv.getURL_set_order_list().length - 1; i++) {
						gv.getURL_set_order_list()[i] = gv.getURL_set_order_list()[i + 1];
					}
				}
			}


			// The queue moves forward only when the returned id matches the random tag of the head
			// request, so an answer to another request leaves the queue intact. The queue file is
			// rewritten in either case.
			if (proc.parser_check("take_order", txt)) {
				gv.setTake_order(proc.parser("take_order", txt));
				if (gv.getTake_order() != null
						&& gv.getURL_take_order_id_list() != null)
					if (gv.getTake_order()[0][0].equals(gv
								.getURL_take_order_id_list()[0]))
					for (int i = 0; i < gv.getURL_take_order_list().length - 1; i++) {
						gv.getURL_take_order_list()[i] = gv
								.getURL_take_order_list()[i + 1];
						gv.getURL_take_order_id_list()[i] = gv
								.getURL_take_order_id_list()[i + 1];
					}
				writeOrderListToFile(gv.getF_take_order());
			}

			if (proc.parser_check("set_auction", txt)) {
				if (gv.getURL_set_auction() != null) {
					for (int i = 0; i < gv.getURL_set_auction().length - 1; i++)
						gv.getURL_set_auction()[i] = gv.getURL_set_auction()[i + 1];
				}
			}

			// Same handling as for take orders, using the left-order queue and its file.
			if (proc.parser_check("set_left_order", txt)) {
				gv.setLeft_order(proc.parser("set_left_order", txt));

				if (gv.getLeft_order()[0][0].equals(gv.getURL_left_order_id()[0])) {
					for (int i = 0; i < gv.getURL_left_order().length - 1; i++) {
						gv.getURL_left_order()[i] = gv.getURL_left_order()[i + 1];
						gv.getURL_left_order_id()[i] = gv.getURL_left_order_id()[i + 1];
					}
				}
				writeOrderListToFile(gv.getF_left_order());
			}

			// "1" shows the wait-for-call toast, "0" shows the not-available toast, and any other
			// answer shows nothing. The request is cleared in every case.
			if (proc.parser_check("set_phone_to_client", txt)) {
				String[][] result = proc.parser("set_phone_to_client", txt);
				if (result[0][0].equals("1")) {
					showToastMsg(R.string.t_wait_call, Toast.LENGTH_LONG);
				} else if (result[0][0].equals("0")) {
					showToastMsg(R.string.t_not_available, Toast.LENGTH_LONG);
				}

				gv.setURL_set_phone_to_client("");
			}

			// Обнуление ссылки на запрос, чтоб проверять на наличие параметра,
			// так как если 1 раз его получим этого хватит
			if (proc.parser_check("set_car_line", txt)) {
				// Clearing the request URL marks the car line request as answered, so it is not
				// sent again.
				Log.e("LOGIN", "Clean parameter set_car_line");
				gv.setURL_set_car_line("");
			}



			if (gv.getOrder_list() != null) {
				// Id_order_last tracks the highest order id seen; automatic taking compares new
				// orders against it.
				for (int i = 0; i < gv.getOrder_list().length; i++) {
					if (Integer.parseInt(gv.getOrder_list()[i][0]) > gv.getId_order_last()) {
						gv.setId_order_last(Integer.parseInt(gv.getOrder_list()[i][0]));
					}
				}
				Boolean new_order_found = false;
				int new_order_pos = 0;

				// An order counts as new when its id was not in the previous response's list. With
				// previous ids [5, 7] and current ids [7, 8, 9], both 8 and 9 are new, and the
				// last one, at position 2, is announced.
				for (int i = 0; i < gv.getOrder_list().length; i++) {
					// Заказ новый, если его id не было в предыдущем списке
					Boolean is_new = true;
					for (int j = 0; j < gv.id_orders_last.size(); j++) {
						if (gv.id_orders_last.get(j).equals(
								gv.getOrder_list()[i][0]))
							is_new = false;
					}
					if (is_new) {
						new_order_found = true;
						new_order_pos = i;
					}
				}

				// The id list is replaced by this response's ids, to be compared against the next
				// response.
				gv.id_orders_last.clear();
				for (int i = 0; i < gv.getOrder_list().length; i++)
					gv.id_orders_last.add(gv.getOrder_list()[i][0]);

				if (new_order_found) {

					play_sound(1);
					// The text joins column 2 and column 3 with " - ", then adds columns 4 and 5
					// on new lines when they are present. get_route is called on the text, and its
					// result is not used.
					String str = gv.getOrder_list()[new_order_pos][2];
					if (gv.getOrder_list()[new_order_pos][3].length() > 0)
						str += " - " + gv.getOrder_list()[new_order_pos][3];
					get_route(str);
					if (gv.getOrder_list()[new_order_pos][4].length() > 0)
						str += "\n" + gv.getOrder_list()[new_order_pos][4];
					if (gv.getOrder_list()[new_order_pos][5].length() > 0)
						str += "\n" + gv.getOrder_list()[new_order_pos][5];
					Boolean orderActive;
					// The toast is left out while OrderActivity is active on its first tab.
					if (OrderActivity.activity_is_active && OrderActivity.mTabHost != null) {
						orderActive = OrderActivity.mTabHost.getCurrentTab() == 0;
					} else{
						orderActive = false;
					}

					if (gv.getT_show_toasts_about_new_orders().equals("t") && !orderActive)
						showToastMsg(str, 23, Toast.LENGTH_SHORT, true);

					if (gv.getDisplay_new_order_window().equals("t")) {
						Intent dialog = new Intent(getApplicationContext(),
								Dialog_new_order.class);
						dialog.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						// The dialog receives the order's position in Order_list, not its id.
						dialog.putExtra("order_id", new_order_pos);
						dialog.putExtra("is_advanced", false);
						startActivity(dialog);
					}
				}
			}

			// Preliminary orders are announced only when their highest id exceeds the last one
			// announced. The search starts at 0, so ids at or below 0 never count.
			if (gv.getPr_order_list() != null) {
				int max_idx = 0;
				int max_pos = 0;
				for (int i = 0; i < gv.getPr_order_list().length; i++) {
					if (Integer.parseInt(gv.getPr_order_list()[i][0]) > max_idx) {
						max_idx = Integer
								.parseInt(gv.getPr_order_list()[i][0]);
						max_pos = i;
					}
				}

				if (gv.getId_order_pr_last() < max_idx) {
					gv.setId_order_pr_last(max_idx);
					play_sound(4);
					String str = gv.getPr_order_list()[max_pos][2];
					if (gv.getPr_order_list()[max_pos][3].length() > 0)
						str += " - " + gv.getPr_order_list()[max_pos][3];
					if (gv.getPr_order_list()[max_pos][4].length() > 0)
						str += "\n" + gv.getPr_order_list()[max_pos][4];
					if (gv.getPr_order_list()[max_pos][5].length() > 0)
						str += "\n" + gv.getPr_order_list()[max_pos][5];

					Boolean orderActive;
					if (OrderActivity.activity_is_active && OrderActivity.mTabHost != null) {
						orderActive = OrderActivity.mTabHost.getCurrentTab() == 0;
					} else{
						orderActive = false;
					}

					if (gv.getT_show_toasts_about_new_orders().equals("t") && !orderActive) {
						showToastMsg(str, 23, Toast.LENGTH_SHORT, true);
					}

					if (gv.getDisplay_new_order_window().equals("t")) {
						Intent dialog = new Intent(getApplicationContext(),
								Dialog_new_order.class);
						dialog.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						dialog.putExtra("order_id", max_pos);
						dialog.putExtra("is_advanced", true);
						startActivity(dialog);
					}
				}
			}

			// The active order is replaced by the list row with the same id whenever that row's
			// fields differ.
			if (gv.getMy_order_list() != null && gv.getMy_order_active() != null) {
				for (int i = 0; i < gv.getMy_order_list().length; i++) {
					if (gv.getMy_order_list()[i][0].equals(gv.getMy_order_active()[0])) {
						if (!Arrays.equals(gv.getMy_order_list()[i], gv.getMy_order_active())) {
							gv.setMy_order_active(gv.getMy_order_list()[i]);
						}
					}
				}
			}

			// Параметры, пришедшие при входе
			if (gv.getLog_in() != null)
			{
				// Login fields sit at fixed positions. Indices 6 to 13 must be present. Later ones
				// are read only when the row is long enough, so a shorter row leaves those
				// settings as they were.
				Log.e("LOGIN", "=============> " + Integer.parseInt(gv.getLog_in()[0][6]));
				gv.setT_time_wait(Integer.parseInt(gv.getLog_in()[0][6]));
				gv.setT_time_client_wait(Integer.parseInt(gv.getLog_in()[0][7]));
				gv.setT_speed_wait(Integer.parseInt(gv.getLog_in()[0][8]));
				gv.setT_downtime_add(Integer.parseInt(gv.getLog_in()[0][9]));
				gv.setCar_type_lock(gv.getLog_in()[0][10]);
				gv.setBtn_cofee(gv.getLog_in()[0][11]);
				gv.setBtn_reset(gv.getLog_in()[0][12]);
				gv.setBtn_exit_car_line(gv.getLog_in()[0][13]);
				if (gv.getLog_in()[0].length > 14)
					gv.setBtn_cancel(gv.getLog_in()[0][14]);
				if (gv.getLog_in()[0].length > 15)
					gv.setBtn_pause(gv.getLog_in()[0][15]);
				if (gv.getLog_in()[0].length > 16)
					gv.setFix_tarif_type_car(gv.getLog_in()[0][16]);
				if (gv.getLog_in()[0].length > 17)
					gv.setT_car_type(Integer.parseInt(gv.getLog_in()[0][17]));
				if (gv.getLog_in()[0].length > 18)
					gv.setS_unit(gv.getLog_in()[0][18]);
				if (gv.getLog_in()[0].length > 19)
					gv.setS_display_cost(gv.getLog_in()[0][19]);
				if (gv.getLog_in()[0].length > 20)
					gv.setS_display_my_cost(gv.getLog_in()[0][20]);
				if (gv.getLog_in()[0].length > 21)
					gv.setT_start_time_from_phoned(gv.getLog_in()[0][21]);
				if (gv.getLog_in()[0].length > 22)
					gv.setButton(gv.getLog_in()[0][22].split(","));
				if (gv.getLog_in()[0].length > 23)
					gv.setS_voice_lang(gv.getLog_in()[0][23]);
				if (gv.getLog_in()[0].length > 24)
					gv.setCorrect_summ(gv.getLog_in()[0][24]);
				if (gv.getLog_in()[0].length > 25)
					gv.setT_adv_downtime(gv.getLog_in()[0][25]);
				if (gv.getLog_in()[0].length > 26)
					gv.setTracker_type(Integer.parseInt(gv.getLog_in()[0][26]));
				if (gv.getLog_in()[0].length > 27)
					gv.setT_use_min_downtime_if_advance(gv.getLog_in()[0][27]);
				if (gv.getLog_in()[0].length > 28)
					gv.setT_allow_autoget_orders_in_radius(gv.getLog_in()[0][28]);
				if (gv.getLog_in()[0].length > 29)
					gv.setWork_with_gps(gv.getLog_in()[0][29]);
				if (gv.getLog_in()[0].length > 30)
					gv.setT_show_tarif_prices(gv.getLog_in()[0][30]);
				if (gv.getLog_in()[0].length > 31)
					gv.set_dist_coef(Double.parseDouble(gv.getLog_in()[0][31]));
				if (gv.getLog_in()[0].length > 32)
					gv.setT_round(Integer.parseInt(gv.getLog_in()[0][32]));
				if (gv.getLog_in()[0].length > 33)
					gv.setT_phone_driver_client(gv.getLog_in()[0][33]);
				if (gv.getLog_in()[0].length > 34)
					gv.setDisplay_new_order_window(gv.getLog_in()[0][34]);
				// Map type comes from index 35, but it is forced to 0 unless the row has more than
				// 47 fields.
				if (gv.getLog_in()[0].length > 35) {
					gv.setMap_type(Integer.parseInt(gv.getLog_in()[0][35]));

					if (gv.getLog_in()[0].length <= 47) {
						gv.setMap_type(0);
					}
				}

				if (gv.getLog_in()[0].length > 36)
					gv.setMap_server_local(gv.getLog_in()[0][36]);
				if (gv.getLog_in()[0].length > 37)
					gv.setDisp_start_price_after_stop(gv.getLog_in()[0][37]);
				if (gv.getLog_in()[0].length > 38)
					gv.setBtn_exit(gv.getLog_in()[0][38]);
				if (gv.getLog_in()[0].length > 39) {
					// Changing the request period here also updates the HTTP timer in
					// milliseconds, with the same 5000 fallback.
					gv.setRequest_timer(gv.getLog_in()[0][39]);
					try {
						gv.setHttp_timer(Integer.parseInt(gv.getRequest_timer())*1000);
					} catch (NumberFormatException e) {
						gv.setHttp_timer(5000);
					}
				}
				if (gv.getLog_in()[0].length > 40)
					gv.setT_tarif_add(gv.getLog_in()[0][40]);
				if (gv.getLog_in()[0].length > 41)
					gv.setCheck_tarif_on_trip(gv.getLog_in()[0][41]);
				if (gv.getLog_in()[0].length > 42)
					gv.setT_car_type_def(Integer.parseInt(gv.getLog_in()[0][42]));
				if (gv.getLog_in()[0].length > 43)
					gv.setD_take_order_confirm(gv.getLog_in()[0][43]);
				if (gv.getLog_in()[0].length > 44)
					gv.setMapslocalTiles(gv.getLog_in()[0][44]);
				if (gv.getLog_in()[0].length > 45)
					gv.setOnlyVisa(gv.getLog_in()[0][45].equals("t"));
				if (gv.getLog_in()[0].length > 46)
					gv.setReset_order(Integer.parseInt(gv.getLog_in()[0][46]));
				if (gv.getLog_in()[0].length > 48)
					gv.setAuto_calc_time_arriving(gv.getLog_in()[0][48]);
				if (gv.getLog_in()[0].length > 49)
					gv.setT_distance_round(Double.parseDouble(gv.getLog_in()[0][49]));
				if (gv.getLog_in()[0].length > 50)
					gv.setT_waiting_round(Double.parseDouble(gv.getLog_in()[0][50]));
				if (gv.getLog_in()[0].length > 51)
					gv.setRound_type(Integer.parseInt(gv.getLog_in()[0][51]));
				if (gv.getLog_in()[0].length > 52)
					gv.setSecondsToShowNoClient(Integer.parseInt(gv.getLog_in()[0][52]));
				if (gv.getLog_in()[0].length > 53)
					gv.setTaximeterPriceVisible(gv.getLog_in()[0][53].equalsIgnoreCase("t"));
				if (gv.getLog_in()[0].length > 54)
					gv.setDriverCallsOnMapVisible(gv.getLog_in()[0][54].equalsIgnoreCase("t"));
				// The fake-GPS permission is also saved in the gpspref preferences, so it can be
				// read without the login data.
				if (gv.getLog_in()[0].length > 55){
					boolean isActive = gv.getLog_in()[0][55].equalsIgnoreCase("t");
					SharedPreferences preferences = this.getSharedPreferences("gpspref", MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("FakeGpsIsAllowed", isActive);
					editor.apply();

					gv.setFakeGpsIsAllowed(isActive);
				}

				if (gv.getLog_in()[0].length > 56) gv.setNextSectorRequired(gv.getLog_in()[0][56].equalsIgnoreCase("t"));
				if (gv.getLog_in()[0].length > 57) gv.setArrivalTimeRequired(gv.getLog_in()[0][57].equalsIgnoreCase("t"));
				if (gv.getLog_in()[0].length > 58) gv.setNextSectorDialogCancelable(gv.getLog_in()[0][58].equalsIgnoreCase("t"));
				if (gv.getLog_in()[0].length > 59) gv.setConfirmationRequired(gv.getLog_in()[0][59].equalsIgnoreCase("t"));
				if (gv.getLog_in()[0].length > 60) gv.setPriorityMinPriceBeforeDiscount(gv.getLog_in()[0][60].equalsIgnoreCase("t"));
				if (gv.getLog_in()[0].length > 61) gv.setPriceManually(gv.getLog_in()[0][61].equalsIgnoreCase("t"));
				if (gv.getLog_in()[0].length > 62) gv.setNeedTimeSync(gv.getLog_in()[0][62].equalsIgnoreCase("t"));
				if (gv.getLog_in()[0].length > 63) gv.setTimeSyncPeriod(Long.parseLong(gv.getLog_in()[0][63]));
				if (gv.getLog_in()[0].length > 64) gv.setOrderCancelAllowed(gv.getLog_in()[0][64].equalsIgnoreCase("t"));
				if (gv.getLog_in()[0].length > 65) gv.setOrderStateRequired(gv.getLog_in()[0][65].equalsIgnoreCase("t"));
				if (gv.getLog_in()[0].length > 67) gv.setDiscountActive(gv.getLog_in()[0][67].equalsIgnoreCase("t"));
				if (gv.getLog_in()[0].length > 68) gv.setDiscountUrl(gv.getLog_in()[0][68]);
				if (gv.getLog_in()[0].length > 68) gv.setDiscountUrl(gv.getLog_in()[0][68]);
				if (gv.getLog_in()[0].length > 69) gv.setAcceptOrderCancelAllowed(gv.getLog_in()[0][69].equalsIgnoreCase("t"));
				if (gv.getLog_in()[0].length > 70) gv.setAuthKey(gv.getLog_in()[0][70]);


				// The image address is built from the active server and column 1 of the login row.
				// Brand receives it with the base context.
				String brand_path = String.format("http://%1$s/taxi/images/services/%2$s.png",
						gv.getS_ip_address_active(), gv.getLog_in()[0][1]);

				new Brand(getBaseContext(), brand_path);

				// The login settings are written to file so loadLoginSetup can restore them on the
				// next start, before a new login.
				writeLoginSetup();

				String str = getString(R.string.t_driver_info) + "\n"
						+ getString(R.string.t_call) + " "
						+ gv.getLog_in()[0][0] + "\n" + gv.getLog_in()[0][3]
						+ "\n" + getString(R.string.t_account) + " "
						+ gv.getLog_in()[0][2];
				// The driver info toast appears only when a login request was pending. The login
				// and setup URLs are cleared next, so later login blocks show no toast.
				if (gv.getURL_login().length() > 0) {
					showToastMsg(str, 23, Toast.LENGTH_LONG, false);
				}
				// Если метод LOGIN приходил то значит в первый раз и пора
				// обнулить энию ссылки
				gv.setURL_login("");
				gv.setURL_get_setup("");

				// When the echoed login_id equals the value after the last '=' in the current
				// request, a new random tag from 0 to 998 replaces it for the next request.
				if (proc.parser_check("login_id", txt)) {
					if (gv.getURL_login_id() != null
							&& !gv.getURL_login_id().equals("")) {
						String temp_login_id = gv
								.getURL_login_id()
								.substring(
										gv.getURL_login_id().lastIndexOf("=") + 1);
						if (temp_login_id.equals(proc.parser("login_id", txt)[0][0])) {
							Random rand = new Random();
							String random_int = String.valueOf(rand.nextInt(999));
							gv.setURL_login_id("&login_id=" + random_int);
						}
					}
				}
			}

			// создание окна сообщений
			if (gv.getMessage() != null) {
				// The message is saved to history before the message window opens. Only the first
				// cell of the first row is stored.
				add_message_to_file(gv.getMessage()[0][0]);
				play_sound(3);
				Intent dialog = new Intent(getBaseContext(), NewMessageActivity.class);
				dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				dialog.putExtra("CURRENT_MESSAGE_FLAG", 0);
				getApplication().startActivity(dialog);
			}

			// An auction opens only when no auction screen is showing and its id is higher than
			// the last one opened. Each auction id is therefore announced at most once.
			if (gv.getAuction() != null
					&& NewAuctionActivity.activity == null
					&& gv.getId_auction_last() < Integer.parseInt(gv.getAuction()[0][0])) {
				gv.setId_auction_last(Integer.parseInt(gv.getAuction()[0][0]));

				play_sound(8);
				Intent dialog = new Intent(getBaseContext(), NewAuctionActivity.class);
				dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplication().startActivity(dialog);
			}

			// An assigned order plays its sound and brings OrderActivity to the front on every
			// response that carries it.
			if (gv.getOrder_assigned() != null) {
				play_sound(2);
				Intent resultIntent = new Intent(getApplicationContext(), OrderActivity.class);
				resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(resultIntent);
				// Запускаем диалог для решения заказа в нужном формате
				if (gv.getOrder_assigned() != null && gv.getUpdate_http())
					if (gv.getAssign_order_dialog_type() == 1) {
						// Update_http is cleared before the dialog opens, so later responses do
						// not open it again. It is set back by an answer or by the timeout.
						gv.setUpdate_http(false);
						onCreateAssignOrderDialogFirst();
					}
			}

			// A change for the active order replaces the whole active row.
			if (gv.getMy_order_change() != null && gv.getMy_order_active() != null)
				if (gv.getMy_order_active()[0].equals(gv.getMy_order_change()[0][0])) {
					gv.setMy_order_active(new String[gv.getMy_order_change()[0].length]);
					gv.setMy_order_active(gv.getMy_order_change()[0]);
				}

			// Column 26 of the first own order holds the promised arrival time. When no deadline
			// is set, or the deadline has passed, the deadline is recomputed.
			if (gv.getMy_order_list() != null
					&& gv.getMy_order_list()[0].length > 26
					&& gv.getMy_order_list()[0][26].length() > 0
					&& ((gv.getTime_go_to_client() != null && gv
					.getTime_go_to_client() < System.currentTimeMillis()) || gv
					.getTime_go_to_client() == null))
			{

				int minutes = 0;
				Long millisecondsDiff = 0l;
				try {
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date inputDate = df.parse(gv.getMy_order_list()[0][26]);
					Date currentDate = new Date();

					// At 12:21:30 with an arrival time of 12:30:00 the difference is 510000 ms,
					// which gives 8 whole minutes. A past or unparsable time gives a difference of
					// 0 or less. In that case the deadline is set only when none exists.
					millisecondsDiff = inputDate.getTime() - currentDate.getTime();
					minutes = (int) (millisecondsDiff / 60000);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				if (millisecondsDiff > 0 || gv.getTime_go_to_client() == null)
					gv.setTime_go_to_client(System.currentTimeMillis() + (minutes * 60 * 1000));
			}
		}
	}

	// Создаем диалог с предложением принять заказ, согласовать время и отказаться
	public void onCreateAssignOrderDialogFirst() {

		// Offers confirm or refuse for the assigned order. Confirm opens the time choice, and
		// refuse queues a refusal request.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.t_you_assing_to_order));
		builder.setMessage(get_ordder_info());
		// The dialog cannot be dismissed without pressing a button.
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.btn_confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						onCreateAssignOrderDialogSecond();
					}
				});
		builder.setNeutralButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// ставим в очередь отказ от назначенного заказа
						if (gv.getURL_take_order_list() != null) {
							// The refusal goes into the first empty slot of the take-order queue,
							// or into the last slot when all are full. A random tag from 0 to 998
							// is stored at the same index in the id queue, for matching the
							// server's acknowledgement.
							int i = 0;
							while (gv.getURL_take_order_list()[i] != null && i < gv.getURL_take_order_list().length - 1)
								i++;
							gv.getURL_take_order_list()[i] = "&take_order=5&id_order="
									+ gv.getOrder_assigned()[0][0] + "&tzt="
									+ gv.getTZtimeEncode();
							Random rand = new Random();
							String random_int = String.valueOf(rand
									.nextInt(999));
							gv.getURL_take_order_id_list()[i] = random_int;
							// Clearing the assignment and setting Update_http lets a later
							// assignment open a new dialog.
							gv.setOrder_assigned(null);
							gv.setUpdate_http(true);
						}
					}
				});

		builder.create();

		// change alertDialog type by android version to show it over other
		// windows that do not allow to handle
		int dialog_type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		// A service has no activity window, so the dialog uses an overlay window type: application
		// overlay from API 26, system alert before that.
		alertDialog = builder.create();

		alertDialog.getWindow()
				.setType(dialog_type);
		alertDialog.show();

		// Every 10 seconds while a dialog is showing, sound 2 is posted to the main thread. The
		// loop reads the shared field, so it keeps sounding while the second dialog is shown too.
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (alertDialog != null && alertDialog.isShowing()) {
					try {
						TimeUnit.SECONDS.sleep(10);
					} catch (InterruptedException e) {

						e.printStackTrace();
					}
					// the player is shared with the service's other sounds, which play on the main thread
					if (alertDialog != null && alertDialog.isShowing())
						mMainHandler.post(new Runnable() {
							public void run() {
								play_sound(2);
							}
						});

				}
			}
		}).start();

		// По истечении reset_order секунд диалог закрывается автоматически
		final String id_order = gv.getOrder_assigned()[0][0];
		// After Reset_order seconds the dialog in the field is cancelled, whichever of the two it
		// is, and the assignment is cleared. This happens only if the same order is still
		// assigned. The timer starts only when Reset_order is positive.
		Thread timer = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					TimeUnit.SECONDS.sleep(gv.getReset_order());
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
				// an answer has reset the order already; a newer order keeps its own window
				if (gv.getOrder_assigned() == null || !id_order.equals(gv.getOrder_assigned()[0][0]))
					return;
				if (alertDialog != null && alertDialog.isShowing())
					alertDialog.cancel();
				gv.setOrder_assigned(null);
				gv.setUpdate_http(true);

			}
		});

		// Таймер запускается только при положительном значении reset_order
		if (gv.getReset_order() > 0)
			timer.start();

	}

	// Диалог выбора времени прибытия и подтверждения заказа
	public void onCreateAssignOrderDialogSecond() {

		// The first four button values are the arrival minutes offered to the driver, each shown
		// with a minutes label.
		final String[] variants = { gv.getButton()[0], gv.getButton()[1],
				gv.getButton()[2], gv.getButton()[3] };

		String[] variants_text = new String[variants.length];
		for (int i = 0; i < variants.length; i++) {
			variants_text[i] = variants[i] + " " + getString(R.string.btn_ok_min);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The title falls back to a placeholder when the assignment was already cleared, for
		// example by the timeout.
		builder.setTitle((gv.getOrder_assigned() != null) ? gv 
				.getOrder_assigned()[0][1] : "<<>>");
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.btn_confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// ставим в очередь принятие заказа с выбранным временем прибытия
						if (gv.getURL_take_order_list() != null) {
							int i = 0;
							while (gv.getURL_take_order_list()[i] != null && i < gv.getURL_take_order_list().length - 1)
								i++;
							// Acceptance is queued like the refusal, in the first empty slot or
							// the last slot, with the chosen minutes and a new random tag.
							gv.getURL_take_order_list()[i] = "&take_order=1&minutes="
									+ arrival_time + "&id_order="
									+ gv.getOrder_assigned()[0][0] + "&tzt="
									+ gv.getTZtimeEncode();
							Random rand = new Random();
							String random_int = String.valueOf(rand
									.nextInt(999));
							gv.getURL_take_order_id_list()[i] = random_int;
							gv.setOrder_assigned(null);
							gv.setUpdate_http(true);
							gv.setNew_order(true);
							// The arrival deadline becomes now plus the chosen minutes; 10 minutes
							// adds 600000 ms.
							gv.setTime_go_to_client(System.currentTimeMillis() + (arrival_time * 60 * 1000));
						}
					}
				});

		builder.setNeutralButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// ставим в очередь отказ от назначенного заказа
						if (gv.getURL_take_order_list() != null) {
							int i = 0;
							while (gv.getURL_take_order_list()[i] != null && i < gv.getURL_take_order_list().length - 1)
								i++;
							gv.getURL_take_order_list()[i] = "&take_order=5&id_order="
									+ gv.getOrder_assigned()[0][0] + "&tzt="
									+ gv.getTZtimeEncode();
							Random rand = new Random();
							String random_int = String.valueOf(rand
									.nextInt(999));
							gv.getURL_take_order_id_list()[i] = random_int;
							gv.setOrder_assigned(null);
							gv.setUpdate_http(true);
						}
					}
				});

		builder.setSingleChoiceItems(variants_text, -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Choosing a time stores the minutes and enables confirm. Confirm
						// therefore always carries a chosen value.
						arrival_time = Integer.valueOf(variants[item]);
						alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					}
				});
		builder.create();

		// change alertDialog type by android version to show it over other
		// windows that do not allow to handle
		int dialog_type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		alertDialog = builder.create();
		alertDialog.getWindow()
				.setType(dialog_type);
		alertDialog.show();
		// Confirm is disabled only after show, because the dialog's buttons exist only after it is
		// shown.
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

	}

	/**
	 * Builds the text of the assignment dialog from fixed columns of the assigned order: addresses
	 * in 1 and 2, tariff number in 5, sector in 9, coordinates in 10 and 11, price in 12, job
	 * distance in 14, extras in 15, a payment flag in 8, time in 4 and notes in 3.
	 */
	private String get_ordder_info() {
		String order_info = gv.getOrder_assigned()[0][1];
		if (!gv.getOrder_assigned()[0][2].isEmpty())
			order_info = order_info + " - " + gv.getOrder_assigned()[0][2];
		// The tariff name appears only when more than one tariff row exists. An out-of-range
		// tariff number leaves it out.
		if (gv.getTarif_list() != null && gv.getTarif_list().length > 1)
			try {
				order_info = order_info
						+ "\n"
						+ getString(R.string.t_tariff)
						+ gv.getTarif_list()[Integer.parseInt(gv
								.getOrder_assigned()[0][5])][0];
			} catch (ArrayIndexOutOfBoundsException e) {
			}
		if (gv.getOrder_assigned()[0].length > 9
				&& gv.getOrder_assigned()[0][9] != null)
			order_info = order_info + "\n" + getString(R.string.btn_sector) + ":"
					+ gv.getOrder_assigned()[0][9];
		if (gv.getOrder_assigned()[0].length > 10
				&& gv.getOrder_assigned()[0][10] != null
				&& gv.getOrder_assigned()[0].length > 11
				&& gv.getOrder_assigned()[0][11] != null
				&& gv.getLatitude_last() != 0 && gv.getLongitude_last() != 0) {
			double lat = Double.parseDouble(gv.getOrder_assigned()[0][10]);
			double lon = Double.parseDouble(gv.getOrder_assigned()[0][11]);
			// The distance is rounded to tenths of a kilometre; 2345 m gives round(23.45) = 23,
			// shown as 2.3.
			if (lat != 0 && lon != 0) {
				order_info = order_info
						+ "\n"
						+ getString(R.string.t_distance)
						+ ":"
						+ (Math.round((gps2m(lat, lon,
								gv.getLatitude_last(), gv.getLongitude_last()))
								/ 100D) / 10D) + " " + getString(R.string.t_km);
			}
		}

		// Price and job distance appear only when showing the driver's price is enabled. A price
		// of 0 and a job distance of "0" are left out.
		if (gv.getOrder_assigned()[0].length > 12
				&& gv.getOrder_assigned()[0][12] != null
				&& gv.getS_display_my_cost()) {
			if (Double.parseDouble(gv.getOrder_assigned()[0][12]) != 0)
				order_info = order_info + "\n"
						+ getString(R.string.t_order_price) + ":" + gv.getOrder_assigned()[0][12] + " " + gv.getS_unit();
			if (gv.getOrder_assigned()[0].length > 14
					&& !gv.getOrder_assigned()[0][14].equals("0"))
				order_info = order_info
						+ "\n"
						+ getString(R.string.t_distance_to_job)
						+ ":"
						+ gv.getOrder_assigned()[0][14] + getString(R.string.t_km);

		}
		// Выводим список дополнительных услуг если хоть 1 услуга есть
		if (gv.getOrder_assigned()[0].length > 15
				&& !gv.getOrder_assigned()[0][15].equals("")
				&& gv.getTarif_add_list() != null) {

			// Each extra id is looked up in the extras list and its name added. Names are
			// separated by ", " except after the last id in the list.
			String get_tar_add[] = gv.getOrder_assigned()[0][15].split(",");
			String str = "";
			for (int i = 0; i < get_tar_add.length; i++) {
				for (int j = 0; j < gv.getTarif_add_list().length; j++) {
					if (get_tar_add[i].equals(gv.getTarif_add_list()[j][0]))
						if (i != get_tar_add.length - 1)
							str += gv.getTarif_add_list()[j][1] + ", ";
						else
							str += gv.getTarif_add_list()[j][1];
				}
			}
			order_info = order_info + "\n" + "(" + str + ")";
		}

		// A flag of "1" in column 8 adds the label held in the t_bn string.
		if (gv.getOrder_assigned()[0][8].equals("1"))
			order_info = order_info + "\n" + getString(R.string.t_bn);

		SimpleDateFormat from = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat to = new SimpleDateFormat("HH:mm");
		// Column 4 is read as a date and shown as HH:mm. The same column is also appended to the
		// notes below.
		if (gv.getOrder_assigned()[0][4].length() > 0) {
			try {
				Date date = from.parse(gv.getOrder_assigned()[0][4]);
				String time = to.format(date);
				order_info = order_info
						+ "\n"
						+ getString(R.string.t_predication)
						+ ":"
						+ time;
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}
		String notes = "";
		if (gv.getOrder_assigned()[0][3] != null)
			notes = gv.getOrder_assigned()[0][3];
		if (gv.getOrder_assigned()[0][4].length() > 0)
			notes += "\n" + gv.getOrder_assigned()[0][4];
		order_info = order_info + "\n" + notes;
		return order_info;
	}

	/**
	 * filter orders by radius before show on the screen
	 *
	 * @return array of orders
	 */
	public String[][] filterOrders(String[][] aOrders) {

		// Orders with 9 or fewer fields are dropped. The rest are kept when their distance from
		// the current position, in kilometres, is strictly below the radius; with a radius of 3,
		// an order 2.9 km away stays.
		List<String[]> ordesList = new ArrayList<>();
		for (String[] anOrder : aOrders) {
			double distance;
			// check filter by distance to order
			if (anOrder.length > 9) {
				// Column 8 is the order's latitude and column 9 its longitude.
				distance = gps2m(Double.parseDouble(anOrder[8]),
						Double.parseDouble(anOrder[9]), gv.getLatitude(),
						gv.getLongitude());
				if (distance / 1000 < gv.getRadius_filter()) {
					ordesList.add(anOrder);
				}
			}
		}

		String[][] resultArray = new String[ordesList.size()][];
		for (int i = 0; i < resultArray.length; i++) {
			resultArray[i] = ordesList.get(i);
		}
		return resultArray;
	}

	/**
	 * Removes orders whose id is in the hidden-order set saved in preferences. With no set, or an
	 * empty one, the same array is returned unchanged.
	 */
	public String[][] filterHiddenOrders(String[][] aOrders) {
		SharedPreferences sp = getSharedPreferences(
				"ORDERS_HIDE_PREF_NAME", MODE_PRIVATE);
		Set<String> idSet = null;
		if (sp.contains("ordersHide")) {
			idSet = sp.getStringSet("ordersHide", null);
		}
		if (idSet == null || idSet.size() == 0) {
			return aOrders;
		} else {
			List<String[]> ordersList = new ArrayList<>();

			for (int i = 0; i < aOrders.length; i++) {
				if (!idSet.contains(aOrders[i][0])) {
					ordersList.add(aOrders[i]);
				}
			}

			String[][] resultArray = new String[ordersList.size()][];
			for (int i = 0; i < resultArray.length; i++) {
				resultArray[i] = ordersList.get(i);
			}
			return resultArray;
		}
	}

		public void filterAutoGetOrders()
		{
			// Automatic taking runs only when the tracker is off and inactive and the work status
			// is 0.
			if (!gv.isTracker_on() && !gv.isTrackerActive() && gv.getWork_status() == 0)
				for (int i = 0; i < gv.getOrder_list().length; i++) {
					// Only orders with an id above the highest seen are considered, and only
					// within the automatic radius in kilometres.
					if (gv.getId_order_last() < Integer
							.parseInt(gv.getOrder_list()[i][0])) {
						if ((gps2m(
								Double.parseDouble(gv.getOrder_list()[i][8]),
								Double.parseDouble(gv.getOrder_list()[i][9]),
								gv.getLatitude(), gv.getLongitude()) / 1000) < gv
								.getAutoget_radius_filter()) {
							int ii = 0;
							// The take request goes into the first empty slot of the set_order
							// queue. Raising Id_order_last means each order is queued at most
							// once.
							while (gv.getURL_set_order_list()[ii] != null)
								ii++;
							gv.getURL_set_order_list()[ii] = "&set_order=1&id_order="
									+ gv.getOrder_list()[i][0];

							gv.setId_order_last(Integer
									.parseInt(gv.getOrder_list()[i][0]));
						}
					}
				}
		}


	/**
	 * Empties the named private file by writing zero bytes over it. A missing file is ignored.
	 */
	public void clearFile(String file)
	{
		FileOutputStream fos = null;
		try
		{
			fos = openFileOutput(file, MODE_PRIVATE);
			fos.write("".getBytes());
			fos.close();
		}
		catch (FileNotFoundException e)
		{
		} catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Writes each distance-band row as four pipe-terminated fields on its own line, in the layout
	 * the tracker's tables use after a restart.
	 */
	public void writeTarifKmToFile() {
		try {
			FileOutputStream fos = openFileOutput(gv.getF_tarif_km(), MODE_PRIVATE);
			String unit_s = "";
			for (int i = 0; i < gv.getTarif_km().length; i++) {
				if (unit_s == "") {
					unit_s = gv.getTarif_km()[i][0] + "|"
							+ gv.getTarif_km()[i][1] + "|"
							+ gv.getTarif_km()[i][2] + "|"
							+ gv.getTarif_km()[i][3] + "|";
				} else
					unit_s = unit_s + "\r\n"
							+ gv.getTarif_km()[i][0]
							+ "|" + gv.getTarif_km()[i][1] + "|"
							+ gv.getTarif_km()[i][2] + "|"
							+ gv.getTarif_km()[i][3] + "|";
			}
			fos.write(unit_s.getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes each time tariff row as five pipe-terminated fields on its own line.
	 */
	public void writeTarifTimeToFile() {
		try {
			FileOutputStream fos = openFileOutput(gv.getF_tarif_time(), MODE_PRIVATE);
			String unit_s = "";
			for (int i = 0; i < gv.getTarif_time().length; i++) {
				if (unit_s == "") {
					unit_s = gv.getTarif_time()[i][0] + "|"
							+ gv.getTarif_time()[i][1] + "|"
							+ gv.getTarif_time()[i][2] + "|"
							+ gv.getTarif_time()[i][3] + "|"
							+ gv.getTarif_time()[i][4] + "|";
				} else
					unit_s = unit_s + "\r\n"
							+ gv.getTarif_time()[i][0]
							+ "|" + gv.getTarif_time()[i][1] + "|"
							+ gv.getTarif_time()[i][2] + "|"
							+ gv.getTarif_time()[i][3] + "|"
							+ gv.getTarif_time()[i][4] + "|";
			}
			fos.write(unit_s.getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the login settings as one pipe-separated record. The order must match the indices 0
	 * to 36 that loadLoginSetup reads. A null value writes an empty field so later positions do
	 * not move.
	 */
	public void writeLoginSetup() {
		try {
			BufferedOutputStream bos = new BufferedOutputStream(
					openFileOutput(gv.getF_login_setup(), MODE_PRIVATE));

			bos.write((gv.getT_time_wait() + "|").getBytes());
			bos.write((gv.getT_time_client_wait() + "|").getBytes());
			bos.write((gv.getT_speed_wait() + "|").getBytes());
			bos.write((gv.getT_downtime_add() + "|").getBytes());
			if (gv.getCar_type_lock() != null)
				bos.write((gv.getCar_type_lock() + "|").getBytes());
			else
				bos.write(("|").getBytes());
			if (gv.getBtn_cofee() != null)
				bos.write((gv.getBtn_cofee() + "|").getBytes());
			else
				bos.write(("|").getBytes());
			if (gv.getBtn_reset() != null)
				bos.write((gv.getBtn_reset() + "|").getBytes());
			else
				bos.write(("|").getBytes());
			if (gv.getBtn_exit_car_line() != null)
				bos.write((gv.getBtn_exit_car_line() + "|").getBytes());
			else
				bos.write(("|").getBytes());
			if (gv.getBtn_cancel() != null)
				bos.write((gv.getBtn_cancel() + "|").getBytes());
			else
				bos.write(("|").getBytes());
			if (gv.getBtn_pause() != null)
				bos.write((gv.getBtn_pause() + "|").getBytes());
			else
				bos.write(("|").getBytes());
			if (gv.getFix_tarif_type_car() != null)
				bos.write((gv.getFix_tarif_type_car() + "|").getBytes());
			else
				bos.write(("|").getBytes());
			bos.write((gv.getT_car_type() + "|").getBytes());
			if (gv.getS_unit() != null)
				bos.write((gv.getS_unit() + "|").getBytes());
			else
				bos.write(("|").getBytes());
			// Boolean display flags are written as "t" or "f", the form loadLoginSetup passes back
			// to their setters.
			if (gv.getS_display_cost() != null)
				bos.write(((gv.getS_display_cost() ? "t|" : "f|")).getBytes());
			else
				bos.write(("|").getBytes());
			if (gv.getS_display_my_cost() != null)
				bos.write(((gv.getS_display_my_cost() ? "t|" : "f|"))
						.getBytes());
			else
				bos.write(("|").getBytes());
			if (gv.getT_start_time_from_phoned() != null)
				bos.write((gv.getT_start_time_from_phoned() + "|").getBytes());
			else
				bos.write(("|").getBytes());
			// The arrival-minute buttons are joined with commas into a single field, which
			// loadLoginSetup splits again.
			if (gv.getButton() != null) {
				for (int i = 0; i < gv.getButton().length; i++) {
					if (i == gv.getButton().length - 1)
						bos.write(gv.getButton()[i].getBytes());
					else
						bos.write((gv.getButton()[i] + ",").getBytes());
				}
				bos.write(("|").getBytes());
			} else
				bos.write(("|").getBytes());
			if (gv.getS_voice_lang() != null)
				bos.write((gv.getS_voice_lang() + "|").getBytes());
			else
				bos.write(("|").getBytes());
			if (gv.getCorrect_summ() != null)
				bos.write((gv.getCorrect_summ() + "|").getBytes());
			else
				bos.write(("|").getBytes());
			if (gv.getT_adv_downtime() != null)
				bos.write((gv.getT_adv_downtime() + "|").getBytes());
			else
				bos.write(("|").getBytes());
			bos.write((gv.getTracker_type() + "|").getBytes());
			if (gv.getT_use_min_downtime_if_advance() != null)
				bos.write((gv.getT_use_min_downtime_if_advance() + "|")
						.getBytes());
			else
				bos.write(("|").getBytes());
			if (gv.getT_allow_autoget_orders_in_radius() != null)
				bos.write((gv.getT_allow_autoget_orders_in_radius() + "|")
						.getBytes());
			else
				bos.write(("|").getBytes());
			if (gv.getWork_with_gps() != null)
				bos.write((gv.getWork_with_gps() + "|").getBytes());
			else
				bos.write(("|").getBytes());
			if (gv.getT_show_tarif_prices() != null)
				bos.write((gv.getT_show_tarif_prices() + "|").getBytes());
			else
				bos.write(("|").getBytes());
			bos.write((gv.get_dist_coef() + "|").getBytes());
			bos.write((gv.getT_round() + "|").getBytes());
			bos.write((gv.getT_phone_driver_client() + "|").getBytes());
			bos.write((gv.getDisplay_new_order_window() + "|").getBytes());
			bos.write((gv.getMap_type() + "|").getBytes());
			bos.write((gv.getMap_server_local() + "|").getBytes());
			bos.write((gv.getDisp_start_price_after_stop() + "|").getBytes());
			bos.write((gv.getBtn_exit() + "|").getBytes());
			bos.write((gv.getRequest_timer() + "|").getBytes());
			bos.write((gv.getT_tarif_add() + "|").getBytes());
			bos.write((gv.getCheck_tarif_on_trip() + "|").getBytes());
			bos.write((gv.getT_car_type_def() + "|").getBytes());

			bos.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restores the login settings written by writeLoginSetup, so timers, buttons and tariff
	 * options are set before the server sends a new login. The lines are joined, then split on
	 * '|'. A missing file changes nothing.
	 */
	public void loadLoginSetup() {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					openFileInput(gv.getF_login_setup())));
			String str;
			StringBuilder text_readed = new StringBuilder();
			while ((str = br.readLine()) != null) {
				text_readed.append(str);
			}
			String str_text = text_readed.toString();
			String[] mass_loaded = str_text.split("\\|");
			br.close();
			if (mass_loaded != null) {
				if (mass_loaded.length > 0 && mass_loaded[0] != null
						&& mass_loaded[0] != "")
					gv.setT_time_wait(Integer.parseInt(mass_loaded[0]));
				if (mass_loaded.length > 1 && mass_loaded[1] != null
						&& mass_loaded[1] != "")
					gv.setT_time_client_wait(Integer.parseInt(mass_loaded[1]));
				if (mass_loaded.length > 2 && mass_loaded[2] != null
						&& mass_loaded[2] != "")
					gv.setT_speed_wait(Integer.parseInt(mass_loaded[2]));
				if (mass_loaded.length > 3 && mass_loaded[3] != null
						&& mass_loaded[3] != "")
					gv.setT_downtime_add(Integer.parseInt(mass_loaded[3]));
				if (mass_loaded.length > 4 && mass_loaded[4] != null
						&& mass_loaded[4] != "")
					gv.setCar_type_lock(mass_loaded[4]);
				if (mass_loaded.length > 5 && mass_loaded[5] != null
						&& mass_loaded[5] != "")
					gv.setBtn_cofee(mass_loaded[5]);
				if (mass_loaded.length > 6 && mass_loaded[6] != null
						&& mass_loaded[6] != "")
					gv.setBtn_reset(mass_loaded[6]);
				if (mass_loaded.length > 7 && mass_loaded[7] != null
						&& mass_loaded[7] != "")
					gv.setBtn_exit_car_line(mass_loaded[7]);
				if (mass_loaded.length > 8 && mass_loaded[8] != null
						&& mass_loaded[8] != "")
					gv.setBtn_cancel(mass_loaded[8]);
				if (mass_loaded.length > 9 && mass_loaded[9] != null
						&& mass_loaded[9] != "")
					gv.setBtn_pause(mass_loaded[9]);
				if (mass_loaded.length > 10 && mass_loaded[10] != null
						&& mass_loaded[10] != "")
					gv.setFix_tarif_type_car(mass_loaded[10]);
				// Indices 11, 20 and 25 to 33 are parsed with no emptiness check.
				if (mass_loaded.length > 11)
					gv.setT_car_type(Integer.parseInt(mass_loaded[11]));
				if (mass_loaded.length > 12 && mass_loaded[12] != null
						&& mass_loaded[12] != "")
					gv.setS_unit(mass_loaded[12]);
				if (mass_loaded.length > 13 && mass_loaded[13] != null
						&& mass_loaded[13] != "")
					gv.setS_display_cost(mass_loaded[13]);
				if (mass_loaded.length > 14 && mass_loaded[14] != null
						&& mass_loaded[14] != "")
					gv.setS_display_my_cost(mass_loaded[14]);
				if (mass_loaded.length > 15 && mass_loaded[15] != null
						&& mass_loaded[15] != "")
					gv.setT_start_time_from_phoned(mass_loaded[15]);
				if (mass_loaded.length > 16 && mass_loaded[16] != null
						&& mass_loaded[16] != "")
					gv.setButton(mass_loaded[16].split(","));
				if (mass_loaded.length > 17 && mass_loaded[17] != null
						&& mass_loaded[17] != "")
					gv.setS_voice_lang(mass_loaded[17]);
				if (mass_loaded.length > 18 && mass_loaded[18] != null
						&& mass_loaded[18] != "")
					gv.setCorrect_summ(mass_loaded[18]);
				if (mass_loaded.length > 19 && mass_loaded[19] != null
						&& mass_loaded[19] != "")
					gv.setT_adv_downtime(mass_loaded[19]);
				if (mass_loaded.length > 20)
					gv.setTracker_type(Integer.parseInt(mass_loaded[20]));
				if (mass_loaded.length > 21 && mass_loaded[21] != null
						&& mass_loaded[21] != "")
					gv.setT_use_min_downtime_if_advance(mass_loaded[21]);
				if (mass_loaded.length > 22 && mass_loaded[22] != null
						&& mass_loaded[22] != "")
					gv.setT_allow_autoget_orders_in_radius(mass_loaded[22]);
				if (mass_loaded.length > 23 && mass_loaded[23] != null
						&& mass_loaded[23] != "")
					gv.setWork_with_gps(mass_loaded[23]);
				if (mass_loaded.length > 24 && mass_loaded[24] != null
						&& mass_loaded[24] != "")
					gv.setT_show_tarif_prices(mass_loaded[24]);
				if (mass_loaded.length > 25)
					gv.set_dist_coef(Double.parseDouble(mass_loaded[25]));
				if (mass_loaded.length > 26)
					gv.setT_round(Integer.parseInt(mass_loaded[26]));
				if (mass_loaded.length > 27)
					gv.setT_phone_driver_client(mass_loaded[27]);
				if (mass_loaded.length > 28)
					gv.setDisplay_new_order_window(mass_loaded[28]);
				if (mass_loaded.length > 29)
					gv.setMap_type(Integer.parseInt(mass_loaded[29]));
				if (mass_loaded.length > 30)
					gv.setMap_server_local(mass_loaded[30]);
				if (mass_loaded.length > 31)
					gv.setDisp_start_price_after_stop(mass_loaded[31]);
				if (mass_loaded.length > 32)
					gv.setBtn_exit(mass_loaded[32]);
				// Setting the request period also updates the HTTP timer in milliseconds, falling
				// back to 5000.
				if (mass_loaded.length > 33) {
					gv.setRequest_timer(mass_loaded[33]);
					try {
						gv.setHttp_timer(Integer.parseInt(gv.getRequest_timer())*1000);
					} catch (NumberFormatException e) {
						gv.setHttp_timer(5000);
					}
				}
				if (mass_loaded.length > 34)
					gv.setT_tarif_add(mass_loaded[34]);
				if (mass_loaded.length > 35)
					gv.setCheck_tarif_on_trip(mass_loaded[35]);
				if (mass_loaded.length > 36 && mass_loaded[36] != null
					&& !mass_loaded[36].isEmpty())
					gv.setT_car_type_def(Integer.parseInt(mass_loaded[36]));
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the queue for the named file: each pending request with its random tag, one pair per
	 * line. Writing stops at the first empty slot in either array. Any other file name is ignored.
	 */
	public void writeOrderListToFile(String file) {
		try {
			if (file.equals(gv.getF_take_order())) {
				FileOutputStream fos = openFileOutput(gv.getF_take_order(),	MODE_PRIVATE);
				String unit_s = "";
				// Записываем до первой пустой ячейки
				for (int i = 0; i < gv.getURL_take_order_list().length
						&& gv.getURL_take_order_list()[i] != null
						&& gv.getURL_take_order_id_list()[i] != null; i++) {
					if (unit_s == "") {
						unit_s = gv.getURL_take_order_list()[i] + "|"
								+ gv.getURL_take_order_id_list()[i] + "|";
					} else
						unit_s = unit_s + "\r\n"
								+ gv.getURL_take_order_list()[i]
								+ "|" + gv.getURL_take_order_id_list()[i]
								+ "|";
				}
				fos.write(unit_s.getBytes());
				fos.close();
			} else if (file.equals(gv.getF_left_order())) {
                FileOutputStream fos = openFileOutput(gv.getF_left_order(), MODE_PRIVATE);
                String unit_s = "";
                for (int i = 0; i < gv.getURL_left_order().length
                        && gv.getURL_left_order()[i] != null
                        && gv.getURL_left_order_id()[i] != null; i++) {
                    if (unit_s == "")
                        unit_s = gv.getURL_left_order()[i] + "|"
                                + gv.getURL_left_order_id()[i] + "|";
                    else
                        unit_s = unit_s + "\r\n"
                                + gv.getURL_left_order()[i] + "|"
                                + gv.getURL_left_order_id()[i] + "|";
                }
                fos.write(unit_s.getBytes());
                fos.close();
            }
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void play_sound(int id_sound) {
		Log.i("ServiceActionLog", "public void play_sound(int id_sound) {");
		// Volume follows the ring stream as a fraction of its maximum; step 5 of 7 plays at about
		// 0.71.
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// the ring volume's step as the player's 0..1 scale
		float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_RING) / audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);

		// Sound ids run from 1 to 8. Each plays its custom file when that file exists, and
		// otherwise a bundled sound. Every failure, including a missing list entry or a null
		// player, is swallowed, and no sound plays.
		if (id_sound == 1) {
			Log.i("ServiceActionLog", "if (id_sound == 1)");
			if (soundID1.exists()) {
				Log.i("ServiceActionLog", "if (soundID1.exists())");
				try {
					Log.i("ServiceActionLog", "if (soundID1.exists()) try {");
					Uri uriSound = Uri.fromFile(soundID1);
					// The previous player is stopped and released before a new one is created.
					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}
					if (mp != null) {
						mp.release();
						mp = null;
					}
					mp = MediaPlayer.create(this, uriSound);
					mp.setVolume(actualVolume, actualVolume);
					mp.start();
				} catch (Exception e) {
					Log.i("ServiceActionLog", "if (soundID1.exists()) catch {");
				}

			} else {
				Log.i("ServiceActionLog", "if (soundID1.exists()) ELSE");
				try {
					Log.i("ServiceActionLog", "if (soundID1.exists()) try {");
					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}
					if (mp != null) {
						mp.release();
						mp = null;
					}
					// Ids 1 to 4 use Sound_list index id-1, so sound 1 is the first entry.
					mp = MediaPlayer.create(this,
							gv.getSound_list().get(id_sound - 1));
					mp.setVolume(actualVolume, actualVolume);
					mp.start();
				} catch (Exception e) {
					Log.i("ServiceActionLog", "if (soundID1.exists()) catch {" + e.getMessage());
				}

			}

		}

		if (id_sound == 2) {

			if (soundID2.exists()) {
				try {

					Uri uriSound = Uri.fromFile(soundID2);
					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}
					if (mp != null) {
						mp.release();
						mp = null;
					}
					mp = MediaPlayer.create(this, uriSound);
					mp.setVolume(actualVolume, actualVolume);
					mp.start();
				} catch (Exception e) {
				}
			} else {
				try {

					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}
					if (mp != null) {
						mp.release();
						mp = null;
					}
					mp = MediaPlayer.create(this,
							gv.getSound_list().get(id_sound - 1));
					mp.setVolume(actualVolume, actualVolume);
					mp.start();
				} catch (Exception e) {
				}

			}
		}
		if (id_sound == 3) {

			if (soundID3.exists()) {
				try {

					Uri uriSound = Uri.fromFile(soundID3);
					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}
					if (mp != null) {
						mp.release();
						mp = null;
					}
					mp = MediaPlayer.create(this, uriSound);
					mp.setVolume(actualVolume, actualVolume);
					mp.start();
				} catch (Exception e) {
				}
			} else {
				try {

					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}
					if (mp != null) {
						mp.release();
						mp = null;
					}
					mp = MediaPlayer.create(this,
							gv.getSound_list().get(id_sound - 1));
					mp.setVolume(actualVolume, actualVolume);
					mp.start();
				} catch (Exception e) {
				}

			}

		}
		if (id_sound == 4) {

			if (soundID4.exists()) {
				try {

					Uri uriSound = Uri.fromFile(soundID4);
					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}
					if (mp != null) {
						mp.release();
						mp = null;
					}
					mp = MediaPlayer.create(this, uriSound);
					mp.setVolume(actualVolume, actualVolume);
					mp.start();
				} catch (Exception e) {
				}
			} else {
				try {

					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}
					if (mp != null) {
						mp.release();
						mp = null;
					}
					mp = MediaPlayer.create(this,
							gv.getSound_list().get(id_sound - 1));
					mp.setVolume(actualVolume, actualVolume);
					mp.start();
				} catch (Exception e) {
				}

			}
		}
		if (id_sound == 5) {

			if (soundID5.exists()) {
				try {

					Uri uriSound = Uri.fromFile(soundID5);
					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}
					if (mp != null) {
						mp.release();
						mp = null;
					}
					mp = MediaPlayer.create(this, uriSound);
					mp.setVolume(actualVolume, actualVolume);
					mp.start();
				} catch (Exception e) {
				}
			} else {
				try {

					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}
					if (mp != null) {
						mp.release();
						mp = null;
					}
					// Sound 5 has no entry in Sound_list and always falls back to the bundled
					// online sound.
					mp = MediaPlayer.create(this, R.raw.online);
					mp.setVolume(actualVolume, actualVolume);
					mp.start();
				} catch (Exception e) {
				}

			}
		}

		if (id_sound == 6) {

			if (soundID6.exists()) {
				try {

					Uri uriSound = Uri.fromFile(soundID6);
					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}
					if (mp != null) {
						mp.release();
						mp = null;
					}
					mp = MediaPlayer.create(this, uriSound);
					mp.setVolume(actualVolume, actualVolume);
					mp.start();
				} catch (Exception e) {
				}
			} else {
				try {

					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}
					if (mp != null) {
						mp.release();
						mp = null;
					}
					// Sound 6 uses index id-2, which is 4: the fifth entry, the offline sound in
					// the default list.
					mp = MediaPlayer.create(this,
							gv.getSound_list().get(id_sound - 2));
					mp.setVolume(actualVolume, actualVolume);
					mp.start();
				} catch (Exception e) {
				}

			}

		}

		if (id_sound == 7) {

			if (soundID7.exists()) {
				try {

					Uri uriSound = Uri.fromFile(soundID7);
					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}
					if (mp != null) {
						mp.release();
						mp = null;
					}
					mp = MediaPlayer.create(this, uriSound);
					mp.setVolume(actualVolume, actualVolume);
					mp.start();
				} catch (Exception e) {
				}
			} else {
				try {

					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}
					if (mp != null) {
						mp.release();
						mp = null;
					}
					// Sounds 7 and 8 fall back to fixed bundled resources rather than to
					// Sound_list.
					mp = MediaPlayer.create(this, R.raw.sos);
					mp.setVolume(actualVolume, actualVolume);
					mp.start();
				} catch (Exception e) {
				}

			}

		}
		if (id_sound == 8) {

			if (soundID8.exists()) {
				try {

					Uri uriSound = Uri.fromFile(soundID8);
					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}
					if (mp != null) {
						mp.release();
						mp = null;
					}
					mp = MediaPlayer.create(this, uriSound);
					mp.setVolume(actualVolume, actualVolume);
					mp.start();
				} catch (Exception e) {
				}
			} else {
				try {

					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}
					if (mp != null) {
						mp.release();
						mp = null;
					}
					mp = MediaPlayer.create(this, R.raw.auction);
					mp.setVolume(actualVolume, actualVolume);
					mp.start();
				} catch (Exception e) {
				}

			}

		}
	}

	/**
	 * Stores the trip state in the saveTaxom preferences after every Handler message and before a
	 * sync stop. clear() first removes keys left from earlier saves.
	 */
	public void saveTaxom() {
		SharedPreferences sPref = getSharedPreferences("saveTaxom",
				MODE_PRIVATE);
		SharedPreferences.Editor ed = sPref.edit();
		ed.clear();

		// The active order's fields are joined with "|". A null order leaves no My_order_active
		// value, so loadTaxom reads null.
		String my_order_active = null;
		if (gv.getMy_order_active() != null)
			for (int i = 0; i < gv.getMy_order_active().length; i++) {
				if (my_order_active == null) {
					my_order_active = gv.getMy_order_active()[i];
				} else {
					my_order_active = my_order_active + "|"
							+ gv.getMy_order_active()[i];
				}
			}
		ed.putString("My_order_active", my_order_active);
		// Doubles are stored as floats and lose precision on the way back.
		ed.putFloat("Distance", (float) gv.getDistance());
		ed.putFloat("Summ_dist", (float) gv.getSumm_dist());
		ed.putFloat("Summ_dist_min", (float) gv.getSumm_dist_min());
		ed.putFloat("Price_start", (float) gv.getPrice_start());
		// Entered areas are joined with commas; loadTaxom splits them again.
		if (gv.getArea_in() != null) {
			String text = "";
			for (int i = 0; i < gv.getArea_in().length; i++)
				if (i == gv.getArea_in().length - 1)
					text = text + gv.getArea_in()[i];
				else
					text = text + gv.getArea_in()[i] + ",";
			ed.putString("Area_in", text);
		}
		ed.putFloat("Summ_area_add", (float) gv.getSumm_area_add());
		ed.putFloat("Price_finish", (float) gv.getPrice_finish());
		ed.putFloat("Summ_finish_with_bonuses",
				(float) gv.getSumm_finish_with_bonuses());
		ed.putFloat("Summ_bonus_fact", (float) gv.getSumm_bonus_fact());
		ed.putInt("Time_wait", gv.getTime_wait());
		ed.putInt("Time_wait_to_wait", gv.getTime_wait_to_wait());
		ed.putBoolean("Time_waiting", gv.isTime_waiting());
		ed.putBoolean("First_start", gv.isFirst_start());
		ed.putBoolean("Tracker_on", gv.isTracker_on());
		ed.putInt("Tarif_select", gv.getTarif_select());
		ed.putBoolean("IsLeftOrder", Global_vars.isLeftOrder);
		ed.apply();
	}

	/**
	 * Restores the saved trip state when any of three holds: memory has no active order but the
	 * preferences do, the saved Summ_dist is larger than the one in memory, or a left order was
	 * flagged.
	 */
	public void loadTaxom() {
		Log.i("denLog", "loadTaxom");
		SharedPreferences sPref = getSharedPreferences("saveTaxom",
				MODE_PRIVATE);
		SharedPreferences.Editor ed = sPref.edit();
		if (sPref != null
				&& (gv.getMy_order_active() == null
						&& sPref.getString("My_order_active", null) != null
						|| sPref.getFloat("Summ_dist", 0f) > gv.getSumm_dist()|| sPref.getBoolean("IsLeftOrder", false))
				) {
			String my_order_active = sPref.getString("My_order_active", null);
			String area_in = sPref.getString("Area_in", null);
			// Splitting with -1 keeps trailing empty fields, so "12|a||" gives 4 parts and column
			// positions stay stable. With no saved order, Log_error is set to 1.
			if (my_order_active != null)
				gv.setMy_order_active(my_order_active.split("\\|", -1));
			else {
				gv.setMy_order_active(null);
				gv.setLog_error(1);
			}
			gv.setDistance(sPref.getFloat("Distance", 0f));
			gv.setData_clear(9);
			gv.setSumm_dist(sPref.getFloat("Summ_dist", 0f));
			gv.setSumm_dist_min(sPref.getFloat("Summ_dist_min", 0f));
			gv.setPrice_start(sPref.getFloat("Price_start", 0f));
			if (area_in != null)
				gv.setArea_in(area_in.split(","));
			gv.setSumm_area_add(sPref.getFloat("Summ_area_add", 0f));
			gv.setPrice_finish(sPref.getFloat("Price_finish", 0f));
			gv.setSumm_finish_with_bonuses(sPref.getFloat(
					"Summ_finish_with_bonuses", 0f));
			gv.setSumm_bonus_fact(sPref.getFloat("Summ_bonus_fact", 0f));
			gv.setTime_wait(sPref.getInt("Time_wait", 0));
			gv.setTime_wait_to_wait(sPref.getInt("Time_wait_to_wait", 0));
			gv.setTime_waiting(sPref.getBoolean("Time_waiting", false));
			gv.setFirst_start(sPref.getBoolean("First_start", true));
			gv.setTracker_on(sPref.getBoolean("Tracker_on", false));
			gv.setTarif_select(sPref.getInt("Tarif_select", 0));
			Global_vars.isLeftOrder = sPref.getBoolean("IsLeftOrder", false);
		}
		ed.remove("saveTaxom");
		ed.clear();
	}

	// Расстояние в метрах между двумя точками (градусы)
	private double gps2m(double lt1, double ln1, double lt2, double ln2) {
		// 57.2957795 is the number of degrees in one radian, so these lines convert degrees to
		// radians.
		double rad_lat_1 = lt1 / 57.2957795;
		double rad_long_1 = ln1 / 57.2957795;
		double rad_lat_2 = lt2 / 57.2957795;
		double rad_long_2 = ln2 / 57.2957795;
		double dist = 0;
		// The spherical law of cosines with a radius of 6366000 m. Two points 0.01 degrees of
		// latitude apart give about 1111 m. For identical points, rounding can push the acos
		// argument just above 1 and give NaN, which onLocationChanged treats as 0.
		dist = 6366000 * Math.acos(Math.cos(rad_lat_1) * Math.cos(rad_long_1)
				* Math.cos(rad_lat_2) * Math.cos(rad_long_2) + Math.cos(rad_lat_1) * Math.sin(rad_long_1) * Math.cos(rad_lat_2)
				* Math.sin(rad_long_2) + Math.sin(rad_lat_1) * Math.sin(rad_lat_2));
		return dist;
	}
}
