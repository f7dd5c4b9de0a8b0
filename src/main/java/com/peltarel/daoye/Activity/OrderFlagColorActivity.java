/*
 * Lets the user rename the five order colour flags. onCreate fills five name fields and five
 * colour swatches from AppHelper.getColorOptions. The save action checks that every name is
 * filled. It then passes the five names, in field order, to LocalDataCleaner.saveFlagNames and
 * closes the screen.
 */
package com.peltarel.daoye.Activity;

import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.model.LocalDataCleaner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 订单颜色标签设置
 */
public class OrderFlagColorActivity extends BaseActivity2 {
    /**
     * There is one name field and one colour swatch per flag; field N and swatch N both show entry
     * N of the colour options list.
     */
    private EditText flagName1Input, flagName2Input, flagName3Input, flagName4Input, flagName5Input;
    private View flagIcon1, flagIcon2, flagIcon3, flagIcon4, flagIcon5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_flag_color);
        setToolbarTitle("订单颜色标签");

        flagName1Input = (EditText) findViewById(R.id.et_flag_name_1);
        flagName2Input = (EditText) findViewById(R.id.et_flag_name_2);
        flagName3Input = (EditText) findViewById(R.id.et_flag_name_3);
        flagName4Input = (EditText) findViewById(R.id.et_flag_name_4);
        flagName5Input = (EditText) findViewById(R.id.et_flag_name_5);

        flagIcon1 = findViewById(R.id.iv_order_flag_1);
        flagIcon2 = findViewById(R.id.iv_order_flag_2);
        flagIcon3 = findViewById(R.id.iv_order_flag_3);
        flagIcon4 = findViewById(R.id.iv_order_flag_4);
        flagIcon5 = findViewById(R.id.iv_order_flag_5);

        // Only entries 1 to 5 are read and entry 0 is never used, so the list must hold at least
        // six entries or get throws IndexOutOfBoundsException. Each Pair holds the flag name first
        // and the colour int second.
        ArrayList<Pair<String, Integer>> flagOptions = AppHelper.getColorOptions(this);
        flagName1Input.setText(flagOptions.get(1).first);
        flagName2Input.setText(flagOptions.get(2).first);
        flagName3Input.setText(flagOptions.get(3).first);
        flagName4Input.setText(flagOptions.get(4).first);
        flagName5Input.setText(flagOptions.get(5).first);

        flagIcon1.setBackgroundColor(flagOptions.get(1).second);
        flagIcon2.setBackgroundColor(flagOptions.get(2).second);
        flagIcon3.setBackgroundColor(flagOptions.get(3).second);
        flagIcon4.setBackgroundColor(flagOptions.get(4).second);
        flagIcon5.setBackgroundColor(flagOptions.get(5).second);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 添加保存按钮
        getMenuInflater().inflate(R.menu.menu_with_save, menu);
        // bindSaveMenuItem is inherited; the save itself is handled in the onSaveClicked override
        // below.
        bindSaveMenuItem(menu, R.id.action_save);

        return true;
    }

    @Override
    public void onSaveClicked(MenuItem item) {
        String flag1Name, flag2Name, flag3Name, flag4Name, flag5Name;
        flag1Name = flagName1Input.getText().toString();
        flag2Name = flagName2Input.getText().toString();
        flag3Name = flagName3Input.getText().toString();
        flag4Name = flagName4Input.getText().toString();
        flag5Name = flagName5Input.getText().toString();

        // Fields are checked from first to fifth, and the first blank one stops the save with its
        // own toast, so nothing is stored until all five hold text. With fields 2 and 4 blank,
        // only the second-field message shows.
        if (AppHelper.isNullOrEmpty(flag1Name)) {
            Toast.makeText(this, "请填写第一个颜色标签的名称", Toast.LENGTH_SHORT).show();
            return;
        }
        if (AppHelper.isNullOrEmpty(flag2Name)) {
            Toast.makeText(this, "请填写第二个颜色标签的名称", Toast.LENGTH_SHORT).show();
            return;
        }
        if (AppHelper.isNullOrEmpty(flag3Name)) {
            Toast.makeText(this, "请填写第三个颜色标签的名称", Toast.LENGTH_SHORT).show();
            return;
        }
        if (AppHelper.isNullOrEmpty(flag4Name)) {
            Toast.makeText(this, "请填写第四个颜色标签的名称", Toast.LENGTH_SHORT).show();
            return;
        }
        if (AppHelper.isNullOrEmpty(flag5Name)) {
            Toast.makeText(this, "请填写第五个颜色标签的名称", Toast.LENGTH_SHORT).show();
            return;
        }
        // The list order matches the fields, so the names sit at list positions 0 to 4 even though
        // they were read from option entries 1 to 5.
        LocalDataCleaner.saveFlagNames(this,
                new ArrayList<String>(Arrays.asList(flag1Name, flag2Name, flag3Name, flag4Name, flag5Name))
        );

        // finish is reached only after the save call; a failed check above returns early and keeps
        // the screen open for correction.
        finish();
    }
}
