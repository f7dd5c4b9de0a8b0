package com.peltarel.daoye.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.peltarel.daoye.R;
import com.peltarel.daoye.model.Goods;

/**
 * The goods list as a picker: a picked goods (and agency tier) returns with result 108.
 */
public class GoodsPickerActivity extends BaseActivity implements GoodsListFragment.GoodsSelectListener {

    private GoodsListFragment pickerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_picker);
        setToolbarTitle("选择商品");
        pickerFragment = new GoodsListFragment();
        pickerFragment.setListener(this);
        getFragmentManager().beginTransaction().add(R.id.fragment_container, pickerFragment).commit();
    }

    @Override
    public void onGoodsSelected(Goods goods, double cost, double distCost, double dpRatio) {
        Intent data = new Intent();
        data.putExtra("goodsId", goods.getId());
        data.putExtra("assetId", goods.getAssetIds().isEmpty() ? 0 : goods.getAssetIds().get(0));
        data.putExtra("price", distCost);
        data.putExtra("purchasePrice", cost);
        data.putExtra("selectedAgencyLevel", goods.getSelectedAgencyLevel());
        setResult(108, data);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_order_picker, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return pickerFragment.onSearchSubmit(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return pickerFragment.onSearchTextChange(newText);
            }
        });
        return true;
    }
}
