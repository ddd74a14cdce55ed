/*
 * Optionally asks the user for a new price through PriceDialog and reports the outcome to a
 * listener. The activity passed in must forward onActivityResult to onResult.
 */
package com.draremex.other;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.draremex.client.PriceDialog;

public class PriceAccept extends ContextWrapper {

  public interface OnPriceListener {
    /* update price*/
    void onNewPrice(double price);
    /* complete */
    void onComplete();
  }

  /*слушатель*/
  private OnPriceListener mListener;
  /*код запроса диалога*/
  private int mCode = -1;

  public PriceAccept(Activity activity,
                     boolean askPrice, OnPriceListener listener, int code) {
    super(activity.getBaseContext());
    mListener = listener;
    mCode = code;
    // When askPrice is false, onComplete runs inside the constructor, so the listener must be ready
    // first.
    if (askPrice) {
      activity.startActivityForResult(new Intent(getBaseContext(),
              PriceDialog.class), mCode);
    } else mListener.onComplete();
  }

  /**
   * Calls onNewPrice and then onComplete only on RESULT_OK with the matching code and a NEW_PRICE
   * extra. A cancelled dialog, another code or missing data calls neither method, and a code of -1
   * never matches.
   */
  public void onResult(int requestCode, int resultCode, Intent data) {

    Bundle extras = (resultCode == Activity.RESULT_OK
            && data != null) ? data.getExtras() : null;

    if (mCode != -1
            && requestCode == mCode
            && extras != null
            && extras.get("NEW_PRICE") != null) {
      mListener.onNewPrice(extras.getDouble("NEW_PRICE"));
      mListener.onComplete();
    }
  }

}
