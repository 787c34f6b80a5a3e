/*
 * Small app-wide helpers: string lookup, checks against known roots, matching documents to
 * SAFHelper.usbList entries, counting mounted removable volumes, and the consent dialog with
 * tappable agreement and policy phrases. Agreeing stores showedProtocol as true through SP, and
 * declining ends the process.
 */
package com.ixrevia.hibackup.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Environment.MEDIA_MOUNTED
import android.os.Environment.MEDIA_MOUNTED_READ_ONLY
import android.os.storage.StorageManager
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.documentfile.provider.DocumentFile
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.activity.HSWebViewActivity
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.localfile.LocalFileFragment
import com.ixrevia.hibackup.saf.SAFHelper
import com.ixrevia.hibackup.view.CustomDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

fun getString(resId: Int): String = HSApplication.mContext.getString(resId)

private val formatter = SimpleDateFormat(
    "yyyy-MM-dd HH:mm"
)

fun File.isRoot() = absolutePath == LocalFileFragment.ROOT
fun File.isTFRoot() = absolutePath == StorageHelper.TFCARD
val DocumentFile.mTime: String
    get() = formatter.format(Date(this.lastModified()))

/**
 * Returns the first usbList entry whose root URI path is a prefix of the document's URI path. It
 * returns null when nothing matches, or when the document or any path along the way is null.
 */
fun getPartOf(documentFile: DocumentFile?) = SAFHelper.usbList.firstOrNull {
    it?.rootUri?.uri?.path?.run {
        documentFile?.uri?.path?.startsWith(this)
    } ?: false
}

fun getMountedNum(): Int {
    return try {
        val storageManager =
            HSApplication.mContext.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        // Counts only non-emulated volumes that are mounted or mounted read-only, so emulated
        // shared storage is left out. Any failure in the lookup yields 0.
        storageManager.storageVolumes.count { !it.isEmulated && (it.state == MEDIA_MOUNTED || it.state == MEDIA_MOUNTED_READ_ONLY)}
    } catch (e: Exception) {
        e.printStackTrace()
        0
    }
}

/**
 * True when usbList lists more entries than there are mounted volumes; for example, two listed
 * with one mounted gives 1 < 2, so true.
 */
fun hasDropPart() = getMountedNum() < SAFHelper.usbList.size

fun showProtocol(activity: Activity) {
    val str = getString(R.string.protocol_and_policy)
    val protocolText = getString(R.string.service_protocol)
    val policyText = getString(R.string.privacy_policy_1)

    // indexOf gives -1 when a phrase is missing from the combined text, and the checks below then
    // skip that span instead of setting an invalid range.
    val protocolIndex = str.indexOf(protocolText)
    val policyIndex = str.indexOf(policyText)
    val spannableString = SpannableString(str)

    // 使用 ClickableSpan 设置可点击文字
    if (protocolIndex >= 0) {
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(view: View) {
                Intent(activity, HSWebViewActivity::class.java).also {
                    it.putExtra("url", "https://cloud.vendor.example/web/privacy/yhsm.html")
                    it.putExtra("title", getString(R.string.user_protocol))
                }.let(activity::startActivity)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Tints the linked phrase and removes the underline that the superclass call just
                // applied.
                ds.color = HSApplication.mContext.resources.getColor(R.color.c_51A3FF)
                ds.isUnderlineText = false
            }
        }, protocolIndex, protocolIndex + protocolText.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    }
    if (policyIndex >= 0) {
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(view: View) {
                Intent(activity, HSWebViewActivity::class.java).also {
                    it.putExtra("url", "https://cloud.vendor.example/web/privacy/private.html")
                    it.putExtra("title", getString(R.string.privacy_policy))
                }.let(activity::startActivity)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = HSApplication.mContext.resources.getColor(R.color.c_51A3FF)
                ds.isUnderlineText = false
            }
        }, policyIndex, policyIndex + policyText.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    }


    // The positive button dismisses the dialog and stores the flag in persistent_data. The
    // negative button logs its event and calls System.exit(0), which ends the whole process.
    DialogUtil.AlertTypeDialog(
        activity, CustomDialog.DialogType.BIND_TYPE, getString(R.string.warm_prompt),
        spannableString, R.string.agree, R.string.not_agree_exit, { dialog, _ ->
            dialog.dismiss()
            SP.set("showedProtocol", true)
            UmAppUtil.onPrivacyEvent("隐私弹窗-同意")
        }, { _, _ ->
            UmAppUtil.onPrivacyEvent("隐私弹窗-不同意并退出")
            System.exit(0)
        }
    )
}
