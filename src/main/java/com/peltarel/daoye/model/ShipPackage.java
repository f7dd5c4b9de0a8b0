/*
 * Models a shipping package: a customer's name, phone and address plus a set of orders, stored as
 * a DY_PACKAGE row while each order points back to it through its package_id. findById and listAll
 * build packages with fromCursor, which reads only the package columns. getPackageOrders fetches
 * the orders lazily on first use and then caches them. groupItemsBySpec and groupItemsByGoods
 * merge the items of those orders into quantity totals, and save writes the row and then re-links
 * the orders to it.
 */
package com.peltarel.daoye.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peltarel.daoye.Utility.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class ShipPackage extends BaseDataAccess {

    private int id;

    /**
     * Null until getPackageOrders or setPackageOrders fills it. Once it is set, later database
     * changes are not seen by this object.
     */
    private ArrayList<Order> packageOrders;
    /**
     * Hold the last results of groupItemsByGoods and groupItemsBySpec respectively, replaced on
     * each call.
     */
    private ArrayList<OrderItem> goodsItems;
    private ArrayList<OrderItem> specItems;

    private String customerName;
    private String customerTel;
    private String customerAddress;

    private int shipStatus;
    private Date createdAt;
    private String memo;
    /**
     * Read from the Order_Items_Count column, but getOrderItemsCount recomputes and overwrites it.
     */
    private int orderItemsCount;

    public ShipPackage(Context context) {
        super(context);
    }

    /**
     * Binds the id as a query argument and returns null when no row has that id.
     */
    public static ShipPackage findById(Context context, int id) {
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = String.format("select * from %s where id = ?", "DY_PACKAGE");
        Cursor cursor = db.rawQuery(sql, new String [] { String.valueOf(id) });
        ShipPackage shipPackage = null;
        if (cursor.moveToNext())
        {
            shipPackage = fromCursor(context, cursor);
        }
        cursor.close();
        db.close();
        
        return shipPackage;
    }
    
    /**
     * Sets scalar fields only. The stored count is taken as read, and the orders stay unloaded.
     */
    public static ShipPackage fromCursor(Context context, Cursor cursor) {
        ShipPackage shipPackage = new ShipPackage(context);

        shipPackage.setId(cursor.getInt(cursor.getColumnIndex("ID")));

        shipPackage.setCustomerName(cursor.getString(cursor.getColumnIndex("CustomerName")));
        shipPackage.setCustomerTel(cursor.getString(cursor.getColumnIndex("CustomerTel")));
        shipPackage.setCustomerAddress(cursor.getString(cursor.getColumnIndex("CustomerAddress")));

        shipPackage.setMemo(cursor.getString(cursor.getColumnIndex("Memo")));
        shipPackage.setShipStatus(cursor.getInt(cursor.getColumnIndex("ShipStatus")));
        shipPackage.setCreatedAtSeconds(cursor.getLong(cursor.getColumnIndex("createdAt")));
        shipPackage.setOrderItemsCount(cursor.getInt(cursor.getColumnIndex("Order_Items_Count")));
        return shipPackage;
    }

    /**
     * Grouping key made of goods id and display spec. For example, goods 12 with "Red - L" gives
     * "12_Red - L", and with no spec gives "12_". Items that differ only in spec therefore land in
     * separate groups.
     */
    private String itemKey(OrderItem item) {
        return String.format("%d_%s", item.getGoods().getId(), item.getSpec());
    }

    /**
     * Sorted newest first by createdAt. Each package's orders are not loaded until they are asked
     * for.
     */
    public static ArrayList<ShipPackage> listAll(Context context) {
        ArrayList<ShipPackage> packages = new ArrayList<ShipPackage>();

        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        String sql = String.format("select * from %s order by createdAt desc", "DY_PACKAGE");
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext())
        {
            packages.add(fromCursor(context, cursor));
        }
        cursor.close();
        db.close();
        return packages;
    }

    public int getId() {
        return id;
    }

    public void setPackageOrders(ArrayList<Order> packageOrders) {
        this.packageOrders = packageOrders;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The column holds Unix seconds, e.g. 1500000000 becomes 1500000000000 ms. save divides by
     * 1000 to match.
     */
    public void setCreatedAtSeconds(long createdAtSeconds) {
        this.createdAt = new Date(1000 * createdAtSeconds);
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerAddress(String customerAddress) {
        this.customerAddress = customerAddress;
    }

    public void setShipStatus(int shipStatus) {
        this.shipStatus = shipStatus;
    }

    public String getCustomerAddress() {
        return this.customerAddress;
    }

    public void setCustomerTel(String customerTel) {
        this.customerTel = customerTel;
    }

    public void setOrderItemsCount(int orderItemsCount) {
        this.orderItemsCount = orderItemsCount;
    }

    public String getCustomerTel() {
        return customerTel;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getMemo() {
        return memo;
    }

    /**
     * A package with no time yet gets the current moment on the first call, and that value is what
     * save stores.
     */
    public Date getCreatedAt() {
        if (createdAt == null) {
            createdAt = new Date();
        }
        return createdAt;
    }

    public int getShipStatus() {
        return shipStatus;
    }

    /**
     * Counts distinct goods, not item rows or units: orders holding goods A and B, and A again,
     * give 2. Calling it loads the orders if needed, and a package with id 0 and no orders set
     * gives 0.
     */
    public int getOrderItemsCount() {
        orderItemsCount = groupItemsByGoods().size();
        return orderItemsCount;
    }

    /**
     * Sums quantities per goods-and-spec key across every item of every package order. For
     * example, two items of goods 12 in "Red" with quantities 2 and 3 become one entry of 5. Each
     * entry is a new OrderItem carrying only the quantity, the two specs and a new Goods with id
     * and name. It therefore has no prices and id 0, and saving it would insert a new row.
     */
    public ArrayList<OrderItem> groupItemsBySpec() {
        HashMap<String, OrderItem> summarizedItems = new HashMap<String, OrderItem>();

        for (Order order : getPackageOrders()) {
            for (OrderItem item: order.getOrderItems()) {
                OrderItem summarizedItem = summarizedItems.get(itemKey(item));
                if (summarizedItem != null) {
                    int orgQuantity = summarizedItem.getQuantity();
                    summarizedItem.setQuantity(
                        orgQuantity + item.getQuantity()
                    );
                }
                else {
                    summarizedItem = new OrderItem(context);
                    summarizedItem.setQuantity(item.getQuantity());
                    summarizedItem.setSpecSelected1(item.getSpecSelected1());
                    summarizedItem.setSpecSelected2(item.getSpecSelected2());
                    
                    Goods goods = new Goods(context);
                    goods.setId(item.getGoods().getId());
                    goods.setProductName(item.getGoods().getProductName());
                    
                    summarizedItem.setGoods(goods);
                    summarizedItems.put(
                        itemKey(item),
                        summarizedItem
                    );
                }
            }
        }

        ArrayList<OrderItem> sortedItems = new ArrayList<OrderItem>(summarizedItems.values());
        // Sorts by quantity, largest first. Entries with equal quantity keep the arbitrary order
        // of the HashMap they came from.
        Collections.sort(sortedItems, new Comparator<OrderItem>() {
            @Override
            public int compare(OrderItem i1, OrderItem i2) {
                return compareByQuantity(i1, i2);
            }

            public int compareByQuantity(OrderItem i1, OrderItem i2) {
                if (i1.getQuantity() == i2.getQuantity()) {
                    return 0;
                }
                else if (i1.getQuantity() < i2.getQuantity()) {
                    // Returning 1 when i1 is smaller places it after i2, which makes the order
                    // descending.
                    return 1;
                }
                else {
                    return -1;
                }
            }

        });
        specItems = sortedItems;
        return specItems;
    }

    /**
     * Merges the same way as groupItemsBySpec but keys on goods id alone, so all specs of one
     * goods add into a single entry. The entries carry no spec values.
     */
    public ArrayList<OrderItem> groupItemsByGoods() {
        HashMap<Integer, OrderItem> summarizedItems = new HashMap<Integer, OrderItem>();

        for (Order order : getPackageOrders()) {
            for (OrderItem item: order.getOrderItems()) {
                OrderItem summarizedItem = summarizedItems.get(item.getGoods().getId());
                if (summarizedItem != null) {
                    int orgQuantity = summarizedItem.getQuantity();
                    summarizedItem.setQuantity(
                        orgQuantity + item.getQuantity()
                    );
                }
                else {
                    summarizedItem = new OrderItem(context);
                    summarizedItem.setQuantity(item.getQuantity());
                    
                    Goods goods = new Goods(context);
                    goods.setId(item.getGoods().getId());
                    goods.setProductName(item.getGoods().getProductName());
                    
                    summarizedItem.setGoods(goods);
                    summarizedItems.put(
                        goods.getId(),
                        summarizedItem
                    );
                }
            }
        }

        ArrayList<OrderItem> sortedItems = new ArrayList<OrderItem>(summarizedItems.values());
        Collections.sort(sortedItems, new Comparator<OrderItem>() {
            @Override
            public int compare(OrderItem i1, OrderItem i2) {
                return compareByQuantity(i1, i2);
            }

            public int compareByQuantity(OrderItem i1, OrderItem i2) {
                if (i1.getQuantity() == i2.getQuantity()) {
                    return 0;
                }
                else if (i1.getQuantity() < i2.getQuantity()) {
                    return 1;
                }
                else {
                    return -1;
                }
            }

        });
        goodsItems = sortedItems;
        return goodsItems;
    }

    /**
     * A package with id 0 has no database row yet, so it starts with an empty list instead of
     * querying. Otherwise its orders are loaded by package id.
     */
    public ArrayList<Order> getPackageOrders() {
        if (packageOrders == null) {
            if (getId() == 0) {
                packageOrders = new ArrayList<Order>();
            }
            else {
                packageOrders = Order.listByPackageId(context, getId());
            }
        }
        return packageOrders;
    }

    /**
     * Before the update, every order attached to this package is detached first. The loop below
     * then reattaches only the current list, so dropped orders end up with package_id 0. The list
     * is loaded before the detach, so a package read by findById keeps its orders.
     */
    public int save() {
        getPackageOrders();
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        if (getId() > 0) {
            db.execSQL(String.format("update dy_order set package_id =0 where package_id=%d", getId()));
        }

        ContentValues cv = new ContentValues();
        cv.put("CustomerName", getCustomerName());
        cv.put("CustomerTel", getCustomerTel());
        cv.put("CustomerAddress", getCustomerAddress());
        cv.put("Memo", getMemo());
        // Stored as whole Unix seconds, so 1500000000999 ms becomes 1500000000 and the
        // milliseconds are lost.
        cv.put("createdAt", getCreatedAt().getTime() / 1000);
        cv.put("ShipStatus", getShipStatus());
        // The count is taken from the package orders loaded above.
        cv.put("Order_Items_Count", getOrderItemsCount());

        if (getId() > 0) {
            db.update("DY_PACKAGE", cv, "id=?", new String[]{String.valueOf(getId())});
        }
        else {
            // The new row id is set before the loop below, so the orders of a newly inserted
            // package receive it as their package_id.
            long newId = db.insert("DY_PACKAGE", null, cv);
            setId((int)newId);
        }
        db.close();

        for (Order order : getPackageOrders()) {
            order.setPackageId(getId());
            order.save();
        }
        return getId();
    }

}
