/*
 * Shows the waiting screen for the active order, filling its views from fields of the order array
 * held in the shared application object `Global_vars`. A background thread posts one message per
 * second to a main-thread handler. Each tick checks that the order still exists, advances the
 * client-wait and idle counters, redraws the timer and saves the wait state to preferences. The
 * buttons mark the client as seated, report no client, cancel the order or start a call. No-client
 * and cancel put a request string into the first free slot of a shared URL queue and then rewrite
 * the queue file. `onDestroy` clears the stored wait state.
 */
package com.draremex.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draremex.data.Global_vars;
import com.draremex.other.OrderContentUtil;
import com.draremex.other.dialogs.Dialog_order_cancel_reason;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class OrderWaitActivity extends Activity {

    /**
     * Shows the time the client was phoned, taken from order field 20, or stays empty when that
     * field is blank.
     */
    TextView textInform;

	Global_vars gv;

	/**
	 * Created on the main thread in onCreate, so every tick posted by the timer thread runs here
	 * on the UI thread.
	 */
	Handler handelr;
	Thread timer;
	TextView textTimer;
	
	/**
	 * The only dialog id; id_button picks its title and its action, where 1 means no client and 2
	 * means cancel.
	 */
	final int DIALOG_EXIT = 1;
	int id_button = 0;
	
	/**
	 * Set false by onDestroy and by both cancel paths; the tick handler and the timer loop run
	 * only while it is true.
	 */
	Boolean active = true;

	/**
	 * Stays true until the delay before the no-client button is enabled has run out. It is saved
	 * in onSaveInstanceState so that a recreated screen enables the button at once.
	 */
	private boolean isNoClients = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_wait_layout);

		// Restores the flag stored as 1 or 0 by onSaveInstanceState; with no saved state it keeps
		// its default of true.
		if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("ISNOCLIENT"))
                isNoClients = savedInstanceState.getInt("ISNOCLIENT") == 1;
        }

		gv = ((Global_vars) getApplicationContext());
		gv.setOrderWaitActive(true);
		
		active = true;

		// Once the service counter is above 2, a missing order list closes the screen; at 2 or
		// below a null list is tolerated here.
		if(ServiceAction.loaded_my_order_list_is_null > 2){
			if(gv.getMy_order_list() == null){
				gv.setOrderWaitActive(false);
				clearOrderWaitData();
				finish();
				return;
			}
		}
		// Without an active order every later array index would fail, so the screen clears stored
		// data and closes before any view is set up.
		if(gv.getMy_order_active() == null) {
            gv.setOrderWaitActive(false);
            clearOrderWaitData();
            finish();
            return;
        }
		
		//ne vikluchat ekran
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// open new message screen
		findViewById(R.id.message).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("TEST", "Start new message!");
				startActivity(new Intent(v.getContext(), NewMessageActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
						.putExtra("CURRENT_MESSAGE_FLAG", 1));
			}
		});

		// get textAddress
		TextView textAddress = (TextView) findViewById(R.id.textAddress);
		// Order fields used on this screen: 0 id, 1 and 2 address parts, 3 comment, 4 preorder
		// date, 5 tariff index, 14 phone, 20 phoned time, 24 extras. For example, "Main St" and
		// "Park" display as "Main St - Park".
		String address = gv.getMy_order_active()[1];
		if (!"".equals(gv.getMy_order_active()[2])) {
			address = address + " - " + gv.getMy_order_active()[2];
		}
		textAddress.setText(address);
		// Each text size is a percentage of the global setting; a setting of 100 gives 24 sp here.
		textAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP,(gv.getTextSize() * 24) / 100);

		// get textComment
		TextView textComment = (TextView) findViewById(R.id.textComment);
		textComment.setText(gv.getMy_order_active()[3]);
		textComment.setTextSize(TypedValue.COMPLEX_UNIT_SP,(gv.getTextSize() * 20) / 100);
		
		// Phone
		if(gv.getMy_order_active().length > 14)
			phone = gv.getMy_order_active()[14];
		
		// get textAdvanced
		TextView textAdvanced = (TextView) findViewById(R.id.textAdvanced);
		textAdvanced.setText(gv.getMy_order_active()[4]);
		textAdvanced.setTextSize(TypedValue.COMPLEX_UNIT_SP,(gv.getTextSize() * 24) / 100);

		// get textCarType
		TextView textCarType = (TextView) findViewById(R.id.textCarType);
		// Field 5 is parsed as a row index into the tariff list, whose column 0 holds the
		// displayed name; a non-numeric value throws NumberFormatException.
		textCarType.setText(gv.getTarif_list()[Integer.parseInt(gv.getMy_order_active()[5])][0]);
		textCarType.setTextSize(TypedValue.COMPLEX_UNIT_SP,(gv.getTextSize() * 24) / 100);
        
		// get textInform
        textInform = (TextView) findViewById(R.id.textInform);
        textInform.setTextSize(TypedValue.COMPLEX_UNIT_SP,(gv.getTextSize() * 13) / 100);
        
        
        // get textTarifAdd
        TextView textTarifAdd = (TextView) findViewById(R.id.textTarifAdd);
		// Field 24 holds comma-separated ids, which are matched against column 0 of the extras
		// list; the column 1 names are joined with ", ". With "2,5" and rows {2,"A"} and {5,"B"}
		// it shows "(A, B)". Ids with no match are skipped.
		if(gv.getMy_order_active().length > 24 && !gv.getMy_order_active()[24].equals("")){
			String[] number = gv.getMy_order_active()[24].split(",");
			String value = "";
			for (int i = 0; i < number.length; i++) {
				for (int j = 0; j < gv.getTarif_add_list().length; j++) {
					if(number[i].equals(gv.getTarif_add_list()[j][0])){
						if(!value.isEmpty()){
							value += ", ";
						}
						value += gv.getTarif_add_list()[j][1];
					}
				}
			}
			textTarifAdd.setText("("+ value +")");
		}
		else{
			textTarifAdd.setVisibility(View.GONE);
		}
        textTarifAdd.setTextSize(TypedValue.COMPLEX_UNIT_SP,(gv.getTextSize() * 16) / 100);
        
        // get button phone
        final Button buttonPhone = (Button) findViewById(R.id.button_phone);
		// The phone button appears when the order carries a number longer than 5 characters, or
		// when the calling flag is "t", in which case the call is requested through the server.
		if((phone != null && phone.length() > 5) || gv.getT_phone_driver_client().equals("t")){
			buttonPhone.setVisibility(View.VISIBLE);
		}else{
			buttonPhone.setVisibility(View.GONE);
		}
		buttonPhone.setTextSize(TypedValue.COMPLEX_UNIT_SP,(gv.getTextSize() * 14) / 100);
		
		// get button ok
		final Button buttonOk = (Button) findViewById(R.id.button_ok);
		buttonOk.setTextSize(TypedValue.COMPLEX_UNIT_SP,(gv.getTextSize() * 14) / 100);
		
		// get button noone
		final Button button_noone = (Button) findViewById(R.id.button_noone);
		button_noone.setTextSize(TypedValue.COMPLEX_UNIT_SP,(gv.getTextSize() * 14) / 100);

		// On a fresh start the button waits the configured delay. After recreation with
		// isNoClients already false, the delay is 0 and the button starts enabled.
		long time = isNoClients ? gv.getMillisToShowNoClient() : 0;
		button_noone.setEnabled(time <= 0);

		if (isNoClients) {
            // Runs on the main thread; clearing isNoClients here makes the next instance-state
            // save record that the delay has passed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    button_noone.setEnabled(true);
                    isNoClients = false;
                }
            }, time);
        }
		
		// get button cancel
		final Button buttonCancel = (Button) findViewById(R.id.button_cancel);
		// Cancel is disabled only when the setting is exactly "f".
		buttonCancel.setEnabled(!gv.getBtn_cancel().equals("f"));
		buttonCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP,(gv.getTextSize() * 14) / 100);
		
		// get textTimer
		Typeface font = Typeface.createFromAsset(getAssets(),"fonts/DS-DIGIB.TTF");
		textTimer = (TextView) findViewById(R.id.textTimer);
		textTimer.setTypeface(font);
		
		// Light style swaps the backgrounds and sets dark text on every view and button.
		if(gv.getStyle_light() == 1){
			LinearLayout LL_Wait = (LinearLayout) findViewById(R.id.LL_Wait);
			LL_Wait.setBackgroundResource(R.drawable.background_white);
			textAddress.setTextColor(Color.BLACK);
			textComment.setTextColor(Color.BLACK);
			textAdvanced.setTextColor(Color.BLACK);
			textCarType.setTextColor(Color.BLACK);
			textTimer.setTextColor(Color.BLACK);
	        textInform.setTextColor(Color.BLACK);

			buttonOk.setBackgroundResource(R.drawable.button_style_w_yes);
			buttonOk.setTextColor(Color.parseColor("#686a6b"));
			button_noone.setBackgroundResource(R.drawable.button_style_w);
			button_noone.setTextColor(Color.parseColor("#686a6b"));
			buttonPhone.setBackgroundResource(R.drawable.button_style_w);
			buttonPhone.setTextColor(Color.parseColor("#686a6b"));
			buttonCancel.setBackgroundResource(R.drawable.button_style_w_no);
			buttonCancel.setTextColor(Color.parseColor("#686a6b"));
		}

		handelr = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The whole tick is skipped once the screen is inactive or the tracker is on.
				if (active && !gv.isTracker_on()) {
					//проверка работы сервиса
					check_service();

					// A null list or active order closes the screen only after the service counter
					// exceeds 2; before that the tick goes on.
					if(gv.getMy_order_list() == null || gv.getMy_order_active() == null){
						if (ServiceAction.loaded_my_order_list_is_null > 2) {
							gv.setOrderWaitActive(false);
							gv.setMy_order_active(null);				
							gv.setLog_error(4);
							clearOrderWaitData();
							gv.setTime_client_wait(0);
							gv.setTime_wait(0);
							gv.setOrderWaitActive(false);
							gv.setId_order_select("0");
							finish();
							return;
						}
					}else{
						// A linear scan for the active order's id in column 0 of the order list;
						// if no row matches, the order has left the list, so error 3 is logged and
						// the screen closes.
						boolean orderGone = true;
						for (int i = 0; i < gv.getMy_order_list().length; i++) {
							if(gv.getMy_order_list()[i][0].equals(gv.getMy_order_active()[0])){
								orderGone = false;
							}
						}
						if(orderGone){
							gv.setOrderWaitActive(false);
							gv.setMy_order_active(null);	
							gv.setLog_error(3);
							
							clearOrderWaitData();
							finish();
							return;
						}
					}
					
					// A preorder is any order whose field 4 is longer than one character. For a
					// preorder, the client-wait counter grows by 1000 ms per tick only after the
					// preorder time has passed. Otherwise it grows every tick, unless counting
					// must start from the phone call, which then requires field 20.
					Boolean timePreorder = false;
					//проверка секунд для предзаказа
					if (gv.getMy_order_active() != null
							&& gv.getMy_order_active()[4] != null && gv.getMy_order_active()[4].length() > 1) {
						timePreorder = true;
						String str_date = gv.getMy_order_active()[4];
						DateFormat formatter;
						formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date date_advanced;
						try {
							// The date is parsed again on each tick; a parse failure leaves the
							// counter unchanged for that tick.
							date_advanced = formatter.parse(str_date);
							Date date_now = new Date(System.currentTimeMillis());
							if(date_now.getTime() > date_advanced.getTime()){
								gv.setTime_client_wait(gv.getTime_client_wait()+1000);
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					} else{
						if(gv.getT_start_time_from_phoned().equals("f") || 
								(gv.getT_start_time_from_phoned().equals("t") && gv.getMy_order_active().length > 20 && gv.getMy_order_active()[20].length() > 0)){
							gv.setTime_client_wait(gv.getTime_client_wait()+1000);
						}
					}
					
					// The limit is in minutes, so a setting of 5 means 300000 ms; past it, the
					// idle counter grows by one per tick, giving idle seconds.
					if(gv.getTime_client_wait() > gv.getT_time_client_wait()*60*1000){
						gv.setTime_wait(gv.getTime_wait()+1);
					} else {
						//если "время простоя это дополнительное время" то начинаем с того же временного отрезка
						if(timePreorder && gv.getT_adv_downtime().equals("t")){
							//проверка секунд для предзаказа
							String str_date = gv.getMy_order_active()[4];
							// When idle time counts as extra time for a preorder, both counters
							// run from the preorder time: idle goes from 10 to 11, and client wait
							// is reset to 11 × 1000 = 11000 ms.
							DateFormat formatter;
							formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							Date date_advanced;
							try {
								date_advanced = formatter.parse(str_date);
								Date date_now = new Date(System.currentTimeMillis());
								if(date_now.getTime() > date_advanced.getTime()){
									gv.setTime_wait(gv.getTime_wait()+1);
									gv.setTime_client_wait(gv.getTime_wait()*1000);
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
					}
					// A negative idle setting queues a setup request with log_in=2 on every tick.
					if(gv.getT_time_wait() < 0){
						gv.setURL_get_setup("&log_in=2");
					}
					
					//Timer
					Date date = new Date(gv.getTime_client_wait());
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
					sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
					textTimer.setText(sdf.format(date));

					// Only the hour and minute of the phoned time are shown; an unparsable value
					// leaves the previous text in place.
					if(gv.getMy_order_active() != null && gv.getMy_order_active().length > 20 && gv.getMy_order_active()[20].length() > 0){

						SimpleDateFormat formatterOut = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						SimpleDateFormat formatterTime = new SimpleDateFormat("HH:mm");
						try {
							Date date_advanced = formatterOut.parse(gv.getMy_order_active()[20]);
							textInform.setText(getString(R.string.t_client_phone)+" "+formatterTime.format(date_advanced));
						} catch (ParseException e) {
							e.printStackTrace();
						}

					} else {
                        textInform.setText("");
                    }
					
					// Saving on every tick keeps the preferences at most one second behind the
					// counters.
					saveOrderWaitData();
				}
			}
		};
		
		// поток Timer
		timer = new Thread(new Runnable() {
			public void run() {
				// Sends one tick per second to the main-thread handler. The loop ends once active
				// goes false or the tracker turns on. A closed screen has cleared the stored wait
				// data itself, and a screen made again on rotation may already have set it.
				while (active && !gv.isTracker_on()) {
					handelr.sendEmptyMessage(0);
					try {
						TimeUnit.SECONDS.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (active) {
					gv.setOrderWaitActive(false);
					clearOrderWaitData();
				}
			}
		});
		timer.start();
		
		//запуск сервиса
		if(gv.getWork_service() == 0) {
			// The service is started here only when the work-service flag is 0; check_service
			// handles later restarts.
			Intent iService = new Intent(OrderWaitActivity.this, ServiceAction.class);
			startService(iService);
		}
	}
	
	/**
	 * When the application flag is 1 and the service timestamp is more than 10 s old, the service
	 * is stopped and started again. Resetting the timestamp limits these restarts from this screen
	 * to one per 10 s.
	 */
	private void check_service(){
		if(gv.getWork_application() == 1){
			if(System.currentTimeMillis()-gv.getTime_service() > 10000){
				Intent iService = new Intent(OrderWaitActivity.this, ServiceAction.class);
				stopService(iService);
				startService(iService);
				
				gv.setTime_service(System.currentTimeMillis());
			}
		}
	}
	
	@Override
	public void onResume() {
		// Records this screen through MenuActivity.writeLastActivity before normal resume
		// handling.
		MenuActivity.writeLastActivity(getBaseContext(), OrderWaitActivity.class);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Setting active to false ends the timer loop within about a second and makes queued ticks
		// do nothing; the stored wait data is cleared.
		super.onDestroy();
		Log.i("OrderWaitACtivity", "OrderWaitACtivity onDestroy");
		gv.setOrderWaitActive(false);
		active = false;
		clearOrderWaitData();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored. A missing result Intent is replaced by an
		// empty Bundle, but getExtras may still return null, so b is checked again below.
		if (resultCode == RESULT_OK) {
			Bundle b;
			if (data != null) {
				b = data.getExtras();
			} else {
				b = new Bundle();
			}
			switch (requestCode) {
			// Request code 103 is the one used by button_ok_Click for the seating confirmation.
			case 103:
				// возврат с подтверждения посадки клиента
				finish();
				break;
			case Dialog_order_cancel_reason.REQUEST_CODE_OK:
				//Код при возвращении с диалога причины отмены заказа
				String reason = null;
				// The reason string is appended directly after the order id in the request, and an
				// absent or empty reason becomes "".
				if (b != null && b.containsKey(Dialog_order_cancel_reason.BUNDLE_RESULT))
					reason = b.getString(Dialog_order_cancel_reason.BUNDLE_RESULT);
				if (reason == null || reason.isEmpty())
					reason = "";
				Random random = new Random();
				int num_url = 0;
				// Finds the first null slot in the queue. If every slot is filled, the loop stops
				// at the last index and that entry is overwritten; with length 3, [a,b,null] gives
				// 2, and [a,b,c] also gives 2.
				while (gv.getURL_take_order_list()[num_url] != null && num_url < gv.getURL_take_order_list().length - 1) {
					num_url++;
				}
				gv.getURL_take_order_list()[num_url] = "&take_order=5&id_order="+ gv.getId_order_select() + reason + "&tzt="+gv.getTZtimeEncode();
				// The random tag ranges from 0 to 998 and is stored in the same slot of the
				// parallel id list.
				gv.getURL_take_order_id_list()[num_url] = String.valueOf(random.nextInt(999));
				// The queue file is rewritten from the in-memory list so that the new entry is
				// persisted.
				writeOrderListToFile(gv.getF_take_order());

				gv.setOrderWaitActive(false);
				active = false;
				clearOrderWaitData();
				finish();
				break;
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Блокируем клавишу 'Back'
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed, so the screen can be left only through its buttons.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	String phone;
		
	public void button_ok_Click(View v){
		// With confirmation on, ClientInActivity opens and its OK result finishes this screen
		// through request code 103; otherwise the seating is recorded at once and the screen
		// closes.
		if (gv.isConfirmationRequired()) {
			Intent intent = new Intent(OrderWaitActivity.this, ClientInActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivityForResult(intent, 103);
		} else {
            new OrderContentUtil(this).setClientInAfterWait(gv);
            finish();
        }

	}
	
	/**
	 * Sets the mode before showDialog so that onPrepareDialog and the click listener both see it.
	 */
	public void button_noone_Click(View v){
		id_button = 1;
		showDialog(DIALOG_EXIT);
	}
	
	public void button_cancel_Click(View v){
		// With confirmation on, a reason dialog opens and its result is handled in
		// onActivityResult; otherwise a yes/no dialog is shown.
		if (gv.isConfirmationRequired()) {
			Intent intent = new Intent(OrderWaitActivity.this,
					Dialog_order_cancel_reason.class)
					.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
					.putExtra(Dialog_order_cancel_reason.ACTIVITY_FLAG, Dialog_order_cancel_reason.ACTIVITY_WAIT_FLAG);
			startActivityForResult(intent, Dialog_order_cancel_reason.REQUEST_CODE_OK);
		} else {
			id_button = 2;
			showDialog(DIALOG_EXIT);
		}
	}
	
	public void button_phone_Click(View v){
		// With the server-call flag on, only a request string is set and no dialer opens.
		if(gv.getT_phone_driver_client().equals("t")){
			gv.setURL_set_phone_to_client("&set_phone_to_client=1&id_order="+gv.getMy_order_active()[0]);
		}
		else if(phone != null && !phone.equals("") && phone.length() > 5){
			// Country-prefixed numbers are cut to a local form: "380501234567" becomes
			// "0501234567", and "+380501234567" becomes the same. The phone field itself is
			// changed, so later taps use the shortened number.
			if(phone.substring(0, 3).equals("380")){
				phone = phone.substring(2, phone.length());
			}
			else if(phone.substring(0, 4).equals("+380")){
				phone = phone.substring(3, phone.length());
			}
			startActivity(new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + Uri.encode(phone))));
		}
		else{
			Toast.makeText(this, getResources().getString(R.string.t_wrong_number), Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * Only the positive button acts; the negative button just dismisses. Both modes queue a
	 * request in the first free slot and rewrite the file. Cancel (2) also stops the screen and
	 * closes it. No-client (1) only clears stored data, so the screen stays and the next tick
	 * saves the data again.
	 */
	DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which) {
	        case Dialog.BUTTON_POSITIVE:
	        	Random random = new Random();
				int num_url = 0;
				while (gv.getURL_take_order_list()[num_url] != null && num_url < gv.getURL_take_order_list().length - 1) {
					num_url++;
				}
	        	if(id_button == 1){
	        		gv.getURL_take_order_list()[num_url] = "&take_order=4&id_order="+ gv.getId_order_select()+"&tzt="+gv.getTZtimeEncode();
	        		gv.getURL_take_order_id_list()[num_url] = String.valueOf(random.nextInt(999));
	        		writeOrderListToFile(gv.getF_take_order());
	        		clearOrderWaitData();
	        	}
	        	else if(id_button == 2){
	        		gv.getURL_take_order_list()[num_url] = "&take_order=5&id_order="+ gv.getId_order_select()+"&tzt="+gv.getTZtimeEncode();
	        		gv.getURL_take_order_id_list()[num_url] = String.valueOf(random.nextInt(999));
	        		writeOrderListToFile(gv.getF_take_order());
	        		
	        		gv.setOrderWaitActive(false);
	        		active = false;
	        		clearOrderWaitData();
	        		finish();
	        	}
	    		break;
	        }
	    }
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// The dialog is built once and reused by showDialog; onPrepareDialog sets its title on
		// each show according to id_button.
		if (id == DIALOG_EXIT) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.t_ask_client_in_car);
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
			if(id_button == 1){
				((AlertDialog) dialog).setTitle(R.string.t_ask_noone);
			}
			else if (id_button == 2) {
				((AlertDialog) dialog).setTitle(R.string.t_ask_cancel_order);
			}
		}
	}
	
	/**
	 * Clears every key, then writes default values. Under the SharedPreferences contract a null
	 * string removes that key. apply writes asynchronously.
	 */
	public void clearOrderWaitData(){
		SharedPreferences sp = getSharedPreferences("OrderWaitData", MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.clear();
		ed.putString("My_order_active", null);
		ed.putInt("Time_client_wait", 0);
		ed.putInt("Time_wait", 0);
		ed.putBoolean("OrderWaitActive", false);
		ed.putString("Id_order_select", "0");
		ed.apply();
	}
	
	/**
	 * Rebuilds the preferences from scratch each time. Order fields are joined with "|", and a
	 * null field becomes the text "null" through concatenation. The order and selected id keys are
	 * left out when those values are null.
	 */
	public void saveOrderWaitData(){
		SharedPreferences sp = getSharedPreferences("OrderWaitData", MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.clear();
		
		String msg = null;
		if(gv.getMy_order_active() != null){
			for (int i = 0; i < gv.getMy_order_active().length; i++) {
				if(msg == null){
					msg = gv.getMy_order_active()[i];
				}
				else{
					msg += "|"+ gv.getMy_order_active()[i];
				}
			}
		}
		if(msg != null) ed.putString("My_order_active",msg);
		
		ed.putInt("Time_client_wait", gv.getTime_client_wait());
		ed.putInt("Time_wait", gv.getTime_wait());
		ed.putBoolean("OrderWaitActive", gv.getOrderWaitActive());
		
		if(gv.getId_order_select() != null) ed.putString("Id_order_select", gv.getId_order_select());
		
		ed.apply();
	}
	
	/**
	 * Writes one "request|tag|" line per queued slot, joined by CRLF and stopping at the first
	 * null slot. Only the take-order and left-order file names are handled; any other name writes
	 * nothing.
	 */
	public void writeOrderListToFile(String f_name){
			try {
				if (f_name.equals(gv.getF_take_order())) {
					FileOutputStream fos = openFileOutput(gv.getF_take_order(), MODE_PRIVATE);
					String url = "";
					for (int i = 0; i < gv.getURL_take_order_list().length; i++) {
						if(gv.getURL_take_order_list()[i] != null){
							if (url == "") {
								url = gv.getURL_take_order_list()[i]+ "|" + gv.getURL_take_order_id_list()[i]	+ "|";
							} else {
								url += "\r\n" + gv.getURL_take_order_list()[i] +"|" + gv.getURL_take_order_id_list()[i] + "|";
							}
							
						} else break;
					}
					
					fos.write(url.getBytes());
					fos.close();
					
				} else if(f_name.equals(gv.getF_left_order())){
					FileOutputStream fos = openFileOutput(gv.getF_left_order(), MODE_PRIVATE);
					String url = "";
					for (int i = 0; i < gv.getURL_left_order().length; i++) {
						if(gv.getURL_left_order()[i] != null){
							if (url.isEmpty()) {
								url = gv.getURL_left_order()[i]+ "|" + gv.getURL_left_order_id()[i]	+ "|";
							} else {
								url += "\r\n" + gv.getURL_left_order()[i] +"|" + gv.getURL_left_order_id()[i] + "|";
							}
						} else break;
					}
					
					fos.write(url.getBytes());
					fos.close();
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The flag is stored as the int 1 or 0 and read back in onCreate under the same key.
	 */
	@Override
	protected void onSaveInstanceState(Bundle saveInstanceState) {
		super.onSaveInstanceState(saveInstanceState);
		saveInstanceState.putInt("ISNOCLIENT", isNoClients ? 1 : 0);
	}
}
