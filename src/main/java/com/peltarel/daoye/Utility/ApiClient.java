/*
 * Blocking HTTP client that sends a fixed User-Agent, retries once without delay and times out
 * after 30 seconds.
 */
package com.peltarel.daoye.Utility;

import com.loopj.android.http.SyncHttpClient;

/**
 * 自定义Http请求工具类
 */

public class ApiClient extends SyncHttpClient {

    public ApiClient(){
        super();

        addHeader("User-Agent", "android-client-15");

        setMaxRetriesAndTimeout(1, 0);
        setTimeout(30000);
    }
}
