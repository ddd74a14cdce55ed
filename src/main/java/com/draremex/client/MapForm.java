/*
 * Shows other cars on a map, refreshed once a second while the activity is started. onStart sets
 * the car-position query on Global_vars and starts a timer thread that posts to mHandler. The
 * handler then runs update_positions on the main thread. That method centres once on the device's
 * position, keeps one marker per row of getCars_position, removes markers whose call no longer
 * appears, and follows the car named in call_position. mHandler is built in onCreate, which the
 * lifecycle runs before onStart uses it. onStop clears both query strings and lets the thread end.
 */
package com.draremex.client;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.draremex.data.Global_vars;
import com.draremex.map.TileSourceMap;
import com.draremex.other.map.PointCars;

import java.util.concurrent.TimeUnit;

import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;

public class MapForm extends Activity {

	Global_vars gv;
	public Handler mHandler;
	volatile Thread timer;
	volatile boolean active = true;
	/**
	 * Set after the first centring on the device's position, so later ticks do not pull the view
	 * back.
	 */
	boolean set_center = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_layout);
		gv = (Global_vars) getApplicationContext();
		getWindow().addFlags(  
				android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);   

		final MapView mMapView = (MapView) findViewById(R.id.map);
		mMapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.ALWAYS);
		mMapView.setMultiTouchControls(true);
		Configuration.getInstance().setUserAgentValue("com.draremex.client");
		mMapView.setMapOrientation(gv.getDegrees());
		mMapView.setTileSource( new TileSourceMap(gv).getTileSourceMap());

		final MapController controller = (MapController) mMapView.getController();
		controller.setZoom(15);

		// A latitude or longitude of 0 is treated as no known position.
		if (gv.getLatitude() != 0 && gv.getLongitude() != 0) {
			controller.setCenter(new GeoPoint(gv.getLatitude(),gv.getLongitude()));
		}

		findViewById(R.id.position).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(gv.getLatitude() != 0 && gv.getLongitude() != 0) {
					controller.animateTo(new GeoPoint(gv.getLatitude(), gv.getLongitude()));
				}
			}
		});

		final PointCars pointsCar = new PointCars(mMapView, getResources().getDisplayMetrics(),
				gv.isDriverCallsVisibleOnMap());

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message mes) {
				update_positions(mMapView, pointsCar);
			}
		};
	}

	private void update_positions(MapView mMapView, PointCars pointsCar) {

		if(mMapView == null) return;

		// onCreate may run before any position is known; this centres on the first one that
		// arrives.
		if (!set_center && gv.getLatitude() != 0 && gv.getLongitude() != 0) {
			mMapView.getController().animateTo(new GeoPoint(gv.getLatitude(),gv.getLongitude()));
			set_center = true;
		}

		// A short row or a null entry ends this tick quietly: markers handled so far keep their
		// changes and invalidate is skipped.
		try {
			if (gv.getCars_position() != null && mMapView != null)  {	
				for(int i = 0;i < gv.getCars_position().length; i++) {
					final String title = gv.getCars_position()[i][0];
					// Row layout: call in column 0, latitude in 1, longitude in 2 and integer
					// status in 3.
					final GeoPoint pos = new GeoPoint(Float.valueOf(gv.getCars_position()[i][1]), Float.valueOf(gv.getCars_position()[i][2]));
					final int status = Integer.parseInt(gv.getCars_position()[i][3]);
					//ищем точку с таким позывным
					int pos_find = pointsCar.getIndex(gv.getCars_position()[i][0]);
					// -1 means no marker yet; the new one is appended, so it is the last element,
					// which is then added to the overlays.
					if(pos_find == -1) {	
						//если такой записи нет, то добавляем точку
						pointsCar.addPoint(title, pos, status);
						mMapView.getOverlays().add(pointsCar.get(pointsCar.size() - 1));
					} else {
						pointsCar.update(title, pos, status);
					}
					// The car of call_position ("&call_position=<call>", set by Dialog_sos) is followed.
					if(gv.getCall_position().equals("&call_position=" + title)) mMapView.getController().animateTo(pos);
				}
				//удаляем точки, которых больше нет в списке
				int i,pos;
				int size = pointsCar.size();

				// Going from the end backwards keeps removals from shifting indices not yet
				// visited; a size of 3 visits 2, 1, 0.
				for(i = 0;i < size; i++) {
					pos = size - i - 1;
					// inPositionList returns true while the call is still in the position list; such
					// points are kept.
					if(!inPositionList(pointsCar.getCall(pos))) {
						pointsCar.remove(pos,mMapView);
					}
				}
			} else {
				// With no position list at all, every marker is removed, again from the end.
				int size = pointsCar.size();

				for(int i = 0;i < size; i++) {
					pointsCar.remove(size - i - 1,mMapView);
				}
			}					
			mMapView.invalidate();
		}
		catch (NullPointerException e) {}
		catch (ArrayIndexOutOfBoundsException e) {}
	}

	/**
	 * A linear search of the rows, run once per marker.
	 */
	private Boolean inPositionList(String call) {
		for(int i = 0; i < gv.getCars_position().length; i++) {
			if(gv.getCars_position()[i][0].equals(call)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onResume() {
		MenuActivity.writeLastActivity(getBaseContext(), MapForm.class);
		super.onResume();
	}

	@Override
	public void onStart() {
		// The suffix is empty or "&call_position=<call>", so the followed car is named in the same
		// query.
		gv.setURL_get_cars_position("&get_cars_position=1" + gv.getCall_position());
		active = true;
		timer = new Thread(new Runnable() {
			@Override
			public void run() {
				// a stop and start within the second leaves this thread no longer the timer: it ends
				while (active && timer == Thread.currentThread()) {
					try {
						TimeUnit.SECONDS.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Sent even when active was cleared during the sleep, so one more update may
					// run after onStop.
					mHandler.sendEmptyMessage(0);
				}
			}
		});
		timer.start();
		super.onStart();
	}

	@Override
	public void onStop() {
		gv.setURL_get_cars_position("");
		gv.setCall_position("");
		active = false;
		// The old thread sees active == false, or a newer timer, and ends after its current sleep.
		timer = null;
		super.onStop();

	}
}
