/*
 * Drives the pull-to-refresh header. The pulling-state callback swaps the hint text and arrow
 * icon. The refresh callback runs the caller's action, then plays a looping frame animation in the
 * same ImageView.
 */
package com.ixrevia.hibackup.utils

import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.view.SuperSwipeRefreshLayout

class RefreshListener(
    val tv: TextView,
    val img: ImageView,
    val refresh: () -> Unit
) :
    SuperSwipeRefreshLayout.OnPullRefreshListener {
    override fun onRefresh() {
        refresh.invoke()
        tv.text = getString(R.string.refreshing)
        img.setImageBitmap(null)
        img.setBackgroundResource(R.drawable.animation_refreshing_list)
        (img.background as AnimationDrawable).apply {
            isOneShot = false
            // Stopping first makes start restart from the first frame, because start alone does
            // nothing while the animation is already running.
            if (isRunning) stop()
            start()
        }
    }

    override fun onPullDistance(distance: Int) {

    }

    override fun onPullEnable(enable: Boolean) {
        tv.text =
            getString(if (enable) R.string.release_to_refresh else R.string.pull_to_refresh)
        img.setImageBitmap(null)
        img.setBackgroundResource(R.color.translucent)
        img.visibility = View.VISIBLE
        img.setImageResource(if (enable) R.mipmap.refresh_up else R.mipmap.refresh_down)
    }
}
