package com.draremex.client;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.draremex.data.Global_vars;
import com.draremex.other.ActivityDialog;
import com.draremex.other.OrderContentUtil;

/**
 * Asks whether the driver is at the pickup (request 102 from OrderActivity). Yes sends the step
 * (take_order=2, wait screen) and returns RESULT_OK; No returns RESULT_CANCELED.
 */
public class OnPositionActivity extends ActivityDialog {
	Global_vars gv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.steps_ask);
		gv = (Global_vars) getApplicationContext();
		((TextView) findViewById(R.id.steps_text)).setText(R.string.steps_ask_on_position);
	}

	public void btn_yes_Click(View v) {
		new OrderContentUtil(this).setOnPosition(gv, getIntent().getIntExtra("id_list", 0), getIntent().getStringExtra("id_order_select"));
		setResult(RESULT_OK);
		finish();
	}

	public void btn_no_Click(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
