/*
 * A payment window whose content comes entirely from intent extras. show redraws it when the
 * activity is created and again when a new intent reaches the running instance. The buttons only
 * hand the choice to gv. A self-reposting check of gv.isNeedPayment, run once a second, closes the
 * window, and mWait, set for each intent, decides whether touching outside or pressing Back may
 * close it earlier.
 */
package com.draremex.client;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.draremex.data.Global_vars;
import com.draremex.other.ActivityDialog;

/**
 * Shows the order's sum, currency and payment link for the passenger. Cash and the SMS link go to
 * the server with the next poll. It closes itself once the order is paid; with
 * ORDER_WAIT_CASH_PAYMENT it cannot be closed before that.
 */
public class PaymentDialog extends ActivityDialog {

	private Global_vars gv;
	/**
	 * Set from the latest intent's ORDER_WAIT_CASH_PAYMENT and read by onBackPressed and the
	 * outside-touch setting, so a new intent can lock or unlock closing.
	 */
	private boolean mWait;
	private Handler mHandler = new Handler();

	/**
	 * The first run is posted from onCreate one second after start, and each run posts the next
	 * one until payment is no longer needed. onDestroy removes it so it does not run against a
	 * finished activity.
	 */
	private Runnable mCheckPaid = new Runnable() {
		@Override
		public void run() {
			if (!gv.isNeedPayment()) finish();
			else mHandler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_payment);
		gv = (Global_vars) getApplicationContext();

		final EditText phone = (EditText) findViewById(R.id.pay_phone);

		findViewById(R.id.btn_pay_cash).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gv.setPaymentQueryParameter(Global_vars.Payment.CASH);
				Toast.makeText(v.getContext(), R.string.meter_pay_sent, Toast.LENGTH_SHORT).show();
			}
		});
		findViewById(R.id.btn_pay_sms).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The phone text is trimmed but not checked here, so an empty field is passed on
				// as an empty string.
				gv.setPaymentQueryParameter(Global_vars.Payment.SMSLINK, phone.getText().toString().trim());
				Toast.makeText(v.getContext(), R.string.meter_pay_sent, Toast.LENGTH_SHORT).show();
			}
		});

		show(getIntent());
		mHandler.postDelayed(mCheckPaid, 1000);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent in step with the extras that show is about to display.
		setIntent(intent);
		show(intent);
	}

	private void show(Intent intent) {
		mWait = intent.getBooleanExtra("ORDER_WAIT_CASH_PAYMENT", false);
		setFinishOnTouchOutside(!mWait);
		((TextView) findViewById(R.id.pay_sum)).setText(intent.getStringExtra("ORDER_SUM") + " " + intent.getStringExtra("ORDER_CURRENCY"));
		((TextView) findViewById(R.id.pay_url)).setText(intent.getStringExtra("ORDER_URL"));
		// Cash is hidden when gv reports card-only payment. The phone field and the SMS button
		// share one visibility value, so they appear or hide together.
		findViewById(R.id.btn_pay_cash).setVisibility(gv.isOnlyVisa() ? View.GONE : View.VISIBLE);
		int sms = intent.getBooleanExtra("SMS_BUTTON_IS_AVAILABLE", false) ? View.VISIBLE : View.GONE;
		findViewById(R.id.pay_phone).setVisibility(sms);
		findViewById(R.id.btn_pay_sms).setVisibility(sms);
	}

	@Override
	public void onBackPressed() {
		if (!mWait) super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(mCheckPaid);
		super.onDestroy();
	}
}
