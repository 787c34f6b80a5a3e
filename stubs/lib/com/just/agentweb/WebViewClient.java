// Stand-in for AgentWeb's WebViewClient (com.just.agentweb), which no registry serves: the
// platform client, which apps subclass and hand to AgentWeb.with(...).setWebViewClient.
package com.just.agentweb;

public class WebViewClient extends android.webkit.WebViewClient {
}
