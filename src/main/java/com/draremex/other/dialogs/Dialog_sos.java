package com.draremex.other.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.draremex.client.MapForm;
import com.draremex.client.R;
import com.draremex.data.Global_vars;
import com.draremex.other.ActivityDialog;

/**
 * SOS alarm from the dispatcher ("#sos<call sign>" message). Map follows that car on MapForm;
 * Close ends the alarm.
 */
public class Dialog_sos extends ActivityDialog {
	Global_vars gv;
	String call;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.steps_ask);
		gv = (Global_vars) getApplicationContext();
		// the text after "#sos" is the call sign of the driver in need
		call = gv.getCall_sos().substring(4).trim();
		((TextView) findViewById(R.id.steps_text)).setText(getString(R.string.steps_sos_alarm, call));
		((Button) findViewById(R.id.steps_yes)).setText(R.string.steps_map);
		((Button) findViewById(R.id.steps_no)).setText(R.string.btn_close_dialog);
	}

	public void btn_yes_Click(View v) {
		gv.setCall_position("&call_position=" + call);
		startActivity(new Intent(this, MapForm.class));
	}

	public void btn_no_Click(View v) {
		finish();
	}
}
