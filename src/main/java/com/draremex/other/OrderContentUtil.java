/*
 * Runs the driver's order steps: assigning an order, the client getting in, and the client getting
 * in after a wait. setOnPosition and setClientIn first call send_track_data to queue a report of
 * the previous trip, then make the chosen row the active order. Each step adds its own status
 * entry to the URL_take_order_list queue in Global_vars, puts a random id at the same index in the
 * id list, and rewrites the queue file through writeOrderListToFile. Each step then resets the
 * trip counters in the shared Global_vars; the boarding steps also fill the start price via
 * getPrice_start before the next screen opens.
 */
package com.draremex.other;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import com.draremex.client.OrderWaitActivity;
import com.draremex.client.TrackerActivity;
import com.draremex.data.Global_vars;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Extends ContextWrapper so openFileOutput, getSharedPreferences and startActivity run against the
 * Context given to the constructor.
 */
public class OrderContentUtil extends ContextWrapper {

  public OrderContentUtil(Context base) {
    super(base);
  }

  //PRICE_START - тариф начальной зоны
  private void getPrice_start(Global_vars global_vars) {
    //получаем тариф и параметры
    if (global_vars.getArea_border() != null) {
      // Each Area_border row is one area: element 0 is the area id and the rest are coordinate
      // pairs. The odd-indexed value is tested against longitude and the even-indexed one against
      // latitude. Every area that holds the current position is checked, so with overlapping areas
      // the last matching tariff row sets the start price; if nothing matches, Price_start keeps
      // its current value.
      for (int i = 0; i < global_vars.getArea_border().length; i++) {
        // A row has (length - 1) / 2 vertices: a row of 7 strings gives 3 points from elements 1
        // to 6, and a row of 8 also gives 3, ignoring its last element.
        int[] xp = new int[(global_vars.getArea_border()[i].length - 1) / 2];
        int[] yp = new int[(global_vars.getArea_border()[i].length - 1) / 2];
        for (int j = 1; j < global_vars.getArea_border()[i].length; j++) {
          if (j % 2 == 0) {
            // Degrees are scaled by 100000 and truncated to int so the polygon test runs on
            // integers; 55.123456 becomes 5512345.
            xp[j / 2 - 1] = (int) (Double.parseDouble(global_vars.getArea_border()[i][j - 1]) * 100000);
            yp[j / 2 - 1] = (int) (Double.parseDouble(global_vars.getArea_border()[i][j]) * 100000);
          }

        }

        if (TrackerAction.isInsidePolygon(xp, yp, (int) (global_vars.getLongitude() * 100000), (int) (global_vars.getLatitude() * 100000))) {
          if (global_vars.getTarif_area() != null) {
            for (int g = 0; g < global_vars.getTarif_area().length; g++) {
              // A tariff row applies when element 1 names this area and element 0 equals the
              // 1-based tariff number (Tarif_select 1 matches "2"). It must also be long enough to
              // have element 4, which holds the start price.
              if (global_vars.getTarif_area()[g][1].equals(global_vars.getArea_border()[i][0]) &&
                      global_vars.getTarif_area()[g][0].equals(String.valueOf(global_vars.getTarif_select() + 1)) &&
                      global_vars.getTarif_area()[g].length > 4) {
                // A non-numeric element 4 throws NumberFormatException out of the method.
                global_vars.setPrice_start(Double.parseDouble(global_vars.getTarif_area()[g][4]));
              }
            }
          } else {
            global_vars.setTarif_area(null);
          }
        }
      }
    }

  }

  /**
   * Queues the finished-trip report in one of three cases. The first is an active order that
   * differs from the row at take_order_num; the second is a pending left order when no order is
   * active; otherwise it queues a record with id_order=0. log_error is used only in the first case
   * and n_log only in the third, and every case reads Distance, Time_wait and Summ_finish, so
   * callers must run this before zeroing them.
   */
  private void send_track_data(Global_vars global_vars, int take_order_num, int log_error, int n_log) {
    if (global_vars.getMy_order_active() != null) {
      // When the active order is the row being taken again, nothing is queued and the active order
      // stays set.
      if (!global_vars.getMy_order_active()[0].equals(global_vars.getMy_order_list()[take_order_num][0])) {
        int b = 0;
        // Finds the first empty slot. When every slot is filled, the break stops at the last
        // index: with 5 slots and 3 used, b ends at 3; with all 5 used, it ends at 4 and that
        // entry is replaced.
        while (global_vars.getURL_take_order_list()[b] != null) {
          if (b >= global_vars.getURL_take_order_list().length - 1) {
            break;
          }
          b++;
        }
        global_vars.getURL_take_order_list()[b] = "&take_order=6&id_order=" + global_vars.getMy_order_active()[0] + "&distance_fact=" +
            Double.toString(global_vars.getDistance()) + "&time_wait_fact=" + Integer.toString(global_vars.getTime_wait()) +
            "&price_fact=" + Double.toString(global_vars.getSumm_finish()) +
            "&bonus_summ_fact=" + global_vars.getSumm_bonus_fact() + "&add_price=" + global_vars.getId_tarif_add() + "&tzt="+global_vars.getTZtimeEncode();
        Random r = new Random();
        // The random id, 0 to 998, sits at the same index as its URL and is written beside it in
        // the queue file.
        global_vars.getURL_take_order_id_list()[b] = String.valueOf(r.nextInt(999));
        //очистим содержимое переменной данных о закрытом заказе
        global_vars.setMy_order_active(null);
        // This URL carries no log_error; the stored value goes into the id_order=0 reports built
        // later.
        global_vars.setLog_error(log_error);
        writeOrderListToFile(global_vars, global_vars.getF_take_order());
      }

    } else if (global_vars.isLeftOrder) {
      int b = 0;
      while (global_vars.getURL_left_order()[b] != null) {
        if (b >= global_vars.getURL_left_order().length - 1) {
          break;
        }
        b++;
      }
      // The car type is column 6 of the tariff list row at Tarif_select + 1.
      global_vars.getURL_left_order()[b] = "&set_left_order=1&distance_fact_l=" +
          Double.toString(global_vars.getDistance()) + "&time_wait_fact_l=" + Integer.toString(global_vars.getTime_wait()) +
          "&price_fact_l=" + Double.toString(global_vars.getSumm_finish()) +
          "&car_type_l=" + global_vars.getTarif_list()[global_vars.getTarif_select() + 1][6] + "&add_price=" + global_vars.getId_tarif_add();
      // Clearing the flag stops the same left order from being queued again on the next call.
      global_vars.isLeftOrder = false;
      Random r = new Random();
      global_vars.getURL_left_order_id()[b] = String.valueOf(r.nextInt(999));

      writeOrderListToFile(global_vars, global_vars.getF_left_order());
    } else {
      int b = 0;
      while (global_vars.getURL_take_order_list()[b] != null) {
        if (b >= global_vars.getURL_take_order_list().length - 1) {
          break;
        }
        b++;
      }
      // log_error here is the value already held in Global_vars, not the log_error argument.
      global_vars.getURL_take_order_list()[b] = "&take_order=6&id_order=0&n_log=" + n_log + "&log_error=" + global_vars.getLog_error() + "&data_clear="+global_vars.getData_clear()+"&distance_fact=" +
          Double.toString(global_vars.getDistance()) + "&time_wait_fact=" + Integer.toString(global_vars.getTime_wait()) +
          "&price_fact=" + Double.toString(global_vars.getSumm_finish()) +
          "&bonus_summ_fact=" + global_vars.getSumm_bonus_fact() + "&add_price=" + global_vars.getId_tarif_add() + "&tzt="+global_vars.getTZtimeEncode();
      Random r = new Random();
      global_vars.getURL_take_order_id_list()[b] = String.valueOf(r.nextInt(999));

      writeOrderListToFile(global_vars, global_vars.getF_take_order());

    }
  }

  /**
   * Rewrites the whole file for the named queue as "url|id|" lines joined by CRLF. A name that
   * matches neither queue writes nothing. An empty queue leaves an empty file, because
   * MODE_PRIVATE without append truncates it.
   */
  private void writeOrderListToFile(Global_vars global_vars, String file_name) {
    try {
      if (file_name.equals(global_vars.getF_take_order())) {
        FileOutputStream fout = openFileOutput(global_vars.getF_take_order(), MODE_PRIVATE);
        String s_b = "";
        for (int b = 0; b < global_vars.getURL_take_order_list().length; b++) {
          if (global_vars.getURL_take_order_list()[b] != null) {
            if (s_b == "") {
              s_b = global_vars.getURL_take_order_list()[b] + "|" + global_vars.getURL_take_order_id_list()[b] + "|";
            } else {
              s_b = s_b + "\r\n" + global_vars.getURL_take_order_list()[b] + "|" + global_vars.getURL_take_order_id_list()[b] + "|";
            }
          } else {
            // Slots fill from the front, so the first null marks the end of the used part.
            break;
          }
        }
        fout.write(s_b.getBytes());
        fout.close();
      } else if (file_name.equals(global_vars.getF_left_order())) {
        FileOutputStream fout = openFileOutput(global_vars.getF_left_order(), MODE_PRIVATE);
        String s_b = "";
        for (int b = 0; b < global_vars.getURL_left_order().length; b++) {
          if (global_vars.getURL_left_order()[b] != null) {
            if (s_b == "") {
              s_b = global_vars.getURL_left_order()[b] + "|" + global_vars.getURL_left_order_id()[b] + "|";
            } else {
              s_b = s_b + "\r\n" + global_vars.getURL_left_order()[b] + "|" + global_vars.getURL_left_order_id()[b] + "|";
            }
          } else {
            break;
          }
        }
        fout.write(s_b.getBytes());
        fout.close();
      }

    } catch (FileNotFoundException e) {
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  //назначаем заказ
  public void setOnPosition(final Global_vars global_vars, int take_order_num, String order_id) {
    // Does nothing unless take_order_num is below the list length. The previous trip is reported
    // with log_error 10 and n_log 3 while its figures are still set; only then is this row made
    // active and the counters reset with the tracker OFF.
    if (global_vars.getMy_order_list() != null && global_vars.getMy_order_list().length > take_order_num) {
      //отправим данные о выполненном маршруте
      send_track_data(global_vars, take_order_num, 10, 3);
      //получаем данные о заказе

      global_vars.setMy_order_active(new String[global_vars.getMy_order_list()[take_order_num].length]);
      global_vars.setMy_order_active(global_vars.getMy_order_list()[take_order_num]);
      //заносим код заказа в массив для дальнейшей передачи
      int c = 0;
      // The first null slot, or the last slot of a full list, as in send_track_data.
      while (global_vars.getURL_take_order_list()[c] != null && c < global_vars.getURL_take_order_list().length - 1) {
        c++;
      }
      // take_order=2 marks assignment; setClientIn sends 7 and setClientInAfterWait sends 3.
      global_vars.getURL_take_order_list()[c] = "&take_order=2&id_order=" + order_id + "&tzt="+global_vars.getTZtimeEncode();
      Random r = new Random();
      global_vars.getURL_take_order_id_list()[c] = String.valueOf(r.nextInt(999));
      writeOrderListToFile(global_vars, global_vars.getF_take_order());
      // Id_order_select keeps the id that setClientInAfterWait later puts in its URL.
      global_vars.setId_order_select(order_id);
      global_vars.setTime_client_wait(0);
      global_vars.setTime_wait(0);
      global_vars.setTracker_on(false);
      global_vars.setTrackerState(Global_vars.Job.OFF);
      global_vars.setTime_wait_to_wait(0);
      global_vars.setTime_waiting(false);
      global_vars.setSumm_dist(0);
      global_vars.setSumm_correct(0);
      global_vars.setSumm_dist_min(0);
      global_vars.setSumm_area_add(0);
      global_vars.setSumm_tarif_add(0);
      global_vars.setId_tarif_add("");
      global_vars.setTarif_add_changed_by_driver(false);
      // Clears every add-on tariff flag; a null array is skipped.
      if (global_vars.getTarif_add() != null) {
        for (int b = 0; b < global_vars.getTarif_add().length; b++) {
          global_vars.getTarif_add()[b] = false;
        }
      }
      global_vars.setArea_in(null);
      //очистим переменную расстояния
      global_vars.setDistance(0);
      global_vars.setData_clear(2);

      // FLAG_ACTIVITY_REORDER_TO_FRONT brings a running OrderWaitActivity to the top instead of
      // stacking a new one.
      startActivity(new Intent(this, OrderWaitActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }
  }

  //клиент сел в авто
  public void setClientIn(Global_vars global_vars, int take_order_num, String order_id) {
    // Follows the same guard and sequence as setOnPosition, but reports with log_error 13 and
    // n_log 6, queues take_order=7, starts the tracker in PLAY and computes the start price.
    if (global_vars.getMy_order_list() != null && global_vars.getMy_order_list().length > take_order_num) {
      send_track_data(global_vars, take_order_num, 13, 6);//отправим данные о выполненном маршруте
      //получаем данные о заказе
      global_vars.setMy_order_active(new String[global_vars.getMy_order_list()[take_order_num].length]);
      global_vars.setMy_order_active(global_vars.getMy_order_list()[take_order_num]);
      // Element 5 of the order is its 1-based tariff number, so "3" gives Tarif_select 2. This
      // must come before getPrice_start, which matches on Tarif_select + 1. A non-numeric value
      // throws NumberFormatException.
      global_vars.setTarif_select((Integer.parseInt(global_vars.getMy_order_active()[5]))-1);//тариф заказа
      //заносим код заказа в массив для дальнейшей передачи
      int c = 0;
      while (global_vars.getURL_take_order_list()[c] != null && c < global_vars.getURL_take_order_list().length - 1) {
        c++;
      }
      global_vars.getURL_take_order_list()[c] = "&take_order=7&id_order=" + order_id + "&tzt="+global_vars.getTZtimeEncode();
      Random r = new Random();
      global_vars.getURL_take_order_id_list()[c] = String.valueOf(r.nextInt(999));
      writeOrderListToFile(global_vars, global_vars.getF_take_order());
      global_vars.setId_order_select(order_id);
      global_vars.setTime_client_wait(0);
      global_vars.setTime_wait(0);
      //переведем таймер заказа в 0 значение
      global_vars.setTime_order_wait(0);
      //запустим таймер заказа
      global_vars.setTracker_on(true);
      global_vars.setTrackerState(Global_vars.Job.PLAY);
      global_vars.setTime_wait_to_wait(0);
      global_vars.setTime_waiting(false);
      global_vars.setSumm_dist(0);
      global_vars.setSumm_correct(0);
      global_vars.setSumm_dist_min(0);
      global_vars.setSumm_area_add(0);
      global_vars.setSumm_tarif_add(0);
      global_vars.setId_tarif_add("");
      // Zeroed before getPrice_start, so an order outside every area or with no matching tariff
      // row starts at 0 rather than at the last trip's price.
      global_vars.setPrice_start(0);
      global_vars.setPrice_finish(0);
      global_vars.setSumm_bonus_fact(0);
      global_vars.setSumm_finish_with_bonuses(0);
      global_vars.setTarif_add_changed_by_driver(false);
      getPrice_start(global_vars);
      if (global_vars.getTarif_add() != null) {
        for (int b = 0; b < global_vars.getTarif_add().length; b++) {
          global_vars.getTarif_add()[b] = false;
        }
      }
      global_vars.setArea_in(null);
      //очистим переменную расстояния
      global_vars.setDistance(0);
      global_vars.setData_clear(7);
      global_vars.setPlay_sound(2);
      // The extra carries whether the next sector is required, read at launch time.
      startActivity(new Intent(this, TrackerActivity.class)
                      .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                      .putExtra("try_switch_to_next_sector", global_vars.isNextSectorRequired())
      );
    }
  }

  //клиент сел в авто после ожидания
  public void setClientInAfterWait(Global_vars global_vars) {
    //заносим код заказа в массив для дальнейшей передачи
    Random r = new Random();
    // No previous trip is reported here, and the order id comes from Id_order_select, set when the
    // order was assigned. The tariff is reloaded only when an active order exists; otherwise
    // getPrice_start uses the current Tarif_select.
    int c = 0;
    while (global_vars.getURL_take_order_list()[c] != null && c < global_vars.getURL_take_order_list().length - 1) {
      c++;
    }
    global_vars.getURL_take_order_list()[c] = "&take_order=3&id_order=" + global_vars.getId_order_select() + "&tzt="+global_vars.getTZtimeEncode();
    global_vars.getURL_take_order_id_list()[c] = String.valueOf(r.nextInt(999));
    writeOrderListToFile(global_vars, global_vars.getF_take_order());
    if (global_vars.getMy_order_active() != null) {
      global_vars.setTarif_select((Integer.parseInt(global_vars.getMy_order_active()[5]))-1);//тариф заказа
    }
    //запустим таймер заказа
    global_vars.setTracker_on(true);
    global_vars.setTrackerState(Global_vars.Job.PLAY);
    //переведем таймер заказа в 0 значение
    global_vars.setTime_order_wait(0);
    global_vars.setTime_wait_to_wait(0);
    global_vars.setTime_waiting(false);

    //очистим переменную расстояния
    global_vars.setDistance(0);
    global_vars.setData_clear(8);
    global_vars.setPlay_sound(2);
    global_vars.setSumm_dist(0);
    global_vars.setSumm_correct(0);
    global_vars.setSumm_dist_min(0);
    global_vars.setSumm_area_add(0);
    global_vars.setSumm_tarif_add(0);
    global_vars.setId_tarif_add("");
    global_vars.setTarif_add_changed_by_driver(false);
    //обнулим суммы заказа
    global_vars.setPrice_start(0);
    global_vars.setPrice_finish(0);
    global_vars.setSumm_bonus_fact(0);
    global_vars.setSumm_finish_with_bonuses(0);
    getPrice_start(global_vars);
    if (global_vars.getTarif_add() != null) {
      for (int b = 0; b < global_vars.getTarif_add().length; b++) {
        global_vars.getTarif_add()[b] = false;
      }
    }
    global_vars.setArea_in(null);
    startActivity(new Intent(this, TrackerActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    .putExtra("try_switch_to_next_sector", global_vars.isNextSectorRequired())
    );
    // Clears the wait state both in memory and in the stored OrderWaitData, so neither copy still
    // marks the wait as active.
    global_vars.setOrderWaitActive(false);
    clearOrderWaitData();
  }

  private void clearOrderWaitData() {
    // At commit, Editor.clear() runs before the puts whatever the call order, so the file ends
    // holding only these defaults. putString with null removes that key rather than storing it,
    // and apply() writes in the background.
    SharedPreferences order_wait_preferences = this.getSharedPreferences("OrderWaitData", MODE_PRIVATE);
    SharedPreferences.Editor order_wait_prefs_editor = order_wait_preferences.edit();
    order_wait_prefs_editor.clear();
    order_wait_prefs_editor.putString("My_order_active", null);
    order_wait_prefs_editor.putInt("Time_client_wait", 0);
    order_wait_prefs_editor.putInt("Time_wait", 0);
    order_wait_prefs_editor.putBoolean("OrderWaitActive", false);
    order_wait_prefs_editor.putString("Id_order_select", "0");
    order_wait_prefs_editor.apply();
  }

}
