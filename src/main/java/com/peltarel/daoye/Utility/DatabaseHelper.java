/*
 * Creates and migrates the app's local SQLite store. A new dy.db gets the full current schema in
 * onCreate, which ends by writing 22 into DY_VERSION; the helper's own upgrade and downgrade
 * callbacks do nothing. An older database file is brought forward by migrateLegacyDatabase. It
 * reads the file's OS setting and its DY_VERSION row, then runs createSkuTables, upgradeSchema,
 * updateVersion, setOsSetting and addSharedOrderFigures on that file as the stored values require.
 * A MigrationListener set beforehand gets one start call and one completion call for each
 * migration.
 */
package com.peltarel.daoye.Utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * onProgress is called once when a migration starts, with a null message. onComplete is called
     * once when it ends, whether or not the migration succeeded.
     */
    public interface MigrationListener { void onProgress(String stage, String message); void onComplete(String stage); }

    /**
     * Stays null until setListener is called; migrateLegacyDatabase checks for null before each
     * call, so setting a listener is optional.
     */
    private MigrationListener listener;
    public void setListener(MigrationListener l){ this.listener = l; }

    public DatabaseHelper(Context context){
        // Version 22 is the same number that updateVersion writes into DY_VERSION and that the
        // legacy helper opens with. Because onUpgrade and onDowngrade are empty, changing this
        // number runs no schema steps on an existing dy.db.
        super(context, "dy.db", null, 22);
    }

    /**
     * Resolves the path of the same "dy.db" name the constructor uses. getDatabasePath only builds
     * the path; it does not open or create the file.
     */
    public static File getDatabaseFile(Context context){
        return context.getDatabasePath("dy.db");
    }

    /**
     * Marks a database as written by Android in DY_SETTING. An OS row with any other value is
     * rewritten to ANDROID, and a missing row is inserted. migrateLegacyDatabase reads this value
     * to decide isIos, so a file marked here skips the iOS-only steps on any later migration.
     */
    private void setOsSetting(SQLiteDatabase db){
        String sql="select * from %s where SETTING_KEY = ?";
        sql = String.format(sql, "DY_SETTING");
        Cursor c=db.rawQuery(sql,new String[]{"OS"});
        // Only the first matching row is checked.
        if(c.moveToNext()){
            String os= c.getString(c.getColumnIndex("SETTING_VALUE"));
            if(!os.equals("ANDROID")){
                sql="update %s set SETTING_VALUE=\"ANDROID\" where SETTING_KEY = \"OS\"";
                sql = String.format(sql, "DY_SETTING");
                db.execSQL(sql);
            }
        }else{
            sql="insert into DY_SETTING (SETTING_KEY,SETTING_VALUE) values ('OS','ANDROID')";
            db.execSQL(sql);
        }
        c.close();
    }
    /**
     * Applies schema steps as a chain. Each block runs only when v equals its version, then bumps
     * v so the next block also runs. For example, oldVersion 19 runs the 19, 20 and 21 blocks,
     * while 21 runs only the last one. The 19 step alters DY_SKU_PRICE, so that table must already
     * exist; this is why callers that start from 17 run createSkuTables first. The ALTERs are
     * unguarded, so running a step twice on one file throws on the duplicate column.
     */
    private void upgradeSchema(SQLiteDatabase db, int oldVersion){
        int v = oldVersion;
        if(v == 17) {
            // 用户表：补充扩展字段
            db.execSQL("ALTER TABLE DY_USERS ADD COLUMN GLOBAL_ID INTEGER");
            db.execSQL("ALTER TABLE DY_USERS ADD COLUMN LEVEL INTEGER");
            db.execSQL("ALTER TABLE DY_USERS ADD COLUMN EXP_DATE timestamp");
            v = 18;
        }
        if(v == 18) {
            // 商品表：补充 GLOBAL 元数据
            db.execSQL("ALTER TABLE DY_GOODS ADD COLUMN GLOBAL_GOODS_ID INTEGER");
            db.execSQL("ALTER TABLE DY_GOODS ADD COLUMN ORIGINAL_GLOBAL_GOODS_ID INTEGER");
            db.execSQL("ALTER TABLE DY_GOODS ADD COLUMN ORIGINAL_OWNER_ID INTEGER");
            db.execSQL("ALTER TABLE DY_GOODS ADD COLUMN ORIGINAL_QUOTATION_ID INTEGER");
            v = 19;
        }
        if(v == 19){
            //add other agency prices
            db.execSQL("ALTER TABLE DY_GOODS ADD COLUMN AgencyPrice4 REAL");
            db.execSQL("ALTER TABLE DY_GOODS ADD COLUMN AgencyPrice5 REAL");
            db.execSQL("ALTER TABLE DY_GOODS ADD COLUMN AgencyPrice6 REAL");
            //add other agency prices
            db.execSQL("ALTER TABLE DY_SKU_PRICE ADD COLUMN AgencyPrice4 REAL");
            db.execSQL("ALTER TABLE DY_SKU_PRICE ADD COLUMN AgencyPrice5 REAL");
            db.execSQL("ALTER TABLE DY_SKU_PRICE ADD COLUMN AgencyPrice6 REAL");
            //order items memo
            db.execSQL("ALTER TABLE DY_ORDER_ITEMS ADD COLUMN MEMO TEXT");
            v = 20;
        }
        // Adds the order-relation table with a descending TRADE_NO index, plus FROM_ID and TO_ID
        // on orders, both defaulting to 0 for existing rows.
        if(v == 20){
            db.execSQL("ALTER TABLE DY_ORDER_ITEMS ADD COLUMN GOODS_COVER INTEGER");
            //add order relations
            String sql = "CREATE TABLE IF NOT EXISTS %s (" +
                    "ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "GLOBAL_OWNER_ID INTEGER default 0 , " +
                    "GLOBAL_RECEIVER_ID INTEGER default 0 ," +
                    "TRADE_NO TEXT, " +
                    "ORDER_ID INTEGER default 0, " +
                    "NICKNAME TEXT, " +
                    "AVARTAR_URL TEXT, " +
                    "createdAt timestamp)";
            sql = String.format(sql, "DY_ORDER_RELATION");
            db.execSQL(sql);
            //create index for trade_no
            sql = "CREATE INDEX IF NOT EXISTS fk_trade_no ON %s (TRADE_NO DESC);";
            sql = String.format(sql, "DY_ORDER_RELATION");
            db.execSQL(sql);
            //update order table for from_id & to_id
            db.execSQL("ALTER TABLE DY_ORDER ADD COLUMN FROM_ID INTEGER default 0");
            db.execSQL("ALTER TABLE DY_ORDER ADD COLUMN TO_ID INTEGER default 0");
            v=21;
        }
        // The last step does not bump v. The version number is recorded separately by
        // updateVersion.
        if(v == 21){
            //update order items table for purchase status
            String alterSQL = "ALTER TABLE %s ADD COLUMN PURCHASE_STATUS INTEGER default 0";
            alterSQL = String.format(alterSQL, "DY_ORDER_ITEMS");
            db.execSQL(alterSQL);
            //update order table for need_purchase
            alterSQL = "ALTER TABLE %s ADD COLUMN needPurchase INTEGER default 0";
            alterSQL = String.format(alterSQL, "DY_ORDER");
            db.execSQL(alterSQL);
            //index for order items purchase status
            String indexSQL = "CREATE INDEX IF NOT EXISTS fk_order_item_purchase_status ON %s (PURCHASE_STATUS ASC);";
            indexSQL = String.format(indexSQL, "DY_ORDER_ITEMS");
            db.execSQL(indexSQL);
            //create purchase sub table
            String sql = "CREATE TABLE IF NOT EXISTS %s (" +
                    "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "GOODS_ID INTEGER, " +
                    "ProductName TEXT, " +
                    "PurchasePrice REAL, " +
                    "Quantity INTEGER ," +
                    "SPEC_SELECTED1 TEXT," +
                    "SPEC_SELECTED2 TEXT, " +
                    "MEMO TEXT, " +
                    "GOODS_COVER INTEGER, " +
                    "Source TEXT, " +
                    "createdAt timestamp)";
            sql = String.format(sql, "DY_PURCHASE_LIST");
            db.execSQL(sql);
        }
    }

    /**
     * Records version 22 in DY_VERSION. If any row exists, the unfiltered UPDATE sets every row's
     * DY_VERSION to 22; if the table is empty, one row is inserted. The value is hard-coded, so it
     * has to move together with the helper version and the upgrade chain.
     */
    private void updateVersion(SQLiteDatabase db){
        String sql="select * from %s";
        sql = String.format(sql, "DY_VERSION");
        // This query only tests whether a row exists; the row's contents are never read.
        Cursor c=db.rawQuery(sql,new String[0]);
        int ver=22;
        if(c.moveToNext()) {
            sql="update DY_VERSION set DY_VERSION=%d";
            sql = String.format(sql,
                    ver
            );
            db.execSQL(sql);
        }else{
            sql="insert into DY_VERSION (DY_VERSION) values (%d)";
            sql = String.format(sql,
                    ver
            );
            db.execSQL(sql);
        }
        c.close();
    }


    /**
     * The discount, surcharge and adjusted total of a shared order. Each column is added on its own
     * and skipped where it already exists, so files already at version 22 get them too.
     */
    private void addSharedOrderFigures(SQLiteDatabase db) {
        // With default 0, existing order rows read 0 for all three figures instead of null once
        // the column is added.
        for (String column : new String[]{"Discount", "Surcharge", "AdjustedTotal"}) {
            try { db.execSQL("ALTER TABLE DY_ORDER ADD COLUMN " + column + " REAL default 0"); } catch (Exception e) {}
        }
    }

    /**
     * Adds the category table, the per-spec price table, and the spec, category and SKU-price
     * columns on goods and order items. These are the pieces a version-16 file lacks before
     * upgradeSchema can start at 17. DY_SKU_PRICE is created here without AgencyPrice4–6, which
     * the version-19 step adds afterwards.
     */
    private void createSkuTables(SQLiteDatabase db) {
        String sql;
        // Errors here are swallowed, so a package table that already has this column passes.
        try { db.execSQL("ALTER TABLE DY_PACKAGE ADD COLUMN Order_Items_Count INTEGER"); } catch (Exception e) {}
        // goods category table
        sql = "CREATE TABLE IF NOT EXISTS %s (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "CATEGORY_NAME TEXT," +
                "PARENT INTEGER," +
                "INDEX_CODE INTEGER)";
        sql = String.format(sql, "DY_GOODS_CATEGORY");
        // CREATE TABLE IF NOT EXISTS leaves an existing table and its columns untouched.
        db.execSQL(sql);

        // price for each SPEC
        sql = "CREATE TABLE IF NOT EXISTS %s (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "GOODS_ID INTEGER," +
                "PurchasePrice REAL, " +
                "Price REAL, " +
                "AgencyPrice REAL," +
                "AgencyPrice2 REAL," +
                "AgencyPrice3 REAL," +
                "CURRENCY_ID INTEGER," +
                "CURRENCYNAME TEXT," +
                "CurrencyRate REAL," +
                "ORIGINAL_PRICE REAL," +
                "ORIGINAL_DISCOUNT REAL," +
                "FEE REAL," +
                "SPEC TEXT)";
        sql = String.format(sql, "DY_SKU_PRICE");
        db.execSQL(sql);
        //add spec to goods
        String alterSQL = "ALTER TABLE %s ADD COLUMN SPEC TEXT";
        alterSQL = String.format(alterSQL, "DY_GOODS");
        db.execSQL(alterSQL);
        //add category to goods
        alterSQL = "ALTER TABLE %s ADD COLUMN CATEGORY_ID INTEGER  default 0";
        alterSQL = String.format(alterSQL, "DY_GOODS");
        db.execSQL(alterSQL);
        //add sku price flag to goods
        alterSQL = "ALTER TABLE %s ADD COLUMN USE_SKU_PRICE INTEGER default 0";
        alterSQL = String.format(alterSQL, "DY_GOODS");
        db.execSQL(alterSQL);
        //add sku price count
        alterSQL = "ALTER TABLE %s ADD COLUMN SKU_PRICE_COUNT INTEGER default 0";
        alterSQL = String.format(alterSQL, "DY_GOODS");
        db.execSQL(alterSQL);
        //add spec selected to order items table
        alterSQL = "ALTER TABLE %s ADD COLUMN SPEC TEXT";
        alterSQL = String.format(alterSQL, "DY_ORDER_ITEMS");
        db.execSQL(alterSQL);
        alterSQL = "ALTER TABLE %s ADD COLUMN SPEC_SELECTED1 TEXT";
        alterSQL = String.format(alterSQL, "DY_ORDER_ITEMS");
        db.execSQL(alterSQL);
        alterSQL = "ALTER TABLE %s ADD COLUMN SPEC_SELECTED2 TEXT";
        alterSQL = String.format(alterSQL, "DY_ORDER_ITEMS");
        db.execSQL(alterSQL);
    }

    /**
     * Brings an older database file up to the current schema in place and reports whether it
     * finished. A file that does not exist counts as success with nothing done. If any step
     * throws, the exception is dropped, the method returns false, and onComplete still fires.
     */
    public boolean migrateLegacyDatabase(Context context, File legacyDbFile){
        if(listener!=null) listener.onProgress("迁移数据库开始", null);
        boolean migrated;
        if(legacyDbFile.exists()){
            migrated = false;
            try {
                // The callbacks are empty, so opening the file through this helper runs no schema
                // code of its own. The DY_VERSION table, not the file's SQLite version, decides
                // which steps run below.
                SQLiteOpenHelper legacyHelper = new SQLiteOpenHelper(context, legacyDbFile.getAbsolutePath(), null, 22) {
                    @Override public void onCreate(SQLiteDatabase sqLiteDatabase) { }
                    @Override public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) { }
                    @Override public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) { }
                };
                SQLiteDatabase legacy = legacyHelper.getWritableDatabase();

                // A file counts as iOS unless its OS setting reads exactly ANDROID. A file with no
                // OS row also stays true.
                boolean isIos = true;
                {
                    String sql="select * from %s where SETTING_KEY = ?";
                    sql = String.format(sql, "DY_SETTING");
                    Cursor c=legacy.rawQuery(sql,new String[]{"OS"});
                    if(c.moveToNext()){
                        String os= c.getString(c.getColumnIndex("SETTING_VALUE"));
                        if(os.equals("ANDROID")){
                            isIos = false;
                        }
                    }
                    c.close();
                }

                // storedVersion is left at 0 only when DY_VERSION has no row, and that case is
                // handled by the else branch.
                int storedVersion=0;
                String verSql="select DY_VERSION from DY_VERSION";
                Cursor c= legacy.rawQuery(verSql,null);
                if(c.moveToNext()){
                    storedVersion=c.getInt(0);
                    // Version 16 predates the SKU layer. For example, an iOS file at 16 gets
                    // Search_Index on goods and customers, then the SKU tables, steps 17–21,
                    // version 22, the OS setting ANDROID and the shared-order figures.
                    if(storedVersion==16){
                        if(isIos){
                            String sql;
                            //add search index to goods and customers
                            sql = "ALTER TABLE %s ADD COLUMN Search_Index Text";
                            sql = String.format(sql, "DY_GOODS");
                            try{legacy.execSQL(sql);} catch (Exception ignored){}
                            // Keys are gathered by row ID first and written only after the cursor
                            // closes, so no update runs while the SELECT is still open. A row
                            // whose key lookup throws is left out and keeps its existing
                            // Search_Index.
                            HashMap<Integer,String> searchKeys=new HashMap<>();
                            sql = "select ID,ProductName from %s";
                            sql = String.format(sql, "DY_GOODS");
                            Cursor cu= legacy.rawQuery(sql, null);
                            while(cu.moveToNext()){
                                try {
                                    String key = AppHelper.getPinyinSortKey(cu.getString(1));
                                    searchKeys.put(cu.getInt(0), key);
                                }catch (Exception ex){
                                }
                            }
                            cu.close();
                            for(Map.Entry<Integer,String> entry:searchKeys.entrySet()){
                                try {
                                    ContentValues values = new ContentValues();
                                    values.put("Search_Index", entry.getValue());
                                    // Each update has its own try, so one failed row does not stop
                                    // the rest.
                                    legacy.update("DY_GOODS", values, "id=?", new String[]{String.valueOf(entry.getKey())});
                                }catch (Exception x){

                                }
                            }
                            sql = "ALTER TABLE %s ADD COLUMN Search_Index Text";
                            sql = String.format(sql, "DY_CUSTOMERS");
                            try{legacy.execSQL(sql);} catch (Exception ignored){}
                            // The same backfill is repeated for customers, with keys built from
                            // CustomerName.
                            searchKeys=new HashMap<>();
                            sql = "select ID,CustomerName from %s";
                            sql = String.format(sql, "DY_CUSTOMERS");
                            cu= legacy.rawQuery(sql, null);
                            while(cu.moveToNext()){
                                try {
                                    String key = AppHelper.getPinyinSortKey(cu.getString(1));
                                    searchKeys.put(cu.getInt(0), key);
                                }catch (Exception ex){
                                }
                            }
                            cu.close();
                            for(Map.Entry<Integer,String> entry:searchKeys.entrySet()){
                                try {
                                    ContentValues values = new ContentValues();
                                    values.put("Search_Index", entry.getValue());
                                    legacy.update("DY_CUSTOMERS", values, "id=?", new String[]{String.valueOf(entry.getKey())});
                                }catch (Exception x){

                                }
                            }
                        }
                        // This must run before upgradeSchema, because the version-19 step alters
                        // the DY_SKU_PRICE table created here.
                        createSkuTables(legacy);
                        upgradeSchema(legacy, 17);
                    } else {
                        // Any other stored version goes straight into the chain. For example, 19
                        // runs steps 19–21 and 22 runs none.
                        upgradeSchema(legacy, storedVersion);
                    }
                    // 更新DY_VERSION至当前版本
                    if(storedVersion!=22){
                        updateVersion(legacy);
                    }
                    // Android-marked files already read ANDROID, so only iOS files are rewritten
                    // here.
                    if (isIos) setOsSetting(legacy);
                }else{
                    // A file with no DY_VERSION row is handled like a version-16 file, but without
                    // the search-index backfill. Its OS row is set to ANDROID whatever isIos says.
                    createSkuTables(legacy);
                    upgradeSchema(legacy, 17);
                    updateVersion(legacy);
                    setOsSetting(legacy);
                }
                c.close();
                // Runs on every successful path, including files already at 22, so the
                // shared-order columns arrive even when no other step ran.
                addSharedOrderFigures(legacy);
                legacy.close();
                legacyHelper.close();
                // Reached only when every step above has completed; any exception jumps to the
                // catch with migrated still false.
                migrated = true;
            } catch (Exception ignored) {
            }
        } else {
            // With no legacy file there is nothing to migrate, and this is reported as success.
            migrated = true;
        }
        // Fires on every path, including failure.
        if(listener!=null) listener.onComplete("迁移数据库完毕");
        return migrated;
    }

    /**
     * Builds the whole version-22 schema on a new dy.db in one pass, so its tables already have
     * every column the upgrade chain would add. It then seeds one currency row with rate 1 and the
     * OS=ANDROID setting, and finally writes 22 into DY_VERSION. A column added to upgradeSchema
     * has to be added here as well, or new installs and migrated files end up with different
     * schemas.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql;
        //create version table
        sql = "CREATE TABLE IF NOT EXISTS %s (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "%s INTEGER)";
        sql = String.format(sql,
                "DY_VERSION",
                "DY_VERSION"
        );
        db.execSQL(sql);
        //create package table
        sql = "CREATE TABLE IF NOT EXISTS %s (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "Memo TEXT," +
                "CustomerName TEXT," +
                "CustomerTel TEXT," +
                "CustomerAddress TEXT," +
                "ShipStatus INTEGER default 0," +
                "createdAt timestamp," +
                "Order_Items_Count INTEGER)";
        sql = String.format(sql, "DY_PACKAGE");
        db.execSQL(sql);

        //create order table
        sql = "CREATE TABLE IF NOT EXISTS %s (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "PACKAGE_ID INTEGER default 0, " +
                "BuyerTotalFee REAL, " +
                "SellerTotalFee REAL," +
                "BuyerBenefit REAL," +
                "SellerBenefit REAL," +
                "BuyerShipmentFee REAL," +
                "SellerShipmentFee REAL," +
                "Memo TEXT," +
                "Customer_ID INTEGER default 0," +
                "CustomerName TEXT," +
                "CustomerTel TEXT," +
                "CustomerAddress TEXT," +
                "hasAllSellerPaid INTEGER default 0," +
                "hasAllBuyerPaid INTEGER default 0," +
                "hasAllShiped INTEGER default 0," +
                "needPurchase INTEGER default 0," +
                "Search_Index TEXT," +
                "Order_Items_Count INTEGER," +
                "Order_FLAG INTEGER," +
                "FROM_ID INTEGER default 0," +
                "TO_ID INTEGER default 0," +
                "createdAt timestamp)";
        sql = String.format(sql, "DY_ORDER");
        db.execSQL(sql);
        // Must come after DY_ORDER is created because it alters that table. Discount, Surcharge
        // and AdjustedTotal come only from this call, not from the CREATE above.
        addSharedOrderFigures(db);

        //create order items table
        sql = "CREATE TABLE IF NOT EXISTS %s (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "ORDER_ID INTEGER," +
                "GOODS_ID INTEGER, " +
                "ProductName TEXT, " +
                "PurchasePrice REAL, " +
                "Price REAL," +
                "AmountBuyer REAL," +
                "AmountSeller REAL," +
                "Quantity INTEGER," +
                "HasSellerPaid INTEGER," +
                "HasBuyerPaid INTEGER," +
                "HasShipped INTEGER," +
                "SPEC TEXT," +
                "SPEC_SELECTED1 TEXT," +
                "SPEC_SELECTED2 TEXT, " +
                "MEMO TEXT, " +
                "GOODS_COVER INTEGER , " +
                "PURCHASE_STATUS INTEGER default 0)";
        sql = String.format(sql, "DY_ORDER_ITEMS");
        db.execSQL(sql);
        //index for order items purchase status
        String indexSQL = "CREATE INDEX IF NOT EXISTS fk_order_item_purchase_status ON %s (PURCHASE_STATUS ASC);";
        indexSQL = String.format(indexSQL, "DY_ORDER_ITEMS");
        db.execSQL(indexSQL);

        //create purchase sub table
        sql = "CREATE TABLE IF NOT EXISTS %s (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "GOODS_ID INTEGER, " +
                "ProductName TEXT, " +
                "PurchasePrice REAL, " +
                "Quantity INTEGER ," +
                "SPEC_SELECTED1 TEXT," +
                "SPEC_SELECTED2 TEXT, " +
                "MEMO TEXT, " +
                "GOODS_COVER INTEGER, " +
                "Source TEXT, " +
                "createdAt timestamp)";
        sql = String.format(sql, "DY_PURCHASE_LIST");
        db.execSQL(sql);

        //create order relation table
        sql = "CREATE TABLE IF NOT EXISTS %s (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "GLOBAL_OWNER_ID INTEGER default 0 , " +
                "GLOBAL_RECEIVER_ID INTEGER default 0 , " +
                "TRADE_NO TEXT, " +
                "ORDER_ID INTEGER default 0, " +
                "NICKNAME TEXT, " +
                "AVARTAR_URL TEXT, " +
                "createdAt timestamp)";
        sql = String.format(sql, "DY_ORDER_RELATION");
        db.execSQL(sql);
        //create index for trade_no
        sql = "CREATE INDEX IF NOT EXISTS fk_trade_no ON %s (TRADE_NO DESC);";
        sql = String.format(sql, "DY_ORDER_RELATION");
        db.execSQL(sql);

        //create goods table
        sql = "CREATE TABLE IF NOT EXISTS %s (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "ProductName TEXT, " +
                "PurchasePrice REAL, " +
                "Price REAL, " +
                "AgencyPrice REAL," +
                "AgencyPrice2 REAL," +
                "AgencyPrice3 REAL," +
                "ProductDesc TEXT," +
                "Pics TEXT," +
                "CURRENCY_ID INTEGER," +
                "CURRENCYNAME TEXT," +
                "CurrencyRate REAL," +
                "ORIGINAL_PRICE REAL," +
                "ORIGINAL_DISCOUNT REAL," +
                "FEE REAL," +
                "MEMO TEXT," +
                "createdAt timestamp," +
                "Search_Index TEXT," +
                "SPEC TEXT," +
                "CATEGORY_ID INTEGER default 0," +
                "USE_SKU_PRICE INTEGER default 0," +
                "SKU_PRICE_COUNT INTEGER default 0, " +
                "GLOBAL_GOODS_ID INTEGER," +
                "ORIGINAL_GLOBAL_GOODS_ID INTEGER, " +
                "ORIGINAL_OWNER_ID INTEGER, " +
                "ORIGINAL_QUOTATION_ID INTEGER, " +
                "AgencyPrice4 REAL, " +
                "AgencyPrice5 REAL,"+
                "AgencyPrice6 REAL"+
                ")";
        sql = String.format(sql, "DY_GOODS");
        db.execSQL(sql);

        //create goods' pic table
        sql = "CREATE TABLE IF NOT EXISTS %s (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "FileName TEXT," +
                "URL TEXT" +
                ")";
        sql = String.format(sql, "DY_ASSETS");
        db.execSQL(sql);

        //create user table
        sql = "CREATE TABLE IF NOT EXISTS %s (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "PLATFORM TEXT, " +
                "PLATFORM_ID TEXT, " +
                "PLATFORM_TOKEN TEXT, " +
                "PLATFORM_SECRET TEXT,"+
                "PLATFORM_EXPIRED timestamp,"+
                "DAOYE_ID INTEGER,"+
                "DAOYE_TOKEN TEXT, " +
                "NICKNAME TEXT, " +
                "AVARTAR_URL TEXT, " +
                "GLOBAL_ID INTEGER," +
                "LEVEL INTEGER," +
                "EXP_DATE timestamp" +
                ")";
        sql = String.format(sql, "DY_USERS");
        db.execSQL(sql);

        //create sync_history table
        sql = "CREATE TABLE IF NOT EXISTS %s (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "DAOYE_ID TEXT," +
                "createdAt timestamp)";
        sql = String.format(sql, "DY_SYNC_HISTORY");
        db.execSQL(sql);

        //create currency table
        sql = "CREATE TABLE IF NOT EXISTS %s (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "CurrencyName TEXT, " +
                "CurrencyRate REAL)";
        sql = String.format(sql, "DY_CURRENCY");
        db.execSQL(sql);
        // onCreate runs only for a new database, so this default currency row with rate 1 is
        // inserted once per file.
        sql="insert into %s (CurrencyName,CurrencyRate) values ('人民币',1)";
        sql = String.format(sql, "DY_CURRENCY");
        db.execSQL(sql);

        //create inventory table
        sql = "CREATE TABLE IF NOT EXISTS %s (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "GOODS_ID INTEGER, " +
                "QUANTITY INTEGER, " +
                "REASON TEXT ," +
                "createdAt timestamp)";
        sql = String.format(sql, "DY_INVENTORY");
        db.execSQL(sql);

        //create customer table
        sql = "CREATE TABLE IF NOT EXISTS %s (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "CustomerName TEXT," +
                "CustomerTel TEXT," +
                "CustomerAddress TEXT," +
                "MEMO TEXT," +
                "Pics TEXT," +
                "createdAt timestamp," +
                "Search_Index TEXT)";
        sql = String.format(sql, "DY_CUSTOMERS");
        db.execSQL(sql);

        //create settings table
        sql = "CREATE TABLE IF NOT EXISTS %s (" +
                "SETTING_KEY TEXT PRIMARY KEY ," +
                "SETTING_VALUE)";
        sql = String.format(sql, "DY_SETTING");
        db.execSQL(sql);

        //add os
        sql="insert into %s (SETTING_KEY,SETTING_VALUE) values ('OS','ANDROID')";
        sql = String.format(sql, "DY_SETTING");
        db.execSQL(sql);

        // create table indexes
        // order search
        sql = "CREATE INDEX IF NOT EXISTS fk_search_index_order ON %s (Search_Index ASC);";
        sql = String.format(sql, "DY_ORDER");
        db.execSQL(sql);
        // customer search
        sql = "CREATE INDEX IF NOT EXISTS fk_search_index_customer ON %s (Search_Index ASC);";
        sql = String.format(sql, "DY_CUSTOMERS");
        db.execSQL(sql);
        // goods search
        sql = "CREATE INDEX IF NOT EXISTS fk_search_index_goods ON %s (Search_Index ASC);";
        sql = String.format(sql, "DY_GOODS");
        db.execSQL(sql);

        // price for each SPEC
        sql = "CREATE TABLE IF NOT EXISTS %s (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "GOODS_ID INTEGER," +
                "PurchasePrice REAL, " +
                "Price REAL, " +
                "AgencyPrice REAL," +
                "AgencyPrice2 REAL," +
                "AgencyPrice3 REAL," +
                "CURRENCY_ID INTEGER," +
                "CURRENCYNAME TEXT," +
                "CurrencyRate REAL," +
                "ORIGINAL_PRICE REAL," +
                "ORIGINAL_DISCOUNT REAL," +
                "FEE REAL," +
                "SPEC TEXT," +
                "AgencyPrice4 REAL," +
                "AgencyPrice5 REAL, "+
                "AgencyPrice6 REAL)";
        sql = String.format(sql, "DY_SKU_PRICE");
        db.execSQL(sql);

        // goods category table
        sql = "CREATE TABLE IF NOT EXISTS %s (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "CATEGORY_NAME TEXT," +
                "PARENT INTEGER," +
                "INDEX_CODE INTEGER)";
        sql = String.format(sql, "DY_GOODS_CATEGORY");
        db.execSQL(sql);

        // DY_VERSION is still empty at this point, so updateVersion inserts a single row with 22.
        // The call depends on the DY_VERSION table created first.
        updateVersion(db);

    }

    /**
     * An existing dy.db opened at an older helper version gets no schema changes here. Schema work
     * for older files is done by migrateLegacyDatabase instead.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    /**
     * Overriding with an empty body means a dy.db stamped with a higher version opens without the
     * exception the default SQLiteOpenHelper downgrade would throw.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
