package com.peltarel.daoye;

import static com.peltarel.daoye.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.peltarel.daoye.Activity.CustomerReceiptActivity;
import com.peltarel.daoye.Activity.ImageViewActivity;
import com.peltarel.daoye.Activity.MainActivity;
import com.peltarel.daoye.Activity.OrderDetailActivity;
import com.peltarel.daoye.Activity.OrderFlagColorActivity;
import com.peltarel.daoye.Activity.PackageTrackingActivity;
import com.peltarel.daoye.Activity.ScanActivity;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.model.LocalDataCleaner;
import com.peltarel.daoye.model.Order;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * A tall screen lets each RecyclerView lay out all the rows the tests reach with getChildAt. A row
 * that is not laid out would come back null.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class OrderExtrasTest {

    /**
     * Fails with ClassCastException if the view is not a TextView.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void flagNamesAreSavedAndShownInThePickerAndOnTheOrder() {
        MainActivity main = start(MainActivity.class);
        clickMenu(main, R.id.action_flag_names);
        OrderFlagColorActivity names = start(OrderFlagColorActivity.class, nextStarted(main));
        assertEquals("粉色", text(names, R.id.et_flag_name_1));
        type(names, R.id.et_flag_name_1, "急单");
        // An empty second name must block the save and leave every stored name as it was.
        type(names, R.id.et_flag_name_2, "");
        clickMenu(names, R.id.action_save);
        assertEquals("请填写第二个颜色标签的名称", ShadowToast.getTextOfLatestToast());
        assertFalse(names.isFinishing());
        assertEquals("粉色", LocalDataCleaner.getColorNames(names).get(0));
        type(names, R.id.et_flag_name_2, "待付");
        clickMenu(names, R.id.action_save);
        assertTrue(names.isFinishing());
        // Only the two edited names change. The other three defaults keep their places, five names
        // in all.
        assertEquals(Arrays.asList("急单", "待付", "青色", "绿色", "橙色"), LocalDataCleaner.getColorNames(names));

        OrderDetailActivity editor = start(OrderDetailActivity.class);
        click(editor, R.id.iv_order_flag);
        View picker = editor.getFragmentManager().findFragmentByTag("orderFlagPickerDialog").getView();
        // The picker shows the first flag name on tv_flag_2.
        assertEquals("急单", ((TextView) picker.findViewById(R.id.tv_flag_2)).getText().toString());
        click(picker, R.id.tv_flag_2);
        assertEquals("急单", text(editor, R.id.tv_order_flag_name));
    }

    /** Scans from the order editor: opens ScanActivity, which the user leaves for manual entry. */
    static void enterShipment(OrderDetailActivity editor, String company, String number) {
        editor.onScanBtnClicked(null);
        ScanActivity scan = open(editor, ScanActivity.class);
        assertEquals("扫描快递单号", scan.getSupportActionBar().getTitle().toString());
        clickMenu(scan, R.id.action_enter_barcode_manually);
        // Handing the scan result back makes the editor show its shipment dialog.
        returnResult(editor, scan);
        View dialog = editor.getFragmentManager().findFragmentByTag("shipmentDialog").getView();
        type(dialog, R.id.et_company_name, company);
        type(dialog, R.id.et_shipment_no, number);
        click(dialog, R.id.iv_save);
    }

    @Test
    public void shipmentIsAddedToTheMemoAndOfferedByTracking() {
        OrderDetailActivity editor = start(OrderDetailActivity.class);
        type(editor, R.id.et_memo, "易碎");
        enterShipment(editor, "顺丰", "SF123");
        // The shipment is appended to the existing memo as [company:number], e.g. 易碎 + [顺丰:SF123].
        assertEquals("易碎[顺丰:SF123]", text(editor, R.id.et_memo));

        // The tracking dialog offers the saved shipment as its first row.
        clickMenu(editor, R.id.action_tracking_package);
        View dialog = editor.getFragmentManager().findFragmentByTag("trackingPackageDialog").getView();
        ((RecyclerView) dialog.findViewById(R.id.recycler_filter)).getChildAt(0).performClick();
        click(dialog, R.id.tv_ok);
        PackageTrackingActivity tracking = start(PackageTrackingActivity.class, nextStarted(editor));
        String url = shadowOf((WebView) tracking.findViewById(R.id.webView)).getLastLoadedUrl();
        // The tracking page is loaded with the shipment number as its postid parameter.
        assertTrue(url, url.endsWith("postid=SF123"));
    }

    @Test
    public void shipmentChecksTheNumberAndCompanyAndKeepsTheLastFiveCompanies() {
        OrderDetailActivity editor = start(OrderDetailActivity.class);
        enterShipment(editor, "顺丰", "");
        // An empty number is refused with an alert, and the memo stays empty.
        assertEquals("请填写快递单号", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", text(editor, R.id.et_memo));
        for (int i = 1; i <= 7; i++) enterShipment(editor, "快递" + i, "N" + i);
        // Seven companies were entered, but only the last five remain, newest first. 快递1 and 快递2
        // are dropped.
        assertEquals(Arrays.asList("快递7", "快递6", "快递5", "快递4", "快递3"), AppHelper.getStringList(editor, "SP_SHIPMENT_COMPANY_KEY"));
        // A new order without a shipment refuses tracking.
        clickMenu(start(OrderDetailActivity.class), R.id.action_tracking_package);
        assertEquals("此订单不包含物流信息", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scannedCodeReachesTheOpenLineMemoOrTheShipmentDialog() {
        OrdersTest.goods("茶杯", 8, 10);
        OrderDetailActivity editor = start(OrderDetailActivity.class);
        editor.onItemNewClicked(null);
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        // Feeds back the result GoodsPickerActivity gives, code 108 with the goods id and price,
        // without going through the picker.
        shadowOf(editor).receiveResult(pick.intent, 108, new Intent().putExtra("goodsId", 1).putExtra("price", 10.0));
        idle();
        View line = editor.getFragmentManager().findFragmentByTag("goodsItemDialog").getView();
        click(line, R.id.iv_scan_in_goods_item_frag);
        ShadowActivity.IntentForResult scan = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        // A scan started from the line dialog fills that line's memo.
        shadowOf(editor).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "6901234567890"));
        idle();
        assertEquals("6901234567890", ((EditText) line.findViewById(R.id.et_memo)).getText().toString());

        click(line, R.id.iv_save);
        // Once the line is saved, a scan started from the editor fills the shipment number
        // instead.
        editor.onScanBtnClicked(null);
        scan = shadowOf(editor).getNextStartedActivityForResult();
        shadowOf(editor).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "YT888"));
        idle();
        View shipment = editor.getFragmentManager().findFragmentByTag("shipmentDialog").getView();
        assertEquals("YT888", ((EditText) shipment.findViewById(R.id.et_shipment_no)).getText().toString());
    }

    @Test
    public void receiptShowsTheOrderLinesAndTotalsAndIsCopied() {
        OrdersTest.goods("茶杯", 8, 10);
        OrdersTest.goods("茶壶", 30, 50);
        OrderDetailActivity editor = OrdersTest.newOrder(OrdersTest.ordersTab(), "张三");
        type(editor, R.id.et_buyer_shipment_fee, "12");
        clickMenu(editor, R.id.action_copy_buyer_order);
        Intent opened = nextStarted(editor);
        // The copy action leads to a stored order whose id travels as orderId. A value of 0 would
        // mean the extra is missing.
        assertEquals(Order.loadOrders(editor).get(0).getId(), opened.getIntExtra("orderId", 0));
        CustomerReceiptActivity receipt = start(CustomerReceiptActivity.class, opened);
        String note = text(receipt, R.id.et_note);
        // In newOrder, row 0 (茶壶 here) got quantity 2: 2 x 50 = 100. Adding 10 for 茶杯 and 12
        // freight gives 122.
        assertTrue(note, note.contains("姓名:张三") && note.contains("茶壶 x2  100") && note.contains("茶杯 x1  10")
                && note.contains("运费:12") && note.contains("合计:122"));
        clickMenu(receipt, R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) receipt.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold exactly the text shown in the note.
        assertEquals(note, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void lineCoverIsPickedAndViewedFullScreen() throws Exception {
        GoodsTest.picture("cover.jpg", 0xff00ff00);
        OrdersTest.goods("茶杯", 8, 10);
        OrderDetailActivity editor = start(OrderDetailActivity.class);
        OrdersTest.addLine(editor, 0, "1");
        RecyclerView lines = (RecyclerView) editor.findViewById(R.id.recycler_order_items);
        click(lines.getChildAt(0), R.id.iv_edit);
        View line = editor.getFragmentManager().findFragmentByTag("goodsItemDialog").getView();
        click(line, R.id.cover_area_in_goods_item_frag);
        com.wq.photo.PhotoPickActivity picker = open(editor, com.wq.photo.PhotoPickActivity.class);
        ((android.widget.ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).setItemChecked(0, true);
        clickMenu(picker, 1);
        returnResult(editor, picker);
        click(line, R.id.iv_save);

        click(lines.getChildAt(0), R.id.iv_product_cover);
        Intent view = nextStarted(editor);
        assertEquals(ImageViewActivity.class.getName(), view.getComponent().getClassName());
        ImageViewActivity viewer = start(ImageViewActivity.class, view.putExtra("index", 0));
        assertEquals(0, ((ViewPager) viewer.findViewById(R.id.pager)).getCurrentItem());
        // There is one page only, since the line has a single cover.
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.pager)).getAdapter().getCount());
    }
}
