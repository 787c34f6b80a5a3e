/*
 * Shows a rename dialog for the first selected item and checks the typed name before asking the
 * view model to rename it. The confirm checks run in order: empty, longer than 64 characters,
 * matched by RegexUtil.isReName, starting with a dot, and unchanged. The first check that fails
 * shows a toast and leaves the dialog open. A name that passes every check calls rename and closes
 * the dialog with the keyboard hidden.
 */
package com.ixrevia.hibackup.localfile

import android.text.TextUtils
import android.view.View
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.utils.RegexUtil
import com.ixrevia.hibackup.utils.ToastUtil
import com.ixrevia.hibackup.view.RenameDialog

/**
 * 文件名称: RenameClickListener
 * 文件描述: 重命名点击事件
 */
internal class RenameClickListener(private val fragment: LocalFileFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        // Element 0 is taken directly, so this throws when the selection is empty or its value is
        // null.
        val fileItem = fragment.viewModel.selectFileItems.value!![0]
        val name = fileItem.file.name ?: return
        val dialog =
            RenameDialog(fragment.activity, true, name, 10002)
        dialog.show()
        dialog.setConfirmBtnListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val filename = dialog.filename
                if (TextUtils.isEmpty(filename)) {
                    ToastUtil.showShortToast(R.string.name_not_null)
                } else if (filename.length > 64) {
                    ToastUtil.showShortToast(R.string.tip_rename)
                } else if (RegexUtil.isReName(filename)) {
                    ToastUtil.showShortToast(
                        fragment.getString(R.string.name_tip) + RegexUtil.rename
                    )
                } else if ("." == filename.substring(0, 1)) {
                    ToastUtil.showShortToast(R.string.rename_no_point)
                } else {
                    // The comparison is exact, so a name that differs only in letter case counts
                    // as a new name.
                    if (name == filename) {
                        ToastUtil.showShortToast(R.string.rename_file_fail_tip)
                    } else {
                        fragment.viewModel.rename(name, filename)
                        dialog.closeSoftInput()
                        dialog.dismiss()
                    }
                }
            }
        })
        dialog.setCancelBtnListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.closeSoftInput()
                dialog.dismiss()
            }
        })
    }
}
