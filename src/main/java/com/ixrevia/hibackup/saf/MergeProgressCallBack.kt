/*
 * Receives merge progress counts and shows them as formatted text in a TextView.
 */
package com.ixrevia.hibackup.saf

import android.app.Activity
import android.widget.TextView

import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.UI.MainActivity
import com.ixrevia.hibackup.backup.BackUpUtil
import com.ixrevia.hibackup.utils.getString

private class MergeProgressCallBack(
    private val activity: Activity,
    private val recoveringTv: TextView
) : BackUpUtil.IMergeCallBack {
    override fun onMerge(sucNum: Int, totalNum: Int) {
        // The cast throws for any activity that is not a MainActivity, and updates are skipped
        // once it is destroyed.
        if (!(activity as MainActivity).isDestroyed) {
            // View changes must run on the UI thread.
            activity.runOnUiThread {
                recoveringTv.text =
                    String.format(getString(R.string.recovering_contact), sucNum, totalNum)
            }
        }
    }
}
