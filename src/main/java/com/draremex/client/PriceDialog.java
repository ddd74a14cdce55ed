/*
 * Single-field price entry that gives its caller a result only for text it can parse as a number.
 */
package com.draremex.client;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.draremex.other.ActivityDialog;

/**
 * Asks the driver for the final price. OK returns it as the double "NEW_PRICE"; Back returns no
 * result, so the trip stays open.
 */
public class PriceDialog extends ActivityDialog {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_price);

		((TextView) findViewById(R.id.price_title)).setText(R.string.meter_price_title);
		final EditText price = (EditText) findViewById(R.id.price);

		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				double value;
				try {
					// The comma becomes a dot, so "12,50" parses as 12.5. Empty or non-numeric
					// text shows a toast and returns early, leaving the dialog open with no result
					// set.
					value = Double.parseDouble(price.getText().toString().replace(',', '.'));
				} catch (NumberFormatException e) {
					Toast.makeText(v.getContext(), R.string.t_wrong_number, Toast.LENGTH_SHORT).show();
					return;
				}
				setResult(RESULT_OK, new Intent().putExtra("NEW_PRICE", value));
				finish();
			}
		});
	}
}
