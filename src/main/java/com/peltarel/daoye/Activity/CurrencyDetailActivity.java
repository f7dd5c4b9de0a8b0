/*
 * Creates or edits one currency's name and rate. With a positive "currencyId" extra it loads that
 * currency and fills both fields, showing the rate with six decimals. Save requires both fields to
 * be non-empty, writes through Currency.save, and returns result code 102 with no data.
 */
package com.peltarel.daoye.Activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.model.Currency;

public class CurrencyDetailActivity extends BaseActivity2 {
    private Currency currency;
    private EditText nameEdit;
    private EditText rateEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_currency_detail);
        setToolbarTitle("汇率编辑");
        nameEdit = (EditText) findViewById(R.id.et_currency_name);
        rateEdit = (EditText) findViewById(R.id.et_currency_rate);

        int currencyId = getIntent().getIntExtra("currencyId", 0);

        // If the id matches no stored currency, currency stays null and saving creates a new
        // record instead of updating one.
        if (currencyId > 0) {
            currency = Currency.loadById(this, currencyId);
            if (currency != null) {
                nameEdit.setText(currency.getName());
                rateEdit.setText(AppHelper.formatDecimal(currency.getRate(), 6));
            }
        }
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
        String rate = rateEdit.getText().toString();

        // The name is checked before the rate, so only one message is shown per tap.
        if (AppHelper.isNullOrEmpty(name)) {
            Toast.makeText(getApplicationContext(), "请填写汇率名称", Toast.LENGTH_SHORT).show();
        } else if (AppHelper.isNullOrEmpty(rate)) {
            Toast.makeText(getApplicationContext(), "请填写当前", Toast.LENGTH_SHORT).show();
        } else {
            // A new Currency is made only when nothing was loaded, so editing keeps the loaded
            // object and its id.
            if (currency == null)
                currency = new Currency(this);

            currency.setName(name);
            // Text that is not a number, such as a lone ".", is read as 0.
            currency.setRate(AppHelper.parseNumber(rate));

            currency.save();
            setResult(102);
            finish();
        }
    }

}
