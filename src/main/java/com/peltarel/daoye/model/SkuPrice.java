/*
 * Maps rows of DY_SKU_PRICE, the price rows of a goods item, to objects and back. listByGoodsId
 * reads every row for a goods id through fromCursor, save inserts or updates one row, and
 * deleteByGoodsId removes all rows of a goods id. toWritableMap exports a record as a React Native
 * map. The purchase, sale and agency prices go through inherited accessors. This class adds
 * currency, original price, discount, fee and a spec list, which the SPEC column stores as JSON
 * array text.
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
import com.google.common.base.Joiner;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SkuPrice extends ContextEntity {
    private int id;
    private int goodsId;
    private int currencyId = 0;
    private double currencyRate = 0;
    private double originalPrice = 0;
    private double originalDiscount = 0;
    private double fee = 0;
    /**
     * This stays null until setSpecs runs or getSpecs creates an empty list.
     */
    private ArrayList<String> specs;
    private String currencyName;

    public SkuPrice(Context context) {
        super(context);
    }

    public static ArrayList<SkuPrice> listByGoodsId(Context context, int goodsId) {
        ArrayList<SkuPrice> skuPrices = new ArrayList<>();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // goodsId is an int formatted with %d, so the value needs no quoting.
        Cursor cursor = db.rawQuery(String.format("select * from DY_SKU_PRICE where GOODS_ID = %d", goodsId), null);
        while (cursor.moveToNext()) {
            SkuPrice skuPrice = fromCursor(context, cursor);
            skuPrices.add(skuPrice);
        }
        cursor.close();
        db.close();
        return skuPrices;
    }

    /**
     * Columns are looked up by name, so the select * query works whatever the column order.
     * Nothing in this method moves the cursor, so the caller must position it on a row first.
     */
    protected static SkuPrice fromCursor(Context context, Cursor cursor) {
        SkuPrice skuPrice = new SkuPrice(context);
        skuPrice.setId(cursor.getInt(cursor.getColumnIndex("ID")));
        skuPrice.setGoodsId(cursor.getInt(cursor.getColumnIndex("GOODS_ID")));
        skuPrice.setPurchasePrice(cursor.getDouble(cursor.getColumnIndex("PurchasePrice")));
        skuPrice.setPrice(cursor.getDouble(cursor.getColumnIndex("Price")));
        skuPrice.setAgencyPrice(cursor.getDouble(cursor.getColumnIndex("AgencyPrice")));
        skuPrice.setAgencyPrice2(cursor.getDouble(cursor.getColumnIndex("AgencyPrice2")));
        skuPrice.setAgencyPrice3(cursor.getDouble(cursor.getColumnIndex("AgencyPrice3")));
        skuPrice.setAgencyPrice4(cursor.getDouble(cursor.getColumnIndex("AgencyPrice4")));
        skuPrice.setAgencyPrice5(cursor.getDouble(cursor.getColumnIndex("AgencyPrice5")));
        skuPrice.setAgencyPrice6(cursor.getDouble(cursor.getColumnIndex("AgencyPrice6")));
        skuPrice.setCurrencyId(cursor.getInt(cursor.getColumnIndex("CURRENCY_ID")));
        skuPrice.setCurrencyName(cursor.getString(cursor.getColumnIndex("CURRENCYNAME")));
        skuPrice.setCurrencyRate(cursor.getDouble(cursor.getColumnIndex("CurrencyRate")));
        skuPrice.setOriginalPrice(cursor.getDouble(cursor.getColumnIndex("ORIGINAL_PRICE")));
        skuPrice.setOriginalDiscount(cursor.getDouble(cursor.getColumnIndex("ORIGINAL_DISCOUNT")));
        skuPrice.setFee(cursor.getDouble(cursor.getColumnIndex("FEE")));
        // A null or empty SPEC leaves specs unset. Malformed JSON is logged and also leaves specs
        // unset, but the rest of the record is still returned.
        String spec = cursor.getString(cursor.getColumnIndex("SPEC"));
        try {
            if (!AppHelper.isNullOrEmpty(spec)) {
                JSONArray json = new JSONArray(spec);
                ArrayList<String> specs = new ArrayList<>();
                for (int i = 0; i < json.length(); i++) {
                    specs.add(json.getString(i));
                }
                skuPrice.setSpecs(specs);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return skuPrice;
    }

    public static void deleteByGoodsId(Context context, int goodsId) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The goods id is passed as a bound argument rather than formatted into the clause.
        db.delete("DY_SKU_PRICE", "GOODS_ID=?", new String[]{String.valueOf(goodsId)});
        db.close();
    }

    public int getId() {
        return id;
    }

    public void setCurrencyRate(double currencyRate) {
        this.currencyRate = currencyRate;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public void setSpecs(ArrayList<String> specs) {
        this.specs = specs;
    }

    public int getCurrencyId() {
        return currencyId;
    }

    public void setOriginalPrice(double originalPrice) {
        this.originalPrice = originalPrice;
    }

    public void setCurrencyId(int currencyId) {
        this.currencyId = currencyId;
    }

    public int getGoodsId() {
        return goodsId;
    }

    public void setOriginalDiscount(double originalDiscount) {
        this.originalDiscount = originalDiscount;
    }

    public void setGoodsId(int goodsId) {
        this.goodsId = goodsId;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setFee(double fee) {
        this.fee = fee;
    }

    public double getCurrencyRate() {
        return currencyRate;
    }

    public double getOriginalPrice() {
        return originalPrice;
    }

    public double getOriginalDiscount() {
        return originalDiscount;
    }

    public double getFee() {
        return fee;
    }

    /**
     * Creates the list on first access, so this accessor and joinSpecs never see null.
     */
    public ArrayList<String> getSpecs() {
        if (specs == null) {
            specs = new ArrayList<>();
        }
        return specs;
    }

    /**
     * Comma-joins the spec values, so ["Red","L"] gives "Red,L".
     */
    public String joinSpecs() {
        return Joiner.on(",").join(getSpecs());
    }

    /**
     * An id above zero marks an existing row, which is updated by id; otherwise a new row is
     * inserted and the object takes its row id. SQLiteDatabase.insert returns -1 on failure, so
     * save then returns -1.
     */
    public int save() {
        JSONArray jsonArray = new JSONArray(specs);
        // SPEC is written as JSON array text, the form fromCursor parses back.
        String spec = jsonArray.toString();

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues row = new ContentValues();

        row.put("GOODS_ID", getGoodsId());
        row.put("PurchasePrice", getPurchasePrice());
        row.put("Price", getPrice());
        row.put("AgencyPrice", getAgencyPrice());
        row.put("AgencyPrice2", getAgencyPrice2());
        row.put("AgencyPrice3", getAgencyPrice3());
        row.put("AgencyPrice4", getAgencyPrice4());
        row.put("AgencyPrice5", getAgencyPrice5());
        row.put("AgencyPrice6", getAgencyPrice6());
        row.put("CURRENCY_ID", getCurrencyId());
        row.put("CURRENCYNAME", getCurrencyName());
        row.put("CurrencyRate", getCurrencyRate());
        row.put("ORIGINAL_PRICE", getOriginalPrice());
        row.put("ORIGINAL_DISCOUNT", getOriginalDiscount());
        row.put("FEE", getFee());
        row.put("SPEC", spec);

        if (getId() > 0) {
            // SQLite matches column names regardless of case, so "id" here refers to the ID
            // column.
            db.update("DY_SKU_PRICE", row, "id=?", new String[]{String.valueOf(getId())});
        } else {
            setId((int) db.insert("DY_SKU_PRICE", null, row));
        }

        db.close();

        return getId();
    }


    /**
     * Fills defaults on the object itself: a null currency name becomes "", and a rate at or below
     * Double.MIN_VALUE (the smallest positive double, so zero or negative in practice) becomes 1.
     * These changes stay on the object and are written by a later save.
     */
    public WritableMap toWritableMap() {
        if (getCurrencyName() == null) {
            setCurrencyName("");
        }
        if (getCurrencyRate() <= Double.MIN_VALUE) {
            setCurrencyRate(1);
        }

        WritableMap map = Arguments.createMap();
        map.putInt("ID", getId());
        map.putInt("goodsId", getGoodsId());
        map.putDouble("purchasePrice", getPurchasePrice());
        map.putDouble("price", getPrice());
        map.putDouble("agencyPrice", getAgencyPrice());
        map.putDouble("agencyPrice2", getAgencyPrice2());
        map.putDouble("agencyPrice3", getAgencyPrice3());
        map.putDouble("agencyPrice4", getAgencyPrice4());
        map.putDouble("agencyPrice5", getAgencyPrice5());
        map.putDouble("agencyPrice6", getAgencyPrice6());
        map.putInt("currencyId", getCurrencyId());
        map.putString("currencyName", getCurrencyName());
        map.putDouble("currencyRate", getCurrencyRate());
        map.putDouble("originalPrice", getOriginalPrice());
        map.putDouble("originalDiscount", getOriginalDiscount());
        map.putDouble("fee", getFee());
        try {
            // spec carries the JSON array text and specDesc the comma-joined form of the same
            // list.
            JSONArray jsonArray = new JSONArray(getSpecs());
            map.putString("spec", jsonArray.toString());
        } catch (Exception ex) {
        }

        map.putString("specDesc", joinSpecs());
        return map;
    }
}
