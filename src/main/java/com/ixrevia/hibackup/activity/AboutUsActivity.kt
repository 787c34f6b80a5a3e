package com.ixrevia.hibackup.activity

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.utils.FileUtil
import com.ixrevia.hibackup.utils.UmAppUtil

/**
 * 关于我们页面
 */
class AboutUsActivity : BaseActivity() {

    private var mHits: LongArray = LongArray(3)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
        initBaseActivity()
        setCenterTitle(getString(R.string.about_us))
        val info = FileUtil.getPackageInfo(this)
        // If getPackageInfo returns null, Kotlin string templates render the version part as the
        // text "null".
        findViewById<TextView>(R.id.tvAppVersion).text = "${getString(R.string.app_version)}${info?.versionName}"
        //用户协议
        findViewById<RelativeLayout>(R.id.rlProtocol).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The page address goes under the "url" extra and the header text under "title".
                startActivity(Intent(this@AboutUsActivity, HSWebViewActivity::class.java).apply {
                    putExtra("url", "https://cloud.example/web/terms.html")
                    putExtra("title", getString(R.string.user_protocol))
                })
                UmAppUtil.onAboutUsEvent("关于我们页-用户服务协议")
            }
        })
        //隐私政策
        findViewById<RelativeLayout>(R.id.rlPolicy).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                startActivity(Intent(this@AboutUsActivity, HSWebViewActivity::class.java).apply {
                    putExtra("url", "https://cloud.example/web/privacy.html")
                    putExtra("title", getString(R.string.privacy_policy))
                })
                UmAppUtil.onAboutUsEvent("关于我们页-隐私政策")
            }
        })
        //记录最近3次点击的时间
        findViewById<TextView>(R.id.tv_copyright).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Shifts every entry left by one, dropping the oldest; taps at 100, 200 and 300
                // give [100,200,300], which becomes [200,300,300] here.
                System.arraycopy(mHits, 1, mHits, 0, mHits.size - 1)
                // The newest time fills the last slot, so a tap at 400 leaves [200,300,400];
                // uptime excludes deep sleep and ignores wall-clock changes.
                mHits[mHits.size - 1] = SystemClock.uptimeMillis()
            }
        })
    }

    override fun onTopBarClickLeft() {
        UmAppUtil.onAboutUsEvent("关于我们页-返回")
        finish()
    }
}
