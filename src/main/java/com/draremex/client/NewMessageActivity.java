/*
 * Dialog that shows an incoming message and collects an answer, or, with the OWN_MESSAGE extra,
 * only collects a new message. In the NEW_MESSAGE case it shows the first row of gv.getMessage(),
 * saves that row's id with setId_msg, and starts a thread. The thread, through a main-thread
 * Handler, plays a sound 10 s and 20 s after opening. btnCloseClick stores a URL-encoded answer
 * fragment in Global_vars, resets the id and closes. The back key, btnCloseClick and onDestroy
 * clear active, which stops further sounds.
 */
package com.draremex.client;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draremex.data.Global_vars;
import com.draremex.other.ActivityDialog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

public class NewMessageActivity extends ActivityDialog {

	/**
	 * Intent extra key. Only the value OWN_MESSAGE selects own-message mode; a missing key or any
	 * other value means NEW_MESSAGE.
	 */
	public static final String MESSAGE_FLAG = "CURRENT_MESSAGE_FLAG";
	public static final int NEW_MESSAGE = 0;
	public static final int OWN_MESSAGE = 1;
	private EditText editAnswer;
	private Button btn_send;
	Global_vars gv;
	Thread timer;
	/**
	 * Read by the timer thread and cleared by the back key, btnCloseClick and onDestroy.
	 */
	boolean active = true;
	/**
	 * Counts timer cycles, not sounds actually played: it also increases when active was cleared
	 * during the sleep.
	 */
	int sount_repeat_count = 0;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_message_dialog);
        
        int mFlag;
        
        Bundle extras = getIntent().getExtras();
        if ((extras != null) && extras.containsKey(MESSAGE_FLAG) && extras.getInt(MESSAGE_FLAG) == OWN_MESSAGE)
        {
            mFlag = OWN_MESSAGE;
        }
        else
        {
            mFlag = NEW_MESSAGE;
        }
        
       	gv = (Global_vars)getApplicationContext();
        // An incoming message needs a message row; own-message mode does not.
        if(mFlag==NEW_MESSAGE && (gv.getMessage()==null || gv.getMessage().length==0)){finish(); return;}
        
        editAnswer = (EditText)findViewById(R.id.editAnswer);
        btn_send = (Button)findViewById(R.id.button1);
        // At a text size of 150 both views get 14*150/100 = 21 sp.
        editAnswer.setTextSize(TypedValue.COMPLEX_UNIT_SP, (14*gv.getTextSize())/100);
        btn_send.setTextSize(TypedValue.COMPLEX_UNIT_SP, (14*gv.getTextSize())/100);
        
        // NEW_MESSAGE uses t_your_message and OWN_MESSAGE uses t_new_message.
        if(mFlag==NEW_MESSAGE)setTitle(R.string.t_your_message);
        else setTitle(R.string.t_new_message);
        
        TextView textMessage = (TextView)findViewById(R.id.textMessage);
        textMessage.setMovementMethod(ScrollingMovementMethod.getInstance());
       
        if(mFlag==NEW_MESSAGE){
        	
        	if(gv.getMessage()!=null && gv.getMessage()[0]!=null && gv.getMessage()[0][0]!=null)textMessage.setText(gv.getMessage()[0][0]);        	
        	// The id comes from the row's second column. A row with a single column gets id "0".
        	if(gv.getMessage()!=null && gv.getMessage()[0]!=null && gv.getMessage()[0].length>1)gv.setId_msg(gv.getMessage()[0][1]);        	
        	else gv.setId_msg("0");
        	
        	textMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, (24*gv.getTextSize())/100);
        }else{
        	// Own-message mode has no incoming text to show.
        	textMessage.setVisibility(View.GONE);
        }
        
        if(gv.getStyle_light()==1){
        	LinearLayout LL_NewMessage = (LinearLayout)findViewById(R.id.LL_NewMessage);
        	LL_NewMessage.setBackgroundResource(R.drawable.background_white);
        	textMessage.setTextColor(Color.BLACK);
        	TextView textAnswer = (TextView)findViewById(R.id.textAnswer);
        	textAnswer.setTextColor(Color.BLACK);
        	btn_send.setBackgroundResource(R.drawable.button_style_w);
        	btn_send.setTextColor(Color.BLACK);
        }
        Linkify.addLinks(textMessage, Linkify.PHONE_NUMBERS);
        
        
        
  	   if(mFlag==NEW_MESSAGE){
  		   //Настраиваем обработчик таймера звукового сигнала на обработку раз в 10 сек.
    	   Handler handel = new Handler() {
    		   @Override
    		   public void handleMessage(Message msg) {
    			   
    			   // Passes null, so there is no earlier player to stop. Each sound gets its own
    			   // player, which releases itself on completion.
    			   play_sound(null);
    		   }
    	   };
    	   sount_repeat_count=0;
    	   //Таймер повтора звукового сигнала (не более двух повторов)
    	   timer = new Thread(new Runnable(){
    		   @Override
    		   public void run()
    		   {
    			   // At most two cycles run: the count goes 0 to 1 after 10 s and 1 to 2 after 20
    			   // s, then the loop ends. active is checked again after the sleep, so clearing
    			   // it during the wait suppresses the pending sound.
    			   while(active==true && sount_repeat_count<2){
    				   try {
    					   TimeUnit.SECONDS.sleep(10);
    				   } catch (InterruptedException e) {
    					   e.printStackTrace();
    				   }
    				   sount_repeat_count++;
    				   if(active==true) handel.sendEmptyMessage(0);       		
    			   }        		 
    		   }
    	   });
    	   timer.start();
    		   
    	   
       }
        
       // The button label reads send while there is text and close when the field is empty.
       editAnswer.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (editAnswer.getText().toString().length() > 0){
					btn_send.setText(getResources().getString(R.string.btn_send_answer));
				}else if(editAnswer.getText().toString().length() == 0){
					btn_send.setText(getResources().getString(R.string.btn_close_dialog));
				}
		    }
		});
    }
    
  //звук при новом сообщении
  	protected void play_sound(MediaPlayer mp){
  		try{
      		// A message.mp3 in the configured sound path takes precedence over the built-in sound.
      		File soundFile = new File(gv.getS_sound_path(), "message.mp3");
  	  		boolean exists = soundFile.exists();

  	  		// Only the passed player is stopped and released. Reassigning the mp parameter does
  	  		// not affect the caller.
  	  		if (mp != null && mp.isPlaying()){
  	  			mp.stop();
  	  		}
  	  		if (mp != null){
  	  			mp.release();
  	  	    }
  	  		
	  		if(exists){    
	  		    Uri uri=Uri.fromFile(soundFile);
	  		    mp = MediaPlayer.create(this,uri);
			    mp.start();
			    mp.setOnCompletionListener(MediaPlayer::release);
	  		}else{
	  			
	      		// The built-in sound is element 2 of the sound list and is used only when the list
	      		// holds more than four entries; with five entries, element 2 plays.
	      		if(gv.getSound_list().size()>4){
	      			int soundId = gv.getSound_list().get(2);
	      			
	      			mp = MediaPlayer.create(getBaseContext(),soundId);
	      	    	mp.start();
	      	    	mp.setOnCompletionListener(MediaPlayer::release);
	      		}
	  		}
        }catch(Exception e){
        	// Any failure is logged and no sound plays, for example MediaPlayer.create returning
        	// null so that start throws.
        	Log.e("NewMessageActivity", "Sound error: " + e.getMessage());
        }
    }


  //Нажатие кнопки возврата
   	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

   		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back stops further sounds. Calling super still closes the dialog as usual.
				active=false;
		    	timer=null;
			break;

			default:
			break;
   		}
   		return super.onKeyDown(keyCode, event);
   	}
   	
    //Нажатие кнопки ответа на сообщение
   	public void btnCloseClick(View v) {

   	  	EditText editText_fromData = (EditText)findViewById(R.id.editAnswer);
   	  	String new_string = editText_fromData.getText().toString();
   	  	    
   	  	try {
   			new_string = URLEncoder.encode(new_string, "UTF-8");
   		} catch (UnsupportedEncodingException e1) {
   			e1.printStackTrace();
   		}
   	    
   	  	// An empty answer stores no fragment, so the button then only closes the dialog.
   	  	if(new_string.length()>0){
   	  				
   	  		gv.setURL_message("&set_message=1&id_msg="+gv.getId_msg()+"&text="+new_string);		
   	  	}
   	    // Reset after the fragment is built, so the fragment carries the id of the message being
   	    // answered.
   	    gv.setId_msg("0");
   	  	           
   	  	InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
   	  	imm.hideSoftInputFromWindow(editText_fromData.getWindowToken(), 0);
   		active=false;
    	timer=null;
   		finish();		 
   	}
    
   	@Override
   	public void onResume() {
   		MenuActivity.writeLastActivity(getBaseContext(), NewMessageActivity.class);
   		super.onResume();
   	}
   	
   	@Override
   	protected void onDestroy() {
   		super.onDestroy();
   		// A thread still sleeping sees the cleared flag when it wakes, plays nothing and exits.
   		active=false;
   	}
}
