/*
 * Builds the two pages of a taximeter screen. Page 0 holds the running meter: tariff picker,
 * rates, wait time, distance, discount, sum and control buttons, plus a map with car, pickup,
 * destination and route in landscape when a position is known. Page 1 shows the active order's
 * route, comment, extra tariffs, price and distance. Most views are handed to static fields of
 * TrackerActivity and the Calc listener for later updates, while tariff selection, the active
 * order row and meter totals live in the shared Global_vars application object. Closing the meter
 * goes through PriceAccept and getCloseOrder, which computes final figures, queues a report query,
 * writes it to a private file, prints the order and may wait for payment; each outside call to
 * updateCarPosition moves the car marker.
 */
package com.draremex.client;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.draremex.data.Global_vars;
import com.draremex.map.TileSourceMap;
import com.draremex.other.Brand;
import com.draremex.other.Calc;
import com.draremex.other.ObserverPaymentRequest;
import com.draremex.other.PriceAccept;
import com.draremex.other.dialogs.TrackerSumCorrect;
import com.draremex.other.map.MyRoadManager;
import com.draremex.other.printer.PrinterHelper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.osmdroid.config.Configuration;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

public class TrackerPageFragment extends Fragment{

	/**
	 * Key under which newInstance stores the page index that onCreate reads back.
	 */
	static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";
	/**
	 * Static, so getCloseOrder can re-enable it after closing; it is assigned only on page 0 when
	 * a tariff list exists.
	 */
	public static Spinner selectTarifSpinner;

	/**
	 * 0 builds the meter page, 1 the order info page; any other value makes onCreateView return
	 * null.
	 */
	int pageNumber;
	/**
	 * Application object holding all shared tracker and order state; set in onCreate and again in
	 * onCreateView if still null.
	 */
	Global_vars gv;
	/**
	 * Context from onAttach, used for assets, file output, intents and the payment progress
	 * dialog.
	 */
	private Context mFragmentContext;
	/**
	 * Set in onDestroyView so payment callbacks no longer try to dismiss the progress dialog
	 * afterwards.
	 */
	private boolean mDestroyed = false;

//map
	private MapView mMapView;
	/**
	 * Set only when the landscape map layout is used; it stays null otherwise.
	 */
	MapController myMapController;
	/**
	 * Marker for the car; updateCarPosition swaps its icon for a rotated copy whenever a positive
	 * bearing is computed.
	 */
	private Marker startMarker;
	/**
	 * True until the first updateCarPosition with a fix, which centres the map once and then turns
	 * on set_center.
	 */
	private boolean first_launch = true;
	/**
	 * While true, updateCarPosition animates the map to each new position; the scroll listener
	 * clears it, the my_location button sets it.
	 */
	public boolean set_center = false;
	/**
	 * Last car position seen by updateCarPosition, 0 before the first fix; used both for the
	 * bearing and for the scroll distance test.
	 */
	double last_Lat = 0;
	double last_Lon = 0;
//------------
	static TrackerPageFragment newInstance(int page) {
		// Storing the page in arguments rather than a field lets it survive when the system
		// recreates the fragment.
		TrackerPageFragment pageFragment = new TrackerPageFragment();
		Bundle arguments = new Bundle();
		arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
		pageFragment.setArguments(arguments);
		return pageFragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mFragmentContext = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps fields such as first_launch, set_center and last_Lat across
		// rotation, while onCreateView still rebuilds the views for the new orientation.
		setRetainInstance(true);
		// Assumes the fragment was made by newInstance; without arguments getArguments returns
		// null and this line throws.
		pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
		// The application context is the Global_vars instance, hence the cast.
		gv = ((Global_vars) getActivity().getApplicationContext());
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		// Runs after onCreateView, so these visibilities override what that method set; the null
		// checks allow layouts that lack these views.
		super.onViewCreated(view, savedInstanceState);

		View price = view.findViewById(R.id.track_price);
		if (price != null) price.setVisibility(gv.getTaximeterPriceVisible());

		View prices = view.findViewById(R.id.tarif_prices);
		// Prices are hidden when the flag is "f"; otherwise they follow the same visibility as the
		// running price.
		if (prices != null) prices.setVisibility(gv.getT_show_tarif_prices().equals("f") ? View.GONE : gv.getTaximeterPriceVisible());

		View status = view.findViewById(R.id.track_price_message);
		if (status != null) status.setVisibility(gv.getTaximeterStatusVisible());
	}

	/**
	 * Kept so onActivityResult can forward results to the dialog flow started from the close
	 * button.
	 */
	private PriceAccept mPriceAccept;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Stays null for page numbers other than 0 and 1.
		View view = null;

		if (gv == null && getActivity() != null)
			gv = (Global_vars) getActivity().getApplicationContext();

	if (pageNumber == 0) {
		// The map layout is chosen only in landscape, with the map flag "t" and both coordinates
		// non-zero; the same test below decides whether the map is set up, so the two must change
		// together.
		if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE &&
				gv.getT_show_map_in_orders().equals("t") && gv.getLatitude() != 0.0 && gv.getLongitude() != 0.0)
			view = inflater.inflate(R.layout.tracker_layout_new_with_map, null);
		else
			view = inflater.inflate(R.layout.tracker_layout_new, null);

			if (gv.getT_show_tarif_prices().equals("f"))
				view.findViewById(R.id.tarif_prices).setVisibility(View.GONE);

			// The brand block shows only when a service name is set and a logo exists; Brand then
			// fills the logo view.
			final boolean brandIsLogoExist = gv.getTaxiServiceName() != null && !gv.getTaxiServiceName().isEmpty()
					&& Brand.isLogoExist(view.getContext());
			view.findViewById(R.id.brand).setVisibility(brandIsLogoExist ? View.VISIBLE : View.GONE);
			if (brandIsLogoExist) {
				new Brand(view.getContext(), view.findViewById(R.id.brand_logo), R.drawable.ic_launcher_t);
				((TextView) view.findViewById(R.id.brand_name)).setText(gv.getTaxiServiceName());
			}

			if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE &&
					gv.getT_show_map_in_orders().equals("t") && gv.getLatitude() != 0.0 && gv.getLongitude() != 0.0) {
				mMapView = view.findViewById(R.id.map_order);
				mMapView.setBuiltInZoomControls(true);
				mMapView.setMultiTouchControls(true);
				// The tile loader sends this value as its user agent on tile requests.
				Configuration.getInstance().setUserAgentValue("com.draremex.client");
				mMapView.setTileSource(new TileSourceMap(gv).getTileSourceMap());

				myMapController = (MapController) mMapView.getController();
				// Zoom 15 is the starting level; built-in and multi-touch controls let the user
				// change it.
				myMapController.setZoom(15);

				startMarker = new Marker(mMapView);
				startMarker.setPosition(new GeoPoint(gv.getLatitude(), gv.getLongitude()));
				startMarker.setIcon(getResources().getDrawable(R.drawable.direction));
				// Centre anchor keeps the car on its point even after the icon is swapped for a
				// rotated bitmap.
				startMarker.setAnchor(0.5f, 0.5f);
				// No info window opens when the car marker is tapped.
				startMarker.setInfoWindow(null);
				mMapView.getOverlays().add(startMarker);

				myMapController.setCenter(new GeoPoint(gv.getLatitude(), gv.getLongitude()));
				myMapController.animateTo(new GeoPoint(gv.getLatitude(), gv.getLongitude()));

				// Map events are delivered after a 100 ms delay. A pan away from the car stops
				// updateCarPosition following it; the map's own moves to the car also scroll, so
				// those keep it.
				mMapView.setMapListener(new DelayedMapListener(new MapListener() {
					@Override
					public boolean onScroll(ScrollEvent event) {
						// Sum of latitude and longitude gaps, in degrees, between map centre and
						// last car position. A centre 0.0008 off in latitude and 0.0004 in
						// longitude gives 0.0012, above 0.001, so following stops.
						if (Math.abs(mMapView.getMapCenter().getLatitude() - last_Lat)
								+ Math.abs(mMapView.getMapCenter().getLongitude() - last_Lon) > 0.001)
							set_center = false;
						// Returning true marks the event handled; zoom events are accepted with no
						// effect on following.
						return true;
					}

					@Override
					public boolean onZoom(ZoomEvent event) {
						return true;
					}
				}, 100));

				view.findViewById(R.id.my_location).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Turns following back on; with no fix yet only the flag is set and the
						// next updateCarPosition with a fix centres the map.
						set_center = true;
						if (gv.getLatitude() != 0.0 && gv.getLongitude() != 0.0) {
							myMapController.animateTo(new GeoPoint(gv.getLatitude(), gv.getLongitude()));
						}
					}
				});

			}

			// Caption labels above the three rate values.
			TextView min_price_text = view.findViewById(R.id.min_price_text);
			TextView km_price_text = view.findViewById(R.id.km_price_text);
			TextView h_price_text = view.findViewById(R.id.h_price_text);

		if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
			// Sizes are percentages of the user text size, shrunk by 0.70 in landscape; a text
			// size of 100 gives 13 sp in portrait and 9.1 sp in landscape.
			min_price_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 13 / 100 * 0.70f);
			km_price_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 13 / 100 * 0.70f);
			h_price_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 13 / 100 * 0.70f);
		} else {
			min_price_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 13 / 100);
			km_price_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 13 / 100);
			h_price_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 13 / 100);

		}

			// Published to TrackerActivity so activity code and the tariff listener below can
			// rewrite the rates.
			TrackerActivity.min_price = view.findViewById(R.id.min_price);
			TrackerActivity.km_price = view.findViewById(R.id.km_price);
			TrackerActivity.h_price = view.findViewById(R.id.h_price);

			if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
				// Rate values use 34 percent of the text size, again shrunk by 0.70 in landscape.
				TrackerActivity.min_price.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 34 / 100 * 0.70f);
				TrackerActivity.km_price.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 34 / 100 * 0.70f);
				TrackerActivity.h_price.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 34 / 100 * 0.70f);
			} else {
				TrackerActivity.min_price.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 34 / 100);
				TrackerActivity.km_price.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 34 / 100);
				TrackerActivity.h_price.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 34 / 100);

			}

			// Made visible further down only when the order's bonus column 25 is above zero.
			TrackerActivity.sum_finish_with_bonuses = view.findViewById(R.id.sum_finish_with_bonuses);

			// getCloseOrder and the close handler change this button's label through the static
			// field.
			TrackerActivity.btn_close = view.findViewById(R.id.btn_close);
			TrackerActivity.btn_start = view.findViewById(R.id.btn_start);

		// With no active order and the meter off, both wait counters restart at zero.
		if(gv.getMy_order_active() == null) {
			Log.i("TrackFragment", "if(gv.getMy_order_active() == null) {");
			if (!gv.isTracker_on()) {
				gv.setTime_client_wait(0);
				gv.setTime_wait(0);
			}
		}
	
			// Row 0 of the tariff list is skipped: spinner position p maps to row p+1, column 0
			// gives the name and column 6 "-1" marks a tariff that cannot be chosen.
			if(gv.getTarif_list() != null) {
				//Формирование списка тарифов.

				String[] t_list = new String[gv.getTarif_list().length - 1];

				for(int i = 1; i < gv.getTarif_list().length; i++) {
					t_list[i-1] = gv.getTarif_list()[i][0];
					Log.i("denLog",  gv.getTarif_list()[i][0]+ " " + gv.getTarif_list()[i][6]);
				}

				// Only the drop-down rows are customised; the closed spinner shows the plain item
				// layout.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity().getBaseContext(), android.R.layout.simple_spinner_item, t_list) {
					@Override
					public View getDropDownView(int position, View convertView,
							ViewGroup parent) {
						//Disable not active tarifs.
						View row = super.getDropDownView(position, convertView, parent);

						// A row is greyed when a car type is set, its column 6 is "-1" and it is
						// not the current selection. Marking it clickable makes the row take the
						// tap itself, so the list does not select it; enabled rows leave the tap
						// to the list.
						if(gv.getT_car_type() > 0 &&  gv.getTarif_list()[position + 1].length > 6 && gv.getTarif_list()[position + 1][6].equals("-1") &&
								gv.getTarif_select() != position) {
							row.setEnabled(false);
							row.setClickable(true);
						} else {
							row.setEnabled(true);
							row.setClickable(false);
						}
						return row;
					}
				};

				// Drop-down layout differs from the closed-spinner layout set in the constructor.
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				selectTarifSpinner = view.findViewById(R.id.spinner_tariff);
				selectTarifSpinner.setAdapter(adapter);

				//Set the current tarif.
				if(gv.getFix_tarif_type_car().equals("t") && gv.getT_car_type() > 0) {
					Log.i("denLog", "OK1!!!");
					// Cases are tried in order: fixed car type, tariff of the active order,
					// default car type, fallback when the stored choice is inactive, and the
					// stored choice. Car type 3 gives position 2, which is row 3, and locks the
					// spinner.
					selectTarifSpinner.setSelection(gv.getT_car_type() - 1);
					gv.setTarif_select(gv.getT_car_type() - 1);
					gv.setTarif_old_select(gv.getT_car_type() - 1);
					selectTarifSpinner.setEnabled(false);
				}
				else if(gv.getMy_order_active() != null && !gv.getMy_order_active()[5].equals("") && Integer.parseInt(gv.getMy_order_active()[5]) != 0) {
					Log.i("denLog", "OK2!!!");
					// Order column 5 holds a 1-based tariff number, so "2" selects position 1;
					// both the current and the revert choice are set to it.
					selectTarifSpinner.setSelection(Integer.parseInt(gv.getMy_order_active()[5]) - 1);
					gv.setTarif_select(Integer.parseInt(gv.getMy_order_active()[5]) - 1);
					gv.setTarif_old_select(Integer.parseInt(gv.getMy_order_active()[5]) - 1);

					Log.i("TA", "getCar_type_lock-" + gv.getCar_type_lock());
					// With the car type lock "t" the order's tariff cannot be changed.
					if(gv.getCar_type_lock().equals("t")) {
						Log.i("TA", "getCar_type_lock111-" + gv.getCar_type_lock());
						selectTarifSpinner.setEnabled(false);
					}
					else {
						Log.i("TA", "getCar_type_lock222-" + gv.getCar_type_lock());

						// The spinner is enabled here only while the meter is off.
						if (!gv.isTracker_on()) {
							selectTarifSpinner.setEnabled(true);
							Log.i("TA", "getCar_type_lock333-" + gv.getCar_type_lock());
						}
					}

				}
				else if(gv.getT_car_type_def() > 0 && !gv.isTracker_on() &&  gv.getTarif_list()[gv.getT_car_type_def()].length > 6 && !gv.getTarif_list()[gv.getT_car_type_def()][6].equals("-1")) {
					Log.i("denLog", "OK3!!!");
					// The default car type is used directly as a row index, so default 2 checks
					// row 2 and selects position 1; this case needs the meter off and that row
					// active.
					selectTarifSpinner.setSelection(gv.getT_car_type_def() - 1);
					gv.setTarif_select(gv.getT_car_type_def() - 1);
					gv.setTarif_old_select(gv.getT_car_type_def() - 1);
					selectTarifSpinner.setEnabled(true);
				}
				else if(gv.getT_car_type() > 0 &&  gv.getTarif_list()[gv.getTarif_select() + 1].length > 6 && gv.getTarif_list()[gv.getTarif_select() + 1][6].equals("-1")) {
					Log.i("denLog", "OK4!!!");
					// Reached when the stored choice points to an inactive row; the car type
					// replaces it.
					selectTarifSpinner.setSelection(gv.getT_car_type() - 1);
					gv.setTarif_select(gv.getT_car_type() - 1);
					gv.setTarif_old_select(gv.getT_car_type() - 1);
				}
				else {
					Log.i("denLog", "OK5!!!");
					// Keeps the stored choice and allows changes only while the meter is off.
					selectTarifSpinner.setSelection(gv.getTarif_select());
					if (!gv.isTracker_on()) selectTarifSpinner.setEnabled(true);
				}

				Log.i("TA", "selectTarifSpinner2=");

		  		//Prevent tarif changing while the tracker is on.
				if(gv.isTracker_on())
					if(gv.getCheck_tarif_on_trip().equals("f")) {
						// While the meter runs, the tariff is frozen only when the check flag is
						// "f".
						selectTarifSpinner.setEnabled(false);
					}

				// Choosing an active row stores it as both current and revert choice, asks the
				// activity to update the km price and rewrites the three rates. Choosing an
				// inactive row puts the spinner back on the revert choice, which fires this
				// listener again with that position.
				selectTarifSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						if (!gv.getTarif_list()[position + 1][6].equals("-1")) {
							gv.setTarif_select(position);
							gv.setTarif_old_select(position);

							((TrackerActivity) getActivity()).updateKmPrice();

							TrackerActivity.min_price.setText(getPriceFormat(Double.parseDouble(gv.getTarif_list()[gv.getTarif_select() + 1][2])));
							TrackerActivity.km_price.setText(getPriceFormat(Double.parseDouble(gv.getTarif_list()[gv.getTarif_select() + 1][3])));
							// Column 4 is shown divided by 60, so 120 shows as 2.00.
							TrackerActivity.h_price.setText(getPriceFormat(Double.parseDouble(gv.getTarif_list()[gv.getTarif_select() + 1][4]) / 60));


						} else {
							selectTarifSpinner.setSelection(gv.getTarif_old_select());
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

			}

			// Local references to the same buttons that were also stored in TrackerActivity above.
			Button btn_map = view.findViewById(R.id.btn_map);
				Button btn_reset = view.findViewById(R.id.btn_reset);
				Button btn_start = view.findViewById(R.id.btn_start);
				Button btn_close = view.findViewById(R.id.btn_close);

			// Button labels use 14 percent of the text size in both orientations.
			btn_map.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
				btn_reset.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
				btn_start.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
				btn_close.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);

				btn_reset.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A short tap only shows a hint; the reset itself needs a long press.
						Toast.makeText(v.getContext(), R.string.reset_taximeter_alert, Toast.LENGTH_LONG).show();
					}
				});
				
				 btn_reset.setOnLongClickListener(new View.OnLongClickListener() {
					 @Override
					 public boolean onLongClick(android.view.View v) {
						// Returns false when the fragment is detached, leaving the long press
						// unconsumed and nothing reset.
						TrackerActivity activity = (TrackerActivity) getActivity();
						boolean enable = activity != null;
						if (enable) activity.resetTrackerState();
						return enable;
				    }
				});

				// Labels follow the meter state at build time; getCloseOrder and the close handler
				// change btn_close later.
				if(gv.isTracker_on()){
					btn_start.setText(R.string.btn_stop);
					btn_close.setText(R.string.btn_cut_down);
				}else {
					btn_start.setText(R.string.btn_start);
					btn_close.setText(R.string.btn_exit);
				}


			// Counter views published to TrackerActivity and written by the Calc listener below.
			TrackerActivity.textTimeWait =  view.findViewById(R.id.textTimeWait);
			TrackerActivity.textDistance =  view.findViewById(R.id.textDistance);

		TrackerActivity.layoutDiscount = view.findViewById(R.id.layoutDiscount);
			TrackerActivity.textDiscountProc =  view.findViewById(R.id.textDiscountProc);
			TrackerActivity.textDiscountSumm =  view.findViewById(R.id.textDiscountSumm);

			TrackerActivity.textSumm =  view.findViewById(R.id.textSumm);
			TrackerActivity.textSatelit =  view.findViewById(R.id.textSatellite);

			TrackerActivity.sum_finish = view.findViewById(R.id.sum_finish);
			TrackerActivity.bonuses = view.findViewById(R.id.bonuses);

		// Landscape shrinks counters by 0.70, or by 0.6 when the map shares the screen.
		if(getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
			TrackerActivity.textSatelit.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 30 / 100 * 0.70f);

			if(gv.getT_show_map_in_orders().equals("t") && mMapView != null) {
				TrackerActivity.textTimeWait.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 40 / 100 * 0.6f);
				TrackerActivity.textDistance.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 40 / 100 * 0.6f);
				TrackerActivity.textDiscountProc.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 40 / 100 * 0.6f);
				TrackerActivity.textDiscountSumm.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 40 / 100 * 0.6f);
			} else {
				TrackerActivity.textTimeWait.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 40 / 100 );
				TrackerActivity.textDistance.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 40 / 100 );
				TrackerActivity.textDiscountProc.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 40 / 100 );
				TrackerActivity.textDiscountSumm.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 40 / 100 );
			}

			// The sum uses the full text size, shrunk by 0.70 in landscape.
			TrackerActivity.textSumm.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 100 / 100 * 0.70f);
		} else {
			TrackerActivity.textSatelit.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 30 / 100);
			TrackerActivity.textTimeWait.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 40 / 100);
			TrackerActivity.textDistance.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 40 / 100);
			TrackerActivity.textDiscountProc.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 40 / 100);
			TrackerActivity.textDiscountSumm.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 40 / 100);
			TrackerActivity.textSumm.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 100 / 100);
		}

			// Captions join the localised label with the currency unit and are upper-cased.
			min_price_text.setText((getResources().getString(R.string.min_price) + " " + gv.getS_unit()).toUpperCase());

			// A distance coefficient below 0.70 selects the mile caption and exactly 1 the km
			// caption; any other value leaves the caption from the layout.
			if(gv.get_dist_coef() < 0.70)
				km_price_text.setText((gv.getS_unit() + getResources().getString(R.string.mi_price)).toUpperCase());
			else if(gv.get_dist_coef() == 1)
				km_price_text.setText((gv.getS_unit() + getResources().getString(R.string.km_price)).toUpperCase());

			h_price_text.setText((gv.getS_unit() + getResources().getString(R.string.h_price)).toUpperCase());

			// t4 and t5 belong to the discount block and are hidden with it; t5 and t7 show the
			// currency unit.
			TextView t4 = view.findViewById(R.id.t4_tracker);
			TextView t5 = view.findViewById(R.id.t5_tracker);
			TextView t7 = view.findViewById(R.id.t7_tracker);

			t5.setText(gv.getS_unit());
			t7.setText(gv.getS_unit());

		if(getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
			// In landscape t4 and t5 shrink by 0.60 while t7 shrinks by 0.70.
			t4.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 13 / 100 * 0.60f);
			t5.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 13 / 100 * 0.60f);
			t7.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 13 / 100 * 0.70f);
		} else {
			t4.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 13 / 100);
			t5.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 13 / 100);
			t7.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 13 / 100);
		}

			// Light style swaps backgrounds to white and dark text for buttons, counters, rates
			// and brand name.
			if(gv.getStyle_light() == 1){
				LinearLayout LinearLayout_tracker = view.findViewById(R.id.LinearLayout_tracker);
				LinearLayout_tracker.setBackgroundResource(R.drawable.background_white);

				btn_map.setBackgroundResource(R.drawable.button_style_w);
				btn_map.setTextColor(Color.BLACK);

				btn_reset.setBackgroundResource(R.drawable.button_style_w);
				btn_reset.setTextColor(Color.BLACK);

				btn_start.setBackgroundResource(R.drawable.button_style_w);
				btn_start.setTextColor(Color.BLACK);

				btn_close.setBackgroundResource(R.drawable.button_style_w);
				btn_close.setTextColor(Color.BLACK);

				t4.setTextColor(Color.BLACK);
				t5.setTextColor(Color.BLACK);
				TrackerActivity.textTimeWait.setTextColor(Color.BLACK);
				TrackerActivity.textDistance.setTextColor(Color.BLACK);
				TrackerActivity.textDiscountProc.setTextColor(Color.BLACK);
				TrackerActivity.textDiscountSumm.setTextColor(Color.BLACK);
				TrackerActivity.textSatelit.setTextColor(Color.BLACK);

				TrackerActivity.min_price.setTextColor(Color.BLACK);
				TrackerActivity.km_price.setTextColor(Color.BLACK);
				TrackerActivity.h_price.setTextColor(Color.BLACK);

				TextView bname = view.findViewById(R.id.brand_name);
				bname.setTextColor(Color.BLACK);
			}

			// The reset button is removed when the flag is "f".
			if (gv.getBtn_reset().equals("f"))
				btn_reset.setVisibility(View.GONE);

				// Digital-style font from assets, applied to all meter numbers and the rates.
				Typeface tf = Typeface.createFromAsset(mFragmentContext.getAssets(), "fonts/DS-DIGIB.TTF");
				TrackerActivity.textTimeWait.setTypeface(tf);
				TrackerActivity.textDistance.setTypeface(tf);
				TrackerActivity.textDiscountProc.setTypeface(tf);
				TrackerActivity.textDiscountSumm.setTypeface(tf);

				TrackerActivity.textSumm.setTypeface(tf);
				TrackerActivity.textSatelit.setTypeface(tf);

				TrackerActivity.sum_finish.setTypeface(tf);
				TrackerActivity.bonuses.setTypeface(tf);

			TrackerActivity.min_price.setTypeface(tf);
			// Each rate falls back to 0.00 when the list is null, the row is too short, or the
			// cell is null, empty or not a number.
			try {
				if (gv.getTarif_list() != null && gv.getTarif_list()[gv.getTarif_select() + 1].length > 2 && gv.getTarif_list()[gv.getTarif_select() + 1][2] != null && !gv.getTarif_list()[gv.getTarif_select() + 1][2].equals(""))
					TrackerActivity.min_price.setText(getPriceFormat(Double.parseDouble(gv.getTarif_list()[gv.getTarif_select() + 1][2])));
				else
					TrackerActivity.min_price.setText(getPriceFormat(0.0));
			} catch (NumberFormatException nfe) {
				TrackerActivity.min_price.setText(getPriceFormat(0.0));
			}

			TrackerActivity.km_price.setTypeface(tf);
			try {
				if (gv.getTarif_list() != null && gv.getTarif_list()[gv.getTarif_select() + 1].length > 3 && gv.getTarif_list()[gv.getTarif_select() + 1][3] != null && !gv.getTarif_list()[gv.getTarif_select() + 1][3].equals(""))
					TrackerActivity.km_price.setText(getPriceFormat(Double.parseDouble(gv.getTarif_list()[gv.getTarif_select() + 1][3])));
				else
					TrackerActivity.km_price.setText(getPriceFormat(0.0));
			} catch (NumberFormatException nfe) {
				TrackerActivity.km_price.setText(getPriceFormat(0.0));
			}

			try {
				TrackerActivity.h_price.setTypeface(tf);
				// Per-minute display again: column 4 divided by 60.
				if (gv.getTarif_list() != null && gv.getTarif_list()[gv.getTarif_select() + 1].length > 4 && gv.getTarif_list()[gv.getTarif_select() + 1][4] != null && !gv.getTarif_list()[gv.getTarif_select() + 1][4].equals(""))
					TrackerActivity.h_price.setText(getPriceFormat(Double.parseDouble(gv.getTarif_list()[gv.getTarif_select() + 1][4]) / 60));
				else
					TrackerActivity.h_price.setText(getPriceFormat(0.0));
			} catch (NumberFormatException nfe) {
				TrackerActivity.h_price.setText(getPriceFormat(0.0));
			}

			// The discount block appears when columns 12 and 13 are both set, as Calc's discount
			// needs, and column 12 is above zero or column 13 is 1. Column 13 then picks which
			// discount row stays visible: 0 keeps type 0, 1 keeps type 1.
			if (gv.getMy_order_active() != null && !gv.getMy_order_active()[12].equals("") && !gv.getMy_order_active()[13].equals("") && (Double.parseDouble(gv.getMy_order_active()[12]) > 0 || Integer.parseInt(gv.getMy_order_active()[13]) == 1)) {

				if (Integer.parseInt(gv.getMy_order_active()[13]) == 0)
					((LinearLayout) view.findViewById(R.id.discount_type_1)).setVisibility(View.GONE);
				else if (Integer.parseInt(gv.getMy_order_active()[13]) == 1)
					((LinearLayout) view.findViewById(R.id.discount_type_0)).setVisibility(View.GONE);
			} else {
				// Without a discount the block, both values and their t4 and t5 labels are hidden.
				TrackerActivity.layoutDiscount.setVisibility(View.GONE);
				TrackerActivity.textDiscountProc.setVisibility(View.GONE);
				TrackerActivity.textDiscountSumm.setVisibility(View.GONE);
				t4.setVisibility(View.GONE);
				t5.setVisibility(View.GONE);
			}

			// Destination is read from columns 21 and 22; the map button shows only when either is
			// non-zero, otherwise it is hidden.
			if (gv.getMy_order_active() != null && gv.getMy_order_active().length > 21 && !gv.getMy_order_active()[21].equals("") && !gv.getMy_order_active()[22].equals("") &&
					(Double.parseDouble(gv.getMy_order_active()[21]) != 0.0 || Double.parseDouble(gv.getMy_order_active()[22]) != 0.0)) {

				// Drawing happens only when the map was set up in this view.
				if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE &&
						gv.getT_show_map_in_orders().equals("t") && mMapView != null) {

					// Points are "lat,lon" strings. Pickup (columns 7, 8) and destination count
					// only when both coordinates are above zero, so "50.1","30.2" and
					// "50.3","30.4" give two points and a route.
					ArrayList<String> geo_points = new ArrayList<>();
					if (!gv.getMy_order_active()[7].equals("") && Double.parseDouble(gv.getMy_order_active()[7]) > 0.0 && !gv.getMy_order_active()[8].equals("") && Double.parseDouble(gv.getMy_order_active()[8]) > 0.0)
						geo_points.add(gv.getMy_order_active()[7] + "," + gv.getMy_order_active()[8]);

					if (Double.parseDouble(gv.getMy_order_active()[21]) > 0.0 && Double.parseDouble(gv.getMy_order_active()[22]) > 0.0)
						geo_points.add(gv.getMy_order_active()[21] + "," + gv.getMy_order_active()[22]);

					if (geo_points.size() > 1) {
						// Red line, width 8, round joins, with the id "route".
						Polyline mapOverlay = new Polyline(mMapView);
						mapOverlay.setColor(Color.RED);
						mapOverlay.getPaint().setStrokeJoin(Paint.Join.ROUND);
						mapOverlay.setWidth(8);
						mapOverlay.setId("route");

						// MyRoadManager delivers route points one by one; the line joins the map
						// on the first point and the map is redrawn after each. The null check
						// covers points arriving after the map is gone.
						new MyRoadManager(geo_points, new MyRoadManager.OnGeoPointCallback() {
							@Override
							public void onNextGeoPoint(GeoPoint geoPoint) {
								mapOverlay.addPoint(geoPoint);
								if (mMapView != null) {
									if (!mMapView.getOverlays().contains(mapOverlay)) mMapView.getOverlays().add(mapOverlay);
									mMapView.invalidate();
								}
							}
						}).execute(gv);
					}

					// osmdroid draws overlays in list order, so removing and re-adding moves the
					// car marker after every overlay added so far.
					mMapView.getOverlays().remove(startMarker);
					mMapView.getOverlays().add(startMarker);

					// The pickup gets its marker only when both of its coordinates are set.
					if (!gv.getMy_order_active()[7].equals("") && !gv.getMy_order_active()[8].equals("")) {
						// Bottom-centre anchor puts the pin tip on the pickup point.
						Marker markerStart = new Marker(mMapView);
						markerStart.setPosition(new GeoPoint(Double.parseDouble(gv.getMy_order_active()[7]), Double.parseDouble(gv.getMy_order_active()[8])));
						markerStart.setIcon(getResources().getDrawable(R.drawable.my_order_point));
						markerStart.setAnchor(0.5f, 1f);
						markerStart.setInfoWindow(null);

						mMapView.getOverlays().add(markerStart);
					}

					// The destination marker is added in every case where the map branch runs.
					Marker markerFinish = new Marker(mMapView);
					markerFinish.setPosition(new GeoPoint(Double.parseDouble(gv.getMy_order_active()[21]), Double.parseDouble(gv.getMy_order_active()[22])));
					markerFinish.setIcon(getResources().getDrawable(R.drawable.my_order_point_finish));
					markerFinish.setAnchor(0.5f, 1f);
					markerFinish.setInfoWindow(null);

					mMapView.getOverlays().add(markerFinish);


				}


			} else btn_map.setVisibility(View.GONE);

			// Bonus column 25 above zero shows the with-bonuses sum; "50" shows as " - 50.0".
			if (gv.getMy_order_active() != null && gv.getMy_order_active().length > 25 && !gv.getMy_order_active()[25].equals("") && Double.parseDouble(gv.getMy_order_active()[25]) > 0) {
				TrackerActivity.sum_finish_with_bonuses.setVisibility(View.VISIBLE);
				TrackerActivity.bonuses.setText(" - " + Double.parseDouble(gv.getMy_order_active()[25]));
			}


			// With the meter on, the button returns to the order screen and finishes
			// TrackerActivity through its static reference; with it off, PriceAccept runs the
			// close sequence.
			btn_close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(android.view.View view) {
					if (gv.isTracker_on()) {
						TrackerActivity.btn_close.setText(R.string.btn_cut_down);
						Intent intent = new Intent(mFragmentContext, OrderActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intent);
						TrackerActivity.activity.finish();
					}

					else {
						// Manual price entry is offered only when both manual price and an active
						// tracker are set; a price entered there becomes the final sum.
						mPriceAccept = new PriceAccept(getActivity(), gv.isPriceManually() && gv.isTrackerActive(), new PriceAccept.OnPriceListener() {
							@Override
							public void onNewPrice(double price) {
								gv.setSumm_finish(price);
							}

							@Override
							public void onComplete() {
								// getCloseOrder runs before the reset below because it reports and
								// prints the current totals; with no active tracker nothing is
								// reported and close is true.
								boolean close = gv.isTrackerActive() ? getCloseOrder() : true;
								// A manually entered price is cleared only after it has been
								// reported.
								if (gv.isPriceManually()) gv.setSumm_finish(0);
								gv.setDistance(0.0);
								gv.setData_clear(3);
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
								// Extra-tariff flags are cleared in place; a null array is left as
								// is.
								if (gv.getTarif_add() != null) {
									for (int i = 0; i < gv.getTarif_add().length; i++)
										gv.getTarif_add()[i] = false;
								}

								gv.setArea_in(null);

								gv.setTime_wait(0);
								gv.setTime_order_wait(0);
								gv.setTime_wait_to_wait(0);
								gv.setPlay_sound(1);

								gv.setTime_waiting(false);

								gv.setFirst_start(true);

								// Screen counters return to their zero texts.
								TrackerActivity.textTimeWait.setText("00:00");
								TrackerActivity.textDistance.setText("0.0");
								TrackerActivity.textDiscountProc.setText("00.00");
								TrackerActivity.textDiscountSumm.setText("00.00");
								TrackerActivity.textSumm.setText("00.0");
								TrackerActivity.sum_finish.setText("0.0");
								TrackerActivity.bonuses.setText(" - 0.0");

								// When close is false the payment wait path finishes the activity
								// from its onFinal callback instead.
								if (close) TrackerActivity.activity.finish();
							}
						}, 903);
					}
				}
			});


			btn_close.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(android.view.View view) {
					// A long press with the meter on opens the sectors screen; the press is
					// consumed in either state.
					if (gv.isTracker_on()) {
						Intent intent = new Intent(mFragmentContext, SectorsActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intent);
						TrackerActivity.activity.finish();
					}
					return true;
				}
			});
			
			
			TrackerActivity.textSumm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(android.view.View view) {
					// A tap on the sum opens extra tariffs only when their list is loaded and the
					// flag is "t".
					if (gv.getTarif_add_list() != null && gv.getT_tarif_add().equals("t")) {
						Intent intent = new Intent(mFragmentContext, TrackerTariffAddActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intent);
					}
				}
			});

			TrackerActivity.textSumm.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(android.view.View view) {
					// A long press on the sum opens the correction dialog only when correction is
					// "t".
					if(gv.getCorrect_summ().equals("t")) {
						Intent intent = new Intent(mFragmentContext, TrackerSumCorrect.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

						startActivity(intent);
					}
					return true;
				}
			});
		
		} else
			if(pageNumber == 1){
				// Order info page; its views are published to TrackerActivity like those of page
				// 0.
				view = inflater.inflate(R.layout.tracker_layout_order_info, null);
					// Same digital font as the meter, used for km and price.
					Typeface tf = Typeface.createFromAsset(mFragmentContext.getAssets(), "fonts/DS-DIGIB.TTF");
					TextView order_info_km = view.findViewById(R.id.order_info_km);
					TextView order_info_price  = view.findViewById(R.id.order_info_price);
					order_info_km.setTypeface(tf);
					order_info_price.setTypeface(tf);
			TrackerActivity.order_info_text=  view.findViewById(R.id.order_info_text);
			TrackerActivity.order_info_route =  view.findViewById(R.id.order_info_route);
			TrackerActivity.order_info_comment= view.findViewById(R.id.order_info_comment);

			TrackerActivity.order_info_price =  view.findViewById(R.id.order_info_price);
			TrackerActivity.order_info_price_layout =  view.findViewById(R.id.order_info_price_layout);

			TrackerActivity.order_info_price_unit =  view.findViewById(R.id.order_info_price_unit);

			TrackerActivity.order_info_km_text =  view.findViewById(R.id.order_info_km_text);
			TrackerActivity.order_info_km =  view.findViewById(R.id.order_info_km);
			TrackerActivity.order_info_km_layout =  view.findViewById(R.id.order_info_km_layout);

			TrackerActivity.order_tarif_add= view.findViewById(R.id.order_tarif_add);

			// Sizes are fixed percentages of the user text size, with no landscape scaling on this
			// page.
			TrackerActivity.order_info_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 28 / 100);
			TrackerActivity.order_info_route.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 32 / 100);
			TrackerActivity.order_info_comment.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 28 / 100);
			TrackerActivity.order_tarif_add.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 18 / 100);
			TrackerActivity.order_info_km.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 48 / 100);
			TrackerActivity.order_info_km_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 18 / 100);
			TrackerActivity.order_info_price.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 48 / 100);
			TrackerActivity.order_info_price_unit.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 18 / 100);

			if(gv.getStyle_light() == 1){
				LinearLayout LinearLayoutOrderInfo = view.findViewById(R.id.LinearLayoutOrderInfo);
				LinearLayoutOrderInfo.setBackgroundResource(R.drawable.background_white);

				// In light style only the route text turns black.
				TrackerActivity.order_info_route.setTextColor(Color.BLACK);
			}

			// Route text is column 1, then " - " and column 2 when set, so "A" and "B" give "A -
			// B".
			if(gv.getMy_order_active() != null && gv.getMy_order_active().length > 1)
				if(gv.getMy_order_active()[1] != null && !gv.getMy_order_active()[1].equals(""))
					TrackerActivity.order_info_route.setText(gv.getMy_order_active()[1]);
			if(gv.getMy_order_active() != null && gv.getMy_order_active().length > 2)
				if(gv.getMy_order_active()[2] != null && !gv.getMy_order_active()[2].equals(""))
					TrackerActivity.order_info_route.setText(TrackerActivity.order_info_route.getText().toString() + " - " + gv.getMy_order_active()[2]);

			// Comment is column 3, then a new line and column 4 when set.
			if(gv.getMy_order_active() != null && gv.getMy_order_active().length > 3)
				if(gv.getMy_order_active()[3] != null && !gv.getMy_order_active()[3].equals(""))
					TrackerActivity.order_info_comment.setText(gv.getMy_order_active()[3]);
			if(gv.getMy_order_active() != null && gv.getMy_order_active().length > 4)
				if(gv.getMy_order_active()[4] != null && !gv.getMy_order_active()[4].equals(""))
					TrackerActivity.order_info_comment.setText(TrackerActivity.order_info_comment.getText().toString() + "\n" + gv.getMy_order_active()[4]);

			// Column 24 is a comma-separated list of extra tariff ids, matched against column 0 of
			// the extra tariff list and shown by column 1. Ids "3,5" give "(A, B)" when those rows
			// are named A and B. Nothing shows while that list is not loaded.
			if(gv.getMy_order_active() != null && gv.getMy_order_active().length > 24 && !gv.getMy_order_active()[24].equals("") && gv.getTarif_add_list() != null) {
				// The separator depends on each id's place in column 24: every id but the last
				// adds its name followed by ", ".
				String tarif_add = "";
				String[] tarif_a = gv.getMy_order_active()[24].split(",");
				for (int i = 0; i < tarif_a.length; i++) {
					for (int j = 0; j < gv.getTarif_add_list().length; j++) {
						if (tarif_a[i].equals(gv.getTarif_add_list()[j][0])) {
							if (i != tarif_a.length - 1)
								tarif_add += gv.getTarif_add_list()[j][1] + ", ";
							else
								tarif_add += gv.getTarif_add_list()[j][1];
						}
					}
				}

				TrackerActivity.order_tarif_add.setText("(" + tarif_add + ")");
			}

			// Unit label beside the order price.
			TrackerActivity.order_info_price_unit.setText(gv.getS_unit());

			// The price is hidden only for the exact string "0" or when the column is missing or
			// null; "0.0" is shown.
			if(gv.getMy_order_active() != null && gv.getMy_order_active().length > 10
					&& gv.getMy_order_active()[10] != null && !gv.getMy_order_active()[10].equals("0"))
				TrackerActivity.order_info_price.setText(gv.getMy_order_active()[10]);
			else
				TrackerActivity.order_info_price_layout.setVisibility(View.GONE);

			// Order distance from column 23 follows the same rule as the price.
			if(gv.getMy_order_active() != null && gv.getMy_order_active().length > 23
					&& gv.getMy_order_active()[23] != null && !gv.getMy_order_active()[23].equals("0"))
				TrackerActivity.order_info_km.setText(gv.getMy_order_active()[23]);
			else
				TrackerActivity.order_info_km_layout.setVisibility(View.GONE);

			}


		// Null for page numbers other than 0 and 1.
		return view;
	}

	/**
	 * Finish order
	 * @return - true if the tracker screen can be closed right away
	 */
	private boolean getCloseOrder() {
		// Label and number stay at their defaults, the platform's unknown-name string and null,
		// unless there is an active order.
		String order = getString(android.R.string.unknownName);
		String num_order = null;
		boolean close = false;
		// Turns the meter off before reporting, re-enables tariff choice and sets the exit label.
		gv.setTrackerState(Global_vars.Job.OFF);
		if (selectTarifSpinner != null) selectTarifSpinner.setEnabled(true);
		TrackerActivity.btn_close.setText(R.string.btn_exit);
		// calc.getCalculation(gv) runs first in every case so the report uses final totals; Calc
		// writes the shown values through the listener.
		Calc calc = new Calc(getTrackerListener());
		if(gv.getMy_order_active() == null){
			// Three cases: free ride (no order, not left order), left order, and active order;
			// each queues a report, persists its list and closes except when waiting for payment.
			if(!Global_vars.isLeftOrder){
					calc.getCalculation(gv);

					int i;
					// Finds the first empty slot, or stops at the last slot and overwrites it.
					// With 5 slots and 2 filled, i is 2; with all filled, i is 4.
					for(i = 0; gv.getURL_take_order_list()[i] != null; i++){
						if(i >= gv.getURL_take_order_list().length - 1)
							break;
					}
					// Free ride report uses id_order=0 and the current distance, wait time, final
					// sum, bonus, discount, extras and time zone.
					gv.getURL_take_order_list()[i] = "&take_order=6&id_order=0&n_log=1&log_error=" + gv.getLog_error() + "&data_clear=" + gv.getData_clear() + "&distance_fact=" + Double.toString(gv.getDistance()) + "&time_wait_fact=" + Integer.toString(gv.getTime_wait()) + "&price_fact=" + Double.toString(gv.getSumm_finish()) + "&bonus_summ_fact=" + gv.getSumm_bonus_fact()  + "&discount_summ_fact=" + gv.getSumDiscount() + "&add_price=" + gv.getId_tarif_add() + "&tzt=" + gv.getTZtimeEncode();

					Random random = new Random();
					// Random id from 0 to 998 stored beside the entry and written with it to the
					// file.
					gv.getURL_take_order_id_list()[i] = String.valueOf(random.nextInt(999));
					gv.setMy_order_active(null);

					gv.setLog_error(9);

					// The whole list is rewritten to the file after each change.
					writeOrderListToFile(gv.getF_take_order());
					close = true;
			}
			else{
				calc.getCalculation(gv);

				int j;
				for(j = 0; gv.getURL_left_order()[j] != null; j++){
					if(j >= gv.getURL_left_order().length - 1)
						break;
				}

				// The left order report carries column 6 of the chosen tariff row as the car type.
				gv.getURL_left_order()[j] = "&set_left_order=1&distance_fact_l=" + Double.toString(gv.getDistance()) + "&time_wait_fact_l=" + Integer.toString(gv.getTime_wait()) + "&price_fact_l=" + Double.toString(gv.getSumm_finish()) + "&car_type_l=" + gv.getTarif_list()[gv.getTarif_select() + 1][6] + "&discount_summ_fact_l=" + gv.getSumDiscount() + "&add_price=" + gv.getId_tarif_add() + "&tzt=" + gv.getTZtimeEncode();
				// Cleared so the next close without an order takes the free ride path.
				Global_vars.isLeftOrder = false;

				Random random = new Random();
				gv.getURL_left_order_id()[j] = String.valueOf(random.nextInt(999));

				// Persists the left order list instead of the take order list.
				writeOrderListToFile(gv.getF_left_order());
				close = true;
			}
		}else {
			calc.getCalculation(gv);
			int i;
			for (i = 0; gv.getURL_take_order_list()[i] != null; i++) {
				if (i >= gv.getURL_take_order_list().length - 1)
					break;
			}

			// Label is columns 1 and 2 joined by a space, or column 1 alone when 2 is empty; "Main
			// St" and "Park Ave" give "Main St Park Ave".
			order = String.format(!gv.getMy_order_active()[2].isEmpty() ? "%s %s" : "%s", gv.getMy_order_active()[1], gv.getMy_order_active()[2]);
			num_order = gv.getMy_order_active()[0];
			gv.getURL_take_order_list()[i] = "&take_order=6&id_order=" + gv.getMy_order_active()[0] + "&distance_fact=" + Double.toString(gv.getDistance()) + "&time_wait_fact=" + Integer.toString(gv.getTime_wait()) + "&price_fact=" + Double.toString(gv.getSumm_finish()) + "&bonus_summ_fact=" + gv.getSumm_bonus_fact()  + "&discount_summ_fact=" + gv.getSumDiscount() + "&add_price=" + gv.getId_tarif_add() + "&tzt=" + gv.getTZtimeEncode();

			Random random = new Random();
			gv.getURL_take_order_id_list()[i] = String.valueOf(random.nextInt(999));

			// Column 9 "1" closes at once; any other value waits for payment, which finishes the
			// activity itself, so close stays false.
			if(!gv.getMy_order_active()[9].equals("1")) {
				getPaymentWaiting(gv.getMy_order_active()[0], Double.toString(gv.getSumm_finish()));
			}
			else close = true;


			gv.setMy_order_active(null);
			gv.setLog_error(9);
			writeOrderListToFile(gv.getF_take_order());
		}

		// Печать данных заказа
		PrinterHelper printer = new PrinterHelper(getActivity());
		// Printing runs in all three cases, after the totals were computed and before the caller
		// clears them.
		printer.getPrintOrder(gv.getPrinterOutput(), num_order, order, gv.getDistance(), gv.getTime_wait(), gv.getSumm_finish(), gv.getSumm_bonus_fact());
		return close;
	}

	private Calc.OnTrackerCalcListener getTrackerListener() {
		// Routes each Calc output to the matching static TrackerActivity view.
		return new Calc.OnTrackerCalcListener() {
			@Override
			public void showSatellites(String value) {
				TrackerActivity.textSatelit.setText(value);
			}

			@Override
			public void showTimeWait(String value) {
				TrackerActivity.textTimeWait.setText(value);
			}

			@Override
			public void showDistance(String value) {
				TrackerActivity.textDistance.setText(value);
			}

			@Override
			public void showDiscount(String proc, String summ) {
				TrackerActivity.textDiscountProc.setText(proc);
				TrackerActivity.textDiscountSumm.setText(summ);
			}

			@Override
			public void showFinishSum(String value) {
				TrackerActivity.sum_finish.setText(value);
			}

			@Override
			public void showSum(String value) {
				TrackerActivity.textSumm.setText(value);
			}
		};
	}

	/**
	 * Rewrites the whole file for the take order or left order list; any other name writes
	 * nothing. Entries are "query|id|" joined by CRLF, stopping at the first null slot, so two
	 * entries give "q1|17|\r\nq2|503|". A missing file error is ignored.
	 */
	public void writeOrderListToFile(String fname) {
		try {
			if(fname.equals(gv.getF_take_order())){
				FileOutputStream fos = mFragmentContext.openFileOutput(gv.getF_take_order(), Context.MODE_PRIVATE);
				String msg = "";
				for(int i = 0; i < gv.getURL_take_order_list().length; i++){
					if(gv.getURL_take_order_list()[i] != null){
						// msg still refers to the starting literal only before the first entry, so
						// only later entries get a CRLF in front.
						if(msg == "")
							msg = gv.getURL_take_order_list()[i] + "|" + gv.getURL_take_order_id_list()[i] + "|";
						else
							msg += "\r\n" + gv.getURL_take_order_list()[i] + "|" + gv.getURL_take_order_id_list()[i] + "|";
					}
					else
						break;
				}

				fos.write(msg.getBytes());

				fos.close();
			}
			else if(fname.equals(gv.getF_left_order())){
				FileOutputStream fos = mFragmentContext.openFileOutput(gv.getF_left_order(), Context.MODE_PRIVATE);
				String msg = "";
				for(int i = 0; i < gv.getURL_left_order().length; i++){
					if(gv.getURL_left_order()[i] != null){
						if(msg == "")
							msg = gv.getURL_left_order()[i] + "|" + gv.getURL_left_order_id()[i] + "|";
						else
							msg += "\r\n" + gv.getURL_left_order()[i] + "|" + gv.getURL_left_order_id()[i] + "|";
					}
					else
						break;
				}

				fos.write(msg.getBytes());

				fos.close();
			}

		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The cast happens before the division, so the integer part picks the format: 7.5 gives
	 * "7.50", 250.46 gives "250.5", 4321.9 gives "4321" and 12345.0 gives "12345.0".
	 */
	String getPriceFormat(double price){
		if(((int)price/100) == 0){
			return String.format(Locale.US, "%.2f",price);
		}
		else{
			if(((int)price/1000) == 0){
				return String.format(Locale.US, "%.1f", price);
			}
			else{
				if(((int)price/10000) == 0){
					return (int)price + "";
				}
				else return "" + price;
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Set before the view is torn down so later payment callbacks skip dialog work.
		mDestroyed = true;
		super.onDestroyView();
	}

	/**
	 *
	 * @param order_id - order id
	 * @param summ - order price
	 */
	private void getPaymentWaiting(String order_id, String summ) {
		// Progress dialog shown while the payment request is observed.
		final ProgressDialog progress_dialog = new ProgressDialog(mFragmentContext);

		// Only the back key can cancel it; touches outside do not.
		progress_dialog.setCanceledOnTouchOutside(false);
		progress_dialog.setMessage(getString(R.string.pay_waiting));

		// Callbacks show the dialog on start, open PaymentDialog when an unpaid model arrives and
		// finish the host activity on the final callback.
		new ObserverPaymentRequest(mFragmentContext, gv, order_id, new ObserverPaymentRequest.OnObservedChanges() {
			@Override
			public void onStart(final Context context) {
				progress_dialog.show();
			}

			@Override
			public void onChanges(final Context context, ObserverPaymentRequest.UnpaidModel model) {
				// Dismissed only while the view exists and the dialog is showing.
				if (!mDestroyed && progress_dialog != null && progress_dialog.isShowing()) progress_dialog.dismiss();
				if (model != null) {
					// Currency, sum, payment URL and SMS availability are passed to the payment
					// screen.
					Intent intent = new Intent(context.getApplicationContext(), PaymentDialog.class)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
							.putExtra("ORDER_CURRENCY", model.getCurrency())
							.putExtra("ORDER_SUM", model.getValue())
							.putExtra("ORDER_URL", model.getUrl())
							.putExtra("SMS_BUTTON_IS_AVAILABLE", model.isSMSAvailable());
					startActivity(intent);
				}
			}

			@Override
			public void onFinal() {
				if (!mDestroyed && progress_dialog != null && progress_dialog.isShowing()) progress_dialog.dismiss();
				Log.e("LOGIN:", "Fragment btn_close and order payment");
				// Finishes the host activity, which ends the tracker screen after the payment
				// flow.
				if (getActivity() != null) getActivity().finish();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards results to the price dialog flow started by the close button; ignored when none
		// was started.
		if (mPriceAccept != null) {
			mPriceAccept.onResult(requestCode, resultCode, data);
		}

	}

	public void updateCarPosition() {
		if (mMapView != null && gv != null) {
			if(gv.getLatitude() != 0 && gv.getLongitude() != 0) {
				// The bearing must be computed before last_Lat and last_Lon are overwritten with
				// the new position.
				double bearing = getAngle(gv.getLatitude(), gv.getLongitude(), last_Lat, last_Lon);

				last_Lat = gv.getLatitude();
				last_Lon = gv.getLongitude();

				// A bearing of 0, as when the car has not moved, keeps the previous icon.
				if(bearing > 0) {
					// A fresh rotated bitmap is built from the base icon each time, so rotations
					// do not stack.
					Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.direction);
					Bitmap rotated = RotateMyBitmap(icon, (float) bearing);
					Drawable icon_dr = new BitmapDrawable(getResources(), rotated);

					if(startMarker != null) startMarker.setIcon(icon_dr);
				}

				if(startMarker != null)
					startMarker.setPosition(new GeoPoint(last_Lat, last_Lon));

				mMapView.invalidate();
			}

			// On the first fix the map centres once and following turns on; later fixes centre
			// only while set_center holds.
			if((set_center || first_launch) && gv.getLatitude() != 0 && gv.getLongitude() != 0) {
				if (myMapController != null)
					myMapController.animateTo(new GeoPoint(gv.getLatitude(),gv.getLongitude()));
				if(first_launch) {
					first_launch = false;
					set_center = true;
				}
			}
		}
	}

	/**
	 * Heading in degrees clockwise from north on a flat latitude and longitude grid, from point 2
	 * to point 1, in 0 to 360. Moving only east gives 90; moving south and west gives -135,
	 * returned as 225.
	 */
	public double getAngle(double Lat1, double Lon1, double Lat2, double Lon2){
		double rads = Math.atan2((Lon1 - Lon2), (Lat1 - Lat2));
		double deg = Math.toDegrees(rads);

		if (deg < 0) {
			deg = 360 + deg;
		}

		return deg;
	}

	public static Bitmap RotateMyBitmap(Bitmap bmp, float angle) {
		Matrix mtx = new Matrix();
		mtx.postRotate(angle);
		// Filtering smooths the rotated pixels; the new bitmap is sized to the rotated bounds.
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx, true);
	}
}
