/*
 * Computes the running fare of the active order from the values held in Global_vars and pushes
 * display strings to an optional listener. getCalculation reads the selected tariff row and adds
 * distance, downtime, area and option charges. It then applies the tariff floor, order markups,
 * the discount and the pay modes, rounds the result, and writes the final and bonus-adjusted sums
 * back into Global_vars. calcSumTaximeter, calcDiscount and getRoundSum are steps of that pass.
 * Global_vars is the only state they share, so each call recomputes from whatever the caller has
 * stored there.
 */
package com.draremex.other;

import com.draremex.data.Global_vars;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class Calc {

    /**
     * May be null; every callback in this class is guarded, so the calculation still updates
     * Global_vars without a listener.
     */
    private OnTrackerCalcListener mListener;

    public Calc(OnTrackerCalcListener listener) {
        mListener = listener;
    }
    /**
     * The selected tariff row is always read at index getTarif_select() + 1, and its columns are
     * text parsed on each use. A non-numeric value in a used column therefore throws
     * NumberFormatException, except for the downtime rate, whose parse is caught.
     */
    public void getCalculation(Global_vars mVars) {
        // Without a tariff list nothing is computed and the listener gets no updates.
        if (mVars.getTarif_list() == null)
            return;

        // A NaN area surcharge would turn every later sum into NaN, so it is reset to zero first.
        if (Double.isNaN(mVars.getSumm_area_add()))
            mVars.setSumm_area_add(0f);

        if (mListener != null)
            mListener.showSatellites(String.valueOf(mVars.getSatelit_fix()));

        // The wait is in seconds; formatting it as a date in GMT turns it into a clock reading
        // with no zone offset. The hour field appears only from 3600 seconds on: 125 gives
        // "02:05", 3725 gives "1:02:05".
        Date time = new Date(mVars.getTime_wait()* 1000);
        SimpleDateFormat timerFormat = new SimpleDateFormat((mVars.getTime_wait() >= 3600) ? "h:mm:ss" : "mm:ss", Locale.getDefault());
        timerFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        if (mListener != null)
            mListener.showTimeWait(timerFormat.format(time));

        //Расчёт стоимости поездки
        double price_sum = 0;
        double wait_price = 0;
        //Минимальная стоимость заказа
        double price_min_order = 0;
        // Column 2 of the tariff row is the minimum order price; when it is empty the value stays
        // 0 and the floor below has no effect.
        if (!mVars.getTarif_list()[(mVars.getTarif_select() + 1)][2].isEmpty())
            price_min_order = Double.parseDouble(mVars.getTarif_list()[(mVars.getTarif_select() + 1)][2]);

        // Below 100000 the distance is divided by 1000 and kept to one decimal, so 12345 gives
        // "12.3". From 100000 on it is divided by 1000 as a whole number and the trailing ".0" is
        // cut, so 123456 gives "123".
        if (mListener != null)
            mListener.showDistance((mVars.getDistance() < 100000)
                ? Double.toString(Math.rint(mVars.getDistance() / 100) / 10):
                 Double.toString(Math.rint(mVars.getDistance() / 1000)).substring(0,
                 Double.toString(Math.rint(mVars.getDistance() / 1000)).length() - 2));

        // The base is the distance charge plus the minimum order price when t_downtime_add is 1 or
        // column 1 is "0"; otherwise summ_dist_min is added instead of the minimum price.
        if (mVars.getT_downtime_add() == 1 || mVars.getTarif_list()[(mVars.getTarif_select() + 1)][1].equals("0")) {
            price_sum = mVars.getSumm_dist() + price_min_order;
        } else {
            price_sum = mVars.getSumm_dist_min() + mVars.getSumm_dist();
        }

        //Если заказ является предварительным то считаем простой
        int dtime;
        // A non-empty field 4 of the active order marks an advance order, which selects how the
        // free waiting time in column 5 is applied.
        if (mVars.getMy_order_active() != null && !mVars.getMy_order_active()[4].equals("")){
            // With "t" only the wait beyond column 5 is charged: free 300 and wait 420 give dtime
            // 120. A shorter wait or an empty column 5 gives 0.
            if(mVars.getT_use_min_downtime_if_advance().equals("t")){ //Использовать как минимальный простой
                if (mVars.getTarif_list()[(mVars.getTarif_select() + 1)][5].equals("") || mVars.getTime_wait() >= Integer.parseInt(mVars.getTarif_list()[(mVars.getTarif_select() + 1)][5])) {
                    if (!mVars.getTarif_list()[(mVars.getTarif_select() + 1)][5].equals(""))
                        dtime = mVars.getTime_wait() - Integer.parseInt(mVars.getTarif_list()[(mVars.getTarif_select() + 1)][5]);
                    else
                        dtime = 0;
                } else dtime = 0;
            } else if(mVars.getT_use_min_downtime_if_advance().equals("f")){ //Считать простой с момента смены статуса
                // With "f" the whole wait is charged; any other flag value charges none.
                dtime = mVars.getTime_wait();
            } else {
                dtime = 0;
            }
        } else { //Если не предварительный
            // Orders that are not advance orders use the same rule as "t": the seconds beyond
            // column 5, or 0.
            if (mVars.getTarif_list()[(mVars.getTarif_select() + 1)][5].equals("") || mVars.getTime_wait() >= Integer.parseInt(mVars.getTarif_list()[(mVars.getTarif_select() + 1)][5])) {
                if (!mVars.getTarif_list()[(mVars.getTarif_select() + 1)][5].equals(""))
                    dtime = mVars.getTime_wait() - Integer.parseInt(mVars.getTarif_list()[(mVars.getTarif_select() + 1)][5]);
                else
                    dtime = 0;
            } else dtime = 0;
        }
        //Расчёт времени простоя если оно больше бесплатного
        try {
            // Column 4 is a rate per hour of downtime, so seconds are divided by 3600: 120 s at
            // 600 gives 20. If the rate does not parse, wait_price stays 0.
            wait_price = dtime * (Double.parseDouble(mVars.getTarif_list()[(mVars.getTarif_select() + 1)][4]) / 3600);
        } catch (NumberFormatException e) {
            e.fillInStackTrace();
        }
        // Area surcharge and downtime join the base before the minimum-price floor, so a total
        // still below the minimum is lifted to it and both charges are absorbed.
        price_sum = price_sum + mVars.getSumm_area_add() + wait_price;

        //Сумма поездки не меньше минимальной стоимости
        if (price_sum < price_min_order)
            price_sum = price_min_order;
        //Считаем стоимость таксометра
        price_sum = calcSumTaximeter(mVars,price_sum);
        /*
        *
        * Добавка
        * */
        //Считаем добавки заказа
        if (mVars.getMy_order_active() != null){
            double summPercentAdd = 0;
            double summRubAdd = 0;
            // Options listed in order field 24 are applied only while the driver has not changed
            // them. Otherwise the stored percent and fixed option totals are kept as they were and
            // used below.
            if (mVars.getMy_order_active().length > 24 && !mVars.getMy_order_active()[24].equals("") && !mVars.getTarif_add_changed_by_driver()
                    && mVars.getTarif_add_list() != null && mVars.getTarif_add_list().length > 0) {
                // Each comma-separated ID is matched to column 0 of the option list. A matched
                // option is flagged in getTarif_add, and its column 2 value goes to the percent
                // total when column 3 is "1", else to the fixed total. An ID listed twice is
                // counted twice.
                String[] array_list = mVars.getMy_order_active()[24].split(",");
                for (String s : array_list) {
                    for (int i = 0; i < mVars.getTarif_add_list().length; i++) {
                        if (s.equals(mVars.getTarif_add_list()[i][0])) {
                            mVars.getTarif_add()[i] = true;
                            final double s_elem = Double.parseDouble(mVars.getTarif_add_list()[i][2]);
                            //Здесь считаем
                            if (mVars.getTarif_add_list()[i].length > 3 && mVars.getTarif_add_list()[i][3].equals("1"))
                                summPercentAdd += s_elem;
                            else
                                summRubAdd += s_elem;
                        }
                    }
                }
                // Both totals are overwritten here, not added to, so repeated calculations do not
                // accumulate them.
                mVars.setPercent_tariff_add(summPercentAdd);
                mVars.setSumm_tarif_add(summRubAdd);
            }
        }

        // The percent total multiplies price_sum directly, so 0.1 means a tenth: 200 with 0.1, a
        // fixed 50 and no start or finish price gives 270.
        double sum_tarif_all = price_sum + mVars.getPercent_tariff_add() * price_sum + mVars.getSumm_tarif_add() + mVars.getPrice_start() + mVars.getPrice_finish();

        if (mVars.getMy_order_active() != null) {
            // Field 16 is a percent markup, so 20 multiplies the sum by 1.2; field 15, when
            // positive, is then added as an amount.
            if (mVars.getMy_order_active().length >= 17 && !mVars.getMy_order_active()[16].equals("") && Double.parseDouble(mVars.getMy_order_active()[16]) > 0) //проверяем процент зп
                sum_tarif_all = sum_tarif_all * ((Double.parseDouble(mVars.getMy_order_active()[16]) / 100) + 1);
            if (mVars.getMy_order_active().length >= 16 && !mVars.getMy_order_active()[15].equals("") && Double.parseDouble(mVars.getMy_order_active()[15]) > 0)
                sum_tarif_all = sum_tarif_all + Double.parseDouble(mVars.getMy_order_active()[15]);
            //скидка
            sum_tarif_all = calcDiscount(mVars, sum_tarif_all, mListener);
            // Field 11 selects a pay mode for the amount in field 10: 1 replaces the sum with it
            // plus the downtime charge, 2 replaces the sum outright, and 3 adds it. Because modes
            // 1 and 2 run after calcDiscount, they drop the discount from the sum.
            if (!mVars.getMy_order_active()[11].equals("") && Integer.parseInt(mVars.getMy_order_active()[11]) == 1 && !mVars.getMy_order_active()[10].equals("")) { //если в режиме зп/час
                sum_tarif_all = Double.parseDouble(mVars.getMy_order_active()[10]) + wait_price;
            }
            if (!mVars.getMy_order_active()[11].equals("") && Integer.parseInt(mVars.getMy_order_active()[11]) == 2 && !mVars.getMy_order_active()[10].equals("")) { //если в режиме зп/км
                sum_tarif_all = Double.parseDouble(mVars.getMy_order_active()[10]);
            }
            if (!mVars.getMy_order_active()[11].equals("") && Integer.parseInt(mVars.getMy_order_active()[11]) == 3 && !mVars.getMy_order_active()[10].equals("")) { //если к зп за км
                sum_tarif_all += Double.parseDouble(mVars.getMy_order_active()[10]);
            }
            // Running the tariff floor again here lets the column 7 minimum override the discount
            // and the pay modes.
            if(mVars.isMinPricePriorityBeforeDiscount()) //Если включено то сравниваем сумму с таксам минималкой, сначала считаем таксо
                sum_tarif_all = calcSumTaximeter(mVars, sum_tarif_all);
        } else {
            // Without an order there is no discount, so the listener is shown zeros.
            if (mListener != null) mListener.showDiscount("00.00","00.00");
        }
        // Column 8, when positive, is an hourly rate for getTime_order_wait seconds, added after
        // all order adjustments and so untouched by the discount.
        if(mVars.getTarif_list()[(mVars.getTarif_select() + 1)].length > 8 && !mVars.getTarif_list()[(mVars.getTarif_select() + 1)][8].equals("") && Double.parseDouble(mVars.getTarif_list()[(mVars.getTarif_select() + 1)][8]) > 0) {
            sum_tarif_all += mVars.getTime_order_wait() * Double.parseDouble(mVars.getTarif_list()[(mVars.getTarif_select()+1)][8]) / 3600;
        }

        // A manual price leaves summ_finish and the bonus fields as they were and sends no sum to
        // the listener.
        if (mVars.isPriceManually())
            return; // сумма проставлена вручную

        // Sums above 1000 are rounded to a whole number and others to one decimal, so 234.56
        // becomes 234.6.
        mVars.setSumm_finish((((sum_tarif_all > 1000) ? Math.rint(sum_tarif_all) : Math.rint(sum_tarif_all * 10) / 10)));
        // A positive summ_correct acts as a floor on the rounded sum.
        if(mVars.getSumm_correct() > 0 && mVars.getSumm_finish() < mVars.getSumm_correct())
            mVars.setSumm_finish(mVars.getSumm_correct());

        // A t_round of 1 rounds to a whole number; 2 or more rounds to that multiple through
        // getRoundSum; other values keep the sum.
        if (mVars.getT_round() == 1)
            mVars.setSumm_finish(Math.round(mVars.getSumm_finish()));
        else if (mVars.getT_round() >= 2)
            mVars.setSumm_finish(getRoundSum(mVars.getSumm_finish(), mVars.getT_round()));

        /*
        *
        * Проверяем используем ли мы бонусы
        *
        * */
        if(mVars.getMy_order_active() != null && mVars.getMy_order_active().length > 25 && !mVars.getMy_order_active()[25].equals("") && Double.parseDouble(mVars.getMy_order_active()[25]) > 0) {
            // The payable sum never goes below 0 and the bonus actually used never exceeds the
            // fare: a fare of 300 with a bonus of 500 gives 0 payable and 300 used.
            if (mVars.getSumm_finish() - Double.parseDouble(mVars.getMy_order_active()[25]) < 0)
                mVars.setSumm_finish_with_bonuses(0);
            else
                mVars.setSumm_finish_with_bonuses(mVars.getSumm_finish() - Double.parseDouble(mVars.getMy_order_active()[25]));

            if (Double.parseDouble(mVars.getMy_order_active()[25]) > mVars.getSumm_finish())
                mVars.setSumm_bonus_fact(mVars.getSumm_finish());
            else
                mVars.setSumm_bonus_fact(Double.parseDouble(mVars.getMy_order_active()[25]));

            if (mListener != null) {
                // The branch is chosen by sum_tarif_all, not the rounded sum. Cutting two
                // characters removes the ".0" of a whole double: 1235.0 shows "1235". A fractional
                // bonus leaves its fraction in the payable sum: 1235 - 10.25 shows "1224.75".
                if (sum_tarif_all > 1000) {
                    mListener.showFinishSum(Double.toString(mVars.getSumm_finish()).substring(0, Double.toString(mVars.getSumm_finish()).length() - 2));
                    mListener.showSum(new DecimalFormat("0.##").format(mVars.getSumm_finish_with_bonuses()).replace(",", "."));

                } else {
                    mListener.showFinishSum(String.format("%s", mVars.getSumm_finish()));
                    mListener.showSum(new DecimalFormat("0.0").format(mVars.getSumm_finish_with_bonuses()).replace(",", "."));

                }
            }
        } else {
            // Without bonuses both bonus fields are cleared, so values from an earlier pass do not
            // remain.
            mVars.setSumm_bonus_fact(0);
            mVars.setSumm_finish_with_bonuses(0);
            if (mListener != null) {
                // Here the payable sum is summ_finish itself, and above 1000 the ".0" is cut as in
                // the bonus branch.
                if (sum_tarif_all > 1000)
                    mListener.showSum(Double.toString(mVars.getSumm_finish()).substring(0, Double.toString(mVars.getSumm_finish()).length() - 2));
                else
                    mListener.showSum(Double.toString(mVars.getSumm_finish()));
            }
        }
    }

    /**
     * Raises the price to column 7 of the tariff when it is at or below that value. With
     * disp_start_price_after_stop "f" this always happens, with "t" only while the tracker is off,
     * and any other flag leaves the price as given. For example, a column 7 of 150 turns 120 into
     * 150.
     */
    private double calcSumTaximeter(Global_vars mVars, double price_sum){
        //Округление конечной стоимости до минимальной заданной у тарифа
        if (mVars.getTarif_list()[(mVars.getTarif_select() + 1)].length > 7 && !mVars.getTarif_list()[(mVars.getTarif_select() + 1)][7].equals("") &&
                price_sum <= Double.parseDouble(mVars.getTarif_list()[(mVars.getTarif_select() + 1)][7]) && mVars.getDisp_start_price_after_stop().equals("f")) {
            price_sum = Double.parseDouble(mVars.getTarif_list()[(mVars.getTarif_select() + 1)][7]);
        } else if (mVars.getTarif_list()[(mVars.getTarif_select() + 1)].length > 7 && !mVars.getTarif_list()[(mVars.getTarif_select() + 1)][7].equals("") &&
                price_sum <= Double.parseDouble(mVars.getTarif_list()[(mVars.getTarif_select() + 1)][7]) && mVars.getDisp_start_price_after_stop().equals("t") && !mVars.isTracker_on()) {
            price_sum = Double.parseDouble(mVars.getTarif_list()[(mVars.getTarif_select() + 1)][7]);
        }
        return price_sum;

    }

    /**
     * Returns the price after the order discount, stores the amount taken off and sends the
     * percent and amount to the listener. Field 13 equal to 0 means field 12 is a fixed amount,
     * and 1 means it is a percent.
     */
    private double calcDiscount(Global_vars mVars, double sum_tarif_all, OnTrackerCalcListener mListener){
        double discountedSum = 0;
        // Percent and amount stay 0 when there is no discount, so the listener is shown "0.0" for
        // both.
        double discountPersent = 0;
        double sumDiscount = 0;
        if (!mVars.getMy_order_active()[12].equals("") && !mVars.getMy_order_active()[13].equals("") && Double.parseDouble(mVars.getMy_order_active()[12]) != 0 && Integer.parseInt(mVars.getMy_order_active()[13]) == 0) { //если скидка указана фиксировано
            // For a fixed discount the amount is subtracted and the result kept to cents, and its
            // share of the sum is reported as a percent: 50 off 400 gives 350 and 12.5.
            discountedSum = (Math.rint((sum_tarif_all - Double.parseDouble(mVars.getMy_order_active()[12])) * 100) / 100);
            discountPersent = (Math.rint(((Double.parseDouble(mVars.getMy_order_active()[12]) / sum_tarif_all) * 100) * 100) / 100);
            sumDiscount = Double.parseDouble(mVars.getMy_order_active()[12]);
        } else if (!mVars.getMy_order_active()[12].equals("") && !mVars.getMy_order_active()[13].equals("") && Double.parseDouble(mVars.getMy_order_active()[12]) != 0 && Integer.parseInt(mVars.getMy_order_active()[13]) == 1) { //если скидка указана процентом
            // For a percent discount, 10 on 400 gives 360, and the amount shown is the percent
            // times the sum rounded to cents, here 40.
            discountedSum = (Math.rint((sum_tarif_all * (1 - (Double.parseDouble(mVars.getMy_order_active()[12]) / 100))) * 100) / 100);
            discountPersent = Double.parseDouble(mVars.getMy_order_active()[12]);
            sumDiscount = Math.rint((Double.parseDouble(mVars.getMy_order_active()[12]) * sum_tarif_all)) / 100;
        } else {
            discountedSum = sum_tarif_all;
        }
        // The stored discount is the actual difference after rounding, which can differ slightly
        // from the sumDiscount sent to the listener.
        mVars.setSumDiscount(sum_tarif_all - discountedSum);
        sum_tarif_all = discountedSum;
        if (mListener != null) mListener.showDiscount(Double.toString(discountPersent), Double.toString(sumDiscount));

        return sum_tarif_all;
    }

    /**
     * Rounds to the nearest multiple of roundTo, rounding down when the remainder is at most
     * roundTo / 2 in integer division: for 5, 237 gives 235 and 238 gives 240. The int casts
     * truncate toward zero.
     */
    private double getRoundSum(double currentSum, int roundTo){
        return (currentSum % roundTo <= roundTo / 2) ? ((int)(currentSum / roundTo)) * roundTo : ((int)(currentSum / roundTo)) * roundTo + roundTo;
    }

    /**
     * Converting through Double.toString rounds the decimal as printed rather than its binary
     * value, so 2.675 becomes 2.68 at scale 2. A negative scale throws IllegalArgumentException.
     */
    public static double Round(double value, int scale) {
        if (scale < 0) throw new IllegalArgumentException();
        String d = Double.toString(value);
        return new BigDecimal(d).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Receives display-ready strings from getCalculation; some calls are skipped in a pass, for
     * example every sum call when the price is manual.
     */
    public interface OnTrackerCalcListener {
        void showDiscount(String percent, String summ);
        void showSatellites(String counts);
        void showTimeWait(String time);
        void showDistance(String distance);
        void showSum(String summ);
        void showFinishSum(String summ);
    }

}
