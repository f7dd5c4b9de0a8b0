/*
 * Uploads one local image to Qiniu cloud storage in two stages and reports the outcome for its
 * asset ID. run() first takes a permit from a shared Semaphore, then either reports the asset's
 * existing URL or fetches an upload key and token from ApiConfig.qiniuTokenUrl with a blocking
 * POST. A successful response starts a second thread that sends the file and saves the returned
 * URL on the asset. Each handled outcome below calls the listener and then releases the permit.
 */
package com.peltarel.daoye.Utility;

import android.content.Context;

import cz.msebera.android.httpclient.Header;

import com.peltarel.daoye.model.ApiConfig;
import com.peltarel.daoye.model.Asset;
import com.peltarel.daoye.model.User;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;

import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 图片上传线程类
 */

public class ImageUploadTask implements Runnable {

    /** Qiniu's uploader, sent to the upload host that ApiConfig names, if any. */
    static UploadManager newUploadManager() {
        if (ApiConfig.qiniuUploadHost == null) {
            return new UploadManager();
        }
        return new UploadManager(new Configuration.Builder()
                .zone(new FixedZone(new String[]{ApiConfig.qiniuUploadHost})).build());
    }


    private Context context;
    private Asset uploadItem;
    /**
     * Shared among tasks; because each task holds a permit until its upload ends, the permit count
     * caps how many uploads run at once.
     */
    private Semaphore semaphore;
    private UploadListener listener;

    public ImageUploadTask(Context context, Semaphore semaphore, Asset uploadItem, final UploadListener listener){
        this.context = context;
        this.semaphore = semaphore;
        this.uploadItem = uploadItem;
        this.listener = listener;
    }

    @Override
    public void run()
    {
        try{
            // A permit is held from here until this upload ends, so a caller that acquires the
            // permits after its tasks have run waits for every upload to finish.
            semaphore.acquire();
            // An asset that already has a URL is reported at once with no network traffic; a
            // successful upload saves its URL on the asset, so running a task for it again takes
            // this path.
            if(!AppHelper.isNullOrEmpty(uploadItem.getUrl())){
                listener.onUploadSucceeded(uploadItem.getAssetId(),uploadItem.getUrl());
                semaphore.release();
            }else{

                SyncHttpClient http = new SyncHttpClient();
                RequestParams params = new RequestParams();
                params.put("extension", "jpg");
                params.put("num", "1");
                // Requests one slot for a jpg; the daoye_token comes from the stored user, and if
                // there is no stored user the resulting exception is caught by the outer catch and
                // reported as a failure.
                params.put("daoye_token", User.loadCurrent(context).getDaoyeToken());
                // SyncHttpClient blocks here until a callback has run, so run() returns after the
                // token request while the file upload itself continues on the thread started in
                // onSuccess.
                http.post(ApiConfig.qiniuTokenUrl, params, new JsonHttpResponseHandler() {
                    // JsonHttpResponseHandler calls the onFailure overload that matches the error
                    // body, whether a plain string, a JSON array or a JSON object; each overload
                    // reports failure and releases the permit.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        listener.onUploadFailed(uploadItem.getAssetId());
                        semaphore.release();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        listener.onUploadFailed(uploadItem.getAssetId());
                        semaphore.release();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        listener.onUploadFailed(uploadItem.getAssetId());
                        semaphore.release();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        // The upload runs on its own thread; complete() or the catch block
                        // releases the permit taken in run().
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                UploadManager uploadManager;
                                String key;
                                String token;
                                final String fileUrl;
                                try {
                                    // The response must hold a data array whose first object has
                                    // key, uptoken and file_url; a missing field throws
                                    // JSONException, which the catch below handles.
                                    key = response.getJSONArray("data").getJSONObject(0).getString("key");
                                    token = response.getJSONArray("data").getJSONObject(0).getString("uptoken");
                                    fileUrl = response.getJSONArray("data").getJSONObject(0).getString("file_url");

                                    uploadManager = newUploadManager();
                                    // The file at the asset's path is stored under the
                                    // server-chosen key with the upload token; the trailing null
                                    // passes no upload options.
                                    uploadManager.put(uploadItem.getFilePath(), key, token, new UpCompletionHandler() {
                                        @Override
                                        public void complete(String key, ResponseInfo info, JSONObject response) {
                                            // Once stored, the asset is saved with its new URL
                                            // before the listener is notified.
                                            if (info.isOK()) {
                                                uploadItem.setUrl(fileUrl);
                                                uploadItem.save();
                                                listener.onUploadSucceeded(uploadItem.getAssetId(), uploadItem.getUrl());
                                            } else {
                                                listener.onUploadFailed(uploadItem.getAssetId());
                                            }
                                            semaphore.release();
                                        }
                                    }, null);

                                } catch (Exception e) {
                                    listener.onUploadFailed(uploadItem.getAssetId());
                                    semaphore.release();
                                }

                            }
                        }).start();
                    }
                });

            }
        }catch(Exception e){
            // Covers failures raised before or during the token request, such as a missing stored
            // user.
            listener.onUploadFailed(uploadItem.getAssetId());
            semaphore.release();
        }
    }

    public interface UploadListener{
        /**
         * assetUrl is the asset's remote URL, either the one it already had or the file_url
         * returned for the new upload.
         */
        void onUploadSucceeded(int assetId, String assetUrl);
        void onUploadFailed(int assetId);
    }
}
