/*
 * Shows order statistics for one of four periods picked by tabs (this month, previous month, this
 * year, previous year). A header shows summary totals and a list shows one bar row per day or
 * month. periodIndex selects which summary and item list refresh loads. barType selects which
 * metric the bars show, and refresh scales them by that metric's largest value in the items. Both
 * fields change only in their UI listeners, which then call refresh. Tapping a row opens a
 * per-goods breakdown for that row's period.
 */
package com.peltarel.daoye.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.Utility.OnItemClickListener;
import com.peltarel.daoye.adapter.StatAdapter;
import com.peltarel.daoye.model.OrderSummary;
import com.peltarel.daoye.model.PeriodStats;
import com.peltarel.daoye.widget.ContextMenuRecyclerView;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;

public class StatFragment extends OrderListBase
{
    public StatFragment() {

    }

    /**
     * Tab positions 0 to 3 map directly onto periodIndex values in the tab listener.
     */
    private TabLayout tabs;
    private SegmentedGroup barTypeGroup;
    private TextView costText;
    private TextView profitText;
    private TextView orderCountText;
    private TextView incomingText;
    private ContextMenuRecyclerView recyclerView;
    private StatAdapter statAdapter;
    /**
     * 0 scales bars by income, 1 by profit and 2 by order count, matching the adapter modes set in
     * refresh.
     */
    private int barType;
    private int periodIndex;
    private ArrayList<PeriodStats> items;
    /**
     * Largest value of each metric across the current items, recomputed on every refresh; only the
     * one chosen by barType is passed to the adapter.
     */
    private int maxOrderCount;
    private double maxIncoming;
    private double maxProfit;

    /**
     * Each period keeps its own summary field, but only the one for the current period is
     * refreshed and shown.
     */
    private OrderSummary thisMonthStat;
    private OrderSummary previousMonthStat;
    private OrderSummary thisYearStat;
    private OrderSummary previousYearStat;


    /**
     * Fills the header: cost is the seller total fee and income the buyer total fee, both with two
     * decimals; profit is the difference with two decimals; order count has none.
     */
    private void bindSummary(OrderSummary summary) {
        costText.setText(AppHelper.formatDecimal(summary.getSellerTotalFee(), 2));
        orderCountText.setText(AppHelper.formatDecimal(summary.getOrderCount(), 0));
        profitText.setText(AppHelper.formatDecimal(summary.getDifference(), 2));
        incomingText.setText(AppHelper.formatDecimal(summary.getBuyerTotalFee(), 2));
    }

    @Override
    public void refresh()
    {
        // Months list one row per day and years one row per month; any index other than 0 to 2
        // falls to the previous-year branch.
        if (periodIndex == 0) {
            thisMonthStat = OrderSummary.summaryThisMonth(getActivity());
            bindSummary(thisMonthStat);
            items = OrderSummary.listDaysOfMonth(getActivity());
        }
        else if (periodIndex == 1) {
            previousMonthStat = OrderSummary.summaryPreviousMonth(getActivity());
            bindSummary(previousMonthStat);
            items = OrderSummary.listDaysOfPreviousMonth(getActivity());
        }
        else if (periodIndex == 2){
            thisYearStat = OrderSummary.summaryThisYear(getActivity());
            bindSummary(thisYearStat);
            items = OrderSummary.listMonthsOfYear(getActivity());
        }
        else {
            previousYearStat = OrderSummary.summaryPreviousYear(getActivity());
            bindSummary(previousYearStat);
            items = OrderSummary.listMonthsOfPreviousYear(getActivity());
        }

        // The maxima start at zero, so when every value is below zero the maximum stays 0. Profits
        // of -5, 3 and 8 give a maxProfit of 8; all-negative profits give 0.
        maxOrderCount = 0;
        maxIncoming = 0;
        maxProfit = 0;
        for (PeriodStats statItem: items) {
            maxOrderCount = Math.max(statItem.getOrders().size(), maxOrderCount);
            maxIncoming = Math.max(statItem.getSummary().getBuyerTotalFee(), maxIncoming);
            maxProfit = Math.max(statItem.getSummary().getDifference(), maxProfit);
        }

        // Any barType other than 0 or 1 falls to order-count mode.
        if (barType == 0) {
            statAdapter.setMaxValue(maxIncoming);
            statAdapter.setMode(0);
        }
        else if (barType == 1) {
            statAdapter.setMaxValue(maxProfit);
            statAdapter.setMode(1);
        }
        else {
            statAdapter.setMaxValue(maxOrderCount);
            statAdapter.setMode(2);
        }

        // Stats are replaced and the whole list is redrawn, since both the rows and the bar scale
        // may have changed.
        statAdapter.setStats(items);
        statAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_stat, container, false);
        tabs = (TabLayout)rootView.findViewById(R.id.stat_tabs);
        // The tabs are added before the listener is attached, so building them does not trigger
        // refresh; the first load happens in onResume, after the adapter below exists.
        TabLayout.Tab tab = tabs.newTab().setText("当月");
        tabs.addTab(tab);
        tab = tabs.newTab().setText("上月");
        tabs.addTab(tab);
        tab = tabs.newTab().setText(StatAdapter.currentYear());
        tabs.addTab(tab);
        tab = tabs.newTab().setText(StatAdapter.previousYear());
        tabs.addTab(tab);

        periodIndex = 0;
        tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                if (tab.getPosition() == 0) {
                    periodIndex = 0;
                    refresh();
                }
                else if (tab.getPosition() == 1) {
                    periodIndex = 1;
                    refresh();
                }
                else if (tab.getPosition() == 2){
                    periodIndex = 2;
                    refresh();
                }
                else {
                    periodIndex = 3;
                    refresh();
                }
            }

            // Reselecting the current tab does nothing, so it does not reload the data.
            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
            }
        });

        costText = (TextView)rootView.findViewById(R.id.tv_cost_stat);
        profitText = (TextView)rootView.findViewById(R.id.tv_profit_stat);
        orderCountText = (TextView)rootView.findViewById(R.id.tv_order_count_stat);
        incomingText = (TextView)rootView.findViewById(R.id.tv_incoming_stat);

        barTypeGroup = (SegmentedGroup)rootView.findViewById(R.id.segmented_group_stat_bar_type);
        // The default bar type is set and its button checked before the change listener is
        // attached, so this initial check does not call refresh.
        barType = 0;
        RadioButton checkedBarType = (RadioButton) rootView.findViewById(R.id.btn_statBar_type_incoming);
        checkedBarType.setChecked(true);
        barTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                switch (checkedId) {
                    case R.id.btn_statBar_type_incoming:
                        barType = 0;
                        refresh();
                        break;
                    case R.id.btn_statBar_type_profit:
                        barType = 1;
                        refresh();
                        break;
                    case R.id.btn_statBar_type_order_count:
                        barType = 2;
                        refresh();
                        break;
                }
            }
        });

        recyclerView = (ContextMenuRecyclerView) rootView.findViewById(R.id.recycler_stat);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        statAdapter = new StatAdapter();
        recyclerView.setAdapter(statAdapter);
        statAdapter.setClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                // Guards against a click position beyond the current items. The row's period start
                // is passed as epoch milliseconds along with its period type.
                if (position < items.size()) {
                    PeriodStats periodStat = items.get(position);
                    Intent intent = new Intent(getActivity(), StatGoodsActivity.class);
                    intent.putExtra("startDate", periodStat.getStart().getTime());
                    intent.putExtra("periodType", periodStat.getType());
                    getActivity().startActivity(intent);
                }
            }
        });

        return rootView;
    }

    @Override
    void onFABClicked(FloatingActionButton fab) {
    }

    @Override
    public void onResume()
    {
        // Reloads on every resume so the figures reflect orders changed on other screens.
        super.onResume();
        refresh();
    }
}
