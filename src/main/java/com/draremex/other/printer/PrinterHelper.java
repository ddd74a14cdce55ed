package com.draremex.other.printer;

import android.content.Context;

import com.draremex.client.R;
import com.draremex.other.Calc;

import java.io.OutputStream;
import java.net.Socket;

/**
 * Prints a plain-text trip receipt on a network receipt printer. The output is the server's
 * printer tag, "host:port" (port 9100 when absent); an empty output prints nothing.
 */
public class PrinterHelper {

    private Context mContext;

    public PrinterHelper(Context context) {
        mContext = context;
    }

    /**
     * @param distance metres
     * @param waitTime seconds
     */
    public void getPrintOrder(final String output, String orderNumber, String orderText,
                              double distance, int waitTime, double sum, double bonus) {
        if (output == null || output.isEmpty()) return;

        final String text = (orderNumber != null ? mContext.getString(R.string.meter_receipt_order) + ": " + orderNumber + "\n" : "")
                + orderText + "\n"
                + mContext.getString(R.string.t_distance) + ": " + Calc.Round(distance / 1000, 2) + " " + mContext.getString(R.string.t_km) + "\n"
                + mContext.getString(R.string.meter_receipt_waiting) + ": " + String.format("%d:%02d", waitTime / 60, waitTime % 60) + "\n"
                + mContext.getString(R.string.t_order_price) + " " + sum + "\n"
                + mContext.getString(R.string.meter_receipt_bonus) + ": " + bonus + "\n\n\n";

        // The network is not allowed on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String[] address = output.split(":");
                    Socket socket = new Socket(address[0], address.length > 1 ? Integer.parseInt(address[1]) : 9100);
                    OutputStream out = socket.getOutputStream();
                    out.write(text.getBytes("UTF-8"));
                    out.flush();
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
