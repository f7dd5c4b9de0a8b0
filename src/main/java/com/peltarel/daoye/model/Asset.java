/*
 * Pairs an image file kept in the app's private assets directory with a DY_ASSETS row holding its
 * file name and remote URL. New assets are built from a local path, copied under a random UUID
 * name and inserted at once. Stored ones are rebuilt from the row by fromCursor, which writes a
 * placeholder JPEG when the file has gone. fetchAsset and downloadAsset block the calling thread
 * while a single background task uploads or downloads, and they report through listener callbacks.
 * save inserts while assetId is not positive and updates the row afterwards.
 */
package com.peltarel.daoye.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.Utility.DatabaseHelper;
import com.peltarel.daoye.Utility.FileDownloadTask;
import com.peltarel.daoye.Utility.ImageUploadTask;
import com.google.common.io.Files;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Asset extends BaseDataAccess {

    /**
     * Empty until a URL is set; fetchAsset treats an asset with a non-empty URL as ready.
     */
    private String url = "";

    private int assetId = 0;

    private String fileName;

    private String extension;

    /**
     * Computed from the first Context passed to getAssetsDir and reused after that.
     */
    private static String assetsDir = null;

    public interface AssetLoadListener {
        public void onLoaded(Asset asset);
        public void onUnavailable();
    }

    public interface AssetDownloadListener {
        public void onDownloaded(Asset asset);
        public void onFileReady(String filePath);
    }

    protected Asset(Context context) {
        super(context);
    }

    public Asset(Context context, String sourcePath) throws IOException {
        super(context);
        File sourceFile = new File(sourcePath);
        // create asset
        if(!sourceFile.exists()){
            // copy place holder image
            extension = "jpg";
            fileName = String.format("%s.%s", UUID.randomUUID().toString(), extension);
            // fileName must be set before getFilePath, which joins it onto the assets directory.
            File destFile = new File(getFilePath());

            // load place holder image
            OutputStream os = new FileOutputStream(destFile);
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.panda_place_holder);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, os);
            os.flush();
            os.close();

        } else {
            // The new name keeps the source extension, so "photo.png" becomes a UUID followed by
            // ".png".
            extension = FilenameUtils.getExtension(sourcePath);
            fileName = String.format("%s.%s", UUID.randomUUID().toString(), extension);
            File destFile = new File(getFilePath());

            try {
                AppHelper.copyFile(sourcePath, getFilePath());

                c.a.a.a_2 compressor = new c.a.a.a_2.a_3(context)
                        .a(750.0F)
                        .b(750.0F)
                        .a(80)
                        .a(Bitmap.CompressFormat.JPEG)
                        .a(getAssetsDir(context))
                        .a();

                File compressed = compressor.a(sourceFile);
                Files.move(compressed, destFile);

            } catch (Exception ex) {
                throw ex;
            }
        }

        // assetId is still 0 here, so save inserts a new row and records its id.
        this.save();
    }
    public static Asset findById(Context context, int id) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Asset asset = null;

        Cursor cursor = db.rawQuery(String.format("select * from %s where id = ?", "DY_ASSETS"),
                new String[]{String.valueOf(id)});
        // Only the first match is read; null is returned when no row has the id.
        if(cursor.moveToNext()){
            asset = fromCursor(context, cursor);
        }

        cursor.close();
        db.close();

        return asset;
    }

    private static Asset fromCursor(Context context, Cursor cursor){
        Asset asset = new Asset(context);
        asset.assetId = cursor.getInt(cursor.getColumnIndex("ID"));
        asset.url = cursor.getString(cursor.getColumnIndex("URL"));
        asset.fileName = cursor.getString(cursor.getColumnIndex("FileName"));

        File file = new File(getAssetsDir(context), asset.fileName);

        // A missing file is recreated from the placeholder drawable so the asset still points at
        // an image; write failures are ignored.
        if(!file.exists()) {
            OutputStream os = null;
            try {
                os = new FileOutputStream(file);
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.panda_place_holder);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, os);
                os.flush();
                os.close();
            } catch (Exception ex) {
            }
        }

        // The extension comes from the stored name, whatever format the placeholder was written
        // in.
        asset.extension = FilenameUtils.getExtension(file.getAbsolutePath());

        return asset;
    }

    public static String getAssetsDir(Context context) {
        if(assetsDir == null){
            File dir = context.getFilesDir();
            assetsDir = new File(dir, "assets").getAbsolutePath();
        }
        return assetsDir;
    }

    public static void fetchAsset(final Context context, int id, final AssetLoadListener listener) {
        final User currentUser = User.loadCurrent(context);
        final Asset asset = Asset.findById(context, id);

        // There are three outcomes: an asset that already has a URL is reported loaded at once; a
        // missing asset or no current user is reported unavailable; otherwise the asset is
        // uploaded first.
        if(asset != null && !AppHelper.isNullOrEmpty(asset.getUrl())){
            listener.onLoaded(asset);
        } else if(currentUser == null || asset == null){
            listener.onUnavailable();
        } else {
            final AtomicInteger successCount = new AtomicInteger(0);

            final ExecutorService background = Executors.newFixedThreadPool(1);
            final Semaphore semaphore = new Semaphore(1, true);

            final ImageUploadTask uploadTask = new ImageUploadTask(context, semaphore, asset,
                    new ImageUploadTask.UploadListener() {
                        @Override
                        public void onUploadSucceeded(int id, String url) {
                            successCount.incrementAndGet();
                        }

                        @Override
                        public void onUploadFailed(int id) {

                        }
                    });

            background.execute(uploadTask);

            background.shutdown();
            try {
                // Blocks the caller until the single upload task has ended, then takes the permit
                // shared with the task before checking whether the success callback ran exactly
                // once.
                background.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                semaphore.acquire(1);

                if(successCount.get() == 1){
                    listener.onLoaded(asset);
                } else {
                    listener.onUnavailable();
                }
            } catch (Exception ex){
                // An interrupt while waiting is reported as unavailable.
                listener.onUnavailable();
            }
        }
    }

    public static void downloadAsset(final Context context, final String url, final AssetDownloadListener listener){
        String uuid = UUID.randomUUID().toString();
        // Downloads land under a random name ending in .tmp.
        String filename = String.format("%s.%s", uuid, "tmp");

        // The only permit is taken up front, so the second acquire below waits until one of the
        // download callbacks releases it. The method returns only after the download has succeeded
        // or failed. If the first acquire is interrupted, it returns at once with no callback.
        final Semaphore sem = new Semaphore(1);

        try {
            sem.acquire();
        } catch (Exception ex) {
            return;
        }

        ExecutorService executorService = Executors.newFixedThreadPool(3);

        Runnable runnable = new FileDownloadTask(context, url, filename,
                new FileDownloadTask.DownloadListener() {
                    @Override
                    public void onDownloadSucceeded(String url, String filename) {
                        File assetFile = new File(Asset.getAssetsDir(context), filename);
                        String assetFilePath = assetFile.getAbsolutePath();

                        try {
                            // The downloaded file is copied into a second asset file whose
                            // extension is taken from the .tmp name, so the stored file also ends
                            // in .tmp; setting the URL and saving again updates the row the
                            // constructor just inserted.
                            Asset asset = new Asset(context, assetFilePath);
                            asset.setUrl(url);
                            asset.save();

                            if(listener != null) {
                                listener.onDownloaded(asset);
                            }
                        } catch (IOException ex) {
                            // Here and on download failure, onFileReady receives the URL that was
                            // requested, not a file path.
                            if(listener != null)
                                listener.onFileReady(url);
                        }


                        sem.release();
                    }

                    @Override
                    public void onDownloadFailed(String url, String filename) {
                        if(listener != null)
                            listener.onFileReady(url);
                        sem.release();
                    }
                });
        executorService.execute(runnable);

        // wait for background threads complete
        try {
            sem.acquire();
            executorService.shutdown();
            // release semaphore after thread completes
            sem.release();
        } catch (Exception ex) {
        }
    }

    public static ArrayList<Asset> loadAll(Context context){
        ArrayList<Asset> assets = new ArrayList<Asset>();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Only rows with a null or empty URL are returned, each passed through fromCursor, so
        // missing files are recreated as placeholders.
        Cursor cursor = db.rawQuery(String.format("select * from %s where url is null or url=''", "DY_ASSETS"), null);
        while(cursor.moveToNext()){
            assets.add(fromCursor(context, cursor));
        }

        cursor.close();
        db.close();

        return assets;
    }

    public static void deleteById(Context context, int id){
        // Unknown ids do nothing. Because findById goes through fromCursor, a missing file is
        // first recreated as a placeholder and then deleted along with the row.
        Asset asset = findById(context, id);

        if(asset != null) {
            File file = new File(asset.getFilePath());
            if (file.exists()) {
                file.delete();
            }

            DatabaseHelper dbHelper = new DatabaseHelper(context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("DY_ASSETS", "id=?", new String[] { String.valueOf(id) });
            db.close();
        }
    }

    public String getFileName() {
        return fileName;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }

    public int save() {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("FileName", fileName);
        values.put("URL", url);

        // SQLiteDatabase.insert returns -1 on failure, which leaves assetId non-positive so the
        // next save inserts again.
        if (this.assetId > 0) {
            db.update("DY_ASSETS", values, "id=?", new String[]{String.valueOf(this.getAssetId())});
        } else {
            this.assetId = (int) db.insert("DY_ASSETS", null, values);
        }

        db.close();

        return this.getAssetId();
    }

    public String getFilePath() {
        File cacheDir = new File(getAssetsDir(this.context));
        // fileName must be non-null, since File rejects a null child name with
        // NullPointerException.
        return new File(cacheDir, fileName).getAbsolutePath();
    }

    public int getAssetId() {
        return assetId;
    }
}
