/*
 * Maps rows of the DY_CURRENCY table to Currency objects and writes them back. The static loaders
 * open a database through DatabaseHelper, build objects with fromCursor, and close the cursor and
 * database before returning. save uses the context held by BaseDataAccess. Saving a currency that
 * is already stored also recomputes PurchasePrice and CurrencyRate in the dy_goods and
 * DY_SKU_PRICE rows that reference it, so a rate change reaches those prices. getDefault returns
 * the lowest-id currency and inserts a rate-1 default when the table is empty.
 */
package com.peltarel.daoye.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peltarel.daoye.Utility.DatabaseHelper;

import java.util.ArrayList;

public class Currency  extends BaseDataAccess{
    private int id;
    private double rate = 0;

    public Currency(Context context) {
        super(context);
    }

    private String name = null;

    /**
     * Reads ID, CurrencyName and CurrencyRate from the cursor's current row. The caller must have
     * positioned the cursor and still owns it.
     */
    private static Currency fromCursor(Context ctx, Cursor c) {
        Currency o = new Currency(ctx);

        o.setId(c.getInt(c.getColumnIndex("ID")));
        o.setName(c.getString(c.getColumnIndex("CurrencyName")));
        o.setRate(c.getDouble(c.getColumnIndex("CurrencyRate")));
        return o;
    }

    public static ArrayList<Currency> loadAll(Context ctx) {
        ArrayList<Currency> list = new ArrayList<Currency>();
        SQLiteDatabase db = new DatabaseHelper(ctx).getReadableDatabase();

        // Reads every row, with no ordering applied, so an empty table gives an empty list.
        Cursor cs = db.rawQuery(String.format("select * from %s", "DY_CURRENCY"),null);
        while (cs.moveToNext()) {
            list.add(fromCursor(ctx, cs));
        }
        cs.close();
        db.close();
        return list;
    }

    public static void deleteById(Context ctx, int id) {
        SQLiteDatabase db = new DatabaseHelper(ctx).getWritableDatabase();
        db.delete("DY_CURRENCY","id=?",new String[]{String.valueOf(id)});
        db.close();
    }

    // Returns the first stored currency, creating and saving a default one if none exists.
    public static Currency getDefault(Context context){
        Currency currency = null;
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        // "limit 0,1" skips no rows and returns at most one, so ordering by id picks the smallest
        // id.
        Cursor cursor = db.rawQuery(String.format("select * from %s order by id limit 0,1",  "DY_CURRENCY"),
               new String[]{ });
        if (cursor.moveToNext()) {
            currency = fromCursor(context, cursor);
        }
        cursor.close();
        db.close();
        // The default is created only when the table has no rows. save inserts it because its id
        // is still 0, so the returned object carries the new row id.
        if (currency == null) {
            currency = new Currency(context);
            currency.setRate(1);
            currency.setName("人民币");
            currency.save();
        }
        return currency;
    }
    /**
     * Returns null when no row has this id.
     */
    public static Currency loadById(Context ctx, int id) {
        SQLiteDatabase db = new DatabaseHelper(ctx).getReadableDatabase();
        Cursor cs = db.rawQuery(String.format("select * from %s where id = ?",  "DY_CURRENCY"),
                new String[] { String.valueOf(id) });
        Currency o = null;
        if (cs.moveToNext()) {
            o = fromCursor(ctx, cs);
        }
        cs.close();
        db.close();
        return o;
    }

    public int getId() {
        return id;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getRate() {
        return rate;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the row id. After an insert this is the value db.insert returned, cast to int.
     */
    public int save() {
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        ContentValues vals = new ContentValues();

        vals.put("CurrencyName", getName());
        vals.put("CurrencyRate", getRate());

        // id > 0 marks a stored row, because a freshly constructed object keeps the field default
        // 0 until an insert sets it.
        if (id > 0) {
            db.update("DY_CURRENCY", vals, "id=?", new String[] { String.valueOf(id) });
            // Recalculate purchase prices of goods and SKUs priced in this currency
            db.execSQL(String.format("update dy_goods set PurchasePrice = (%s * ORIGINAL_PRICE *(1 - (ORIGINAL_DISCOUNT / 100)) + FEE),CurrencyRate=%s where CURRENCY_ID=%s",String.valueOf(getRate()),String.valueOf(getRate()),String.valueOf(id)));
            // Uses the same formula for SKU prices. For example, rate 6.5, ORIGINAL_PRICE 100,
            // ORIGINAL_DISCOUNT 20.0 and FEE 5 give 6.5*100*0.8+5 = 525.
            db.execSQL(String.format("update DY_SKU_PRICE set PurchasePrice = (%s * ORIGINAL_PRICE *(1 - (ORIGINAL_DISCOUNT / 100)) + FEE),CurrencyRate=%s where CURRENCY_ID=%s",String.valueOf(getRate()),String.valueOf(getRate()),String.valueOf(id)));
        } else {
            setId((int) db.insert("DY_CURRENCY", null, vals));
        }
        db.close();
        return id;
    }
}
