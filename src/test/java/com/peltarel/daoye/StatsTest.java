package com.peltarel.daoye;

import static com.peltarel.daoye.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.peltarel.daoye.Activity.MainActivity;
import com.peltarel.daoye.Activity.OrderDetailActivity;
import com.peltarel.daoye.Activity.StatGoodsActivity;
import com.peltarel.daoye.model.Order;
import com.peltarel.daoye.model.OrderSummary;
import com.peltarel.daoye.model.PeriodStats;
import com.peltarel.daoye.widget.StatBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The tall screen lets the stats list lay out every bar; row() only searches rows that are
 * attached as children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class StatsTest {

    /** An order of the goods in the first picker row, entered through the editor on the given day. */
    static void enterOrder(Calendar day, String quantity) {
        OrderDetailActivity editor = start(OrderDetailActivity.class);
        type(editor, R.id.et_customer_name, "张三");
        OrdersTest.addLine(editor, 0, quantity);
        editor.onDatePickerBtnClicked(null);
        idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) shadowOf(picker).getView()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        clickMenu(editor, R.id.action_save);
        assertTrue(editor.isFinishing());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The bar row of the stats list whose date reads MM-dd of the day. */
    static View row(RecyclerView list, Calendar day) {
        // Calendar months start at 0, hence the +1; 1 March gives "03-01".
        String label = String.format("%02d-%02d", day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.tv_date).equals(label)) return list.getChildAt(i);
        }
        throw new AssertionError("no bar for " + label + " in " + texts(list));
    }

    @Test
    public void statsTabShowsBarsSummaryAndCountsOfOrdersEnteredInTheEditor() {
        // Cost 6, price 10 by the numbers below. This month's orders have 2 + 1 = 3 units:
        // incoming 30, cost 18, profit 12, 2 orders. The order from last month stays out.
        OrdersTest.goods("茶杯", 6, 10);
        Calendar today = Calendar.getInstance();
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // Day 28 exists in every month, so set() never rolls into the next month.
        lastMonth.set(Calendar.DAY_OF_MONTH, 28);
        // When today is the 1st, both orders share one bar: 20 + 10 = 30. Otherwise today's 20 is
        // the tallest bar (ratio 1) and the 1st's 10 gives 0.5.
        boolean firstIsToday = today.get(Calendar.DAY_OF_MONTH) == 1;
        enterOrder(today, "2");
        enterOrder(first, "1");
        enterOrder(lastMonth, "3");

        MainActivity main = start(MainActivity.class);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        idle();
        View stats = main.findViewById(R.id.recycler_stat).getRootView();
        assertEquals("30", text(stats, R.id.tv_incoming_stat));
        assertEquals("18", text(stats, R.id.tv_cost_stat));
        assertEquals("12", text(stats, R.id.tv_profit_stat));
        assertEquals("2", text(stats, R.id.tv_order_count_stat));
        RecyclerView bars = (RecyclerView) main.findViewById(R.id.recycler_stat);
        // The month tab has one bar for each day up to today.
        assertEquals(today.get(Calendar.DAY_OF_MONTH), bars.getAdapter().getItemCount());
        View todayRow = row(bars, today);
        assertEquals(firstIsToday ? "30" : "20", text(todayRow, R.id.tv_value_label));
        assertEquals(1, ((StatBar) todayRow.findViewById(R.id.bar)).getRatio(), 0.001);
        if (!firstIsToday) {
            assertEquals(0.5, ((StatBar) row(bars, first).findViewById(R.id.bar)).getRatio(), 0.001);
        }
        click(stats, R.id.btn_statBar_type_profit);
        assertEquals(firstIsToday ? "12" : "8", text(row(bars, today), R.id.tv_value_label));
        click(stats, R.id.btn_statBar_type_order_count);
        assertEquals(firstIsToday ? "2" : "1", text(row(bars, today), R.id.tv_value_label));

        ((TabLayout) stats.findViewById(R.id.stat_tabs)).getTabAt(1).select();
        idle();
        assertEquals("1", text(stats, R.id.tv_order_count_stat));
        assertEquals("30", text(stats, R.id.tv_incoming_stat));
        assertEquals(lastMonth.getActualMaximum(Calendar.DAY_OF_MONTH), bars.getAdapter().getItemCount());
        click(stats, R.id.btn_statBar_type_incoming);
        assertEquals("30", text(row(bars, lastMonth), R.id.tv_value_label));

        ((TabLayout) stats.findViewById(R.id.stat_tabs)).getTabAt(2).select();
        idle();
        assertEquals(today.get(Calendar.MONTH) + 1, bars.getAdapter().getItemCount());
        assertEquals("30", text(bars.getChildAt(0), R.id.tv_value_label));
    }

    @Test
    public void aBarOpensTheGoodsOfItsPeriod() {
        OrdersTest.goods("茶杯", 6, 10);
        OrdersTest.goods("茶壶", 30, 50);
        OrderDetailActivity editor = start(OrderDetailActivity.class);
        type(editor, R.id.et_customer_name, "张三");
        // Row 0 of the picker is 茶壶 here: 1 × 50 + 4 × 10 = 90 incoming.
        OrdersTest.addLine(editor, 0, "1");
        OrdersTest.addLine(editor, 1, "4");
        clickMenu(editor, R.id.action_save);

        MainActivity main = start(MainActivity.class);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        idle();
        RecyclerView bars = (RecyclerView) main.findViewById(R.id.recycler_stat);
        row(bars, Calendar.getInstance()).performClick();
        Intent opened = nextStarted(main);
        // A bar on the day list opens with period type 0.
        assertEquals(0, opened.getIntExtra("periodType", -1));
        StatGoodsActivity period = start(StatGoodsActivity.class, opened);
        idle();
        View root = period.getWindow().getDecorView();
        assertEquals("90", text(root, R.id.tv_incoming));
        String goods = texts(period.findViewById(R.id.recycler_stat_item));
        assertEquals("茶杯|x 4|茶壶|x 1|", goods);
    }

    /**
     * Writes the order straight to the model with a fixed total, bypassing the editor and goods
     * prices.
     */
    static void orderAt(Calendar at, double total) {
        Order order = new Order(RuntimeEnvironment.getApplication());
        order.setCustomerName("张三");
        order.setBuyerTotalFee(total);
        order.setOrderDate(at.getTime());
        order.save();
    }

    /**
     * The month is 0-based, as the Calendar constants pass it. Milliseconds are zeroed so the
     * boundary seconds are exact.
     */
    static Calendar at(int yearsBack, int month, int day, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR) - yearsBack, month, day, hour, minute, second);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    @Test
    public void periodsIncludeTheirFirstAndLastSecondsOnly() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Totals are powers of two, so each sum shows which orders were counted. Last year is 1 +
        // 4 = 5; the 8 (two years back) and the 2 (this year) lie outside it.
        orderAt(at(1, Calendar.DECEMBER, 31, 23, 59, 59), 1);
        orderAt(at(0, Calendar.JANUARY, 1, 0, 0, 0), 2);
        orderAt(at(1, Calendar.JANUARY, 1, 0, 0, 0), 4);
        orderAt(at(2, Calendar.DECEMBER, 31, 23, 59, 59), 8);

        ArrayList<PeriodStats> lastYear = OrderSummary.listMonthsOfPreviousYear(context);
        assertEquals(12, lastYear.size());
        // Newest first: index 0 is December (Dec 31 23:59:59 → 1), index 11 is January (Jan 1
        // 00:00:00 → 4).
        assertEquals(1, lastYear.get(0).getSummary().getBuyerTotalFee(), 0.001);
        assertEquals(4, lastYear.get(11).getSummary().getBuyerTotalFee(), 0.001);
        // Months without orders are still listed, with a count of 0.
        assertEquals(0, lastYear.get(5).getSummary().getOrderCount());
        assertEquals(5, OrderSummary.summaryPreviousYear(context).getBuyerTotalFee(), 0.001);
        ArrayList<PeriodStats> thisYear = OrderSummary.listMonthsOfYear(context);
        assertEquals(2, thisYear.get(thisYear.size() - 1).getSummary().getBuyerTotalFee(), 0.001);

        Calendar lastDayOfPreviousMonth = Calendar.getInstance();
        lastDayOfPreviousMonth.set(Calendar.DAY_OF_MONTH, 1);
        lastDayOfPreviousMonth.set(Calendar.HOUR_OF_DAY, 0);
        lastDayOfPreviousMonth.set(Calendar.MINUTE, 0);
        lastDayOfPreviousMonth.set(Calendar.SECOND, 0);
        Calendar firstSecond = (Calendar) lastDayOfPreviousMonth.clone();
        // One second before midnight on the 1st is 23:59:59 on the previous month's last day.
        lastDayOfPreviousMonth.add(Calendar.SECOND, -1);
        orderAt(lastDayOfPreviousMonth, 16);
        orderAt(firstSecond, 32);
        // In January the year's first and last seconds fall on these days too.
        boolean january = firstSecond.get(Calendar.MONTH) == Calendar.JANUARY;
        ArrayList<PeriodStats> previousMonth = OrderSummary.listDaysOfPreviousMonth(context);
        assertEquals(16 + (january ? 1 : 0), previousMonth.get(0).getSummary().getBuyerTotalFee(), 0.001);
        ArrayList<PeriodStats> thisMonth = OrderSummary.listDaysOfMonth(context);
        assertEquals(32 + (january ? 2 : 0), thisMonth.get(thisMonth.size() - 1).getSummary().getBuyerTotalFee(), 0.001);
    }
}
