/*
 * Calculates a selling price from cost, a profit percentage and a fixed fee. It recomputes on
 * every edit of those three fields and returns the price, with the "position" extra it was
 * launched with, under result code 105. The price field is an editable output: both the rounding
 * button and save read its text, so a price typed by hand is what gets returned.
 */
package com.peltarel.daoye.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;

public class PriceCalcActivity extends BaseActivity2 {

    private EditText costInput;
    private EditText profitInput;
    private EditText priceOutput;
    private EditText feeInput;

    /**
     * Holds the last computed, rounded or saved value; it stays a double even after rounding.
     */
    private double price;
    /**
     * Passed through unchanged from the launching intent to the result, so the caller can match
     * the price to its row.
     */
    private int position;

    /**
     * price = cost × (1 + profit/100) + fee; for example, cost 50, profit 20 and fee 3 give 50 ×
     * 1.2 + 3 = 63. A zero or negative result clears the output field instead of showing it.
     */
    protected void recalculatePrice() {
        price = AppHelper.parseNumber(costInput.getText().toString()) * (1 + AppHelper.parseNumber(profitInput.getText().toString()) / 100)
                + AppHelper.parseNumber(feeInput.getText().toString());

        if (price > 0) {
            priceOutput.setText(AppHelper.formatDecimal(price, 2));
        } else {
            priceOutput.setText("");
        }
    }

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the layout for this activity
        setContentView(R.layout.activity_price_calc);
        setToolbarTitle("售价计算器");

        costInput = (EditText) findViewById(R.id.et_cost);
        profitInput = (EditText) findViewById(R.id.et_profit);
        priceOutput = (EditText) findViewById(R.id.et_price);
        feeInput = (EditText) findViewById(R.id.et_fee);

        double costPrice=this.getIntent().getDoubleExtra("costPrice",0);
        // Only positive costs are prefilled. This setText runs before any watcher is attached, so
        // no recalculation happens until the user edits a field.
        if(costPrice>0){
            costInput.setText(AppHelper.formatDecimal(costPrice,2));
        }
        position=this.getIntent().getIntExtra("position", 0);


        costInput.addTextChangedListener(new PriceTextWatcher(costInput));
        profitInput.addTextChangedListener(new PriceTextWatcher(profitInput));
        feeInput.addTextChangedListener(new PriceTextWatcher(feeInput));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_with_save, menu);
        bindSaveMenuItem(menu, R.id.action_save);
        return true;
    }

    /**
     * One watcher is attached to each input field, and every change to it recalculates the price.
     */
    public class PriceTextWatcher implements TextWatcher {
        private EditText editText;

        public PriceTextWatcher(EditText editText) {
            this.editText = editText;
        }


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The watcher is detached while recalculating and reattached afterwards, so nothing
            // recalculatePrice does to this field can retrigger it.
            editText.removeTextChangedListener(this);
            recalculatePrice();
            editText.addTextChangedListener(this);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    public void onRoundedClicked(View v) {
        String priceStr = priceOutput.getText().toString();
        if (!AppHelper.isNullOrEmpty(priceStr)) {
            // Rounds half up to a whole number, so 62.5 becomes 63 and 62.49 becomes 62. The
            // result is then shown with two decimals.
            price = (int) Math.round(AppHelper.parseNumber(priceStr));
            priceOutput.setText(AppHelper.formatDecimal(price,2));
        }
    }

    @Override
    public void onSaveClicked(MenuItem menuItem) {
        String priceStr = priceOutput.getText().toString();
        // An empty price blocks saving with a toast, and the activity stays open.
        if (AppHelper.isNullOrEmpty(priceStr)) {
            Toast.makeText(getApplicationContext(), "售价不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        price = AppHelper.parseNumber(priceStr);

        Intent intent = new Intent();
        intent.putExtra("price", price);
        intent.putExtra("position",position);
        // Result code 105 is what the caller checks to read the "price" and "position" extras.
        setResult(105, intent);
        finish();
    }


}
