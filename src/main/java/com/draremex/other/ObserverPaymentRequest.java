package com.draremex.other;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.draremex.data.Global_vars;

import java.util.Arrays;

/**
 * Waits for the passenger's payment of an order. Once the order's close record has gone out, it
 * sets the payment-status query, which goes out with each poll, and checks the server's
 * unpaid_orders every second on the main thread: a new or changed row of the order gives
 * onChanges with it; once the server says paid, onChanges with null and then onFinal.
 */
public class ObserverPaymentRequest {

    public interface OnObservedChanges {
        void onStart(Context context);
        void onChanges(Context context, UnpaidModel model);
        void onFinal();
    }

    /**
     * An unpaid_orders row: [0] order id, [1] sum, [2] currency, [3] payment link, [4] "t" when
     * the link may be sent by SMS.
     */
    public static class UnpaidModel {
        private String[] mRow;

        UnpaidModel(String[] row) {
            mRow = row;
        }

        private String get(int i) {
            return mRow.length > i ? mRow[i] : "";
        }

        public String getValue() { return get(1); }
        public String getCurrency() { return get(2); }
        public String getUrl() { return get(3); }
        public boolean isSMSAvailable() { return get(4).equals("t"); }
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String[] mLastRow = new String[0];

    public ObserverPaymentRequest(final Context context, final Global_vars gv, final String orderId,
                                  final OnObservedChanges listener) {
        listener.onStart(context);

        mHandler.post(new Runnable() {
            private boolean mAsked;

            @Override
            public void run() {
                if (!mAsked) {
                    // Asked only once the trip's close record has reached the server, which
                    // would otherwise still answer that nothing is unpaid.
                    if (!isQueued(gv.getURL_take_order_list(), "&take_order=6&id_order=" + orderId + "&")) {
                        gv.setQueryForPaymentStatus("&get_unpaid_orders=1&id_order=" + orderId);
                        mAsked = true;
                    }
                } else if (!gv.isNeedPayment()) {
                    listener.onChanges(context, null);
                    listener.onFinal();
                    return;
                } else {
                    String[] row = gv.getUnpaidOrder(orderId);
                    if (row.length > 0 && !Arrays.equals(row, mLastRow)) {
                        mLastRow = row;
                        listener.onChanges(context, new UnpaidModel(row));
                    }
                }
                mHandler.postDelayed(this, 1000);
            }
        });
    }

    private static boolean isQueued(String[] queue, String record) {
        for (int i = 0; i < queue.length && queue[i] != null; i++)
            if (queue[i].startsWith(record)) return true;
        return false;
    }
}
