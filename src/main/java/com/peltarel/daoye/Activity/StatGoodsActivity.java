/*
 * Shows order and product statistics for a single day or month, chosen by the startDate and
 * periodType intent extras. onCreate builds a PeriodStats for that start and type, derives the end
 * of the period, stores an OrderSummary for the start–end range on it, binds the summary text
 * views and gives the list an empty adapter. onResume shows a progress message and, from an
 * AsyncTask, posts reload to the main thread. reload swaps the list to the product stats and
 * writes the totals through fillStats, so both read from the same PeriodStats.
 */
package com.peltarel.daoye.Activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.TextView;

import com.peltarel.daoye.R;
import com.peltarel.daoye.adapter.GoodsAdapter2;
import com.peltarel.daoye.model.OrderItem;
import com.peltarel.daoye.model.OrderSummary;
import com.peltarel.daoye.model.PeriodStats;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.widget.ContextMenuRecyclerView;
import com.peltarel.daoye.widget.DividerItemDecoration;
import com.peltarel.daoye.widget.SpaceItemDecoration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class StatGoodsActivity extends BaseActivity {

    /**
     * Start of the period, in epoch milliseconds from the intent; defaults to the current time
     * when the extra is absent.
     */
    private Date startDate;

    private GoodsAdapter2 itemAdapter;

    /**
     * Holds start, type and summary; reload and fillStats read everything they show from it.
     */
    private PeriodStats statPeriod;

    private ContextMenuRecyclerView itemRecycler;

    private TextView costText;
    private TextView incomingText;
    private TextView profitText;
    private TextView orderCountText;
    private TextView goodsCountText;
    private TextView goodsKindCountText;

    /**
     * List handed to the adapter; starts empty and is replaced by the product stats on each
     * reload.
     */
    private ArrayList<OrderItem> items;
    /**
     * 0 for a day and 1 for a month; any other value leaves the end equal to the start.
     */
    private int periodType;

    /**
     * Cost is the seller total, incoming the buyer total and profit their difference, all with two
     * decimals. Order count, the number of product entries (kinds) and the total quantity are
     * shown with no decimals.
     */
    private void fillStats(PeriodStats stats) {
        costText.setText(AppHelper.formatDecimal(stats.getSummary().getSellerTotalFee(), 2));
        orderCountText.setText(AppHelper.formatDecimal(stats.getSummary().getOrderCount(), 0));
        profitText.setText(AppHelper.formatDecimal(stats.getSummary().getDifference(), 2));
        incomingText.setText(AppHelper.formatDecimal(stats.getSummary().getBuyerTotalFee(), 2));
        goodsKindCountText.setText(AppHelper.formatDecimal(stats.getProductStats().size(), 0));
        goodsCountText.setText(AppHelper.formatDecimal(stats.getTotalQuantity(), 0));
    }

    /**
     * Touches the adapter and views, so it has to run on the main thread; onResume posts it there.
     */
    public void reload() {
        items = statPeriod.getProductStats();
        itemAdapter.setItems(items);
        itemAdapter.notifyDataSetChanged();

        fillStats(statPeriod);


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stat_goods);

        startDate = new Date(getIntent().getLongExtra("startDate", new Date().getTime()));
        periodType = getIntent().getIntExtra("periodType", 0);


        statPeriod = new PeriodStats(this);
        statPeriod.setStart(startDate);
        statPeriod.setType(periodType);



        // period end: last second of the day (type 0) or of the month (type 1)
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(startDate.getTime());
        // The end is one second before the next period starts. Example: start 1 March 00:00:00
        // gives 1 March 23:59:59 for type 0 and 31 March 23:59:59 for type 1.
        if (periodType == 0) {
            calendar.add(Calendar.DATE, 1);
            calendar.add(Calendar.SECOND, -1);
        } else if (periodType == 1) {
            calendar.add(Calendar.MONTH, 1);
            calendar.add(Calendar.SECOND, -1);
        }

        Date end = new Date(calendar.getTimeInMillis());

        // The summary is built in onCreate and stored on statPeriod; fillStats reads it later.
        OrderSummary summary = OrderSummary.summarize(this, startDate, end);
        statPeriod.setSummary(summary);

        costText = (TextView)findViewById(R.id.tv_cost);
        profitText = (TextView)findViewById(R.id.tv_profit);
        orderCountText = (TextView)findViewById(R.id.tv_order_count);
        incomingText = (TextView)findViewById(R.id.tv_incoming);
        goodsKindCountText = (TextView)findViewById(R.id.tv_goods_kind_count);
        goodsCountText = (TextView)findViewById(R.id.tv_goods_count);

        itemRecycler = (ContextMenuRecyclerView)findViewById(R.id.recycler_stat_item);
        itemRecycler.setLayoutManager(new LinearLayoutManager(this));
        itemAdapter = new GoodsAdapter2();
        itemRecycler.addItemDecoration(new SpaceItemDecoration(5));
        itemRecycler.addItemDecoration(new DividerItemDecoration(this, R.drawable.divider));

        // An empty list lets the recycler have an adapter before the first reload.
        items =  new ArrayList<OrderItem>();
        itemAdapter.setItems(items);
        itemRecycler.setAdapter(itemAdapter);

        // Type 0 shows month and day in the title; every other type shows year and month.
        if (periodType == 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日");
            setToolbarTitle(sdf.format(startDate));
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月");
            setToolbarTitle(sdf.format(startDate));
        }


    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume runs on every return to the screen, so the list and totals are refreshed each
        // time.
        this.showProgress("正在努力统计中...");

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                // reload is posted to the main looper because the adapter and views must change on
                // the UI thread.
                new Handler(StatGoodsActivity.this.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        StatGoodsActivity.this.reload();
                    }
                });

                StatGoodsActivity.this.hideProgress();
                return null;
            }
        }.execute();


    }
}
