package com.peltarel.daoye;

import static com.peltarel.daoye.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.widget.TextView;

import com.peltarel.daoye.Activity.CustomerPickerActivity;
import com.peltarel.daoye.Activity.MainActivity;
import com.peltarel.daoye.Activity.OrderPickerActivity;
import com.peltarel.daoye.Activity.PackageDetailActivity;
import com.peltarel.daoye.Activity.PackageListActivity;
import com.peltarel.daoye.Activity.PackageNoteActivity;
import com.peltarel.daoye.model.Customer;
import com.peltarel.daoye.model.Goods;
import com.peltarel.daoye.model.Order;
import com.peltarel.daoye.model.OrderItem;
import com.peltarel.daoye.model.ShipPackage;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXTextObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class PackagesTest {

    /** An order for 张三 with a line of the goods per quantity given, saved. */
    static Order order(String memo, Goods goods, int... quantities) {
        Order order = new Order(RuntimeEnvironment.getApplication());
        order.setCustomerName("张三");
        order.setMemo(memo);
        for (int quantity : quantities) {
            OrderItem line = new OrderItem(RuntimeEnvironment.getApplication());
            line.setGoods(goods);
            line.setQuantity(quantity);
            // Lines of quantity 1 get spec "红" and all others get "蓝". The packing list test
            // relies on this to group lines by spec.
            line.setSpecSelected1(quantity == 1 ? "红" : "蓝");
            order.getOrderItems().add(line);
        }
        order.save();
        return order;
    }

    static PackageListActivity packageList() {
        MainActivity main = OrdersTest.ordersTab();
        click(main, R.id.btn_package);
        return start(PackageListActivity.class, nextStarted(main));
    }

    /** Adds the order in the given row of the order picker to the package. */
    static void pickOrder(PackageDetailActivity editor, int row) {
        editor.onItemNewClicked(null);
        OrderPickerActivity picker = open(editor, OrderPickerActivity.class);
        ((RecyclerView) picker.findViewById(R.id.recycler_orders)).getChildAt(row).performClick();
        // The order is only added once the picker's result reaches the editor.
        returnResult(editor, picker);
    }

    @Test
    public void packageOfTwoOrdersIsSavedAndReopened() {
        Goods cup = OrdersTest.goods("茶杯", 8, 10);
        Order first = order("", cup, 1);
        Order second = order("", cup, 2);
        Customer customer = new Customer(RuntimeEnvironment.getApplication());
        customer.setCustomerName("张三");
        customer.save();

        PackageListActivity list = packageList();
        click(list, R.id.btn_add);
        PackageDetailActivity editor = start(PackageDetailActivity.class, nextStarted(list));
        editor.onCustomerPickerClicked(null);
        CustomerPickerActivity customers = open(editor, CustomerPickerActivity.class);
        ((RecyclerView) customers.findViewById(R.id.recycler_customers)).getChildAt(0).performClick();
        returnResult(editor, customers);
        pickOrder(editor, 0);
        pickOrder(editor, 1);
        // The two orders hold 1 and 2 pieces, so the total is 3.
        assertTrue(((TextView) editor.findViewById(R.id.tv_package_stat)).getText().toString().startsWith("总计 3件商品"));
        // Marking the package shipped before saving is what gives the status 1 checked below.
        click(editor, R.id.btn_shipped);
        clickMenu(editor, R.id.action_save);
        assertTrue(editor.isFinishing());

        ShipPackage saved = ShipPackage.listAll(editor).get(0);
        assertEquals(1, saved.getShipStatus());
        // Saving links each order to the package by the package's id.
        assertEquals(saved.getId(), Order.loadById(editor, first.getId()).getPackageId());
        assertEquals(saved.getId(), Order.loadById(editor, second.getId()).getPackageId());
        list = packageList();
        RecyclerView packages = (RecyclerView) list.findViewById(R.id.recycler_packages);
        assertTrue(texts(packages), texts(packages).contains("张三") && texts(packages).contains("茶杯"));
        packages.getChildAt(0).performClick();
        editor = start(PackageDetailActivity.class, nextStarted(list));
        // The reopened package shows one row per order, not one per piece.
        assertEquals(2, ((RecyclerView) editor.findViewById(R.id.recycler_package_items)).getAdapter().getItemCount());
    }

    static ShipPackage packageOf(Order... orders) {
        ShipPackage shipPackage = new ShipPackage(RuntimeEnvironment.getApplication());
        shipPackage.setCustomerName("张三");
        shipPackage.setPackageOrders(new java.util.ArrayList<>(java.util.Arrays.asList(orders)));
        shipPackage.save();
        return shipPackage;
    }

    @Test
    public void orderIsMovedFromAnotherPackageAndRemoved() {
        Goods cup = OrdersTest.goods("茶杯", 8, 10);
        Order moved = order("", cup, 1);
        Order kept = order("", cup, 2);
        Order removed = order("", cup, 3);
        // All three orders start in the old package.
        ShipPackage old = packageOf(moved, kept, removed);

        PackageDetailActivity editor = start(PackageDetailActivity.class);
        type(editor, R.id.et_customer_name, "张三");
        // The picker lists orders newest first, so row 2 is `moved`, the earliest of the three.
        // The package id checks below depend on this order.
        pickOrder(editor, 2);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // An order already in another package is only moved after the positive button is pressed.
        assertEquals("这个订单已经在别的包裹中，是否移入此包裹？", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle lets the dialog's click handler run before the save.
        idle();
        clickMenu(editor, R.id.action_save);
        int newId = Order.loadById(editor, moved.getId()).getPackageId();
        // The moved order carries the new package's id, which is a fresh positive id.
        assertTrue(newId != old.getId() && newId > 0);

        editor = start(PackageDetailActivity.class, new android.content.Intent().putExtra("packageId", old.getId()));
        RecyclerView orders = (RecyclerView) editor.findViewById(R.id.recycler_package_items);
        // The old package keeps the two orders that were not moved.
        assertEquals(2, orders.getAdapter().getItemCount());
        // Row 0 is `removed`, the newest order.
        click(orders.getChildAt(0), R.id.iv_remove);
        clickMenu(editor, R.id.action_save);
        // A removed order belongs to no package, shown as package id 0.
        assertEquals(0, Order.loadById(editor, removed.getId()).getPackageId());
        assertEquals(old.getId(), Order.loadById(editor, kept.getId()).getPackageId());
        assertEquals(newId, Order.loadById(editor, moved.getId()).getPackageId());

        ShipPackage reread = ShipPackage.findById(editor, old.getId());
        // Changing only the ship status and saving neither frees nor drops the orders still in the
        // package.
        reread.setShipStatus(2);
        reread.save();
        assertEquals(old.getId(), Order.loadById(editor, kept.getId()).getPackageId());
        assertEquals(1, ShipPackage.findById(editor, old.getId()).getPackageOrders().size());
    }

    @Test
    public void packingListGroupsTheLinesAndIsSentToWeChat() {
        Goods cup = OrdersTest.goods("茶杯", 8, 10);
        Goods pot = OrdersTest.goods("茶壶", 30, 50);
        // Two lines on one order: one 红 cup and two 蓝 cups.
        Order first = order("", cup, 1, 2);
        Order second = order("", cup, 1);
        OrderItem potLine = new OrderItem(RuntimeEnvironment.getApplication());
        potLine.setGoods(pot);
        potLine.setQuantity(4);
        // The pot line sets no spec, so the packing list shows it without parentheses.
        second.getOrderItems().add(potLine);
        second.save();
        ShipPackage shipPackage = packageOf(first, second);

        PackageDetailActivity editor = start(PackageDetailActivity.class, new android.content.Intent().putExtra("packageId", shipPackage.getId()));
        clickMenu(editor, R.id.action_show_goods_in_package);
        PackageNoteActivity note = start(PackageNoteActivity.class, nextStarted(editor));
        String text = ((TextView) note.findViewById(R.id.et_note)).getText().toString();
        // Lines of the same goods and spec are summed across orders: 红 cups 1 + 1 = 2, 蓝 cups 2,
        // pots 4.
        assertTrue(text, text.contains("茶壶 x4") && text.contains("茶杯(红) x2") && text.contains("茶杯(蓝) x2"));
        clickMenu(note, R.id.action_share2wechat);
        // The last request sent is the share. It goes to a chat session and carries the note text
        // as shown.
        SendMessageToWX.Req sent = (SendMessageToWX.Req) WXAPIFactory.sent.get(WXAPIFactory.sent.size() - 1);
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent.scene);
        assertEquals(text, ((WXTextObject) sent.message.mediaObject).text);
    }

    @Test
    public void orderPickerFiltersWhileTyping() {
        Goods cup = OrdersTest.goods("茶杯", 8, 10);
        order("顺丰", cup, 1);
        order("圆通", cup, 1);
        PackageDetailActivity editor = start(PackageDetailActivity.class);
        editor.onItemNewClicked(null);
        OrderPickerActivity picker = open(editor, OrderPickerActivity.class);
        // The search view only exists once the menu is built, and it is expanded before a query is
        // set.
        SearchView search = (SearchView) MenuItemCompat.getActionView(clickMenu(picker, R.id.action_search).findItem(R.id.action_search));
        search.setIconified(false);
        // The query is not submitted; the list filters on each change of the text.
        search.setQuery("圆", false);
        idle();
        RecyclerView orders = (RecyclerView) picker.findViewById(R.id.recycler_orders);
        // Only the order with memo "圆通" matches "圆".
        assertEquals(1, orders.getAdapter().getItemCount());
        orders.getChildAt(0).performClick();
        // A pick finishes the picker with this result code and the order's id in "orderId".
        assertEquals(116, shadowOf(picker).getResultCode());
        assertEquals("圆通", Order.loadById(picker, shadowOf(picker).getResultIntent().getIntExtra("orderId", 0)).getMemo());

        // After a rotation the restored list still searches and picks.
        org.robolectric.android.controller.ActivityController<OrderPickerActivity> turned =
                org.robolectric.Robolectric.buildActivity(OrderPickerActivity.class).setup().recreate();
        // This picker is built and recreated on its own, not started from the editor.
        idle();
        search = (SearchView) MenuItemCompat.getActionView(clickMenu(turned.get(), R.id.action_search).findItem(R.id.action_search));
        search.setIconified(false);
        search.setQuery("顺", false);
        idle();
        orders = (RecyclerView) turned.get().findViewById(R.id.recycler_orders);
        assertEquals(1, orders.getAdapter().getItemCount());
        orders.getChildAt(0).performClick();
        assertEquals(116, shadowOf(turned.get()).getResultCode());
    }

    @Test
    public void packageEditorRefusesEmptyDuplicateOrUnnamedPackages() {
        Goods cup = OrdersTest.goods("茶杯", 8, 10);
        order("", cup, 1);
        // An order with no lines.
        Order empty = new Order(RuntimeEnvironment.getApplication());
        empty.setCustomerName("李四");
        empty.save();

        PackageDetailActivity editor = start(PackageDetailActivity.class);
        // The checks run in order: customer name first, then at least one order.
        clickMenu(editor, R.id.action_save);
        assertEquals("请填写顾客姓名", ShadowToast.getTextOfLatestToast());
        type(editor, R.id.et_customer_name, "张三");
        clickMenu(editor, R.id.action_save);
        assertEquals("至少添加一个订单", ShadowToast.getTextOfLatestToast());
        pickOrder(editor, 0);
        // Row 0 is the newest order, the empty one. It is refused and not added.
        assertEquals("空订单不能拼箱", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        pickOrder(editor, 1);
        // Picking the same order again shows a dialog and keeps a single row.
        pickOrder(editor, 1);
        assertEquals("这个订单已经在这个包裹中", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, ((RecyclerView) editor.findViewById(R.id.recycler_package_items)).getAdapter().getItemCount());
        assertFalse(editor.isFinishing());
        // None of the refused saves stored a package.
        assertTrue(ShipPackage.listAll(editor).isEmpty());
    }

    @Test
    public void scannedShipmentIsAddedToThePackageMemo() {
        PackageDetailActivity editor = start(PackageDetailActivity.class);
        // The scan is started for a result. The scanned code comes back in the zxing Scan.RESULT
        // extra.
        editor.onScanBtnClicked(null);
        org.robolectric.shadows.ShadowActivity.IntentForResult scan = shadowOf(editor).getNextStartedActivityForResult();
        shadowOf(editor).receiveResult(scan.intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().putExtra(com.google.zxing.client.android.Intents.Scan.RESULT, "SF999"));
        idle();
        // The shipment dialog is a fragment found by its tag. The company and the scanned number
        // go into the memo as "[company:number]".
        android.view.View dialog = editor.getFragmentManager().findFragmentByTag("shipmentDialog").getView();
        type(dialog, R.id.et_company_name, "顺丰");
        click(dialog, R.id.iv_save);
        assertEquals("[顺丰:SF999]", ((TextView) editor.findViewById(R.id.et_memo)).getText().toString());
    }
}
