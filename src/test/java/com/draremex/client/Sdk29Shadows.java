package com.draremex.client;

import android.content.Context;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** The app targets SDK 29; Robolectric gives every target the behaviour of later ones here. */
public class Sdk29Shadows {

	/** Android still takes GpsStatus listeners from apps that target SDK 30 or lower. */
	@Implements(LocationManager.class)
	public static class Location extends ShadowLocationManager {

		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			return true;
		}

		@Implementation
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		}
	}

	/** Up to target 29 a text toast has a view: a layout holding the message. */
	@Implements(Toast.class)
	public static class Toasts extends ShadowToast {

		@Implementation
		protected static Toast makeText(Context context, CharSequence text, int duration) {
			Toast toast = ShadowToast.makeText(context, text, duration);
			LinearLayout layout = new LinearLayout(context);
			TextView message = new TextView(context);
			message.setText(text);
			layout.addView(message);
			toast.setView(layout);
			return toast;
		}

		@Implementation
		protected static Toast makeText(Context context, int resId, int duration) {
			return makeText(context, context.getResources().getText(resId), duration);
		}
	}
}
