/*
 * Lists the phone's videos, newest first, in rows that can be swiped. A fresh LocalDataHelper in
 * VIDEO mode walks the storage on a pool thread. On the main thread its callback replaces videos
 * and refreshes the adapter, and it shows the empty tips when nothing is found. Playing copies
 * videos into HSApplication.fileItems, the player's shared list, and passes the tapped position as
 * index. Deleting goes through SAFOpBoard and TransDialogUtil; when that dialog closes, the screen
 * sets RESULT_OK and reloads.
 */
package com.ixrevia.hibackup.localfile.localVideo

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.activity.BaseActivity
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.data.HSFileItem
import com.ixrevia.hibackup.localfile.FileListAdapter
import com.ixrevia.hibackup.localfile.LocalDataHelper
import com.ixrevia.hibackup.player.VideoPlayerActivity
import com.ixrevia.hibackup.saf.From
import com.ixrevia.hibackup.saf.Op
import com.ixrevia.hibackup.saf.SAFOpBoard
import com.ixrevia.hibackup.saf.TransDialogUtil
import com.ixrevia.hibackup.utils.DialogUtil
import com.ixrevia.hibackup.view.SwipeItemLayout

/**
 * The phone's videos. A tap plays the list from that video; a swiped row's delete removes the
 * file, and RESULT_OK then tells the Home tab to count again.
 */
class LocalVideoListActivity : BaseActivity() {
    /**
     * Reassigned on every load. play and delete index into it with the adapter's positions, so it
     * has to match what the adapter shows.
     */
    private var videos = ArrayList<HSFileItem>()
    private lateinit var adapter: FileListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_local_video_list)
        initBaseActivity()
        setCenterTitle(R.string.local_video)
        adapter = FileListAdapter(this, videos, false)
        val recyclerView = findViewById<RecyclerView>(R.id.rv_file_list)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Hands touches to SwipeItemLayout so that rows can be swiped.
        recyclerView.addOnItemTouchListener(SwipeItemLayout.OnSwipeItemTouchListener(this))
        recyclerView.adapter = adapter
        adapter.setClickListener { play(it) }
        adapter.setDeleteClickListener { delete(it) }
        loadVideos()
    }

    private fun loadVideos() {
        val helper = LocalDataHelper.getHelper()
        helper.init(this, LocalDataHelper.DataType.VIDEO)
        helper.setGetFileList { list ->
            videos = list
            adapter.refresh(list, false)
            findViewById<View>(R.id.load_data_tips_layout).visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        }
        helper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false)
    }

    private fun play(position: Int) {
        HSApplication.fileItems.clear()
        HSApplication.fileItems.addAll(videos)
        startActivity(Intent(this, VideoPlayerActivity::class.java).putExtra("index", position).putExtra("from", From.Local))
    }

    private fun delete(position: Int) {
        DialogUtil.confirmMessage(this, 0, R.string.confirm_delete_select) { dialog, _ ->
            dialog.dismiss()
            // The board is shared state. Op, source and file list are all set before easyDoTask,
            // which is handed only the activity.
            SAFOpBoard.op = Op.Delete
            SAFOpBoard.from = From.Local
            SAFOpBoard.opLocalFiles = SAFOpBoard.hSFileItemList2LocalFileItemList(listOf(videos[position]))
            TransDialogUtil.easyDoTask(this)
            // dialogDismiss is assigned after easyDoTask is called. The reload then refills videos
            // from disk, so positions match the rows again.
            TransDialogUtil.dialogDismiss = {
                setResult(RESULT_OK)
                loadVideos()
            }
        }
    }
}
