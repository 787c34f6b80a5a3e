/*
 * Checks the name typed in the rename dialog in order. On the first failed check it shows a toast
 * and keeps the dialog open. Only a name that passes all checks reaches the view model's rename,
 * and then the dialog closes.
 */
package com.ixrevia.hibackup.saf

import android.text.TextUtils
import android.view.View
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.utils.RegexUtil
import com.ixrevia.hibackup.utils.ToastUtil
import com.ixrevia.hibackup.view.RenameDialog

class UsbFileRenameConfirmClickListener(
    private val fragment: UsbFileFragment,
    private val dialog: RenameDialog,
    private val oldName: String
):View.OnClickListener {
    override fun onClick(v: View?) {
        //得到输入框输入的内容
        val filename = dialog.getFilename()
        if (TextUtils.isEmpty(filename)) {
            //用户输入的内容不能为空
            ToastUtil.showShortToast(R.string.name_not_null)
            return
        }

        // More than 64 characters is refused; exactly 64 passes.
        if (filename.length>64){
            //命名文件名请于64个字符以内
            ToastUtil.showShortToast(R.string.tip_rename)
            return
        }

        if (RegexUtil.isReName(filename)) {
            //显示出错误提示
            ToastUtil.showShortToast(fragment.getString(R.string.name_tip) + RegexUtil.rename)
            return
        }
        // The empty check above guarantees a first character here, and a name that starts with a
        // dot is refused.
        if (filename.substring(0, 1) == ".") {
            ToastUtil.showShortToast(R.string.rename_no_point)
            return
        }
        // Renaming to the unchanged name is refused.
        if (oldName == filename) {
            ToastUtil.showShortToast(R.string.rename_file_fail_tip)
            return
        }
        fragment.viewModel.rename(oldName,filename)
        dialog.closeSoftInput()
        dialog.dismiss()
    }
}
