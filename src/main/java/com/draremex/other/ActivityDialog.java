/*
 * Base for activities shown as dialogs: setting the content also keeps the screen on and sizes the
 * window to a percentage of the display width, taken from the minWidthMajor integer resource, with
 * wrap-content height.
 */
package com.draremex.other;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.draremex.client.R;

public abstract class ActivityDialog extends Activity {

    @Override
    public void setContentView(int layoutResID) {

        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.setContentView(layoutResID);
        window.setLayout(windowMinWidthMajor(getResources().getInteger(R.integer.minWidthMajor)), ViewGroup.LayoutParams.WRAP_CONTENT);

    }


    private int windowMinWidthMajor(int settingWindowMinWidth) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        // Uses integer math, so a 1080-pixel display and a setting of 80 give 864.
        return width * settingWindowMinWidth / 100;
    }
}
