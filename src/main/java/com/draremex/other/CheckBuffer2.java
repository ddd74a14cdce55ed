/*
 * The constructor calls execute itself, so creating the object starts the wait, and as an
 * AsyncTask it must be created on the main thread. onStart runs before the background loop and
 * onFinal after it.
 */
package com.draremex.other;

import android.os.AsyncTask;

import com.draremex.data.Global_vars;

import java.util.concurrent.TimeUnit;

/**
 * Calls onStart, waits until the queued take_order and left_order commands are sent,
 * then calls onFinal on the main thread.
 */
public class CheckBuffer2 extends AsyncTask<Void, Void, Void> {

	public interface OnBuffersListener {
		void onStart();
		void onFinal();
	}

	private Global_vars gv;
	private OnBuffersListener mListener;

	public CheckBuffer2(Global_vars gv, OnBuffersListener listener) {
		this.gv = gv;
		mListener = listener;
		execute();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mListener.onStart();
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Checks only slot 0 of each gv queue, once a second. The task ends when both are null and
		// keeps looping while either stays set. An interrupt is logged and the loop goes on.
		while (gv.getURL_take_order_list()[0] != null || gv.getURL_left_order()[0] != null) {
			try {
				TimeUnit.SECONDS.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		mListener.onFinal();
	}
}
