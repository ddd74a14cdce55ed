package com.draremex.client;

import com.draremex.other.OrderContentUtil;

/**
 * Asks whether the client is in the car (request 101 from OrderActivity). Yes sends the step
 * (take_order=7, taximeter).
 */
public class ClientInActivityMyOrder extends AskActivity {

	int question() {
		return R.string.t_ask_client_in_car;
	}

	void yes() {
		new OrderContentUtil(this).setClientIn(gv, getIntent().getIntExtra("id_list", 0), getIntent().getStringExtra("id_order_select"));
	}
}
