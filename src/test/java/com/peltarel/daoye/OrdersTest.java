package com.peltarel.daoye;

import static com.peltarel.daoye.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.peltarel.daoye.Activity.AccountSalesByGoodsActivity;
import com.peltarel.daoye.Activity.CustomerDetailActivity;
import com.peltarel.daoye.Activity.CustomerPickerActivity;
import com.peltarel.daoye.Activity.GoodsDetailActivity;
import com.peltarel.daoye.Activity.GoodsPickerActivity;
import com.peltarel.daoye.Activity.MainActivity;
import com.peltarel.daoye.Activity.OrderDetailActivity;
import com.peltarel.daoye.Activity.VipUpdateActivity;
import com.peltarel.daoye.model.Customer;
import com.peltarel.daoye.model.Goods;
import com.peltarel.daoye.model.Order;
import com.peltarel.daoye.model.OrderItem;
import com.peltarel.daoye.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class OrdersTest {

    /**
     * Each test starts without a stored user, and the daily order limit test relies on that.
     * Agency levels are also reloaded for the application.
     */
    @Before
    public void noUser() {
        User.clearUsers(RuntimeEnvironment.getApplication());
        com.peltarel.daoye.model.AgencyLevelStore.reloadLevels(RuntimeEnvironment.getApplication());
    }

    /**
     * Saves goods with an empty asset list, i.e. without pictures, at the given purchase cost and
     * selling price.
     */
    static Goods goods(String name, double cost, double price) {
        Goods goods = new Goods(RuntimeEnvironment.getApplication());
        goods.setProductName(name);
        goods.setPurchasePrice(cost);
        goods.setPrice(price);
        goods.setAssetIds(new ArrayList<Integer>());
        goods.save();
        return goods;
    }

    /**
     * Tab 1 holds the orders list. idle() lets the tab change settle before the list is read.
     */
    static MainActivity ordersTab() {
        MainActivity main = start(MainActivity.class);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        return main;
    }

    static RecyclerView orderList(MainActivity main) {
        return (RecyclerView) main.findViewById(R.id.recycler_orders);
    }

    /** Picks the goods at the row through GoodsPickerActivity and saves its line with the quantity. */
    static void addLine(OrderDetailActivity editor, int goodsRow, String quantity) {
        editor.onItemNewClicked(null);
        GoodsPickerActivity picker = open(editor, GoodsPickerActivity.class);
        ((RecyclerView) picker.findViewById(R.id.recycler_goods)).getChildAt(goodsRow).performClick();
        // Returns the picker's result to the editor, which then opens the line dialog used below.
        returnResult(editor, picker);
        View dialog = editor.getFragmentManager().findFragmentByTag("goodsItemDialog").getView();
        type(dialog, R.id.et_quantity, quantity);
        click(dialog, R.id.iv_save);
    }

    /** A new order for a customer added in the customer picker, with two lines from two goods. */
    static OrderDetailActivity newOrder(MainActivity main, String customer) {
        main.findViewById(R.id.fab).performClick();
        OrderDetailActivity editor = start(OrderDetailActivity.class, nextStarted(main));
        editor.onCustomerPickerClicked(null);
        CustomerPickerActivity customers = open(editor, CustomerPickerActivity.class);
        customers.onAddCustomerClicked(null);
        CustomerDetailActivity detail = open(customers, CustomerDetailActivity.class);
        type(detail, R.id.et_name, customer);
        // This phone number is later checked against the editor's customer field.
        type(detail, R.id.et_tel, "13800000000");
        clickMenu(detail, R.id.action_save);
        returnResult(customers, detail);
        ((RecyclerView) customers.findViewById(R.id.recycler_customers)).getChildAt(0).performClick();
        returnResult(editor, customers);
        // Row 0 gets quantity 2 and row 1 gets quantity 1. The totals asserted by callers depend
        // on this.
        addLine(editor, 0, "2");
        addLine(editor, 1, "1");
        return editor;
    }

    @Test
    public void orderWithTwoLinesForAPickedCustomerIsSavedAndListed() {
        goods("茶杯", 8, 10);
        goods("茶壶", 30, 50);
        MainActivity main = ordersTab();
        OrderDetailActivity editor = newOrder(main, "张三");
        assertEquals("13800000000", ((EditText) editor.findViewById(R.id.et_customer_tel)).getText().toString());
        type(editor, R.id.et_buyer_shipment_fee, "12");
        type(editor, R.id.et_buyer_benefit, "2");
        // 茶壶 x2 at 50 and 茶杯 x1 at 10, plus 12 shipment, less 2 benefit
        assertEquals("120", ((EditText) editor.findViewById(R.id.et_buyer_total_fee)).getText().toString());
        clickMenu(editor, R.id.action_save);
        assertTrue(editor.isFinishing());

        Order order = Order.loadOrders(editor).get(0);
        assertEquals("张三", order.getCustomerName());
        assertEquals(120, order.getBuyerTotalFee(), 0.001);
        // The seller total counts purchase costs only: 2 x 30 + 1 x 8 = 68, without shipment fee
        // or benefit.
        assertEquals(68, order.getSellerTotalFee(), 0.001);
        assertEquals(2, order.getOrderItems().size());
        // The order is linked to the customer created in the picker.
        assertEquals(Customer.loadAll(editor).get(0).getId(), order.getCustomerId());
        String shown = texts(orderList(ordersTab()));
        assertTrue(shown, shown.contains("张三") && shown.contains("茶壶") && shown.contains("120"));
    }

    @Test
    public void orderIsEditedFlaggedPaidAndShipped() {
        goods("茶杯", 8, 10);
        goods("茶壶", 30, 50);
        MainActivity main = ordersTab();
        clickMenu(newOrder(main, "张三"), R.id.action_save);

        // A new MainActivity is started so the list reflects the saved order.
        main = ordersTab();
        orderList(main).getChildAt(0).performClick();
        OrderDetailActivity editor = start(OrderDetailActivity.class, nextStarted(main));
        type(editor, R.id.et_memo, "周五前发货");
        editor.findViewById(R.id.iv_buyer_paid).performClick();
        RecyclerView lines = (RecyclerView) editor.findViewById(R.id.recycler_order_items);
        click(lines.getChildAt(0), R.id.btn_shipment);
        click(editor, R.id.iv_order_flag);
        click(editor.getFragmentManager().findFragmentByTag("orderFlagPickerDialog").getView(), R.id.tv_flag_3);
        clickMenu(editor, R.id.action_save);

        Order order = Order.loadOrders(editor).get(0);
        assertEquals("周五前发货", order.getMemo());
        assertTrue(order.getHasBuyerPaid());
        assertFalse(order.getHasShipped());
        assertTrue(order.getOrderItems().get(0).getHasShipped());
        assertTrue(order.getOrderItems().get(1).getHasBuyerPaid());
        // Tapping tv_flag_3 stored flag index 2.
        assertEquals(2, order.getFlagIndex());
        // Saving an edited order updates it instead of adding a second one.
        assertEquals(1, Order.loadOrders(editor).size());
    }

    static Order order(String customer, String memo, boolean buyerPaid, int flag) {
        Order order = new Order(RuntimeEnvironment.getApplication());
        order.setCustomerName(customer);
        order.setMemo(memo);
        order.setHasBuyerPaid(buyerPaid);
        order.setFlagIndex(flag);
        order.save();
        return order;
    }

    /**
     * Opens the filter dialog through its holder, taps the given row and confirms with OK.
     */
    static void pickFilter(MainActivity main, int holder, String tag, int row) {
        click(main, holder);
        View dialog = main.getFragmentManager().findFragmentByTag(tag).getView();
        ((RecyclerView) dialog.findViewById(R.id.recycler_filter)).getChildAt(row).performClick();
        click(dialog, R.id.tv_ok);
    }

    @Test
    public void ordersAreFilteredByStatusAndFlagAndFoundByMemo() {
        order("张三", "顺丰", true, 0);
        order("李四", "圆通", false, 2);
        order("王五", "顺丰到付", false, 0);
        MainActivity main = ordersTab();
        // Status row 3 keeps only 张三's order, the only one marked paid.
        pickFilter(main, R.id.holder_filter_order_status, "OrderStatusFilterDialog", 3);
        String shown = texts(orderList(main));
        assertTrue(shown, shown.contains("张三") && !shown.contains("李四") && !shown.contains("王五"));

        main = ordersTab();
        // Flag row 2 keeps 李四, whose flag index is 2, and drops the orders with flag 0.
        pickFilter(main, R.id.holder_filter_order_flag, "OrderFlagFilterDialog", 2);
        shown = texts(orderList(main));
        assertTrue(shown, shown.contains("李四") && !shown.contains("张三"));

        main = ordersTab();
        SearchView search = (SearchView) MenuItemCompat.getActionView(clickMenu(main, R.id.action_search).findItem(R.id.action_search));
        search.setIconified(false);
        // The query is set without submitting, yet the list filters by memo text. 顺丰 matches both
        // 顺丰 and 顺丰到付 but not 圆通.
        search.setQuery("顺丰", false);
        idle();
        shown = texts(orderList(main));
        assertTrue(shown, shown.contains("张三") && shown.contains("王五") && !shown.contains("李四"));
    }

    @Test
    public void orderIsDeletedFromTheContextMenu() {
        Order kept = order("张三", "", false, 0);
        Order deleted = order("李四", "", false, 0);
        OrderItem line = new OrderItem(RuntimeEnvironment.getApplication());
        line.setGoods(goods("茶杯", 8, 10));
        line.setQuantity(1);
        deleted.getOrderItems().add(line);
        deleted.save();
        MainActivity main = ordersTab();
        // Row 0 is 李四's order, the one saved last, so the newest order is listed first.
        orderList(main).getChildAt(0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals(1, Order.loadOrders(main).size());
        assertEquals(kept.getId(), Order.loadOrders(main).get(0).getId());
        // Deleting an order also removes its lines.
        assertTrue(OrderItem.loadByOrderId(main, deleted.getId()).isEmpty());
        assertFalse(texts(orderList(main)).contains("李四"));
    }

    /**
     * Saves an order with only a customer name. The editor finishing shows the save was accepted.
     */
    static void saveNewOrder(MainActivity main, String customer) {
        main.findViewById(R.id.fab).performClick();
        OrderDetailActivity editor = start(OrderDetailActivity.class, nextStarted(main));
        type(editor, R.id.et_customer_name, customer);
        clickMenu(editor, R.id.action_save);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void thirdNewOrderOfADayIsRefusedUnlessTheUserIsVip() throws Exception {
        MainActivity main = ordersTab();
        saveNewOrder(main, "一");
        saveNewOrder(main, "二");
        // After two new orders, a third tap on the add button shows the limit dialog instead of
        // the editor.
        main.findViewById(R.id.fab).performClick();
        AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请倒爷喝杯咖啡吧", shadowOf(limit).getTitle().toString());
        // The dialog's positive button leads to VipUpdateActivity.
        limit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(VipUpdateActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        // For a VIP user, the third order of the day is saved.
        vipUser();
        main = ordersTab();
        saveNewOrder(main, "三");
        assertEquals(3, Order.loadOrders(main).size());
    }

    @Test
    public void customerIsAddedAndEdited() {
        CustomerPickerActivity customers = start(CustomerPickerActivity.class);
        customers.onAddCustomerClicked(null);
        CustomerDetailActivity detail = open(customers, CustomerDetailActivity.class);
        clickMenu(detail, R.id.action_save);
        // A customer needs a name before it can be saved.
        assertEquals("请填写客户姓名", ShadowToast.getTextOfLatestToast());
        type(detail, R.id.et_name, "张三");
        clickMenu(detail, R.id.action_save);
        // Saving a customer ends the detail screen with result code 101.
        assertEquals(101, shadowOf(detail).getResultCode());
        returnResult(customers, detail);

        RecyclerView list = (RecyclerView) customers.findViewById(R.id.recycler_customers);
        list.getChildAt(0).performLongClick();
        // The first context menu item opens the customer for editing.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        detail = open(customers, CustomerDetailActivity.class);
        type(detail, R.id.et_address, "上海");
        clickMenu(detail, R.id.action_save);
        returnResult(customers, detail);
        assertEquals("上海", Customer.loadAll(customers).get(0).getAddress());
        assertTrue(texts(list).contains("上海"));
    }

    @Test
    public void salesOfAGoodsListTheOrderLineAndOpenTheOrder() {
        goods("茶杯", 8, 10);
        goods("茶壶", 30, 50);
        clickMenu(newOrder(ordersTab(), "张三"), R.id.action_save);
        // Takes the goods at index 1 of queryAll for the sales view.
        Goods goods = Goods.queryAll(RuntimeEnvironment.getApplication()).get(1);

        GoodsDetailActivity editor = start(GoodsDetailActivity.class, new Intent().putExtra("goodsId", goods.getId()));
        clickMenu(editor, R.id.action_show_account_sales);
        AccountSalesByGoodsActivity sales = start(AccountSalesByGoodsActivity.class, nextStarted(editor));
        // The order saved above has no shipped lines, so one unshipped entry is counted.
        assertTrue(texts(sales.getWindow().getDecorView()).contains("未发货:1"));
        RecyclerView list = (RecyclerView) sales.findViewById(R.id.recycler_account_sales_by_goods);
        assertTrue(texts(list).contains("张三"));
        list.getChildAt(0).performClick();
        Intent opened = nextStarted(sales);
        assertEquals(OrderDetailActivity.class.getName(), opened.getComponent().getClassName());
        // Tapping the row opens that order in the editor by its id.
        assertEquals(Order.loadOrders(sales).get(0).getId(), opened.getIntExtra("orderId", 0));
    }

    @Test
    public void orderDateMustBeWithinTheLastYearAndNotInTheFuture() {
        OrderDetailActivity editor = start(OrderDetailActivity.class);
        // One day ahead and 400 days back must be refused. 30 days back is accepted, and that is
        // the date that gets saved.
        for (int days : new int[]{1, -400, -30}) {
            editor.onDatePickerBtnClicked(null);
            idle();
            AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_YEAR, days);
            ((DatePicker) shadowOf(picker).getView()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            if (days == 1) assertEquals("不能把订单日期设置为未来", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            if (days == -400) assertEquals("不能把订单日期设置在一年以前", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        type(editor, R.id.et_customer_name, "张三");
        clickMenu(editor, R.id.action_save);
        Calendar saved = Calendar.getInstance();
        saved.setTime(Order.loadOrders(editor).get(0).getOrderDate());
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DAY_OF_YEAR, -30);
        // Only the day of year is compared, so the time of day the picker leaves does not matter.
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), saved.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void orderWithoutCustomerNameIsNotSaved() {
        OrderDetailActivity editor = start(OrderDetailActivity.class);
        clickMenu(editor, R.id.action_save);
        assertEquals("请填写顾客姓名", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertTrue(Order.loadOrders(editor).isEmpty());
    }

    @Test
    public void goodsPickerReturnsTheChosenAgencyTierPrice() {
        // Selling price 20, first agency price 15, third-tier price 12.
        Goods goods = goods("茶杯", 8, 20);
        goods.setAgencyPrice(15);
        goods.setAgencyPrice3(12);
        goods.save();
        OrderDetailActivity editor = start(OrderDetailActivity.class);
        editor.onItemNewClicked(null);
        GoodsPickerActivity picker = open(editor, GoodsPickerActivity.class);
        click(((RecyclerView) picker.findViewById(R.id.recycler_goods)).getChildAt(0), R.id.agent_holder);
        View tiers = picker.getFragmentManager().findFragmentByTag("agentPriceSelectionDialog").getView();
        RecyclerView rows = (RecyclerView) tiers.findViewById(R.id.recycler_filter);
        assertTrue(texts(rows), texts(rows).contains("三级代理:12"));
        // Row 2 is the third tier, priced 12.
        rows.getChildAt(2).performClick();
        click(tiers, R.id.tv_ok);
        assertEquals(108, shadowOf(picker).getResultCode());
        Intent picked = shadowOf(picker).getResultIntent();
        // The result carries the tier price 12, the unchanged purchase cost 8 and level 2,
        // matching the row tapped.
        assertEquals(12, picked.getDoubleExtra("price", 0), 0.001);
        assertEquals(8, picked.getDoubleExtra("purchasePrice", 0), 0.001);
        assertEquals(2, picked.getIntExtra("selectedAgencyLevel", -1));
        returnResult(editor, picker);
        View line = editor.getFragmentManager().findFragmentByTag("goodsItemDialog").getView();
        // The line dialog takes the tier price rather than the goods' selling price of 20.
        assertEquals("12", ((EditText) line.findViewById(R.id.et_price)).getText().toString());
    }
}
