/*
 * Shows the stored orders in a list that can be narrowed three ways at once, plus a keyword from
 * the host activity's search view. The three ways are unfinished versus all, a colour label, and
 * an order status. Each filter dialog writes its chosen index into a field through its listener
 * and then calls refresh. Refresh reloads the orders, hands them to the adapter and applies a
 * filter built from those fields and the current keyword. Row clicks either open the detail screen
 * or go to an OrderClickListener, if one was set before the view was created. The add button
 * limits non-VIP users to two orders per day.
 */
package com.peltarel.daoye.Activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.Utility.OnItemClickListener;
import com.peltarel.daoye.adapter.OrderAdapter;
import com.peltarel.daoye.model.ApiConfig;
import com.peltarel.daoye.model.Order;
import com.peltarel.daoye.model.User;
import com.peltarel.daoye.widget.ContextMenuRecyclerView;
import com.peltarel.daoye.widget.SpaceItemDecoration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * List screen plugged into OrderListBase, whose refresh and onFABClicked hooks it overrides;
 * onResume calls refresh so the list is reloaded each time the fragment comes back into view.
 */
public class OrderListFragment extends OrderListBase
{
    public OrderListFragment() {
    }

    /**
     * When set, row clicks are handed to this listener instead of opening the detail screen, and
     * the package button is hidden.
     */
    private OrderClickListener clickListener;
    private ContextMenuRecyclerView recyclerView;
    private OrderAdapter adapter;
    private CountDownTimer countDownTimer;
    private ViewGroup orderStatusHolder;
    private TextView orderStatusText;
    private ImageView orderStatusTriangle;
    private ViewGroup orderFlagHolder;
    private TextView orderFlagText;
    private View orderFlagView;
    private ImageView orderFlagTriangle;
    private TextView finishFilterText;
    private ViewGroup finishFilterHolder;
    private Button packageButton;
    /**
     * Last list loaded from storage by refresh; the adapter's filtered display list may be
     * shorter, so positions from clicks and context menus index that display list, not this one.
     */
    private ArrayList<Order> orders;

    /**
     * Index positions here match statusFilter values and the items of the status dialog, so the
     * order must stay in step with whatever OrderAdapter's status filter expects.
     */
    private String[] statusNames = new String[]{"未收账", "未付款", "未发货", "已收账", "已付款", "已发货"};
    /**
     * Zero means only unfinished orders (the adapter's active filter); any other value means all
     * orders.
     */
    private int finishFilter = 0;
    /**
     * Index into AppHelper.getColorOptions, or -1 for no colour filter; statusFilter uses the same
     * -1 convention.
     */
    private int flagFilter = -1;
    private int statusFilter = -1;

    /**
     * A negative index clears the status filter and restores the default label and colour;
     * otherwise the label shows the chosen status name in the accent colour.
     */
    protected FilterDialogFragment.FilterSelectListener statusListener = new FilterDialogFragment.FilterSelectListener()
    {
        @Override
        public void onFilterSelected(FilterDialogFragment dialog, int index)
        {
            statusFilter = index;
            if (statusFilter >= 0) {
                orderStatusText.setText(statusNames[index]);
                orderStatusText.setTextColor(getActivity().getResources().getColor(R.color.colorAccent));
            }
            else {
                orderStatusText.setText("订单状态");
                orderStatusText.setTextColor(getActivity().getResources().getColor(R.color.txtMain));
            }
            refresh();
        }
    };

    /**
     * Looks the colour options up again so the label text and the colour swatch come from the same
     * entry as the dialog items built in showFlagFilterDialog; index 2, for example, shows option
     * 2's name and paints the swatch with option 2's colour.
     */
    protected FilterDialogFragment.FilterSelectListener flagListener = new FilterDialogFragment.FilterSelectListener()
    {
        @Override
        public void onFilterSelected(FilterDialogFragment dialog, int index)
        {
            flagFilter = index;
            if (flagFilter >= 0) {
                ArrayList<Pair<String, Integer>> colors = AppHelper.getColorOptions(getActivity());
                orderFlagText.setText(colors.get(flagFilter).first);
                orderFlagText.setTextColor(getActivity().getResources().getColor(R.color.colorAccent));
                orderFlagView.setVisibility(View.VISIBLE);
                orderFlagView.setBackgroundColor(colors.get(flagFilter).second);
            }
            else {
                orderFlagText.setText("颜色标签");
                orderFlagText.setTextColor(getActivity().getResources().getColor(R.color.txtMain));
                orderFlagView.setVisibility(View.GONE);
            }
            refresh();
        }
    };

    /**
     * The finish dialog does not allow unselecting, so this listener only ever sees one of its two
     * item indices: 0 shows the unfinished label and 1 shows the all label.
     */
    protected FilterDialogFragment.FilterSelectListener finishListener = new FilterDialogFragment.FilterSelectListener()
    {
        @Override
        public void onFilterSelected(FilterDialogFragment dialog, int index)
        {
            finishFilter = index;
            String text = (finishFilter == 0) ? "未完成" : "全部";
            finishFilterText.setText(text);
            refresh();
        }
    };

    private boolean isUnfinishedFilter()
    {
        return finishFilter == 0;
    }

    /**
     * Picks the adapter's active or all filter by the finish setting, then sets the label and
     * status criteria on it. The object comes from the adapter, so these settings stay on it until
     * the next call changes them.
     */
    private Filter buildFilter()
    {
        OrderAdapter.OrderFilter filter = isUnfinishedFilter() ?
                adapter.getActiveFilter() :
                adapter.getAllFilter();
        filter.setLabelFilter(flagFilter);
        filter.setStatusFilter(statusFilter);
        return filter;
    }

    /**
     * Starts the detail screen without an orderId extra, unlike a row click, which passes the
     * clicked order's id.
     */
    private void openOrderDetail()
    {
        Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
        startActivity(intent);
    }

    @Override
    public void refresh() {
        orders = Order.loadOrders(getActivity());
        adapter.setOrders(orders);
        SearchView searchView = ((BaseActivity)getActivity()).searchView;
        String keyword =  (searchView == null || searchView.isIconified()) ?  null : searchView.getQuery().toString();
        // Filter.filter does its filtering on a worker thread and publishes results on the UI
        // thread, so the list updates after this call returns.
        buildFilter().filter(keyword);
    }

    /**
     * Must be called before onCreateView runs, since package button visibility is decided there
     * once.
     */
    public void setClickListener(OrderClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public boolean onQuerySubmit(String keywords) {
        // Returning false leaves submit handling to the search view's default behaviour; matching
        // already happens as the text changes.
        return false;
    }

    @Override
    public boolean onQueryChange(String keywords) {
        // Calls applyFilter directly on the calling thread; the task is never executed, so
        // doInBackground does not run here. As in onSearchClosed, the adapter may not exist yet.
        if (adapter != null) {
            new FilterTask().applyFilter(keywords);
        }
        return false;
    }

    @Override
    public boolean onSearchClosed() {
        // Clearing only the keyword keeps the finish, label and status filters in force.
        if (adapter != null) {
            buildFilter().filter(null);
        }
        return false;
    }

    /**
     * Builds the filter on each call, so the latest dialog selections are combined with the
     * keyword passed as the first argument.
     */
    class FilterTask extends AsyncTask<String, Void, Void>
    {
        protected Void applyFilter(String... keywords)
        {
            Filter filter = buildFilter();
            filter.filter(keywords[0]);
            return null;
        }
        @Override
        protected Void doInBackground(String... params) {
            return applyFilter(params);
        }
    }

    /**
     * The dialog with the same tag is removed in the same transaction before the new one is shown,
     * so repeated taps do not stack copies. Adding to the back stack lets the back key close it.
     */
    protected void showFinishFilterDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("FinishOrderFilterDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        FilterDialogFragment dialogFragment = new FilterDialogFragment();
        dialogFragment.setSelectedIndex(finishFilter);
        dialogFragment.setShowColors(false);
        dialogFragment.setTitle("订单完成状态筛选");
        ArrayList<String> items = new ArrayList<>();
        items.add("未完成");
        items.add("全部");
        dialogFragment.setItems(items);
        dialogFragment.setAllowUnselect(false);
        dialogFragment.setSelectListener(finishListener);
        dialogFragment.show(ft, "FinishOrderFilterDialog");
    }

    /**
     * Items are built from the same colour options the flag listener reads, so a chosen index maps
     * back to the matching name and colour.
     */
    protected void showFlagFilterDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("OrderFlagFilterDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        FilterDialogFragment dialogFragment = new FilterDialogFragment();
        dialogFragment.setSelectedIndex(flagFilter);
        dialogFragment.setShowColors(true);
        dialogFragment.setTitle("订单颜色标签筛选");
        ArrayList<String> items = new ArrayList<>();
        for (Pair<String, Integer> option: AppHelper.getColorOptions(getActivity())) {
            items.add(option.first);
        }
        dialogFragment.setItems(items);
        dialogFragment.setAllowUnselect(true);
        dialogFragment.setSelectListener(flagListener);
        dialogFragment.show(ft, "OrderFlagFilterDialog");
    }

    /**
     * Copies statusNames into a fresh list so the dialog gets its own ArrayList; indices still
     * line up with statusNames for the listener.
     */
    protected void showStatusFilterDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("OrderStatusFilterDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        FilterDialogFragment dialogFragment = new FilterDialogFragment();
        dialogFragment.setSelectedIndex(statusFilter);
        dialogFragment.setShowColors(false);
        dialogFragment.setTitle("订单状态筛选");
        dialogFragment.setItems(new ArrayList<String>(Arrays.asList(statusNames)));
        dialogFragment.setAllowUnselect(true);
        dialogFragment.setSelectListener(statusListener);
        dialogFragment.show(ft, "OrderStatusFilterDialog");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        ContextMenuRecyclerView.RecyclerContextMenuInfo info = (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
        final int position = info.position;
        // The position comes from the long-pressed row, so it indexes the adapter's displayed,
        // filtered orders. The order is deleted from storage first, then the row is removed from
        // the adapter 100 ms later on the main thread.
        Order order = adapter.getDisplayOrders().get(position);
        Order.deleteOrder(getActivity(), order.getId());

        // remove the row from the list shortly after deleting the stored order
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                adapter.removeOrder(position);
            }
        }, 100);
        // Falls through to the superclass after starting the delete, so its return value decides
        // whether the menu event counts as handled.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            // Adds the single delete entry in group 0 with id 1; any exception while adding is
            // swallowed so the menu still opens.
            menu.add(0, 1, 0, "删除该订单");
        }
        catch(Exception ex) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_order_list, container, false);

        orderFlagView = rootView.findViewById(R.id.v_filter_order_flag);
        orderStatusHolder = (ViewGroup)rootView.findViewById(R.id.holder_filter_order_status);
        orderStatusText = (TextView)rootView.findViewById(R.id.tv_filter_order_status_name);
        orderStatusTriangle = (ImageView)rootView.findViewById(R.id.iv_filter_order_status_triangle);

        orderFlagHolder = (ViewGroup) rootView.findViewById(R.id.holder_filter_order_flag);
        orderFlagText = (TextView) rootView.findViewById(R.id.tv_filter_order_flag_name);
        orderFlagTriangle = (ImageView) rootView.findViewById(R.id.iv_filter_order_flag_triangle);

        finishFilterText = (TextView) rootView.findViewById(R.id.tv_filter_order_finish_name);
        finishFilterHolder = (ViewGroup) rootView.findViewById(R.id.holder_filter_finish_order);

        packageButton = (Button) rootView.findViewById(R.id.btn_package);
        // Without an external click listener the fragment acts as the standalone order list and
        // shows the package button; otherwise it is hidden.
        if (clickListener == null) {
            packageButton.setVisibility(View.VISIBLE);
        }
        else {
            packageButton.setVisibility(View.GONE);
        }

        recyclerView  = (ContextMenuRecyclerView) rootView.findViewById(R.id.recycler_orders);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new OrderAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        // add space between adjacent cards
        recyclerView.addItemDecoration(new SpaceItemDecoration(16));
        // Clicked positions are looked up in the displayed list, so they match what the user sees
        // after filtering.
        adapter.setItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                Order order = adapter.getDisplayOrders().get(position);
                if (clickListener == null) {
                    Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
                    intent.putExtra("orderId", order.getId());
                    startActivity(intent);
                }
                else {
                    clickListener.onOrderClick(order);
                }
            }
        });

        finishFilterHolder.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showFinishFilterDialog();
            }
        });
        orderFlagHolder.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showFlagFilterDialog();
            }
        });
        orderStatusHolder.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showStatusFilterDialog();
            }
        });
        packageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), PackageListActivity.class);
                startActivity(intent);
            }
        });
        // Long presses on rows open the context menu built in onCreateContextMenu and handled in
        // onContextItemSelected.
        registerForContextMenu(recyclerView);
        return rootView;
    }

    @Override
    void onFABClicked(FloatingActionButton fab) {
        // VIP users, and anyone with fewer than two entries matching today's yyyyMMdd date, go
        // straight to the detail screen. Others get the support dialog. For example, a stored list
        // holding today's date twice and an older date once counts 2 and shows the dialog. This
        // method only reads that list.
        User user = User.loadCurrent(getActivity());
        if (user != null && user.isVip())  {
            openOrderDetail();
        }
        else {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
            ArrayList<String> recentDates = AppHelper.getStringList(getActivity(), ApiConfig.dailyOrderLimitKey);
            String today = fmt.format(new Date());
            int todayOrderCount = 0;
            for (String value: recentDates) {
                if (TextUtils.equals(today, value)) {
                    todayOrderCount ++;
                }
            }

            if (todayOrderCount >= 2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                AlertDialog dialog = builder.create();
                dialog.setTitle("请倒爷喝杯咖啡吧");
                dialog.setMessage("倒爷需要大家的支持才能走得更远,非倒爷会员每天最多能录入2单");
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "了解一下", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // A countdown timer is cancelled first if one is set, then the VIP upgrade
                        // screen is started for a result.
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }
                        Intent intent = new Intent(getActivity(), VipUpdateActivity.class);
                        startActivityForResult(intent, 220);
                    }
                });
                dialog.show();
            }
            else {
                openOrderDetail();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        refresh();
    }

    /**
     * Callback used when the list is embedded to pick an order instead of opening its details.
     */
    interface OrderClickListener {
        void onOrderClick(Order order);
    }
}
