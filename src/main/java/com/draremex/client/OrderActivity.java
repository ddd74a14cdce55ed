/*
 * Shows a driver's free orders, pre-orders and own orders in three tabs and keeps them current. A
 * background thread posts an empty message every second, and the main-thread handler rebuilds
 * every list from the string arrays held in the application object gv, restarts the location
 * service if needed and refreshes the tracker figures. Before the lists are built, free orders
 * hidden by a swipe are removed from gv's free-order array, using a set stored in shared
 * preferences. Taps and buttons write query fragments into gv's command arrays, call
 * OrderContentUtil, or start confirmation activities whose OK results close this screen. In
 * landscape, when the map option is on and the position is known, an osmdroid map also shows the
 * driver, order markers and a route to each own order.
 */
package com.draremex.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;

import com.draremex.data.Global_vars;
import com.draremex.map.TileSourceMap;
import com.draremex.other.Calc;
import com.draremex.other.MockLocationUtils;
import com.draremex.other.NavigationApps;
import com.draremex.other.OrderContentUtil;
import com.draremex.other.Utilities;
import com.draremex.other.dialogs.Dialog_order_accept;
import com.draremex.other.dialogs.Dialog_order_accept_adv;
import com.draremex.other.dialogs.Dialog_order_cancel_reason;
import com.draremex.other.map.MyRoadManager;
import com.draremex.other.map.PointsAddress;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.osmdroid.api.IMapController;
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

/**
 * Screen state lives in instance fields, and a few statics are shared with adapter code. Most
 * fields are rewritten on every one-second tick, so any value set from outside gv lasts only until
 * the next refresh.
 */
@SuppressWarnings("deprecation")
public class OrderActivity extends Activity {

	/**
	 * Name of the private SharedPreferences file. Inside it, the key "ordersHide" holds the set of
	 * free-order ids that were swiped away for good.
	 */
	public static final String ORDERS_HIDE_PREF_NAME = "ORDERS_HIDE_PREF_NAME";
	/**
	 * Opened by initHideOrdersPrefsAndRead. filterHiddenOrders reads it directly, so it must be
	 * non-null before the first checkAndUpdate.
	 */
	private SharedPreferences shPrefsOrdersHide; // только скрываемые заказы
	/**
	 * In-memory copy of the stored hidden ids. saveHideOrdersToPrefsAndUpdateOrderList adds to it
	 * and writes the whole set back.
	 */
	private Set<String> ordersHide = new HashSet<>(); // только скрываемые заказы
	/**
	 * Never persisted. The first swipe callback for an order only adds its id here, and the save
	 * removes it again.
	 */
	private Set<String> tempOrdersHide = new HashSet<>(); // лист для временного 
															//скрытия на время одной сессии нажитий 

	
	public static boolean activity_is_active = false;
	/**
	 * Loop condition of the timer thread. onStart sets it true and onStop sets it false, so ticks
	 * stop while the screen is not visible.
	 */
	boolean active = true;
	/**
	 * Id of the take-order confirmation dialog used by the managed-dialog calls showDialog,
	 * onCreateDialog and onPrepareDialog.
	 */
	final int DIALOG_EXIT = 1;

	private ListView listOrder;
	private ListView listPrOrder;
	private ListView listMyOrder;

	/**
	 * Static so that OrderAdapter.setViewText can ask which tab is current. Tab index 2 is the
	 * own-orders tab, added third in onCreate.
	 */
	public static TabHost mTabHost;
	/**
	 * Created in onCreate on the main thread, so each empty message from the timer thread is
	 * handled on the UI thread where views may be touched.
	 */
	Handler handelr;
	/**
	 * Order id used by the next queued set_order or status command. Item clicks, row buttons and
	 * onPrepareDialog overwrite it, and the dialog's positive button reads it.
	 */
	String id_order_select;
	/**
	 * Row position of the last tapped item. onPrepareDialog uses it as an index into gv's free or
	 * pre-order array, and the own-order actions pass it on.
	 */
	int id_list = 0;
	/**
	 * Static so the static getContext can hand out the application object after any instance has
	 * run onCreate.
	 */
	static Global_vars gv;
	Thread timer;

	public MapView mMapView;
	/**
	 * Route line to an own order. update_positions replaces it each time a new own-order marker is
	 * added, and removes it when the own list becomes null.
	 */
	Polyline pathOverlay;


	/**
	 * Set to 2 only when the landscape map is actually set up. checkAndUpdate calls
	 * update_positions only in that case, so portrait never touches map code.
	 */
	int orientation = 0;
	/**
	 * Previous driver position used by update_positions to work out the heading. It starts at 0,0,
	 * so the first bearing is measured from that point.
	 */
	double last_Lat = 0;
	double last_Lon = 0;
	/**
	 * True after the my-location button. update_positions then re-centres on the driver every tick
	 * until the map listener sees a scroll.
	 */
	boolean set_center = false;
	/**
	 * Lets update_positions centre the map once on the first tick that has a known position.
	 */
	boolean first_launch = true;
	Marker startMarker;
	PointsAddress points;
	/**
	 * 0 for a tap on the free list and 1 for the pre-order or own list. onPrepareDialog reads it
	 * to pick which gv array fills the dialog.
	 */
	int list_type;
	/**
	 * These three digital read-outs exist only in the tracker layout. In the plain layout they
	 * stay null, and the calculate callbacks skip them.
	 */
	TextView textTimeWaitOrder;
	TextView textDistanceOrder;
	TextView textSummOrder;

	/**
	 * Filled from the boolean extra "multi_driver". When true, onCreate opens the own-orders tab
	 * regardless of the other tab rules.
	 */
	boolean open_my_orders = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Keeps the screen on for as long as this window is shown, so the refreshed lists stay
		// visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// gv is stored before super.onCreate and before anything reads settings from it.
		gv = (Global_vars)getApplicationContext();
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		// A missing extras bundle counts as false.
		open_my_orders = extras == null ? false : extras.getBoolean("multi_driver");
		
		// Must run before the checkAndUpdate call below, because filterHiddenOrders reads the
		// hidden set through shPrefsOrdersHide and would fail if it were still null.
		initHideOrdersPrefsAndRead();
		
		// The tracker layout adds the wait-time, distance and sum read-outs on top of the lists.
		// Either tracker flag chooses it.
		if (gv.isTracker_on() || gv.isTrackerActive())
		{
			this.setContentView(R.layout.order_tracker_layout);
			
			// One asset font is applied to all three read-outs.
			Typeface typeface = Typeface.createFromAsset(getAssets(),
					"fonts/DS-DIGIB.TTF");

			textTimeWaitOrder = (TextView) this.findViewById(R.id.textTimeWaitOrder);
			textDistanceOrder = (TextView) this.findViewById(R.id.textDistanceOrder);
			textSummOrder = (TextView) this.findViewById(R.id.textSummOrder);

			textTimeWaitOrder.setTypeface(typeface);
			textDistanceOrder.setTypeface(typeface);
			textSummOrder.setTypeface(typeface);

		}
		else
		this.setContentView(R.layout.order_layout);

		// Light style only swaps the root background. The row layouts are chosen separately in the
		// update methods.
		if (gv.getStyle_light() == 1) {
			LinearLayout ll_order = (LinearLayout) this
					.findViewById(R.id.ll_order);
			ll_order.setBackgroundResource(R.drawable.background_white);
		}

		// Each list gets its own adapter. The update methods later cast getAdapter() back to
		// OrderAdapter, so no other adapter type may be set here.
		listOrder = (ListView) findViewById(R.id.listOrder);
		listOrder.setAdapter(new OrderAdapter(this));
		listOrder.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

		listPrOrder = (ListView) findViewById(R.id.listPrOrder);
		listPrOrder.setAdapter(new OrderAdapter(this));
		listPrOrder.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

		listMyOrder = (ListView) findViewById(R.id.listMyOrder);
		listMyOrder.setAdapter(new OrderAdapter(this));
		listMyOrder.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		// сделать нижний бордюр над вкладами
		mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

		// Tabs are added in a fixed order: free orders are index 0, pre-orders 1 and own orders 2.
		// Every setCurrentTab(2) in this class depends on that order.
		setupTab(mTabHost, getString(R.string.tab_order), R.id.tab1,
				R.drawable.ic_tab_order);
		setupTab(mTabHost, getString(R.string.tab_pr_order), R.id.tab2,
				R.drawable.ic_tab_prorder);
		setupTab(mTabHost, getString(R.string.tab_my_order), R.id.tab3,
				R.drawable.ic_tab_myorder);

		// Opens the own-orders tab if there are own orders or a new-order flag was set elsewhere.
		// The flag is cleared so the switch happens only once.
		if (gv.getMy_order_list()!=null || gv.getTab_new_order())
		{
			mTabHost.setCurrentTab(2);
			gv.setTab_new_order(false);
		}
		
		// Fills the lists straight away instead of leaving them empty until the timer's first tick
		// a second later.
		checkAndUpdate();
        
		// снизим размер текста во вкладках

		for (int i = 0; i < mTabHost.getTabWidget().getTabCount(); i++) {
			TextView tv = (TextView) mTabHost.getTabWidget()
					.getChildTabViewAt(i).findViewById(R.id.tabsText);
			// Tab text size is 12 percent of the app's text-size setting. For example, a setting
			// of 150 gives 18 sp.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv
					.getTextSize() * 12 / 100);
			// Sets the same text again as a spannable buffer, so later styling can be applied to
			// it.
			tv.setText(tv.getText(), TextView.BufferType.SPANNABLE);
		}

		// In landscape the tab icons are hidden to save vertical space for the lists and the map.
		if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
			for (int i = 0; i < mTabHost.getTabWidget().getTabCount(); i++) {
				ImageView iv = (ImageView) mTabHost.getTabWidget()
						.getChildTabViewAt(i).findViewById(R.id.tabsImage);
				iv.setVisibility(View.GONE);
			}
		}
		

		// Runs after the tab choice above, so the "multi_driver" extra has the final say.
		if (open_my_orders) mTabHost.setCurrentTab(2);
		// *******************************************
		// отобразим карту ордеров
		mMapView = (MapView) findViewById(R.id.map_order);
		// The map needs three things: landscape, the map setting equal to "t", and a non-zero
		// latitude and longitude in gv. Only then does orientation become 2 and map updating
		// start.
		if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
				&& gv.getT_show_map_in_orders().equals("t")
				&& gv.getLatitude()!=0 && gv.getLongitude()!=0 ) {

			orientation = 2;

			if (mMapView != null) {

				mMapView.setBuiltInZoomControls(true);
				 mMapView.setMultiTouchControls(true);
				 mMapView.setVisibility(View.VISIBLE);
				 // osmdroid sends this value as the user agent on its tile requests.
				 Configuration.getInstance().setUserAgentValue("com.draremex.client");

				 // Rotates the whole map by gv's degree setting before tiles and markers are
				 // placed.
				 mMapView.setMapOrientation(gv.getDegrees());
				 mMapView.setTileSource(new TileSourceMap(gv).getTileSourceMap());

				 MapController mapController = (MapController) mMapView.getController();
				 mapController.setZoom(15);
				 mapController.setCenter(new GeoPoint(gv.getLatitude(),gv.getLongitude()));

				 // Marker for the driver's own position. Its icon is centred on the point and it
				 // has no info window, and update_positions later rotates and moves it.
				 startMarker = new Marker(mMapView);

				 startMarker.setPosition( new GeoPoint(gv.getLatitude(),gv.getLongitude()));
				 startMarker.setIcon( getResources().getDrawable(R.drawable.direction));
				 startMarker.setAnchor(0.5f, 0.5f);
				 startMarker.setInfoWindow(null);
				 mMapView.getOverlays().add(startMarker);

				 mMapView.invalidate();
				 if (gv.getLatitude()!=0  && gv.getLongitude()!=0)
				 {
					 mapController.animateTo(new GeoPoint(gv.getLatitude(),gv.getLongitude()));
				 }


				// PointsAddress keeps the order markers keyed by order id. update_positions adds,
				// updates and removes entries through it.
				points = new PointsAddress(mMapView, gv);

				// DelayedMapListener batches map events, here with a 100 ms delay. A user scroll
				// clears set_center, so manual panning stops the automatic re-centring in
				// update_positions.
				mMapView.addMapListener(new DelayedMapListener(new MapListener() {
					public boolean onZoom(final ZoomEvent e) {
						return true;
					}
					public boolean onScroll(final ScrollEvent e) {
						set_center = false;
						return true;
					}
				},100));
			}

		} else if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
			if (mMapView != null) {
				mMapView.setVisibility(View.GONE);
			}
			RelativeLayout rl = (RelativeLayout)findViewById(R.id.layout_map_order);
			if (rl!=null) rl.setVisibility(View.GONE);
		}

		// раз в секунду обновляем списки
		handelr = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				checkAndUpdate();
				// одновременно и сервис проверяем
				check_service();
				 // Runs on every tick, even when the tracker layout is not shown. Its callbacks
				 // then find null fields and write nothing.
				 calculate();
			}
		};
		
		// A tap on a free order only records the list and position. onPrepareDialog then reads the
		// row from gv and sets id_order_select before the dialog appears.
		listOrder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				list_type = 0;
				id_list = position;
				showDialog(DIALOG_EXIT);

			}
		});
		
		// Pre-order taps either queue a take request at once, when the confirm setting is "f", or
		// go through the same confirmation dialog as free orders.
		listPrOrder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				list_type = 1;
				id_list = position;
				Log.d("sdcsdcsdc", "listPrOrder onClick: "+position);



				// Reads the model from the adapter, so the id matches what the row shows after
				// hidden-order filtering.
				OrderModel order_item = ((OrderAdapter)listPrOrder.getAdapter()).getItem( position);

				if(  gv.getD_take_order_confirm().equals("f")) {
				
					id_order_select = order_item.getIdOrder();
				int i = 0;
				// Finds the first null slot of gv's set-order command array and writes the request
				// there. The code assumes a free slot exists.
				while (gv.getURL_set_order_list()[i] != null)
					i = i + 1;
				gv.getURL_set_order_list()[i] = "&set_order=1&id_order="+ id_order_select;

                    // The toast's first child view is treated as its text view and enlarged to 23
                    // sp so the confirmation is easy to read.
                    Toast toast =  Toast.makeText(getApplicationContext(),getString(R.string.t_responded_order) + "\n" + order_item.getNameOrder(), Toast.LENGTH_LONG);
                    ViewGroup group = (ViewGroup) toast.getView();
                    TextView messageTextView = (TextView) group.getChildAt(0);
                    messageTextView.setTextSize(23);
                    toast.show();



				} else {
					showDialog(DIALOG_EXIT);
				}

			}
		});

		// A tap on an own order means "on position". With confirmation required,
		// OnPositionActivity is started with request code 102, and its OK result closes this
		// screen in onActivityResult. Otherwise the status is sent through OrderContentUtil and
		// the screen closes at once.
		listMyOrder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				list_type = 1;
				id_list = position;
				Log.d("sdcsdcsdc", "listMyOrder onClick: "+position);

				OrderModel order_item = ((OrderAdapter)listMyOrder.getAdapter()).getItem( position);
				// when we press on item, put "on position" on that item
				id_order_select = order_item.getIdOrder();
				if (gv.isConfirmationRequired()) {
					// we need to ask, if it is really on position
					Intent intent = new Intent(OrderActivity.this, OnPositionActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("id_list", id_list);
					intent.putExtra("id_order_select", id_order_select);
					startActivityForResult(intent, 102);
				} else {
					Context context = view.getContext();
					OrderContentUtil orderContentUtil = new OrderContentUtil(context);
					// update info on server
					orderContentUtil.setOnPosition(gv, id_list, id_order_select);
					// close order activity
					finish();
				}
			}
		});

		// запуск сервиса, если он не работает
		if (gv.getWork_service() == 0) {
			Log.e("LOGIN","OrderActivity -> Service start command");
			Intent iLocService = new Intent(this, ServiceAction.class);
			startService(iLocService);
		}
		// Fills the tracker read-outs now instead of on the first tick.
		if (gv.isTracker_on()) calculate();
	}

	/**
	 * Request codes 101 (client in car) and 102 (on position) close this screen on OK. finish()
	 * does not return early, so the cancel-reason check below still runs for those codes too.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 101 || requestCode == 102) {
				finish();
			}
			if (requestCode == Dialog_order_cancel_reason.REQUEST_CODE_OK || requestCode == 101 || requestCode == 102) {
				// A null data intent becomes an empty bundle, so the key check below simply fails
				// and nothing is queued.
				Bundle extras = data != null ? data.getExtras() : new Bundle();
				if (extras != null && extras.containsKey(Dialog_order_cancel_reason.BUNDLE_RESULT)) {
					String reason = extras.getString(Dialog_order_cancel_reason.BUNDLE_RESULT);
					// find the first free element in the array and save the command to global variables
					int i = 0;
					// Command queue: the command goes into the first null slot, and the same slot
					// of the id list gets a random tag from 0 to 998. Once the array is full, its last
					// slot is overwritten.
					while (gv.getURL_take_order_list()[i] != null && i < gv.getURL_take_order_list().length - 1)
						i++;
					// The reason text returned by the dialog is appended directly after the fixed
					// take_order fragment.
					gv.getURL_take_order_list()[i] = "&take_order=5" + reason;
					// create random id for method take_order
					Random rand = new Random();
					gv.getURL_take_order_id_list()[i] = String.valueOf(rand.nextInt(999));
				}
			}
		}
	}
	
	/**
	 * Replaces the in-memory hidden set with a copy of the stored one, so that a save sees the
	 * change. When the key was never written, the current set is kept.
	 */
	private void initHideOrdersPrefsAndRead() {
		// Runs from onCreate and onResume, and from the save method when the field is still null.
		shPrefsOrdersHide = getSharedPreferences(ORDERS_HIDE_PREF_NAME, Context.MODE_PRIVATE);
		// The contains check makes sure the null default of getStringSet never reaches the HashSet
		// constructor.
		if (shPrefsOrdersHide.contains("ordersHide")) {
			ordersHide = new HashSet<>(shPrefsOrdersHide.getStringSet("ordersHide", null));
		}
	}

	/**
	 * Makes a swiped order's hiding permanent, then refreshes. It runs on the UI thread after the
	 * swipe animation ends.
	 */
	@SuppressLint("ApplySharedPref")
	private void saveHideOrdersToPrefsAndUpdateOrderList(String idOrder) {
		Log.d("sdcsdcsdc", "saveHideOrdersToPrefsAndUpdateOrderList:"+idOrder);
		// Opens the preferences if onCreate has not done it yet, so the put below has a target.
		if (shPrefsOrdersHide == null) {
			initHideOrdersPrefsAndRead();
		}
		
		ordersHide.add(idOrder);
		// Clears the one-session mark, so a later swipe on the same id again needs its first
		// recording call before it animates.
		tempOrdersHide.remove(idOrder);
		// commit writes synchronously, so the set is stored before checkAndUpdate reads it back
		// through filterHiddenOrders.
		shPrefsOrdersHide.edit().putStringSet("ordersHide", ordersHide).commit();
		
		checkAndUpdate();
	}

	/**
	 * Rewrites gv's free-order array in place, without the rows whose id (column 0) is in the
	 * stored hidden set. For example, ids [a, b, c] with hidden {b} become [a, c]. The result is
	 * written back to gv, so repeated calls change nothing more. The method leaves gv untouched
	 * when the array is null or empty, or when nothing was ever stored.
	 */
	public void filterHiddenOrders() {
		List<String[]> filteredListOfOrder = new ArrayList<>();
		String[][] oldListOfOrder = gv.getOrder_list();
		Set<String> hiddenOrderIds = shPrefsOrdersHide.getStringSet("ordersHide", null);
		
		if (oldListOfOrder == null || oldListOfOrder.length == 0 || hiddenOrderIds == null)
			return;
		
		for (int i = 0; i < oldListOfOrder.length; i++) {
			// Every row must have at least column 0. Rows are matched only by this id string.
			boolean isNeedToShow = !hiddenOrderIds.contains(oldListOfOrder[i][0]);
			if (isNeedToShow) filteredListOfOrder.add( oldListOfOrder[i]);
		}
		
		// Copies the kept rows into a new array of exactly the right length, in their original
		// order.
		String[][] filteredOrders = new String[filteredListOfOrder.size()][];
		for (int i = 0; i<filteredOrders.length; i++) {
			filteredOrders[i] = filteredListOfOrder.get(i);
		}
		
		gv.setOrder_list(filteredOrders);
	}
	
	/**
	 * Restarts ServiceAction when the app works and the service's last timestamp in gv is more
	 * than 10 s old. For example, a timestamp 12 000 ms ago triggers a stop and a start.
	 */
	private void check_service() {
		if (gv.getWork_application() == 1) {
			
			// сервис остановился? запустим заново
			long between = System.currentTimeMillis() - gv.getTime_service();
			
			if (between > 10000) {
				Log.e("LOGIN","OrderActivity -> check_service -> Service start command");
				Intent iLocService = new Intent(this, ServiceAction.class);
				stopService(iLocService);		
				startService(iLocService);		
				
				// Resets the timestamp here, so the following ticks do not restart the service
				// again before it has had 10 s to report in.
				gv.setTime_service(System.currentTimeMillis());
			}
		}
	}
	/**
	 * Button handler from the layout. Besides animating to the driver, it turns on continuous
	 * centring until the user scrolls the map.
	 */
	public void onClickMyLocation(View view) {
		set_center = true;

		if (gv.getLatitude() != 0 && gv.getLongitude() != 0) {
			IMapController mapController = mMapView.getController();
			mapController.animateTo(new GeoPoint(gv.getLatitude(),gv.getLongitude()));
		}
	}

	/**
	 * The label serves as both the tab tag and the indicator text. The content is an existing
	 * child view chosen by id.
	 */
	private void setupTab(TabHost host, String label, int contentId,
			int resourseImg) {
		TabHost.TabSpec spec = host.newTabSpec(label).setIndicator(
				createTabView(host.getContext(), label, resourseImg));
		spec.setContent(contentId);
		host.addTab(spec);
	}

	/**
	 * Inflates one tab indicator with its text and icon. In the dark style the icon is tinted
	 * white.
	 */
	private View createTabView(Context context, String text,
			int resourseImg) {
		LayoutInflater inflater;
		inflater = LayoutInflater.from(context);
		View tabView = inflater.inflate(R.layout.tabs_bg, null);

		TextView tv = (TextView) tabView.findViewById(R.id.tabsText);
		ImageView iv = (ImageView) tabView.findViewById(R.id.tabsImage);
		tv.setText(text);
		iv.setImageResource(resourseImg);
		if (gv.getStyle_light() != 1)
			iv.setColorFilter(Color.WHITE);

		return tabView;
	}

	/**
	 * Returns the application object stored by onCreate. It stays null until some instance has run
	 * onCreate.
	 */
	public static Context getContext() {
		return gv;
	}

	// выбор заказа
	DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case Dialog.BUTTON_POSITIVE:

				if (list_type == 0 || list_type == 1) {
					int i = 0;
					// Same first-null-slot search as the pre-order tap, writing into gv's shared
					// set-order command array.
					while (gv.getURL_set_order_list()[i] != null)
						i = i + 1;
					gv.getURL_set_order_list()[i] = "&set_order=1&id_order="
							+ id_order_select;
				}
				break;
			case Dialog.BUTTON_NEGATIVE:
				break;
			case Dialog.BUTTON_NEUTRAL:
				break;
			}
		}
	};

	/**
	 * Managed dialogs are built once per id and then reused. That is why the per-order text is
	 * filled in onPrepareDialog, not here.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		if (id == DIALOG_EXIT) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.t_ask_get_order);
			// The empty message at build time makes sure the dialog has a message area that
			// onPrepareDialog can fill later.
			adb.setMessage("");
			adb.setIcon(android.R.drawable.ic_dialog_info);
			adb.setPositiveButton(R.string.btn_yes, myClickListener);
			adb.setNegativeButton(R.string.btn_no, myClickListener);

			return adb.create();
		}
		return super.onCreateDialog(id);

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_EXIT) {
			try {
				if (list_type == 0) {
					String[][] order_list = gv.getOrder_list();
					dialog.setTitle(R.string.t_ask_get_order);

					// A short or missing row returns early and keeps the previous message and id.
					// Any other error is caught and logged below.
					if (order_list == null || order_list.length == 0
							|| order_list[id_list] == null
							|| order_list[id_list].length < 3
							|| order_list[id_list][2] == null)
						return;

					String Details = order_list[id_list][2];
					if (order_list[id_list][3].length() > 0)
						Details = Details + " - " + order_list[id_list][3];
					if (order_list[id_list][4].length() > 0)
						Details = Details + "\n" + order_list[id_list][4];

					((AlertDialog) dialog).setMessage(Details);
					id_order_select = order_list[id_list][0];
				}

				// Pre-order rows add column 5 as one more line under the same layout as free
				// orders.
				if (list_type == 1) {
					String[][] pr_order_list = gv.getPr_order_list();
					dialog.setTitle(R.string.t_ask_get_order);

					if (pr_order_list == null || pr_order_list.length == 0
							|| pr_order_list[id_list] == null
							|| pr_order_list[id_list].length < 3
							|| pr_order_list[id_list][2] == null)
						return;

					String Details = pr_order_list[id_list][2];
					if (pr_order_list[id_list][3].length() > 0)
						Details = Details + " - " + pr_order_list[id_list][3];
					if (pr_order_list[id_list][4].length() > 0)
						Details = Details + "\n" + pr_order_list[id_list][4];
					if (pr_order_list[id_list][5].length() > 0)
						Details = Details + "\n" + pr_order_list[id_list][5];

					((AlertDialog) dialog).setMessage(Details);
					id_order_select = pr_order_list[id_list][0];
				}

			} catch (Exception e) {
				Log.e("OrderActivity", "Error: " + e.getMessage());
			}
		}

	}

	/**
	 * A new thread is started on each start. It sleeps one second and then posts an empty message,
	 * and the handler does the work on the UI thread.
	 */
	@Override
	public void onStart() {
		active = true;
		activity_is_active = true;
		// запускаем тред
		timer = new Thread(new Runnable() {
			@Override
			public void run() {				
				while (active) {

					try {
						TimeUnit.SECONDS.sleep(1);
					} catch (InterruptedException e) {
						// When onStop interrupts the sleep, the exception is caught here, and one
						// last message is still sent before the loop sees active as false and
						// ends.
						e.printStackTrace();
					}
					handelr.sendEmptyMessage(0);
				}
			}
		});
		timer.start();

		super.onStart();
	}

	@Override
	public void onStop() {
		active = false;
		activity_is_active = false;

		// Interrupting cuts the current sleep short. The loop itself ends because active is
		// already false.
		if (this.timer != null && !this.timer.isInterrupted()) this.timer.interrupt();
		this.timer = null;
		super.onStop();
	}
	
	@SuppressLint("MissingPermission")
	@Override
	public void onResume() {
		// Reads the hidden set again on resume, so changes saved while the screen was paused are
		// picked up.
		initHideOrdersPrefsAndRead();
		MenuActivity.writeLastActivity(getBaseContext(), OrderActivity.class);

		LocationManager lManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		// если включен режим ловли спутников, потребуем их включения иначе закрываем заказы

		if (gv.need_check_work_with_gps) {
			String provider = android.provider.Settings.Secure.getString(
					getContentResolver(),
					android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

			boolean statusOfGPS = lManager != null && lManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (!(statusOfGPS && provider != null && provider.contains("gps"))) { // location is off, ask the user to turn it on
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				builder.setMessage(getResources().getString(R.string.t_turn_on_gps));
				builder.setPositiveButton(getResources().getString(R.string.btn_setup_gps), 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int id) {
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);  
						startActivity(intent);
					}
				});
				
				builder.setNegativeButton(getString(R.string.btn_cancel2), 
						new DialogInterface.OnClickListener() {
					// Declining closes the screen and flags the app to finish when GPS work is set
					// to "t". Otherwise the check is switched off and not repeated on later
					// resumes.
					public void onClick(DialogInterface dialog,	int id) {
						if (gv.getWork_with_gps().equals("t")){
							gv.need_finish_app = true;
							finish();
						}
						// работа с GPS не обязательна
						else
							gv.need_check_work_with_gps = false;
					}
				});
				
				builder.setCancelable(false);
				builder.show();
			}
		}

		// The check runs only when gv's fake-GPS check for this context is true. A mock signal is
		// either the mock-location setting being on or the last GPS fix being marked as mock; with
		// no location manager a null location is checked.
		if (gv.isFakeGpsAllowed(this) && (MockLocationUtils.isMockLocationEnabled(this) ||
				MockLocationUtils.isMockLocation(lManager != null ? lManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null))) {
			// Clearing the update flag stops check_my_order from opening the assigned-order
			// dialog, which needs that flag to be true. The dialog below leads to the developer
			// settings.
			gv.setUpdate_http(false);
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.mock_location_message);
			builder.setCancelable(false);
			builder.setPositiveButton(getResources().getString(R.string.btn_setup_gps),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            OrderActivity.this.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                            dialog.dismiss();
                        }
                    });
			builder.show();
		}

		super.onResume();

	}

	public void btn_close_Click(View view) {
		finish();
	}

	/**
	 * Opens the tracker screen, or brings it to the front, with the sector-switch extra set to
	 * false, and closes this screen.
	 */
	public void openTrackerClick(View view) {
		Intent it = new Intent(this, TrackerActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		it.putExtra("try_switch_to_next_sector", false);
		startActivity(it);
		finish();
	}

	/**
	 * Filtering comes first, so the free list and the adapter positions match gv's free-order
	 * array. Then the three lists, the title and assigned-order check, the new-order tab switch,
	 * and the map are updated in that order.
	 */
	private void checkAndUpdate() {
		filterHiddenOrders();
		
		updateOrderList(listOrder, gv.getOrder_list(),false);

		updateOrderList(listPrOrder, gv.getPr_order_list(),true);

		updateMyOrderList(listMyOrder, gv.getMy_order_list());

		check_my_order();

		// The new-order flag is consumed here, so each new order switches to the own-orders tab
		// only once.
		if (gv.getNew_order()) {
			gv.setNew_order(false);
			mTabHost.setCurrentTab(2);
		}

		if (orientation == 2) update_positions();
	}

	/////// КОД, СВЯЗАННЫЙ С КАРТОЙ ////////////


 	public double getAngle(double lat, double lon, double last_Lat, double last_Lon) {
 		double brng = Math.toDegrees(Math.atan2(lon - last_Lon, lat - last_Lat));
 		if (brng < 0) {
 			brng += 360;
 		}
  
 		return brng;
 	}

 	/**
 	 * Returns a new bitmap rotated about the origin and resized to fit. The source bitmap is left
 	 * unchanged.
 	 */
 	public static Bitmap RotateMyBitmap(Bitmap source, float degrees) {
 		Matrix matrix = new Matrix();
 		matrix.postRotate(degrees);
 		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
 	}

 	/**
 	 * Runs on each tick in map mode. It turns and moves the driver marker, applies centring, keeps
 	 * one marker per qualifying order, requests a route for each new own-order marker, and removes
 	 * markers of orders that are gone.
 	 */
 	private void update_positions() {
// обновление иконки на карте
 if (gv.getLatitude() != 0 && gv.getLongitude() != 0) {
  double angle = getAngle(gv.getLatitude(), gv.getLongitude(), last_Lat,
    last_Lon);
  last_Lat = gv.getLatitude();
  last_Lon = gv.getLongitude();
  Bitmap direction = null;
  // An angle of exactly 0 happens when the position has not changed, since atan2 of 0 and 0 is 0.
  // The icon is then not rotated again, and heading due north also skips rotation.
  if (angle > 0) {
   direction = RotateMyBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.direction),(float) angle);
   BitmapDrawable ic = new BitmapDrawable(getResources(),direction);
   if (startMarker != null) {
	   startMarker.setIcon(ic);
   }
  }

  if (startMarker != null)
	  startMarker.setPosition( new GeoPoint(last_Lat,last_Lon));
  mMapView.invalidate();
 }

 // установим центр, если нажата кнопка
 if (set_center && gv.getLatitude() != 0 && gv.getLongitude() != 0 && mMapView != null) {
	 mMapView.getController().animateTo(new GeoPoint(gv.getLatitude(),gv.getLongitude()));
 }

 if (first_launch && gv.getLatitude() != 0 && gv.getLongitude() != 0 && mMapView != null) {
	 IMapController mapController = mMapView.getController();
	 mapController.animateTo(new GeoPoint(gv.getLatitude(),gv.getLongitude()));
	 first_launch = false;
 }

 // With both lists null, every marker is removed. Removal goes from the last index down, so the
 // indices still to be removed stay valid.
 if (gv.getOrder_list() == null && gv.getMy_order_list() == null) {
  int pos = 0;
  if (points!=null) pos = points.size();

  for (int i = 0; i < pos; i++) {
   points.remove(pos - i - 1, this.mMapView);
  }
  
 } else {

  String[][] order_list = gv.getOrder_list();
  String[][] my_order_list = gv.getMy_order_list();

  // пройдем все ордера. если елсть - добавим. есть на карте - обновим

  if (order_list != null)
   for (int i = 0; i < order_list.length; i++) {
    // A free order gets a marker only if its row has more than 13 columns, column 13 is "5" or
    // "4", columns 8 and 9 hold non-zero coordinates, and gv has a non-zero last position. Every
    // other row is skipped.
    if (order_list[i].length <= 13 || !order_list[i][13].equals("5") && !order_list[i][13].equals("4"))
    {
    } 
    else if (Double.parseDouble(order_list[i][8])==0 || Double.parseDouble(order_list[i][9])==0)
    {    		
    }
    else if (gv.getLatitude_last()==0 || gv.getLongitude_last()==0)
    {    		
    }    
    else {

     String id_order = order_list[i][0];
     String letter = "", time = "", area = "", area_full = "";
     // The marker label comes from column 2. Up to two "*" prefixes are cut off, then one leading
     // space, and the rest is kept to 4 characters. For example, "*12* Main Street" becomes
     // "Main".
     if (order_list[i][2].length() > 4) {
      area = order_list[i][2];
      area_full = order_list[i][4];

      letter = order_list[i][2]; // 0 и 2 - время и улица
      if (letter.contains("*"))
    	  letter = letter.substring(letter.indexOf("*") + 1);
      if (letter.contains("*"))
    	  letter = letter.substring(letter.indexOf("*") + 1);
      if (letter.substring(0, 1).equals(" "))
    	  letter = letter.substring(1);
      if (letter.length() > 4)
    	  letter = letter.substring(0, 4);

      // время:
      int colonAt = order_list[i][2].indexOf(":");
      if (colonAt > 0) {
       time = order_list[i][2].substring(order_list[i][2].indexOf(":") + 1, order_list[i][2].length());
       int spaceAt = time.indexOf(" ");
       if (spaceAt > 0) time = time.substring(0, spaceAt);

       if (time.length() > 4) time = time.substring(0, 4);
      }
     } else {
      letter = order_list[i][2]; // 0 и 2 - время и улица
     }
     // получим границы и текущую точку
     double latitude = Double.parseDouble(order_list[i][8]);
     double longitude = Double.parseDouble(order_list[i][9]);
     
     // добавим точку
     if (mMapView!=null) 
      	if (points.getIndex(id_order)==-1) {
      		points.addPoint(id_order, letter, time, area, area_full, Icon("1"), "1", new GeoPoint(latitude, longitude));
      		mMapView.getOverlays().add(points.get(points.size() - 1));
      	}
        else {
        	points.update(id_order, Icon("1"), "1", new GeoPoint(latitude, longitude));
        }        	 

    }
   }

  if (my_order_list != null)
	  for (int i = 0; i < my_order_list.length; i++) {   
		  
		  // Own orders use a different column layout. They need more than 19 columns, column 18
		  // equal to "5" or "4", and non-zero coordinates in columns 7 and 8.
		  if (my_order_list[i].length<=19 || !my_order_list[i][18].equals("5") && !my_order_list[i][18].equals("4"))
		  {}
		  else if (Double.parseDouble(my_order_list[i][7])==0 || Double.parseDouble(my_order_list[i][8])==0)
		  {}
		  else if (gv.getLatitude_last()==0 || gv.getLongitude_last()==0)
		  {}     
     else {
     
      	try {

      		// добавить путь на карту, если есть такая возможность
      		String id_order = my_order_list[i][0];
      		double latitude = Double.parseDouble(my_order_list[i][7]);
      		double longitude = Double.parseDouble(my_order_list[i][8]);

      		if (this.mMapView != null) {
      			// an order taken from the free list gets its own-order marker and route
      			if (this.points.getIndex(id_order) != -1 && !"2".equals(this.points.getType(id_order)))
      				this.points.remove(this.points.getIndex(id_order), this.mMapView);
      			// The route is requested only when the own-order marker is first added. Later
      			// ticks just move the marker, so there is one request per order while it stays on
      			// the map.
      			if (this.points.getIndex(id_order) == -1) {
      				this.points.addPoint(id_order, "", "", "", "", this.Icon("2"), "2", new GeoPoint(latitude, longitude));

      				// Removes the newly added point from the overlays before adding it, so it is
      				// not present twice.
      				if (!mMapView.getOverlays().isEmpty()) {
      					this.mMapView.getOverlays().remove(this.points.get(this.points.size() - 1));
      				}

      				this.mMapView.getOverlays().add(this.points.get(this.points.size() - 1));

      				// добавление путей на карту          		
      				// получим границы
      				ArrayList<String> points = new ArrayList<>();
      				// Only positive coordinates are added to the route. When the driver's position
      				// is unknown, the route has just the client's point.
      				if (gv.getLatitude() > 0 && gv.getLongitude() > 0) {
      					points.add(gv.getLatitude() + "," + gv.getLongitude());
      				}
      				if (Float.valueOf(my_order_list[i][7]) > 0 && Float.valueOf(my_order_list[i][8]) > 0) {
      					points.add(my_order_list[i][7] + "," + my_order_list[i][8] );
      				}

      				// Добавление путя на карту
      				pathOverlay = new Polyline(mMapView);
      				pathOverlay.setColor(Color.parseColor("#9900a8ff"));
      				pathOverlay.setWidth(8);
      				pathOverlay.setId("customer");
      				// MyRoadManager hands route points back one by one. The polyline is added to
      				// the overlays on its first point and redrawn after each one.
      				MyRoadManager roadManager = new MyRoadManager(points, new MyRoadManager.OnGeoPointCallback() {

                        @Override
                        public void onNextGeoPoint(GeoPoint point) {
                            pathOverlay.addPoint(point);
                            if (mMapView!=null) {
								if (!mMapView.getOverlays().contains(pathOverlay)) mMapView.getOverlays().add(pathOverlay);
								mMapView.invalidate();
							}
                        }
                    });
      				roadManager.execute(gv);

					// The driver marker is removed and added again so it is drawn above the new
					// route and order markers.
					mMapView.getOverlays().remove(startMarker);
					mMapView.getOverlays().add(startMarker);
      			} else
      				this.points.update(id_order, this.Icon("2"), "2",
      						new GeoPoint(latitude, longitude));
      		}

      	} catch (NullPointerException ignored) {
      	}

     }   
    }

  // Removes markers whose id appears in neither list. It walks from the end so removals do not
  // shift the indices still to be checked.
  int pos = points.size();
  if (pos > 0) {
   for (int i = 0; i < pos; i++) {
    if (!check_remove(points.getId(pos - i - 1))) points.remove(pos - i - 1, this.mMapView);
   }
  }

 }
 // The route line is removed once there are no own orders. An existing own order keeps its line.
 if (gv.getMy_order_list() == null && mMapView!=null && !mMapView.getOverlays().isEmpty()) {
	 if(pathOverlay!=null)mMapView.getOverlays().remove(pathOverlay);
 }
 if (mMapView!=null) mMapView.invalidate();

}

	/**
	 * Type "2" gives the own-order icon. Any other type, including "1", gives the plain order
	 * icon.
	 */
	private Drawable Icon(String type) {
		Drawable result = getResources().getDrawable(R.drawable.order_point);
		if (type.equals("1")) {
			result = getResources().getDrawable(R.drawable.order_point);
		} else if (type.equals("2")) {
			result = getResources().getDrawable(R.drawable.my_order_point);
		}
		return result;
	}

	/**
	 * Returns true when the id is in the free or own list, so the marker is kept, and false
	 * otherwise, so the caller removes it. Each row's column 0 is compared, and the first match
	 * returns.
	 */
	private Boolean check_remove(String id) {
		// если нет в списке - удалит
		Boolean res = true;

		// есть в списке ордеров
		if (gv.getOrder_list() != null)
			for (int j = 0; j < gv.getOrder_list().length; j++) {
				if (gv.getOrder_list()[j][0].equals(id)) {
					return res;
				}
			}
		// есть в списке моих ордеров
		if (gv.getMy_order_list() != null)
			for (int j = 0; j < gv.getMy_order_list().length; j++) {
				if (gv.getMy_order_list()[j][0].equals(id)) {
					return res;
				}
			}

		return false;
	}

	/**
	 * Shows sinfo's first row as the title, as its first field, a comma and its second field
	 * followed by the t_s string. Otherwise it shows the default order title. setTitle is called
	 * only when the text actually changes.
	 */
	@SuppressWarnings("deprecation")
	private void check_my_order() {

		if (gv.getSinfo()!=null){

			if (gv.getSinfo().length>0  && gv.getSinfo()[0].length>0 && gv.getSinfo()[0][0].length() > 0) {
				String title = gv.getSinfo()[0][0] + ", " + gv.getSinfo()[0][1] + getString(R.string.t_s);
				if (!getTitle().equals(title)) {
					setTitle(title);
				}
			} else {
				if (!getTitle().equals(getString(R.string.t_order))) {
					setTitle(getString(R.string.t_order));
				}
			}
		}

		// получены данные?
		if (gv.getOrder_assigned() != null && gv.getUpdate_http()
				&& gv.getAssign_order_dialog_type() == 0) {

			gv.setUpdate_http(false);

			// The advanced dialog is chosen when the first assigned row has more than 13 columns
			// and column 13 is "1", or when automatic arrival-time calculation is "t". Short rows
			// and a null column 13 get the plain dialog.
			if (!(gv.getOrder_assigned()[0].length>13) || gv.getOrder_assigned()[0][13]==null )
				startActivity(new Intent(this,Dialog_order_accept.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			else if (gv.getOrder_assigned()[0][13].equals("1") || gv.getAuto_calc_time_arriving().equals("t"))
				startActivity(new Intent(this,Dialog_order_accept_adv.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			else
                startActivity(new Intent(this,Dialog_order_accept.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		}
	}

	/**
	 * Distance in metres on a sphere with radius 6 366 000 m, by the spherical law of cosines. For
	 * example, two points 0.01° apart along the equator give about 1111 m.
	 */
	private double gps2m(double lat_a, double lng_a, double lat_b, double lng_b) {
		double pk = 180 / Math.PI;

		double a1 = lat_a / pk;
		double a2 = lng_a / pk;
		double b1 = lat_b / pk;
		double b2 = lng_b / pk;

		double t1 = Math.cos(a1) * Math.cos(a2) * Math.cos(b1) * Math.cos(b2);
		double t2 = Math.cos(a1) * Math.sin(a2) * Math.cos(b1) * Math.sin(b2);
		double t3 = Math.sin(a1) * Math.sin(b1);
		double tt = Math.acos(t1 + t2 + t3);

		return (6366000 * tt);
	}

	/**
	 * Linear scan of the sector list. The last row whose id matches gives the name, and "-" means
	 * no match. Callers check that the list is not null.
	 */
	private String get_area_name(String id) {
		String result = "-";

		for (int j = 0; j < gv.getSectors_list().length; j++) {
			if (gv.getSectors_list()[j][0].equals(id)) {
				result = gv.getSectors_list()[j][1];
			}
		}
		return result;
	}

		/**
		 * Builds one OrderModel per raw free-order or pre-order row and hands them to the adapter.
		 * A null array clears the list. Columns used: 0 id, 1 a flag that adds "+", 2 and 3
		 * address, 4 and 5 details, 5 and 14 times, 6 tariff index, 8 and 9 coordinates, 10
		 * payment, 11 sum, 12 sector, 13 status, 15 price per km, 16 extra tariffs, 17 or 18
		 * fixed-fare flag, 20 and 21 job text.
		 */
		private void updateOrderList(ListView listView, String[][] orderListRawValues, boolean isPreOrder) {
		if (orderListRawValues == null) {
			((OrderAdapter) listView.getAdapter()).setDataChanged();
			return;
		}
		List<OrderModel> dataListForList = new ArrayList<>();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
		
		// "+" is put before the address when column 1 is non-empty. The adapter then colours such
		// routes blue.
		String point = "+", dist = "", timeVal = "", area = "", jobs = "";
		
		for (int i = 0; i < orderListRawValues.length; i++) {
			timeVal = "";
			jobs = "";
			// название области + площадь
			if (gv.getSectors_list() != null && gv.getSectors_list().length > 1 && orderListRawValues[i].length>12)
				area = get_area_name(orderListRawValues[i][12]);
			else
				area = "";
	
			// название типа а/м (для ордера)
			String car_type_title = "";
			
			if (gv.getTarif_list()!=null && gv.getTarif_list().length>1 && orderListRawValues[i].length>6) {
				try {
					// Column 6 is an index into the tariff list, and the title is that row's
					// column 0. A non-numeric value leaves the title empty.
					car_type_title = gv.getTarif_list()[Integer.parseInt(orderListRawValues[i][6])][0];
				} catch (NumberFormatException e) {
					e.printStackTrace();
					car_type_title = "";
				}
			}
			// добавление расстояния до клиента
			if (orderListRawValues[i].length<=13 || !orderListRawValues[i][13].equals("5") && !orderListRawValues[i][13].equals("4"))
			{
				dist = "";
			}
			else if (Double.parseDouble(orderListRawValues[i][8])==0 || Double.parseDouble(orderListRawValues[i][9])==0)
			{
				dist = "";
			}
			else if (gv.getLatitude_last()==0 || gv.getLongitude_last()==0)
			{
				dist = "";
			}
			else {
				// Metres are divided by 100 and rounded, then divided by 10, giving kilometres
				// with one decimal. For example, 2345 m becomes 23 and then "2.3", and 3000 m
				// becomes "3.0".
				double hectometres = Math.round(gps2m(Double.parseDouble(orderListRawValues[i][8]),
						Double.parseDouble(orderListRawValues[i][9]), gv.getLatitude_last(),
						gv.getLongitude_last()) / 100);
	
				dist = String.valueOf((hectometres / 10)) + " " + getString(R.string.t_km);
			}
	
			// цена поездки
			String order_summ = "";
			// A sum of "0" shows nothing. A fixed-fare flag of "1" or "2" in column 17
			// (pre-orders) or 18 (free orders) adds "&&&" in front. setViewText later turns such a
			// sum red and removes the marker.
			if (orderListRawValues[i].length > 11 && !orderListRawValues[i][11].equals("0")){
				order_summ = orderListRawValues[i][11] + gv.getS_unit();

				// фиксированный тариф (без счетчика) помечается "&&&"
				int fare_index = 0;
				if (isPreOrder) fare_index = 17; else fare_index = 18;
                if (orderListRawValues[i].length > fare_index && orderListRawValues[i][fare_index] != null && (orderListRawValues[i][fare_index].equals("1") || orderListRawValues[i][fare_index].equals("2"))) {
					order_summ = "&&&" + order_summ;
				}
			}
			// цена/стоимость км
			String paramsAndPrice = "";
			// With cost display on, the price reads as sum, "/" and price per km, or "-/" with the
			// price per km when there is no sum. For example, sum "150" and per-km "8" give "150"
			// plus the unit, "/8" and the km suffix.
			if (gv.getS_display_cost()) {
				if (orderListRawValues[i].length>15 && !orderListRawValues[i][15].equals("0")){
					if (!order_summ.equals("")) {
						paramsAndPrice = order_summ + "/" + orderListRawValues[i][15] + getString(R.string.t_km);
					} else {
						paramsAndPrice = "-/" + orderListRawValues[i][15] + getString(R.string.t_km);
					}
				} else {
					paramsAndPrice = order_summ;
				}
			}
	
			// тип оплаты
			String type_ord = "";

			if (orderListRawValues[i][10].equals("1")) type_ord = getString(R.string.t_bn);
			if (orderListRawValues[i].length >= 10 && orderListRawValues[i][10].equals("2") || orderListRawValues[i][10].equals("3")) type_ord = getString(R.string.t_visa_mc);
			
			// время
			if (orderListRawValues[i].length>14) {
				try {
					Date d = sdf.parse(orderListRawValues[i][14]);
			        timeVal = sdfTime.format(d);
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
			}
			if (orderListRawValues[i][5].length() > 0) {
				try {
					Date d = sdf.parse(orderListRawValues[i][5]);
			        timeVal = sdfTime.format(d);
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
			}
				
			// точка старта - адрес поездки
			String point_result = orderListRawValues[i][4];
			// адресс клиента
			String point_address = "";
			if (orderListRawValues[i][1].length() > 0)
				point_address = point_address + point;
			point_address = point_address + orderListRawValues[i][2];
			
			if (orderListRawValues[i][3].length() > 0)
				point_address = point_address + " - " + orderListRawValues[i][3];
			
			if ((orderListRawValues[i][5].length() > 0) && (!orderListRawValues[i][5].equals("")))
				if (!point_result.equals(""))
					point_result = point_result + "\n" + orderListRawValues[i][5];
				else
					point_result = point_result + orderListRawValues[i][5];
			
			String add_tariff = "";

				// вместе с этапами, добавляем в тариф
				if ((orderListRawValues[i].length > 16) && (!orderListRawValues[i][16].equals("")) &&	(gv.getTarif_add_list()!=null) && (gv.getTarif_add_list().length>0) ) {
					String s = "";
					String[] it = orderListRawValues[i][16].split(",");
					for (int j = 0; j < it.length; j++) {
						for (int i1 = 0; i1 < gv.getTarif_add_list().length; i1++) {
							if (it[j].equals(gv.getTarif_add_list()[i1][0])) {
								if (!s.isEmpty()) s = s+ ", ";
								s = s + gv.getTarif_add_list()[i1][1];
							}
						}
					}
					
					add_tariff = "(" +s +")";
				}
				
			
			// получим информацию о запросе работ
			if (orderListRawValues[i].length>21) {
                String greenText = orderListRawValues[i][20];
                String redText = orderListRawValues[i][21];

                StringBuilder sb = new StringBuilder();
                sb.append((greenText != null && !greenText.isEmpty()) ? String.format("<font color='#4CAF50'><b>%1$s</font>", greenText) : "");
                sb.append((greenText != null && !greenText.isEmpty() && redText != null && !redText.isEmpty()) ? "&nbsp;/&nbsp;" : "");
                sb.append((redText != null && !redText.isEmpty()) ? String.format("<font color='#F44336'>%1$s</font>", redText) : "");

                jobs = String.format("%s %s", getString(R.string.jobs), sb.toString());
            }
			
			// добавим значение в список
			String idOrder = orderListRawValues[i][0];
			String title = orderListRawValues[i].length > 2 && orderListRawValues[i][2] != null && !orderListRawValues[i][2].isEmpty()
					? orderListRawValues[i][2] : "";
			dataListForList.add(new OrderModel(
				idOrder,
				title,
				car_type_title,
				point_result,
				add_tariff,
				point_address,
				type_ord,
				dist,
				paramsAndPrice,
				timeVal,
				area
			).setUntrusted(jobs));
		}

		// The row layout follows the style. The adapter checks these ids to decide colours and
		// click handling.
		int res = R.layout.list_row;
		if (gv.getStyle_light() == 1) res = R.layout.list_row_white;

		// The first visible position and its pixel offset are saved before the data is swapped and
		// restored after, so the per-second refresh does not make the list jump.
		int visiblePosition = listView.getFirstVisiblePosition();
		View vView = listView.getChildAt(0);
		int top = (vView == null) ? 0 : vView.getTop();
		((OrderAdapter) listView.getAdapter()).setDataChanged(dataListForList, res, isPreOrder);
		listView.setSelectionFromTop(visiblePosition, top);

	}

	/**
	 * Builds the own-order rows. Column layout: 0 id, 1 and 2 route, 3 and 4 address, 5 tariff
	 * index, 7 and 8 coordinates, 9 payment, 10 sum, 14 phone, 17 sector, 18 status, 23 price per
	 * km, 24 extra tariffs, 28 extra coordinates. A null array clears the list.
	 */
	private void updateMyOrderList(ListView listView, String[][] myOrderList) {
		if (myOrderList == null) {
			((OrderAdapter) listView.getAdapter()).setDataChanged();
			return;
		}
		
		List<OrderModel> listToMyAdapter = new ArrayList<>();
		
		// название площади
		String area = "";
		// расстояние до клиента
		String dist = "";
		// маршрут
		String point_result = "";
		// комментарий
		String point_address = "";

		// название типа а/м (для ордера)
		String car_type_title = "";

		// цена поездки
		String order_summ = "";

		// тип оплаты
		String type_ord = "";


		
		// сам процесс формирования списка
		for (int i1 = 0; i1 < myOrderList.length; i1++) {
			// область + площадь
			if (gv.getSectors_list()!=null && gv.getSectors_list().length>1 &&  myOrderList[i1].length>17) 
				area = get_area_name(myOrderList[i1][17]);
			else 
				area = "";
			
				// название типа а/м (для ордера)
				car_type_title = "";
				
				// An empty column 5 skips the tariff lookup. An index beyond the tariff list is
				// caught and leaves the title empty.
				if (gv.getTarif_list()!=null && gv.getTarif_list().length>1 && myOrderList[i1].length>5 && !myOrderList[i1][5].isEmpty()) {
					try {
						car_type_title = gv.getTarif_list()[Integer.parseInt(myOrderList[i1][5])][0];
					} catch (ArrayIndexOutOfBoundsException e) {
					}
				}
				// к клиенту
				dist = "";
				// Same distance rule as the free list, but status is read from column 18 and
				// coordinates from columns 7 and 8.
				if (myOrderList[i1].length<=19 || !myOrderList[i1][18].equals("5") && !myOrderList[i1][18].equals("4"))
				{}
				else if (Double.parseDouble(myOrderList[i1][7])==0 || Double.parseDouble(myOrderList[i1][8])==0)
				{}
				else if (gv.getLatitude_last()==0 || gv.getLongitude_last()==0)
				{}
				else {
					StringBuilder dist_builder = new StringBuilder();
					double hectometres = Math.round(gps2m(Double.parseDouble(myOrderList[i1][7]),
							Double.parseDouble(myOrderList[i1][8]), gv.getLatitude_last(),
							gv.getLongitude_last()) / 100);

					dist = dist_builder.append(String.valueOf((hectometres / 10))).append(" ").append(getString(R.string.t_km)).toString();
				}

				String price_with_coust_km = "";
			order_summ = "";
			// The sum here has a space before the unit. The free list writes the unit straight
			// after the number.
			if (myOrderList[i1].length>11 && !myOrderList[i1][10].equals("0")){
				order_summ = myOrderList[i1][10] + " " + gv.getS_unit();
			}

			// цена/стоимость км
			if (gv.getS_display_my_cost()) {
				if (myOrderList[i1].length>23 && !myOrderList[i1][23].equals("0")){
					if (!order_summ.equals("")) {
						price_with_coust_km = order_summ + "/" + myOrderList[i1][23] + getString(R.string.t_km);
					} else {
						price_with_coust_km = "-/" + myOrderList[i1][23] + getString(R.string.t_km);
					}
				} else {
					price_with_coust_km = order_summ;
				}
			}

				type_ord = "";
				// Payment values "2" and "3" share one label, and "1" has its own. Other values
				// show nothing, and setViewText then hides the view.
				if (myOrderList[i1].length>9 && (myOrderList[i1][9].equals("2") || myOrderList[i1][9].equals("3")))
					type_ord = getString(R.string.t_visa_mc);
				else if (myOrderList[i1].length>9 && myOrderList[i1][9].equals("1")) {
					type_ord = getString(R.string.t_bn);
				}
				
				// вместе с этапами, добавляем в тариф
				String add_tariff = "";
				
				if ((myOrderList[i1].length > 24) && (!myOrderList[i1][24].equals("")) && (gv.getTarif_add_list()!=null) && (gv.getTarif_add_list().length>0) ) {
					String s = "";
					String[] it = myOrderList[i1][24].split(",");
					for (int j = 0; j < it.length; j++) {
						for (int i2 = 0; i2 < gv.getTarif_add_list().length; i2++) {
							if (it[j].equals(gv.getTarif_add_list()[i2][0])) {
								if (!s.isEmpty()) s = s+ ", ";
								s = s + gv.getTarif_add_list()[i2][1];
							}
						}
					}

					add_tariff = "" + "("+s+")";
				}


				if (myOrderList[i1].length > 3) point_address = myOrderList[i1][3];
				if (myOrderList[i1].length > 1) point_result = myOrderList[i1][1];
				if (myOrderList[i1].length > 2 && myOrderList[i1][2].length() > 0)
					point_result = point_result + " - " + myOrderList[i1][2];
				if (myOrderList[i1].length > 4 && myOrderList[i1][4].length() > 0)
					point_address = point_address + "\n" + myOrderList[i1][4];

				// время выезда
				String start_time = "-";

				// The value shown is the absolute gap to gv.getTime_go_to_client, so it keeps
				// counting after that moment. setViewText turns it red on tab 2 once the moment
				// has passed. Gaps of 60 whole minutes or more switch to the pattern with hours.
				if (gv.getTime_go_to_client() != null && gv.getTime_go_to_client() > 0) {
					long max_time_on_order = Math
							.abs(gv.getTime_go_to_client() - System.currentTimeMillis());
					Date date = new Date(max_time_on_order);

					// For example, a gap of 3 725 000 ms is 62 whole minutes, so the pattern with
					// hours gives "01:02:05". A gap of 125 000 ms gives "02:05".
					DateFormat formatter = new SimpleDateFormat(
							max_time_on_order / 60000 >= 60 ? "HH:mm:ss" : "mm:ss", Locale.getDefault());
					// a duration, not a clock time
					formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
					start_time = formatter.format(date);
				} else {
					start_time = "";
				}
			
				// clientPhone
				String clientPhone = "";
				if (myOrderList[i1].length >14 && !myOrderList[i1][14].equals(""))
					clientPhone =  myOrderList[i1][14];
				
				// координаты клиента
				double lat = 0;
				double lon = 0;
				// Both coordinate columns must be non-empty. Otherwise 0,0 stays, and
				// isAvailableCoord then depends on the extra coordinates alone.
				if (myOrderList[i1].length > 8 && !myOrderList[i1][7].isEmpty() && !myOrderList[i1][8].isEmpty()) {
					lat = Double.valueOf(myOrderList[i1][7]);
					lon = Double.valueOf(myOrderList[i1][8]);
				}
				// forNaviCoordinates
				String cordinatesPass = "";
				// Column 28 is parsed by NavigationApps.getJSONCoordinates. When it yields points,
				// they replace lat and lon in getCoordinates.
				if (myOrderList[i1].length > 28 && !myOrderList[i1][28].equals(""))
					cordinatesPass = myOrderList[i1][28];

				Log.e("LOGIN", "COORDINATES: " + cordinatesPass);

				String idOrder = myOrderList[i1][0];
				String title = myOrderList[i1].length > 2 && myOrderList[i1][2] != null && !myOrderList[i1][2].isEmpty()
						? myOrderList[i1][2] : "";

				// The model gets the phone and coordinates. gv's driver-to-client phone setting
				// "t" becomes the flag that shows the phone button and sends a server request
				// instead of dialling.
				listToMyAdapter.add(new OrderModel(
					idOrder,
					title,
					car_type_title,
					point_address,
					add_tariff,
					point_result,
					type_ord,
					dist,
					price_with_coust_km,
					start_time,
					area
				).setAcceptedOrder(clientPhone, gv.getT_phone_driver_client().equals("t"), lat, lon)
				 .setCustomCoordinates(NavigationApps.getJSONCoordinates(cordinatesPass)));

		}
		
		// Own orders use the row layouts with action buttons. getView checks these exact ids
		// before wiring the buttons.
		int res = R.layout.my_list_row_phone;

		if (gv.getStyle_light() == 1)
			res = R.layout.my_list_row_white_phone;

		int visiblePosition = listView.getFirstVisiblePosition();
		View vView = listView.getChildAt(0);
		int top = (vView == null) ? 0 : vView.getTop();
		((OrderAdapter) listView.getAdapter()).setDataChanged(listToMyAdapter, res, false);
		listView.setSelectionFromTop(visiblePosition, top);

	}
	
	
	/**
	 * Adapter shared by all three lists. setDataChanged replaces its data wholesale, and rows are
	 * drawn from OrderModel fields. Swipe-to-hide is read once from the "hideOrdersSetup"
	 * preferences when the adapter is built, so a change needs a new activity instance.
	 */
	private class OrderAdapter extends BaseAdapter {
	private List<OrderModel> mOrders;
	private LayoutInflater mInflater;
	
	private int mRes;
	boolean preOrderList = false;
	boolean isItemSwappable = false;
	
	OrderAdapter(Context context) {
		SharedPreferences shPrefs = context.getSharedPreferences("hideOrdersSetup", Context.MODE_PRIVATE);
		if (shPrefs != null) {
			isItemSwappable = shPrefs.getString("t_hide_orders_swipe", "f").equals("t");
		}
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Copies the given list, so the caller's list can be changed later without affecting the rows
	 * shown. It also records the row layout and whether the list holds pre-orders.
	 */
	void setDataChanged(List<OrderModel> data, @LayoutRes int res, boolean preOrderList) {
		this.mOrders = new ArrayList<>(data);
		this.mRes = res;
		this.preOrderList = preOrderList;
		notifyDataSetChanged();
	}
	
	/**
	 * Empties the rows but keeps the previous layout and pre-order flag.
	 */
	void setDataChanged() {
		this.mOrders = new ArrayList<>();
		notifyDataSetChanged();
	}
	
	public List<OrderModel> getData() {
		return mOrders;
	}
	
	public boolean isNull() {
		return mOrders == null || mOrders.isEmpty();
	}
	
	@Override
	public int getCount() {
		return (mOrders != null && !mOrders.isEmpty()) ? mOrders.size() : 0;
	}
	
	@Override
	public OrderModel getItem(int position) {
		int count = this.getCount();
		if (count > 0 && position < count) {
			return mOrders.get(position);
		}
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(this.mRes, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final OrderModel order_item = mOrders.get(position);
		
		if (holder == null || order_item == null) {
			return convertView;
		}
		
		setViewText(holder.mOrder_address, order_item);
		setViewText(holder.mOrder_area, order_item);
		setViewText(holder.mOrder_car_type, order_item);
		setViewText(holder.mOrder_distance, order_item);
		setViewText(holder.mOrder_sum, order_item);
		setViewText(holder.mOrder_type, order_item);
		setViewText(holder.mOrder_time, order_item);
		setViewText(holder.mOrder_comment, order_item);
		setViewText(holder.mOrder_tariff_add, order_item);
		setViewText(holder.mOrder_untrusted, order_item);
		
		// Only own-order layouts carry action buttons. Their text size is 14 percent of the
		// setting, and the cancel button's visibility comes from gv.
		if (mRes == R.layout.my_list_row_phone || mRes == R.layout.my_list_row_white_phone) {
			holder.mBtn_on_position.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
			holder.mBtn_client_in_car.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
			holder.mBtn_cancel.setVisibility(gv.isOnOrder_CancelVisible());
			holder.mBtn_phone_client.setVisibility(order_item.isPhoneVisible());
			
			holder.setClickOnBtnPosition(position, order_item);
			holder.setClickOnBtnClientOnCar(position, order_item);
			holder.setClickOnBtnNavigation(position, order_item);
			holder.setClickOnBtnPhoneClient(position, order_item);
			holder.setClickOnBtnCancel(position, order_item);
		}
		
		// The tariff colour is looked up through the raw row (pre-order or free order list) at the
		// same position as this adapter row. That holds because filterHiddenOrders writes the filtered
		// array back before updateOrderList builds the models in the same order.
		String[][] rows = preOrderList ? gv.getPr_order_list() : gv.getOrder_list();
		// Applies only to the dark free-order layout. Column 6 of the raw row is used as a tariff
		// index, and the colour in that tariff row's column 9 is used unless the route starts with
		// "+".
		if (mRes == R.layout.list_row && rows != null && rows.length > position
				&& gv.getTarif_list() != null && gv.getTarif_list()[Integer.valueOf(rows[position][6])].length > 10
				&& gv.getTarif_list()[Integer.valueOf(rows[position][6])][9] != null
				&& !gv.getTarif_list()[Integer.valueOf(rows[position][6])][9].equals("")) {
			String color = gv.getTarif_list()[Integer.valueOf(rows[position][6])][9];
			
			if (order_item.getRoute().length() > 2 && order_item.getRoute().substring(0, 1).equals("+")) {
				color = "#00a8ff";
			}
			holder.mOrder_address.setTextColor(Color.parseColor(color));
		}
		
		// Free-order rows in either style get their own click handler on the row root, doing the
		// same as a pre-order tap: queue at once when the confirm setting is "f", or show the
		// dialog.
		if (!preOrderList && (mRes == R.layout.list_row || mRes == R.layout.list_row_white)) {
			holder.main.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					
					Log.d("sdcsdcsdc", "listOrder onClick: "+position);
					
					list_type = 0;
					id_list = position;
					if (gv.getD_take_order_confirm().equals("f")) {
						id_order_select = order_item.getIdOrder();
						int i = 0;
						while (gv.getURL_set_order_list()[i] != null)
							i = i + 1;
						gv.getURL_set_order_list()[i] = "&set_order=1&id_order=" + id_order_select;

						Toast toast =  Toast.makeText(getApplicationContext(),getString(R.string.t_responded_order) + "\n" + order_item.getNameOrder(), Toast.LENGTH_LONG);
						ViewGroup group = (ViewGroup) toast.getView();
						TextView messageTextView = (TextView) group.getChildAt(0);
						messageTextView.setTextSize(23);
						toast.show();

					} else {
						showDialog(DIALOG_EXIT);
					}
				}
			});
			// onSwipe can fire many times in one drag. The first call for an id only adds it to
			// tempOrdersHide and returns; later calls slide the row out and then save the id as
			// hidden.
			if (isItemSwappable) {
				ViewHolder mHolder = holder;
				holder.main.setOnTouchListener(new OnSwipeTouchListener(OrderActivity.this) {
					@Override
					public void onSwipe(boolean isRightward) {
						// The id is read from gv's free-order array at the row's position when the
						// swipe happens, not from the row's model.
						String idOrder = gv.getOrder_list()[position][0];
						if (tempOrdersHide.add(idOrder)) return;

						float newXPos = isRightward
								? mHolder.main.getX() + mHolder.main.getWidth()
								: mHolder.main.getX() - mHolder.main.getWidth();

						// Slides the row one full width left or right over 250 ms, starting from
						// its current x.
						TranslateAnimation anim = new TranslateAnimation(
								Animation.ABSOLUTE	, mHolder.main.getX(),
								Animation.ABSOLUTE	, newXPos,
								0,
								0,
								0,
								0);
						anim.setDuration(250);

						AnimationSet animSet = new AnimationSet(true);
						animSet.addAnimation(anim);
						animSet.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								// When the animation ends, the save runs on the UI thread. It
								// stores the id, and the refresh then drops the row from the list.
								Handler handler = new Handler();
								handler.postAtTime(new Runnable() {
									@Override
									public void run() {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												saveHideOrdersToPrefsAndUpdateOrderList(idOrder);
											}
										});
									}
								}, 50);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}
						});
						mHolder.main.startAnimation(animSet);
					}
				});
			}
		}
		return convertView;
	}
	
	/**
	 * Fills one row view according to its id. Most branches set text, visibility and colour, and
	 * set the size as a percentage of gv's text-size setting. Errors inside the guarded branches
	 * replace the text with "!!!".
	 */
	private void setViewText(TextView view, OrderModel orderItem) {
		if (view == null) return;
		
		String color;
		switch (view.getId()) {
			case R.id.order_car_type:
				view.setText(orderItem.getCarType());
				color = null;
				try {
					if (orderItem.getCarType().length() == 0) {
						view.setVisibility(View.GONE);
					} else if (gv.getTarif_list() != null && gv.getTarif_list()[gv.getT_car_type()][0].equalsIgnoreCase(orderItem.getCarType())) {
						view.setVisibility(View.VISIBLE);
						color = "#00a8ff";
					} else {
						view.setVisibility(View.VISIBLE);
						color = gv.getStyle_light() == 0 ? "#a7a7a7" : "#686a6b";
					}
					
					if (gv.getTarif_list() != null) {
						for (int i = 0; i < gv.getTarif_list().length; i++) {
							if (gv.getTarif_list()[i].length > 9 && !gv.getTarif_list()[i][9].equals("") &&
									gv.getTarif_list()[i][0].equalsIgnoreCase(orderItem.getCarType())) {
								color = gv.getTarif_list()[i][9];
							}
						}
					}
					
					if (color != null) view.setTextColor(Color.parseColor(color));
				} catch (Exception e) {
					view.setText("!!!");
				}
				view.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 13 / 100);
				break;
			// The number before the first space is read as kilometres. A value of 2 or less is
			// blue, so "1.8 km" is blue and "2.3 km" grey.
			case R.id.order_distance:
				view.setText(orderItem.getDistanceKM());
				try {
					if (orderItem.getDistanceKM().isEmpty()) {
						view.setVisibility(View.GONE);
					} else if (!orderItem.getDistanceKM().equals("") &&
							// не более двух км
							Double.parseDouble( orderItem.getDistanceKM().substring(0, orderItem.getDistanceKM().indexOf(" "))) <= 2) {
						view.setVisibility(View.VISIBLE);
						view.setTextColor(Color.parseColor("#00a8ff"));
					} else {
						view.setVisibility(View.VISIBLE);
						color = gv.getStyle_light() == 0 ? "#a7a7a7" : "#686a6b";
						view.setTextColor(Color.parseColor(color));
					}
				} catch (Exception e) {
					view.setText("!!!");
				}
				view.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 13 / 100);
				break;
			// Non-cash labels are red. The comparison is against the same two strings
			// updateOrderList writes, ignoring case.
			case R.id.order_type:
				view.setText(orderItem.getOrderType());
				try {
					if (orderItem.getOrderType().isEmpty()) {
						view.setVisibility(View.GONE);
					} else if (orderItem.getOrderType().equalsIgnoreCase(getString(R.string.t_bn)) ||
							orderItem.getOrderType().equalsIgnoreCase(getString(R.string.t_visa_mc))) {
						view.setVisibility(View.VISIBLE);
						view.setTextColor(Color.RED);
					}
					else {
						view.setVisibility(View.VISIBLE);
						color = gv.getStyle_light() == 0 ? "#a7a7a7" : "#686a6b";
						view.setTextColor(Color.parseColor(color));
					}
				} catch (Exception e) {
					view.setText("!!!");
				}
				view.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 13 / 100);
				break;
			case R.id.order_summ:
				view.setText(orderItem.getPrice());
				view.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 17 / 100);

				// The "&&&" marker turns the sum red. replace then removes every "&" from the
				// text, not only the three of the marker.
				if (view.getText().toString().contains("&&&")) {
					view.setTextColor(Color.RED);
					view.setText(view.getText().toString().replace("&",""));
				} else view.setTextColor(Color.parseColor(gv.getStyle_light() == 0 ? "#dde2e6" : "#000000"));


				break;
			// Red appears only on the own-orders tab, and only after gv's go-to-client time has
			// passed.
			case R.id.order_time:
				view.setText(orderItem.getDateTime());
				
				if (gv.getTime_go_to_client() != null && OrderActivity.mTabHost.getCurrentTab() == 2
						&& gv.getTime_go_to_client() < System.currentTimeMillis()) {
					view.setTextColor(Color.RED);
				}
				
				view.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 13 / 100);
				break;
			// Routes starting with "+" and longer than 2 characters are blue. The route has the
			// largest text, at 24 percent of the setting.
			case R.id.order_address:
				view.setText(orderItem.getRoute());
				try {
					color = gv.getStyle_light() == 0 ? "#dde2e6" : "#000000";
					if (orderItem.getRoute().length() > 2 && orderItem.getRoute().substring(0, 1).equals("+")) {
						color = "#00a8ff";
					}
					view.setTextColor(Color.parseColor(color));
				} catch (Exception e) {
					view.setText("!!!");
				}
				view.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 24 / 100);
				break;
			case R.id.order_area:
				view.setText(orderItem.getArea());
				try {
					
					if (orderItem.getArea().length() == 0) view.setVisibility(View.GONE);
					else view.setVisibility(View.VISIBLE);
					
				} catch (Exception e) {
					view.setText("!!!");
				}
				view.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 13 / 100);
				break;
			case R.id.order_comment:
				view.setText(orderItem.getComment());
				view.setVisibility(!orderItem.getComment().isEmpty() ? View.VISIBLE : View.GONE);
				view.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 20 / 100);
				break;
			case R.id.order_tarif_add:
				view.setText(orderItem.getAddTariff());
				view.setVisibility(!orderItem.getAddTariff().isEmpty() ? View.VISIBLE : View.GONE);
				view.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
				break;
			// Own-order models never call setUntrusted, so their value is null and this view is
			// left as it is.
			case R.id.order_untrusted:
				if (orderItem.getUntrusted() == null) break;
				
				view.setVisibility(orderItem.getUntrusted().isEmpty() ? View.GONE : View.VISIBLE);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					view.setText(Html.fromHtml(orderItem.getUntrusted()), TextView.BufferType.SPANNABLE);
				} else {
					view.setText(Html.fromHtml(orderItem.getUntrusted()));
				}
				view.setVisibility(!orderItem.getUntrusted().isEmpty() ? View.VISIBLE : View.GONE);
				view.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
				break;
		}
	}
	
	/**
	 * Holds the views of one row. Lookups that find nothing leave null, so the same holder works
	 * for both plain and own-order layouts.
	 */
	class ViewHolder {
		View  main;

		TextView mOrder_car_type;
		TextView mOrder_distance;
		TextView mOrder_sum;
		TextView mOrder_type;
		TextView mOrder_time;
		TextView mOrder_address;
		TextView mOrder_area;
		TextView mOrder_comment;
		TextView mOrder_tariff_add;
		TextView mOrder_untrusted;

		Button 	 mBtn_on_position;
		Button   mBtn_client_in_car;
		ImageButton mBtn_navigation;
		ImageButton mBtn_phone_client;
		Button   mBtn_cancel;
		
		ViewHolder(View view) {
			// For a freshly inflated row that is not attached yet, the root view is the row
			// itself. Click and swipe handlers are set on it.
			main = view.getRootView();

			mOrder_area = view.findViewById(R.id.order_area);
			mOrder_car_type = view.findViewById(R.id.order_car_type);
			mOrder_distance = view.findViewById(R.id.order_distance);
			mOrder_sum = view.findViewById(R.id.order_summ);
			mOrder_type = view.findViewById(R.id.order_type);
			mOrder_time = view.findViewById(R.id.order_time);
			mOrder_address = view.findViewById(R.id.order_address);

			mOrder_comment = view.findViewById(R.id.order_comment);
			mOrder_tariff_add = view.findViewById(R.id.order_tarif_add);
			mOrder_untrusted = view.findViewById(R.id.order_untrusted);
			
			mBtn_on_position = view.findViewById(R.id.btn_on_position);
			mBtn_client_in_car = view.findViewById(R.id.btn_client_in_car);
			mBtn_navigation = view.findViewById(R.id.btn_navigation);
			mBtn_phone_client = view.findViewById(R.id.btn_phone_client);
			mBtn_cancel = view.findViewById(R.id.button_cancel);
		}
		
		/**
		 * Opens the cancel-reason dialog for this row's order. Its result comes back in
		 * onActivityResult under REQUEST_CODE_OK, which queues the command with the reason.
		 */
		void setClickOnBtnCancel(final int position, final OrderModel order_item) {
			if (mBtn_cancel != null) {
				mBtn_cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Log.e("BUTTON_CLICK", "CANCEL > current position is: " + position);
						id_list = position;
						id_order_select = order_item.getIdOrder();
						Log.e("BUTTON_CLICK", "CANCEL > id order is: " + id_order_select);
						Intent intent = new Intent(view.getContext(), Dialog_order_cancel_reason.class)
								.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
								.putExtra(Dialog_order_cancel_reason.ACTIVITY_FLAG, Dialog_order_cancel_reason.ACTIVITY_ACCEPT_FLAG);
						intent.putExtra(Dialog_order_cancel_reason.ORDER_FLAG, id_order_select);
						startActivityForResult(intent, Dialog_order_cancel_reason.REQUEST_CODE_OK);
					}
				});
			}
		}
		
		/**
		 * Same flow as a tap on an own-order row, except the row position rather than id_list is
		 * put in the intent.
		 */
		void setClickOnBtnPosition(final int position, final OrderModel order_item) {
			if (mBtn_on_position != null) {
				mBtn_on_position.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Log.e("BUTTON_CLICK", "ON POSITION > current position is: " + position);
						// when we press on item, put "on position" on that item
						id_list = position;
						id_order_select = order_item.getIdOrder();
						Log.e("BUTTON_CLICK", "ON POSITION > id order is: " + id_order_select);

						// Нажата кнопка "На месте", при необходимости спросим подтверждение
						if (gv.isConfirmationRequired()) {
							// we need to ask, if it is really on position
							Intent intent = new Intent(view.getContext(), OnPositionActivity.class)
									.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							intent.putExtra("id_list", position);
							intent.putExtra("id_order_select", id_order_select);
							startActivityForResult(intent, 102);
						} else {
							// update info on server
							
							OrderContentUtil orderContentUtil = new OrderContentUtil(view.getContext());
							orderContentUtil.setOnPosition(gv, id_list, id_order_select);
							// close current activity
							finish();
						}
					}
				});
			}
		}
		
		/**
		 * With confirmation required, ClientInActivityMyOrder opens with request code 101, and its
		 * OK result closes this screen. Otherwise the status goes through OrderContentUtil and the
		 * screen closes.
		 */
		void setClickOnBtnClientOnCar(final int position, final OrderModel order_item) {
			if (mBtn_client_in_car != null) {
				mBtn_client_in_car.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Log.e("BUTTON_CLICK", "CLIENT ON CAR > current position is: " + position);
						id_list = position;
						id_order_select = order_item.getIdOrder();

						// Клиент в машине, при необходимости спросим подтверждение
						if (gv.isConfirmationRequired()) {
							Intent intent = new Intent(view.getContext(), ClientInActivityMyOrder.class)
									.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							intent.putExtra("id_list", id_list);
							intent.putExtra("id_order_select", id_order_select);
							startActivityForResult(intent, 101);
						} else {
							// update info on server
							OrderContentUtil orderContentUtil = new OrderContentUtil(view.getContext());
							orderContentUtil.setClientIn(gv, id_list, id_order_select);
							// close current activity
							finish();
						}
					}
				});
			}
		}
		
		/**
		 * The navigator is chosen by an index saved in the "NavigationApp" preferences. An index
		 * outside the enum throws, which the generic catch prints, and a missing app gives the
		 * toast.
		 */
		void setClickOnBtnNavigation(final int position, final OrderModel order_item) {
			if (mBtn_navigation != null) {
				mBtn_navigation.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Log.e("BUTTON_CLICK", "NAVIGATION > current position is: " + position);
						try {
							if (order_item.isAvailableCoord()) {
								SharedPreferences sharedPreferences = getSharedPreferences("NavigationApp", Context.MODE_PRIVATE);
								int appIndex = sharedPreferences.getInt("navigation_application", 0);
								NavigationApps.Apps selectedApp = NavigationApps.Apps.values()[appIndex];

								// For the CITYGUIDE app with several points, the driver's current
								// position is put first when it is known. Without a position only
								// the first point is sent. Other apps get every point.
								if (selectedApp == NavigationApps.Apps.CITYGUIDE && gv != null && order_item.getCoordinates().length > 1) {
									if (gv.getCurrentPosition().latitude != 0 && gv.getCurrentPosition().longitude != 0) {
										NavigationApps.LatLng[] temp = Utilities.concat(new NavigationApps.LatLng[]{gv.getCurrentPosition()}, order_item.getCoordinates());
										new NavigationApps(getBaseContext()).setDestination(selectedApp, temp).guideMe(true);
									} else
										new NavigationApps(getBaseContext()).setDestination(NavigationApps.Apps.values()[appIndex], order_item.getCoordinates()[0]).guideMe(true);
								} else
									new NavigationApps(getBaseContext()).setDestination(selectedApp, order_item.getCoordinates()).guideMe(true);
							}
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(view.getContext(), view.getContext().getString(R.string.t_need_google_maps), Toast.LENGTH_LONG).show();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
			}
		}
		
		/**
		 * When the phone flag is on, a set_phone_to_client request is stored in gv instead of
		 * dialling. Otherwise the dialler opens with the passenger number.
		 */
		void setClickOnBtnPhoneClient(final int position, final OrderModel order_item) {
			if (mBtn_phone_client != null) {
				mBtn_phone_client.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Log.e("BUTTON_CLICK", "PHONE CLIENT > current position is: " + position);
						id_list = position;
						id_order_select = order_item.getIdOrder();
						
						if (order_item.isPhoneAvailable()) {
							gv.setURL_set_phone_to_client(
									"&set_phone_to_client=1" + "&id_order=" + id_order_select);
						} else {
							String phoneNumber = order_item.getPassengerPhone();
							// A number needs more than 5 characters. One that starts with "380"
							// loses its first two characters, and one that starts with "+380"
							// loses three, before it is URL-encoded into a tel: URI.
							if (phoneNumber != null && !phoneNumber.equals("") && phoneNumber.length() > 5) {
								if (phoneNumber.substring(0, 3).equals("380")) phoneNumber =
										phoneNumber.substring(2, phoneNumber.length());
								else if (phoneNumber.substring(0, 4).equals("+380")) phoneNumber =
										phoneNumber.substring(3, phoneNumber.length());
								
								startActivity(new Intent(Intent.ACTION_DIAL)
										.setData(Uri.parse("tel:"
												+ Uri.encode(phoneNumber))));
							} else {
								Toast.makeText(view.getContext(), view.getContext().getString(R.string.t_wrong_number), Toast.LENGTH_LONG).show();
							}
						}
					}
				});
			}
		}
	}
}
	
	/**
	 * Display values for one row, all empty strings instead of null. Chained setters add the
	 * own-order data (phone and coordinates) or the free-list job text after construction.
	 */
	private class OrderModel {
		private String idOrder;
		private String name;
		private String carType;
		private String comment;
		private String addTariff;
		private String route;
		private String orderType;
		private String distanceKm;
		private String price;
		private String dateTime;
		private String area;
		/**
		 * Stays null unless setUntrusted is called. setViewText treats null as "leave the view
		 * alone".
		 */
		private String untrusted;
		
		private String passengerPhone;
		private boolean phonePrefs;

		private double lat = 0;
		private double lon = 0;
		private NavigationApps.LatLng[] coordinates = new NavigationApps.LatLng[0];
		
		private boolean showPhoneButton = false;
		
		OrderModel(String idOrder,
		           String name,
		           String carType,
		           String comment,
		           String addTariff,
		           String route,
				   String orderType,
		           String distanceKm_TO_passenger,
		           String price,
		           String dateTime,
		           String area) {
			// Every text field goes through checkVal, so getters never return null for these
			// fields.
			this.idOrder = checkVal(idOrder);
			this.name = checkVal(name);
			this.carType = checkVal(carType);
			this.comment = checkVal(comment);
			this.addTariff = checkVal(addTariff);
			this.route = checkVal(route);
			this.orderType = checkVal(orderType);
			this.distanceKm = checkVal(distanceKm_TO_passenger);
			this.price = checkVal(price);
			this.dateTime = checkVal(dateTime);
			this.area = checkVal(area);
		}
		
		private String checkVal(String value) {
			return value == null || value.isEmpty() ? "" : value;
		}
		
		/**
		 * The phone button shows when there is a phone number or the phone flag is on. Either one
		 * is enough.
		 */
		OrderModel setAcceptedOrder(String passengerPhone, boolean phonePrefs, double lat, double lon) {
			this.passengerPhone = checkVal(passengerPhone);
			this.phonePrefs = phonePrefs;
			this.lat = lat;
			this.lon = lon;
			
			this.showPhoneButton = !this.passengerPhone.equals("") || phonePrefs;
			
			return this;
		}
		
		OrderModel setUntrusted(String untrusted) {
			this.untrusted = checkVal(untrusted);
			Log.e("TEST", "Untrusted: "+ this.untrusted);
			return this;
		}
		
		/**
		 * Makes a copy of each point so the model does not share objects with the caller. The
		 * array must not be null.
		 */
		OrderModel setCustomCoordinates(NavigationApps.LatLng[] array) {
			this.coordinates = new NavigationApps.LatLng[array.length];
			
			for (int i = 0; i<array.length; i++) {
				this.coordinates[i] = new NavigationApps.LatLng(array[i].latitude, array[i].longitude);
			}
			return this;
		}
		
		/**
		 * Without extra coordinates, a single point from lat and lon is returned, even when it is
		 * 0,0. Check isAvailableCoord first.
		 */
		NavigationApps.LatLng[] getCoordinates() {
			// If not custom coordinates
			if (coordinates.length == 0) {
				return new NavigationApps.LatLng[] { new NavigationApps.LatLng(this.lat, this.lon)};
			}
			return coordinates;
		}
		
		String getNameOrder() {
			return this.name;
		}
		
		String getIdOrder() {
			return this.idOrder;
		}
		
		String getPassengerPhone() {
			return this.passengerPhone;
		}
		
		boolean isPhoneAvailable() {
			return this.phonePrefs;
		}
		
		/**
		 * True when lat and lon are both non-zero or when extra coordinates were set.
		 */
		boolean isAvailableCoord() {
			return (this.lat != 0 && this.lon != 0) || this.coordinates.length != 0 ;
		}
		
		String getCarType() {
			return carType;
		}
		
		String getComment() {
			return comment;
		}
		
		String getAddTariff() {
			return addTariff;
		}
		
		String getRoute() {
			return route;
		}
		
		String getOrderType() {
			return orderType;
		}
		
		String getDistanceKM() {
			return distanceKm;
		}
		
		String getPrice() {
			return price;
		}
		
		String getDateTime() {
			return dateTime;
		}
		
		String getArea() {
			return area;
		}
		
		String getUntrusted() {
			return untrusted;
		}
		
		int isPhoneVisible() { return this.showPhoneButton ? View.VISIBLE : View.GONE; }
	}


	/**
	 * Turns horizontal drags on a row into onSwipe calls. OrderAdapter overrides onSwipe with an
	 * anonymous subclass, and the base version does nothing.
	 */
	class OnSwipeTouchListener implements View.OnTouchListener {

		final GestureDetector gestureDetector;

		OnSwipeTouchListener(Context context) {
			gestureDetector = new GestureDetector(context, new GestureListener());
			getWindowManager().getDefaultDisplay().getSize(new Point());
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// Every touch goes to the gesture detector. Its result decides whether the event is
			// consumed.
			return gestureDetector.onTouchEvent(motionEvent);
		}

		public void onSwipe(boolean isRightward) {	};

		private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

			/**
			 * Minimum horizontal travel in pixels, measured from the down event to the current
			 * event.
			 */
			private static final int SWIPE_THRESHOLD = 60;

			@Override
			public boolean onDown(MotionEvent e) {
				return super.onDown(e);
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				boolean result = false;
				try {
					float distanceXVal = e2.getX() - e1.getX();

					if (Math.abs(distanceXVal) > SWIPE_THRESHOLD) {
						if (distanceXVal > 0) {
							onSwipe(true);
						} else {
							onSwipe(false);
						}
						result = true;
					}
				} catch (Exception exception) {
					exception.printStackTrace();
				}
				return result;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				boolean result = false;
				try {
					float distanceX = e2.getX() - e1.getX();

					if (Math.abs(distanceX) > SWIPE_THRESHOLD) {
						if (distanceX > 0) {
							onSwipe(true);
						} else {
							onSwipe(false);
						}
						result = true;
					}
				} catch (Exception exception) {
					exception.printStackTrace();
				}
 
				return result;
			}
		}
	}

	/**
	 * A new Calc is made on each call and run against gv. Only the wait-time, distance and sum
	 * callbacks write anything, and each one skips its field when the tracker layout is not in
	 * use.
	 */
	protected void calculate() {

		Calc calc = new Calc(new Calc.OnTrackerCalcListener() {

			@Override
			public void showTimeWait(String time) {
				if (textTimeWaitOrder!= null) textTimeWaitOrder.setText(time);
			}
			@Override
			public void showFinishSum(String sum) {
			}			
			@Override
			public void showDistance(String distance) {
				if (textDistanceOrder != null) textDistanceOrder.setText(distance);
			}
			@Override
			public void showSum(String sum) {
				if (textSummOrder != null) 	textSummOrder.setText(sum);
			}
			@Override
			public void showSatellites(String satellites) {				
			}
			

			@Override
			public void showDiscount(String discount_percent, String discount_sum) {
			}

		});


 		calc.getCalculation(gv);

	}


}
