/*
 * In the background, stores the parsed version rows in gv whether or not any is newer, and finds
 * the largest version number above gv.getVersionOfApp(). On the main thread, a result above 0 is
 * offered in a dialog on MenuActivity.context, and yes starts UpdateApp on the update address
 * followed by the version and ".apk".
 */
package com.draremex.http;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.draremex.client.BuildConfig;
import com.draremex.client.MenuActivity;
import com.draremex.client.R;
import com.draremex.data.Global_vars;
import com.draremex.data.Processing;
import com.draremex.http.net.OkSimple;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Reads the list of versions at BuildConfig.APPUPDATE and offers the newest one above the app's own.
 */
public class GetHTTPAppUpdates2 extends AsyncTask<Void, Void, Double> {

	private Global_vars gv;
	private String mResponse;

	@Override
	protected Double doInBackground(Void... params) {
		gv = (Global_vars) MenuActivity.context.getApplicationContext();
		new OkSimple().Query(BuildConfig.APPUPDATE, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				mResponse = response.body().string();
			}
		});

		// <versions>V1<br>V2</versions>, one version a row
		String[][] list = new Processing().parser("versions", mResponse);
		gv.setListOfUpdates(list);
		double newest = 0;
		if (list != null) {
			for (String[] row : list) {
				try {
					// Only the first cell of each row counts, and a row that is not a number is
					// skipped. With app version 1.2 and rows 1.1, 1.3 and 1.25, the result is 1.3.
					double v = Double.parseDouble(row[0].trim());
					if (v > gv.getVersionOfApp() && v > newest) newest = v;
				} catch (NumberFormatException e) {
				}
			}
		}
		return newest;
	}

	@Override
	protected void onPostExecute(final Double version) {
		super.onPostExecute(version);
		// 0 means no version above the app's own, so no dialog appears.
		if (version == 0) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.context);
		builder.setTitle(R.string.menu_update_title)
				.setMessage(MenuActivity.context.getString(R.string.menu_update_message, String.valueOf(version)));
		builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				UpdateApp updateApp = new UpdateApp();
				updateApp.setContext(MenuActivity.context);
				updateApp.setVersion(version);
				// The Double becomes its decimal text, so 1.3 appends "1.3.apk" and 2 appends
				// "2.0.apk".
				updateApp.execute(BuildConfig.APPUPDATE + version + ".apk");
			}
		});
		builder.setNegativeButton(R.string.btn_no, null);
		builder.create().show();
	}
}
