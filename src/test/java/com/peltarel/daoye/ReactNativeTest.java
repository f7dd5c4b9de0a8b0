package com.peltarel.daoye;

import static com.peltarel.daoye.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.peltarel.daoye.Activity.GoodsPickerActivity;
import com.peltarel.daoye.Activity.MainActivity;
import com.peltarel.daoye.Activity.PackageTrackingActivity;
import com.peltarel.daoye.Activity.RNActivity;
import com.peltarel.daoye.Receiver.JPushReceiver;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.Utility.RNBridge;
import com.peltarel.daoye.Utility.RNViewControllerModule;
import com.peltarel.daoye.Utility.ReactNativePackage;
import com.peltarel.daoye.model.Asset;
import com.peltarel.daoye.model.Goods;
import com.peltarel.daoye.model.Order;
import com.peltarel.daoye.model.SkuPrice;
import com.peltarel.daoye.model.User;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXTextObject;

import cn.jpush.android.api.JPushInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReactNativeTest {

    /** Plays JavaScript's part: keeps what a call's promise was settled with. */
    static class Answer implements Promise {
        Object value;
        String code;
        Throwable error;
        boolean settled;

        /**
         * Any of the three calls settles the answer, and await returns after the first.
         */
        @Override public synchronized void resolve(Object v) { value = v; settled = true; }
        @Override public synchronized void reject(String c, Throwable e) { code = c; error = e; settled = true; }
        @Override public synchronized void reject(Throwable e) { error = e; settled = true; }

        Answer await() throws Exception {
            // waitFor polls until a resolve or reject has run, which may happen on another thread.
            waitFor(() -> settled);
            return this;
        }
    }

    /** Calls a module method as React Native does, on its own native-modules thread. */
    static void js(Runnable call) {
        // The thread carries the name of React Native's native-modules thread. Because the call
        // runs off the test thread, its answer must be awaited.
        new Thread(call, "mqt_native_modules").start();
    }

    /**
     * Both lists are filled by the emitter, possibly from other threads, under the lock on events.
     * An event's data shares the index of its name.
     */
    final List<String> events = new ArrayList<>();
    final List<Object> eventData = new ArrayList<>();
    Context context;
    RNBridge bridge;
    RNViewControllerModule controller;

    @Before
    public void modulesAsThePackageCreatesThem() throws Exception {
        server();
        context = RuntimeEnvironment.getApplication();
        // Clears the login and the static stack of RN activities left by earlier tests.
        User.clearUsers(context);
        while (RNViewControllerModule.getRNActivitiesSize() > 0) RNViewControllerModule.dequeueRNActivity();
        // The package caches its instance manager in a static field. Clearing it makes each test
        // build a new React context and new modules.
        java.lang.reflect.Field cached = ReactNativePackage.class.getDeclaredField("instanceManager");
        cached.setAccessible(true);
        cached.set(null, null);
        ReactApplicationContext reactContext = ReactNativePackage.getReactInstanceManager((android.app.Application) context, context).getCurrentReactContext();
        // Records every event the modules emit to JavaScript.
        reactContext.addEventListener(new DeviceEventManagerModule.RCTDeviceEventEmitter() {
            @Override
            public void emit(String eventName, Object data) {
                synchronized (events) {
                    events.add(eventName);
                    eventData.add(data);
                }
            }
        });
        bridge = reactContext.getNativeModule(RNBridge.class);
        controller = reactContext.getNativeModule(RNViewControllerModule.class);
        // The bridge's static instance must be this context's module, or calls made through it
        // would reach an older one.
        assertSame(bridge, RNBridge.getInstance());
    }

    /**
     * Keys and values alternate, and each value is put by its Java type, so 77 goes in as an int
     * and 20.0 as a double. Any other value is cast to JavaOnlyArray.
     */
    static JavaOnlyMap map(Object... keysAndValues) {
        JavaOnlyMap map = new JavaOnlyMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object v = keysAndValues[i + 1];
            if (v instanceof String) map.putString(key, (String) v);
            else if (v instanceof Integer) map.putInt(key, (Integer) v);
            else if (v instanceof Double) map.putDouble(key, (Double) v);
            else if (v instanceof Boolean) map.putBoolean(key, (Boolean) v);
            else if (v instanceof JavaOnlyMap) map.putMap(key, (JavaOnlyMap) v);
            else map.putArray(key, (JavaOnlyArray) v);
        }
        return map;
    }

    /**
     * Only maps and strings are pushed.
     */
    static JavaOnlyArray array(Object... values) {
        JavaOnlyArray array = new JavaOnlyArray();
        for (Object v : values) {
            if (v instanceof JavaOnlyMap) array.pushMap((JavaOnlyMap) v);
            else array.pushString((String) v);
        }
        return array;
    }

    @Test
    public void purchasePlanOpensRnActivityAndAPickedGoodsReachesJavaScript() throws Exception {
        OrdersTest.goods("茶杯", 8, 10);
        MainActivity main = start(MainActivity.class);
        click(main, R.id.btn_purchase);
        RNActivity rn = start(RNActivity.class, nextStarted(main));
        assertTrue(texts(rn.getWindow().getDecorView()).startsWith("PurchasePlanRouter"));
        // The opened RN activity is at the top of the module's activity stack.
        assertSame(rn, RNViewControllerModule.getPeekRNActivity());

        controller.showGoodsPicker();
        GoodsPickerActivity picker = open(rn, GoodsPickerActivity.class);
        ((RecyclerView) picker.findViewById(R.id.recycler_goods)).getChildAt(0).performClick();
        returnResult(rn, picker);
        // The picked goods reach JavaScript as a "select_goods" event, asynchronously, hence
        // waitFor.
        waitFor(() -> events.contains("select_goods"));
        assertEquals("茶杯", ((ReadableMap) eventData.get(events.indexOf("select_goods"))).getString("productName"));

        PackagesTest.order("顺丰", Goods.queryAll(context).get(0), 1);
        controller.showOrderPicker();
        com.peltarel.daoye.Activity.OrderPickerActivity orders = open(rn, com.peltarel.daoye.Activity.OrderPickerActivity.class);
        ((RecyclerView) orders.findViewById(R.id.recycler_orders)).getChildAt(0).performClick();
        returnResult(rn, orders);
        waitFor(() -> events.contains("select_order"));
        assertEquals("张三", ((ReadableMap) eventData.get(events.indexOf("select_order"))).getString("customerName"));

        controller.trackPackage("shunfeng", "SF1");
        assertEquals(PackageTrackingActivity.class.getName(), nextStarted(rn).getComponent().getClassName());
        controller.saveInviteMsg("来倒爷");
        assertEquals("来倒爷", AppHelper.getSelfBangInviteMessage(rn));
        // The first dismiss finishes the activity. The second finds nothing to finish, and a later
        // tracking request starts no activity.
        controller.dissmisSelfRNViewController();
        idle();
        assertTrue(rn.isFinishing());
        controller.dissmisSelfRNViewController();
        idle();
        shadowOf(rn).clearNextStartedActivities();
        controller.trackPackage("shunfeng", "SF2");
        assertNull(shadowOf(rn).getNextStartedActivity());
    }

    @Test
    public void userAndTokenAreAnsweredOnlyWhenLoggedIn() throws Exception {
        Answer none = new Answer();
        bridge.getUserInfo(none);
        // Without a login, both calls reject with code "no login".
        assertEquals("no login", none.await().code);
        Answer noToken = new Answer();
        bridge.getUserToken(noToken);
        assertEquals("no login", noToken.await().code);

        User user = login("rn-1", "老李");
        Answer info = new Answer();
        bridge.getUserInfo(info);
        assertEquals("老李", ((ReadableMap) info.await().value).getString("nickname"));
        Answer token = new Answer();
        bridge.getUserToken(token);
        assertEquals(user.getDaoyeToken(), token.await().value);
    }

    @Test
    public void goodsAssetsAndSkuPricesAreLookedUp() throws Exception {
        Asset asset = new Asset(context, GoodsTest.picture("g.jpg", 0xffaa0000));
        Goods goods = OrdersTest.goods("茶杯", 8, 10);
        goods.setAssetIds(new ArrayList<>(Arrays.asList(asset.getAssetId())));
        SkuPrice red = new SkuPrice(context);
        red.setSpecs(new ArrayList<>(Arrays.asList("红")));
        red.setPrice(11);
        goods.setSkuPrices(new ArrayList<>(Arrays.asList(red)));
        goods.setUseSkuPrice(true);
        goods.save();

        Answer found = new Answer();
        bridge.getGoodsById(goods.getId(), found);
        ReadableMap map = (ReadableMap) found.await().value;
        assertEquals("茶杯", map.getString("productName"));
        assertEquals(1, map.getArray("skuPrices").size());
        Answer path = new Answer();
        bridge.getImagePathByAssetId(asset.getAssetId(), path);
        // Image paths come back as file URIs of the asset's file.
        assertEquals("file://" + asset.getFilePath(), path.await().value);
        Answer skus = new Answer();
        bridge.skuPricesInGoods(goods.getId(), skus);
        ReadableArray prices = (ReadableArray) skus.await().value;
        assertEquals("红", prices.getMap(0).getString("specDesc"));
        assertEquals(11, prices.getMap(0).getDouble("price"), 0.001);

        Answer unknown = new Answer();
        // Unknown ids reject with a message code rather than resolving with nothing.
        bridge.getGoodsById(999, unknown);
        assertEquals("查无此商品", unknown.await().code);
        Answer unknownSkus = new Answer();
        bridge.skuPricesInGoods(999, unknownSkus);
        assertEquals("查无此商品", unknownSkus.await().code);
        Answer unknownAsset = new Answer();
        bridge.getImagePathByAssetId(999, unknownAsset);
        assertEquals("查无此图片", unknownAsset.await().code);
    }

    @Test
    public void uploadsReachTheServerAndAQuotationIsSyncedBack() throws Exception {
        login("rn-2", "老李");
        Asset asset = new Asset(context, GoodsTest.picture("q.jpg", 0xff00aa00));
        Answer uploaded = new Answer();
        // Upload calls go through js() so they run off the test thread, and their answers are
        // awaited.
        js(() -> bridge.uploadAsset(asset.getAssetId(), uploaded));
        String url = ((ReadableMap) uploaded.await().value).getString("url");
        assertTrue(url, url.startsWith(server().getBase() + "files/"));
        // The uploaded URL is stored on the asset.
        assertEquals(url, Asset.findById(context, asset.getAssetId()).getUrl());
        java.net.URLConnection served = new java.net.URL(url).openConnection();
        // The server serves the whole file.
        assertEquals(new java.io.File(asset.getFilePath()).length(), served.getContentLengthLong());

        Answer pic = new Answer();
        String picPath = "file://" + GoodsTest.picture("p.jpg", 0xff0000aa);
        js(() -> bridge.uploadPic(picPath, pic));
        assertTrue(String.valueOf(pic.await().value).startsWith(server().getBase() + "files/"));

        Answer synced = new Answer();
        // globalGoodsId 77 is kept as the goods' original goods id. SKU specs arrive as a JSON
        // array inside a string.
        js(() -> bridge.syncQuotationItem(map("globalGoodsId", 77, "purchasePrice", 20.0, "price", 30.0, "ownerGlobalId", "5",
                "quotationId", 3, "useSKUPrice", true,
                "skuPrices", array(map("price", 33.0, "purchasePrice", 21.0, "spec", "[\"红\"]")),
                "goods", map("productName", "龙井", "productDesc", "新茶", "spec", "", "uploadedPhotos", array(url))), synced));
        assertEquals("龙井", ((ReadableMap) synced.await().value).getString("productName"));
        Goods goods = Goods.queryByOriginalGoodsId(context, 77);
        assertEquals(30, goods.getPrice(), 0.001);
        assertEquals(33, goods.getSkuPrices().get(0).getPrice(), 0.001);
        // The goods' photo is an asset holding the uploaded URL.
        assertEquals(url, Asset.findById(context, goods.getAssetIds().get(0)).getUrl());

        Answer globalId = new Answer();
        bridge.updateGoodsGlobalId(goods.getId(), 99, globalId);
        assertEquals(99, ((ReadableMap) globalId.await().value).getInt("global_goods_id"));
        // The goods is then found by its new global id.
        assertEquals(goods.getId(), Goods.queryByGlobalGoodsId(context, 99).getId());

        Answer pics = new Answer();
        Goods local = OrdersTest.goods("茶杯", 8, 10);
        local.setAssetIds(new ArrayList<>(Arrays.asList(new Asset(context, GoodsTest.picture("l.jpg", 0xff777777)).getAssetId())));
        local.save();
        js(() -> bridge.uploadPicsInGoods(local.getId(), pics));
        // Each of the goods' pictures is uploaded, and the answer lists their URLs.
        assertTrue(((ReadableArray) pics.await().value).getString(0).startsWith(server().getBase() + "files/"));
    }

    static ReadableMap sharedOrder(String tradeNo) {
        // The line price arrives as the string "12.5" with quantity 2, so the line's buyer amount
        // is 25.
        return map("tradeNo", tradeNo, "customerName", "王五", "customerTel", "138", "customerAddress", "北京",
                "finalBenefit", 2.0, "finalShipmentFee", 8.0, "finalTotalFee", 31.0, "submitAt", 1700000000,
                "user", map("global_id", "42", "nickname", "老赵", "avatar_url", ""),
                "orderItems", array(map("globalGoodsId", 0, "originalGlobalGoodsId", 0, "productName", "茶杯",
                        "purchasePrice", "12.5", "quantity", 2, "specSelected1", "", "specSelected2", "", "memo", "",
                        "goodsCoverUrl", "http://127.0.0.1:1/none.jpg")));
    }

    @Test
    public void sharedOrdersAreSyncedAndUpdated() throws Exception {
        Answer synced = new Answer();
        js(() -> bridge.syncOrder(sharedOrder("T-1"), synced));
        // The answer is the local order id.
        int orderId = (Integer) synced.await().value;
        Order order = Order.findByTradeNo(context, "T-1");
        assertEquals(orderId, order.getId());
        assertEquals("王五", order.getCustomerName());
        assertEquals(25, order.getOrderItems().get(0).getAmountBuyer(), 0.001);
        assertEquals("老赵", order.getFromUser().getNickname());

        Answer again = new Answer();
        // Syncing the same trade number again returns the same order and adds none.
        js(() -> bridge.syncOrder(sharedOrder("T-1"), again));
        assertEquals(orderId, again.await().value);
        assertEquals(1, Order.loadOrders(context).size());

        Answer finalPrice = new Answer();
        // Discount 1 and surcharge 9. The adjusted total starts from the line amount of 25, not
        // from finalTotalFee: 25 - 1 + 9 = 33.
        bridge.syncOrderFinalPrice(1, 9, "T-1", finalPrice);
        assertEquals(orderId, finalPrice.await().value);
        ReadableMap figures = Order.findByTradeNo(context, "T-1").toWritableMap();
        assertEquals(1, figures.getDouble("discount"), 0.001);
        assertEquals(9, figures.getDouble("surcharge"), 0.001);
        assertEquals(25 - 1 + 9, figures.getDouble("adjustedTotal"), 0.001);
        // Each status update is awaited before the next starts.
        for (String step : new String[]{"buyer", "seller", "shipped"}) {
            Answer answer = new Answer();
            if (step.equals("buyer")) bridge.updateOrderStatusAllBuyerPaid(true, "T-1", answer);
            if (step.equals("seller")) bridge.updateOrderStatusAllSellerPaid(true, "T-1", answer);
            if (step.equals("shipped")) bridge.updateOrderStatusAllShipped(true, "T-1", answer);
            answer.await();
        }
        order = Order.findByTradeNo(context, "T-1");
        assertTrue(order.getHasBuyerPaid() && order.getHasSellerPaid() && order.getHasShipped());
        // Marking the order shipped also marks its line shipped.
        assertTrue(order.getOrderItems().get(0).getHasShipped());

        Answer sent = new Answer();
        // displayName becomes the receiving user's nickname.
        bridge.updateSentOrder(orderId, "T-2", map("avatarUrl", "", "displayName", "老孙", "globalId", "43"), sent);
        sent.await();
        assertEquals("老孙", Order.loadById(context, orderId).getToUser().getNickname());

        Answer unknown = new Answer();
        bridge.syncOrderFinalPrice(1, 1, "T-404", unknown);
        // Unknown trade numbers reject with "查无此订单".
        assertEquals("查无此订单", unknown.await().code);
        Answer unknownPaid = new Answer();
        bridge.updateOrderStatusAllBuyerPaid(true, "T-404", unknownPaid);
        assertEquals("查无此订单", unknownPaid.await().code);
    }

    @Test
    public void logisticsAreWrittenToAndReadFromTheLocalOrder() throws Exception {
        Answer synced = new Answer();
        js(() -> bridge.syncOrder(sharedOrder("T-3"), synced));
        synced.await();
        Answer none = new Answer();
        bridge.getLogisticInfoFromLocalOrder("T-3", none);
        // An order with no shipment written rejects with "无发货信息".
        assertEquals("无发货信息", none.await().code);
        Answer written = new Answer();
        bridge.syncLogisticInfoToLocalOrder("T-3", "顺丰", "SF8", written);
        written.await();
        // The shipment is written into the memo as "[company:number]", the same form the package
        // memo uses.
        assertEquals("[顺丰:SF8]", Order.findByTradeNo(context, "T-3").getMemo());
        Answer read = new Answer();
        bridge.getLogisticInfoFromLocalOrder("T-3", read);
        ReadableMap info = (ReadableMap) read.await().value;
        assertEquals("顺丰", info.getString("shipmentComm"));
        assertEquals("SF8", info.getString("shipmentNo"));
        Answer unknown = new Answer();
        bridge.getLogisticInfoFromLocalOrder("T-404", unknown);
        assertEquals("查无此订单", unknown.await().code);
    }

    @Test
    public void weChatShareSendsTheText() {
        bridge.shareBangInviteMsg2WxSession("一起用倒爷");
        // The last request sent is the share. The first invite goes to a chat session and the
        // second to the timeline.
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.sent.get(WXAPIFactory.sent.size() - 1);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("一起用倒爷", ((WXTextObject) req.message.mediaObject).text);
        bridge.shareBangInviteMsg2WxMoment("朋友圈");
        req = (SendMessageToWX.Req) WXAPIFactory.sent.get(WXAPIFactory.sent.size() - 1);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
    }

    @Test
    public void pushMessageGoesToJavaScriptAndSetsTheBadge() throws Exception {
        Intent push = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .putExtra(JPushInterface.EXTRA_MESSAGE, "{\"type\":\"order_paid\",\"tradeNo\":\"T-9\"}");
        // The push is broadcast to the registered receiver, and the event is named after the
        // message's type.
        context.sendBroadcast(push);
        waitFor(() -> events.contains("order_paid"));
        assertEquals("T-9", ((ReadableMap) eventData.get(events.indexOf("order_paid"))).getString("tradeNo"));
        // An "order_paid" push also sets the badge message.
        assertEquals("有订单以付款，请发货", AppHelper.getBangBadgeMessage(context));
        bridge.resetBangBadge();
        assertEquals("", AppHelper.getBangBadgeMessage(context));
        new JPushReceiver().onReceive(context, push.putExtra(JPushInterface.EXTRA_MESSAGE,
                "{\"type\":\"chat\",\"unread\":true,\"sentAt\":1700000000123,\"flags\":[false,3]}"));
        waitFor(() -> events.contains("chat"));
        // A "chat" push leaves the badge empty.
        assertEquals("", AppHelper.getBangBadgeMessage(context));
        ReadableMap chat = (ReadableMap) eventData.get(events.indexOf("chat"));
        assertTrue(chat.getBoolean("unread"));
        // 1700000000123 is too large for an int, so it arrives as a double. Booleans and numbers
        // inside arrays keep their types.
        assertEquals(1700000000123.0, chat.getDouble("sentAt"), 0.5);
        assertFalse(chat.getArray("flags").getBoolean(0));
        assertEquals(3, chat.getArray("flags").getInt(1));
    }
}
