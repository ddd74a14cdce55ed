/*
 * Opens a full-brightness web page from a Uri passed in the intent extras and lets the page close
 * the screen through a JavaScript bridge. On first launch it loads that Uri, or shows a parameters
 * alert and finishes when none is given. On recreation it restores the WebView's own saved state
 * instead. The bridge is registered as "MobileDevice" on both the fresh and the restored path.
 */
package com.draremex.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.draremex.viewcustom.CustomWebView;

public class WebViewActivity extends Activity {

	public static final String BUNDLE_PARAMS = "_PREPARED_URI_PARAMS";
	private CustomWebView mWebView;

	@Override
	@SuppressLint("AddJavascriptInterface")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_activity);
		// 255 is the top of the range, so the window brightness override becomes 1.0.
		setActivityBrightness(getWindow(), 255);

		Uri uri = null;
		Bundle data = getIntent().getExtras();
		if(data != null && data.containsKey(BUNDLE_PARAMS)) {
			uri = data.getParcelable(BUNDLE_PARAMS);
		}

		mWebView = (CustomWebView) findViewById(R.id.webview);

		// On recreation the WebView restores its saved state instead of reloading the URI, and the
		// page gets MobileDevice again.
		if (savedInstanceState != null) {
			mWebView.restoreState(savedInstanceState);
			mWebView.addJavascriptInterface(new WebAppInterface(this), "MobileDevice");
		} else if(uri == null || uri.toString() == null) {
			Toast.makeText(getApplicationContext(), R.string.parameters_alert, Toast.LENGTH_LONG).show();
			finish();
		} else {
			mWebView.loadUrl(uri.toString());
			mWebView.addJavascriptInterface(new WebAppInterface(this), "MobileDevice");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the WebView's page and history state in the bundle that onCreate restores.
		mWebView.saveState(outState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public class WebAppInterface {
		Activity mActivity;
		WebAppInterface(Activity a) {
			mActivity = a;
		}

		@JavascriptInterface
		public void backToWork() {
			if (mActivity != null)
				mActivity.finish();
		}
	}

	private void setActivityBrightness(Window window, int brightness) {

		// Values outside 0..255 are clamped and then scaled into the 0..1 range that
		// screenBrightness takes; 128 gives about 0.50.
		if (brightness < 0) {
			brightness = 0;
		} else if (brightness > 255) {
			brightness = 255;
		}

		// Set window brightness
		WindowManager.LayoutParams layout = window.getAttributes();
		layout.screenBrightness = brightness / 255.0f;
		window.setAttributes(layout);
	}
}
