/*
 * Runnable that makes sure a named file exists in the app's assets directory, fetching it with a
 * blocking POST when it is absent and reporting the result to a DownloadListener. The listener is
 * called on the thread that executes run().
 */
package com.peltarel.daoye.Utility;

import android.content.Context;

import cz.msebera.android.httpclient.Header;

import com.peltarel.daoye.model.Asset;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.io.File;

/**
 * 文件下载线程
 */

public class FileDownloadTask implements Runnable {

    private Context context;
    private String url;
    private String fileName;
    private DownloadListener listener;

    public FileDownloadTask(Context context, String url, String fileName, DownloadListener listener)
    {
        this.context = context;
        this.url = url;
        this.fileName = fileName;
        this.listener = listener;
    }

    @Override
    public void run()
    {
        File assetsDir = new File(Asset.getAssetsDir(context));
        File targetFile = new File(assetsDir, fileName);
        // An existing file counts as downloaded whatever its content or source URL; only its name
        // is checked.
        if(targetFile.exists()){
            this.listener.onDownloadSucceeded(url, fileName);
        }else {
            SyncHttpClient http = new SyncHttpClient();
            // The handler writes the response body to targetFile, and post() returns only after
            // one of the callbacks below has run.
            http.post(url, new FileAsyncHttpResponseHandler(targetFile) {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    FileDownloadTask.this.listener.onDownloadFailed(url, fileName);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    FileDownloadTask.this.listener.onDownloadSucceeded(url, fileName);
                }
            });
        }
    }

    public interface DownloadListener{
        void onDownloadSucceeded(String fileUrl, String fileName);
        void onDownloadFailed(String fileUrl, String fileName);
    }
}
