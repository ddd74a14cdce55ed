package com.draremex.client;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.draremex.data.Global_vars;
import com.draremex.other.ActivityDialog;

/**
 * The SOS action of the service's notification: asks first, and on yes queues set_sos=1 as the
 * menu's SOS dialog does (cleared by the set_sos reply).
 */
public class SosActivity extends ActivityDialog {
	Global_vars gv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.steps_ask);
		gv = (Global_vars) getApplicationContext();
		((TextView) findViewById(R.id.steps_text)).setText(R.string.t_ask_sos);
	}

	public void btn_yes_Click(View v) {
		gv.setURL_sos("&set_sos=1");
		finish();
	}

	public void btn_no_Click(View v) {
		finish();
	}
}
