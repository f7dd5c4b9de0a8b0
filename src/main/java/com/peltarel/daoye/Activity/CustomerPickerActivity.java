package com.peltarel.daoye.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.OnItemClickListener;
import com.peltarel.daoye.adapter.CustomerAdapter;
import com.peltarel.daoye.model.Customer;
import com.peltarel.daoye.widget.ContextMenuRecyclerView;
import com.peltarel.daoye.widget.SpaceItemDecoration;

/**
 * The customers, searchable: a tap returns the customer with result 109; the button adds one and
 * the long-press menu edits or deletes one.
 */
public class CustomerPickerActivity extends BaseActivity {

    private CustomerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_picker);
        setToolbarTitle("选择客户");
        ContextMenuRecyclerView recycler = (ContextMenuRecyclerView) findViewById(R.id.recycler_customers);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.addItemDecoration(new SpaceItemDecoration(5));
        adapter = new CustomerAdapter();
        adapter.setClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent data = new Intent();
                data.putExtra("customerId", adapter.getFilteredCustomers().get(position).getId());
                setResult(109, data);
                finish();
            }
        });
        recycler.setAdapter(adapter);
        registerForContextMenu(recycler);
        reload();
    }

    private void reload() {
        adapter.setCustomers(Customer.loadAll(this));
        adapter.getFilter().filter(searchView == null ? null : searchView.getQuery());
    }

    public void onAddCustomerClicked(View view) {
        startActivityForResult(new Intent(this, CustomerDetailActivity.class), 211);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 101) {
            reload();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, 1, 0, "编辑该客户");
        menu.add(0, 2, 0, "删除该客户");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = ((ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo()).position;
        Customer customer = adapter.getFilteredCustomers().get(position);
        if (item.getItemId() == 1) {
            Intent intent = new Intent(this, CustomerDetailActivity.class);
            intent.putExtra("customerId", customer.getId());
            startActivityForResult(intent, 211);
        } else {
            Customer.deleteById(this, customer.getId());
            adapter.removeCustomer(position);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_order_picker, menu);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.getFilter().filter(newText);
                return false;
            }
        });
        return true;
    }
}
