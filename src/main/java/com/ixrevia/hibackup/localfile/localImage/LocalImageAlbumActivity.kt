/*
 * Lists the phone's image albums in a three-column grid and opens one on a tap. A fresh
 * LocalDataHelper in IMAGE_BUCKET mode loads the albums on a pool thread. Its callback runs on the
 * main thread, refills the same list the adapter holds, and shows the empty-state tips when there
 * are no albums. The tapped album is stored in albumBucket before the list screen starts. A
 * RESULT_OK coming back from that screen is passed on to this screen's caller and triggers a
 * reload.
 */
package com.ixrevia.hibackup.localfile.localImage

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.activity.BaseActivity
import com.ixrevia.hibackup.data.PhotoUpImageBucket
import com.ixrevia.hibackup.localfile.LocalDataHelper

/**
 * The phone's albums (folders of images). A tap opens the album's grid in LocalImageListActivity,
 * which reads the album from albumBucket; a change made there comes back as RESULT_OK.
 */
class LocalImageAlbumActivity : BaseActivity() {

    companion object {
        @JvmField
        var albumBucket: PhotoUpImageBucket? = null
    }

    /**
     * The adapter keeps this very list, so each reload clears and refills it in place rather than
     * replacing it.
     */
    private val albums = ArrayList<PhotoUpImageBucket>()
    private val adapter = LocalIAVAlbumAdapter(albums)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_local_image_album)
        initBaseActivity()
        setCenterTitle(R.string.local_image)
        val recyclerView = findViewById<RecyclerView>(R.id.rv_album)
        recyclerView.layoutManager = GridLayoutManager(this, 3)
        recyclerView.adapter = adapter
        // albumBucket is written before the start, so LocalImageListActivity can find the tapped
        // album when it opens. Request code 1 is not checked on return.
        adapter.setOnItemClickListener { _, _, position ->
            albumBucket = albums[position]
            startActivityForResult(Intent(this, LocalImageListActivity::class.java), 1)
        }
        loadAlbums()
    }

    private fun loadAlbums() {
        val helper = LocalDataHelper.getHelper()
        helper.init(this, null, LocalDataHelper.DataType.IMAGE_BUCKET)
        helper.setGetAlbumList { list ->
            albums.clear()
            albums.addAll(list)
            adapter.notifyDataSetChanged()
            findViewById<View>(R.id.load_data_tips_layout).visibility = if (albums.isEmpty()) View.VISIBLE else View.GONE
        }
        helper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any RESULT_OK is handled, whatever the request code. It is forwarded to this screen's
        // caller, and the albums are loaded again.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            loadAlbums()
        }
    }
}
