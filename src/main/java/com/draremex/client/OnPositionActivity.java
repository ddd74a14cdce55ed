package com.draremex.client;

import com.draremex.other.OrderContentUtil;

/**
 * Asks whether the driver is at the pickup (request 102 from OrderActivity). Yes sends the step
 * (take_order=2, wait screen).
 */
public class OnPositionActivity extends AskActivity {

	int question() {
		return R.string.steps_ask_on_position;
	}

	void yes() {
		new OrderContentUtil(this).setOnPosition(gv, getIntent().getIntExtra("id_list", 0), getIntent().getStringExtra("id_order_select"));
	}
}
