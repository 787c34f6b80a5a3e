/*
 * Shows a web page inside an AgentWeb container built on a JsBridge BridgeWebView. The address
 * comes from the "url" extra, or the privacy policy if there is none, and gets an https scheme
 * when it lacks an http prefix. A custom WebViewClient drives three views (loading, failure and
 * content) through loadStart, loadFail and loadFinish. Those three share the isFinish flag, so
 * each load changes the views once. The bridge client intercepts links only when the starting
 * address is the user manual, and the back key steps through web history before it closes the
 * screen.
 */
package com.ixrevia.hibackup.activity

import android.graphics.Bitmap
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.BridgeWebViewClient
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.utils.KeyBoardListener
import com.ixrevia.hibackup.utils.RegionUtil
import com.ixrevia.hibackup.utils.ToolUtils
import com.just.agentweb.AgentWeb
import com.just.agentweb.DefaultWebClient
import com.just.agentweb.WebViewClient
import com.socks.library.KLog
import kotlinx.android.synthetic.main.activity_webview.*

class HSWebViewActivity : BaseActivity() {
    private var url: String? = null
    // True while no load is in progress. loadStart acts only when it is true, and loadFail and
    // loadFinish act only when it is false. Suppose onReceivedError fires and then onPageFinished:
    // loadFail sets the flag to true, so loadFinish is skipped and the failure view stays up.
    private var isFinish = true
    private lateinit var mAgentWeb: AgentWeb
    private var mBridgeWebView: BridgeWebView? = null

    companion object {
        const val USER_PROTOCOL = "https://docs.example/web/privacy/yhsm.html"
        const val PRIVACY_POLICY = "https://docs.example/web/privacy/private.html"
        const val USER_MANUAL = "https://static.example/app/static/User_Manual/User_Manual.html"
        const val VIDEO_ALL = "https://testapi.example:8080/commonQuestion/videoAllPage.html"
        var USER_SURVEY: String = ""
        var USER_ACTION: String = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        KeyBoardListener.assistActivity(this)
        initBaseActivity()
        setCenterTitle(intent.getStringExtra("title") ?: getString(R.string.privacy_policy))
        initWebView()
        // After a failure isFinish is true, so loadStart shows the spinner again before the
        // reload.
        tvFailRetry.setOnClickListener {
            loadStart()
            mAgentWeb.webCreator.webView.reload()
        }
    }

    private fun initWebView() {
        url = intent.getStringExtra("url") ?: PRIVACY_POLICY
        if (!url!!.startsWith("http")) {
            url = "https://$url"
        }
        // Must be created before the builder chain runs getWebViewClient, whose
        // BridgeWebViewClient captures mBridgeWebView when it is built.
        mBridgeWebView = BridgeWebView(this)
        mAgentWeb = AgentWeb
                .with(this)
                .setAgentWebParent(linear_content, LinearLayout.LayoutParams(-1, -1))
                .closeIndicator()
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                .setWebViewClient(getWebViewClient())
                .setWebView(mBridgeWebView)
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.DISALLOW)
                .interceptUnkownUrl()
                .createAgentWeb()
                .ready()
                .go(url)
        // Tells the page's "switchLanguage" handler "true" or "false", depending on the
        // mainland-China region check. The page's reply is only logged.
        mBridgeWebView!!.callHandler("switchLanguage", if (RegionUtil.isChineseMainLand()) "true"
        else "false", object : CallBackFunction {
            override fun onCallBack(data: String) {
                KLog.e("WebView", "onReceivedHttpError $data")
            }
        })
        //设置支持h5的js
        mAgentWeb.webCreator.webView.settings.javaScriptEnabled = true
        //设置缓存不读取 disable Cache
        mAgentWeb.webCreator.webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE    // 设置缓存模式
        mAgentWeb.webCreator.webView.setHorizontalScrollBarEnabled(false)           // 水平不显示
        mAgentWeb.webCreator.webView.settings.allowFileAccess = true                // 允许访问文件
        mAgentWeb.webCreator.webView.settings.allowFileAccessFromFileURLs = false    // 不允许文件URL中的JS访问其他文件
        mAgentWeb.webCreator.webView.settings.allowUniversalAccessFromFileURLs = false    // 不允许文件URL跨域访问
    }

    private fun getWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            /**
             * Receives the link and page-finished events that the bridge needs from the outer
             * client.
             */
            var mBridgeWebViewClient: BridgeWebViewClient = BridgeWebViewClient(mBridgeWebView)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                KLog.i("webViewClient", "url: ${request.url}")
                // This compares the activity's starting address, not request.url. Returning false
                // lets the WebView load the navigation itself.
                return if (url.equals(USER_MANUAL)) {
                    mBridgeWebViewClient.shouldOverrideUrlLoading(view, request)
                } else {
                    false
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                KLog.i("webViewClient", "url: $url")
                // As above, the check is on the activity's starting address; the parameter url, the
                // address being navigated to, shadows it.
                return if (this@HSWebViewActivity.url == USER_MANUAL) {
                    mBridgeWebViewClient.shouldOverrideUrlLoading(view, url)
                } else {
                    false
                }
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                loadStart()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Forwarded to the bridge client for every address, unlike link handling.
                mBridgeWebViewClient.onPageFinished(view, url)
                loadFinish()
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Before the main-frame check runs, the error has already been passed to super and
                // logged.
                super.onReceivedError(view, request, error)
                KLog.e("webViewClient", "onReceivedError $error")
                // Only the page itself failing shows the failure view, not one of its resources.
                if (request.isForMainFrame) loadFail()
            }

            /**
             * This overload has no main-frame information, so every error it reports shows the
             * failure view.
             */
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                KLog.e("webViewClient", "onReceivedError $errorCode $description $failingUrl")
                loadFail()
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                super.onReceivedHttpError(view, request, errorResponse)
                KLog.e("webViewClient", ":onReceivedHttpError+")
                // An HTTP error status on the main document also counts as a failed load. Failing
                // sub-resources are ignored.
                if (request.isForMainFrame) loadFail()
            }
        }
    }

    // Hides the content and failure views and plays the loading animation through Glide. A second
    // page-start during the same load does nothing.
    fun loadStart() {
        if(isFinish) {
            isFinish = false
            linear_content.visibility = View.GONE
            rlFail.visibility = View.GONE
            rlLoading.visibility = View.VISIBLE
            Glide.with(this).load(R.mipmap.loading).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(ivLoading)
        }
    }

    // Picks the tip from the connection state: the network tip when there is no connection,
    // otherwise the general failure tip.
    fun loadFail() {
        if(!isFinish) {
            isFinish = true
            linear_content.visibility = View.GONE
            rlFail.visibility = View.VISIBLE
            rlLoading.visibility = View.GONE
            // Clearing the image stops the loading animation once the spinner is hidden.
            ivLoading.setImageResource(0)
            if(!ToolUtils.isConnectNetwork(this)) {
                rlFailTip.visibility = View.GONE
                rlNetworkFailTip.visibility = View.VISIBLE
            } else {
                rlFailTip.visibility = View.VISIBLE
                rlNetworkFailTip.visibility = View.GONE
            }
        }
    }

    // Reveals the page only if no failure has already ended this load.
    fun loadFinish() {
        if(!isFinish) {
            isFinish = true
            linear_content.visibility = View.VISIBLE
            rlFail.visibility = View.GONE
            rlLoading.visibility = View.GONE
            ivLoading.setImageResource(0)
        }
    }

    /**
     * 监听返回键
     * 当按下返回键时会首先退出网页的显示界面，如果没有网页可退回则退出该Activity
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Returning true consumes the key, so the activity stays open while there is web history
        // to go back through.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mAgentWeb.webCreator.webView.canGoBack()) {
                webViewGoBack()
                true
            } else {
                super.onKeyDown(keyCode, event)
            }
        } else super.onKeyDown(keyCode, event)
    }

    // The top-bar left button closes the screen directly, skipping the web history that the back
    // key uses.
    override fun onTopBarClickLeft() {
        finish()
    }

    /**
     * 以下方法是实现页面返回上一步操作逻辑
     */
    private fun webViewGoBack() {
        // Caching is switched off again so the previous page is fetched fresh rather than taken
        // from the cache.
        mAgentWeb.webCreator.webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE    // 不使用缓存
        mAgentWeb.webCreator.webView.goBack()
    }

    override fun onDestroy() {
        // Releases AgentWeb's WebView before the activity itself is torn down.
        mAgentWeb.webLifeCycle.onDestroy()
        super.onDestroy()
    }
}
