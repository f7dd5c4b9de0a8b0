/*
 * Lists all stored currencies and works in two modes, chosen by the "AsPicker" extra. As a picker,
 * a tap returns the currency's id with result code 103 and no long-press menu entry is added.
 * Otherwise a tap or the FAB opens CurrencyDetailActivity, and a 102 result from it reloads the
 * list and sets currencyChanged. A long-press delete removes the currency from storage at once and
 * from the adapter 100 ms later. The close menu item passes 102 back up only if currencyChanged is
 * set.
 */
package com.peltarel.daoye.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.OnItemClickListener;
import com.peltarel.daoye.adapter.CurrencyAdapter;
import com.peltarel.daoye.model.Currency;
import com.peltarel.daoye.widget.ContextMenuRecyclerView;
import com.peltarel.daoye.widget.DividerItemDecoration;
import com.peltarel.daoye.widget.SpaceItemDecoration;

import java.util.ArrayList;

/**
 * 汇率列表
 */
public class CurrencyListActivity extends BaseActivity {
    private boolean asPicker;
    private ContextMenuRecyclerView recyclerView;
    private CurrencyAdapter adapter;
    /**
     * The click listener indexes this list by adapter position, so it has to stay in step with the
     * list the adapter shows.
     */
    private ArrayList<Currency> currencies;
    /**
     * Set only by a 102 result from the detail screen; deleting a currency does not set it.
     */
    private boolean currencyChanged = false;

    /**
     * Both the field and the adapter get the freshly loaded list, followed by a full redraw.
     */
    private void reloadCurrencies() {
        currencies = Currency.loadAll(this);
        adapter.setCurrencies(currencies);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 102) {
            currencyChanged = true;
            reloadCurrencies();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every context item deletes the currency at the pressed position, because the only item
        // ever added is the delete entry. Storage is updated first, then the in-memory list.
        ContextMenuRecyclerView.RecyclerContextMenuInfo info = (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
        final int position = info.position;
        currencies = adapter.getCurrencies();
        Currency currency = currencies.get(position);
        Currency.deleteById(this, currency.getId());
        currencies.remove(currency);

        // The adapter is told about the removal 100 ms later on the main looper, at the same
        // position the row had.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.setCurrencies(currencies);
                adapter.notifyItemRemoved(position);
            }
        }, 100);

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_currency_list);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setTitle("汇率列表");

        asPicker = getIntent().getBooleanExtra("AsPicker", false);

        recyclerView = (ContextMenuRecyclerView) findViewById(R.id.recycler_currencies);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        currencies = Currency.loadAll(this);
        adapter = new CurrencyAdapter();
        adapter.setCurrencies(currencies);
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new SpaceItemDecoration(5));
        recyclerView.addItemDecoration(
                new DividerItemDecoration(this, R.drawable.divider));

        adapter.setClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // currencies is read when the tap happens, so after a reload or delete it points
                // at the current list.
                Currency currency = currencies.get(position);
                int currencyId = currency.getId();

                if (asPicker) {
                    Intent intent = new Intent();
                    intent.putExtra("currencyId", currencyId);

                    // The caller reads "currencyId"; CostCalcActivity falls back to the default
                    // currency when the id is 0 or less.
                    setResult(103, intent);
                    finish();
                } else {
                    Intent editIntent = new Intent(CurrencyListActivity.this, CurrencyDetailActivity.class);
                    editIntent.putExtra("currencyId", currencyId);

                    // The 102 result from the editor is handled in onActivityResult by result code
                    // alone, whatever the request code.
                    startActivityForResult(editIntent, 201);
                }
            }
        });

        registerForContextMenu(recyclerView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // In picker mode nothing is added to the menu.
        if (!asPicker) {
            super.onCreateContextMenu(menu, v, menuInfo);
            try {
                // Group 0, item id 1, order 0.
                menu.add(0, 1, 0, "删除该汇率");
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_with_close, menu);

        // If findItem returns null, the exception is swallowed and the menu has no close handler.
        try {
            menu.findItem(R.id.action_close).setOnMenuItemClickListener(
                    new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(final MenuItem item) {
                            if (currencyChanged) {
                                setResult(102);
                            }

                            finish();
                            return true;
                        }
                    });
        } catch (Exception e) {
        }
        return true;
    }

    public void onFABClicked(View v) {
        // No currencyId is sent, so the detail screen starts empty and saving creates a new
        // currency.
        Intent editIntent = new Intent(CurrencyListActivity.this, CurrencyDetailActivity.class);
        startActivityForResult(editIntent, 201);
    }
}
