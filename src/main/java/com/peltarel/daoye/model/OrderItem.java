/*
 * Represents one line of an order, stored as a row of the DY_ORDER_ITEMS table and passed to React
 * Native through toMap. loadByOrderId and loadByGoodsId read rows, and both turn each cursor row
 * into an object with fromCursor. save writes the object back, updating when it already has an id
 * and inserting otherwise. The goods name and prices are stored on the item row itself and carried
 * on an embedded Goods object, so the price getters and setters delegate to it and need setGoods
 * first. The cover asset is kept as an id and is loaded only when first requested.
 */
package com.peltarel.daoye.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.Utility.DatabaseHelper;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;

public class OrderItem extends BaseDataAccess {
       
    private int id;
    
    private Goods goods;
    
    private int orderId;
    private Asset goodsCover;
    private int quantity;

    private String specSelected1;
    private String specSelected2;

    /**
     * Zero means no cover. getGoodsCover loads an Asset only for ids above zero, and save writes
     * this id, never the Asset object.
     */
    private int goodsCoverAssetId = 0;
    
    /// 采购状态
    private int purchaseStatus = 0;

    private double amountBuyer; // 也就是金额
    private double amountSeller;
    private boolean hasShipped;
    private boolean hasSellerPaid;
    private boolean hasBuyerPaid;
    private String memo;

    public OrderItem(Context context) {
        super(context);
    }

    /**
     * Copies one DY_ORDER_ITEMS row into a new item and a new Goods. Every column named here must
     * be present in the row, which is why loadByGoodsId selects DY_ORDER_ITEMS.* rather than a
     * subset. Prices come from the item row, where save wrote them, so they reflect what was saved
     * with the item.
     */
    private static OrderItem fromCursor(Context context, Cursor cursor) {
        Goods goods = new Goods(context);

        goods.setId(cursor.getInt(cursor.getColumnIndex("GOODS_ID")));
        goods.setProductName(cursor.getString(cursor.getColumnIndex("ProductName")));
        goods.setPurchasePrice(cursor.getDouble(cursor.getColumnIndex("PurchasePrice")));
        goods.setPrice(cursor.getDouble(cursor.getColumnIndex("Price")));

        OrderItem orderItem = new OrderItem(context);
        orderItem.setGoods(goods);
        
        orderItem.setId(cursor.getInt(cursor.getColumnIndex("ID")));
        orderItem.setAmountBuyer(cursor.getDouble(cursor.getColumnIndex("AmountBuyer")));
        orderItem.setAmountSeller(cursor.getDouble(cursor.getColumnIndex("AmountSeller")));
        orderItem.setQuantity(cursor.getInt(cursor.getColumnIndex("Quantity")));
        orderItem.setPurchaseStatus(cursor.getInt(cursor.getColumnIndex("PURCHASE_STATUS")));
        // SQLite has no boolean type, so save stores the flags as 1 or 0, and any non-zero value
        // reads back as true.
        orderItem.setHasBuyerPaid(cursor.getInt(cursor.getColumnIndex("HasBuyerPaid")) != 0);
        orderItem.setHasSellerPaid(cursor.getInt(cursor.getColumnIndex("HasSellerPaid")) != 0);
        orderItem.setHasShipped(cursor.getInt(cursor.getColumnIndex("HasShipped")) != 0);
        orderItem.setOrderId(cursor.getInt(cursor.getColumnIndex("ORDER_ID")));
        orderItem.setSpecSelected1(cursor.getString(cursor.getColumnIndex("SPEC_SELECTED1")));
        orderItem.setSpecSelected2(cursor.getString(cursor.getColumnIndex("SPEC_SELECTED2")));
        orderItem.setMemo(cursor.getString(cursor.getColumnIndex("MEMO")));
        
        // SPEC holds the string that Goods.specToJson produced in save, and Goods.loadSpecs turns
        // it back into the goods' specs.
        String specsString = cursor.getString(cursor.getColumnIndex("SPEC"));
        Goods.loadSpecs(context, goods, specsString);
        // A NULL GOODS_COVER reads as 0, which getGoodsCover treats as no asset.
        orderItem.setGoodsCoverAssetId(cursor.getInt(cursor.getColumnIndex("GOODS_COVER")));
        return orderItem;
    }
    
    /**
     * Returns every item whose ORDER_ID matches, in whatever order SQLite yields them, since the
     * query has no order by. An order with no items gives an empty list.
     */
    public static ArrayList<OrderItem> loadByOrderId(Context context, int orderId) {
        ArrayList<OrderItem> orderItems = new ArrayList<OrderItem>();

        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        String sql = String.format("select * from %s where order_id = %d", "DY_ORDER_ITEMS", orderId);
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext())
        {
            orderItems.add(fromCursor(context, cursor));
        }
        cursor.close();
        db.close();
        return orderItems;
    }

    public static ArrayList<OrderItem> loadByGoodsId(Context context, int goodsId) {
        ArrayList<OrderItem> orderItems = new ArrayList<OrderItem>();
    
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        // The join against DY_ORDER is there to sort by the parent order's createdAt, newest
        // first. Because it is an inner join, it also leaves out items whose ORDER_ID matches no
        // order row.
        String sql = String.format("select DY_ORDER_ITEMS.* from DY_ORDER_ITEMS,DY_ORDER where DY_ORDER_ITEMS.GOODS_ID = %d and DY_ORDER_ITEMS.ORDER_ID = DY_ORDER.ID order by DY_ORDER.createdAt desc", 
                goodsId
                 );
                
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext())
        {
            orderItems.add(fromCursor(context, cursor));
        }
        cursor.close();
        db.close();
        return orderItems;
    }

    public int getOrderId() {
        return orderId;
    }

    public Goods getGoods() {
        return goods;
    }

    public int getQuantity() {
        return quantity;
    }

    public double getAmountSeller() {
        return amountSeller;
    }

    public double getAmountBuyer() {
        return amountBuyer;
    }

    public boolean getHasShipped() {
        return hasShipped;
    }

    public boolean getHasSellerPaid() {
        return hasSellerPaid;
    }

    public boolean getHasBuyerPaid() {
        return hasBuyerPaid;
    }

    /**
     * Both price accessors work on the embedded Goods, so calling them before setGoods throws a
     * NullPointerException.
     */
    public void setPrice(double price) {
        this.goods.setPrice(price);
    }
    public double getPrice() {
        return this.goods.getPrice();
    }

    
    public double getPurchasePrice() {
        return this.goods.getPurchasePrice();
    }
    
    public void setPurchasePrice(double purchasePrice) {
        this.goods.setPurchasePrice(purchasePrice);
    }
    
    
    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public void setGoods(Goods goods) {
        this.goods = goods;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setAmountSeller(double amountSeller) {
        this.amountSeller = amountSeller;
    }

    public void setAmountBuyer(double amountBuyer) {
        this.amountBuyer = amountBuyer;
    }

    public void setHasShipped(boolean hasShipped) {
        this.hasShipped = hasShipped;
    }

    public void setHasSellerPaid(boolean hasSellerPaid) {
        this.hasSellerPaid = hasSellerPaid;
    }

    public void setHasBuyerPaid(boolean hasBuyerPaid) {
        this.hasBuyerPaid = hasBuyerPaid;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSpecSelected1() {
        return specSelected1;
    }

    public void setSpecSelected1(String specSelected1) {
        this.specSelected1 = specSelected1;
    }

    public String getSpecSelected2() {
        return specSelected2;
    }

    public void setSpecSelected2(String specSelected2) {
        this.specSelected2 = specSelected2;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    /**
     * Loads the asset once and caches it. An id of zero or less gives null unless setGoodsCover
     * supplied an asset. Changing the id with setGoodsCoverAssetId afterwards does not replace an
     * asset that is already cached.
     */
    public Asset getGoodsCover() {
        if (goodsCover == null && goodsCoverAssetId > 0) {
            goodsCover = Asset.findById(context, goodsCoverAssetId);
        }
        return goodsCover;
    }

    /**
     * Keeps the object and its id in step so that save stores the matching GOODS_COVER. A null
     * argument throws on getAssetId.
     */
    public void setGoodsCover(Asset goodsCover) {
        this.goodsCover = goodsCover;
        goodsCoverAssetId = goodsCover.getAssetId();
    }

    /**
     * Builds the map handed to React Native. The global and original goods ids come from a fresh
     * Goods.queryById lookup on each call and stay 0 when that lookup returns null. The name and
     * prices come from this item's own Goods. The cover is sent as its asset id only, so no Asset
     * is loaded here.
     */
    public WritableMap toMap()
    {
        int goodsId = getGoods().getId();
        Goods goodsInfo = Goods.queryById(context, goodsId);
        String spec = getSpec();
        int globalGoodsId = 0;
        int originalGoodsId = 0;

        if(goodsInfo != null)
        {
            globalGoodsId = goodsInfo.getGlobalGoodsId();
            originalGoodsId = goodsInfo.getOriginalGoodsId();
        }

        WritableMap orderItem = Arguments.createMap();
        orderItem.putInt("ID", getId());
        orderItem.putInt("goodsId", getGoods().getId());
        orderItem.putInt("globalGoodsId", globalGoodsId);
        orderItem.putInt("originalGlobalGoodsID", originalGoodsId);
        orderItem.putString("productName", getGoods().getProductName());
        orderItem.putDouble("purchasePrice", getPurchasePrice());
        orderItem.putDouble("price", getPrice());
        orderItem.putInt("orderId", getOrderId());
        orderItem.putInt("quantity", getQuantity());
        orderItem.putDouble("amountSeller", getAmountSeller());
        orderItem.putDouble("amountBuyer", getAmountBuyer());
        orderItem.putBoolean("hasShipped", getHasShipped());
        orderItem.putBoolean("hasSellerPaid", getHasSellerPaid());
        orderItem.putBoolean("hasBuyerPaid", getHasBuyerPaid());
        orderItem.putString("spec", spec);
        orderItem.putString("specSelected1", getSpecSelected1());   
        orderItem.putString("specSelected2", getSpecSelected2());
        orderItem.putString("memo", getMemo());
        orderItem.putInt("goodsCoverAssetId", getGoodsCoverAssetId());
        orderItem.putInt("purchaseStatus", getPurchaseStatus());
        
        return orderItem;
    }

    public int save() {
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("ORDER_ID", getOrderId());
        cv.put("GOODS_ID", getGoods().getId());
        cv.put("ProductName", getGoods().getProductName());

        cv.put("PurchasePrice", getPurchasePrice());
        cv.put("Price", getPrice());

        cv.put("AmountBuyer", getAmountBuyer());
        cv.put("AmountSeller", getAmountSeller());
        cv.put("Quantity", getQuantity());
        cv.put("HasSellerPaid", getHasSellerPaid());
        cv.put("HasBuyerPaid", getHasBuyerPaid());
        cv.put("HasShipped", getHasShipped());

        cv.put("SPEC_SELECTED1", getSpecSelected1());
        cv.put("SPEC_SELECTED2", getSpecSelected2());
        cv.put("MEMO", getMemo());

        // Specs are serialized from the goods object, so they must be set on it before save runs.
        cv.put("SPEC", Goods.specToJson(getGoods()));
        cv.put("GOODS_COVER", getGoodsCoverAssetId());

        cv.put("PURCHASE_STATUS", getPurchaseStatus());

        // An id above zero means the row already exists. Otherwise the new row id from the insert
        // is kept, so a second save of the same object updates instead of inserting again.
        // SQLiteDatabase.insert returns -1 on failure, and setId then receives that value.
        if (getId() > 0) {
            db.update("DY_ORDER_ITEMS", cv, "id=?", new String[]{String.valueOf(getId())});
        }
        else {
            long newId = db.insert("DY_ORDER_ITEMS", null, cv);
            setId((int)newId);
        }
        db.close();
        return getId();
    }

    /**
     * Joins the two selected spec values for display. For example, "Red" and "L" give "Red - L",
     * and "Red" with an empty second value gives "Red". An empty first value gives "" whatever the
     * second holds.
     */
    public String getSpec() {
        if (getSpecSelected1() == null || AppHelper.isNullOrEmpty(getSpecSelected1())) {
            return "";
        }

        if (getSpecSelected2() == null || AppHelper.isNullOrEmpty(getSpecSelected2())) {
            return getSpecSelected1();
        }
        else {
            return String.format("%s - %s", getSpecSelected1(), getSpecSelected2());
        }
    }
    
    public int getGoodsCoverAssetId() {
        return goodsCoverAssetId;
    }

    public void setGoodsCoverAssetId(int goodsCoverAssetId) {
        this.goodsCoverAssetId = goodsCoverAssetId;
    }
    
    public int getPurchaseStatus() {
        return purchaseStatus;
    }

    public void setPurchaseStatus(int purchaseStatus) {
        this.purchaseStatus = purchaseStatus;
    }

}
