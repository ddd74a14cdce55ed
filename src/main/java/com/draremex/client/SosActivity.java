package com.draremex.client;

/**
 * The SOS action of the service's notification: asks first, and on yes queues set_sos=1 as the
 * menu's SOS dialog does (cleared by the set_sos reply).
 */
public class SosActivity extends AskActivity {

	int question() {
		return R.string.t_ask_sos;
	}

	void yes() {
		gv.setURL_sos("&set_sos=1");
	}
}
