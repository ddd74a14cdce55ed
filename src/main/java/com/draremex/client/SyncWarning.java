/*
 * Warns that the device clock needs syncing, sends the user to the system date settings, and ends
 * the app on the way out. Both the fix button and the Back key go through doExit, so leaving this
 * screen always opens the settings and ends the process.
 */
package com.draremex.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.concurrent.TimeUnit;

public class SyncWarning extends Activity {

    public static final String BUNDLE_KEY_PERIOD = "PERIOD";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_sync_warning);
        Bundle data = getIntent().getExtras();
        long alarmPeriod = 0;
        if (data != null && data.containsKey(BUNDLE_KEY_PERIOD)) {
            alarmPeriod = data.getLong(BUNDLE_KEY_PERIOD);
        }

        // The period extra is in seconds and is shown in whole minutes: 600 shows "10", and 90
        // truncates to "1". When the extra is missing or not positive, the layout's own text
        // stays.
        if (alarmPeriod > 0) {
            String warning = getString(R.string.warning_time_sync, String.valueOf(TimeUnit.SECONDS.toMinutes(alarmPeriod)));
            ((TextView) findViewById(R.id.warning)).setText(warning);
        }

        findViewById(R.id.fix_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doExit();
            }
        });
    }

    private void doExit() {
        startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
        // finishAffinity exists from API 16; on older devices only System.exit below ends the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            finishAffinity();
        }
        System.exit(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            doExit();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }
}
