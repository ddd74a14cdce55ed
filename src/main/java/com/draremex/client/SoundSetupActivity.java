/*
 * Builds a list of five alert sound rows. Tapping a row's name previews its sound, and tapping its
 * setup icon opens SoundSelectActivity for that row. The row's position is the key for both
 * actions: it indexes gv.getSound_list() for playback and travels as the "id_sound" extra. One
 * static MediaPlayer is shared by every row, so each new preview stops and frees the previous one,
 * and onDestroy frees whatever is left.
 */
package com.draremex.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draremex.data.Global_vars;

public class SoundSetupActivity  extends Activity {
	private static MediaPlayer mp;
	Global_vars gv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sound_list_layout);

		gv = (Global_vars) getApplicationContext();
		((TextView) findViewById(R.id.sound_list_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, (gv.getTextSize() * 18 / 100));
	
		((Button)findViewById(R.id.btn_save)).setTextSize(TypedValue.COMPLEX_UNIT_SP, (gv.getTextSize() * 14 / 100));
		
		// Each name's position is the index used for its sound in gv.getSound_list() and for the
		// id sent to SoundSelectActivity, so this order pairs labels with sounds.
		String[] sound_names = { getResources().getString(R.string.t_new_order), getResources().getString(R.string.t_assign_order), getResources().getString(R.string.t_new_message), getResources().getString(R.string.t_new_rsrvd_order), getResources().getString(R.string.t_no_server_connection) };
		
		final LinearLayout soundList = (LinearLayout) findViewById(R.id.sound_list);
		for (int i = 0; i < sound_names.length; i++) {
			LayoutInflater inflater = (LayoutInflater) MenuActivity.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View addView = inflater.inflate(R.layout.sound_list_item,
					null);
			final TextView sound_name=(TextView) addView.findViewById(R.id.sound_name);
			sound_name.setText(sound_names[i]);
			sound_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, (gv.getTextSize() * 14 / 100));
			// The index is copied into a final local so each listener keeps its own row index
			// rather than the loop variable.
			final int id = i;
			sound_name.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try{
						AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						// the ring volume's step as the player's 0..1 scale
						float original_value = (float) am.getStreamVolume(AudioManager.STREAM_RING) / am.getStreamMaxVolume(AudioManager.STREAM_RING);
						// Any previous player is stopped if playing and then released before a new
						// one is created, so only one preview plays at a time.
						if (mp != null)
							if (mp.isPlaying())
								mp.stop();
						if (mp !=null){
							mp.release();
							mp=null;
						}
						mp = MediaPlayer.create(SoundSetupActivity.this, gv.getSound_list().get(id));
						// The ring level is applied to both channels; ring volume 5 of a maximum 7
						// gives about 0.71, and the float cast keeps that from truncating to 0.
						mp.setVolume(original_value, original_value);
						mp.start();
						}
					catch(Exception ex){}
				}

			});
			ImageView setup = (ImageView) addView.findViewById(R.id.sound_setup);
			setup.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
							
					Intent intent = new Intent(SoundSetupActivity.this,SoundSelectActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("id_sound", id);
					startActivity(intent);
					
				}
			});
			soundList.addView(addView, i, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}			
	}

	@Override
	protected void onResume() {
		// Records this screen as the last activity before the base resume runs.
		MenuActivity.writeLastActivity(getBaseContext(),
				SoundSetupActivity.class);
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		// the preview ends with the screen
		if (mp != null) {
			mp.release();
			mp = null;
		}
		super.onDestroy();
	}
	public void btn_save(View v) {
		finish();
	}
}
