/*
 * Lists every raw resource, named by the fields of R.raw, in a single-choice list, and a tap
 * previews the sound through one MediaPlayer at a time. The slot being edited is the intent's
 * id_sound, an index into gv.getSound_list(), which holds raw resource ids. Save replaces that one
 * entry, then rewrites the whole list to the file as resource entry names in list order.
 */
package com.draremex.client;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.draremex.data.Global_vars;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Выбор звука для события id_sound (индекс в gv.getSound_list()): нажатие проигрывает звук,
 * "Сохранить" записывает выбор в gv и в файл gv.getF_selected_sounds() (имя raw-ресурса в строке).
 */
public class SoundSelectActivity extends Activity {
	Global_vars gv;
	MediaPlayer mp;
	ListView list;
	/**
	 * A list position equals an index into this array, so a position maps back to a field name and
	 * from there to a raw resource id.
	 */
	Field[] sounds = R.raw.class.getFields();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sound_select_layout);
		gv = (Global_vars) getApplicationContext();

		String[] names = new String[sounds.length];
		for (int i = 0; i < sounds.length; i++)
			names[i] = sounds[i].getName();
		list = (ListView) findViewById(R.id.sound_select_list);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The previous player is released before a new one is made, so at most one preview
				// plays. create returns null when the resource cannot be played, and then nothing
				// starts.
				if (mp != null)
					mp.release();
				mp = MediaPlayer.create(SoundSelectActivity.this, getResources().getIdentifier(sounds[position].getName(), "raw", getPackageName()));
				if (mp != null)
					mp.start();
			}
		});
		showChoice();
	}

	// REORDER_TO_FRONT может вернуть этот экран с другим id_sound
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		showChoice();
	}

	private void showChoice() {
		// Checks the row whose field name matches the slot's current sound. If none matches and
		// nothing is tapped, Save finds no checked row and keeps the old choice.
		String name = getResources().getResourceEntryName(gv.getSound_list().get(getIntent().getIntExtra("id_sound", 0)));
		for (int i = 0; i < sounds.length; i++)
			if (sounds[i].getName().equals(name))
				list.setItemChecked(i, true);
	}

	public void btn_save(View view) {
		int position = list.getCheckedItemPosition();
		// With no row checked nothing is written, but the screen still closes.
		if (position != ListView.INVALID_POSITION) {
			gv.getSound_list().set(getIntent().getIntExtra("id_sound", 0),
					getResources().getIdentifier(sounds[position].getName(), "raw", getPackageName()));
			String str_output = "";
			for (int i = 0; i < gv.getSound_list().size(); i++)
				str_output = str_output + getResources().getResourceEntryName(gv.getSound_list().get(i)) + "\n";
			try {
				FileOutputStream outputStream = openFileOutput(gv.getF_selected_sounds(), MODE_PRIVATE);
				outputStream.write(str_output.getBytes());
				outputStream.close();
			} catch (IOException e) {
			}
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		if (mp != null)
			mp.release();
		super.onDestroy();
	}
}
