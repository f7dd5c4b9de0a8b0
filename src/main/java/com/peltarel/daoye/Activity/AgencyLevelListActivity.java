package com.peltarel.daoye.Activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.model.AgencyLevelStore;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Edits the six agency level names. They are shown in fixed order and saved only when all six are
 * non-empty.
 */
public class AgencyLevelListActivity extends BaseActivity2 {
    private EditText levelName1;
    private EditText levelName2;
    private EditText levelName3;
    private EditText levelName4;
    private EditText levelName5;
    private EditText levelName6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agency_level_list);
        setToolbarTitle("代理级别名称");
        levelName1 = (EditText) findViewById(R.id.et_agency_level_name_1);
        levelName2 = (EditText) findViewById(R.id.et_agency_level_name_2);
        levelName3 = (EditText) findViewById(R.id.et_agency_level_name_3);
        levelName4 = (EditText) findViewById(R.id.et_agency_level_name_4);
        levelName5 = (EditText) findViewById(R.id.et_agency_level_name_5);
        levelName6 = (EditText) findViewById(R.id.et_agency_level_name_6);

        //load data from store
        ArrayList<String> levelArray = AgencyLevelStore.loadLevels(this);
        levelName1.setText(levelArray.get(0));
        levelName2.setText(levelArray.get(1));
        levelName3.setText(levelArray.get(2));
        levelName4.setText(levelArray.get(3));
        levelName5.setText(levelArray.get(4));
        levelName6.setText(levelArray.get(5));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_with_save, menu);
        // Wires the save action so taps reach onSaveClicked.
        this.bindSaveMenuItem(menu, R.id.action_save);
        return true;
    }

    @Override
    public void onSaveClicked(MenuItem item) {
        String name1 = levelName1.getText().toString();
        String name2 = levelName2.getText().toString();
        String name3 = levelName3.getText().toString();
        String name4 = levelName4.getText().toString();
        String name5 = levelName5.getText().toString();
        String name6 = levelName6.getText().toString();
        // The levels are checked in order and only the first empty one is reported, so the user
        // fixes them one at a time and nothing is saved until all pass.
        if (AppHelper.isNullOrEmpty(name1)) {
            Toast.makeText(this, "请填写第一级代理名称", Toast.LENGTH_SHORT).show();
            return;
        }
        if (AppHelper.isNullOrEmpty(name2)) {
            Toast.makeText(this, "请填写第二级代理名称", Toast.LENGTH_SHORT).show();
            return;
        }
        if (AppHelper.isNullOrEmpty(name3)) {
            Toast.makeText(this, "请填写第三级代理名称", Toast.LENGTH_SHORT).show();
            return;
        }
        if (AppHelper.isNullOrEmpty(name4)) {
            Toast.makeText(this, "请填写第四级代理名称", Toast.LENGTH_SHORT).show();
            return;
        }
        if (AppHelper.isNullOrEmpty(name5)) {
            Toast.makeText(this, "请填写第五级代理名称", Toast.LENGTH_SHORT).show();
            return;
        }
        if (AppHelper.isNullOrEmpty(name6)) {
            Toast.makeText(this, "请填写第六级代理名称", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] levels = {name1, name2, name3, name4, name5, name6};
        // Wrapped in a new ArrayList because Arrays.asList returns a fixed-size list backed by the
        // array, while the store takes an ArrayList.
        ArrayList<String> levelArray = new ArrayList<>(Arrays.asList(levels));
        //save to store
        AgencyLevelStore.saveLevels(this, levelArray);

        //return previous view
        setResult(113);
        finish();
    }
}
