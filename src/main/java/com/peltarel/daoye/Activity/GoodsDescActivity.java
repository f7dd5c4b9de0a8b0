package com.peltarel.daoye.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.peltarel.daoye.R;

/**
 * Edits a goods description; saving returns it as "desc" with result 106.
 */
public class GoodsDescActivity extends BaseActivity2 {

    private EditText descEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_desc);
        setToolbarTitle("商品描述");
        descEdit = (EditText) findViewById(R.id.et_desc);
        descEdit.setText(getIntent().getStringExtra("desc"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_with_save, menu);
        bindSaveMenuItem(menu, R.id.action_save);
        return true;
    }

    @Override
    public void onSaveClicked(MenuItem item) {
        super.onSaveClicked(item);
        Intent data = new Intent();
        data.putExtra("desc", descEdit.getText().toString());
        setResult(106, data);
        finish();
    }
}
