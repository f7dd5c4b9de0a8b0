/*
 * Stores and reads one integer setting, kept in the key-value table DY_SETTING under the key
 * SettingNewOrderNeedPurchase. Each method opens its own database through the context argument and
 * closes it before returning.
 */
package com.peltarel.daoye.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peltarel.daoye.Utility.DatabaseHelper;

public class OrderSettings extends BaseDataAccess {

    public OrderSettings(Context context) {
        super(context);
    }

    /**
     * Returns 0 when the key has no row, when its value is null, or when the value does not parse
     * as an integer. For example, "1" gives 1 and "abc" gives 0.
     */
    public int getNewOrderNeedPurchase(Context context) {
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        String sql = String.format("select SETTING_KEY,SETTING_VALUE from DY_SETTING where SETTING_KEY ='%s'", "SettingNewOrderNeedPurchase");
        Cursor cursor = db.rawQuery(sql, null);
        int settingValue = 0;
        try
        {
            if (cursor.moveToNext())
            {
                String val = cursor.getString(cursor.getColumnIndex("SETTING_VALUE"));
                settingValue = Integer.parseInt(val);
            }
        } catch (Exception ex) {
            return settingValue;
        }
        finally {
            cursor.close();
            db.close();
        }
        return settingValue;
    }

    public void setNewOrderNeedPurchase(Context context, int value) {
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        try {
            // Deleting before inserting keeps at most one row for the key. Any exception ends the
            // call quietly, and if one occurs between the two steps the key is left absent, which
            // the getter reads as 0.
            String sql = String.format("delete from DY_SETTING where SETTING_KEY='%s'", "SettingNewOrderNeedPurchase");
            db.execSQL(sql);

            ContentValues cv = new ContentValues();
            cv.put("SETTING_KEY", "SettingNewOrderNeedPurchase");
            cv.put("SETTING_VALUE", value);
            db.insert("DY_SETTING", null, cv);
        } catch (Exception ex) {
            return;
        }
        finally {
            db.close();
        }
    }
}
