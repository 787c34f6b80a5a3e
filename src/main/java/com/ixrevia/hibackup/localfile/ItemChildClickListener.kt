/*
 * Routes taps on child views inside each row of the local file list either to the fragment's view
 * model or to a viewer screen. The "more" button enters edit mode and toggles that row's
 * selection, and the delete button asks for confirmation through DeleteClickListener. A tap on the
 * row itself does one of three things: it toggles selection in edit mode, it opens a folder after
 * saving the list position, or it opens the file. For images, videos and music it rebuilds a
 * shared list from the current folder's items on a background dispatcher and records the tapped
 * item's index in it. It then launches the matching viewer back on the lifecycle scope's main
 * thread.
 */
package com.ixrevia.hibackup.localfile

import android.content.Intent
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.image.LocalImageManager
import com.ixrevia.hibackup.player.AudioPlayerActivity
import com.ixrevia.hibackup.saf.FileIconConverter
import com.ixrevia.hibackup.saf.From
import com.ixrevia.hibackup.utils.DialogUtil
import com.ixrevia.hibackup.utils.FileUtil
import com.ixrevia.hibackup.view.SuperSwipeRefreshLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 文件名称: ItemChildClickListener
 * 文件描述: item子部件的点击监听
 */
internal class ItemChildClickListener(private val fragment: LocalFileFragment) :
    OnItemChildClickListener {
    override fun onItemChildClick(
        adapter: BaseQuickAdapter<*, *>,
        view: View,
        position: Int
    ) {
        // Taps of every kind are ignored while the swipe refresh layout reports that it is
        // refreshing.
        if (fragment.requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) return
        if (view.id == R.id.ivMoreOperate) {
            fragment.viewModel.isEdit.value = true
            // Edit mode is switched on first, so this row becomes the first selected one.
            fragment.viewModel.changeSelect(position)
        } else if (view.id == R.id.delete_item) {
            DialogUtil.confirmMessage(
                fragment.activity,
                R.string.confirm_delete_select,
                "",
                DeleteClickListener(fragment, position)
            )
        } else if (view.id == com.ixrevia.suneast.R.id.rl_file_item) {
            // getOrNull returns null for a position past the end of the list, so fileItem and file
            // may both be null. The !! still throws if the list value itself is null.
            val fileItem = fragment.viewModel.fileItems.value!!.getOrNull(position)
            val file = fileItem?.file
            //是否编辑模式
            if (fragment.viewModel.isEdit.value == true) {
                fragment.viewModel.changeSelect(position)
            } else {
                // A null file fails this check and falls through to the file-opening branch below.
                if (file?.isDirectory == true) {
                    // saveCache runs before loadFile, while the recycler view still shows the
                    // current folder with this item at this position.
                    fragment.viewModel.saveCache(
                        fragment.requireView().findViewById<RecyclerView>(
                            R.id.recyclerView
                        ),
                        position,
                        fragment.viewModel.fileItems.value!!.getOrNull(position)
                    )
                    //文件夹
                    fragment.viewModel.loadFile(file)
                } else {
                    // Only the "default" type opens files. Any other value makes a tap on a file
                    // do nothing.
                    when (fragment.viewModel.type.value) {
                        "default" -> {
                            if (FileIconConverter.isImage(file?.name)) {
                                // The shared image group is cleared so that the loop below fills
                                // it only from this folder's items.
                                LocalImageManager.clean()
                                //图片
                                fragment.lifecycleScope.launch {
                                    // The scan runs on Dispatchers.Default. When withContext
                                    // returns, the coroutine resumes on the lifecycle scope's
                                    // dispatcher to open the preview.
                                    withContext(Dispatchers.Default) {
                                        for (item in fragment.viewModel.fileItems.value!!) {
                                            if (FileIconConverter.isImage(item.file.name)) {
                                                LocalImageManager.addImageGroup(
                                                    LocalImage(
                                                        item.img,
                                                        item.isSelect,
                                                        item.file
                                                    )
                                                )
                                            }
                                            // The index is read right after the tapped item may
                                            // have been appended, so it counts images only. For
                                            // example, if the tapped image is the third image in
                                            // the list, getImageSize() is 3 here and index 2 is
                                            // selected.
                                            if (item == fileItem) {
                                                LocalImageManager.setLocalImageSelectIndex(
                                                    LocalImageManager.getImageSize() - 1
                                                )
                                            }
                                        }
                                    }
                                    // This runs after the whole list has been scanned, so the
                                    // group and the selected index are complete when the preview
                                    // opens.
                                    LocalImageManager.gotoPreviewLocalImageActivity(fragment.activity)
                                }
                            } else if (FileIconConverter.isVideo(file?.name)) {
                                //视频
                                fragment.lifecycleScope.launch {
                                    withContext(Dispatchers.Default) {
                                        for (item in fragment.viewModel.fileItems.value!!) {
                                            if (FileIconConverter.isVideo(item.file.name)) {
                                                LocalImageManager.addVideoGroup(
                                                    LocalVideo(
                                                        item.img,
                                                        item.isSelect,
                                                        item.file
                                                    )
                                                )
                                            }
                                            // This uses the same rule as for images: the index is
                                            // the video count minus one, taken right after the
                                            // tapped video is added.
                                            if (item == fileItem) {
                                                LocalImageManager.setLocalVideoSelectIndex(
                                                    LocalImageManager.getVideoSize() - 1
                                                )
                                            }
                                        }
                                    }
                                    LocalImageManager.gotoPreviewLocalVideoActivity(
                                        fragment.activity
                                    )
                                }
                            } else if (FileIconConverter.isMusic(file?.name)) {
                                fragment.lifecycleScope.launch {
                                    val intent =
                                        Intent(
                                            fragment.activity,
                                            AudioPlayerActivity::class.java
                                        )
                                    // HSApplication.fileItems is shared application state. It is
                                    // emptied here and then refilled with only the music entries
                                    // of the current list, each converted by changeToFileItem.
                                    HSApplication.fileItems.clear()
                                    intent.putExtra("from", From.Local)
                                    withContext(Dispatchers.Default) {
                                        for (item in fragment.viewModel.fileItems.value!!) {
                                            if (FileIconConverter.isMusic(item.file.name)) {
                                                HSApplication.fileItems.add(fragment.changeToFileItem(item))
                                            }
                                            if (item == fileItem) {
                                                // For example, with music at list positions 1 and 4
                                                // and position 4 tapped, the list holds 2 entries at
                                                // this point, so index 1 is passed.
                                                intent.putExtra("index", HSApplication.fileItems.size - 1)
                                            }
                                        }
                                    }
                                    // The player is started only after the shared list has been
                                    // filled, so it sees every music entry.
                                    fragment.startActivity(intent)
                                }
                            } else {
                                // Every other file kind goes here, as does a null file, in which
                                // case the path passed is null.
                                FileUtil.openFile(
                                    fragment.activity,
                                    file?.path,
                                    true
                                )
                            }
                        }
                        else -> {

                        }
                    }

                }
            }
        }
    }
}
