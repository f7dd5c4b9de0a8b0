/*
 * Exposes a React Native native module that lets the JavaScript side read and update the app's
 * local goods, orders, assets and user records, share text or web links to WeChat, and upload
 * images to Qiniu storage. Most methods look up a model by id or trade number through the shared
 * mContext, copy fields to or from React maps, save, and settle the Promise they are given.
 * Methods that download, upload or wait on several tasks move their work to AsyncTask's background
 * executor or a new thread. Native code reaches the module through the static instance created by
 * setInstance, mainly to push events to JavaScript with sendEvent.
 */
package com.peltarel.daoye.Utility;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.common.log.AppLog;
import com.peltarel.daoye.model.ApiConfig;
import com.peltarel.daoye.model.Asset;
import com.peltarel.daoye.model.Goods;
import com.peltarel.daoye.model.Order;
import com.peltarel.daoye.model.OrderItem;
import com.peltarel.daoye.model.SkuPrice;
import com.peltarel.daoye.model.User;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.squareup.picasso.Picasso;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

public class RNBridge extends ReactContextBaseJavaModule {
    /**
     * Holds the instance made by the most recent setInstance call; getInstance returns null until
     * setInstance has run, and each later setInstance call replaces it.
     */
    private static RNBridge mSingleton;
    /**
     * Passed to every model lookup, the WeChat API factory, Picasso and the database helper, so
     * all of them work against this context rather than the React context.
     */
    private Context mContext;

    /**
     * Event names for sendEvent; getConstants exposes seven of these eleven to JavaScript, leaving
     * out the order paid, order shared, shared quotation and order confirmed names.
     */
    public static final String kNewFriendRequest = "friend_request";
    public static final String kNewFriend = "new_friend";
    public static final String kRemoveFriend = "remove_friend";
    public static final String kSelectGoods = "select_goods";
    public static final String kReset = "reset";
    public static final String kProfileChanged = "profile_changed";
    public static final String kOrderPaid = "order_paid";
    public static final String kOrderShared = "order_shared";
    public static final String kNewSharedQuotation = "share_quotation";
    public static final String kSelectOrder = "select_order";
    public static final String kOrderConfirmed = "order_confirmed";

    /**
     * Protected, so instances come from setInstance; the React context goes to the base class and
     * the separate Context is kept for model and SDK calls.
     */
    protected RNBridge(ReactApplicationContext reactContext, Context context) {
        super(reactContext);
        mContext = context;
    }

    public static RNBridge getInstance() {
        return mSingleton;
    }

    public static RNBridge setInstance(ReactApplicationContext reactContext, Context context) {
        mSingleton = new RNBridge(reactContext, context);
        return mSingleton;
    }

    /**
     * Makes a request id by appending the current time in milliseconds to the type: "text" at
     * 12345 ms gives "text12345", and a null type gives just "12345".
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Sends plain text to WeChat, to the timeline when ok2Moment is true and to a chat session
     * otherwise. A new API object is created on each call, and the result of sendReq is not
     * reported back to the caller.
     */
    private void share2WX(boolean ok2Moment, String text) {
        IWXAPI api = WXAPIFactory.createWXAPI(mContext, "YOUR_WX_APP_ID", false);

// 初始化一个WXTextObject对象
        WXTextObject textObj = new WXTextObject(text);

// 用WXTextObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        // The description repeats the full text alongside the text object.
        msg.description = text;

// 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
        req.message = msg;
        if (ok2Moment)
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        else
            req.scene = SendMessageToWX.Req.WXSceneSession;

// 调用api接口发送数据到微信
        api.sendReq(req);
    }

    /**
     * Shares a web link with a thumbnail taken from imageUrl. Any exception, including a failed
     * image download, is logged and nothing is sent; the JavaScript caller gets no result either
     * way.
     */
    private void shareUrl2WX(boolean ok2Moment, String title, String description, String url, String imageUrl) {
        try {
            IWXAPI api = WXAPIFactory.createWXAPI(mContext, "YOUR_WX_APP_ID", false);
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = description;
            // Picasso's get() loads synchronously, blocking the calling thread until the image
            // arrives, and Picasso refuses it on the main thread; such a failure lands in the
            // catch below.
            Bitmap thumb = Picasso.with(mContext).load(imageUrl).get();

            // The copy is what gets converted with the true flag, so whatever that flag does to
            // its bitmap touches only the copy and not the bitmap Picasso returned.
            Bitmap thumbCopy = thumb.copy(thumb.getConfig(), false);
            msg.thumbData = Util.bmpToByteArray(thumbCopy, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webPage");
            req.message = msg;
            if (ok2Moment)
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            else
                req.scene = SendMessageToWX.Req.WXSceneSession;

// 调用api接口发送数据到微信
            api.sendReq(req);
        } catch (Exception ex) {
            AppLog.logException(ex, "shareUrl2WX");
        }
    }

    /**
     * Keys here become properties of the module on the JavaScript side, e.g. RNBridge.NewFriend
     * holds "new_friend", so JavaScript can subscribe with the same names sendEvent emits.
     */
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("NewFriendRequest", kNewFriendRequest);
        constants.put("NewFriend", kNewFriend);
        constants.put("RemoveFriend", kRemoveFriend);
        constants.put("SelectGoods", kSelectGoods);
        constants.put("Reset", kReset);
        constants.put("ProfileChanged", kProfileChanged);
        constants.put("SelectOrder", kSelectOrder);
        return constants;
    }

    /**
     * Lookup runs on the thread that invokes the React method; a missing goods rejects with the
     * same text as both code and message.
     */
    @ReactMethod
    public void getGoodsById(final int goodsId, final Promise promise) {
        Goods goods = Goods.queryById(mContext, goodsId);
        if (goods != null) {
            promise.resolve(goods.toWritableMap());
        } else {
            promise.reject("查无此商品", new Exception("查无此商品"));
        }
    }

    @ReactMethod
    public void getImagePathByAssetId(final int assetId, final Promise promise) {
        Asset asset = Asset.findById(mContext, assetId);
        if (asset != null) {
            String localUrl = String.format("file://%s", asset.getFilePath());
            promise.resolve(localUrl);
        } else {
            promise.reject("查无此图片", new Exception("查无此图片"));
        }
    }

    /**
     * Reads shipment details that syncLogisticInfoToLocalOrder appends to the order memo as
     * "[company:number]" and resolves with the first pair found. An empty memo, a memo with no
     * bracketed pair and a missing order each reject.
     */
    @ReactMethod
    public void getLogisticInfoFromLocalOrder(final String tradeNo, final Promise promise) {
        Order order = Order.findByTradeNo(mContext, tradeNo);
        if (order != null) {
            if (AppHelper.isNullOrEmpty(order.getMemo())) {
                promise.reject("无发货信息", new Exception("无发货信息"));
            } else {
                ArrayList<Pair<String, String>> comNoPairs = new ArrayList<>();
                // Both groups are lazy: "note[SF:123][YT:456]" yields (SF,123) and (YT,456), and
                // "[A:B:C]" yields company "A" and number "B:C" because the first group stops at
                // the first colon.
                Pattern pattern = Pattern.compile("\\[(.+?):(.+?)\\]",
                        Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(order.getMemo());
                int pos = 0;
                // Starting each search at the previous match's end walks the memo left to right;
                // every match consumes at least "[x:y]", so the loop always advances and ends.
                while (matcher.find(pos)) {
                    pos = matcher.end();
                    String comm = matcher.group(1);
                    String no = matcher.group(2);
                    comNoPairs.add(Pair.create(comm, no));
                }
                if (comNoPairs.size() == 0) {
                    promise.reject("无发货信息", new Exception("无发货信息"));
                } else {
                    // Only the first pair is returned even when several shipments were appended,
                    // so the earliest recorded shipment wins.
                    Pair<String, String> pair = comNoPairs.get(0);
                    String com = pair.first;
                    String no = pair.second;
                    WritableMap paramMap = Arguments.createMap();
                    paramMap.putString("shipmentComm", com);
                    paramMap.putString("shipmentNo", no);
                    //默认取第一项
                    promise.resolve(paramMap);
                }
            }
        } else {
            promise.reject("查无此订单", new Exception("查无此商品"));
        }
    }

    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.RNBridge; changing this string changes
        // that name.
        return "RNBridge";
    }

    /**
     * Resolves with nickname, global_id and avatar_url of the stored current user, or rejects with
     * "no login" when none is stored.
     */
    @ReactMethod
    public void getUserInfo(final Promise promise) {
        User user = User.loadCurrent(mContext);
        if (user != null) {
            WritableMap paramMap = Arguments.createMap();
            paramMap.putString("nickname", user.getNickname());
            paramMap.putString("global_id", user.getGlobalId());
            paramMap.putString("avatar_url", user.getAvatarUrlOrDefault());
            promise.resolve(paramMap);
        } else {
            promise.reject("no login", new Exception("no login"));
        }
    }

    /**
     * Resolves with the bare token string, the same value uploadPic sends as daoye_token.
     */
    @ReactMethod
    public void getUserToken(final Promise promise) {
        User user = User.loadCurrent(mContext);
        if (user != null) {
            promise.resolve(user.getDaoyeToken());
        } else {
            promise.reject("no login", new Exception("no login"));
        }
    }

    /**
     * Posted to the main looper so the WeChat app is launched from the UI thread; there is no
     * promise, so JavaScript learns nothing of success.
     */
    @ReactMethod
    public void openWx() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                IWXAPI iwxapi = WXAPIFactory.createWXAPI(mContext, "YOUR_WX_APP_ID", false);

                iwxapi.openWXApp();
            }
        });
    }

    @ReactMethod
    public void resetBangBadge() {
        AppHelper.clearBangBadgeMessage(mContext);
    }

    /**
     * Called from native code through the singleton to push an event to JavaScript listeners; the
     * emit runs on AsyncTask's background executor, so it does not block the caller and arrives
     * after this method returns.
     */
    public void sendEvent(final String eventName, final WritableMap params) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                getReactApplicationContext()
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(eventName, params);
            }
        });
    }

    @ReactMethod
    public void shareBangInviteMsg2WxMoment(String bangInviteMsg) {
        // Moment means the WeChat timeline; the Session variant below targets a chat.
        share2WX(true, bangInviteMsg);
    }

    @ReactMethod
    public void shareBangInviteMsg2WxSession(String bangInviteMsg) {
        share2WX(false, bangInviteMsg);
    }

    @ReactMethod
    public void shareURL2WxMoment(final String title, final String description, final String url, final String imageUrl) {
        // Runs the blocking thumbnail download on the thread that invoked this React method.
        shareUrl2WX(true, title, description, url, imageUrl);
    }

    @ReactMethod
    public void shareURL2WxSession(String title, String description, String url, String imageUrl) {
        shareUrl2WX(false, title, description, url, imageUrl);
    }

    /**
     * Resolves with one map per SKU price, in the order the goods returns them; a goods with no
     * SKU prices resolves with an empty array.
     */
    @ReactMethod
    public void skuPricesInGoods(final int goodsId, final Promise promise) {
        Goods goods = Goods.queryById(mContext, goodsId);
        if (goods != null) {
            WritableArray skuMaps = Arguments.createArray();
            for (SkuPrice sp : goods.getSkuPrices()) {
                skuMaps.pushMap(sp.toWritableMap());
            }
            promise.resolve(skuMaps);
        } else {
            promise.reject("查无此商品", new Exception("查无此商品"));
        }
    }

    /**
     * Appends "[company:number]" to the existing memo and saves, so repeated calls accumulate:
     * memo "gift" with SF and 123 becomes "gift[SF:123]". Either value empty rejects with a
     * Throwable and no code; success resolves with an empty map.
     */
    @ReactMethod
    public void syncLogisticInfoToLocalOrder(final String tradeNo, String shipmentComm, String shipmentNo, final Promise promise) {
        Order order = Order.findByTradeNo(mContext, tradeNo);
        if (order != null) {
            if (!AppHelper.isNullOrEmpty(shipmentComm) && !AppHelper.isNullOrEmpty(shipmentNo)) {
                String shipmentInfo = order.getMemo();
                shipmentInfo = String.format("%s[%s:%s]", shipmentInfo, shipmentComm, shipmentNo);
                order.setMemo(shipmentInfo);
                order.save();
                WritableMap response = Arguments.createMap();
                promise.resolve(response);
            } else {
                promise.reject(new Throwable("物流公司及运单号不能为空"));
            }
        } else {
            promise.reject("查无此订单", new Exception("查无此商品"));
        }
    }

    /**
     * Creates or updates the local order for tradeNo from a map built by JavaScript, rebuilding
     * its items and caching unknown goods locally. There is no try/catch here, so a missing key or
     * a non-numeric price throws out of the method instead of rejecting the promise.
     */
    @ReactMethod
    public void syncOrder(ReadableMap orderDetail, final Promise promise) {
        String tradeNo = orderDetail.getString("tradeNo");
        Order order = Order.findByTradeNo(mContext, tradeNo);
        if (order == null) {
            order = new Order(mContext);
        }
        ReadableMap userMap = orderDetail.getMap("user");
        // This user is not saved here; it only feeds the goods memo text and bindSubmittedOrder.
        User orgUser = new User(mContext);
        orgUser.setGlobalId(userMap.getString("global_id"));
        orgUser.setNickname(userMap.getString("nickname"));
        orgUser.setAvatarUrl(userMap.getString("avatar_url"));

        // Status and the seller-side adjustments are reset on every sync, including for an
        // existing order, so values set earlier by syncOrderFinalPrice are cleared to zero.
        order.setOrderStatus(0);
        order.setCustomerName(orderDetail.getString("customerName"));
        order.setCustomerTel(orderDetail.getString("customerTel"));
        order.setCustomerAddress(orderDetail.getString("customerAddress"));
        order.setBuyerBenefit(orderDetail.getDouble("finalBenefit"));
        order.setBuyerShipmentFee(orderDetail.getDouble("finalShipmentFee"));
        order.setBuyerTotalFee(orderDetail.getDouble("finalTotalFee"));
        order.setSurcharge(0);
        order.setAdjustedTotal(0);
        order.setDiscount(0);
        ReadableArray goodsArray = orderDetail.getArray("orderItems");
        final ArrayList<OrderItem> items = new ArrayList<>();
        // Each item's goods is looked up by globalGoodsId first, then by originalGlobalGoodsId,
        // both through the original-goods-id query; ids of zero or less skip that lookup, and when
        // both fail a new goods with id 0 is made.
        for (int i = 0; i < goodsArray.size(); i++) {
            ReadableMap goodsMap = goodsArray.getMap(i);
            int globalGoodsId = goodsMap.getInt("globalGoodsId");
            int originalGlobalGoodsId = goodsMap.getInt("originalGlobalGoodsId");
            Goods goods = null;
            if (globalGoodsId > 0) {
                goods = Goods.queryByOriginalGoodsId(mContext, globalGoodsId);
            }
            if (goods == null && originalGlobalGoodsId > 0) {
                goods = Goods.queryByOriginalGoodsId(mContext, originalGlobalGoodsId);
            }
            if (goods == null) {
                goods = new Goods(mContext);
                goods.setId(0);
            }
            // Name and price are overwritten even on a goods found locally; the price arrives as a
            // string under purchasePrice and is parsed, while the goods' own purchase price is set
            // to 0.
            goods.setProductName(goodsMap.getString("productName"));
            goods.setPurchasePrice(0);
            goods.setPrice(Double.parseDouble(goodsMap.getString("purchasePrice")));
            OrderItem item = new OrderItem(mContext);
            item.setGoods(goods);
            int quantity = goodsMap.getInt("quantity");
            item.setQuantity(quantity);
            // Buyer amount is quantity times the parsed price: 3 at 19.5 gives 58.5; the seller
            // amount is 0.
            item.setAmountBuyer(quantity * goods.getPrice());
            item.setAmountSeller(0);
            item.setSpecSelected1(goodsMap.getString("specSelected1"));
            item.setSpecSelected2(goodsMap.getString("specSelected2"));
            item.setMemo(goodsMap.getString("memo"));
            // The cover asset id is set on the item from inside the download callback, so the read
            // of getGoodsCoverAssetId below sees an id only if onDownloaded has run by then;
            // onFileReady is ignored.
            Asset.downloadAsset(mContext, goodsMap.getString("goodsCoverUrl"), new Asset.AssetDownloadListener() {
                @Override
                public void onDownloaded(Asset asset) {
                    item.setGoodsCoverAssetId(asset.getAssetId());
                }

                @Override
                public void onFileReady(String filePath) {

                }
            });
            items.add(item);
            // 保存商品缓存
            if (goods.getId() == 0 && globalGoodsId > 0) {
                int assetId = item.getGoodsCoverAssetId();
                if (assetId > 0) {
                    ArrayList<Integer> assets = new ArrayList<>();
                    assets.add(assetId);
                    goods.setAssetIds(assets);
                }
                goods.setOriginalGoodsId(globalGoodsId);
                goods.setUseSkuPrice(false);
                // The memo records which user the goods came from by nickname and global id.
                goods.setMemo(String.format("来自%s(%s)", orgUser.getNickname(), orgUser.getGlobalId()));
                goods.setProductDesc("");
                goods.setCurrencyId(0);
                goods.setCurrencyName("人民币");
                goods.setCurrencyRate(0);
                goods.setOriginalPrice(0);
                goods.setOriginalDiscount(0);
                goods.setFee(0);
                goods.save();
            }
        }
        // The order is saved before binding so that order.getId() passed to bindSubmittedOrder is
        // the stored id.
        order.setOrderItems(items);
        order.save();
        // submitAt is in seconds; multiplying by 1000L in long arithmetic gives milliseconds
        // without int overflow, e.g. 86400 becomes 86400000.
        Order.bindSubmittedOrder(mContext, order.getId(), tradeNo, orgUser, new Date(orderDetail.getInt("submitAt") * 1000L));
        // Resolves with the local order id, not the trade number.
        promise.resolve(order.getId());
    }

    @ReactMethod
    public void syncOrderFinalPrice(double finalBenefit, double finalShipmentFee, String tradeNo, final Promise promise) {
        Order order = Order.findByTradeNo(mContext, tradeNo);
        if (order != null) {
            // All four order fields are read before any setter below runs. The order's stored
            // benefit and shipment fee are taken out and the new ones applied. For example, with
            // original 100, old benefit 10, old fee 5, new benefit 8 and new fee 6: 100 + 10 - 5 -
            // 8 + 6 = 103.
            double adjustedPrice = order.getOriginalTotal() + order.getBuyerBenefit() - order.getBuyerShipmentFee() - finalBenefit + finalShipmentFee;
            order.setAdjustedTotal(adjustedPrice);
            order.setDiscount(finalBenefit);
            order.setSurcharge(finalShipmentFee);
            order.save();
            promise.resolve(order.getId());
        } else {
            promise.reject("查无此订单", new Exception("查无此商品"));
        }
    }

    /**
     * Runs on a background executor: finds or creates the cached goods for a shared quotation
     * item, gathers its photos as local assets, overwrites its fields and saves it. Any exception,
     * including a missing key or an unparsable owner id, rejects with errorMessage as it stands at
     * that point.
     */
    @ReactMethod
    public void syncQuotationItem(final ReadableMap quotationItem, final Promise promise) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Starts generic and is refined once the product name and id are read, so the
                // catch reports the most specific message reached.
                String errorMessage = "同步商品失败，请稍后尝试";
                try {
                    final AtomicInteger errors = new AtomicInteger(0);
                    StringBuilder errorMsg = new StringBuilder();
                    int originalGoodsId = quotationItem.getInt("globalGoodsId");
                    ReadableMap goodsMap = quotationItem.getMap("goods");
                    errorMessage = String.format("同步商品【名称:%s,全局id:%d】失败，请稍后尝试", goodsMap.getString("productName"), originalGoodsId);
                    // 检查开单缓存,根据original_global_goods_id
                    Goods centerGoods = Goods.queryByOriginalGoodsId(mContext, originalGoodsId);
                    if (centerGoods == null) {
                        centerGoods = Goods.queryByGlobalGoodsId(mContext, originalGoodsId);
                    }
                    if (centerGoods == null)
                        centerGoods = new Goods(mContext);
                    // 获取资源id
                    ArrayList<Asset> assetStore = new ArrayList<>();
                    // Existing assets of the goods are collected so photos already downloaded can
                    // be reused by URL; ids that no longer resolve to an asset are skipped.
                    ArrayList<Integer> goodsAssetIds = centerGoods.getAssetIds();
                    if (goodsAssetIds != null) {
                        for (int i = 0; i < goodsAssetIds.size(); i++) {
                            Asset oldAsset = Asset.findById(mContext, goodsAssetIds.get(i));
                            if (oldAsset != null)
                                assetStore.add(oldAsset);
                        }
                    }

                    final ArrayList<Asset> fileStore = new ArrayList<>();
                    ReadableArray photos = goodsMap.getArray("uploadedPhotos");
                    for (int i = 0; i < photos.size(); i++) {
                        String url = photos.getString(i);
                        Asset asset = null;
                        // Matching is on the exact URL string; a matched asset is reused and
                        // nothing is downloaded for that photo.
                        for (Asset oldAsset : assetStore) {
                            if (url.equals(oldAsset.getUrl())) {
                                asset = oldAsset;
                                break;
                            }
                        }
                        if (asset != null) {
                            fileStore.add(asset);
                        } else {
                            // onDownloaded adds the new asset to fileStore; onFileReady is counted
                            // as a failure and its path appended to the message.
                            Asset.downloadAsset(mContext, url, new Asset.AssetDownloadListener() {
                                @Override
                                public void onDownloaded(Asset asset2) {
                                    fileStore.add(asset2);
                                }

                                @Override
                                public void onFileReady(String filePath) {
                                    errors.incrementAndGet();
                                    errorMsg.append(String.format("下载商品图片失败，请检查网络稍后再试【%s", filePath));
                                }
                            });
                        }
                        // Checked after each photo, so the first failure counted by then rejects
                        // and returns without saving; failures reported after the loop has moved
                        // on are only seen at a later check.
                        if (errors.get() > 0) {
                            errorMessage = errorMsg.toString();
                            Exception ex = new Exception(errorMessage);
                            promise.reject(errorMessage, ex);
                            return;
                        }
                    }
                    // The goods' asset ids are replaced by the ids in fileStore, in the order
                    // assets were added there.
                    ArrayList<Integer> assetStoreIds = new ArrayList<>();
                    for (Asset asset : fileStore) {
                        assetStoreIds.add(asset.getAssetId());
                    }
                    centerGoods.setAssetIds(assetStoreIds);
                    centerGoods.setProductName(goodsMap.getString("productName"));
                    centerGoods.setProductDesc(goodsMap.getString("productDesc"));
                    centerGoods.setPurchasePrice(quotationItem.getDouble("purchasePrice"));
                    centerGoods.setPrice(quotationItem.getDouble("price"));
                    Goods.loadSpecs(mContext, centerGoods, goodsMap.getString("spec"));
                    // 保存引用关系
                    centerGoods.setOriginalOwnerId(Integer.parseInt(quotationItem.getString("ownerGlobalId")));
                    centerGoods.setOriginalQuotationId(quotationItem.getInt("quotationId"));
                    centerGoods.setOriginalGoodsId(quotationItem.getInt("globalGoodsId"));
                    centerGoods.setSpecialPrice(0);
                    centerGoods.setShippingFee(0);
                    centerGoods.setTaxRate(0);
                    centerGoods.setCurrencyId(0);
                    centerGoods.setCurrencyName("人民币");
                    centerGoods.setCurrencyRate(0);
                    centerGoods.setOriginalPrice(0);
                    centerGoods.setOriginalDiscount(0);
                    centerGoods.setFee(0);
                    // SKU prices are rebuilt only when useSKUPrice is present and true and
                    // skuPrices exists; otherwise the goods' SKU list and useSkuPrice flag are
                    // left as they were.
                    if (quotationItem.hasKey("useSKUPrice") && quotationItem.getBoolean("useSKUPrice") && quotationItem.hasKey("skuPrices")) {
                        ArrayList<SkuPrice> skuPriceList = new ArrayList<>();
                        for (int i = 0; i < quotationItem.getArray("skuPrices").size(); i++) {
                            ReadableMap skuPriceMap = quotationItem.getArray("skuPrices").getMap(i);
                            SkuPrice skuPrice = new SkuPrice(mContext);
                            skuPrice.setPrice(skuPriceMap.getDouble("price"));
                            skuPrice.setPurchasePrice(skuPriceMap.getDouble("purchasePrice"));
                            // spec is JSON array text: "[\"Red\",\"XL\"]" gives the list Red, XL;
                            // null or empty text leaves the SKU's specs unset.
                            String specJSONArrayText = skuPriceMap.getString("spec");
                            if (!AppHelper.isNullOrEmpty(specJSONArrayText)) {
                                JSONArray specJSONArray = new JSONArray(specJSONArrayText);
                                ArrayList<String> specs = new ArrayList<>();
                                for (int j = 0; j < specJSONArray.length(); j++) {
                                    String spec = specJSONArray.getString(j);
                                    specs.add(spec);
                                }
                                skuPrice.setSpecs(specs);
                            }
                            skuPriceList.add(skuPrice);
                        }
                        centerGoods.setSkuPrices(skuPriceList);
                        centerGoods.setUseSkuPrice(true);
                    }
                    centerGoods.save();
                    // Resolves with the saved goods as a map, so JavaScript receives the local id
                    // assigned by save.
                    promise.resolve(centerGoods.toWritableMap());
                } catch (Exception ex) {
                    promise.reject(errorMessage, ex);
                }
            }
        });
    }

    /**
     * Writes the server-side goods id straight into the DY_GOODS table. Both values are ints
     * formatted with %d: goodsId 7 and globalGoodsId 901 give "update DY_GOODS set
     * GLOBAL_GOODS_ID=901 where Id=7". It resolves even when no row has that id, and the database
     * is closed in finally on both paths.
     */
    @ReactMethod
    public void updateGoodsGlobalId(final int goodsId, final int globalGoodsId, final Promise promise) {
        SQLiteDatabase db = null;
        try {
            DatabaseHelper dbHelper = new DatabaseHelper(mContext);
            db = dbHelper.getWritableDatabase();
            String sql = String.format("update DY_GOODS set GLOBAL_GOODS_ID=%d where Id=%d", globalGoodsId, goodsId);
            db.execSQL(sql);
            WritableMap paramMap = Arguments.createMap();
            paramMap.putInt("global_goods_id", globalGoodsId);
            promise.resolve(paramMap);
        } catch (Exception ex) {
            promise.reject("将全局产品id写入本地缓存失败，请稍后尝试", ex);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Sets the buyer-paid flag on the order and every one of its items, then saves the order and
     * resolves with its id.
     */
    @ReactMethod
    public void updateOrderStatusAllBuyerPaid(final Boolean hasBuyerPaid, final String tradeNo, final Promise promise) {
        Order order = Order.findByTradeNo(mContext, tradeNo);
        if (order != null) {
            order.setHasBuyerPaid(hasBuyerPaid);
            ArrayList<OrderItem> items = order.getOrderItems();
            for (OrderItem item : items) {
                item.setHasBuyerPaid(hasBuyerPaid);
            }
            order.save();
            WritableMap paramMap = Arguments.createMap();
            paramMap.putInt("orderId", order.getId());
            promise.resolve(paramMap);
        } else {
            promise.reject("查无此订单", new Exception("查无此商品"));
        }
    }

    /**
     * Same pattern as the buyer-paid update, for the seller-paid flag.
     */
    @ReactMethod
    public void updateOrderStatusAllSellerPaid(final Boolean hasSellerPaid, final String tradeNo, final Promise promise) {
        Order order = Order.findByTradeNo(mContext, tradeNo);
        if (order != null) {
            order.setHasSellerPaid(hasSellerPaid);
            ArrayList<OrderItem> items = order.getOrderItems();
            for (OrderItem item : items) {
                item.setHasSellerPaid(hasSellerPaid);
            }
            order.save();
            WritableMap paramMap = Arguments.createMap();
            paramMap.putInt("orderId", order.getId());
            promise.resolve(paramMap);
        } else {
            promise.reject("查无此订单", new Exception("查无此商品"));
        }
    }

    /**
     * Same pattern again, for the shipped flag.
     */
    @ReactMethod
    public void updateOrderStatusAllShipped(final Boolean hasShipped, final String tradeNo, final Promise promise) {
        Order order = Order.findByTradeNo(mContext, tradeNo);
        if (order != null) {
            order.setHasShipped(hasShipped);
            ArrayList<OrderItem> items = order.getOrderItems();
            for (OrderItem item : items) {
                item.setHasShipped(hasShipped);
            }
            order.save();
            WritableMap paramMap = Arguments.createMap();
            paramMap.putInt("orderId", order.getId());
            promise.resolve(paramMap);
        } else {
            promise.reject("查无此订单", new Exception("查无此商品"));
        }
    }

    /**
     * The user map here uses avatarUrl, displayName and globalId, unlike the snake_case keys
     * syncOrder reads; any exception, including a missing key, rejects.
     */
    @ReactMethod
    public void updateSentOrder(final int orderId, final String tradeNo, final ReadableMap user, final Promise promise) {
        try {
            User orgUser = new User(mContext);
            orgUser.setAvatarUrl(user.getString("avatarUrl"));
            orgUser.setNickname(user.getString("displayName"));
            orgUser.setGlobalId(user.getString("globalId"));
            Order.bindSentOrder(mContext, orderId, tradeNo, orgUser);
            promise.resolve("更新全局订单号成功");
        } catch (Exception ex) {
            promise.reject("将全局产品id写入本地缓存失败，请稍后尝试", ex);
        }
    }

    /**
     * Resolves with the asset's id, url, filePath and fileName once fetchAsset reports it loaded,
     * and rejects when it reports the asset unavailable.
     */
    @ReactMethod
    public void uploadAsset(final int assetId, final Promise promise) {
        Asset.fetchAsset(mContext, assetId, new Asset.AssetLoadListener() {
            @Override
            public void onUnavailable() {
                promise.reject(new Exception("上传图片失败"));
            }

            @Override
            public void onLoaded(Asset asset) {
                WritableMap response = Arguments.createMap();
                response.putInt("id", asset.getAssetId());
                response.putString("url", asset.getUrl());
                response.putString("filePath", asset.getFilePath());
                response.putString("fileName", asset.getFileName());
                promise.resolve(response);
            }
        });
    }

    /**
     * Fetches an upload token from the server, then uploads the local image to Qiniu and resolves
     * with the file URL the token response gave. SyncHttpClient blocks the calling thread and runs
     * these callbacks on it; a missing current user throws before any request is made.
     */
    @ReactMethod
    public void uploadPic(final String imgPath, final Promise promise) {
        SyncHttpClient client = new SyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("extension", "jpg");
        params.put("num", "1");
        params.put("daoye_token", User.loadCurrent(mContext).getDaoyeToken());
        client.post(ApiConfig.qiniuTokenUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Each of the three failure overloads rejects with the throwable, covering text,
                // JSON array and JSON object error bodies.
                super.onFailure(statusCode, headers, responseString, throwable);
                promise.reject(throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                promise.reject(throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                promise.reject(throwable);
            }

            @Override
            public void onSuccess(final int statusCode, Header[] headers, final JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The upload runs on a new thread so the synchronous HTTP callback can return.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // The token response must hold a data array whose first element has
                            // key, uptoken and file_url; any of them missing throws and is
                            // rejected below.
                            String key = response.getJSONArray("data").getJSONObject(0).getString("key");
                            String token = response.getJSONArray("data").getJSONObject(0).getString("uptoken");
                            final String fileUrl = response.getJSONArray("data").getJSONObject(0).getString("file_url");
                            UploadManager uploadManager = ImageUploadTask.newUploadManager();
                            // imgPath is a URI string resolved to a filesystem path; when no path
                            // can be resolved the promise rejects without uploading.
                            Uri uri = Uri.parse(imgPath);
                            String filePath = AppHelper.getFilePathFromUri(mContext, uri);
                            if (AppHelper.isNullOrEmpty(filePath)) {
                                promise.reject(new Throwable("图片未找到"));
                            } else {
                                uploadManager.put(filePath, key, token,
                                        new UpCompletionHandler() {
                                            @Override
                                            public void complete(String key, ResponseInfo info, JSONObject res) {
                                                if (info.isOK()) {
                                                    // Resolves with file_url from the token response,
                                                    // not with anything from the upload response.
                                                    promise.resolve(fileUrl);
                                                } else {
                                                    promise.reject(new Error(info.error));
                                                }
                                            }
                                        }, null);
                            }
                        } catch (Exception ex) {
                            promise.reject(ex);
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Runs on a background executor: uploads every asset of the goods that has no URL yet, waits
     * for all uploads, and then resolves with one URL per asset id of the goods, in the goods'
     * order.
     */
    @ReactMethod
    public void uploadPicsInGoods(final int goodsId, final Promise promise) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Goods goods = Goods.queryById(mContext, goodsId);
                if (goods == null) {
                    Exception ex = new Exception("无法上传此商品：商品未找到");
                    promise.reject("无法上传此商品：商品未找到", ex);
                    return;
                }
                ArrayList<Asset> assets = new ArrayList<>();
                ArrayList<String> urls = new ArrayList<>();
                ArrayList<Integer> assetIds = goods.getAssetIds();
                if (assetIds != null && assetIds.size() > 0) {
                    for (int i = 0; i < assetIds.size(); i++) {
                        Integer assetId = assetIds.get(i);
                        Asset asset = Asset.findById(mContext, assetId);
                        // Only assets with an empty URL are treated as pending; assets already
                        // holding a URL are not uploaded again.
                        if (asset != null && AppHelper.isNullOrEmpty(asset.getUrl())) {
                            assets.add(asset);
                        }
                    }
                }
                final AtomicInteger succeeded = new AtomicInteger(0);
                final AtomicInteger failed = new AtomicInteger(0);
                // At most three tasks run at once; the same fair three-permit semaphore is handed
                // to each task.
                ExecutorService executor = Executors.newFixedThreadPool(3); //3 image uploads at the same time
                Semaphore semaphore = new Semaphore(3, true); //fair mode
                for (Asset asset : assets) {
                    executor.execute(new ImageUploadTask(mContext, semaphore, asset, new ImageUploadTask.UploadListener() {
                        @Override
                        public void onUploadSucceeded(int clientId, String url) {
                            succeeded.incrementAndGet();
                        }

                        @Override
                        public void onUploadFailed(int clientId) {
                            failed.incrementAndGet();
                        }
                    }));
                }
                //启动一次顺序关闭，执行以前提交的任务，但不接受新任务
                executor.shutdown();
                try {
                    //等待所有上传任务结束
                    executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                    // Returns only once all three permits are free at the same time, so it waits
                    // out any task still holding one.
                    semaphore.acquire(3);
                    // Only successes are compared with the pending count: 4 pending with 3
                    // successes rejects. With no pending assets, 0 < 0 is false and the URLs are
                    // returned without uploading.
                    if (succeeded.get() < assets.size()) {
                        Exception ex = new Exception("产品的图片备份失败，请检查网络或稍后再试");
                        promise.reject("产品的图片备份失败，请检查网络或稍后再试", ex);
                    } else {
                        // Each asset is re-read so URLs set by the uploads are seen; a missing
                        // asset or an empty URL gets the fixed fallback image URL, so ids [5, 9]
                        // with asset 9 gone give [url of 5, fallback].
                        if (assetIds != null && assetIds.size() > 0) {
                            for (int i = 0; i < assetIds.size(); i++) {
                                Integer assetId = assetIds.get(i);
                                Asset asset = Asset.findById(mContext, assetId);
                                if (asset == null) {
                                    urls.add("http://images.example/panda80.jpg");
                                } else if (!AppHelper.isNullOrEmpty(asset.getUrl())) {
                                    urls.add(asset.getUrl());
                                } else {
                                    urls.add("http://images.example/panda80.jpg");
                                }
                            }
                        }
                        // The list becomes a JavaScript array of strings; a goods with no asset
                        // ids resolves with an empty array.
                        String[] assetUrls = urls.toArray(new String[urls.size()]);
                        promise.resolve(Arguments.fromArray(assetUrls));
                    }
                } catch (Exception ex) {
                    promise.reject("产品的图片备份失败，请检查网络或稍后再试", ex);
                }

            }
        });
    }

}
