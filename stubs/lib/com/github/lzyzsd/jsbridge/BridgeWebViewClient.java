// Stand-in for JsBridge's BridgeWebViewClient (com.github.lzyzsd.jsbridge), which no registry
// serves. It installs the page side of the bridge when a page finishes loading, and catches the
// page's answers, which arrive as navigations to bridge://return/<callbackId>/<data>.
package com.github.lzyzsd.jsbridge;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class BridgeWebViewClient extends WebViewClient {
    static final String RETURN_PREFIX = "bridge://return/";

    // Page side: handlers by name, messages kept until their handler registers, and answers sent
    // back through a hidden frame's navigation.
    static final String BRIDGE_JS = "(function(){if(window.WebViewJavascriptBridge)return;"
            + "var handlers={},queue=[];"
            + "function answer(id,data){var f=document.createElement('iframe');f.style.display='none';"
            + "f.src='" + RETURN_PREFIX + "'+id+'/'+encodeURIComponent(data==null?'':data);"
            + "document.documentElement.appendChild(f);setTimeout(function(){f.remove();},0);}"
            + "function run(m){handlers[m.handlerName](m.data,function(r){answer(m.callbackId,r);});}"
            + "window.WebViewJavascriptBridge={"
            + "registerHandler:function(name,fn){handlers[name]=fn;var rest=[];"
            + "queue.forEach(function(m){m.handlerName===name?run(m):rest.push(m);});queue=rest;},"
            + "_handleMessageFromNative:function(m){handlers[m.handlerName]?run(m):queue.push(m);}};"
            + "document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));})();";

    private final BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null || !url.startsWith(RETURN_PREFIX)) return false;
        String rest = url.substring(RETURN_PREFIX.length());
        int slash = rest.indexOf('/');
        String id = slash < 0 ? rest : rest.substring(0, slash);
        String data = slash < 0 ? "" : rest.substring(slash + 1);
        try {
            data = URLDecoder.decode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        webView.onResponse(id, data);
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        webView.onPageLoaded();
    }
}
