/*
 * Shows the carrier tracking page for one package in a WebView. The URL is built from the
 * "logisticCom" and "packageNO" extras as URL-encoded query parameters on a kuaidi100 mobile page.
 * Pulling to refresh reloads the same URL, page-load progress drives the refresh spinner, and link
 * navigation is confined to that site.
 */
package com.peltarel.daoye.Activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peltarel.daoye.R;

import java.io.IOException;
import java.net.URLEncoder;

public class PackageTrackingActivity extends BaseActivity {

    private WebView webView;
    private SwipeRefreshLayout swipeLayout;
    private String trackingUrl;

    private void loadTrackingPage() {
        webView.loadUrl(trackingUrl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_tracking);
        setToolbarTitle("物流追踪");

        String logisticsCom = getIntent().getStringExtra("logisticCom");
        String packageNo = getIntent().getStringExtra("packageNO");

        try {
            // Both values are URL-encoded as UTF-8 so spaces or non-ASCII characters cannot break
            // the query string. UnsupportedEncodingException is a subclass of IOException, which
            // is why this catch is accepted. If it is thrown, trackingUrl stays null.
            trackingUrl = String.format("http://m.kuaidi100.com/index_all.html?type=%s&postid=%s",
                    URLEncoder.encode(logisticsCom, "utf-8"),URLEncoder.encode( packageNo, "utf-8"));
        } catch (IOException e) {
        }

        webView = (WebView) findViewById(R.id.webView);
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads the same stored URL rather than the WebView's current page.
                loadTrackingPage();
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The spinner is shown while progress is below 100 and hidden at 100. The
                // isRefreshing check avoids calling setRefreshing(true) again on every progress
                // step.
                if (newProgress == 100) {
                    // Hide the progressbar
                    swipeLayout.setRefreshing(false);
                } else if (!swipeLayout.isRefreshing()) {
                    swipeLayout.setRefreshing(true);
                }

                super.onProgressChanged(view, newProgress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // indexOf(...) == 0 means the URL starts with the site prefix. Returning false
                // lets the WebView load it itself; returning true swallows any other URL, so the
                // view never leaves that site.
                if (url.indexOf("http://m.kuaidi100.com/") == 0) {
                    return false;
                } else {
                    return true;
                }
            }
        });
        // Consuming every long click suppresses the WebView's default long-press handling.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });

        // This is the first load; later loads come from loadTrackingPage on swipe.
        webView.loadUrl(trackingUrl);
    }
}
