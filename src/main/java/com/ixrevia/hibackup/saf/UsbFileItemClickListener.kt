/*
 * Handles taps on the USB partition list. If hasDropPart is true, the user is sent to
 * MainActivity's home, directly or by restarting it with CLEAR_TOP. Otherwise the list is
 * refreshed from SAFHelper before the tapped partition is read. A partition without a rootUri
 * leads to a permission request, and one with a rootUri is opened at its root.
 */
package com.ixrevia.hibackup.saf

import android.content.Intent
import android.os.Build
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.UI.MainActivity
import com.ixrevia.hibackup.utils.DialogUtil
import com.ixrevia.hibackup.utils.hasDropPart

class UsbFileItemClickListener(private val fragment: UsbFileFragment):OnItemClickListener {
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        if (hasDropPart()) {
            val activity = fragment.activity
            if (activity is MainActivity) {
                activity.goToHome()
            } else {
                val intent = Intent(activity, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // CLEAR_TOP brings an existing MainActivity back to the top and finishes the
                // activities above it, instead of stacking a new one.
                fragment.startActivity(intent)
            }
            return
        }
        // The list is reloaded before indexing, so position refers to the current
        // SAFHelper.usbList; a position past its end gives null and the tap does nothing.
        fragment.viewModel.partList.value = SAFHelper.usbList//重新刷新当前分区，分区列表
        val part = fragment.viewModel.partList.value.getOrNull(position)//根据点击位置拿到分区
        part?.let {//拿到分区
            if (it.rootUri == null) { //未被授权的分区才需要授权
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {//小于安卓10版本
                    // Below Android 10 the request is made at once with name and path; from
                    // Android 10 on, the user first confirms a dialog.
                    SAFHelper.requestPermission(fragment.activity,part.name, part.path, 888)
                } else {//大于安卓10版本
                    DialogUtil.confirmMessage(
                        fragment.context,
                        R.string.usb_permission,
                        R.string.usb_tip,
                        UsbPartPermissionClickListener(
                            fragment,
                            it
                        )
                    )
                }
            } else { //以授权的分区进入分区
                // Hiding the partition list and setting curPart come before loadFile, so the view
                // switches to the file list of that partition.
                fragment.viewModel.showPartitionList.value = false
                fragment.viewModel.curPart.value = part
                fragment.viewModel.loadFile(part.rootUri)//打开USB根文件目录
            }
        }
    }

}
