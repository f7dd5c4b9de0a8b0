package com.peltarel.daoye.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;

import java.util.ArrayList;

/**
 * Edits one spec group: its name and its items, one per line. Saving returns "specName",
 * "specItems" and the group's "position" with result 117.
 */
public class GoodsSpecEditActivity extends BaseActivity2 {

    /**
     * Filled from the "specName" extra; a missing extra leaves it empty.
     */
    private EditText nameEdit;
    private EditText itemsEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_spec_edit);
        setToolbarTitle("编辑规格");
        nameEdit = (EditText) findViewById(R.id.et_spec_name);
        itemsEdit = (EditText) findViewById(R.id.et_spec_items);
        nameEdit.setText(getIntent().getStringExtra("specName"));
        String[] items = getIntent().getStringArrayExtra("specItems");
        if (items != null) {
            // Items are shown one per line, the same form onSaveClicked splits them back from.
            itemsEdit.setText(android.text.TextUtils.join("\n", items));
        }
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
        String name = nameEdit.getText().toString().trim();
        ArrayList<String> items = new ArrayList<>();
        // Lines are trimmed, blank ones dropped and repeats kept once in first-seen order. For
        // example, "红\n 红 \n\n蓝" gives [红, 蓝].
        for (String line : itemsEdit.getText().toString().split("\n")) {
            if (!line.trim().isEmpty() && !items.contains(line.trim())) {
                items.add(line.trim());
            }
        }
        if (AppHelper.isNullOrEmpty(name)) {
            showMessage("请填写规格名称");
            return;
        }
        if (items.isEmpty()) {
            showMessage("请填写规格选项");
            return;
        }
        Intent data = new Intent();
        data.putExtra("specName", name);
        data.putExtra("specItems", items.toArray(new String[0]));
        // The position is passed back unchanged, or 0 if none was sent, so the caller knows which
        // group to replace.
        data.putExtra("position", getIntent().getIntExtra("position", 0));
        setResult(117, data);
        finish();
    }
}
