/*
 * Shows merge progress on screen. Each onMerge call is skipped if the activity is destroyed.
 * Otherwise it writes sucNum and totalNum into the recovering_contact text, for example 3 and 10.
 */
package com.ixrevia.hibackup.saf

import android.app.Activity
import android.widget.TextView
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.UI.MainActivity
import com.ixrevia.hibackup.backup.BackUpUtil
import com.ixrevia.hibackup.utils.getString

private class RecoveringProgressCallBack(
    private val activity: Activity?,
    private val recoveringTv: TextView?
) : BackUpUtil.IMergeCallBack
{
    override fun onMerge(sucNum: Int, totalNum: Int) {
        if(!(activity as MainActivity).isDestroyed){
            // Views must only be changed on the UI thread, so the text update is posted there.
            activity.runOnUiThread {
                recoveringTv?.text = String.format(
                    getString(R.string.recovering_contact),
                    sucNum,
                    totalNum)
            }
        }
    }
}
