/*
 * Aggregates the dy_order table into order counts and fee totals over calendar periods. summarize
 * runs one aggregate query for a closed time window. The summary helpers build that window for the
 * current or previous month or year. The list helpers split a month or year into day or month
 * windows, call summarize once for each, and wrap each result in a PeriodStats with its start and
 * a type flag (0 for days, 1 for months). Every window comes from a local-time GregorianCalendar,
 * starts at 00:00:00 and ends one second before the next period starts. The lists put the newest
 * period first.
 */
package com.peltarel.daoye.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peltarel.daoye.Utility.DatabaseHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class OrderSummary extends BaseDataAccess {
    /**
     * Only summarize fills these fields; a new instance holds zeros until then.
     */
    private int orderCount;
    private double buyerTotalFee;
    private double sellerTotalFee;
    private double difference; // buyerTotalFee - sellerTotalFee

    public OrderSummary(Context context) {
        super(context);
    }

    /**
     * Counts orders and sums buyer and seller fees where createdAt is between start and end, both
     * ends included. createdAt is compared in Unix seconds, so each Date is divided by 1000.
     */
    public static OrderSummary summarize(Context context, Date start, Date end) {
        OrderSummary summary = new OrderSummary(context);

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // An aggregate query without GROUP BY yields one row even when no order matches. In that
        // case the count is 0 and both sums are SQL NULL.
        Cursor cursor = db.rawQuery(String.format("select count(1),sum(BuyerTotalFee),sum(SellerTotalFee) from dy_order where createdAt >= %s and createdAt <= %s", String.valueOf(start.getTime() / 1000), String.valueOf(end.getTime() / 1000)), null);
        if (cursor.moveToNext()) {
            summary.setOrderCount(cursor.getInt(0));
            summary.setBuyerTotalFee(cursor.getDouble(1));
            summary.setSellerTotalFee(cursor.getDouble(2));
            // difference is stored rather than computed on read, so code that changes either fee
            // afterwards must also reset it.
            summary.setDifference(summary.getBuyerTotalFee() - summary.getSellerTotalFee());
        } else {
            // This branch runs only if the cursor has no row; it zeroes every field.
            summary.setOrderCount(0);
            summary.setBuyerTotalFee(0);
            summary.setSellerTotalFee(0);
            summary.setDifference(0);
        }

        // Each summarize call opens its own DatabaseHelper, so the list methods open and close the
        // database once per period.
        cursor.close();
        db.close();
        return summary;
    }

    /**
     * Returns one day window for each elapsed day of the current month, today included, newest
     * first. For example, on the 5th the loop runs day = 4 down to 0, giving the 5th, 4th, 3rd,
     * 2nd and 1st.
     */
    public static ArrayList<PeriodStats> listDaysOfMonth(Context context) {
        Calendar now = new GregorianCalendar();
        int today = now.get(Calendar.DATE);
        // set leaves MILLISECOND unchanged, so start keeps the current millisecond fraction.
        // summarize divides by 1000, so that fraction drops out of the query.
        now.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1, 0, 0, 0);
        Date start = new Date(now.getTimeInMillis());

        ArrayList<PeriodStats> periodStats = new ArrayList<>();
        for (int day = today - 1; day >= 0; day--) {
            Calendar dayCalendar = new GregorianCalendar();
            dayCalendar.setTimeInMillis(start.getTime());
            // Each pass offsets from the first of the month again instead of stepping one calendar
            // forward, so errors cannot build up across days.
            dayCalendar.add(Calendar.DATE, day);
            Date periodStart = new Date(dayCalendar.getTimeInMillis());

            // Next midnight minus one second gives 23:59:59 of the same day, which matches the
            // inclusive <= bound in summarize.
            dayCalendar.add(Calendar.DATE, +1);
            dayCalendar.add(Calendar.SECOND, -1);
            Date periodEnd = new Date(dayCalendar.getTimeInMillis());

            OrderSummary summary = OrderSummary.summarize(context, periodStart, periodEnd);
            PeriodStats period = new PeriodStats(context);
            // Type 0 lets PeriodStats.getOrders rebuild the same one-day window from start alone.
            period.setType(0);
            period.setStart(periodStart);
            period.setSummary(summary);
            periodStats.add(period);
        }

        return periodStats;
    }

    public static ArrayList<PeriodStats> listMonthsOfYear(Context context) {
        Calendar now = new GregorianCalendar();
        // Calendar.MONTH is 0-based, so in March thisMonth is 2 and the loop covers March,
        // February and January.
        int thisMonth = now.get(Calendar.MONTH);
        now.set(now.get(Calendar.YEAR), 0, 1, 0, 0, 0);
        Date start = new Date(now.getTimeInMillis());

        ArrayList<PeriodStats> periodStats = new ArrayList<>();
        for (int month = thisMonth; month >= 0; month--) {
            Calendar monthCalendar = new GregorianCalendar();
            monthCalendar.setTimeInMillis(start.getTime());
            monthCalendar.add(Calendar.MONTH, month);
            Date periodStart = new Date(monthCalendar.getTimeInMillis());

            // Adding a month and then removing one second lets Calendar handle month lengths.
            // January gives Feb 1 00:00:00 minus 1s, which is Jan 31 23:59:59.
            monthCalendar.add(Calendar.MONTH, +1);
            monthCalendar.add(Calendar.SECOND, -1);
            Date periodEnd = new Date(monthCalendar.getTimeInMillis());

            OrderSummary summary = OrderSummary.summarize(context, periodStart, periodEnd);
            PeriodStats period = new PeriodStats(context);
            // Type 1 makes PeriodStats.getOrders rebuild a whole-month window from start.
            period.setType(1);
            period.setStart(periodStart);
            period.setSummary(summary);
            periodStats.add(period);
        }

        return periodStats;
    }

    /**
     * Always returns all twelve months of last year, December first.
     */
    public static ArrayList<PeriodStats> listMonthsOfPreviousYear(Context context) {
        Calendar now = new GregorianCalendar();
        now.set(now.get(Calendar.YEAR), 0, 1, 0, 0, 0);
        // The code moves to January 1 of this year and then steps back one year, so start is
        // January 1 of the previous year.
        now.add(Calendar.YEAR, -1);
        Date start = new Date(now.getTimeInMillis());

        ArrayList<PeriodStats> periodStats = new ArrayList<>();
        for (int month = 11; month >= 0; month--) {
            Calendar monthCalendar = new GregorianCalendar();
            monthCalendar.setTimeInMillis(start.getTime());
            monthCalendar.add(Calendar.MONTH, month);
            Date periodStart = new Date(monthCalendar.getTimeInMillis());

            monthCalendar.add(Calendar.MONTH, +1);
            monthCalendar.add(Calendar.SECOND, -1);
            Date periodEnd = new Date(monthCalendar.getTimeInMillis());

            OrderSummary summary = OrderSummary.summarize(context, periodStart, periodEnd);
            PeriodStats period = new PeriodStats(context);
            period.setType(1);
            period.setStart(periodStart);
            period.setSummary(summary);
            periodStats.add(period);
        }

        return periodStats;
    }

    public static ArrayList<PeriodStats> listDaysOfPreviousMonth(Context context) {
        Calendar now = new GregorianCalendar();
        now.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1, 0, 0, 0);
        // Calendar.add rolls across years, so in January this lands on December 1 of the previous
        // year.
        now.add(Calendar.MONTH, -1);
        Date start = new Date(now.getTimeInMillis());
        now.add(Calendar.MONTH, +1);
        now.add(Calendar.SECOND, -1);
        // end is the last second of the previous month, so its day of month equals that month's
        // length. That is 30 for April and 29 for February in a leap year.
        Date end = new Date(now.getTimeInMillis());
        int days = end.getDate();

        ArrayList<PeriodStats> periodStats = new ArrayList<>();
        for (int day = days - 1; day >= 0; day--) {
            Calendar dayCalendar = new GregorianCalendar();
            dayCalendar.setTimeInMillis(start.getTime());
            dayCalendar.add(Calendar.DATE, day);
            Date periodStart = new Date(dayCalendar.getTimeInMillis());

            dayCalendar.add(Calendar.DATE, +1);
            dayCalendar.add(Calendar.SECOND, -1);
            Date periodEnd = new Date(dayCalendar.getTimeInMillis());

            OrderSummary summary = OrderSummary.summarize(context, periodStart, periodEnd);
            PeriodStats period = new PeriodStats(context);
            period.setType(0);
            period.setStart(periodStart);
            period.setSummary(summary);
            periodStats.add(period);
        }

        return periodStats;
    }
    /**
     * The window covers the whole calendar month, days still to come included.
     */
    public static OrderSummary summaryThisMonth(Context context) {
        Calendar calendar = new GregorianCalendar();
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 0);
        Date start = new Date(calendar.getTimeInMillis());

        calendar.add(Calendar.MONTH, +1);
        calendar.add(Calendar.SECOND, -1);
        Date end = new Date(calendar.getTimeInMillis());

        return summarize(context, start, end);
    }

    public static OrderSummary summaryThisYear(Context context) {
        Calendar calendar = new GregorianCalendar();
        calendar.set(calendar.get(Calendar.YEAR), 0, 1, 0, 0, 0);
        Date start = new Date(calendar.getTimeInMillis());

        // One year on minus one second gives December 31 23:59:59 of this year.
        calendar.add(Calendar.YEAR, +1);
        calendar.add(Calendar.SECOND, -1);
        Date end = new Date(calendar.getTimeInMillis());

        return summarize(context, start, end);
    }

    public static OrderSummary summaryPreviousYear(Context context) {
        Calendar calendar = new GregorianCalendar();
        calendar.set(calendar.get(Calendar.YEAR), 0, 1, 0, 0, 0);
        calendar.add(Calendar.YEAR, -1);
        Date start = new Date(calendar.getTimeInMillis());

        // After the step back, +1 year and -1 second give December 31 23:59:59 of the previous
        // year.
        calendar.add(Calendar.YEAR, +1);
        calendar.add(Calendar.SECOND, -1);
        Date end = new Date(calendar.getTimeInMillis());
        return summarize(context, start, end);
    }

    public static OrderSummary summaryPreviousMonth(Context context) {
        Calendar calendar = new GregorianCalendar();
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 0);
        calendar.add(Calendar.MONTH, -1);
        Date start = new Date(calendar.getTimeInMillis());

        calendar.add(Calendar.MONTH, +1);
        calendar.add(Calendar.SECOND, -1);
        Date end = new Date(calendar.getTimeInMillis());

        return summarize(context, start, end);
    }

    public double getDifference() {
        return difference;
    }

    public void setDifference(double difference) {
        this.difference = difference;
    }

    public void setOrderCount(int orderCount) {
        this.orderCount = orderCount;
    }

    public double getSellerTotalFee() {
        return sellerTotalFee;
    }

    public void setSellerTotalFee(double sellerTotalFee) {
        this.sellerTotalFee = sellerTotalFee;
    }

    public double getBuyerTotalFee() {
        return buyerTotalFee;
    }

    public void setBuyerTotalFee(double buyerTotalFee) {
        this.buyerTotalFee = buyerTotalFee;
    }

    public int getOrderCount() {
        return orderCount;
    }
}
