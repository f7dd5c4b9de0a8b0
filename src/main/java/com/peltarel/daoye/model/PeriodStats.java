/*
 * Represents one day or month period built by the OrderSummary list methods: its start, a
 * precomputed summary, and detail that is loaded on first use. getOrders rebuilds the period's end
 * from start and type and loads the matching dy_order rows, newest first. getProductStats groups
 * the items of those orders by goods id into per-product quantity totals, sorted by descending
 * quantity, and getTotalQuantity adds those totals up. Both lists are cached after the first load,
 * so one instance does not see later database changes.
 */
package com.peltarel.daoye.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peltarel.daoye.Utility.DatabaseHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class PeriodStats extends BaseDataAccess {
    private int type; // 0 = day, 1 = month
    private Date start;
    private OrderSummary summary;
    /**
     * This is null until getOrders runs; after that it holds the cached result.
     */
    private ArrayList<Order> orders;
    /**
     * This is null until getProductStats runs; after that it holds the cached, sorted aggregate.
     */
    private ArrayList<OrderItem> productStats;

    public PeriodStats(Context context) {
        super(context);
    }

    public Date getStart() {
        return start;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSummary(OrderSummary summary) {
        this.summary = summary;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    /**
     * The first call triggers the order query and the grouping through getProductStats.
     */
    public int getTotalQuantity() {
        int quantity = 0;
        ArrayList<OrderItem> productStats = getProductStats();
        for (OrderItem item : productStats) {
            quantity += item.getQuantity();
        }
        return quantity;
    }

    public ArrayList<OrderItem> getProductStats() {
        if (productStats == null) {
            // The map is keyed by goods id. The first item for a goods id becomes a new OrderItem
            // holding a copied Goods (id, name, asset ids), so the stats share no objects with the
            // loaded orders. Later items for that id only add their quantity; goods 7 bought 2 and
            // then 3 times yields one entry of 5.
            HashMap<Integer, OrderItem> productMap = new HashMap<>();
            ArrayList<Order> orders = getOrders();
            for (Order order : orders) {
                for (OrderItem orderItem : order.getOrderItems()) {
                    OrderItem productItem = productMap.get(orderItem.getGoods().getId());
                    if (productItem == null) {
                        OrderItem newItem = new OrderItem(context);
                        newItem.setQuantity(orderItem.getQuantity());
                        Goods goods = new Goods(context);
                        goods.setId(orderItem.getGoods().getId());
                        goods.setProductName(orderItem.getGoods().getProductName());
                        goods.setAssetIds(orderItem.getGoods().getAssetIds());
                        newItem.setGoods(goods);
                        productMap.put(orderItem.getGoods().getId(), newItem);
                    } else {
                        int quantity = productItem.getQuantity();
                        productItem.setQuantity(quantity + orderItem.getQuantity());
                    }
                }
            }

            ArrayList<OrderItem> orderItems = new ArrayList<>(productMap.values());
            // The comparator orders by quantity from high to low. Collections.sort is stable, so
            // ties keep HashMap iteration order, which is unspecified.
            Collections.sort(orderItems, new Comparator<OrderItem>() {
                @Override
                public int compare(OrderItem o1, OrderItem o2) {
                    if (o1.getQuantity() < o2.getQuantity()) {
                        return 1;
                    } else if (o1.getQuantity() > o2.getQuantity()) {
                        return -1;
                    }
                    return 0;
                }
            });
            productStats = orderItems;
        }
        return productStats;
    }

    /**
     * start must be set before the first call, because the end of the window is derived from it.
     */
    public ArrayList<Order> getOrders() {
        if (orders == null) {
            Calendar end = new GregorianCalendar();
            end.setTimeInMillis(start.getTime());
            // With a type other than 0 or 1, end stays equal to start, so only orders created in
            // that exact second match.
            if (type == 0) {
                end.add(Calendar.DATE, +1);
                end.add(Calendar.SECOND, -1);
            } else if (type == 1) {
                end.add(Calendar.MONTH, +1);
                end.add(Calendar.SECOND, -1);
            }
            Date endDate = new Date(end.getTimeInMillis());

            ArrayList<Order> orders = new ArrayList<>();
            DatabaseHelper dbHelper = new DatabaseHelper(context);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // createdAt is compared in Unix seconds, the same bounds summarize uses for this
            // period.
            Cursor cursor = db.rawQuery(String.format("select * from dy_order where createdAt >= %d and createdAt <= %d order by createdAt desc", start.getTime() / 1000, endDate.getTime() / 1000), null);

            while (cursor.moveToNext()) {
                Order order = Order.fromCursor(context, cursor);
                orders.add(order);
            }

            cursor.close();
            db.close();

            return this.orders = orders;
        }
        return orders;
    }

    public int getType() {
        return type;
    }

    public OrderSummary getSummary() {
        return summary;
    }
}
