/*
 * Holds the app's shared, mutable runtime state as fields of the Android Application object, after
 * starting Crashlytics in onCreate. The state covers server addresses and login, display and
 * behaviour flags kept mostly as "t"/"f" strings, tariff tables and running trip totals, the last
 * location, server response tables stored as String[][], request URL fragments, and payment and
 * tracker state. Most members are plain getter and setter pairs with no checks or copying. A few
 * derive values: visibility getters map booleans to View constants, isTimeOutOfSync compares a
 * server time with the device clock, and getTrackerCurrentData and getPaymentQueryParameter build
 * request query fragments. The payment methods share $type, $pay, $user_phone_number and
 * $get_unpaid_status_query, so calling one of them can reset what another set earlier.
 */
package com.draremex.data;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.draremex.other.CancelReasons;
import com.draremex.other.NavigationApps;
import com.draremex.other.PayLink;

import io.fabric.sdk.android.Fabric;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Every field is instance state of this Application object, so values last only as long as the
 * process. The only exceptions are the two static fields at the end, and isFakeGpsAllowed, which
 * rereads a stored preference. No method here synchronizes, so callers on different threads see
 * these fields with no ordering guarantee.
 */
public class Global_vars extends Application
{
    /**
     * A public preferences file name for other code to use; isFakeGpsAllowed below reads a
     * separately named file, "gpspref".
     */
    public static final String SHARED_PREFS_NAME = "sharedPrefsName";

    public void onCreate()
    {
        // The superclass call runs first so the Application is fully set up before any library is
        // given this context.
        super.onCreate();
        // Crash reporting is set up here at process start so that a crash in any later component
        // is captured; the kit list holds only Crashlytics.
        Fabric.with(new Fabric.Builder(this)
                .kits(new Crashlytics())
                .debuggable(true)  // Enable crashlytics debugging
                .build());
    }

    /**
     * These strings have no setters, so each getF_ getter below always returns the literal given
     * here. Callers use them as names, for example to pick which server response is being handled,
     * and get_dist_coef is a separate numeric value.
     */
    private String
            f_setup            = "setup",
            f_tarif            = "tarif",
            f_tarif_km         = "tarif_km",
            f_tarif_time       = "tarif_time",
            f_tarif_area       = "tarif_area",
            f_area_border      = "area_border",
            f_message          = "message",
            f_take_order       = "take_order",
            f_left_order       = "left_order",
            f_dist_coef        = "dist_coef",
            f_login_setup      = "login_setup",
            f_selected_sounds  = "selected_sounds";

    public String getF_setup(){ return f_setup; }
    public String getF_message(){ return f_message; }
    public String getF_tarif(){ return f_tarif; }
    public String getF_tarif_km(){ return f_tarif_km; }
    public String getF_tarif_time(){ return f_tarif_time; }
    public String getF_tarif_area(){ return f_tarif_area; }
    public String getF_area_border(){ return f_area_border; }
    public String getF_take_order(){ return f_take_order; }
    public String getF_left_order(){ return f_left_order; }
    public String getF_dist_coef(){ return f_dist_coef; }
    public String getF_login_setup(){ return f_login_setup; }
    public String getF_selected_sounds(){ return f_selected_sounds; }


    /**
     * Starts as an empty string rather than null, so reading it before setTest is called is safe
     * for string operations.
     */
    private String     test = "";

    /**
     * In this multi-name declaration only s_ip_address_active has an initializer; the other four
     * stay null until their setters run.
     */
    private String     s_ip_address,
                       s_key,
                       s_ip_address2,
                       s_key2,
                       s_ip_address_active = "";

    public String getTest(){ return test; }
    public void setTest(String str){test=str;}
    public String getS_ip_address_active(){ return s_ip_address_active; }
    public void setS_ip_address_active(String str){ s_ip_address_active = str; }

    public String getS_ip_address(){ return s_ip_address; }
    public void setS_ip_address(String str){s_ip_address = str;}
    public String getS_key(){ return s_key; }
    public void setS_key(String str){s_key = str;}
    public String getS_ip_address2(){ return s_ip_address2; }
    public void setS_ip_address2(String str){s_ip_address2 = str;}
    public String getS_key2(){ return s_key2; }
    public void setS_key2(String str){s_key2 = str;}

    /**
     * s_login, s_pass and s_sound_path start as null. The four after them carry defaults: the unit
     * string, "f" for both cost flags, and "0" for the voice language.
     */
    private String     s_login,
                       s_pass,
                       s_sound_path,
                       s_unit = "грн.",
                       s_display_cost    = "f",
                       s_display_my_cost = "f",
                       s_voice_lang      = "0";

    public String getS_login(){ return s_login; }
    public void setS_login(String str){ s_login = str; }
    public String getS_pass(){ return s_pass; }
    public void setS_pass(String str){ s_pass = str; }
    public String getS_sound_path(){ return s_sound_path; }
    public void setS_sound_path(String str){ s_sound_path = str; }

    /**
     * Default of 100, read and set through getTextSize and setTextSize, which do no range check.
     */
    private int text_size = 100;
    public int getTextSize() { return text_size; }
    public void setTextSize(int size) { text_size = size; }

    public String getS_unit(){ return s_unit; }
    public void setS_unit(String str){ s_unit = str; }
    /**
     * Only "t" or "T" give true; any other text gives false. A null stored through
     * setS_display_cost makes this getter throw NullPointerException.
     */
    public Boolean getS_display_cost(){ return s_display_cost.equalsIgnoreCase("t"); }
    public void setS_display_cost(String str){ s_display_cost = str; }
    /**
     * Same "t"/"f" decoding as getS_display_cost, applied to s_display_my_cost.
     */
    public Boolean getS_display_my_cost(){ return s_display_my_cost.equalsIgnoreCase("t"); }
    public void setS_display_my_cost(String str){ s_display_my_cost = str; }
    public String getS_voice_lang(){ return s_voice_lang; }
    public void setS_voice_lang(String str){ s_voice_lang = str; }

    /**
     * T_car_type_def has no comment of its own and defaults to 0.
     */
    private int     style_light  = 0,  // цвет стиля (0 - серый, 1 - светлый)
                    T_car_type_def = 0;

    public int getStyle_light(){ return style_light; }
    public void setStyle_light(int i){ style_light = i; }

    /**
     * These flags hold strings, not booleans, and their getters return the raw text, so callers
     * compare against "t" or "f" themselves.
     */
    private String car_type_lock     = "t"; // блокировка смены типа автомобиля (f - false, t - true)
    private String fix_tarif_type_car = "f"; // фиксация текущего тарифа на заказ (f - false, t - true)
    private String btn_cofee          = "t";
    private String btn_reset          = "t";
    private String btn_exit_car_line  = "t";
    private String btn_cancel         = "t";
    private String btn_pause         = "t";

    public String getCar_type_lock(){ return car_type_lock; }
    public void setCar_type_lock(String str){car_type_lock = str;}
    public String getFix_tarif_type_car(){ return fix_tarif_type_car; }
    public void setFix_tarif_type_car(String str){ fix_tarif_type_car = str; }
    public String getBtn_cofee(){ return btn_cofee; }
    public void setBtn_cofee(String str){ btn_cofee = str; }
    public String getBtn_reset(){ return btn_reset; }
    public void setBtn_reset(String str){ btn_reset = str; }
    public String getBtn_exit_car_line(){ return btn_exit_car_line; }
    public void setBtn_exit_car_line(String str){ btn_exit_car_line = str; }
    public String getBtn_cancel(){ return btn_cancel; }
    public void setBtn_cancel(String str){ btn_cancel = str; }
    public String getBtn_pause(){ return btn_pause; }
    public void setBtn_pause(String str){ btn_pause = str; }


    /**
     * A boxed Double with a default of 1.0; a null passed to the setter is stored as given.
     */
    private Double s_font_size = 1.0;

    public Double getS_font_size(){ return s_font_size; }
    public void setS_font_size(Double i){ s_font_size = i; }

    /**
     * The getter returns this same array object, so a caller that changes an element changes the
     * stored default for every later reader.
     */
    private String[] button = new String[]{"2","5","10","15"};

    public String[] getButton(){ return button; }
    public void setButton(String[] s){ button = s; }


    private String     t_use_min_downtime_if_advance = "t", // минимальное время простоя и бесплатное время ожидания, если был заказ с консенсуса или брони
            t_allow_autoget_orders_in_radius = "f", // разрешить accept_auto от координат водителя
            t_show_map_in_orders = "t", // показывать мини карту в заказах
            t_hide_orders_swipe = "f", // показывать карты и заказы только непрочитанные
            show_toasts_about_new_orders = "t",  // показывать уведомления о новых заказах (Т и Ф)
            work_with_gps = "f", //принудительный выбор режима работы (с гпс/без)
            t_show_tarif_prices = "t"; // display tarif service prices
    private double autoget_radius_filter = 0.0, // авто получение заказов только в радиусе водителя
            radius_filter = 0.0; // настройка радиуса видимости заказов (если 0 - не ограничено)
    /**
     * new_order_window_delay has a default of 5000 and no stated unit in the code shown.
     */
    private int    map_type = 0, // 0 - google, 1 - maps_local, 2 - png_local
            new_order_window_delay = 5000;
    /**
     * Numeric coefficient with a neutral default of 1.0, read through get_dist_coef. It is
     * separate from getF_dist_coef, which returns only the name string "dist_coef".
     */
    private double dist_coef = 1.0;
    /**
     * Default host name used when no local map server has been set.
     */
    private String map_server_local = "localhost";

    /**
     * A radius of 0.0 means no limit, as the field comment says; the setter accepts any double,
     * negatives included.
     */
    public double getRadius_filter(){ return radius_filter; }
    public void setRadius_filter(double i){ radius_filter = i; }

    public double getAutoget_radius_filter(){ return autoget_radius_filter; }
    public void setAutoget_radius_filter(double i){ autoget_radius_filter = i; }

    public String getT_use_min_downtime_if_advance(){ return t_use_min_downtime_if_advance; }
    public void setT_use_min_downtime_if_advance(String str){ t_use_min_downtime_if_advance = str; }

    public String getT_allow_autoget_orders_in_radius(){ return t_allow_autoget_orders_in_radius; }
    public void setT_allow_autoget_orders_in_radius(String str){ t_allow_autoget_orders_in_radius = str; }

    public String getT_show_map_in_orders(){ return t_show_map_in_orders; }
    public void setT_show_map_in_orders(String str){ t_show_map_in_orders = str; }

    public String getT_hide_orders_swipe(){ return t_hide_orders_swipe; }
    public void setT_hide_orders_swipe(String str){ t_hide_orders_swipe = str; }

    public String getT_show_toasts_about_new_orders(){ return show_toasts_about_new_orders; }
    public void setT_show_toasts_about_new_orders(String str){ show_toasts_about_new_orders = str; }

    public String getWork_with_gps(){ return work_with_gps; }
    public void setWork_with_gps(String str){ work_with_gps = str; }

    public String getT_show_tarif_prices(){ return t_show_tarif_prices; }
    public void setT_show_tarif_prices(String str){ t_show_tarif_prices = str; }

    /**
     * This accessor pair breaks the get/set naming of its neighbours; callers must use
     * get_dist_coef and set_dist_coef.
     */
    public double get_dist_coef(){ return  dist_coef; }
    public void set_dist_coef(double d){ dist_coef = d; }

    /**
     * Defaults to 0; the code shown gives no other meaning to its values.
     */
    private int t_round = 0;

    public int getT_round(){ return t_round; }
    public void setT_round(int i){ t_round = i; }

    /**
     * Both defaults match what the setters below put in when they are given an empty string.
     */
    private String btn_exit    = "t",
            t_tarif_add  = "f";

    public String getBtn_exit(){ return btn_exit; }
    /**
     * An empty string is replaced by "t", so setBtn_exit("") leaves the button flag on. A null
     * argument throws NullPointerException because equals is called on it.
     */
    public void setBtn_exit(String str){ btn_exit = (str.equals("")) ? "t" : str; }

    public String getT_tarif_add(){ return t_tarif_add; }
    /**
     * Same empty-string rule as setBtn_exit, but the fallback is "f", so setT_tarif_add("") turns
     * the flag off.
     */
    public void setT_tarif_add(String str){ t_tarif_add = (str.equals("")) ? "f" : str; }

    /**
     * Kept as text, not a number, so callers must parse it before doing any arithmetic.
     */
    private String request_timer = "5";

    public String getRequest_timer(){ return request_timer; }
    public void setRequest_timer(String str){ request_timer = str; }

    private String check_tarif_on_trip = "f";

    public String getCheck_tarif_on_trip(){ return check_tarif_on_trip; }
    public void setCheck_tarif_on_trip(String str){ check_tarif_on_trip = str; }

    public int getMap_type(){ return map_type; }
    public void setMap_type(int i){ map_type = i; }

    public int getNew_order_window_delay(){ return new_order_window_delay; }
    public void setNew_order_window_delay(int i){ new_order_window_delay = i; }

    public String getMap_server_local(){ return map_server_local; }
    public void setMap_server_local(String str){ map_server_local = str; }

    /**
     * The setter swaps in the caller's list itself, so later changes the caller makes to that list
     * show through getSound_list.
     */
    private ArrayList<Integer> sound_list = new ArrayList<Integer>();

    public ArrayList<Integer> getSound_list(){ return sound_list; }
    public void setSound_list(ArrayList<Integer> list){ sound_list = list; }

    public int getT_car_type_def(){ return T_car_type_def; }
    public void setT_car_type_def(int i){ T_car_type_def = i; }

    private String d_take_order_confirm = "t";

    public String getD_take_order_confirm(){ return d_take_order_confirm; }
    public void setD_take_order_confirm(String str){ d_take_order_confirm = str; }

    /**
     * Null until setMapslocalTiles is called; no default path is set.
     */
    private String mapslocalTiles;

    public String getMapslocalTiles(){ return mapslocalTiles; }
    public void setMapslocalTiles(String str){ mapslocalTiles = str; }

    private int reset_order = 0; //reset time on start order

    public int getReset_order(){ return reset_order; }
    public void setReset_order(int i){ reset_order = i; }

    private int assign_order_dialog_type = 0; // 0 - старый диалог, 1 - новый диалог

    public int getAssign_order_dialog_type(){ return assign_order_dialog_type; }
    public void setAssign_order_dialog_type(int b){ assign_order_dialog_type = b; }

    private String auto_calc_time_arriving = "f";

    public String getAuto_calc_time_arriving(){ return auto_calc_time_arriving; }
    public void setAuto_calc_time_arriving(String str){ auto_calc_time_arriving = str; }


    /**
     * t_waiting_round defaults to 0 like t_distance_round; together with round_type 0 this means
     * no rounding by default.
     */
    private double  t_distance_round = 0, // округления в кратно указанной величине
                    t_waiting_round = 0;

    private int     round_type = 0; // 0 - не включено, 1 - округление вверх, 2 - округление вниз к указанной величине

    public double getT_distance_round(){ return t_distance_round; }
    public void setT_distance_round(double d){ t_distance_round = d; }

    public double getT_waiting_round(){ return t_waiting_round; }
    public void setT_waiting_round(double d){ t_waiting_round = d; }

    public int getRound_type(){ return round_type; }
    public void setRound_type(int i){ round_type = i; }

    /**
     * Holds milliseconds even though the setter takes seconds.
     */
    private long $milliseconds_wait = 0; // milliseconds
    public long getMillisToShowNoClient(){ return $milliseconds_wait; }
    /**
     * The seconds value is multiplied by 1000 in int arithmetic before it is widened to long. For
     * example, 90 gives 90000 ms, but inputs above 2147483 wrap to a wrong value.
     */
    public void setSecondsToShowNoClient(int i){ $milliseconds_wait = i*1000; }

    private boolean $show_taximeter = true;
    /**
     * This getter and getTaximeterStatusVisible read the same flag with opposite results, so
     * exactly one of the two views is VISIBLE: true shows the price and hides the status.
     */
    public int getTaximeterPriceVisible(){  return $show_taximeter ? View.VISIBLE : View.GONE; }
    public int getTaximeterStatusVisible(){ return $show_taximeter ? View.GONE : View.VISIBLE; }
    public void setTaximeterPriceVisible(boolean b){ $show_taximeter = b; }

    /**
     * Defaults to true, so driver calls show on the map until setDriverCallsOnMapVisible(false) is
     * called.
     */
    private boolean $show_driver_call = true;
    public boolean isDriverCallsVisibleOnMap(){ return $show_driver_call; }
    public void setDriverCallsOnMapVisible(boolean b){ $show_driver_call = b; }

    /**
     * Written both by setFakeGpsIsAllowed and, on every call, by isFakeGpsAllowed from
     * preferences.
     */
    private boolean $fake_gps_restriction = false;

    /**
     * The result is the negation of the stored preference. A stored true gives false, and a stored
     * false gives true.
     */
    public boolean isFakeGpsAllowed(Context context) {
        // MODE_PRIVATE keeps the "gpspref" file readable only by this app.
        SharedPreferences prefs = context.getSharedPreferences("gpspref", Context.MODE_PRIVATE);
        // When the key is missing the default is true, so on a fresh install this method returns
        // false.
        $fake_gps_restriction = prefs.getBoolean("FakeGpsIsAllowed", true);
        return !$fake_gps_restriction;
    }

    /**
     * Only the in-memory field is set here; the next isFakeGpsAllowed call overwrites it from
     * preferences, so this value does not last beyond that call. The log line is written at error
     * level under the tag "TEST".
     */
    public void setFakeGpsIsAllowed(boolean b) {
        Log.e("TEST", "fake gps is allowed: " + b);
        $fake_gps_restriction = b;
    }

    /**
     * Defaults: next sector not required, its dialog can be cancelled, confirmation is required,
     * and arrival time is not required.
     */
    private boolean $next_sector_required = false;
    private boolean $next_sector_cancelable = true;
    private boolean $confirmation_required = true;
    private boolean $arrival_time_required = false;

    /**
     * Defaults to false; only the getter and setter below touch it in this class.
     */
    private boolean $priority_min_price_before_discount = false;
    public boolean isMinPricePriorityBeforeDiscount(){ return $priority_min_price_before_discount; }
    public void setPriorityMinPriceBeforeDiscount(boolean b){ $priority_min_price_before_discount = b; }

    /**
     * Set by callers when the price was typed in by hand; defaults to false.
     */
    private boolean $price_is_entered_manually = false;
    public boolean isPriceManually(){ return $price_is_entered_manually; }
    public void setPriceManually(boolean b){ $price_is_entered_manually = b; }

    /**
     * Read only by isTimeOutOfSync; while it is false, that method always returns false.
     */
    private boolean $time_sync = false;
    /**
     * Turns on the comparison in isTimeOutOfSync; with false that method skips parsing altogether.
     */
    public void setNeedTimeSync(boolean b) { $time_sync = b; }
    /**
     * Measured in seconds, because isTimeOutOfSync compares it against a difference converted to
     * seconds. With the default of 0, any gap of one whole second or more counts as out of sync.
     */
    private long $time_period = 0;
    public long getTimeSyncPeriod(){ return $time_period; }
    public void setTimeSyncPeriod(long l){ $time_period = l; }

    private boolean $order_cancel_allow = true;
    /**
     * Despite the "is" prefix this returns a View constant, VISIBLE when cancelling is allowed and
     * GONE otherwise, and can be passed straight to setVisibility.
     */
    public int isOnOrder_CancelVisible(){ return $order_cancel_allow ? View.VISIBLE : View.GONE; }
    public void setOrderCancelAllowed(boolean b){ $order_cancel_allow = b; }

    private boolean $order_accept_cancel_allow = true;
    /**
     * Same mapping as isOnOrder_CancelVisible, driven by a separate flag for the accept-order
     * screen.
     */
    public int isOnAcceptOrder_CancelVisible(){ return $order_accept_cancel_allow ? View.VISIBLE : View.GONE; }
    public void setAcceptOrderCancelAllowed(boolean b){ $order_accept_cancel_allow = b; }

    /**
     * Gates getTrackerCurrentData; while it is false, that method returns an empty string.
     */
    private boolean $order_state = false;
    public boolean isOrderStateRequired(){ return $order_state; }
    public void setOrderStateRequired(boolean b){ $order_state = b; }

    /**
     * Starts as an object made with the no-argument constructor, so getCancelReasons never returns
     * null unless CancelReasons itself allows it.
     */
    private CancelReasons $cancel_reasons = new CancelReasons();
    public CancelReasons getCancelReasons(){ return $cancel_reasons; }
    /**
     * Each call builds a new CancelReasons from the array rather than changing the current one, so
     * references taken earlier keep the old reasons.
     */
    public void setCancelReasons(String[][] s){ $cancel_reasons = new CancelReasons(s); }

    public boolean isNextSectorRequired(){ return $next_sector_required; }
    public void setNextSectorRequired(boolean b){ $next_sector_required = b; }
    /**
     * Defaults to true; only the accessors here read or change it.
     */
    public boolean isNextSectorDialogCancelable(){ return $next_sector_cancelable; }
    public void setNextSectorDialogCancelable(boolean b){ $next_sector_cancelable = b; }

    public boolean isConfirmationRequired(){ return $confirmation_required; }
    public void setConfirmationRequired(boolean b){ $confirmation_required = b; }

    /**
     * Returns VISIBLE or GONE, not a boolean.
     */
    public int getArrivalTimeVisible(){ return $arrival_time_required ? View.VISIBLE : View.GONE; }
    public void setArrivalTimeRequired(boolean b){ $arrival_time_required = b; }

    /**
     * Discount is active by default, and the discount URL starts empty rather than null.
     */
    private boolean $discount = true;
    public  boolean isDiscountActive(){ return $discount; }
    public void setDiscountActive(boolean b){ $discount = b; }
    private String $discount_url = "";
    public String getDiscountUrl(){ return $discount_url; }
    public void setDiscountUrl(String s){ $discount_url = s; }

    /**
     * tracker_on is one of the conditions getTrackerCurrentData checks, alongside the Job state;
     * first_start starts true.
     */
    private boolean tracker_on = false,
                    first_start = true;

    /**
     * The getters and setters for these drop the add_ prefix: getPrice_start returns
     * add_price_start.
     */
    private double  add_price_start = 0,
                    add_price_finish = 0;

    /**
     * Defaults to 0; the code shown gives no other meaning to its values.
     */
    private int     tracker_type = 0;

    public double getPrice_start(){ return add_price_start; }
    public void setPrice_start(double d){ add_price_start = d; }
    public double getPrice_finish(){ return add_price_finish; }
    public void setPrice_finish(double d){ add_price_finish = d; }
    public int getTracker_type(){ return tracker_type; }
    public void setTracker_type(int i){ tracker_type = i; }

    public boolean isTracker_on(){ return tracker_on; }
    public void setTracker_on(boolean b){ tracker_on = b; }

    public boolean isFirst_start(){ return first_start; }
    public void setFirst_start(boolean b){ first_start = b; }


    // Variables Tarif InsideService

    private String[][] tarif_list; // список тарифов

    /**
     * The getters return the stored table itself, and all five tariff tables are null until set,
     * so callers must check for null.
     */
    public String[][] getTarif_list(){ return tarif_list; }
    public void setTarif_list(String[][] list){ tarif_list = list; }

    private String[][] tarif_area; // тарифы, действующие в определенных зонах

    public String[][] getTarif_area(){ return tarif_area; }
    public void setTarif_area(String[][] list){ tarif_area = list; }

    private String[][] tarif_km; // цена за км тарифа

    public String[][] getTarif_km(){ return tarif_km; }
    public void setTarif_km(String[][] list){ tarif_km = list; }

    private String[][] tarif_time; // цена за минуту тарифа

    public String[][] getTarif_time(){ return tarif_time; }
    public void setTarif_time(String[][] list){ tarif_time = list; }

    private String[][] area_border; // границы зон

    public String[][] getArea_border(){ return area_border; }
    public void setArea_border(String[][] list){ area_border = list; }

    /**
     * Explicitly null until set, so getArea_in can return null.
     */
    private String[] area_in = null; // в каких зонах нахожусь

    public String[] getArea_in(){ return area_in; }
    public void setArea_in(String[] list){ area_in = list; }

    /**
     * Both start at 0. Keeping the previous selection next to the current one lets callers compare
     * or restore it.
     */
    private int tarif_select = 0,
                tarif_old_select = 0;

    public int getTarif_select(){ return tarif_select; }
    public void setTarif_select(int i){ tarif_select = i; }
    public int getTarif_old_select(){ return tarif_old_select; }
    public void setTarif_old_select(int i){ tarif_old_select = i; }

    private double distance = 0, // расстояние
            summ_dist = 0, // стоимость
            summ_dist_min = 0, // сумма из минимальной стоимости
            summ_finish = 0,
            summ_finish_with_bonuses = 0,
            summ_bonus_fact = 0,
            summ_area_add = 0, // сумма доплаты если в зоне, где действуют другие тарифы
            summ_tarif_add = 0, // діють тарифи Старт, ГАБ, Фиксация, Подачи, Визит (Ф - t/f, Добавка - сумма/процент)
            summ_correct = 0, // корректировки суммы
            discount_summ_fact = 0; // discount summ

    /**
     * None of the trip totals below is recalculated here; each getter returns whatever the last
     * setter stored.
     */
    public double getDistance(){ return distance; }
    public void setDistance(double d){ distance = d; }
    public double getSumm_dist(){ return summ_dist; }
    public void setSumm_dist(double d){ summ_dist = d; }
    public double getSumm_dist_min(){ return summ_dist_min; }
    public void setSumm_dist_min(double d){ summ_dist_min = d; }
    /**
     * summ_finish is also the price_now value sent by getTrackerCurrentData.
     */
    public double getSumm_finish(){ return summ_finish; }
    public void setSumm_finish(double d){ summ_finish = d; }
    public double getSumm_finish_with_bonuses(){ return summ_finish_with_bonuses; }
    public void setSumm_finish_with_bonuses(double d){ summ_finish_with_bonuses = d; }
    public double getSumm_bonus_fact() { return summ_bonus_fact; }
    public void setSumm_bonus_fact(double d) { summ_bonus_fact = d; }
    public double getSumm_area_add(){ return summ_area_add; }
    public void setSumm_area_add(double d){ summ_area_add = d; }
    public double getSumm_tarif_add(){ return summ_tarif_add; }
    public void setSumm_tarif_add(double d){ summ_tarif_add = d; }

    /**
     * Stored as a fraction, not a percentage.
     */
    private double sum_percens_tariff_add = 0;
    public double getPercent_tariff_add(){ return sum_percens_tariff_add; }
    /**
     * The argument is divided by 100 before storing: 15 is stored as 0.15, and
     * getPercent_tariff_add then returns 0.15.
     */
    public void setPercent_tariff_add(double d) { sum_percens_tariff_add = d / 100; }

    /**
     * The accessor names differ from the field: these read and write discount_summ_fact.
     */
    public double getSumDiscount() { return discount_summ_fact; }
    public void setSumDiscount(double d) { discount_summ_fact = d; }

    /**
     * Starts empty rather than null.
     */
    private String id_tarif_add = "";

    public String getId_tarif_add(){ return id_tarif_add; }
    public void setId_tarif_add(String str){ id_tarif_add = str; }

    public double getSumm_correct(){ return summ_correct; }
    public void setSumm_correct(double d){ summ_correct = d; }

    /**
     * Null until set; callers must check before indexing.
     */
    private Boolean[] tarif_add = null;

    public Boolean[] getTarif_add(){ return tarif_add; }
    public void setTarif_add(Boolean[] i){ tarif_add = i; }

    /**
     * Defaults to false; the getter uses a get prefix rather than is.
     */
    private boolean tarif_add_changed_by_driver = false;

    public boolean getTarif_add_changed_by_driver(){ return  tarif_add_changed_by_driver; }
    public void    setTarif_add_changed_by_driver(boolean b){ tarif_add_changed_by_driver = b; }

    // время ожидания заказа
    private int  time_order_wait,
            time_wait,
            time_wait_to_wait,
            time_client_wait,
            T_time_wait = -1,
            T_time_client_wait,
            T_speed_wait,
            T_speed_wait_test,
            T_downtime_add,
            T_car_type = 0;

    /**
     * Every int in this block defaults to 0 except T_time_wait, which starts at -1.
     */
    public int  getTime_order_wait() {
        return time_order_wait;
    }

    public void setTime_order_wait(int time_order_wait) {
        this.time_order_wait = time_order_wait;
    }

    /**
     * getTrackerCurrentData sends this value as waiting_time_now.
     */
    public int getTime_wait() {
        return time_wait;
    }

    public void setTime_wait(int time_wait) {
        this.time_wait = time_wait;
    }

    public int getTime_wait_to_wait() {
        return time_wait_to_wait;
    }

    public void setTime_wait_to_wait(int time_wait_to_wait) {
        this.time_wait_to_wait = time_wait_to_wait;
    }

    public int  getTime_client_wait() {
        return time_client_wait;
    }

    public void setTime_client_wait(int time_client_wait) {
        this.time_client_wait = time_client_wait;
    }

    /**
     * Returns -1 until setT_time_wait is called, so a caller can tell "never set" from a real
     * value of 0.
     */
    public int  getT_time_wait(){ return T_time_wait; }
    public void setT_time_wait(int i){ T_time_wait = i; }
    public int getT_time_client_wait(){ return T_time_client_wait; }
    public void setT_time_client_wait(int i){ T_time_client_wait = i; }
    public int getT_speed_wait(){ return T_speed_wait; }
    public void setT_speed_wait(int i){ T_speed_wait = i; }
    public int getT_downtime_add(){ return T_downtime_add; }
    public void setT_downtime_add(int i){ T_downtime_add = i; }
    public int getT_car_type(){ return T_car_type; }
    public void setT_car_type(int i){ T_car_type = i; }
    /**
     * A companion to T_speed_wait with its own getter and setter; nothing here links the two.
     */
    public int getT_speed_wait_test(){ return T_speed_wait_test; }
    public void setT_speed_wait_test(int i){ T_speed_wait_test = i; }


    private boolean time_waiting = false; // показывает включено ли в данный момент время ожидания
    private int gps_timeout = 4000; // время потери сигнала, после которого отображается "нет сигнала"
    private int satelit_fix = 0; // режим обновления сигналов от спутника (0 = ничего не делать, 1 = сколько секунд подождать от последнего обновления, и отключить все слежение, а затем включить сначала, 2 = максимальное время между обновлениями, если больше то выключить, подождать и включить все сначала)

    /**
     * Defaults to false, and gps_timeout defaults to 4000.
     */
    public boolean isTime_waiting(){ return  time_waiting; }
    public void    setTime_waiting(boolean b){ time_waiting = b; }
    public int     getGps_timeout(){ return  gps_timeout; }
    public void    setGps_timeout(int b){ gps_timeout = b; }
    public int     getSatelit_fix(){ return  satelit_fix; }
    public void    setSatelit_fix(int b){ satelit_fix = b; }

    private int play_sound = 0; // номер звука при получении заказа

    public int  getPlay_sound() { return play_sound; }
    public void setPlay_sound(int in) { play_sound = in; }

    /**
     * All six flags start as "f".
     */
    private String  t_start_time_from_phoned  = "f",
            correct_summ          = "f",
            T_adv_downtime        = "f", // простой при бронированном заказе
            t_phone_driver_client = "f",
            display_new_order_window  = "f",
            disp_start_price_after_stop = "f";

    public  String getT_start_time_from_phoned(){ return t_start_time_from_phoned; }
    public void    setT_start_time_from_phoned(String str){ t_start_time_from_phoned = str; }
    public  String getCorrect_summ(){ return correct_summ; }
    public void    setCorrect_summ(String str){ correct_summ = str; }
    public  String getT_adv_downtime(){ return T_adv_downtime; }
    public void    setT_adv_downtime(String str){ T_adv_downtime = str; }
    public  String getT_phone_driver_client(){ return t_phone_driver_client; }
    public void    setT_phone_driver_client(String str){ t_phone_driver_client = str; }
    public  String getDisplay_new_order_window(){ return display_new_order_window; }
    public void    setDisplay_new_order_window(String str){ display_new_order_window = str; }
    public  String getDisp_start_price_after_stop(){ return disp_start_price_after_stop; }
    public void    setDisp_start_price_after_stop(String str){ disp_start_price_after_stop = str; }

    /**
     * Null until a first location is stored; getCurrentPosition does not read it.
     */
    private Location last_location = null;

    public  Location getLast_location(){ return last_location; }
    public void      setLast_location(Location obj){ last_location = obj; }

    /**
     * All coordinates default to 0.0, so before any update getCurrentPosition returns (0.0, 0.0).
     */
    private double longitude = 0.0,
            latitude = 0.0,
            altitude = 0.0,
            latitude_last = 0.0,
            longitude_last = 0.0,
            altitude_last = 0.0;

    /**
     * Defaults to 0.0F and is stored as float, unlike the double coordinates.
     */
    private float degrees = 0.0F;

    public double getLatitude(){ return latitude; }
    public void setLatitude(double i){ latitude = i; }
    public double getLongitude(){ return longitude; }
    public void setLongitude(double i){ longitude = i; }
    /**
     * Builds a new NavigationApps.LatLng on each call from the current latitude and longitude
     * fields, in that order.
     */
    public NavigationApps.LatLng getCurrentPosition(){ return new NavigationApps.LatLng(latitude,longitude); }
    public double getAltitude(){ return altitude; }
    public void setAltitude(double i){ altitude = i; }
    /**
     * The _last fields are set separately by callers and are not updated by setLatitude or its
     * siblings.
     */
    public double getLatitude_last(){ return latitude_last; }
    public void setLatitude_last(double i){ latitude_last = i; }
    public double getLongitude_last(){ return longitude_last; }
    public void setLongitude_last(double i){ longitude_last = i; }
    public double getAltitude_last(){ return altitude_last; }
    public void setAltitude_last(double i){ altitude_last = i; }
    public float getDegrees(){ return degrees; }
    public void setDegrees(float i){ degrees = i; }

    /**
     * Each of these response tables is null until its setter runs, so every getter in this group
     * can return null.
     */
    private String[][] auction = null,
            order_list = null,
            pr_order_list = null,
            my_order_list = null,
            my_order_change = null,
            sectors_list = null,
            order_assigned = null,
            log_in = null,
            message = null,
            sinfo = null,
            areas_info = null,
            take_order = null,
            left_order = null,
            account_info = null,
            account_balance = null,
            account_rating = null,
            temp_account_rating = null,
            tarif_add_list = null,
            cars_position = null,
            list_of_updates = null;

    /**
     * getTrackerCurrentData reads element 0 of this array as the order id when the array is
     * non-null and non-empty.
     */
    private String[]    my_order_active = null;

    /**
     * Defaults to 0.0 and is separate from the account_rating tables.
     */
    private double account_main_rating = 0.0;

    /**
     * Defaults to false; the getter uses a get prefix rather than is.
     */
    private boolean orderWaitActive = false;

    public String[][] getAuction(){ return auction; }
    public void setAuction(String[][] i){ auction = i; }
    public String[][] getOrder_list(){ return order_list; }
    public void setOrder_list(String[][] i){ order_list = i; }
    public String[][] getPr_order_list(){ return pr_order_list; }
    public void setPr_order_list(String[][] i){ pr_order_list = i; }
    public String[][] getMy_order_list(){ return my_order_list; }
    public void setMy_order_list(String[][] i){ my_order_list = i; }
    public String[][] getMy_order_change(){ return my_order_change; }
    public void setMy_order_change(String[][] i){ my_order_change = i; }
    public String[][] getSectors_list(){ return sectors_list; }
    public void setSectors_list(String[][] i){ sectors_list = i; }
    public String[][] getOrder_assigned(){ return order_assigned; }
    public void setOrder_assigned(String[][] i){ order_assigned = i; }
    public String[][] getLog_in(){ return log_in; }
    public void setLog_in(String[][] i){ log_in = i; }
    public String[][] getMessage(){ return message; }
    public void setMessage(String[][] i){ message = i; }
    public String[][] getSinfo(){ return sinfo; }
    public void setSinfo(String[][] i){ sinfo = i; }
    public String[][] getAreas_info(){ return areas_info; }
    public void setAreas_info(String[][] i){ areas_info = i; }
    public String[][] getTake_order(){ return take_order; }
    public void setTake_order(String[][] i){ take_order = i; }
    public String[][] getLeft_order(){ return left_order; }
    public void setLeft_order(String[][] i){ left_order = i; }
    public String[][] getAccount_info(){ return account_info; }
    public void setAccount_info(String[][] i){ account_info = i; }
    public String[][] getAccount_balance(){ return account_balance; }
    public void setAccount_balance(String[][] i){ account_balance = i; }
    public String[][] getAccount_rating(){ return account_rating; }
    public void setAccount_rating(String[][] i){ account_rating = i; }
    /**
     * A second rating table kept apart from account_rating, so one can be held while the other is
     * replaced.
     */
    public String[][] getTempAccount_rating(){ return temp_account_rating; }
    public void setTempAccount_rating(String[][] i){ temp_account_rating = i; }
    public double getAccount_main_rating(){ return account_main_rating; }
    public void setAccount_main_rating(double i){ account_main_rating = i; }
    public String[][] getTarif_add_list(){ return tarif_add_list; }
    public void setTarif_add_list(String[][] i){ tarif_add_list = i; }
    public String[] getMy_order_active(){ return my_order_active; }
    public void setMy_order_active(String[] i){ my_order_active = i; }
    public boolean getOrderWaitActive(){ return orderWaitActive; }
    public void setOrderWaitActive(boolean i){ orderWaitActive = i; }

    /**
     * Returns true only when time sync is enabled and the given "yyyy-MM-dd HH:mm:ss" time differs
     * from the device clock by more than getTimeSyncPeriod() seconds, in either direction. For
     * example, with a period of 60, a time 90 seconds ahead gives true and one 45 seconds behind
     * gives false.
     */
    public boolean isTimeOutOfSync(String time){
        // The flag is checked first so that no parsing is done when sync checking is off.
        if (!$time_sync)
            return false;
        else {
            try {
                // The text is parsed in the device's default locale and time zone, so the server
                // time is read as local time.
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(time);
                // The millisecond gap is truncated to whole seconds before the sign is dropped.
                // For example, a gap of 90500 ms becomes 90, and 90 > 60 gives true.
                return Math.abs(
                        TimeUnit.MILLISECONDS.toSeconds(
                                System.currentTimeMillis() - date.getTime())
                ) > getTimeSyncPeriod();
            }
            catch (ParseException e) { return false; } // invalid parse; ignoring check
        }
    }

    /**
     * Null until set; no default request text.
     */
    private String http_request;

    /**
     * A boxed Boolean starting at true; the setter accepts null, and unboxing that null would
     * throw.
     */
    private Boolean update_http = true;

    public String getHttp_request(){ return http_request; }
    public void setHttp_request(String str){ http_request = str; }
    public Boolean getUpdate_http(){ return update_http; }
    public void setUpdate_http(Boolean i){ update_http = i; }

    /**
     * Each array has 100 slots, all null at the start; the setters replace a whole array, so its
     * length can change.
     */
    private String[]    URL_set_order_list = new String[100],
            URL_take_order_list = new String[100],
            URL_take_order_id_list = new String[100],
            URL_left_order = new String[100],
            URL_left_order_id = new String[100],
            URL_set_auction = new String[100];

    /**
     * All of these start empty except URL_login, which has a default fragment of "&log_in=1".
     */
    private String  URL_p_l              = "",
            URL_login            = "&log_in=1",
            URL_orders           = "",
            URL_my_orders        = "",
            URL_set_car_line     = "",
            URL_car_doing        = "",
            URL_set_x_y          = "",
            URL_get_car_line_areas = "",
            URL_sos              = "",
            URL_set_work_status  = "",
            URL_sector_info      = "",
            URL_get_account_info = "",
            URL_message          = "",
            URL_get_setup        = "",
            URL_get_cars_position = "",
            URL_set_phone_to_client = "";

    public String[] getURL_set_order_list(){ return URL_set_order_list; }
    public void setURL_set_order_list(String[] str){ URL_set_order_list = str; }
    public String[] getURL_take_order_list(){ return URL_take_order_list; }
    public void setURL_take_order_list(String[] str){ URL_take_order_list = str; }
    public String[] getURL_take_order_id_list(){ return URL_take_order_id_list; }
    public void setURL_take_order_id_list(String[] str){ URL_take_order_id_list = str; }
    public String[] getURL_left_order(){ return URL_left_order; }
    public void setURL_left_order(String[] str){ URL_left_order = str; }
    public String[] getURL_left_order_id(){ return URL_left_order_id; }
    public void setURL_left_order_id(String[] str){ URL_left_order_id = str; }
    public String[] getURL_set_auction(){ return URL_set_auction; }
    public void setURL_set_auction(String[] str){ URL_set_auction = str; }
    public String getURL_p_l(){ return URL_p_l; }
    public void setURL_p_l(String str){ URL_p_l = str; }
    public String getURL_login(){ return URL_login; }
    public void setURL_login(String str){ URL_login = str; }

    /**
     * Null until setURL_login_id is called, unlike the empty-string URL fields above.
     */
    private String      URL_login_id;

    public String getURL_login_id() { return URL_login_id; }
    public void setURL_login_id(String s) { URL_login_id = s; }

    public String getURL_orders(){ return URL_orders; }
    public void setURL_orders(String str){ URL_orders = str; }
    public String getURL_my_orders(){ return URL_my_orders; }
    public void setURL_my_orders(String str){ URL_my_orders = str; }
    public String getURL_set_car_line(){ return URL_set_car_line; }
    public void setURL_set_car_line(String str){ URL_set_car_line = str; }
    public String getURL_car_doing(){ return URL_car_doing; }
    public void setURL_car_doing(String str){ URL_car_doing = str; }
    public String getURL_set_x_y(){ return URL_set_x_y; }
    public void setURL_set_x_y(String str){ URL_set_x_y = str; }
    public String getURL_get_car_line_areas(){ return URL_get_car_line_areas; }
    public void setURL_get_car_line_areas(String str){ URL_get_car_line_areas = str; }
    public String getURL_sos(){ return URL_sos; }
    public void setURL_sos(String str){ URL_sos = str; }
    public String getURL_set_work_status(){ return URL_set_work_status; }
    public void setURL_set_work_status(String str){ URL_set_work_status = str; }
    public String getURL_sector_info(){ return URL_sector_info; }
    public void setURL_sector_info(String str){ URL_sector_info = str; }
    public String getURL_get_account_info(){ return URL_get_account_info; }
    public void setURL_get_account_info(String str){ URL_get_account_info = str; }
    public String getURL_message(){ return URL_message; }
    public void setURL_message(String str){ URL_message = str; }
    public String getURL_get_setup(){ return URL_get_setup; }
    public void setURL_get_setup(String str){ URL_get_setup = str; }


    /**
     * The selected order id is text starting as "0", while the last-seen ids are ints starting at
     * 0.
     */
    private String  id_order_select = "0";
    private int     id_order_last = 0,
            id_order_pr_last = 0,
            id_auction_last = 0;

    public String getId_order_select(){ return id_order_select; }
    public void setId_order_select(String str){ id_order_select = str; }
    public int getId_order_last(){ return id_order_last; }
    public void setId_order_last(int i){ id_order_last = i; }
    public int getId_order_pr_last(){ return id_order_pr_last; }
    public void setId_order_pr_last(int i){ id_order_pr_last = i; }
    public int getId_auction_last(){ return id_auction_last; }
    public void setId_auction_last(int i){ id_auction_last = i; }


    /**
     * Starts empty rather than null.
     */
    private String  call_position = "";

    public String getCall_position(){ return call_position; }
    public void setCall_position(String str){ call_position = str; }

    private int count_order = 0; //New order in queue

    public int getCount_order(){ return count_order; }
    public void setCount_order(int i){ count_order = i; }

    /**
     * Public and mutable with no accessors, so any code can add to or clear these lists directly.
     */
    public List<String> id_orders_last = new ArrayList<String>();
    public List<String> id_orders_pr_last = new ArrayList<String>();

    /**
     * Public, so it can be read directly as well as through getAuthKey, and it is null until
     * setAuthKey runs.
     */
    public String      $driverAuthKey;

    public void     setAuthKey(String auth) { $driverAuthKey = auth; }
    public String   getAuthKey() { return $driverAuthKey; }

    public String getURL_get_cars_position(){ return URL_get_cars_position; }
    public void setURL_get_cars_position(String str){ URL_get_cars_position = str; }
    public String getURL_set_phone_to_client(){ return URL_set_phone_to_client; }
    public void setURL_set_phone_to_client(String str){ URL_set_phone_to_client = str; }


    /**
     * Both start at 0; the code shown gives them no further meaning.
     */
    private int log_error = 0,
            data_clear = 0;

    public int getLog_error(){ return log_error; }
    public void setLog_error(int i){ log_error = i; }
    public int getData_clear(){ return data_clear; }
    public void setData_clear(int i){ data_clear = i; }

    /**
     * Defaults to false, meaning offline until a caller sets it.
     */
    private boolean on_line = false;

    public boolean isOn_line(){ return on_line; }
    public void setOn_line(boolean b){ on_line = b; }

    /**
     * All three status codes start at 0.
     */
    private int work_status = 0,
            work_service = 0,
            work_application = 0;

    public int getWork_status(){ return work_status; }
    public void setWork_status(int i){ work_status = i; }
    public int getWork_service(){ return work_service; }
    public void setWork_service(int i){ work_service = i; }
    public int getWork_application(){ return work_application; }
    public void setWork_application(int i){ work_application = i; }

    /**
     * Default of 5000; id_msg starts as the text "0" and call_sos as an empty string.
     */
    private int http_timer = 5000;
    private String id_msg = "0",
    call_sos = "";

    public int getHttp_timer(){ return http_timer; }
    public void setHttp_timer(int i){ http_timer = i; }
    public String getId_msg(){ return id_msg; }
    public void setId_msg(String str){ id_msg = str; }

    private Boolean     new_order = false; // новый заказ
    private Boolean     tab_new_order = false; // новый адресный заказ
/**
 * Public flags read and written directly; need_check_work_with_gps starts true and need_finish_app
 * starts false.
 */
public boolean need_check_work_with_gps = true,
               need_finish_app = false;

    public Boolean getNew_order(){ return new_order; }
    public void setNew_order(Boolean b){ new_order = b; }
    public Boolean getTab_new_order(){ return tab_new_order; }
    public void setTab_new_order(Boolean b){ tab_new_order = b; }

    /**
     * Only time_service gets an initializer, 0L; time_go_to_client stays null, so unboxing its
     * getter's result before it is set throws NullPointerException.
     */
    private Long        time_go_to_client,
            time_service = 0L;

    public Long getTime_go_to_client(){ return time_go_to_client; }
    public void setTime_go_to_client(Long l){ time_go_to_client = l; }

    /**
     * Defaults to 0; the setter has no range check.
     */
    private int id_sector_list = 0;

    public int getId_sector_list(){ return id_sector_list; }
    public void setId_sector_list(int i){ id_sector_list = i; }
    public String[][] getCars_position(){ return cars_position; }
    public void setCars_position(String[][] i){ cars_position = i; }

    public Long getTime_service(){ return time_service; }
    public void setTime_service(Long l){ time_service = l; }
    public String getCall_sos(){ return call_sos; }
    public void setCall_sos(String str){ call_sos = str; }

    private boolean register_by_link = false;

    /**
     * The method name reads "ger" rather than "get"; callers must use it as written.
     */
    public boolean gerRegister_by_link(){ return register_by_link; }
    public void setRegister_by_link(boolean b){ register_by_link = b; }

    /**
     * Defaults to 1.0 and is kept as a double.
     */
    private double version_of_app = 1.0;

    public double getVersionOfApp() { return version_of_app; }
    public void   setVersionOfApp(double d) { version_of_app = d; }

    public String[][] getListOfUpdates() { return list_of_updates; }
    public void setListOfUpdates(String[][] value) { list_of_updates = value; }

    /**
     * Formats the current time as yyyy-MM-dd'T'HH:mm:ss in the default locale and time zone, then
     * URL-encodes it, so the colons come out as %3A.
     */
    public String getTZtimeEncode()
    {
        return URLEncoder.encode(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
                                     .format(new Date()));
    }

    /**
     * Returns the stored query, or "" when it is null or empty, so the result is never null.
     */
    public String getCurrentPaymentStatusByQuery()
    {
        return $get_unpaid_status_query != null && !$get_unpaid_status_query.isEmpty() ?
                $get_unpaid_status_query : "";
    }

    /**
     * Returns true only in the UNPAID state; the starting SPENT state and PAID both give false.
     */
    public boolean isNeedPayment(){ return $pay == Pay.UNPAID; }

    private boolean $onlyVisa = false;
    public boolean isOnlyVisa(){ return $onlyVisa; }
    public void setOnlyVisa(boolean b){ $onlyVisa = b; }

    /**
     * A linear search that returns the first row whose element 0 equals id, skipping empty rows.
     * It returns a new empty array when id is null or empty, or when no row matches. unpaid_orders
     * must not be null, or the loop throws.
     */
    public String[] getUnpaidOrder(String id)
    {
        if (id == null || id.isEmpty())
            return new String[0];
        // A row whose first element is null throws NullPointerException at the equals call.
        for (String[] order : unpaid_orders) {
            if (order.length == 0)
                continue;
            if (order[0].equals(id))
                return order;
        }
        return new String[0];
    }

    /**
     * True when no row has this id, as getUnpaidOrder finds it. For example, with rows whose ids
     * are "12" then "15", asking for "15" returns false. unpaid_orders must be non-null here too.
     */
    public boolean isUnpaidOrdersEmptyOrNotExist(String id)
    {
        return getUnpaidOrder(id).length == 0;
    }

    /**
     * The opposite of the test in getCurrentPaymentStatusByQuery: true exactly when that method
     * would return "".
     */
    public boolean isQueryUnpaidStatusEmpty()
    {
        return $get_unpaid_status_query == null || $get_unpaid_status_query.isEmpty();
    }

    /**
     * The array is stored and logged first, then checked. When the first cell of the first row is
     * "false", all payment state is cleared.
     */
    public void setUnpaidOrders(String[][] orders)
    {
        unpaid_orders = orders;

        // Arrays.deepToString prints nested rows and writes "null" for a null array, so logging
        // does not throw.
        Log.i("unpaid_orders", Arrays.deepToString(unpaid_orders));

        // A null array, or one whose first row is empty, has already been stored by this point,
        // and it passes this check without changes.
        if (orders != null && orders.length > 0 && orders[0].length > 0 && unpaid_orders[0][0].equals("false"))
        {
            // Clearing the query and the phone, then resetting the type and marking the state as
            // PAID, leaves isNeedPayment false and getPaymentQueryParameter returning "".
            $get_unpaid_status_query = "";
            $user_phone_number = "";

            setPaymentQueryParameter(Payment.NONE);
            setPaymentStatus(Pay.PAID);
        }
    }

    /**
     * Marks the state UNPAID, resets the payment type to NONE and clears the phone. Any
     * setPaymentQueryParameter call must therefore come after this one, or its choice is lost.
     */
    public void setQueryForPaymentStatus(String s)
    {
        setPaymentStatus(Pay.UNPAID);
        $type = Payment.NONE;
        $user_phone_number = "";
        $get_unpaid_status_query = s;
    }

    public void setPaymentQueryParameter(Payment type) { $type = type; }
    /**
     * Sets the type and the phone together. getPaymentQueryParameter uses the phone only when the
     * type is SMSLINK.
     */
    public void setPaymentQueryParameter(Payment type, String phone) { $type = type; $user_phone_number = phone; }
    public Payment getSelectedPaymentType() { return $type; }

    /**
     * Returns a fragment starting with "&" for appending to a request URL, or "" for NONE. SMSLINK
     * adds payer_phone only when a phone is set: phone P gives
     * "&send_pay_link_by_sms=1&payer_phone=P", P URL-encoded. A switch on a null $type throws
     * NullPointerException, so setPaymentQueryParameter must not be given null.
     */
    public String getPaymentQueryParameter()
    {
        switch ($type)
        {
            case CASH:
                return "&pay_order_by_cash=1";
            case SMSLINK:
                if ($user_phone_number != null && !$user_phone_number.isEmpty())
                    return String.format("&send_pay_link_by_sms=1&payer_phone=%s", URLEncoder.encode($user_phone_number));
                else
                    return "&send_pay_link_by_sms=1";
            // NONE and any other value both add nothing to the URL.
            case NONE:
            default:
                return "";
        }
    }

    /**
     * Only changes $pay; the query, phone and type are left as they were.
     */
    public void setPaymentStatus(Pay status){ $pay = status; }

    /**
     * The payment method chosen for the request; getPaymentQueryParameter maps each constant to
     * its URL fragment.
     */
    public enum Payment {
        CASH,
        SMSLINK,
        NONE;

        /**
         * A shorthand for comparing with SMSLINK, so callers need not import the enum constant.
         */
        public boolean isSmsLink() {
            return this == SMSLINK;
        }

        public boolean isCash() {
            return this == CASH;
        }
    }

    /**
     * SPENT is the starting state; setQueryForPaymentStatus moves it to UNPAID, and
     * setUnpaidOrders can move it to PAID.
     */
    public enum Pay {
        SPENT,
        UNPAID,
        PAID
    }

    /**
     * Grows through setTaxiPayService, which appends, and is never cleared here.
     */
    private List<PayLink> $taxi_pay_service = new ArrayList<>();
    private String        $taxi_service_name;
    /**
     * Starts empty rather than null.
     */
    private String        $printerOutput = "";
    /**
     * Null until setQueryForPaymentStatus or setUnpaidOrders assigns it, so the methods that read
     * it check for null first.
     */
    private String        $get_unpaid_status_query;
    private String        $user_phone_number = "";
    /**
     * Starts at NONE and, with $pay at SPENT, makes getPaymentQueryParameter return "" before any
     * payment setup.
     */
    private Payment       $type = Payment.NONE;
    private Pay           $pay = Pay.SPENT;
    /**
     * Starts as an empty, non-null array so getUnpaidOrder can loop over it before setUnpaidOrders
     * is ever called.
     */
    private String[][]    unpaid_orders = new String[][] {};

    public String getTaxiServiceName() { return $taxi_service_name; }
    public void setTaxiServiceName(String s) { $taxi_service_name = s; }
    public List<PayLink> getTaxiPayService() { return $taxi_pay_service; }
    /**
     * Despite the "set" name this appends: calling it twice with two links leaves two entries in
     * the list.
     */
    public void setTaxiPayService(PayLink payLink) { $taxi_pay_service.add(payLink); }
    public String getPrinterOutput() { return $printerOutput; }
    public void setPrinterOutput(String value) { $printerOutput = value; }

    // New tracker
    public boolean isTrackerActive(){ return $tracker_state.isInWork(); }
    /**
     * Passing null here makes isTrackerActive and getStateName throw NullPointerException on their
     * next call.
     */
    public void setTrackerState(Job job){ $tracker_state = job; }

    /**
     * Returns the enum constant's name, for example "PLAY".
     */
    public String getStateName() { return $tracker_state.name(); }

    /**
     * Builds a real-time report query from the current distance, wait time and final price, or ""
     * when no report should go out.
     */
    public String getTrackerCurrentData()
    {
        // Returns "" unless an order state is required, the static isLeftOrder flag is false, and
        // either tracker_on is set or the Job state is PAUSE or PLAY.
        if (!isOrderStateRequired() || isLeftOrder || !(isTracker_on() || isTrackerActive()))
            return "";

        // The id fragment is added only when an active order array with at least one element
        // exists; otherwise it is an empty string.
        String id = getMy_order_active() != null && getMy_order_active().length > 0 ?
                String.format("&id_realtime_order=%s",getMy_order_active()[0]) : "";
        // For example, order id 42, distance 3.5, wait 120 and price 85.0 give
        // "&set_real_time=1&id_realtime_order=42&distance_now=3.5&waiting_time_now=120&price_now=85.0".
        // Double.toString switches to exponent form from 1.0E7 up.
        String query = String.format("&set_real_time=1%s&distance_now=%s&waiting_time_now=%s&price_now=%s",
                id,
                Double.toString(getDistance()),
                Integer.toString(getTime_wait()),
                Double.toString(getSumm_finish()));
        // The query is logged at error level under the tag "LOGIN".
        Log.e("LOGIN", "For new val: " + query);
        return query;
    }

    /**
     * Starts at OFF, so isTrackerActive is false until setTrackerState moves it to PAUSE or PLAY.
     */
    private Job $tracker_state = Job.OFF;

    public enum Job {
        OFF,
        PAUSE,
        PLAY;

        /**
         * Both PAUSE and PLAY count as working; only OFF does not.
         */
        public boolean isInWork(){ return this == PAUSE || this == PLAY; }
    }

    /**
     * Static, so the value is shared across the class rather than tied to one Application
     * instance.
     */
    public static int logo_taxi = 0;

    /**
     * Static and public, written directly by other code. getTrackerCurrentData returns "" while it
     * is true.
     */
    public static boolean isLeftOrder = false;
}
