/*
 * Stores product categories in DY_GOODS_CATEGORY, where a PARENT of null or 0 marks a top-level
 * category and other categories point to their parent's id. Each method opens its own database and
 * closes it before returning. A new category is appended after its siblings by taking one more
 * than their highest INDEX_CODE. Deleting a category also deletes its direct children and moves
 * goods in either of them to category 0.
 */
package com.peltarel.daoye.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peltarel.daoye.Utility.DatabaseHelper;

import java.util.ArrayList;

public class GoodsCategory extends BaseDataAccess implements com.bigkoo.pickerview.c.a_2 {
    private int id;
    private int parent;
    private int indexCode;
    private String categoryName;

    public GoodsCategory(Context context) {
        super(context);
    }

    /**
     * Reads the current row by column name and does not move the cursor.
     */
    public static GoodsCategory fromCursor(Context context, Cursor cursor) {
        GoodsCategory gc = new GoodsCategory(context);
        gc.setId(cursor.getInt(cursor.getColumnIndex("ID")));
        gc.setParent(cursor.getInt(cursor.getColumnIndex("PARENT")));
        gc.setIndexCode(cursor.getInt(cursor.getColumnIndex("INDEX_CODE")));
        gc.setCategoryName(cursor.getString(cursor.getColumnIndex("CATEGORY_NAME")));
        return gc;
    }

    /**
     * Returns only top-level categories, in INDEX_CODE order.
     */
    public static ArrayList<GoodsCategory> queryAll(Context context) {
        ArrayList<GoodsCategory> categories = new ArrayList<>();
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        String sql = "select * from DY_GOODS_CATEGORY where PARENT is null or PARENT=0 order by INDEX_CODE";
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            categories.add(fromCursor(context, cursor));
        }

        cursor.close();
        db.close();
        return categories;
    }

    /**
     * Matches PARENT exactly, so a parent of 0 finds rows with PARENT = 0 but not rows where
     * PARENT is null.
     */
    public static ArrayList<GoodsCategory> queryByParent(Context context, int parent) {
        ArrayList<GoodsCategory> categories = new ArrayList<>();
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();

        String sql = String.format("select * from DY_GOODS_CATEGORY where PARENT = %d  order by INDEX_CODE", parent);
        Cursor cursor = db.rawQuery(sql, null);

        while (cursor.moveToNext()) {
            categories.add(fromCursor(context, cursor));
        }

        cursor.close();
        db.close();
        return categories;
    }

    /**
     * Order matters. Goods are reset first, and the second update's subquery finds the children
     * through their PARENT link. Deleting the child rows before it would leave those goods
     * pointing at removed ids. Only one level of children is removed.
     */
    public static void deleteById(Context context, int id) {
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        db.execSQL(String.format("update DY_GOODS set CATEGORY_ID = 0 where CATEGORY_ID = %d", id));
        db.execSQL(String.format("update DY_GOODS set CATEGORY_ID = 0 where CATEGORY_ID in (select ID from DY_GOODS_CATEGORY where PARENT = %d)", id));
        db.delete("DY_GOODS_CATEGORY", "id=?", new String[]{String.valueOf(id)});
        db.delete("DY_GOODS_CATEGORY", "parent=?", new String[]{String.valueOf(id)});
        db.close();
    }

    public static GoodsCategory queryById(Context context, int id) {
        GoodsCategory goodsCategory = null;
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();

        String sql = String.format("select * from %s where id = ?", "DY_GOODS_CATEGORY");
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(id)});
        if (cursor.moveToNext()) {
            goodsCategory = fromCursor(context, cursor);
        }
        cursor.close();
        db.close();
        return goodsCategory;
    }

    /**
     * With no siblings no row comes back and the result is 0, so the first category under a parent
     * gets INDEX_CODE 1. Example: siblings with codes 1, 2 and 5 return 5.
     */
    public static int getMaxIndexCode(Context context, int parent) {
        int code = 0;
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        String criteria = parent < 1 ? "PARENT is null or PARENT = 0" : String.format("PARENT = %d", parent);
        String sql = String.format("select max(INDEX_CODE) from DY_GOODS_CATEGORY where %s group by PARENT", criteria);
        Cursor cursor = db.rawQuery(sql, new String[] {});
        if (cursor.moveToNext()) {
            code = cursor.getInt(0);
        }

        cursor.close();
        db.close();
        return code;
    }

    /**
     * Supplies getLocalName's text, so a category with an id below 1 shows as "无".
     */
    @Override
    public String a() {
        return getLocalName();
    }

    public void setId(int n) {
        this.id = n;
    }

    public void setCategoryName(String n) {
        this.categoryName = n;
    }

    public int getId() {
        return id;
    }

    public void setParent(int n) {
        this.parent = n;
    }

    public int getParent() {
        return parent;
    }

    public void setIndexCode(int n) {
        this.indexCode = n;
    }

    public int getIndexCode() {
        return indexCode;
    }

    public String getCategoryName() {
        return categoryName;
    }

    /**
     * An existing category keeps its INDEX_CODE. A new one is placed after its siblings via
     * getMaxIndexCode + 1. The returned id comes from the insert, which is -1 if the insert fails.
     */
    public int save() {
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("PARENT", getParent());
        values.put("CATEGORY_NAME", getCategoryName());
        if (getId() > 0) {
            values.put("INDEX_CODE", getIndexCode());
            db.update("DY_GOODS_CATEGORY", values, "id=?", new String[]{String.valueOf(getId())});
        } else {
            values.put("INDEX_CODE", getMaxIndexCode(context, getParent()) + 1);
            id = (int) db.insert("DY_GOODS_CATEGORY", null, values);
        }
        db.close();
        return id;
    }

    /**
     * For a child category the result is "<parent name> - <name>", found by looking up the parent
     * row. A top-level category gives its own name, and an unsaved one (id below 1) gives "无".
     */
    public String getFullPath() {
        String name = null;

        if (getId() < 1) {
            name = "无";
        } else if (parent < 1) {
            name = getCategoryName();
        } else {
            GoodsCategory parentCat = queryById(context, parent);
            name = String.format("%s - %s", parentCat.getCategoryName(), getCategoryName());
        }
        return name;
    }

    /**
     * Same as getFullPath but without the parent's name.
     */
    public String getLocalName() {
        String name = null;

        if (getId() < 1) {
            name = "无";
        } else {
            name = getCategoryName();
        }
        return name;
    }
}
