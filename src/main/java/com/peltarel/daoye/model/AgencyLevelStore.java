/*
 * Stores six agency level names as one JSON object in the DY_SETTING row keyed
 * DB_SETTING_AGENCY_LEVEL_KEY, with a static in-memory cache in front of it. loadLevels reads the
 * row only when the cache is empty and otherwise returns the cached list. saveLevels replaces the
 * row and the cache together, and reloadLevels empties the cache to force a fresh read. When no
 * row exists or it cannot be parsed, the shared DEFAULT_LEVELS list is used. Callers get the
 * cached list object itself.
 */
package com.peltarel.daoye.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peltarel.daoye.Utility.DatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class AgencyLevelStore extends BaseDataAccess {

    /**
     * Null means not loaded yet; loadLevels fills it on its first call after it has been emptied.
     */
    private static ArrayList<String> cache = null;

    public static final ArrayList<String> DEFAULT_LEVELS = new ArrayList<String>(
            Arrays.asList("一级代理", "二级代理", "三级代理", "四级代理", "五级代理", "六级代理"));

    public static ArrayList<String> reloadLevels(Context context) {
        cache = null;
        return loadLevels(context);
    }

    public static void saveLevels(Context context, ArrayList<String> levels) {
        // Lists that are null or shorter than six are ignored; entries past the sixth are not
        // stored.
        if (levels != null && levels.size() >= 6) {
            DatabaseHelper dbHelper = new DatabaseHelper(context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // The old row is deleted before inserting, so only one row holds the key; any
            // exception is swallowed, leaving the cache unchanged.
            try {
                db.execSQL(String.format("delete from %s where SETTING_KEY='%s'",
                        "DY_SETTING",
                        "DB_SETTING_AGENCY_LEVEL_KEY"));

                JSONObject json = new JSONObject();
                json.put("level1", levels.get(0));
                json.put("level2", levels.get(1));
                json.put("level3", levels.get(2));
                json.put("level4", levels.get(3));
                json.put("level5", levels.get(4));
                json.put("level6", levels.get(5));

                ContentValues values = new ContentValues();
                values.put("SETTING_KEY", "DB_SETTING_AGENCY_LEVEL_KEY");
                values.put("SETTING_VALUE", json.toString());

                db.insert("DY_SETTING", null, values);

                cache = levels;
            } catch (Exception ex) {
            } finally {
                db.close();
            }
        }
    }

    public static ArrayList<String> loadLevels(Context context) {
        if (cache == null) {
            DatabaseHelper dbHelper = new DatabaseHelper(context);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(String.format("select * from %s where SETTING_KEY='%s'", "DY_SETTING",
                    "DB_SETTING_AGENCY_LEVEL_KEY"), null);

            try {
                if (cursor.moveToNext()) {
                    String jsonValue = cursor.getString(cursor.getColumnIndex("SETTING_VALUE"));
                    JSONObject json = new JSONObject(jsonValue);
                    // level1 to level3 are required: a missing key makes getString throw, and the
                    // catch falls back to the defaults. level4 to level6 are optional, so a row
                    // saved with only three levels loads as those three plus the default names for
                    // levels four to six.
                    ArrayList<String> levels = new ArrayList<String>();
                    // level1
                    levels.add(json.getString("level1"));
                    // level2
                    levels.add(json.getString("level2"));
                    // level3
                    levels.add(json.getString("level3"));

                    // level4
                    if (json.has("level4")) {
                        levels.add(json.getString("level4"));
                    } else {
                        levels.add("四级代理");
                    }

                    // level5
                    if (json.has("level5")) {
                        levels.add(json.getString("level5"));
                    } else {
                        levels.add("五级代理");
                    }

                    // level6
                    if (json.has("level6")) {
                        levels.add(json.getString("level6"));
                    } else {
                        levels.add("六级代理");
                    }

                    cache = levels;
                } else {
                    cache = DEFAULT_LEVELS;
                }
            } catch (Exception ex) {
                cache = DEFAULT_LEVELS;
            } finally {
                cursor.close();
                db.close();
            }
        }

        return cache;
    }

    protected AgencyLevelStore() {
        super(null);
    }

}
