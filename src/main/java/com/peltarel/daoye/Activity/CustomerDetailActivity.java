/*
 * Creates or edits one customer's name, phone, address, memo and pictures. A positive "customerId"
 * extra loads the customer, fills the fields and adds each picture Asset found by id to the
 * inherited assets list. Picture ids with no matching Asset are skipped. Save requires a name,
 * writes back the fields and the ids of whatever the assets list holds at that moment, calls
 * Customer.save and returns result code 101.
 */
package com.peltarel.daoye.Activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.model.Asset;
import com.peltarel.daoye.model.Customer;

import java.util.ArrayList;

public class CustomerDetailActivity extends BaseActivity2 {
    private Customer customer;
    private EditText nameEdit;
    private EditText telEdit;
    private EditText addressEdit;
    private EditText memoEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_detail);
        setToolbarTitle("客户详情");
        nameEdit = (EditText) findViewById(R.id.et_name);
        telEdit = (EditText) findViewById(R.id.et_tel);
        addressEdit = (EditText) findViewById(R.id.et_address);
        memoEdit = (EditText) findViewById(R.id.et_memo);

        int customerId = getIntent().getIntExtra("customerId", 0);
        // customer is reset here and then set in both branches below, to a loaded record or a new
        // one.
        customer=null;

        if (customerId > 0) {
            customer = Customer.loadById(getApplicationContext(), customerId);
            addressEdit.setText(customer.getAddress());
            memoEdit.setText(customer.getMemo());
            nameEdit.setText(customer.getCustomerName());
            telEdit.setText(customer.getTel());

            for (Integer assetId : customer.getPicIds()) {
                Asset picAsset = Asset.findById(getApplicationContext(), assetId.intValue());
                // A picture id with no Asset is dropped here. It will not be saved again, because
                // the id list is rebuilt from assets on save.
                if (picAsset != null)
                    assets.add(picAsset);
            }
        } else {
            customer = new Customer(getApplicationContext());
        }

        // The gallery is set up after assets is filled so it shows the loaded pictures.
        initPicsView(R.id.customer_pics);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_with_save, menu);
        bindSaveMenuItem(menu, R.id.action_save);
        return true;
    }

    @Override
    public void onSaveClicked(final MenuItem item) {
        String name = nameEdit.getText().toString();

        if (AppHelper.isNullOrEmpty(name)) {
            Toast.makeText(getApplicationContext(), "请填写客户姓名", Toast.LENGTH_SHORT).show();
        } else {
            customer.setCustomerName(name);
            customer.setTel(telEdit.getText().toString());
            customer.setAddress(addressEdit.getText().toString());
            customer.setMemo(memoEdit.getText().toString());

            // The old picture id list is replaced by one built from assets in its current order.
            // An empty assets list saves an empty list.
            ArrayList<Integer> picIds = new ArrayList<>();
            for (Asset asset : assets) {
                picIds.add(asset.getAssetId());
            }
            customer.setPicIds(picIds);

            customer.save();
            // Result code 101 carries no data, so the caller has to reload from storage to see the
            // change.
            setResult(101);
            finish();
        }
    }

}
