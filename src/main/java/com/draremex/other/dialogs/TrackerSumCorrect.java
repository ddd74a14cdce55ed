/*
 * Shows a price field prefilled with the stored corrected sum and, on OK, parses the entry into
 * gv's summ_correct and closes; an entry that fails to parse keeps the dialog open.
 */
package com.draremex.other.dialogs;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.draremex.client.R;
import com.draremex.data.Global_vars;
import com.draremex.other.ActivityDialog;

/**
 * Lets the driver type a corrected sum. It is stored as summ_correct, which the taximeter keeps
 * as the fare's floor.
 */
public class TrackerSumCorrect extends ActivityDialog {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which fixes the window's features; calling it later
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_price);

        final Global_vars gv = (Global_vars) getApplicationContext();
        ((TextView) findViewById(R.id.price_title)).setText(R.string.meter_sum_correct_title);
        final EditText sum = (EditText) findViewById(R.id.price);
        // Only on a fresh start, since a recreated EditText restores its typed text; a stored 0
        // leaves the field empty.
        if (savedInstanceState == null && gv.getSumm_correct() > 0)
            sum.setText(String.valueOf(gv.getSumm_correct()));

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A comma is taken as the decimal point, so "12,5" stores 12.5.
                    gv.setSumm_correct(Double.parseDouble(sum.getText().toString().replace(',', '.')));
                } catch (NumberFormatException e) {
                    Toast.makeText(v.getContext(), R.string.t_wrong_number, Toast.LENGTH_SHORT).show();
                    // An empty or non-numeric entry returns here, so finish is skipped.
                    return;
                }
                finish();
            }
        });
    }
}
