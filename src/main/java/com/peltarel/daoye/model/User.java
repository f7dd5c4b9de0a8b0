/*
 * Keeps the signed-in account in the DY_USERS table and in a static cache. fillFromJson copies
 * fields from the "data" object of a server response. save replaces every row in the table with
 * this user's values. loadCurrent reads the first row once and then returns the cached instance
 * until clearUsers resets it. Timestamps are stored as Unix seconds and held as Date; isVip and
 * getRemainingDays derive membership from level and expDate.
 */
package com.peltarel.daoye.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.Utility.DatabaseHelper;

import java.util.Date;

import org.json.JSONObject;

public class User extends BaseDataAccess {

    /**
     * One process-wide cached user; it stays null until loadCurrent finds a row and becomes null
     * again after clearUsers.
     */
    private static User current;
    private String platform;
    private int id;
    private String platformToken;
    private String platformSecret;
    private String daoyeToken;
    private String platformId;
    private Date platformExpired;
    private int daoyeId;
    private String nickname;
    private String avatarUrl;
    private String globalId;
    private Date expDate;
    private int level;


    public User(Context context) {
        super(context);
    }

    public static void clearUsers(Context context) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("DY_USERS", null, null);
        db.close();
        current = null;
    }

    /**
     * Reads each key in order from json's "data" object. The first missing or mistyped key stops
     * the rest but keeps fields already set; the exception is only logged. An exp_date of 0 or
     * less clears expDate.
     */
    public static void fillFromJson(User user, JSONObject json) {
        try {
            user.setDaoyeId(json.getJSONObject("data").getInt("id"));
            user.setDaoyeToken(json.getJSONObject("data").getString("daoye_token"));
            user.setLevel(json.getJSONObject("data").getInt("level"));
            if (json.getJSONObject("data").getLong("exp_date") > 0) {
                user.setExpDateSeconds(json.getJSONObject("data").getLong("exp_date"));
            } else {
                user.setExpDate((Date) null);
            }
            user.setGlobalId(json.getJSONObject("data").getString("global_id"));
            user.setAvatarUrl(json.getJSONObject("data").getString("avatar_url"));
            user.setPlatform(json.getJSONObject("data").getString("platform"));
            user.setNickname(json.getJSONObject("data").getString("nickname"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static User loadCurrent(Context context) {
        if (current == null) {
            DatabaseHelper dbHelper = new DatabaseHelper(context);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Only the first row is used, since save keeps at most one row in the table.
            Cursor cursor = db.rawQuery(String.format("select * from %s", "DY_USERS"), null);

            // With no row, current stays null, so the next call queries the database again.
            if (cursor.moveToNext()) {
                User user = new User(context);
                user.setId(cursor.getInt(cursor.getColumnIndex("ID")));
                user.setPlatform(cursor.getString(cursor.getColumnIndex("PLATFORM")));
                user.setPlatformId(cursor.getString(cursor.getColumnIndex("PLATFORM_ID")));
                user.setPlatformToken(cursor.getString(cursor.getColumnIndex("PLATFORM_TOKEN")));
                user.setPlatformSecret(cursor.getString(cursor.getColumnIndex("PLATFORM_SECRET")));
                user.setDaoyeToken(cursor.getString(cursor.getColumnIndex("DAOYE_TOKEN")));
                user.setNickname(cursor.getString(cursor.getColumnIndex("NICKNAME")));
                user.setAvatarUrl(cursor.getString(cursor.getColumnIndex("AVARTAR_URL")));
                user.setDaoyeId(cursor.getInt(cursor.getColumnIndex("DAOYE_ID")));
                // PLATFORM_EXPIRED holds seconds; 0 turns into the epoch Date.
                user.setPlatformExpiredSeconds(cursor.getLong(cursor.getColumnIndex("PLATFORM_EXPIRED")));
                user.setGlobalId(cursor.getString(cursor.getColumnIndex("GLOBAL_ID")));
                user.setLevel(cursor.getInt(cursor.getColumnIndex("LEVEL")));
                long endSeconds = cursor.getInt(cursor.getColumnIndex("EXP_DATE"));
                // EXP_DATE at 0 or below leaves expDate null, so isVip returns false.
                if (endSeconds > 0) {
                    user.setExpDate(new Date(endSeconds * 1000));
                }
                current = user;
            }

            cursor.close();
            db.close();
        }

        return current;
    }

    public String getGlobalId() {
        return globalId;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setExpDateSeconds(long seconds) {
        expDate = new Date(seconds * 1000);
    }

    public void setGlobalId(String globalId) {
        this.globalId = globalId;
    }

    public void setExpDate(Date expDate) {
        this.expDate = expDate;
    }

    public int getLevel() {
        return level;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPlatformExpiredSeconds(long seconds) {
        platformExpired = new Date(seconds * 1000);
    }

    public void setDaoyeToken(String daoyeToken) {
        this.daoyeToken = daoyeToken;
    }

    public Date getExpDate() {
        return expDate;
    }

    public void setDaoyeId(int daoyeId) {
        this.daoyeId = daoyeId;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getDaoyeToken() {
        return daoyeToken;
    }

    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }

    public int getDaoyeId() {
        return daoyeId;
    }

    public void setPlatformToken(String platformToken) {
        this.platformToken = platformToken;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatformSecret(String platformSecret) {
        this.platformSecret = platformSecret;
    }

    public String getPlatformId() {
        return platformId;
    }

    public String getPlatformToken() {
        return platformToken;
    }

    public String getPlatformSecret() {
        return platformSecret;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    /**
     * A null value is replaced by the epoch Date and cached, so save writes 0 for this column.
     */
    public Date getPlatformExpired() {
        if (platformExpired == null) {
            return platformExpired = new Date(0);
        }
        return platformExpired;
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * Falls back to a fixed default image address when avatarUrl is null or empty. save stores the
     * fallback, so a user reloaded after save has a non-empty avatar.
     */
    public String getAvatarUrlOrDefault() {
        return AppHelper.isNullOrEmpty(avatarUrl) ? "http://cdn.example/panda80.jpg" : avatarUrl;
    }

    public int save() {
        // Deletes every existing row and resets the static cache. This instance is not cached, so
        // the next loadCurrent reads the new row from the database.
        clearUsers(context);
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("PLATFORM", getPlatform());
        row.put("PLATFORM_ID", getPlatformId());
        row.put("PLATFORM_TOKEN", getPlatformToken());
        row.put("PLATFORM_SECRET", getPlatformSecret());
        row.put("PLATFORM_EXPIRED", getPlatformExpired().getTime() / 1000);
        row.put("DAOYE_ID", getDaoyeId());
        row.put("DAOYE_TOKEN", getDaoyeToken());
        row.put("NICKNAME", getNickname());
        row.put("AVARTAR_URL", getAvatarUrlOrDefault());
        row.put("GLOBAL_ID", getGlobalId());
        row.put("LEVEL", getLevel());
        // A missing expiry is stored as NULL rather than 0.
        row.put("EXP_DATE", getExpDate() != null ? getExpDate().getTime() / 1000 : null);
        // The row id returned by insert becomes this user's local id; insert returns -1 on
        // failure.
        setId((int) db.insert("DY_USERS", null, row));
        db.close();

        return id;
    }

    public Bundle toBundle() {
        Bundle map = new Bundle();
        // The "ID" key carries daoyeId, not the local row id.
        map.putInt("ID", getDaoyeId());
        map.putString("nickname", getNickname());
        map.putString("avatar_url", getAvatarUrlOrDefault());
        map.putString("global_id", getGlobalId());
        map.putInt("is_vip", isVip() ? 1 : 0);
        return map;
    }

    /**
     * VIP means a positive level and an expiry that is set and still in the future.
     */
    public boolean isVip() {
        return getLevel() > 0 && getExpDate() != null && new Date().before(getExpDate());
    }

    public double getRemainingDays() {
        if (!isVip()) {
            return 0;
        }
        // Milliseconds left are divided by 86,400,000 with long division before the result widens
        // to double, so the result is whole days: 36 hours left gives 1.0.
        return (getExpDate().getTime() - new Date().getTime()) / (1000 * 24 * 3600);
    }
}
