/*
 * Shows an order list fragment so the user can pick one order, and hands that order back to the
 * caller. A tap goes through OrderPickedHandler, which sets result code 116 with the order id and
 * closes the activity. The toolbar search view forwards typed and submitted queries to the same
 * fragment, and collapsing the search tells the fragment the search ended.
 */
package com.peltarel.daoye.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.peltarel.daoye.R;
import com.peltarel.daoye.model.Order;

/**
 * 订单选择界面
 */
public class OrderPickerActivity extends BaseActivity {

    /**
     * Stores the picked order id under the extra key orderId; PackageDetailActivity reads that key
     * when it sees result code 116.
     */
    class OrderPickedHandler implements OrderListFragment.OrderClickListener {
        @Override
        public void onOrderClick(Order order) {
            Intent data = new Intent();
            data.putExtra("orderId", order.getId());
            // 116: 选择订单的结果码
            setResult(116, data);
            finish();
        }
    }

    private final OrderListFragment.OrderClickListener pickedHandler = new OrderPickedHandler();
    private OrderListFragment pickerFragment;
    private MenuItem searchMenuItem;
    /**
     * Both callbacks return whatever the fragment returns, so the fragment decides whether a query
     * event counts as handled. pickerFragment is set in onCreate, which runs before the menu and
     * its search view exist.
     */
    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            return pickerFragment.onQueryChange(query);
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return pickerFragment.onQuerySubmit(query);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_picker);
        setToolbarTitle("选择订单");

        // A recreated activity gets the fragment that the fragment manager restored.
        pickerFragment = null == savedInstanceState ? new OrderListFragment()
                : (OrderListFragment) getFragmentManager().findFragmentById(R.id.fragment_container);
        // The listener is set on both the new and the restored fragment, because the handler
        // belongs to this activity instance.
        pickerFragment.setClickListener(pickedHandler);
        // Only a fresh start adds the fragment; after recreation it already sits in the container.
        if (null == savedInstanceState) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, pickerFragment)
                    .show(pickerFragment)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_order_picker, menu);

        try {
            searchMenuItem = menu.findItem(R.id.action_search);
            // searchView is not declared in this class; this assignment fills the field that the
            // expand listener below reads.
            searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            searchView.setOnQueryTextListener(queryListener);
            MenuItemCompat.setOnActionExpandListener(
                    menu.findItem(R.id.action_search), new MenuItemCompat.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            // The hint is set again on every expand, not once when the menu is
                            // built.
                            searchView.setQueryHint("客户名字(支持拼音首字母)");
                            return true;  // Return true to expand action view
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            // The fragment is told when the search closes so it can react to the
                            // query ending.
                            pickerFragment.onSearchClosed();
                            return true;  // Return true to collapse action view
                        }
                    }
            );
        } catch (Exception e) {
        }

        return true;
    }
}
