package com.peltarel.daoye.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.Utility.DatabaseHelper;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * An order, one row of DY_ORDER, with its items in DY_ORDER_ITEMS and the shared-order relations
 * (who sent or received it) in DY_ORDER_RELATION. createdAt is kept in seconds.
 */
public class Order extends BaseDataAccess {
    private int id;
    private int packageId;
    private int customerId;
    private String customerName;
    private String customerTel;
    private String customerAddress;
    private String memo;
    private double buyerTotalFee;
    private double sellerTotalFee;
    private double buyerBenefit;
    private double sellerBenefit;
    private double buyerShipmentFee;
    private double sellerShipmentFee;
    private boolean hasBuyerPaid;
    private boolean hasSellerPaid;
    private boolean hasShipped;
    private int flagIndex;
    private int fromId;
    private int toId;
    /**
     * A new order is dated when the object is made, unless setOrderDate changes it.
     */
    private Date orderDate = new Date();
    private ArrayList<OrderItem> orderItems;

    // The status of a shared order has no column; it lives as long as this object.
    private int orderStatus;
    private double surcharge;
    private double adjustedTotal;
    private double discount;

    public Order(Context context) {
        super(context);
    }

    public static Order fromCursor(Context context, Cursor cursor) {
        Order order = new Order(context);
        order.id = cursor.getInt(cursor.getColumnIndex("ID"));
        order.packageId = cursor.getInt(cursor.getColumnIndex("PACKAGE_ID"));
        order.customerId = cursor.getInt(cursor.getColumnIndex("Customer_ID"));
        order.customerName = cursor.getString(cursor.getColumnIndex("CustomerName"));
        order.customerTel = cursor.getString(cursor.getColumnIndex("CustomerTel"));
        order.customerAddress = cursor.getString(cursor.getColumnIndex("CustomerAddress"));
        order.memo = cursor.getString(cursor.getColumnIndex("Memo"));
        order.buyerTotalFee = cursor.getDouble(cursor.getColumnIndex("BuyerTotalFee"));
        order.sellerTotalFee = cursor.getDouble(cursor.getColumnIndex("SellerTotalFee"));
        order.buyerBenefit = cursor.getDouble(cursor.getColumnIndex("BuyerBenefit"));
        order.sellerBenefit = cursor.getDouble(cursor.getColumnIndex("SellerBenefit"));
        order.buyerShipmentFee = cursor.getDouble(cursor.getColumnIndex("BuyerShipmentFee"));
        order.sellerShipmentFee = cursor.getDouble(cursor.getColumnIndex("SellerShipmentFee"));
        // Flags are stored as integers, and any nonzero value reads as true.
        order.hasBuyerPaid = cursor.getInt(cursor.getColumnIndex("hasAllBuyerPaid")) != 0;
        order.hasSellerPaid = cursor.getInt(cursor.getColumnIndex("hasAllSellerPaid")) != 0;
        order.hasShipped = cursor.getInt(cursor.getColumnIndex("hasAllShiped")) != 0;
        order.flagIndex = cursor.getInt(cursor.getColumnIndex("Order_FLAG"));
        order.fromId = cursor.getInt(cursor.getColumnIndex("FROM_ID"));
        order.toId = cursor.getInt(cursor.getColumnIndex("TO_ID"));
        order.discount = cursor.getDouble(cursor.getColumnIndex("Discount"));
        order.surcharge = cursor.getDouble(cursor.getColumnIndex("Surcharge"));
        order.adjustedTotal = cursor.getDouble(cursor.getColumnIndex("AdjustedTotal"));
        // createdAt is stored in seconds; Date takes milliseconds.
        order.orderDate = new Date(cursor.getLong(cursor.getColumnIndex("createdAt")) * 1000L);
        return order;
    }

    private static ArrayList<Order> query(Context context, String where, String[] args) {
        ArrayList<Order> orders = new ArrayList<>();
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        // where is put before the ordering clause. ID desc gives a fixed order among orders saved
        // in the same second.
        Cursor cursor = db.rawQuery("select * from DY_ORDER " + where + " order by createdAt desc, ID desc", args);
        while (cursor.moveToNext()) {
            orders.add(fromCursor(context, cursor));
        }
        // Each query opens and closes its own database and cursor.
        cursor.close();
        db.close();
        return orders;
    }

    /** All orders, newest first. */
    public static ArrayList<Order> loadOrders(Context context) {
        return query(context, "", null);
    }

    public static ArrayList<Order> listByPackageId(Context context, int packageId) {
        return query(context, "where PACKAGE_ID = ?", new String[]{String.valueOf(packageId)});
    }

    /** The order with this id, or null. */
    public static Order loadById(Context context, int id) {
        ArrayList<Order> orders = query(context, "where ID = ?", new String[]{String.valueOf(id)});
        return orders.isEmpty() ? null : orders.get(0);
    }

    /** The order a shared trade number was synced into, or null. */
    public static Order findByTradeNo(Context context, String tradeNo) {
        // If several orders carry the trade number, the newest is returned, following the query's
        // ordering.
        ArrayList<Order> orders = query(context, "where ID in (select ORDER_ID from DY_ORDER_RELATION where TRADE_NO = ?)",
                new String[]{tradeNo});
        return orders.isEmpty() ? null : orders.get(0);
    }

    public static void deleteOrder(Context context, int id) {
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        String[] args = {String.valueOf(id)};
        // Item and relation rows are keyed by ORDER_ID and are removed before the order row.
        db.delete("DY_ORDER_ITEMS", "ORDER_ID=?", args);
        db.delete("DY_ORDER_RELATION", "ORDER_ID=?", args);
        db.delete("DY_ORDER", "ID=?", args);
        db.close();
    }

    /** Records that the order came from orgUser under tradeNo; the order's FROM_ID points at it. */
    public static void bindSubmittedOrder(Context context, int orderId, String tradeNo, User orgUser, Date submitAt) {
        User current = User.loadCurrent(context);
        // orgUser is the owner and the current user the receiver. The receiver is 0 when no user
        // is stored or the id is not numeric.
        bindRelation(context, orderId, tradeNo, orgUser, parseId(orgUser.getGlobalId()),
                current == null ? 0 : parseId(current.getGlobalId()), submitAt, "FROM_ID");
    }

    /** Records that the order was sent to orgUser under tradeNo; the order's TO_ID points at it. */
    public static void bindSentOrder(Context context, int orderId, String tradeNo, User orgUser) {
        User current = User.loadCurrent(context);
        // The current user is the owner and orgUser the receiver, dated now.
        bindRelation(context, orderId, tradeNo, orgUser, current == null ? 0 : parseId(current.getGlobalId()),
                parseId(orgUser.getGlobalId()), new Date(), "TO_ID");
    }

    /**
     * A null or non-numeric global id gives 0, since parseInt throws NumberFormatException for
     * both.
     */
    private static int parseId(String globalId) {
        try {
            return Integer.parseInt(globalId);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void bindRelation(Context context, int orderId, String tradeNo, User orgUser, int ownerId,
                                     int receiverId, Date at, String column) {
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("GLOBAL_OWNER_ID", ownerId);
        values.put("GLOBAL_RECEIVER_ID", receiverId);
        values.put("TRADE_NO", tradeNo);
        values.put("ORDER_ID", orderId);
        values.put("NICKNAME", orgUser.getNickname());
        values.put("AVARTAR_URL", orgUser.getAvatarUrlOrDefault());
        // Stored in seconds, like the order's createdAt.
        values.put("createdAt", at.getTime() / 1000L);
        // insert returns -1 on failure, which loadRelation reads as no relation.
        long relationId = db.insert("DY_ORDER_RELATION", null, values);
        ContentValues link = new ContentValues();
        // column is FROM_ID or TO_ID, so an order links one sender and one receiver relation. A
        // new bind repoints the link and leaves the earlier relation row in place.
        link.put(column, relationId);
        db.update("DY_ORDER", link, "ID=?", new String[]{String.valueOf(orderId)});
        db.close();
    }

    private TradeRecord loadRelation(int relationId) {
        // An id of 0 or less means no relation, and no database is opened.
        if (relationId <= 0) return null;
        TradeRecord record = null;
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from DY_ORDER_RELATION where ID = ?", new String[]{String.valueOf(relationId)});
        if (cursor.moveToNext()) {
            record = new TradeRecord();
            record.setId(cursor.getInt(cursor.getColumnIndex("ID")));
            record.setGlobalOwnerId(cursor.getInt(cursor.getColumnIndex("GLOBAL_OWNER_ID")));
            record.setGlobalReceiverId(cursor.getInt(cursor.getColumnIndex("GLOBAL_RECEIVER_ID")));
            record.setTradeNo(cursor.getString(cursor.getColumnIndex("TRADE_NO")));
            record.setOrderId(cursor.getInt(cursor.getColumnIndex("ORDER_ID")));
            record.setNickname(cursor.getString(cursor.getColumnIndex("NICKNAME")));
            record.setAvatar(cursor.getString(cursor.getColumnIndex("AVARTAR_URL")));
            record.setCreatedAt(new Date(cursor.getLong(cursor.getColumnIndex("createdAt")) * 1000L));
        }
        cursor.close();
        db.close();
        return record;
    }

    /**
     * Each call reads the database again.
     */
    public TradeRecord getFromUser() { return loadRelation(fromId); }
    public TradeRecord getToUser() { return loadRelation(toId); }

    /**
     * Saves the order and its items: each item gets the order's id, and item rows no longer in the
     * list are deleted. Returns the order's id.
     */
    public int save() {
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("PACKAGE_ID", packageId);
        values.put("Customer_ID", customerId);
        values.put("CustomerName", customerName);
        values.put("CustomerTel", customerTel);
        values.put("CustomerAddress", customerAddress);
        values.put("Memo", memo);
        values.put("BuyerTotalFee", buyerTotalFee);
        values.put("SellerTotalFee", sellerTotalFee);
        values.put("BuyerBenefit", buyerBenefit);
        values.put("SellerBenefit", sellerBenefit);
        values.put("BuyerShipmentFee", buyerShipmentFee);
        values.put("SellerShipmentFee", sellerShipmentFee);
        values.put("hasAllBuyerPaid", hasBuyerPaid);
        values.put("hasAllSellerPaid", hasSellerPaid);
        values.put("hasAllShiped", hasShipped);
        values.put("Order_FLAG", flagIndex);
        values.put("Discount", discount);
        values.put("Surcharge", surcharge);
        values.put("AdjustedTotal", adjustedTotal);
        // Search_Index holds the pinyin sort key of the customer name, or "" when there is no
        // name.
        values.put("Search_Index", AppHelper.isNullOrEmpty(customerName) ? "" : AppHelper.getPinyinSortKey(customerName));
        // May load the items from the database before they are counted.
        values.put("Order_Items_Count", getOrderItems().size());
        values.put("createdAt", getOrderDate().getTime() / 1000L);
        if (id > 0) {
            db.update("DY_ORDER", values, "ID=?", new String[]{String.valueOf(id)});
        } else {
            // A new order takes the inserted row id. Later saves update that row.
            id = (int) db.insert("DY_ORDER", null, values);
        }

        ArrayList<String> keptIds = new ArrayList<>();
        // Items are saved after the order so each can carry the order's id.
        for (OrderItem item : getOrderItems()) {
            item.setOrderId(id);
            keptIds.add(String.valueOf(item.save()));
        }
        // For example, items saved as 4 and 7 on order 12 give "ORDER_ID=? and ID not in (?,?)"
        // with arguments [12, 4, 7]. With no items, the clause is just "ORDER_ID=?" and every item
        // row of the order goes.
        String placeholders = keptIds.isEmpty() ? "" : " and ID not in (" + TextUtils.join(",", Collections.nCopies(keptIds.size(), "?")) + ")";
        // The order id goes first to match the first placeholder.
        keptIds.add(0, String.valueOf(id));
        db.delete("DY_ORDER_ITEMS", "ORDER_ID=?" + placeholders, keptIds.toArray(new String[0]));
        db.close();
        return id;
    }

    public WritableMap toWritableMap() {
        WritableMap map = Arguments.createMap();
        map.putInt("ID", id);
        map.putString("customerName", customerName);
        map.putString("customerTel", customerTel);
        map.putString("customerAddress", customerAddress);
        map.putString("memo", memo);
        map.putDouble("buyerTotalFee", buyerTotalFee);
        map.putDouble("sellerTotalFee", sellerTotalFee);
        map.putDouble("buyerBenefit", buyerBenefit);
        map.putDouble("sellerBenefit", sellerBenefit);
        map.putDouble("buyerShipmentFee", buyerShipmentFee);
        map.putDouble("sellerShipmentFee", sellerShipmentFee);
        map.putDouble("discount", discount);
        map.putDouble("surcharge", surcharge);
        map.putDouble("adjustedTotal", adjustedTotal);
        map.putBoolean("hasBuyerPaid", hasBuyerPaid);
        map.putBoolean("hasSellerPaid", hasSellerPaid);
        map.putBoolean("hasShipped", hasShipped);
        // Seconds since the epoch, cast to int.
        map.putInt("createdAt", (int) (getOrderDate().getTime() / 1000L));
        WritableArray items = Arguments.createArray();
        for (OrderItem item : getOrderItems()) {
            items.pushMap(item.toMap());
        }
        map.putArray("orderItems", items);
        return map;
    }

    /** The items, loaded once; empty for a new order. */
    public ArrayList<OrderItem> getOrderItems() {
        if (orderItems == null) {
            // Loaded on first use and kept. setOrderItems replaces the list, and save writes
            // whatever list is held.
            orderItems = id > 0 ? OrderItem.loadByOrderId(context, id) : new ArrayList<OrderItem>();
        }
        return orderItems;
    }

    public void setOrderItems(ArrayList<OrderItem> items) { orderItems = items; }
    public int getItemCount() { return getOrderItems().size(); }

    /** The buyer's total as the order was placed: the items, less benefit, plus shipment fee. */
    public double getOriginalTotal() {
        // Discount, surcharge and adjustedTotal are not counted. For example, shipment 10, benefit
        // 5 and items of 30 and 20 give 55.
        double total = buyerShipmentFee - buyerBenefit;
        for (OrderItem item : getOrderItems()) {
            total += item.getAmountBuyer();
        }
        return total;
    }

    public int getId() { return id; }
    public int getPackageId() { return packageId; }
    public void setPackageId(int v) { packageId = v; }
    public int getCustomerId() { return customerId; }
    public void setCustomerId(int v) { customerId = v; }
    public String getCustomerName() { return customerName; }
    public void setCustomerName(String v) { customerName = v; }
    public String getCustomerTel() { return customerTel; }
    public void setCustomerTel(String v) { customerTel = v; }
    public String getCustomerAddress() { return customerAddress; }
    public void setCustomerAddress(String v) { customerAddress = v; }
    /**
     * A null memo reads as "".
     */
    public String getMemo() { return memo == null ? "" : memo; }
    public void setMemo(String v) { memo = v; }
    public double getBuyerTotalFee() { return buyerTotalFee; }
    public void setBuyerTotalFee(double v) { buyerTotalFee = v; }
    public double getSellerTotalFee() { return sellerTotalFee; }
    public void setSellerTotalFee(double v) { sellerTotalFee = v; }
    public double getBuyerBenefit() { return buyerBenefit; }
    public void setBuyerBenefit(double v) { buyerBenefit = v; }
    public double getSellerBenefit() { return sellerBenefit; }
    public void setSellerBenefit(double v) { sellerBenefit = v; }
    public double getBuyerShipmentFee() { return buyerShipmentFee; }
    public void setBuyerShipmentFee(double v) { buyerShipmentFee = v; }
    public double getSellerShipmentFee() { return sellerShipmentFee; }
    public void setSellerShipmentFee(double v) { sellerShipmentFee = v; }
    public boolean getHasBuyerPaid() { return hasBuyerPaid; }
    public void setHasBuyerPaid(boolean v) { hasBuyerPaid = v; }
    public boolean getHasSellerPaid() { return hasSellerPaid; }
    public void setHasSellerPaid(boolean v) { hasSellerPaid = v; }
    public boolean getHasShipped() { return hasShipped; }
    public void setHasShipped(boolean v) { hasShipped = v; }
    public int getFlagIndex() { return flagIndex; }
    public void setFlagIndex(int v) { flagIndex = v; }
    public int getFromId() { return fromId; }
    public int getToId() { return toId; }
    public Date getOrderDate() { return orderDate; }
    public void setOrderDate(Date v) { orderDate = v; }
    public void setOrderStatus(int v) { orderStatus = v; }
    public void setSurcharge(double v) { surcharge = v; }
    public void setAdjustedTotal(double v) { adjustedTotal = v; }
    public void setDiscount(double v) { discount = v; }
}
