/*
 * Static helpers shared across the app: screen metrics, bitmap downsampling, file and gallery
 * copying, input checks and parsing, hashing, clipboard and network queries. Persistent settings
 * live in the default SharedPreferences under the private key constants, each read by a getter and
 * written by a saver that commits synchronously. Bitmap loading runs decodeSampledBitmap, which
 * measures the file and gets a factor from calculateInSampleSize, which in turn rounds the value
 * from computeSampleSize.
 */
package com.peltarel.daoye.Utility;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.widget.ImageView;

import com.peltarel.daoye.R;
import com.peltarel.daoye.model.LocalDataCleaner;
import com.github.stuxuhai.jpinyin.PinyinHelper;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class AppHelper {

    /**
     * Preference keys; each getter and its saver must use the same constant, and changing a key's
     * text leaves values saved under the old text unreadable.
     */
    private static String patternLockKey = "PATTERN_LOCK_STRING";
    private static String bangBadgeMsgKey = "BANG_BADGE_MSG_KEY";
    private static String firstRunKey = "FIRST_RUN_KEY";
    private static String selfBangInviteMsgKey = "SELF_BANG_INVITE_MSG_KEY";
    private static String patternLockDelayKey = "PATTERN_LOCK_DELAY_STRING";
    private static String lastActiveTimeKey = "LAST_ACTIVE_TIME_KEY";

    /**
     * In-memory static values with no persistence; they start at these defaults whenever the
     * process starts and are shared by every caller.
     */
    public static boolean enabled = true;
    public static String weixinAuthCode = "";

    public static float getScreenDensity(Context context){
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenHeight(Activity activity){
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * The cast truncates: 15 dp at density 1.5 gives 22.5 and returns 22.
     */
    public static int dpToPx(Context context, int dp){
        return (int)(dp*getScreenDensity(context) );
    }

    // 计算图片缩放率
    public static int calculateInSampleSize(final BitmapFactory.Options options, int dstWidth, int dstHeight){
        // The raw factor is rounded up to a power of two when it is at most 8, and otherwise up to
        // a multiple of 8: 3 becomes 4, 5 becomes 8, 9 becomes 16, and a raw value of 0 or 1 stays
        // 1.
        final int sampleSize = computeSampleSize(options, dstWidth, dstHeight);

        int roundedSize;
        if (sampleSize <= 8) {
            roundedSize = 1;
            while (roundedSize < sampleSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (sampleSize + 7) / 8 * 8;
        }
        return roundedSize;
    }

    /**
     * Downsamples only when both target sizes are positive; otherwise options stays null and the
     * full image is decoded. Returns null for a missing or undecodable file or when decoding runs
     * out of memory.
     */
    public static Bitmap decodeSampledBitmap(String filepath, int dstWidth, int dstHeight)
    {
        Bitmap bitmap = null;
        File file = new File(filepath);
        if(file!=null && file.exists()){
            BitmapFactory.Options options = null;

            // 指定了目标尺寸时按缩放率解码
            if (dstWidth > 0 && dstHeight > 0) {
                options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), options);

                // Passes the shorter target side as a minimum side length and the target area as a
                // pixel cap. For a 4000x3000 file and an 800x600 target: side 600, cap 480000,
                // computeSampleSize gives 5, which is rounded to 8, so a 500x375 bitmap is
                // decoded.
                options.inSampleSize = calculateInSampleSize(options, Math.min(dstWidth, dstHeight), dstWidth * dstHeight);
                options.inJustDecodeBounds = false;
            }
            try {
                bitmap = BitmapFactory.decodeFile(filepath, options);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    /**
     * Uses the default locale's grouping and half-even rounding and drops a trailing separator:
     * formatDecimal(1234.5678, 2) gives "1,234.57" in an English locale and formatDecimal(3.0, 2)
     * gives "3".
     */
    public static String formatDecimal(double num, int digitCount){
        DecimalFormat format = new DecimalFormat();
        format.setDecimalSeparatorAlwaysShown(false);
        format.setMaximumFractionDigits(digitCount);
        return format.format(num);
    }

    private static int computeSampleSize(BitmapFactory.Options options, int dstWidth, int dstHeight)
    {
        double w = options.outWidth;
        double h = options.outHeight;
        // Here dstWidth is a minimum side length and dstHeight a maximum pixel count, with -1
        // meaning no limit; lowerBound is the smallest factor that meets the cap, and upperBound
        // the largest that keeps both sides at least dstWidth long.
        int lowerBound = (dstHeight == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / dstHeight));
        int upperBound = (dstWidth == -1) ? 128 : (int) Math.min(Math.floor(w / dstWidth), Math.floor(h / dstWidth));

        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        // With no limits this gives 1; with only a pixel cap it gives lowerBound; whenever a side
        // limit is given it returns upperBound, shrinking as far as that side limit allows.
        if ((dstHeight == -1) && (dstWidth == -1)) {
            return 1;
        } else if (dstWidth == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    // 保存图片到相册
    public static String saveImageToGallery(Context context, String srcImagePath) throws IOException {
        // Save file to gallery.
        File gallery = new File(Environment.getExternalStorageDirectory(), "daoye");
        // Copies into a daoye folder at the external storage root under the source's file name,
        // replacing any earlier file of that name; an IOException from the copy propagates before
        // the media store is touched.
        File imageFile = new File(gallery, FilenameUtils.getName(srcImagePath));
        String targetImagePath = imageFile.getAbsolutePath();
        copyFile(srcImagePath, targetImagePath);
        // Insert the picture into the media store.
        try {
            MediaStore.Images.Media.insertImage(context.getContentResolver(), imageFile.getAbsolutePath(),
                    FilenameUtils.getName(srcImagePath), null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // Notify MediaStore media scanner, so that the picture can find.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(new File(targetImagePath))));
        return targetImagePath;
    }

    // 从Uri中获取真实文件路径
    public static @Nullable  String getFilePathFromUri(Context context, Uri contentUri){
        // File Uris give their path; content Uris give the first row's DATA column when it is
        // non-empty. Other schemes, a null cursor or no row give null, and the Uri must carry a
        // scheme because getScheme() is compared with equals.
        String filePath = null;
        
        if(contentUri.getScheme().equals("file")){
            filePath = contentUri.getPath();
        }else if(contentUri.getScheme().equals("content")){
            String[] projection =  { MediaStore.Images.Media.DATA };
            Cursor cursor = context.getContentResolver().query(contentUri,  projection,  null,  null,  null);

            if(cursor != null){
                try{
                    String path;
                    if(cursor.moveToFirst() && !TextUtils.isEmpty(path = cursor.getString(0))){
                        return path;
                    }
                }finally{
                    cursor.close();
                }
            }
        }

        return filePath;
    }
    
    public static void copyFile(String src, String dst) throws IOException {
        File srcFile = new File(src);
        File dstFile = new File(dst);
        // Missing parent directories are created first, so dst must include a parent directory
        // component.
        if(!dstFile.getParentFile().exists()){
            dstFile.getParentFile().mkdirs();
        }

        Files.copy(srcFile, dstFile);
    }

    // 判断是否是手机号
    public static boolean isPhoneNumber(CharSequence phoneNumber){
        // After null or empty input is rejected, the whole text must be exactly 11 ASCII digits
        // starting with 1; spaces, dashes or a plus prefix fail.
        if(TextUtils.isEmpty(phoneNumber)) return false;

        boolean result;
        String reg = "^1[0-9]{10}$";
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(phoneNumber);
        result = matcher.matches();
        return result;
    }

    // 判断String为null或者为空
    public static boolean isNullOrEmpty(String str){
        return str == null || str.isEmpty();
    }

    // 解析数字
    public static double parseNumber(String string){

        // Strips commas, then DecimalFormat parses the leading number: "1,234.5" gives 1234.5 and
        // "12abc" gives 12. Null, empty or unparseable text gives 0, which cannot be told apart
        // from a real zero.
        double num = 0;
        if(isNullOrEmpty(string)) return num;
        try {
            String str = string.replace(",", "");
            num = new DecimalFormat().parse(str).doubleValue();
        }catch (Throwable e){

        }
        return num;
    }

    // 取得保存的图案验证密码
    public static String getPatternLock(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(patternLockKey, null);
    }

    // 保存图案验证密码
    public static void savePatternLock(Context context, String patternLockString){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(patternLockKey, patternLockString);
        // commit() writes synchronously before returning; its success flag is ignored here and in
        // the other savers.
        editor.commit();
    }

    // 是否延迟锁定
    public static boolean isPatternLockDelayEnabled(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(patternLockDelayKey, false);
    }

    // 保存是否延迟锁定
    public static void savePatternLockDelayEnabled(Context context, boolean enabled){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(patternLockDelayKey, enabled);
        editor.commit();
    }

    public static void saveLastActiveTime(Context context, Date lastActiveTime){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(lastActiveTimeKey, lastActiveTime.getTime());
        editor.commit();
    }

    public static Date getLastActiveTime(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // With nothing saved, the current time is returned, so the time elapsed since the last
        // activity reads as zero on first use.
        long defaultTime = new Date().getTime();
        return new Date(sp.getLong(lastActiveTimeKey, defaultTime));
    }

    // 获取第一次运行时间
    public static Date getFirstRunTime(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long timestamp = sp.getLong(firstRunKey, 0);
        // Zero doubles as the not-yet-saved marker and maps to null.
        return timestamp == 0 ? null : new Date(timestamp);
    }

    // 保存第一次运行时间
    public static void saveFirstRunTime(Context context){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Overwrites any earlier value, so the first run time is kept only if this is called while
        // getFirstRunTime returns null.
        editor.putLong(firstRunKey, new Date().getTime());
        editor.commit();
    }

    // 获取保存的徽章消息
    public static String getBangBadgeMessage(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(bangBadgeMsgKey, null);
    }

    // 保存徽章消息
    public static void saveBangBadgeMessage(Context context, String message){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(bangBadgeMsgKey, message);
        editor.commit();
    }
    // 清理保存的徽章消息
    public static void clearBangBadgeMessage(Context context){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Clearing stores an empty string rather than removing the key, so getBangBadgeMessage
        // returns "" after a clear and returns null only if nothing was ever saved.
        editor.putString(bangBadgeMsgKey, "");
        editor.commit();
    }

    // 获取保存的自己的邀请消息
    public static String getSelfBangInviteMessage(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(selfBangInviteMsgKey, null);
    }

    // 保存自己的邀请消息
    public static void saveSelfBangInviteMessage(Context context, String message){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(selfBangInviteMsgKey, message);
        editor.commit();
    }

    // 复制字符串到剪切板
    public static void copyToClipboard(Context context, String label, String text){
        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
    }

    // MD5码
    public static String md5(String string) {
        byte[] hash;
        try {
            // getBytes() uses the platform default charset, so for non-ASCII text the digest
            // depends on that encoding.
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < hash.length; i++) {
            // OR-ing 0x100 forces three hex digits, and substring(1, 3) keeps the last two so a
            // leading zero survives: byte 0x0a becomes "10a", then "0a". The result is 32
            // lowercase hex characters.
            hex.append(Integer.toHexString((hash[i] & 0xFF) | 0x100).substring(1, 3));
        }
        return hex.toString();
    }

    // 取得ActionBar的高度
    public static int getActionBarSize(Context context){
        int[] attrs = { R.attr.actionBarSize };
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs);
        // This is 0 when the theme does not define actionBarSize.
        int size = (int)typedArray.getDimension(0, 0);
        typedArray.recycle();
        return size;
    }

    // 获取网络状态
    public static int getNetworkType(Context context){
        // Returns -1 when there is no connectivity service or no connected network, 1 on Wi-Fi,
        // and 0 for any other connected type such as mobile data.
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager != null) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if(info == null || !info.isConnected()){
                return -1;
            }
            return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
        } else {
            return -1;
        }
    }

    public static void saveStringList(Context context, String key, ArrayList<String> list){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        JSONArray array = new JSONArray();
        for(int i = 0; i < list.size(); i++){
            array.put(list.get(i));
        }

        // An empty list stores null, which SharedPreferences treats as removing the key, so
        // getStringList then returns an empty list; otherwise the list is stored as JSON array
        // text.
        if(list.isEmpty()){
            editor.putString(key, null);
        }else{
            editor.putString(key, array.toString());
        }
        editor.commit();
    }

    // 生成按拼音首字母排序的键
    public static String getPinyinSortKey(String str){
        // The key is the lower-cased pinyin initials, the '\036' separator, then the original
        // text, so sorting by key groups items by initials and the original text decides ties.
        return PinyinHelper.getShortPinyin(str).toLowerCase() + '\036' + str;
    }

    // 取得保存的字符串列表
    public static ArrayList<String> getStringList(Context context, String key){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String jsonString = sp.getString(key, null);
        ArrayList<String> list = new ArrayList<>();
        // A missing key yields an empty list; malformed JSON is logged and also yields an empty
        // list, because the array is parsed before any element is added.
        if(jsonString != null){
            try {
                JSONArray array = new JSONArray(jsonString);
                for(int i = 0; i < array.length(); i++){
                    list.add(array.optString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    // 生成带名称的颜色前景信息
    public static ArrayList<Pair<String, Integer>> getColorOptions(Context context){
        // LocalDataCleaner must supply at least five names, or get(4) throws
        // IndexOutOfBoundsException. Index 0 is a fixed grey default, so list positions are one
        // ahead of colorNames indices.
        ArrayList<String> colorNames = LocalDataCleaner.getColorNames(context);
        ArrayList<Pair<String, Integer>> colors = new ArrayList<>();
        colors.add(new Pair<String, Integer>("默认", Color.parseColor("#E3E3E3")));
        colors.add(new Pair<String, Integer>(colorNames.get(0), Color.parseColor("#f1b8e4")));
        colors.add(new Pair<String, Integer>(colorNames.get(1), Color.parseColor("#f1f1b8")));
        colors.add(new Pair<String, Integer>(colorNames.get(2), Color.parseColor("#b8f1ed")));
        colors.add(new Pair<String, Integer>(colorNames.get(3), Color.parseColor("#b8f1cc")));
        colors.add(new Pair<String, Integer>(colorNames.get(4), Color.parseColor("#f1ccb8")));
        return colors;
    }

    // 显示带滤镜效果的bitmap图片
    public static void showFilteredBitmap(Bitmap srcBmp, ImageView imageView, int shaderColor){
        // The copy is one pixel narrower and shorter than the source, and mutable so that a Canvas
        // can draw on it. LightingColorFilter multiplies each channel by shaderColor.
        Bitmap resultBitmap = Bitmap.createBitmap (srcBmp, 0, 0, srcBmp.getWidth() - 1, srcBmp.getHeight() - 1)
                .copy(Bitmap.Config.ARGB_8888, true);

        Paint bitPaint = new Paint();
        bitPaint.setColorFilter(new LightingColorFilter(shaderColor, 0));
        imageView.setImageBitmap(resultBitmap);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(resultBitmap, 0, 0, bitPaint);
    }
}
