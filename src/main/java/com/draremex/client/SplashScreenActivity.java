/*
 * Shows the app version, asks for location and storage permissions, and then either opens
 * MenuActivity after a three-second delay or closes if permission is denied. The
 * PermissionApplication helper drives the request. onCreate starts it with the listener, and
 * onRequestPermissionsResult hands the system's answer back to it so it can call that listener.
 */
package com.draremex.client;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.draremex.data.Global_vars;
import com.draremex.other.PermissionApplication;

public class SplashScreenActivity extends Activity {
	/**
	 * Delay in milliseconds between the permission grant and opening the menu.
	 */
	private static int SPLASH_TIME_OUT = 3000;
	Global_vars gv ;
	private PermissionApplication mPermission;
	private final String[] mPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);
		gv = (Global_vars) getApplicationContext();

		TextView textViewVersion = (TextView) findViewById(R.id.appVersion);
		textViewVersion.setText(String.format("v. %s", BuildConfig.VERSION_NAME));

		mPermission = new PermissionApplication(mPermissions);
		mPermission.getCheckPermission(this, getListener());

	}

	private PermissionApplication.OnPermissionListener getListener(){
		return new PermissionApplication.OnPermissionListener() {
			@Override
			public void onPermissionGranted(){
				// The delayed switch is posted on the main looper so it runs on the UI thread.
				// Finishing afterwards removes the splash from the back stack.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

					@Override
					public void run() {
						if (isFinishing()) return; // Back closed the splash during the delay
						Intent i = new Intent(SplashScreenActivity.this, MenuActivity.class);
						startActivity(i);
						finish();
					}
				}, SPLASH_TIME_OUT);
			}

			@Override
			public void onPermissionDenied(String[] permissions){
				finish();
			}
		};
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (mPermission != null) {
			mPermission.getRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
