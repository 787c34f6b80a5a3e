/*
 * Shows phone and TF-card storage usage as "used/total" text with a 0–100 bar, and opens
 * LocalFileActivity for whichever storage the user taps. onCreate sets the layout and decides
 * whether the TF row is shown, then initView fills both rows and setListener wires the clicks.
 * Both look up views, so they must run after setContentView. Phone figures come from SAFHelper and
 * TF figures from StorageHelper for the path in StorageHelper.TFCARD.
 */
package com.ixrevia.hibackup.localfile

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.saf.SAFHelper
import com.ixrevia.hibackup.utils.StatusBarUtil
import com.ixrevia.hibackup.utils.StorageHelper
import com.ixrevia.hibackup.utils.ToolUtils

class LocalAndTFActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_local_and_tf)
        StatusBarUtil.setStatusBarColor(this, R.color.back_ground)

        // A null or empty TFCARD only hides the TF row; initView still computes its figures.
        if (StorageHelper.TFCARD.isNullOrEmpty()) {
            findViewById<RelativeLayout>(R.id.tf).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.tf).visibility = View.VISIBLE
        }
        initView()
        setListener()
    }

    private fun initView() {
        var totalSize = SAFHelper.queryTotalExternal()
        var availableSize = SAFHelper.queryAvailableExternal()
        var usedSize = totalSize - availableSize

        val total = ToolUtils.formatSize(HSApplication.mContext, totalSize.toFloat())
        val used = ToolUtils.formatSize(HSApplication.mContext, usedSize.toFloat())

        //设置手机
        findViewById<TextView>(R.id.phoneSize).text = "$used/$total"

        // Used share truncated to an int, e.g. 30 used of 120 total gives 25. A zero total makes
        // 0/0 NaN, which toInt turns into 0, while a positive used over zero becomes infinity and
        // then Int.MAX_VALUE; the clamps below keep the bar within 0..100 either way.
        var percent = (usedSize.toFloat() / totalSize.toFloat() * 100f).toInt()
        percent = if (percent < 0) 0 else percent
        percent = if (percent > 100) 100 else percent

        //进度条
        findViewById<SeekBar>(R.id.phoneBar).progress = percent

        // The same variables are reused for the TF card, queried by the TFCARD path, with the same
        // arithmetic and clamping.
        totalSize =
            StorageHelper.getTotalSize(StorageHelper.TFCARD)
        availableSize =
            StorageHelper.getAvailableSize(StorageHelper.TFCARD)
        usedSize = totalSize - availableSize

        val totalTF = ToolUtils.formatSize(HSApplication.mContext, totalSize.toFloat())
        val usedTF = ToolUtils.formatSize(HSApplication.mContext, usedSize.toFloat())

        //设置tf卡
        findViewById<TextView>(R.id.tfSize).text = "$usedTF/$totalTF"

        percent = (usedSize.toFloat() / totalSize.toFloat() * 100f).toInt()
        percent = if (percent < 0) 0 else percent
        percent = if (percent > 100) 100 else percent

        //进度条
        findViewById<SeekBar>(R.id.tfBar).progress = percent
    }

    private fun setListener() {
        findViewById<TextView>(R.id.back).setOnClickListener {
            finish()
        }

        findViewById<RelativeLayout>(R.id.phone).setOnClickListener {
            val intent = Intent(this, LocalFileActivity::class.java)
            // The "disk" extra tells LocalFileActivity which storage to browse: "local" here, "tf"
            // for the card row.
            intent.putExtra("disk", "local")
            startActivity(intent)
        }

        findViewById<RelativeLayout>(R.id.tf).setOnClickListener {
            val intent = Intent(this, LocalFileActivity::class.java)
            intent.putExtra("disk", "tf")
            startActivity(intent)
        }
    }
}
