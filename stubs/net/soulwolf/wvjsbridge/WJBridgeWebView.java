// Small working replacement for the WebView JavaScript bridge (net.soulwolf.wvjsbridge), which no
// registry here serves: the page calls native handlers by name, native code calls the page.
// The page reaches handlers through window.WJBridge.send(name, data, callbackId); answers go back
// to window.WJBridge.callback(callbackId, data). Native calls go to window.WJBridge.handle(name, data).
package net.soulwolf.wvjsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class WJBridgeWebView extends WebView {
    private final Map<String, c_2> handlers = new HashMap<>();

    public WJBridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(this, "WJBridge");
    }

    /** Registers a handler the page can call by name. */
    public void a(String name, c_2 handler) {
        handlers.put(name, handler);
    }

    /** Calls the page's handler with the data; its answer goes to the callback. */
    public void a(String name, String data, final g callback) {
        evaluateJavascript("window.WJBridge && WJBridge.handle(" + JSONObject.quote(name) + "," + JSONObject.quote(data) + ")",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        if (callback != null) callback.a(value);
                    }
                });
    }

    /** Called by the page: runs the named handler and sends its answer back to the page. */
    @JavascriptInterface
    public void send(String name, String data, final String callbackId) {
        final c_2 handler = handlers.get(name);
        if (handler == null) return;
        post(new Runnable() {
            @Override
            public void run() {
                handler.a(data, new g() {
                    @Override
                    public void a(String answer) {
                        evaluateJavascript("window.WJBridge && WJBridge.callback(" + JSONObject.quote(callbackId) + ","
                                + JSONObject.quote(answer) + ")", null);
                    }
                });
            }
        });
    }
}
