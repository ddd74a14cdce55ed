/*
 * Asks the driver for a reason to cancel an order and returns it to the calling screen as a URL
 * query fragment. The caller's extras pick accept or wait mode, which filters the shared
 * cancel-reason list shown in a spinner, and may pass an order id. Picking a spinner entry copies
 * its text into the edit field, and every edit updates `mReason`, which `onSaveInstanceState`
 * saves. Yes builds "&id_order=…&reason=…" from the non-empty parts and finishes with `RESULT_OK`,
 * unless a reason is required and missing; No finishes with no result.
 */
package com.draremex.other.dialogs;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.draremex.client.MenuActivity;
import com.draremex.client.R;
import com.draremex.data.Global_vars;
import com.draremex.other.ActivityDialog;
import com.draremex.other.CancelReasons;

import java.util.ArrayList;
import java.util.List;

public class Dialog_order_cancel_reason extends ActivityDialog {

    Global_vars gv;

    /**
     * Extras key for the query fragment returned to the caller.
     */
    public static final String BUNDLE_RESULT = "REASON_VALUE";
    /**
     * Request code callers pass to `startActivityForResult` and match in `onActivityResult`.
     */
    public static final int REQUEST_CODE_OK = 444;

    public final static String ACTIVITY_FLAG = "CURRENT_ACTIVITY_FLAG";
    public final static String ORDER_FLAG = "CURRENT_ORDER_FLAG";

    /**
     * Values for the `ACTIVITY_FLAG` extra; any other value, or no extra at all, leaves both mode
     * flags false.
     */
    public final static int ACTIVITY_ACCEPT_FLAG = 98;
    public final static int ACTIVITY_WAIT_FLAG = 99;
    
    /**
     * Mirrors the edit field through the text watcher, so it always holds the text that Yes will
     * send.
     */
    private String mReason = "";
    private String mOrderId = "";
    private boolean flag_accept = false;
    private boolean flag_wait = false;

    @SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_cancel);

        // On recreation, the saved state is used and the launching intent's extras are ignored.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("REASON")) {
                mReason = savedInstanceState.getString("REASON");
            }
            if (savedInstanceState.containsKey("FLAG_ACCEPT")) {
                flag_accept = savedInstanceState.getBoolean("FLAG_ACCEPT");
            }
            if (savedInstanceState.containsKey("FLAG_WAIT")) {
                flag_wait = savedInstanceState.getBoolean("FLAG_WAIT");
            }
            if (savedInstanceState.containsKey("ORDER_ID")) {
                mOrderId = savedInstanceState.getString("ORDER_ID");
            }
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey(ACTIVITY_FLAG)) 
                {
                	// Both flags come from one int, so at most one of them is true.
                	flag_accept = extras.getInt(ACTIVITY_FLAG) == ACTIVITY_ACCEPT_FLAG;
                	flag_wait = extras.getInt(ACTIVITY_FLAG) == ACTIVITY_WAIT_FLAG;
                }
                if (extras.containsKey(ORDER_FLAG)) {
                    mOrderId =  extras.getString(ORDER_FLAG,"");
                }
            }
        }

        gv = (Global_vars) getApplicationContext();

        // apply visibility
        findViewById(R.id.reasons).setVisibility(gv
                .getCancelReasons().isCancelReasonsVisible());

        final Spinner spinner = (Spinner) findViewById(R.id.list_reasons);
        final EditText editReason = (EditText) findViewById(R.id.reason);
        
        // The watcher is added further down, so this restored text does not pass through it;
        // `mReason` already holds the same value.
        if(mReason != null && !mReason.isEmpty())
        	editReason.setText(mReason);

        // Item 0 is always the hint. Each reason is added once at most, because only one mode flag
        // can be true.
        List<String> items = new ArrayList<String>();
        items.add(getString(R.string.reason_hint));
        for (CancelReasons.Reason reason : gv.getCancelReasons()
                .getReasons()) 
        {
        	if(flag_accept && reason.isOnAccept())
        		items.add(reason.getReason());
        	if(flag_wait && reason.isOnWait())
        		items.add(reason.getReason());
        }
        // With no reason matching the mode, only the hint remains and the spinner is hidden.
        spinner.setVisibility(items.size() == 1 ? View.GONE : View.VISIBLE);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, items) {
            @Override
            public boolean isEnabled(int position) {
                // Makes the hint row unselectable in the drop-down.
                return position != 0;
            }

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                int col = Color.BLACK;
                if (position == 0) {
                    // Set the hint text color gray
                    col = Color.GRAY;
                }
                tv.setTextColor(col);
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_checked);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner reports position 0 when it first shows, so the hint is skipped here
                // and never overwrites a restored reason.
                if (position > 0)
                    editReason.setText(adapter.getItem(position));

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        editReason.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Typed text and text copied from the spinner both reach `mReason` through this
                // listener.
                mReason = s.toString();

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        TextView text_cancel = (TextView) findViewById(R.id.text_cancel);
        text_cancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                gv.getTextSize() * 20 / 100);

        Button btn_yes = (Button) findViewById(R.id.btn_yes);
        btn_yes.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                gv.getTextSize() * 14 / 100);

        Button btn_no = (Button) findViewById(R.id.btn_no);
        btn_no.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                gv.getTextSize() * 14 / 100);


        btn_yes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                boolean isReasonEmpty = mReason == null || mReason.isEmpty();
                // Validation applies only when cancel reasons are available; otherwise an empty
                // reason is accepted.
                if (gv.getCancelReasons().isCancelReasonsAvailable() && isReasonEmpty) {
                    Toast.makeText(view.getContext(), R.string.reason_alert,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Empty parts are left out. For example, id "57" and reason "no car" give
                // "&id_order=57&reason=no%20car", because `Uri.encode` escapes the space.
                String orderId = mOrderId == null || mOrderId.isEmpty() ? ""
                        : String.format("&id_order=%s", mOrderId);
                String reason = mReason == null || mReason.isEmpty() ? ""
                        : String.format("&reason=%s",
                        Uri.encode(mReason));
                String result = orderId + reason;
                Intent data = new Intent().putExtra(BUNDLE_RESULT, result);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        btn_no.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Finishing without `setResult` hands `RESULT_CANCELED` to the caller.
                finish();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read back in `onCreate`.
        outState.putString("REASON", mReason);
        outState.putBoolean("FLAG_ACCEPT", flag_accept);
        outState.putBoolean("FLAG_WAIT", flag_wait);
        outState.putString("ORDER_ID", mOrderId);
    }

    @Override
    public void onResume() {
        // Records this class as the last activity shown before continuing with the normal resume.
        MenuActivity.writeLastActivity(getBaseContext(),
                Dialog_order_cancel_reason.class);
        super.onResume();
    }
}
