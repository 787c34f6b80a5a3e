// Stand-in for JsBridge's CallBackFunction (com.github.lzyzsd.jsbridge), which no registry
// serves: receives the page's answer to BridgeWebView.callHandler.
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
