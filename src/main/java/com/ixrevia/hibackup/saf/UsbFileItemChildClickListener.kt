/*
 * Routes taps on child views of a USB file row, and ignores them while the list is refreshing. The
 * more button enters edit mode with that row selected, and the delete button asks for confirmation
 * through DeleteConfirmListener. Tapping the row body toggles selection in edit mode, or enters a
 * folder after caching the scroll state. Otherwise it previews or opens the file by its kind.
 */
package com.ixrevia.hibackup.saf

import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.image.UsbImageManager
import com.ixrevia.hibackup.utils.DialogUtil
import com.ixrevia.hibackup.utils.FileUtil
import kotlinx.coroutines.launch

class UsbFileItemChildClickListener(val fragment: UsbFileFragment):
    OnItemChildClickListener {

    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val swipeRefreshLayout =
            fragment.requireView().findViewById<com.ixrevia.hibackup.view.SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // Every child tap is dropped while the swipe layout shows a refresh.
        if (swipeRefreshLayout.isRefreshing) return
        if (view.id == R.id.ivMoreOperate) { //点击进入编辑删除
            fragment.viewModel.isEdit.value = true
            // Edit mode and selection change together, so the pressed row starts out selected.
            fragment.viewModel.changeSelect(position)
            return
        }

        if (view.id == R.id.delete_item) {//点击
            DialogUtil.confirmMessage(
                fragment.activity,
                R.string.confirm_delete_select,
                "",
                DeleteConfirmListener(this, position)
            )
            return
        }

        if (view.id == com.ixrevia.suneast.R.id.rl_file_item) {//点击
            // getOrNull gives null for a position past the list end; outside edit mode a null file
            // then falls through to the file-opening branch.
            val usbFileTree = fragment.viewModel.fileItems.value.getOrNull(position)?.usbFile   //根据点击的位置获取当前item(usb)
            //编辑状态下添加到已选列表
            if (fragment.viewModel.isEdit.value == true) {
                // In edit mode a tap only toggles selection, even on a folder.
                fragment.viewModel.changeSelect(position)
            } else if (usbFileTree != null && usbFileTree.isDirectory) { //如果这是个目录就进入目录
                //保存缓存数据
                fragment.viewModel.saveCache(
                    fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView),
                    position,
                    fragment.viewModel.fileItems.value.getOrNull(position)
                )
                // saveCache runs first, so it records the scroll state and item of the folder
                // being left before loadFile replaces the list.
                fragment.viewModel.loadFile(usbFileTree)
            } else { //是文件就打开文件
                // Files are opened only when the type is TYPE_DEFAULT; in any other type a file
                // tap does nothing.
                if (fragment.viewModel.type.value == UsbFileFragment.TYPE_DEFAULT) {
                    if (FileIconConverter.isImage(usbFileTree?.name)) {//是图片打开预览图片
                        // The image manager is cleared before every new image preview.
                        UsbImageManager.clean()
                        // The preview calls run in the fragment's lifecycleScope, so they are
                        // cancelled when the fragment is destroyed.
                        fragment.lifecycleScope.launch { openUsbImage(fragment.viewModel.fileItems.value[position]) }
                    } else if (FileIconConverter.isVideo(usbFileTree?.name)) {//是视频打开预览视频
                        fragment.lifecycleScope.launch { openUsbVideo(fragment.viewModel.fileItems.value[position]) }
                    } else if (FileIconConverter.isMusic(usbFileTree?.name)) {//是音频打开预览
                        fragment.lifecycleScope.launch { openUsbAudio(fragment.viewModel.fileItems.value[position]) }
                    } else {//其他文件直接打开
                        FileUtil.openFile(fragment.activity, usbFileTree)
                    }
                }
            }
        }
    }
}
