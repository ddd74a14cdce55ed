package com.draremex.client;

import com.draremex.other.OrderContentUtil;

/**
 * Asks whether the client is in the car (request 103 from the wait screen). Yes sends the step
 * (take_order=3, taximeter).
 */
public class ClientInActivity extends AskActivity {

	int question() {
		return R.string.t_ask_client_in_car;
	}

	void yes() {
		new OrderContentUtil(this).setClientInAfterWait(gv);
	}
}
