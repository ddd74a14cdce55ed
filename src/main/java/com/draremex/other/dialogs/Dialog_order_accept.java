/*
 * Full-screen order offer for an order already assigned, built from row 0 of the shared order
 * table in Global_vars. onCreate fills the views from that row, starts a thread that replays an
 * alert sound every 10 seconds and, when the reset delay is positive, a second thread that drops
 * the offer when that delay runs out. Accepting with a number of minutes, or cancelling through
 * the confirmation dialog or the reason screen, queues a request string plus a random id in the
 * first free slot of the shared take-order lists. It then clears the assigned order, raises the
 * HTTP update flag and finishes. The active flag is shared by the UI and both threads, and
 * clearing it is what stops them.
 */
package com.draremex.other.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.draremex.client.MenuActivity;
import com.draremex.client.R;
import com.draremex.data.Global_vars;
import com.draremex.other.ActivityDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class Dialog_order_accept extends ActivityDialog {

    public static Activity activity;

    Global_vars gv;

    /**
     * Replay-sound loop; static, so the reference is reachable outside this instance, and it is
     * nulled whenever the offer is closed.
     */
    public static Thread timer;

    /**
     * One-shot thread that closes the offer after gv.getReset_order() seconds; started only when
     * that value is above zero.
     */
    public static Thread timer_hide_window;

    /**
     * Id of the yes/no confirmation built in onCreateDialog.
     */
    final int DIALOG_EXIT = 1;

    /**
     * True while the offer is open; the loops in both threads test it, and every closing path sets
     * it false.
     */
    Boolean active = true;

    /**
     * Bound to the thread that runs onCreate, so play_sound triggered by the timer thread runs
     * there rather than on the worker.
     */
    Handler handelr;
    private File soundFile;
    /**
     * Static, so at most one player is held; play_sound and onDestroy release it before dropping
     * it.
     */
    private static MediaPlayer mp;

    private static String time_on_position="1";
    /**
     * Minute values offered by the spinner; an index here is also the spinner position read by
     * button_ok_Nmin_Click.
     */
    private static String []times = {"1","2","3","4","5","6","7","8","9","10","15","20","25","30","40","50","60","90", "120"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog);
        // Together with onKeyDown swallowing Back, this keeps the offer open until one of the
        // buttons closes it.
        setFinishOnTouchOutside(false);
        gv = (Global_vars) getApplicationContext();
        // Keeps the screen lit while the offer waits for an answer.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        View arrivalTimeContainer = findViewById(R.id.arrival_time);
        arrivalTimeContainer.setVisibility(gv.getArrivalTimeVisible());

        Button buttonCancel = (Button) findViewById(R.id.button_cancel);
        buttonCancel.setVisibility(gv.isOnAcceptOrder_CancelVisible());

        // Light style only recolours the views; the dark look comes from the layout itself.
        if (gv.getStyle_light() == 1) {
            ((LinearLayout) findViewById(R.id.LL_Dialog)).setBackgroundResource(R.drawable.background_white);

            ((TextView) findViewById(R.id.order_address)).setTextColor(Color.BLACK);
            ((TextView) findViewById(R.id.order_comment)).setTextColor(Color.parseColor("#282828"));
            ((TextView) findViewById(R.id.order_area)).setTextColor(Color.parseColor("#686a6b"));
            ((TextView) findViewById(R.id.order_car_type)).setTextColor(Color.parseColor("#686a6b"));

            ((TextView) findViewById(R.id.order_distance)).setTextColor(Color.parseColor("#686a6b"));
            ((TextView) findViewById(R.id.order_summ)).setTextColor(Color.parseColor("#686a6b"));

            Button btn_time = (Button) findViewById(R.id.button_time);
            btn_time.setBackgroundResource(R.drawable.button_style_w);
            btn_time.setTextColor(Color.parseColor("#686a6b"));

            Button btn_ok_2min = (Button) findViewById(R.id.button_ok_2min);
            btn_ok_2min.setBackgroundResource(R.drawable.button_style_w);
            btn_ok_2min.setTextColor(Color.parseColor("#686a6b"));

            Button btn_ok_5min = (Button) findViewById(R.id.button_ok_5min);
            btn_ok_5min.setBackgroundResource(R.drawable.button_style_w_yes);
            btn_ok_5min.setTextColor(Color.parseColor("#686a6b"));

            Button btn_ok_10min = (Button) findViewById(R.id.button_ok_10min);
            btn_ok_10min.setBackgroundResource(R.drawable.button_style_w);
            btn_ok_10min.setTextColor(Color.parseColor("#686a6b"));

            Button btn_ok_15min = (Button) findViewById(R.id.button_ok_15min);
            btn_ok_15min.setBackgroundResource(R.drawable.button_style_w);
            btn_ok_15min.setTextColor(Color.parseColor("#686a6b"));

            buttonCancel.setBackgroundResource(R.drawable.button_style_w_no);
            buttonCancel.setTextColor(Color.parseColor("#686a6b"));
        }


        // The sound is taken from the configured sound folder; play_sound falls back to a bundled
        // sound when this file is missing.
        soundFile = new File(gv.getS_sound_path(), "ordersapply.mp3");

        Button btn = (Button) findViewById(R.id.button_time);
        btn.setText("1"+getString(R.string.btn_ok_min));
        // Text sizes scale with the user setting as a percentage, so a setting of 100 gives 14 sp
        // here, 13 sp for details and 24 sp for the address.
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((gv.getTextSize()*14)/100));

        Button btn_ok_2min = (Button) findViewById(R.id.button_ok_2min);
        // The four quick buttons show gv.getButton()[0..3]; the matching click handlers send the
        // same entries as minutes, so label and request stay in step.
        btn_ok_2min.setText(gv.getButton()[0]+getString(R.string.btn_ok_min));
        btn_ok_2min.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((gv.getTextSize()*14)/100));

        Button btn_ok_5min = (Button) findViewById(R.id.button_ok_5min);
        btn_ok_5min.setText(gv.getButton()[1]+getString(R.string.btn_ok_min));
        btn_ok_5min.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((gv.getTextSize()*14)/100));

        Button btn_ok_10min = (Button) findViewById(R.id.button_ok_10min);
        btn_ok_10min.setText(gv.getButton()[2]+getString(R.string.btn_ok_min));
        btn_ok_10min.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((gv.getTextSize()*14)/100));

        Button btn_ok_15min = (Button) findViewById(R.id.button_ok_15min);
        btn_ok_15min.setText(gv.getButton()[3]+getString(R.string.btn_ok_min));
        btn_ok_15min.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((gv.getTextSize()*14)/100));

        buttonCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((gv.getTextSize()*14)/100));
        setTitle(R.string.t_you_assing_to_order);


        // Spinner Drop down elements
        String[] lables = new String[times.length];
        for (int i =0 ; i<times.length; i++){
            // Labels pair with times by index, so "15" at index 10 becomes "15 " plus the minutes
            // suffix.
            lables[i] = times[i] + " "+ getString(R.string.btn_ok_min);
        }
        // Replaces the "1" label set above so the button text matches spinner position 0 before
        // any selection.
        btn.setText(lables[0]);
        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter;
        if (gv.getStyle_light() == 1) {
            dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner, lables);
        }else {

            dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_black, lables);
        }
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinerTime = (Spinner) findViewById(R.id.spinner_time);
        // attaching data adapter to spinner
        spinerTime.setAdapter(dataAdapter);

        spinerTime.setOnItemSelectedListener(new OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                // Show selected spinner item
                Button btn = (Button) findViewById(R.id.button_time);
                // Mirrors the chosen spinner value on the time button; the value actually sent is
                // read from the spinner again on click.
                btn.setText(times[position]+" "+ getString(R.string.btn_ok_min));
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        TextView txtData = (TextView) findViewById(R.id.order_area);
        // Row 0 must exist and hold a non-null entry 9, otherwise the area line is hidden.
        if (gv.getOrder_assigned() != null && gv.getOrder_assigned()[0].length > 9 && gv.getOrder_assigned()[0][9] != null) {
            txtData.setText(gv.getOrder_assigned()[0][9]);
        }
        else txtData.setVisibility(View.GONE);
        txtData.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((gv.getTextSize()*13)/100));

        txtData = (TextView) findViewById(R.id.order_distance);
        // Entries 10 and 11 are parsed as the client's latitude and longitude; the distance is
        // shown only when both exist and the last own position is not 0,0.
        if ((gv.getOrder_assigned() != null) && (gv.getOrder_assigned()[0] != null)
                && (gv.getOrder_assigned()[0].length > 10) && (gv.getOrder_assigned()[0][10] != null)
                && (gv.getOrder_assigned()[0].length > 11) && (gv.getOrder_assigned()[0][11] != null)
                && gv.getLatitude_last() != 0 && gv.getLongitude_last() != 0) {

            double LatClient = Double.parseDouble(gv.getOrder_assigned()[0][10]);
            double LongClient = Double.parseDouble(gv.getOrder_assigned()[0][11]);

            // A client at exactly zero latitude or longitude leaves the view visible but empty
            // instead of computing a distance.
            if (LatClient != 0 && LongClient != 0) {
                Double distance = gps2m(LatClient, LongClient , gv.getLatitude_last(), gv.getLongitude_last());
                // distance is in metres. It is rounded to hundreds of metres, then cut to whole
                // kilometres by long division, so 12345 m gives round(123.45) = 123, then 123 / 10
                // = 12 km.
                txtData.setText(String.format("%s %s", Math.round((distance / 100)) / 10, getString(R.string.t_km)));
            } else {
                txtData.setText("");
            }
        }
        else txtData.setVisibility(View.GONE);
        txtData.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((gv.getTextSize()*13)/100));

        txtData = (TextView) findViewById(R.id.order_summ);
        // Price line: entry 12 is the cost and is shown only when the display-cost setting is on;
        // entry 14 is appended after a slash as kilometres.
        if ((gv.getOrder_assigned()[0].length > 12)&&(gv.getOrder_assigned()[0][12] != null) && gv.getS_display_my_cost()) {

            // A zero cost is blanked, so with entry 14 = "8" the line becomes "-/8" plus the km
            // suffix; with cost 350 it becomes "350 unit/8" plus the suffix.
            if (!(Double.parseDouble(gv.getOrder_assigned()[0][12]) == 0)) {
                txtData.setText(gv.getOrder_assigned()[0][12]  + " " + gv.getS_unit());
            } else {
                txtData.setText("");
            }
            if ((gv.getOrder_assigned()[0].length > 14)&&(!gv.getOrder_assigned()[0][14].equals("0"))) {
                if (!txtData.getText().toString().equals("")) {
                    txtData.setText(txtData.getText().toString() + "/" + gv.getOrder_assigned()[0][14]+ getString(R.string.t_km));
                } else {
                    txtData.setText("-/" + gv.getOrder_assigned()[0][14]+ getString(R.string.t_km));
                }
            }
        } else {
            txtData.setText("");
        }

        // Entry 16 of "1" or "2" turns the price text red.
        if (gv.getOrder_assigned()[0].length > 16 && gv.getOrder_assigned()[0][16] != null&&
                (gv.getOrder_assigned()[0][16].equals("1")||gv.getOrder_assigned()[0][16].equals("2"))) {

            txtData.setTextColor(Color.RED);

        }
        txtData.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((gv.getTextSize()*13)/100));

        txtData = (TextView) findViewById(R.id.order_tarif_add);
        // Entry 15 is a comma list of extra-tariff ids; each id is looked up in column 0 of the
        // tariff-add table and its name from column 1 is joined with ", ".
        if ((gv.getOrder_assigned()[0].length > 15)&&!gv.getOrder_assigned()[0][15].equals("")&&(gv.getTarif_add_list() != null)) {
            String []arr = gv.getOrder_assigned()[0][15].split(",");
            String s = "";
            for (int i=0; i<arr.length; i++) {
                for (int j=0; j<gv.getTarif_add_list().length; j++) {
                    // Ids with no match are skipped, and an id listed twice adds its name twice;
                    // "3,7" with both found gives "(name3, name7)".
                    if (arr[i].equals(gv.getTarif_add_list()[j][0])) {
                        if (!s.isEmpty()) {
                            s = s + ", ";
                        }
                        s = s + gv.getTarif_add_list()[j][1];
                    }
                }
            }
            txtData.setText("("+s+")");
        } else {
            txtData.setVisibility(View.GONE);
        }
        txtData.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((gv.getTextSize()*14)/100));

        txtData = (TextView) findViewById(R.id.order_car_type);
        String car_type="";
        // Entry 5 is parsed as a row index into the tariff list; an index past its end is caught
        // and leaves the car type empty.
        if(gv.getTarif_list() != null && gv.getTarif_list().length > 1) {
            try {
                car_type = gv.getTarif_list()[Integer.parseInt(gv.getOrder_assigned()[0][5])][0];
            }catch (ArrayIndexOutOfBoundsException e) {

            }
        }
        txtData.setText(car_type);
        txtData.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((gv.getTextSize()*13)/100));

        txtData = (TextView) findViewById(R.id.order_type);
        // Entry 8 equal to "1" shows the t_bn label, anything else shows nothing.
        String bn = gv.getOrder_assigned()[0][8].equals("1") ? getString(R.string.t_bn) : "";
        txtData.setText(bn);
        txtData.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((gv.getTextSize()*13)/100));

        txtData = (TextView) findViewById(R.id.order_time);
        String dataorder = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdfOutputDate = new SimpleDateFormat("HH:mm");

        Date date;
        // Entry 4 is read as "yyyy-MM-dd HH:mm:ss" and shown as hour and minute only; a parse
        // failure leaves the time empty.
        if (gv.getOrder_assigned()[0][4].length() > 0) {
            try {
                date = sdf.parse(gv.getOrder_assigned()[0][4]);
                dataorder = sdfOutputDate.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        txtData.setText(dataorder);
        txtData.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((gv.getTextSize()*13)/100));

        String contents = null;

        txtData = (TextView) findViewById(R.id.order_address);
        contents = gv.getOrder_assigned()[0][1];
        // Entry 2, when not empty, is appended to the address in entry 1 after " - ".
        if (gv.getOrder_assigned()[0][2].length() > 0) {
            contents = contents + " - " + gv.getOrder_assigned()[0][2];
        }
        txtData.setText(contents);
        txtData.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((gv.getTextSize()*24)/100));


        txtData = (TextView) findViewById(R.id.order_comment);
        contents = "";
        if (gv.getOrder_assigned()[0][3] != null) {
            contents = gv.getOrder_assigned()[0][3];
        }
        // The raw entry 4 string is also added on its own line under the comment from entry 3.
        if (gv.getOrder_assigned()[0][4].length() > 0) {
            contents = contents + "\n" + gv.getOrder_assigned()[0][4];
        }

        if (!contents.equals("")) {
            txtData.setVisibility(View.VISIBLE);
            txtData.setText(contents);
        } else {
            // INVISIBLE instead of GONE keeps the comment's space in the layout.
            txtData.setVisibility(View.INVISIBLE);
        }
        txtData.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((gv.getTextSize()*20)/100));

        active = true;
        // Each empty message from the timer thread becomes one play_sound call here.
        handelr = new Handler() {
            public void handleMessage(Message msg) {
                play_sound();
            }
        };

        timer = new Thread(new Runnable() {
            public void run() {

                while(active) {
                    try {
                        // The first sound plays only after the first 10-second sleep, then once
                        // per further 10 seconds.
                        TimeUnit.SECONDS.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Checked again after the sleep so no sound is queued once the offer has been
                    // closed meanwhile.
                    if(active) {
                        handelr.sendEmptyMessage(0);
                    }
                }
            }
        });
        timer.start();

        timer_hide_window = new Thread(new Runnable() {
            public void run() {
                try {
                    TimeUnit.SECONDS.sleep(gv.getReset_order());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // If the user already answered, the timeout leaves the order and update flag
                // untouched.
                if (!active) {
                    return;
                }
                // Timeout path: the order is dropped without any take-order request being queued,
                // and the update flag is raised.
                gv.setOrder_assigned(null);
                gv.setUpdate_http(true);
                active = false;
                timer = null;
                finish();
            }
        });
        if (gv.getReset_order() > 0){
            timer_hide_window.start();
        }
    }

    /**
     * Stops and releases any previous player before creating a new one, so repeated calls from the
     * timer never overlap sounds.
     */
    protected void play_sound() {
        try {
            if (soundFile.exists()) {
                Uri uri = Uri.fromFile(soundFile);
                if ((mp != null) && (mp.isPlaying())) {
                    mp.stop();
                }
                if (mp != null) {
                    mp.release();
                    mp = null;
                }
                mp = MediaPlayer.create(this, uri);
                mp.start();
            } else {
                if ((mp != null) && (mp.isPlaying())) {
                    mp.stop();
                }
                if (mp != null) {
                    mp.release();
                    mp = null;
                }
                // Fallback plays entry 1 of the configured sound list as a resource id.
                mp = MediaPlayer.create(this, gv.getSound_list().get(1).intValue());
                mp.start();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Great-circle distance in metres by the spherical law of cosines. Dividing by 57.2957795 turns
     * degrees into radians, and 6366000 is the earth radius in metres. The first two terms
     * together make cos(lat1)·cos(lat2)·cos(lon1−lon2).
     */
    private double gps2m(double latitud_start, double longitud_start, double latitud_end, double longitud_end) {
        double latitud_1 = latitud_start / 57.2957795;
        double longitud_1 = longitud_start / 57.2957795;
        double latitud_2 = latitud_end / 57.2957795;
        double longitud_2 = longitud_end / 57.2957795;
        return 6366000f * Math.acos((Math.cos(latitud_1) * Math.cos(longitud_1) * Math.cos(latitud_2) * Math.cos(longitud_2)) +
                (Math.cos(latitud_1) * Math.sin(longitud_1) * Math.cos(latitud_2) * Math.sin(longitud_2)) +
                (Math.sin(latitud_1) * Math.sin(latitud_2)));
}

    @Override
    public void onResume() {
        // Records this screen as the last activity each time it comes to the front.
        MenuActivity.writeLastActivity(getBaseContext(), Dialog_order_accept.class);
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            // Back is consumed and ignored, so the offer can only be closed by its buttons or the
            // timeout.
            case KeyEvent.KEYCODE_BACK:
            // код обработки нажатия на кнопку Назад
                return true;

            default:
                break;
        }
        return super.onKeyDown(keyCode, event);

    }
    /**
     * Common accept path for all time buttons; time is a minute count as text and must parse as an
     * integer.
     */
    private void click_action(String time){
        try {
            // Stops both threads' work and schedules the finish first; the remaining steps still
            // run in this call, since finish does not interrupt it.
            active = false;
            timer = null;
            timer_hide_window = null;
            finish();

            int i = 0;
            // Finds the first null slot in the take-order list; if every slot is filled the loop
            // stops on the last index, which is then overwritten.
            for (i = 0; gv.getURL_take_order_list()[i] != null && i < gv.getURL_take_order_list().length - 1; i++) {
            }

            // Request for accept (take_order=1) with the chosen minutes and the order id from
            // entry 0.
            gv.getURL_take_order_list()[i] = "&take_order=1&minutes=" + time + "&id_order=" +gv.getOrder_assigned()[0][0];
            Random random  = new Random();
            // Id for the queued request, drawn from 0 to 998, stored at the same index as the
            // request.
            gv.getURL_take_order_id_list()[i] = String.valueOf(random.nextInt(999));

            gv.setOrder_assigned(null);
            gv.setUpdate_http(true);
            gv.setNew_order(true);

            Log.e("TEST", "Dialog_order_accept - selected time: " + time);
            // Arrival deadline in epoch milliseconds: "5" gives now plus 5 × 60 × 1000 = 300000
            // ms.
            gv.setTime_go_to_client(System.currentTimeMillis() + Integer.valueOf(time) * 60 * 1000);
        }catch (NullPointerException e){

        }
    }
    /**
     * Sends the spinner's current value, so the "N minutes" button follows the spinner and not its
     * own label.
     */
    public void button_ok_Nmin_Click(View v) {

        Spinner s = (Spinner) findViewById(R.id.spinner_time);
        int t = s.getSelectedItemPosition();
        click_action(times[t]);
    }
    public void button_ok_2min_Click(View v) {

        click_action(gv.getButton()[0]);
    }

    public void button_ok_5min_Click(View v) {

        click_action(gv.getButton()[1]);
    }

    public void button_ok_10min_Click(View v) {
        click_action(gv.getButton()[2]);
    }

    public void button_ok_15min_Click(View v) {

        click_action(gv.getButton()[3]);
    }

    /**
     * Cancel opens the reason screen with the accept flag; its answer arrives in onActivityResult.
     */
    public void button_cancel_Click(View v) {

        Intent cIntent = new Intent(this, Dialog_order_cancel_reason.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        cIntent.putExtra(Dialog_order_cancel_reason.ACTIVITY_FLAG, Dialog_order_cancel_reason.ACTIVITY_ACCEPT_FLAG);
        startActivityForResult(cIntent, Dialog_order_cancel_reason.REQUEST_CODE_OK);
    }

    /**
     * Yes/no handler for the DIALOG_EXIT confirmation; only the positive button acts, the negative
     * one just closes the dialog.
     */
    DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case Dialog.BUTTON_POSITIVE:

                    int i;
                    // Same free-slot search as click_action: first null slot, otherwise the last
                    // index.
                    for (i=0; gv.getURL_take_order_list()[i] != null && i < gv.getURL_take_order_list().length - 1; i++) {}

                    // Cancel request (take_order=5) without a reason, unlike the reason-screen
                    // path, and the list is not written to file here.
                    gv.getURL_take_order_list()[i] = "&take_order=5&id_order=" + gv.getOrder_assigned()[0][0];
                    Random random  = new Random();
                    gv.getURL_take_order_id_list()[i] = String.valueOf(random.nextInt(999));

                    gv.setOrder_assigned(null);
                    gv.setUpdate_http(true);
                    active = false;
                    timer = null;
                    timer_hide_window = null;

                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds the confirmation for DIALOG_EXIT, wiring both buttons to myClickListener; other ids
     * go to the default handling.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_EXIT) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(R.string.t_ask_cancel_order);
            adb.setIcon(android.R.drawable.ic_dialog_info);
            adb.setPositiveButton(R.string.btn_yes, myClickListener);
            adb.setNegativeButton(R.string.btn_no, myClickListener);
            return adb.create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing active makes the sound loop end after its current sleep and makes a pending
        // timeout return without touching the order.
        active = false;
        if (mp != null) {
            mp.release();
            mp = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK answer from the reason screen closes the offer; any other result leaves
        // it open.
        if (resultCode == RESULT_OK) {
            Bundle b;
            if (data != null) b = data.getExtras();
            else b = new Bundle();
            if (requestCode == Dialog_order_cancel_reason.REQUEST_CODE_OK) {
                // Skipped when the order was already dropped, for example by the timeout, but the
                // offer still finishes below.
                if (gv.getOrder_assigned() != null) {
                    String comment = null;
                    if (b != null && b.containsKey(Dialog_order_cancel_reason.BUNDLE_RESULT))
                        comment = b.getString(Dialog_order_cancel_reason.BUNDLE_RESULT);
                    if (comment == null || comment.isEmpty()) comment = "";
                    int i = 0;
                    for (i = 0; gv.getURL_take_order_list()[i] != null && i < gv.getURL_take_order_list().length - 1; i++) {}
                    // The reason text is appended straight after the order id, with no separator
                    // added here.
                    gv.getURL_take_order_list()[i] = "&take_order=5&id_order=" + gv.getOrder_assigned()[0][0]+comment;
                    Random random  = new Random();
                    gv.getURL_take_order_id_list()[i] = String.valueOf(random.nextInt(999));
                    gv.setOrder_assigned(null);
                    gv.setUpdate_http(true);
                    // Persists the whole take-order queue right after adding the cancel request.
                    writeOrderListToFile(gv.getF_take_order());
                }
            }
            finish();
        }
    }

    /**
     * Rewrites one queue file from memory, picked by comparing the name with the take-order and
     * left-order file names; any other name writes nothing.
     */
    public void writeOrderListToFile(String file) {
        FileOutputStream outputStream = null;
        String order_list = "";
        try {
            if (file.equals(gv.getF_take_order())) {
                // MODE_PRIVATE replaces the previous file content, so the file always holds the
                // full current queue.
                outputStream = openFileOutput(gv.getF_take_order(), Context.MODE_PRIVATE);
                // Stops at the first null slot; each entry is "request|id|" and entries are joined
                // by CR LF, so two entries give "a|12|\r\nb|7|".
                for (int i = 0; i < gv.getURL_take_order_list().length && gv.getURL_take_order_list()[i] != null; i++) {
                    // The first entry is written without a leading line break, later ones get CR
                    // LF in front.
                    if (order_list == "")
                        order_list = gv.getURL_take_order_list()[i] + "|" + gv.getURL_take_order_id_list()[i] + "|";
                    else
                        order_list = order_list + '\r' + '\n' + gv.getURL_take_order_list()[i] + "|" + gv.getURL_take_order_id_list()[i] + "|";
                }
                outputStream.write(order_list.getBytes());
                outputStream.close();
            }else if(file.equals(gv.getF_left_order())){
                // Same format for the left-order queue and its id list.
                outputStream = openFileOutput(gv.getF_left_order(), Context.MODE_PRIVATE);
                for (int i = 0; i < gv.getURL_left_order().length && gv.getURL_left_order()[i] != null; i++) {
                    if (order_list == "")
                        order_list = gv.getURL_left_order()[i] + "|" + gv.getURL_left_order_id()[i] + "|";
                    else
                        order_list = order_list + '\r' + '\n' + gv.getURL_left_order()[i] + "|" + gv.getURL_left_order_id()[i] + "|";
                }
                outputStream.write(order_list.getBytes());
                outputStream.close();
            }
        } catch (FileNotFoundException e2) {
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
