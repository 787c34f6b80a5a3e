/*
 * Applies a new USB file list to the fragment's views. It shows the header, navigation bar and
 * list, stops the refresh spinner and re-enables pulling. Then it fills the adapter and sets the
 * UI state to EMPTY or FINISH. Folder and file counts for the footer are computed in a coroutine,
 * so the footer can update after the list. A non-empty list also restores the saved scroll
 * position and animates the remembered row.
 */
package com.ixrevia.hibackup.saf

import android.view.View
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.data.USBFileItem
import com.ixrevia.hibackup.utils.FileUIState
import com.ixrevia.hibackup.view.SuperSwipeRefreshLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UsbFileListObserver(private val fragment: UsbFileFragment) : Observer<List<USBFileItem>> {
    override fun onChanged(list: List<USBFileItem>) {
        // requireView throws when the fragment has no view, so this observer must only fire while
        // the view exists.
        fragment.requireView().findViewById<RelativeLayout>(R.id.header).visibility = View.VISIBLE
        fragment.requireView().findViewById<RelativeLayout>(R.id.rlNavi).visibility = View.VISIBLE
        fragment.requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        fragment.requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = true
        fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
        // Counting runs on Dispatchers.Default, and initFooterView runs back on the main thread;
        // for example, 3 folders among 10 items gives initFooterView(3, 7).
        fragment.lifecycleScope.launch {
            //计算文件夹个数
            val dirCount = withContext(Dispatchers.Default) {
                list.count {
                    it.isDirectory
                }
            }
            //初始化底部信息
            fragment.initFooterView(dirCount, list.size - dirCount)
        }
        // An empty list is still passed to the adapter so that old rows are cleared.
        if (list.size <= 0) {//没有文件则显示没有文件UI
            fragment.viewModel.uiState.value = FileUIState.EMPTY
            fragment.adapterUsb.setList(list)
        } else {
            //填充数据
            fragment.viewModel.uiState.value = FileUIState.FINISH
            // After filling, a saved position and offset that are both not -1 scroll that item to
            // that offset from the top, returning to where the user left the folder.
            fragment.adapterUsb.setList(list)

            //定位到上次操作的文件夹
            if (fragment.viewModel.position != -1 && fragment.viewModel.offset != -1) {
                (fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager as LinearLayoutManager)
                    .scrollToPositionWithOffset(fragment.viewModel.position, fragment.viewModel.offset)
            }

            // A selectPos of -1 means no row to animate.
            if (fragment.viewModel.selectPos != -1) {
                val selectPos = fragment.viewModel.selectPos
                fragment.doRecyclerViewAnim(fragment.requireView().findViewById(R.id.recyclerView), selectPos)
            }
        }
    }

}
