package com.ixrevia.hibackup.player

import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.VideoView
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.activity.BaseActivity
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.data.HSFileItem
import com.ixrevia.hibackup.saf.From
import com.ixrevia.hibackup.utils.ToastUtil

/**
 * Plays the videos of HSApplication.fileItems from the "index" extra on in a VideoView: the title,
 * play and pause, previous and next. Items "from" the drive hold document URIs, the others paths.
 */
class VideoPlayerActivity : BaseActivity() {
    lateinit var videoView: VideoView
    private val items = ArrayList<HSFileItem>()
    var index = 0
    private var from: From? = From.Local
    private lateinit var btnPlay: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)
        initBaseActivity()
        videoView = findViewById(R.id.video_view)
        btnPlay = findViewById(R.id.btn_play)
        items.addAll(HSApplication.fileItems)
        index = intent.getIntExtra("index", 0)
        from = intent.getSerializableExtra("from") as? From
        btnPlay.setOnClickListener {
            if (videoView.isPlaying) videoView.pause() else videoView.start()
            showState()
        }
        findViewById<Button>(R.id.btn_previous).setOnClickListener { play(index - 1) }
        findViewById<Button>(R.id.btn_next).setOnClickListener { play(index + 1) }
        videoView.setOnPreparedListener {
            videoView.start()
            showState()
        }
        videoView.setOnCompletionListener { if (index < items.size - 1) play(index + 1) else showState() }
        videoView.setOnErrorListener { _, _, _ ->
            ToastUtil.showShortToast(R.string.play_fail)
            true
        }
        play(index)
    }

    private fun play(position: Int) {
        if (position !in items.indices) return
        index = position
        val item = items[position]
        setCenterTitle(item.fileName)
        if (from == From.Usb) videoView.setVideoURI(Uri.parse(item.filePath)) else videoView.setVideoPath(item.filePath)
        showState()
    }

    private fun showState() {
        btnPlay.setText(if (videoView.isPlaying) R.string.pause else R.string.play)
    }

    override fun onPause() {
        super.onPause()
        videoView.pause()
        showState()
    }

    override fun onDestroy() {
        videoView.stopPlayback()
        super.onDestroy()
    }
}
