/*
 * Computes a purchase cost from an original price, a percent discount, a currency rate and a flat
 * fee. It returns the inputs, the currency and the cost to the caller with result code 104. The
 * starting values and the currency come from Intent extras, and Currency.getDefault is used when
 * the currency extras are incomplete. Typing in any of the three input fields triggers
 * PriceTextWatcher, which recomputes and rewrites only the cost field. Picking a currency through
 * CurrencyListActivity recomputes and rewrites every field. The cost field can also be edited by
 * hand or rounded, and its text at save time is what is returned.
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
import android.widget.TextView;
import android.widget.Toast;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.model.Currency;

public class CostCalcActivity extends BaseActivity2 {
    private TextView currencyLabel;
    private EditText originalPriceEdit;
    private EditText discountEdit;
    private EditText feeEdit;
    private EditText costPriceEdit;
    private Currency currency;
    private double originalPrice = 0;
    private double discount = 0;
    private double fee = 0;
    private double costPrice = 0;
    private int position;

    /**
     * Example: original 100, discount 20, rate 6.5 and fee 10 give 100 × 0.8 × 6.5 + 10 = 530. The
     * discount is a percentage and is applied before the rate; the fee is added after the
     * conversion. With no currency nothing is read or changed.
     */
    protected void computeCostPrice() {
        if (currency != null) {
            originalPrice = AppHelper.parseNumber(originalPriceEdit.getText().toString());
            discount = AppHelper.parseNumber(discountEdit.getText().toString());
            fee = AppHelper.parseNumber(feeEdit.getText().toString());

            costPrice = originalPrice * (1 - discount / 100) * currency.getRate() + fee;
        }
    }

    /**
     * With keepCurrentFocus true, only the cost field is rewritten. excludedView skips one input
     * so the field being typed into is not overwritten. Passing (null, false) rewrites everything.
     * A value of zero or less is shown as an empty field rather than "0".
     */
    protected void refreshViews(View excludedView, boolean keepCurrentFocus) {
        if (currency != null && !keepCurrentFocus)
            currencyLabel.setText(String.format("%s 1:%s", currency.getName(), AppHelper.formatDecimal(currency.getRate(), 6)));

        if (originalPriceEdit != excludedView && !keepCurrentFocus)
            if (originalPrice > 0)
                originalPriceEdit.setText(AppHelper.formatDecimal(originalPrice, 2));
            else
                originalPriceEdit.setText("");
        if (discountEdit != excludedView && !keepCurrentFocus) {
            if (discount > 0)
                discountEdit.setText(AppHelper.formatDecimal(discount, 2));
            else
                discountEdit.setText("");
        }
        if (feeEdit != excludedView && !keepCurrentFocus) {
            if (fee > 0)
                feeEdit.setText(AppHelper.formatDecimal(fee, 2));
            else
                feeEdit.setText("");
        }
        // The cost field is rewritten on every call, whatever the flags say.
        if (costPrice > 0)
            costPriceEdit.setText(AppHelper.formatDecimal(costPrice, 2));
        else
            costPriceEdit.setText("");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 103 comes from the currency picker. An id of 0 or less falls back to the default
        // currency, and a full recompute and redraw follows.
        if (resultCode == 103) {
            int currencyId = data.getIntExtra("currencyId", 0);
            if (currencyId > 0)
                currency = Currency.loadById(this, currencyId);
            else
                currency = Currency.getDefault(this);
            computeCostPrice();
            refreshViews(null, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cost_calc);
        setToolbarTitle("进货价格计算");
        costPriceEdit = (EditText) findViewById(R.id.et_cost_price);
        originalPriceEdit = (EditText) findViewById(R.id.et_original_price);
        discountEdit = (EditText) findViewById(R.id.et_discount);
        feeEdit = (EditText) findViewById(R.id.et_fee);
        currencyLabel = (TextView) findViewById(R.id.tv_formatted_selected_currency);

        int currencyId = getIntent().getIntExtra("currencyId", 0);
        String currencyName = getIntent().getStringExtra("currencyName");
        double currencyRate = getIntent().getDoubleExtra("currencyRate", 0);

        // A Currency is built directly from the extras only when the id, the name and a positive
        // rate are all present. Anything less means the default currency is used.
        if (currencyId > 0 &&
                !AppHelper.isNullOrEmpty(currencyName) &&
                currencyRate > 0) {
            currency = new Currency(this);
            currency.setId(currencyId);
            currency.setName(currencyName);
            currency.setRate(currencyRate);
        } else {
            currency = Currency.getDefault(this);
        }

        originalPrice = getIntent().getDoubleExtra("originalPrice", 0);
        discount = getIntent().getDoubleExtra("discount", 0);
        fee = getIntent().getDoubleExtra("fee", 0);
        // The cost is taken from its extra rather than recomputed, so a cost the user had rounded
        // or typed earlier survives reopening.
        costPrice = getIntent().getDoubleExtra("costPrice", 0);
        position = getIntent().getIntExtra("position", 0);

        // This runs before the watchers are attached, so filling in the starting text does not
        // trigger computeCostPrice. That would replace the cost read from the extra.
        refreshViews(null, false);
        originalPriceEdit.addTextChangedListener(new PriceTextWatcher(originalPriceEdit));
        discountEdit.addTextChangedListener(new PriceTextWatcher(discountEdit));
        feeEdit.addTextChangedListener(new PriceTextWatcher(feeEdit));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_with_save, menu);
        bindSaveMenuItem(menu, R.id.action_save);
        return true;
    }

    public void onCurrencyRowClicked(View v) {
        Intent intent = new Intent(this, CurrencyListActivity.class);
        // AsPicker makes the list return the tapped currency with code 103 instead of opening its
        // editor.
        intent.putExtra("AsPicker", true);
        startActivityForResult(intent, 202);
    }

    public void onRoundedClicked(View v) {
        String costPriceText = costPriceEdit.getText().toString();

        if (!AppHelper.isNullOrEmpty(costPriceText)) {
            // Math.round rounds halves up, so 12.49 becomes 12 and 12.5 becomes 13. The result is
            // then shown with two decimals.
            costPrice = (int) Math.round(AppHelper.parseNumber(costPriceText));
            costPriceEdit.setText(AppHelper.formatDecimal(costPrice, 2));
        }
    }

    @Override
    public void onSaveClicked(final MenuItem item) {
        String costPriceText = costPriceEdit.getText().toString();

        // An empty cost blocks saving. Otherwise the inputs are re-read from their text, so the
        // stored values match what is on screen.
        if (AppHelper.isNullOrEmpty(costPriceText)) {
            Toast.makeText(getApplicationContext(), "进货价格不能为空", Toast.LENGTH_SHORT).show();
        } else {
            originalPrice = AppHelper.parseNumber(originalPriceEdit.getText().toString());
            discount = AppHelper.parseNumber(discountEdit.getText().toString());
            fee = AppHelper.parseNumber(feeEdit.getText().toString());
            costPrice = AppHelper.parseNumber(costPriceText);

            Intent intent = new Intent();
            intent.putExtra("currencyId", currency.getId());
            intent.putExtra("currencyName", currency.getName());
            intent.putExtra("currencyRate", currency.getRate());

            intent.putExtra("originalPrice", originalPrice);
            intent.putExtra("discount", discount);
            intent.putExtra("fee", fee);
            intent.putExtra("costPrice", costPrice);

            intent.putExtra("position", position);
            setResult(104, intent);
            finish();
        }
    }

    public class PriceTextWatcher implements TextWatcher {
        private EditText editText;

        public PriceTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * onTextChanged fires after the text has been replaced, so computeCostPrice already sees
         * the new value. Detaching first means no setText during the refresh can call this same
         * watcher again.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            this.editText.removeTextChangedListener(this);
            computeCostPrice();
            refreshViews(this.editText, true);

            // 加上
            this.editText.addTextChangedListener(this);
        }
    }
}
