package com.draremex.client;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draremex.data.Global_vars;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class NewAuctionActivity extends Activity {
	
	Global_vars gv;
	/**
	 * Shared by all instances. active is polled by the repeat thread, and activity points at the
	 * open screen until an answer or its close clears it.
	 */
	private static MediaPlayer mp;
	public static Thread timer;
	public static volatile boolean active=true;
	Handler handelr;
	private File soundFile;
	public static Activity activity;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_auction_layout);        
        setTitle(getResources().getString(R.string.t_new_auction_request));
        activity = this;
        active = true;
        
        gv = (Global_vars)getApplicationContext();
        // gv.getAuction() row 0 is the current order. Column 0 is sent as id_order, columns 1 and
        // 2 are shown joined by " - ", column 3 is a tariff index and column 4 is the price.
        if(gv.getAuction()==null || gv.getAuction().length==0){finish(); return;}
        
        Button btn_ok_2min = (Button)findViewById(R.id.button_ok_2min);
       	// gv.getButton() entries 0, 2 and 3 give the minutes shown on the three buttons and sent
       	// as time. Entry 1 is not used here.
       	btn_ok_2min.setText(gv.getButton()[0]+getString(R.string.btn_ok_min));
       	Button btn_ok_10min = (Button)findViewById(R.id.button_ok_10min);
       	btn_ok_10min.setText(gv.getButton()[2]+getString(R.string.btn_ok_min));
       	Button btn_ok_15min = (Button)findViewById(R.id.button_ok_15min);
       	btn_ok_15min.setText(gv.getButton()[3]+getString(R.string.btn_ok_min));
       	
       	// Отображение текущего заказа
    	TextView order_address = (TextView)findViewById(R.id.order_address);
    	if(gv.getAuction()!=null && gv.getAuction()[0].length>2 && !gv.getAuction()[0][2].equals(""))order_address.setText(gv.getAuction()[0][1]+" - "+gv.getAuction()[0][2]);
    	else if(gv.getAuction()!=null && gv.getAuction()[0].length>1 && !gv.getAuction()[0][1].equals(""))order_address.setText(gv.getAuction()[0][1]);
    	else finish();
        TextView order_tarif = (TextView)findViewById(R.id.order_tarif);
        // Column 3 is parsed as an integer index into gv.getTarif_list(). Column 0 of that tariff
        // row is the name shown.
        if(gv.getAuction()!=null && gv.getAuction()[0].length>3 && !gv.getAuction()[0][3].equals(""))order_tarif.setText(getResources().getString(R.string.t_tariff)+" "+gv.getTarif_list()[Integer.parseInt(gv.getAuction()[0][3])][0]);
        // The price row is shown only for a non-empty price other than "0"; otherwise it is
        // hidden.
        if(gv.getAuction()!=null && gv.getAuction()[0].length>4 && !gv.getAuction()[0][4].equals("") && !gv.getAuction()[0][4].equals("0")){
        	EditText editText_order_edit_price = (EditText)findViewById(R.id.order_edit_price);
        	editText_order_edit_price.setText(gv.getAuction()[0][4]);
        	// Puts the cursor after the prefilled price.
        	editText_order_edit_price.setSelection(editText_order_edit_price.getText().toString().length());
        }else{
        	LinearLayout ll_price = (LinearLayout)findViewById(R.id.price_layout);
        	ll_price.setVisibility(View.GONE);
        }
      	
        // A custom auction.mp3 in the sound folder takes priority. Otherwise R.raw.auction is
        // played.
        soundFile = new File(gv.getS_sound_path(), "auction.mp3");
        //Настраиваем обработчик таймера звукового сигнала на обработку раз в 10 сек.
    	handelr = new Handler() {
          @Override
          public void handleMessage(Message msg) {
        	  play_sound();
          }
    	};
    	//Таймер повтора звукового сигнала
    	timer = new Thread(new Runnable(){
            @Override
            public void run()
            {
                 // active is checked both before and after the 10 s sleep. Clearing it stops the
                 // loop and prevents one more beep after an answer; a window that is answered
                 // stops beeping even when the next auction's window has set active again. The
                 // first beep comes 10 s after opening.
                 while(active==true && !isFinishing()){
                	 	try {
							TimeUnit.SECONDS.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
                		if(active==true && !isFinishing()) handelr.sendEmptyMessage(0);       		
                 }        		 
            }
        });
        timer.start();
        
    }
	
	//звук при новом запросе аукциона
	protected void play_sound(){        
	      boolean exists = soundFile.exists();

	      try{
	          if(exists){
	              
	        	  Uri uri=Uri.fromFile(soundFile);
	              // The previous player is stopped and released before a new one is created, so
	              // only one sound plays at a time.
	              if (mp != null && mp.isPlaying()) {
	                 mp.stop();
	              }
	              if (mp != null) {
	                 mp.release();
	                 mp = null;
	              }     
	              mp = MediaPlayer.create(this,uri);
	              mp.start();
	          }else{        
	              if (mp != null && mp.isPlaying()) {
	                 mp.stop();
	              }
	              if (mp != null) {
		             mp.release();
		             mp = null;
		          }        
	              mp = MediaPlayer.create(this,R.raw.auction);
	              mp.start();
	          }       
	      }catch(Exception e){}   
	 }
	
	  //Нажатие кнопки ответа на заказ
      public void button_ok_2min_Click(View v){
    	  // Stops the repeat loop. The price is read before finish(), and the rest of this method
    	  // still runs after it.
    	  active=false;
    	  timer=null;
    	  EditText editText_order_edit_price = (EditText)findViewById(R.id.order_edit_price);
    	  String new_price = editText_order_edit_price.getText().toString();
    	  finish();
    	  if(gv.getAuction()==null) return; // the auction ended on the server meanwhile
    	    	            	    	    
	  	  int k=0;
	  	  while(gv.getURL_set_auction()[k]!=null)k++;
	  	  gv.getURL_set_auction()[k] = "&set_auction=1"
	  			                       +"&time="+gv.getButton()[0]
	  			                       +"&id_order="+gv.getAuction()[0][0]
	  			                       +"&price="+new_price
	  			                       +"&login="+gv.getS_login();
	  	  // Cleared only after the order id has been read from row 0.
	  	  gv.setAuction(null);
	  	  activity = null;
      }
      
      //Нажатие кнопки ответа на заказ
      public void button_ok_10min_Click(View v){
    	  active=false;
    	  timer=null;
    	  EditText editText_order_edit_price = (EditText)findViewById(R.id.order_edit_price);
    	  String new_price = editText_order_edit_price.getText().toString();
    	  finish();
    	  if(gv.getAuction()==null) return; // the auction ended on the server meanwhile
    	    	           	    	    
	  	  int k=0;
	  	  while(gv.getURL_set_auction()[k]!=null)k++;
	  	  gv.getURL_set_auction()[k] = "&set_auction=1"
	  			  					   +"&time="+gv.getButton()[2]
	  			                       +"&id_order="+gv.getAuction()[0][0]
	  			                       +"&price="+new_price
	  			                       +"&login="+gv.getS_login();	  			                    
	  	  gv.setAuction(null);
	  	  activity = null;
      }
      
      //Нажатие кнопки ответа на заказ
      public void button_ok_15min_Click(View v){
    	  active=false;
    	  timer=null;
    	  EditText editText_order_edit_price = (EditText)findViewById(R.id.order_edit_price);
    	  String new_price = editText_order_edit_price.getText().toString();
    	  finish();
    	  if(gv.getAuction()==null) return; // the auction ended on the server meanwhile
    	    	            	    	    
	  	  int k=0;
	  	  while(gv.getURL_set_auction()[k]!=null)k++;
	  	  gv.getURL_set_auction()[k] = "&set_auction=1"
	  			  					   +"&time="+gv.getButton()[3]
	  			                       +"&id_order="+gv.getAuction()[0][0]
	  			                       +"&price="+new_price
	  			                       +"&login="+gv.getS_login();	  			                    
	  	  gv.setAuction(null);
	  	  activity = null;
      }
      
      //Нажатие кнопки отказа от заказа
      public void button_cancel_Click(View v){
    	  active=false;
    	  timer=null;
    	  finish();
    	  if(gv.getAuction()==null) return; // the auction ended on the server meanwhile
    	    	          	    	    
	  	  int k=0;
	  	  while(gv.getURL_set_auction()[k]!=null)k++;
	  	  // set_auction=2 declines the order and sends no time or price.
	  	  gv.getURL_set_auction()[k] = "&set_auction=2"	  			  					   	  			                       
	  			                       +"&id_order="+gv.getAuction()[0][0]	  			                       
	  			                       +"&login="+gv.getS_login();	  			                    
	  	  gv.setAuction(null);
	  	  activity = null;
      }
      
      @Override
  	protected void onResume() {
  		MenuActivity.writeLastActivity(getBaseContext(), NewAuctionActivity.class);
  		super.onResume();
  	}

      // A window closed without an answer (back, or finish in onCreate) lets the next auction open.
      @Override
  	protected void onDestroy() {
  		if (activity == this) activity = null;
  		if (mp != null) {
  			mp.release();
  			mp = null;
  		}
  		super.onDestroy();
  	}
}
