/*
 * Lets the user edit six agency price tiers for one item and returns all six to the caller with
 * result code 121. Starting prices come from the launching Intent, and tier labels come from
 * AgencyLevelStore. Each tier has a calculator icon that opens PriceCalcActivity with the purchase
 * price and the tier index as "position". When a 105 result comes back, onActivityResult writes
 * the returned "price" into the field at that index. Between load and save the text fields hold
 * the working values, so whatever a field shows when save is tapped is what goes back.
 */
package com.peltarel.daoye.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.Utility.ZeroFocusListener;
import com.peltarel.daoye.model.AgencyLevelStore;

import java.util.ArrayList;

/**
 * Edits six agency price tiers for one item; prices arrive and leave as Intent extras keyed
 * "agencyPrice", "agencyPrice2".."agencyPrice6", and those exact keys must match the caller.
 */
public class AgencyPriceActivity extends BaseActivity2 {
    /**
     * Read from the "purchasePrice" extra with a default of 0; it is never edited here and is only
     * forwarded to the calculator as "costPrice".
     */
    private double purchasePrice = 0;
    /**
     * The six double fields are written only twice: from the Intent in onCreate and from the text
     * fields in onSaveClicked. Calculator results skip them and go straight into the text fields.
     */
    private double agencyPrice1 = 0;
    private double agencyPrice2 = 0;
    private double agencyPrice3 = 0;
    private double agencyPrice4 = 0;
    private double agencyPrice5 = 0;
    private double agencyPrice6 = 0;
    /**
     * The widgets numbered 1 to 6 match positions 0 to 5, the indexes that openPriceCalculator
     * sends out and onActivityResult switches on.
     */
    private TextInputEditText priceEdit1;
    private TextInputEditText priceEdit2;
    private TextInputEditText priceEdit3;
    private TextInputEditText priceEdit4;
    private TextInputEditText priceEdit5;
    private TextInputEditText priceEdit6;
    private TextInputLayout priceLayout1;
    private TextInputLayout priceLayout2;
    private TextInputLayout priceLayout3;
    private TextInputLayout priceLayout4;
    private TextInputLayout priceLayout5;
    private TextInputLayout priceLayout6;

    /**
     * A single listener instance is shared by all six fields, so any state it keeps is shared
     * across them.
     */
    private ZeroFocusListener focusListener = new ZeroFocusListener();

    /**
     * The position must come back unchanged in the result's "position" extra, because it is the
     * only thing that tells onActivityResult which field to fill. Returns are matched by result
     * code, not by request code 203.
     */
    public void openPriceCalculator(int position) {
        Intent intent = new Intent(this, PriceCalcActivity.class);
        intent.putExtra("costPrice", purchasePrice);
        intent.putExtra("position", position);
        startActivityForResult(intent, 203);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Example: a returned price of 12.5 with position 2 sets priceEdit3 to formatDecimal(12.5,
        // 2). A position outside 0 to 5 matches no case, so nothing changes. A result with no
        // "position" extra defaults to 0 and fills the first field.
        if (resultCode == 105) {
            double returnedPrice = data.getDoubleExtra("price", 0);

            String priceStr = AppHelper.formatDecimal(returnedPrice, 2);
            int position = data.getIntExtra("position", 0);
            switch (position) {
                case 0:
                    priceEdit1.setText(priceStr);
                    break;
                case 1:
                    priceEdit2.setText(priceStr);
                    break;
                case 2:
                    priceEdit3.setText(priceStr);
                    break;
                case 3:
                    priceEdit4.setText(priceStr);
                    break;
                case 4:
                    priceEdit5.setText(priceStr);
                    break;
                case 5:
                    priceEdit6.setText(priceStr);
                    break;
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before any findViewById call below, or those lookups find
        // nothing.
        setContentView(R.layout.activity_agency_price);
        setToolbarTitle("编辑代理价格");
        priceEdit1 = (TextInputEditText) findViewById(R.id.et_agency_price);
        priceEdit2 = (TextInputEditText) findViewById(R.id.et_agency_price2);
        priceEdit3 = (TextInputEditText) findViewById(R.id.et_agency_price3);
        priceEdit4 = (TextInputEditText) findViewById(R.id.et_agency_price4);
        priceEdit5 = (TextInputEditText) findViewById(R.id.et_agency_price5);
        priceEdit6 = (TextInputEditText) findViewById(R.id.et_agency_price6);

        priceLayout1 = (TextInputLayout) findViewById(R.id.til_price1);
        priceLayout2 = (TextInputLayout) findViewById(R.id.til_price2);
        priceLayout3 = (TextInputLayout) findViewById(R.id.til_price3);
        priceLayout4 = (TextInputLayout) findViewById(R.id.til_price4);
        priceLayout5 = (TextInputLayout) findViewById(R.id.til_price5);
        priceLayout6 = (TextInputLayout) findViewById(R.id.til_price6);

        // Missing extras default to 0, so a new item shows a formatted zero in all six fields
        // rather than blanks.
        purchasePrice = getIntent().getDoubleExtra("purchasePrice", 0);
        agencyPrice1 = getIntent().getDoubleExtra("agencyPrice", 0);
        agencyPrice2 = getIntent().getDoubleExtra("agencyPrice2", 0);
        agencyPrice3 = getIntent().getDoubleExtra("agencyPrice3", 0);
        agencyPrice4 = getIntent().getDoubleExtra("agencyPrice4", 0);
        agencyPrice5 = getIntent().getDoubleExtra("agencyPrice5", 0);
        agencyPrice6 = getIntent().getDoubleExtra("agencyPrice6", 0);

        // The list must hold at least six labels, because get(5) throws IndexOutOfBoundsException
        // on a shorter list.
        ArrayList<String> agencyLevels = AgencyLevelStore.loadLevels(this);
        priceLayout1.setHint(agencyLevels.get(0));
        priceLayout2.setHint(agencyLevels.get(1));
        priceLayout3.setHint(agencyLevels.get(2));
        priceLayout4.setHint(agencyLevels.get(3));
        priceLayout5.setHint(agencyLevels.get(4));
        priceLayout6.setHint(agencyLevels.get(5));

        priceEdit1.setText(AppHelper.formatDecimal(agencyPrice1, 2));
        priceEdit2.setText(AppHelper.formatDecimal(agencyPrice2, 2));
        priceEdit3.setText(AppHelper.formatDecimal(agencyPrice3, 2));
        priceEdit4.setText(AppHelper.formatDecimal(agencyPrice4, 2));
        priceEdit5.setText(AppHelper.formatDecimal(agencyPrice5, 2));
        priceEdit6.setText(AppHelper.formatDecimal(agencyPrice6, 2));

        // Each of the six click listeners fixes one index. If the icons are reordered, the
        // index-to-field mapping in the switch in onActivityResult has to be changed to match.
        View priceCalc1 = findViewById(R.id.iv_price_calc1);
        priceCalc1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPriceCalculator(0);
            }
        });

        View priceCalc2 = findViewById(R.id.iv_price_calc2);
        priceCalc2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPriceCalculator(1);
            }
        });

        View priceCalc3 = findViewById(R.id.iv_price_calc3);
        priceCalc3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPriceCalculator(2);
            }
        });

        View priceCalc4 = findViewById(R.id.iv_price_calc4);
        priceCalc4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPriceCalculator(3);
            }
        });

        View priceCalc5 = findViewById(R.id.iv_price_calc5);
        priceCalc5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPriceCalculator(4);
            }
        });

        View priceCalc6 = findViewById(R.id.iv_price_calc6);
        priceCalc6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPriceCalculator(5);
            }
        });

        priceEdit1.setOnFocusChangeListener(focusListener);
        priceEdit2.setOnFocusChangeListener(focusListener);
        priceEdit3.setOnFocusChangeListener(focusListener);
        priceEdit4.setOnFocusChangeListener(focusListener);
        priceEdit5.setOnFocusChangeListener(focusListener);
        priceEdit6.setOnFocusChangeListener(focusListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_with_save, menu);
        // The inflated save item is handed to the base class. onSaveClicked is an override that no
        // shown code calls directly.
        bindSaveMenuItem(menu, R.id.action_save);
        return true;
    }

    @Override
    public void onSaveClicked(final MenuItem item) {
        // Prices are read back from the text, so a value typed by hand and a value filled in by
        // the calculator are treated the same way.
        agencyPrice1 = AppHelper.parseNumber(priceEdit1.getText().toString());
        agencyPrice2 = AppHelper.parseNumber(priceEdit2.getText().toString());
        agencyPrice3 = AppHelper.parseNumber(priceEdit3.getText().toString());
        agencyPrice4 = AppHelper.parseNumber(priceEdit4.getText().toString());
        agencyPrice5 = AppHelper.parseNumber(priceEdit5.getText().toString());
        agencyPrice6 = AppHelper.parseNumber(priceEdit6.getText().toString());

        Intent intent = new Intent();
        intent.putExtra("agencyPrice", agencyPrice1);
        intent.putExtra("agencyPrice2", agencyPrice2);
        intent.putExtra("agencyPrice3", agencyPrice3);
        intent.putExtra("agencyPrice4", agencyPrice4);
        intent.putExtra("agencyPrice5", agencyPrice5);
        intent.putExtra("agencyPrice6", agencyPrice6);

        // The caller's own "position" extra is echoed back so it can tell which of its rows these
        // prices belong to. It defaults to 0 if the caller sent none.
        int position = getIntent().getIntExtra("position", 0);
        intent.putExtra("position", position);
        setResult(121, intent);
        finish();
    }
}
