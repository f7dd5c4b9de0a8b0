package com.peltarel.daoye;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.design.widget.TabLayout;

import com.peltarel.daoye.Activity.MainActivity;
import com.peltarel.daoye.Activity.SplashActivity;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.Utility.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Starts SplashActivity and waits for the intent it hands over with; null after 10 s. */
    public static Intent runSplash() throws InterruptedException {
        // Each round first runs what is queued on the main looper, then checks for a started
        // activity. There are at most 100 rounds of 100 ms, hence the 10 s limit.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void freshInstallStartsMainActivityWithThreeTabs() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With no users and no first-run time recorded, the app is in its fresh-install state; the
        // splash run below has to record that time.
        com.peltarel.daoye.model.User.clearUsers(context);
        assertNull(AppHelper.getFirstRunTime(context));
        Intent next = runSplash();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(AppHelper.getFirstRunTime(context));

        // Leaving the splash and coming back before it is done still opens the main screen once.
        org.robolectric.android.controller.ActivityController<SplashActivity> left =
                Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().restart().start().resume();
        // Waits out the splash's delay in real time before running what it posted. The two checks
        // after it demand exactly one start, even though the activity went through a stop and
        // restart.
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(left.get()).getNextStartedActivity());
        assertNull(shadowOf(left.get()).getNextStartedActivity());

        // Reuses the splash's intent, so the main screen starts with the same extras a real
        // hand-over gives it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("订单", tabs.getTabAt(1).getText().toString());
    }

    @Test
    public void oldFileWithSignedInUserIsUpgradedBeforeTheSplashReadsTheUser() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        com.peltarel.daoye.model.User.clearUsers(context);
        // Drops any current database so the hand-written version 16 file below is the only one the
        // splash finds.
        context.deleteDatabase("dy.db");
        // Cleared so the later null check shows that this run set no alias.
        cn.jpush.android.api.JPushInterface.alias = null;
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DatabaseHelper.getDatabaseFile(context), null);
        // Version 16 is kept in two places: SQLite's user_version and the DY_VERSION row.
        db.setVersion(16);
        db.execSQL("CREATE TABLE DY_VERSION (ID INTEGER PRIMARY KEY AUTOINCREMENT, DY_VERSION INTEGER)");
        db.execSQL("INSERT INTO DY_VERSION (DY_VERSION) VALUES (16)");
        db.execSQL("CREATE TABLE DY_SETTING (SETTING_KEY TEXT PRIMARY KEY, SETTING_VALUE)");
        db.execSQL("INSERT INTO DY_SETTING VALUES ('OS', 'ANDROID')");
        db.execSQL("CREATE TABLE DY_USERS (ID INTEGER PRIMARY KEY AUTOINCREMENT, PLATFORM TEXT, PLATFORM_ID TEXT,"
                + " PLATFORM_TOKEN TEXT, PLATFORM_SECRET TEXT, PLATFORM_EXPIRED timestamp, DAOYE_ID INTEGER,"
                + " DAOYE_TOKEN TEXT, NICKNAME TEXT, AVARTAR_URL TEXT)");
        // The signed-in user has no global id, which is why no push alias is expected after the
        // first start.
        db.execSQL("INSERT INTO DY_USERS (PLATFORM, DAOYE_ID, NICKNAME) VALUES ('TEL', 7, '老用户')");
        db.execSQL("CREATE TABLE DY_PACKAGE (ID INTEGER PRIMARY KEY AUTOINCREMENT, Memo TEXT)");
        db.execSQL("CREATE TABLE DY_GOODS (ID INTEGER PRIMARY KEY AUTOINCREMENT, ProductName TEXT)");
        db.execSQL("CREATE TABLE DY_ORDER (ID INTEGER PRIMARY KEY AUTOINCREMENT, Memo TEXT)");
        db.execSQL("CREATE TABLE DY_ORDER_ITEMS (ID INTEGER PRIMARY KEY AUTOINCREMENT, ORDER_ID INTEGER)");
        db.close();

        Intent next = runSplash();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        com.peltarel.daoye.model.User user = com.peltarel.daoye.model.User.loadCurrent(context);
        assertEquals("老用户", user.getNickname());
        assertNull(cn.jpush.android.api.JPushInterface.alias);

        // Once the user has a global id, the next start sets it as the push alias.
        user.setGlobalId("g-7");
        user.save();
        assertEquals(MainActivity.class.getName(), runSplash().getComponent().getClassName());
        assertEquals("g-7", cn.jpush.android.api.JPushInterface.alias);
    }

    @Test
    public void version17FileIsMigratedTo22() {
        Context context = RuntimeEnvironment.getApplication();
        File file = DatabaseHelper.getDatabaseFile(context);
        // SQLite does not create missing directories, so the database folder is made first.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // No setVersion here, so user_version stays 0 and only the DY_VERSION row reads 17.
        db.execSQL("CREATE TABLE DY_VERSION (ID INTEGER PRIMARY KEY AUTOINCREMENT, DY_VERSION INTEGER)");
        db.execSQL("INSERT INTO DY_VERSION (DY_VERSION) VALUES (17)");
        db.execSQL("CREATE TABLE DY_SETTING (SETTING_KEY TEXT PRIMARY KEY, SETTING_VALUE)");
        // IOS is set on purpose; after migration it must read ANDROID.
        db.execSQL("INSERT INTO DY_SETTING VALUES ('OS', 'IOS')");
        db.execSQL("CREATE TABLE DY_USERS (ID INTEGER PRIMARY KEY AUTOINCREMENT, NICKNAME TEXT)");
        db.execSQL("CREATE TABLE DY_GOODS (ID INTEGER PRIMARY KEY AUTOINCREMENT, ProductName TEXT)");
        db.execSQL("CREATE TABLE DY_SKU_PRICE (ID INTEGER PRIMARY KEY AUTOINCREMENT, Price REAL)");
        db.execSQL("CREATE TABLE DY_ORDER (ID INTEGER PRIMARY KEY AUTOINCREMENT, Memo TEXT)");
        db.execSQL("CREATE TABLE DY_ORDER_ITEMS (ID INTEGER PRIMARY KEY AUTOINCREMENT, ORDER_ID INTEGER)");
        ContentValues goods = new ContentValues();
        goods.put("ProductName", "茶叶");
        db.insert("DY_GOODS", null, goods);
        db.close();

        assertTrue(new DatabaseHelper(context).migrateLegacyDatabase(context, file));

        db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT DY_VERSION FROM DY_VERSION", null);
        assertTrue(c.moveToNext());
        assertEquals(22, c.getInt(0));
        c.close();
        c = db.rawQuery("SELECT SETTING_VALUE FROM DY_SETTING WHERE SETTING_KEY='OS'", null);
        assertTrue(c.moveToNext());
        assertEquals("ANDROID", c.getString(0));
        c.close();
        // rawQuery compiles the statement, so an unknown table or column throws here. These
        // queries check the schema without reading rows.
        c = db.rawQuery("SELECT GLOBAL_ID, LEVEL, EXP_DATE FROM DY_USERS", null);
        c.close();
        // The goods row written before migration has to survive with its name.
        c = db.rawQuery("SELECT ProductName, GLOBAL_GOODS_ID, AgencyPrice6 FROM DY_GOODS", null);
        assertTrue(c.moveToNext());
        assertEquals("茶叶", c.getString(0));
        c.close();
        c = db.rawQuery("SELECT AgencyPrice4 FROM DY_SKU_PRICE", null);
        c.close();
        c = db.rawQuery("SELECT FROM_ID, TO_ID, needPurchase FROM DY_ORDER", null);
        c.close();
        c = db.rawQuery("SELECT MEMO, GOODS_COVER, PURCHASE_STATUS FROM DY_ORDER_ITEMS", null);
        c.close();
        c = db.rawQuery("SELECT TRADE_NO FROM DY_ORDER_RELATION", null);
        c.close();
        c = db.rawQuery("SELECT Source FROM DY_PURCHASE_LIST", null);
        c.close();
        db.close();
    }
}
