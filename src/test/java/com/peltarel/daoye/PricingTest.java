package com.peltarel.daoye;

import static com.peltarel.daoye.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.peltarel.daoye.Activity.AgencyLevelListActivity;
import com.peltarel.daoye.Activity.AgencyPriceActivity;
import com.peltarel.daoye.Activity.CostCalcActivity;
import com.peltarel.daoye.Activity.CurrencyDetailActivity;
import com.peltarel.daoye.Activity.CurrencyListActivity;
import com.peltarel.daoye.Activity.GoodsDetailActivity;
import com.peltarel.daoye.Activity.MainActivity;
import com.peltarel.daoye.Activity.PriceCalcActivity;
import com.peltarel.daoye.model.AgencyLevelStore;
import com.peltarel.daoye.model.Currency;
import com.peltarel.daoye.model.Goods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class PricingTest {

    static GoodsDetailActivity newEditor(String name) {
        GoodsDetailActivity editor = start(GoodsDetailActivity.class);
        type(editor, R.id.et_name, name);
        return editor;
    }

    static View row(GoodsDetailActivity editor) {
        return ((RecyclerView) editor.findViewById(R.id.recycler_price_for_spec)).getChildAt(0);
    }

    static String text(android.app.Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /** Adds a currency through the manager opened from MainActivity's menu. */
    static CurrencyListActivity addCurrency(String name, String rate) {
        MainActivity main = start(MainActivity.class);
        clickMenu(main, R.id.action_currencies);
        CurrencyListActivity list = start(CurrencyListActivity.class, nextStarted(main));
        list.onFABClicked(null);
        CurrencyDetailActivity detail = open(list, CurrencyDetailActivity.class);
        type(detail, R.id.et_currency_name, name);
        type(detail, R.id.et_currency_rate, rate);
        clickMenu(detail, R.id.action_save);
        returnResult(list, detail);
        return list;
    }

    /** Opens the cost calculator of the editor's first price group, picks the currency and types the figures. */
    static CostCalcActivity costCalc(GoodsDetailActivity editor, int currencyRow, String price, String discount, String fee) {
        click(row(editor), R.id.iv_cost_calc);
        CostCalcActivity calc = open(editor, CostCalcActivity.class);
        calc.onCurrencyRowClicked(null);
        CurrencyListActivity picker = open(calc, CurrencyListActivity.class);
        ((RecyclerView) picker.findViewById(R.id.recycler_currencies)).getChildAt(currencyRow).performClick();
        // When opened as a picker, the currency list finishes with this result code.
        assertEquals(103, shadowOf(picker).getResultCode());
        returnResult(calc, picker);
        type(calc, R.id.et_original_price, price);
        type(calc, R.id.et_discount, discount);
        type(calc, R.id.et_fee, fee);
        return calc;
    }

    @Test
    public void costIsComputedFromPriceDiscountRateAndFee() {
        addCurrency("美元", "6.5");
        GoodsDetailActivity editor = newEditor("相机");
        // Row 1 is the added currency, because the list already holds one currency before any is
        // added (see emptyInputIsRefused).
        CostCalcActivity calc = costCalc(editor, 1, "100", "20", "10");
        // 100 less the discount of 20 is 80. At rate 6.5 that is 520, and the fee of 10 is added
        // after conversion, giving 530.
        assertEquals("530", text(calc, R.id.et_cost_price));
        clickMenu(calc, R.id.action_save);
        returnResult(editor, calc);
        clickMenu(editor, R.id.action_save);

        Goods goods = Goods.queryAll(editor).get(0);
        assertEquals(530, goods.getPurchasePrice(), 0.001);
        assertEquals("美元", goods.getCurrencyName());
        // The currency and discount are saved with the goods, which is what lets a later rate
        // change reprice it.
        assertEquals(20, goods.getOriginalDiscount(), 0.001);

        // A rate of "." is not a number, yet the currency is still saved, with rate 0.
        addCurrency("日元", ".");
        Currency yen = Currency.loadAll(editor).get(Currency.loadAll(editor).size() - 1);
        assertEquals("日元", yen.getName());
        assertEquals(0, yen.getRate(), 0.001);
    }

    @Test
    public void priceIsComputedFromCost() {
        GoodsDetailActivity editor = newEditor("相机");
        type(row(editor), R.id.et_purchase_price, "100");
        click(row(editor), R.id.iv_price_calc);
        PriceCalcActivity calc = open(editor, PriceCalcActivity.class);
        assertEquals("100", text(calc, R.id.et_cost));
        type(calc, R.id.et_profit, "20");
        type(calc, R.id.et_fee, "5.5");
        // 100 cost plus 20 profit plus 5.5 fee gives 125.5.
        assertEquals("125.5", text(calc, R.id.et_price));
        // Rounding turns 125.5 into the saved price of 126.
        calc.onRoundedClicked(null);
        clickMenu(calc, R.id.action_save);
        returnResult(editor, calc);
        clickMenu(editor, R.id.action_save);
        assertEquals(126, Goods.queryAll(editor).get(0).getPrice(), 0.001);
    }

    @Test
    public void sixAgencyPricesAreSaved() {
        GoodsDetailActivity editor = newEditor("相机");
        type(row(editor), R.id.et_purchase_price, "100");
        click(row(editor), R.id.agent_price_holder);
        AgencyPriceActivity agency = open(editor, AgencyPriceActivity.class);
        // The third price is left empty and filled by the price calculator below.
        String[] typed = {"180", "170", null, "150", "140", "130"};
        int[] fields = {R.id.et_agency_price, R.id.et_agency_price2, R.id.et_agency_price3, R.id.et_agency_price4,
                R.id.et_agency_price5, R.id.et_agency_price6};
        for (int i = 0; i < 6; i++) {
            if (typed[i] != null) type(agency, fields[i], typed[i]);
        }
        click(agency, R.id.iv_price_calc3);
        PriceCalcActivity calc = open(agency, PriceCalcActivity.class);
        // From the purchase price of 100, a profit of 60 gives 160 for the third level.
        type(calc, R.id.et_profit, "60");
        clickMenu(calc, R.id.action_save);
        returnResult(agency, calc);
        clickMenu(agency, R.id.action_save);
        assertEquals(121, shadowOf(agency).getResultCode());
        returnResult(editor, agency);
        clickMenu(editor, R.id.action_save);

        Goods goods = Goods.queryAll(editor).get(0);
        assertArrayEquals(new double[]{180, 170, 160, 150, 140, 130}, new double[]{goods.getAgencyPrice(), goods.getAgencyPrice2(),
                goods.getAgencyPrice3(), goods.getAgencyPrice4(), goods.getAgencyPrice5(), goods.getAgencyPrice6()}, 0.001);
    }

    @Test
    public void sixLevelNamesAreSavedAndReadBack() {
        MainActivity main = start(MainActivity.class);
        clickMenu(main, R.id.action_agency_levels);
        AgencyLevelListActivity levels = start(AgencyLevelListActivity.class, nextStarted(main));
        int[] fields = {R.id.et_agency_level_name_1, R.id.et_agency_level_name_2, R.id.et_agency_level_name_3,
                R.id.et_agency_level_name_4, R.id.et_agency_level_name_5, R.id.et_agency_level_name_6};
        for (int i = 0; i < 6; i++) type(levels, fields[i], "级别" + (i + 1));
        clickMenu(levels, R.id.action_save);
        assertEquals(113, shadowOf(levels).getResultCode());

        assertEquals(Arrays.asList("级别1", "级别2", "级别3", "级别4", "级别5", "级别6"), AgencyLevelStore.reloadLevels(levels));
        // A newly started screen reads the saved names back.
        assertEquals("级别6", text(start(AgencyLevelListActivity.class), R.id.et_agency_level_name_6));

        // A list of fewer than six names is not stored, and the six saved names stay.
        AgencyLevelStore.saveLevels(levels, new ArrayList<>(Arrays.asList("甲", "乙", "丙", "丁")));
        assertEquals("级别1", AgencyLevelStore.reloadLevels(levels).get(0));
    }

    @Test
    public void changedRateRepricesGoodsInThatCurrency() {
        CurrencyListActivity list = addCurrency("美元", "7");
        GoodsDetailActivity editor = newEditor("相机");
        // Rate 7 with no discount or fee turns 100 into 700.
        CostCalcActivity calc = costCalc(editor, 1, "100", "0", "0");
        clickMenu(calc, R.id.action_save);
        returnResult(editor, calc);
        clickMenu(editor, R.id.action_save);
        assertEquals(700, Goods.queryAll(editor).get(0).getPurchasePrice(), 0.001);

        ((RecyclerView) list.findViewById(R.id.recycler_currencies)).getChildAt(1).performClick();
        CurrencyDetailActivity detail = open(list, CurrencyDetailActivity.class);
        assertEquals("美元", text(detail, R.id.et_currency_name));
        type(detail, R.id.et_currency_rate, "7.2");
        clickMenu(detail, R.id.action_save);
        returnResult(list, detail);
        // Closing the list after a rate change finishes it with this result code.
        clickMenu(list, R.id.action_close);
        assertEquals(102, shadowOf(list).getResultCode());

        Goods goods = Goods.queryAll(editor).get(0);
        // The new rate reprices goods bought in that currency: 100 × 7.2 = 720.
        assertEquals(720, goods.getPurchasePrice(), 0.001);
        assertEquals(7.2, Currency.loadAll(editor).get(1).getRate(), 0.001);
    }

    @Test
    public void emptyInputIsRefused() {
        CostCalcActivity cost = start(CostCalcActivity.class);
        clickMenu(cost, R.id.action_save);
        assertEquals("进货价格不能为空", ShadowToast.getTextOfLatestToast());
        PriceCalcActivity price = start(PriceCalcActivity.class);
        clickMenu(price, R.id.action_save);
        assertEquals("售价不能为空", ShadowToast.getTextOfLatestToast());
        CurrencyDetailActivity currency = start(CurrencyDetailActivity.class);
        clickMenu(currency, R.id.action_save);
        assertEquals("请填写汇率名称", ShadowToast.getTextOfLatestToast());
        type(currency, R.id.et_currency_name, "日元");
        clickMenu(currency, R.id.action_save);
        assertEquals("请填写当前", ShadowToast.getTextOfLatestToast());
        AgencyLevelListActivity levels = start(AgencyLevelListActivity.class);
        // Clearing the fourth name is refused with a message naming that level.
        type(levels, R.id.et_agency_level_name_4, "");
        clickMenu(levels, R.id.action_save);
        assertEquals("请填写第四级代理名称", ShadowToast.getTextOfLatestToast());
        // No refused save closes its screen.
        for (android.app.Activity screen : new android.app.Activity[]{cost, price, currency, levels}) {
            assertFalse(screen.isFinishing());
        }
        // Only the currency present from the start remains; neither refused currency was stored.
        assertEquals(1, Currency.loadAll(cost).size());
    }
}
