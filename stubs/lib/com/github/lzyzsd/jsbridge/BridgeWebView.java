// Stand-in for JsBridge's BridgeWebView (com.github.lzyzsd.jsbridge), which no registry serves.
// callHandler sends data to a handler the page registered with
// window.WebViewJavascriptBridge.registerHandler(name, function(data, respond) {...}); the page's
// answer comes back through BridgeWebViewClient to the given CallBackFunction. Calls made before
// the first page has finished loading wait for it.
package com.github.lzyzsd.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeWebView extends WebView {
    private final Map<String, CallBackFunction> callbacks = new HashMap<>();
    // Messages waiting for the page; null once it has loaded.
    private List<String> pending = new ArrayList<>();
    private int nextId;

    @SuppressLint("SetJavaScriptEnabled")
    public BridgeWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new BridgeWebViewClient(this));
    }

    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        String id = "cb_" + (++nextId);
        if (callBack != null) callbacks.put(id, callBack);
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", handlerName).put("data", data).put("callbackId", id);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        if (pending != null) {
            pending.add(message.toString());
        } else {
            send(message.toString());
        }
    }

    // Called by BridgeWebViewClient when a page has finished loading: installs the page side of the
    // bridge, then sends what waited.
    void onPageLoaded() {
        evaluateJavascript(BridgeWebViewClient.BRIDGE_JS, null);
        List<String> waiting = pending;
        pending = null;
        if (waiting != null) {
            for (String message : waiting) send(message);
        }
    }

    // Called by BridgeWebViewClient with the page's answer.
    void onResponse(String callbackId, String data) {
        CallBackFunction callBack = callbacks.remove(callbackId);
        if (callBack != null) callBack.onCallBack(data);
    }

    private void send(String message) {
        evaluateJavascript("window.WebViewJavascriptBridge._handleMessageFromNative(" + message + ");", null);
    }
}
