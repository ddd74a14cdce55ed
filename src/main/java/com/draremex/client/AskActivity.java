package com.draremex.client;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.draremex.data.Global_vars;
import com.draremex.other.ActivityDialog;

/**
 * A question with Yes and No (layout steps_ask): Yes takes the step and returns RESULT_OK,
 * No returns RESULT_CANCELED.
 */
public abstract class AskActivity extends ActivityDialog {
	Global_vars gv;

	abstract int question();

	abstract void yes();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.steps_ask);
		gv = (Global_vars) getApplicationContext();
		((TextView) findViewById(R.id.steps_text)).setText(question());
	}

	public void btn_yes_Click(View v) {
		yes();
		setResult(RESULT_OK);
		finish();
	}

	public void btn_no_Click(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
