/*
 * Shows a two-tab account screen: a paged list of account entries and a list of ratings, with the
 * balance and the main rating shown above them. All data moves through the application-wide
 * Global_vars. The screen asks for data by setting query strings on it and picks up results from
 * its getters. A one-second background thread posts to a main-thread Handler, which runs
 * checkAndUpdate and check_service on each tick. Each result is applied once and then set to null.
 * Scrolling to the end of the account list asks for the next page, and mIsLoading blocks further
 * requests until that page arrives. The page number, loading flag and loaded rows are saved when
 * the activity is recreated.
 */
package com.draremex.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.draremex.data.Global_vars;
import com.draremex.other.AccountListAdapter;
import com.draremex.other.PayLink;
import com.draremex.other.RatingListAdapter;
import com.draremex.other.dialogs.Dialog_order_accept;
import com.draremex.other.dialogs.Dialog_order_accept_adv;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class AccountAndRatingActivity extends Activity{
	Global_vars gv;
	/**
	 * Keeps the timer loop running; cleared by Back and by onDestroy.
	 */
	boolean active = true;
	Thread timer;
	/**
	 * Intent extra holding the index of the tab to open; tab 0 is used when it is absent.
	 */
	public static final String BUNDLE_KEY_OPEN = "PERIOD";


	private static final String STATE_PAGE = "PageBundle";
	private static final String STATE_LOAD_PAGE = "LoadPageBundle";
	private static final String STATE_IS_LOADING = "IsLoadNewPageBundle";

	/**
	 * True from the moment a page is requested until updateAccountList receives rows; while set,
	 * scrolling asks for no further page.
	 */
	private boolean mIsLoading = false;
	/**
	 * Last requested page, starting at 1 and raised by one for each scroll-end request.
	 */
	private int mLoadPage = 1;

	private AccountListAdapter mAccountAdapter;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		//здесь запишем сохранение нашего списка при повороте
		outState.putBoolean(STATE_IS_LOADING, mIsLoading);
		outState.putInt(STATE_LOAD_PAGE, mLoadPage);
		if (mAccountAdapter != null && !mAccountAdapter.isEmpty()) {
			ArrayList list = mAccountAdapter.getData();
			outState.putParcelableArrayList(STATE_PAGE, list);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_and_rating);
		//добавим тут адаптер списка и его конструктор
		mAccountAdapter = new AccountListAdapter(this);
		//добавим в конструктор получение сохраненного состояния
		if (savedInstanceState != null) {
			// restoring state
			if(savedInstanceState.containsKey(STATE_IS_LOADING) ) {
				 mIsLoading = savedInstanceState.getBoolean(STATE_IS_LOADING);
			}
			if(savedInstanceState.containsKey(STATE_LOAD_PAGE) ) {
				mLoadPage = savedInstanceState.getInt(STATE_LOAD_PAGE);
			}
			if(savedInstanceState.containsKey(STATE_PAGE) ) {
				ArrayList list = savedInstanceState.getParcelableArrayList(STATE_PAGE);
				mAccountAdapter.setDataChanged(list);
			}
		}

		Intent intent = getIntent();
		int tab = 0;
		if ((intent != null)) {
			Bundle in = intent.getExtras();
			if (in != null && in.containsKey(BUNDLE_KEY_OPEN)) {
				tab = in.getInt(BUNDLE_KEY_OPEN);
			}
		}

		gv = (Global_vars) getApplicationContext();
		getWindow().addFlags(  
		        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		TabHost tabhost = (TabHost) findViewById(android.R.id.tabhost);
		tabhost.setup();

		tabhost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
        
		setupTab(tabhost, getString(R.string.btn_account), R.id.tab1, R.drawable.ic_account);
		setupTab(tabhost, getString(R.string.btn_rating), R.id.tab2, R.drawable.ic_rating);
		
		// Tab labels scale with the user text size at 12 percent; for example, a text size of 100
		// gives 12 sp.
		for (int i=0;i<tabhost.getTabWidget().getTabCount();i++) {
			TextView txt = ((TextView) tabhost.getTabWidget().getChildTabViewAt(i).findViewById(R.id.tabsText));
			txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 12 / 100);
			txt.setText(txt.getText(), TextView.BufferType.SPANNABLE);
		}

		// The tabs must already be added here, or the index taken from the intent would point to
		// no tab.
		tabhost.setCurrentTab(tab);
		
		findViewById(R.id.pay_sys).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPaymentSystems(v.getContext(), gv).show();
			}
		});
		
		if(gv.getStyle_light() == 1) {
			findViewById(R.id.ll_order).setBackgroundResource(R.drawable.background_white);
			findViewById(R.id.LL_Account).setBackgroundResource(R.drawable.background_white);
			((TextView)findViewById(R.id.textAccount)).setTextColor(Color.BLACK);
			findViewById(R.id.LL_Rating).setBackgroundResource(R.drawable.background_white);
			((TextView)findViewById(R.id.text_rating)).setTextColor(Color.BLACK);
			((TextView)findViewById(R.id.rating_text)).setTextColor(Color.BLACK);
			((TextView)findViewById(R.id.rating100_text)).setTextColor(Color.BLACK);
			((TextView)findViewById(R.id.last_rates)).setTextColor(Color.BLACK);
		}
		final ListView accountList = (ListView) findViewById(R.id.listAccount);

		//установим наш адаптер и слушатель подгрузки данных в список аккаунтов
		accountList.setAdapter(mAccountAdapter);
		// Scrolling is the only trigger for loading further pages.
		accountList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				//необходим метод
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				//при прокрутке по изменению занчений, проверяем список на пустоту
				if (accountList.getAdapter() != null && accountList.getAdapter().getCount() != 0) {
					//при условии что сейчас не идет подгрузка
					if (((firstVisibleItem + visibleItemCount) >= totalItemCount) && (!mIsLoading)) {
						//увеличиваем страницу и выполняем запрос на аккаунты конкретной страницы
						mLoadPage++;
						//устанавливам что началась подгрузка
						mIsLoading = true;
						gv.setURL_get_account_info(String.format("&get_account_info=1&page=%s",mLoadPage));
						Log.e("TEST", "Time to load page: " + mLoadPage);
						//показываем внизу списка картинку что идет подгрузка
						findViewById(R.id.loading).setVisibility(View.VISIBLE);
					}
				}
			}
		});

		final ListView ratingList = (ListView) findViewById(R.id.ratingList);
		ratingList.setAdapter(new RatingListAdapter(this));

		// Drops the stored "ordersHide" entry each time the screen is created.
		clearOrderHideSet();

		// Created on the main thread, so handleMessage runs there and may touch views even though
		// the timer thread sends the messages.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message mes) {
				checkAndUpdate(accountList,ratingList);
				check_service();
			}
		};

		// Loops until active is false, set by Back or onDestroy. Each pass sleeps one second, then,
		// while still active, triggers checkAndUpdate and check_service.
		timer = new Thread(new Runnable() {
			@Override
			public void run() {
				while (active) {
					try {
						TimeUnit.SECONDS.sleep(1);
					} catch (InterruptedException e) {
						// The interrupt from onDestroy lands here and cuts the sleep short; the
						// loop then sees active as false and ends.
						e.printStackTrace();
					}
					if (active) handler.sendEmptyMessage(0);
				}
			}
		});
		
		timer.start();
		//если мы еще не делали запрос на страницы при входе то выполняем запрос
		if (mAccountAdapter.isEmpty()) {
			mLoadPage = 1;
			gv.setURL_get_account_info(String.format("&get_account_info=1&page=%s",mLoadPage));
			findViewById(R.id.loading).setVisibility(View.VISIBLE);
		}

		// The service is started here only when Global_vars reports it as not working (value 0).
		if(gv.getWork_service() == 0) {
			Intent intentService = new Intent(this, ServiceAction.class);
			startService(intentService);
		}	

		changeTextSize();	
	}

	private void clearOrderHideSet() {

		Log.d("sdcsdcsdc", "clearOrderHideSet");
		SharedPreferences preferences = getSharedPreferences("ORDERS_HIDE_PREF_NAME", MODE_PRIVATE);
		preferences.edit().remove("ordersHide").commit();
	}

	/**
	 * Each text scales with the user text size by its own percentage: 22 for the headers, 32 for
	 * the two rating numbers and 14 for their captions.
	 */
	private  void changeTextSize() {
		((TextView)findViewById(R.id.textAccount)).setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 22 / 100);
		((TextView)findViewById(R.id.text_rating)).setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 22 /100);
		((TextView)findViewById(R.id.rating)).setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 32 / 100);
		((TextView)findViewById(R.id.rating_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
		((TextView)findViewById(R.id.rating100)).setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 32 / 100);
		((TextView)findViewById(R.id.rating100_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);	
		((TextView)findViewById(R.id.last_rates)).setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);	
	}

/**
 * Runs on every tick. When getWork_application is 1 and more than 10000 ms have passed since
 * getTime_service, the service is stopped, started again and the time recorded. A stamp 5 s old
 * does nothing, while one 11 s old triggers a restart.
 */
private void check_service() {
	if(gv.getWork_application() == 1) {
		if((System.currentTimeMillis() - gv.getTime_service()) > 10000) {
		Intent intentService = new Intent(this, ServiceAction.class);
		stopService(intentService);
		startService(intentService);
		gv.setTime_service(System.currentTimeMillis());
		}
	}
}

	@Override
	public void onResume() {
		// Records this screen as the last one shown before the normal resume runs.
		MenuActivity.writeLastActivity(getBaseContext(),AccountAndRatingActivity.class);
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			active = false;
			// Clearing the cached ratings means the next visit does not fall back to them in
			// updateRatesList.
			gv.setTempAccount_rating(null);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * listViews[0] must be the account list and listViews[1] the rating list. Each Global_vars
	 * value is nulled after use so the next tick does not apply it again.
	 */
	private void checkAndUpdate(ListView... listViews) {
		// The payment button is shown only while the pay service list has entries.
		findViewById(R.id.pay_sys).setVisibility(gv.getTaxiPayService().isEmpty()? View.GONE : View.VISIBLE);
		// Список аккаунтов (номер 0)
		updateAccountList(listViews[0],gv.getAccount_info());
		//очищаем список аккаунтов
		gv.setAccount_info(null);
		
		//сумма аккаунта
		if (gv.getAccount_balance() != null) {
			TextView t1 = (TextView) findViewById(R.id.textAccount);
			//округляем значение до двух знаков
			String value_formatted = new DecimalFormat("#.##").format(Double.parseDouble(gv.getAccount_balance()[0][0]));
			//выставим значение суммы на счете
			t1.setText(String.format("%s  %s", getString(R.string.t_account), value_formatted.replace(",", ".")));
			
			//очищаем баланс после обработки
			gv.setAccount_balance(null);
		}
		
		// Список рейтингов (номер 1)
		updateRatesList(listViews[1], gv.getAccount_rating());
		//очищаем рейтинги
		gv.setAccount_rating(null);
		check_my_order();
	}

	/**
	 * Clearing the update flag before starting the activity lets one assignment open one dialog
	 * rather than one per tick. The advanced dialog is chosen when column 13 of the first row is
	 * "1" or auto arrival-time calculation is "t". A shorter row or a null column 13 gives the
	 * plain dialog. REORDER_TO_FRONT brings an already running dialog forward.
	 */
	private void check_my_order() {
		
		if (gv.getOrder_assigned() != null) {
			if (gv.getUpdate_http() && gv.getAssign_order_dialog_type() == 0)  {
				gv.setUpdate_http(false);

					if((gv.getOrder_assigned()[0].length > 13) && gv.getOrder_assigned()[0][13] != null) {
						if ((gv.getOrder_assigned()[0][13].equals("1")) || (gv.getAuto_calc_time_arriving().equals("t"))){
						Intent intent_accept = new Intent(this, Dialog_order_accept_adv.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intent_accept);
						} else {
							Intent intent_accept = new Intent(this, Dialog_order_accept.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(intent_accept);
						}
					} else {
						Intent intent_accept = new Intent(this, Dialog_order_accept.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intent_accept);
					}	
				
			}
		}
	}
	/**
	 * A null value means no new page has arrived, so the loading flag and indicator stay as they
	 * are.
	 */
	private void updateAccountList(ListView view, String[][] account_info) {
		if (account_info == null) return;

		//установим состояние 0 что мы ничего не грузим мы уже загрузили
		mIsLoading = false;
		//установи адаптеру начлист
		((AccountListAdapter) view.getAdapter()).setDataChanged(account_info);
		//говорим что можно убрать элемент загрузки
		findViewById(R.id.loading).setVisibility(View.GONE);
	}

	/**
	 * New ratings replace the cache in Global_vars. With none new, the cached ones are shown
	 * again, so the list survives the per-tick nulling. When both are null, nothing is shown or
	 * changed.
	 */
	private void updateRatesList(ListView view, String[][] account_rating) {
		//если новых рейтингов нет, берем сохраненные, иначе сохраняем новые
		if (account_rating == null && gv.getTempAccount_rating() != null) account_rating = gv.getTempAccount_rating();
		else gv.setTempAccount_rating(account_rating);

		ListAdapter adapter = view.getAdapter();
		if (account_rating != null) {
			((RatingListAdapter)adapter).setDataChanged(account_rating);
			// Row 0 holds the main rating in column 0, which is parsed as a double, and the value
			// shown in rating100 in column 1.
			gv.setAccount_main_rating(Double.parseDouble(account_rating[0][0]));
			((TextView) findViewById(R.id.rating)).setText(String.format("%s ",gv.getAccount_main_rating()));
			((TextView) findViewById(R.id.rating100)).setText(account_rating[0][1]);
		}
	}
	@Override
	public void onDestroy() {
		active = false;
		// The interrupt wakes the thread from its sleep so it can see active as false without
		// waiting out the second.
		if (timer != null && !timer.isInterrupted()) timer.interrupt();
        super.onDestroy();
	}

	/**
	 * Returns the builder for the caller to show. Picking an entry opens its link with ACTION_VIEW
	 * and closes the dialog; an entry without a link leaves the dialog open.
	 */
	private AlertDialog.Builder showPaymentSystems(Context context, final Global_vars global_vars) {
		int layout_id = (global_vars.getStyle_light() == 1)? R.layout.list_pay_item : R.layout.list_pay_item_black;

		final ArrayAdapter<PayLink> arrayAdapter = new PayLink.Adapter(
				this, global_vars.getTaxiPayService(), layout_id
		);
		return new AlertDialog.Builder(context)
				.setTitle(global_vars.getTaxiServiceName())
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PayLink link = arrayAdapter.getItem(which);
						if (link != null && link.getLink() != null) {
							startActivity(new Intent(Intent.ACTION_VIEW, link.getLink()));
							dialog.dismiss();
						}
					}
				});
	}

	/**
	 * The same string serves as the tab's tag and as its label.
	 */
	private void setupTab(TabHost tabHost, String tag, int contentId, int tabIco) {
	    TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag).setIndicator(createTabView(tabHost.getContext(), tag, tabIco));
	    tabSpec.setContent(contentId);
	    tabHost.addTab(tabSpec);
	}

	private View createTabView(final Context context, final String text, int tabIco) {
	    View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
	    TextView tv = (TextView) view.findViewById(R.id.tabsText);
	    ImageView img = (ImageView) view.findViewById(R.id.tabsImage);
	    tv.setText(text);
	    img.setImageResource(tabIco);
	    // The tab icon is tinted black in the light style and white otherwise.
	    img.setColorFilter(gv.getStyle_light() == 1 ? Color.BLACK : Color.WHITE);
	    if(gv.getStyle_light() != 1)
	        img.setColorFilter(Color.WHITE);
	    
	    return view;
	}
}
