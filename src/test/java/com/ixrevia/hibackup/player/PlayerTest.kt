/*
 * Plays media from the app's two sources. A phone song is tapped in the music list, and its
 * playing and the Next button are checked on ShadowMediaPlayer's data source. A drive video is
 * tapped in MainActivity's USB tab, and its VideoView must get the document URI built from the
 * drive's granted tree. phoneReady, grantedDrive, usbTab and the name-based row come from the
 * backup test package.
 */
package com.ixrevia.hibackup.player

import android.content.Intent
import android.provider.DocumentsContract
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.UI.MainActivity
import com.ixrevia.hibackup.backup.grantedDrive
import com.ixrevia.hibackup.backup.phoneReady
import com.ixrevia.hibackup.backup.row
import com.ixrevia.hibackup.backup.usbTab
import com.ixrevia.hibackup.localfile.LocalMusicAndDocListActivity
import com.ixrevia.hibackup.localfile.idleUntil
import com.ixrevia.hibackup.localfile.phoneFile
import com.ixrevia.hibackup.localfile.row
import com.ixrevia.hibackup.localfile.shown
import com.ixrevia.hibackup.saf.SAFHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * usbList is held on SAFHelper, beyond the activity, so without this the drive would carry
     * into the next test.
     */
    @After
    fun tearDown() = SAFHelper.usbList.clear() // MainActivity listed the drive

    @Test
    fun musicListPlaysTheTappedSongThenTheNext() {
        phoneReady()
        // newest first in the list: a, b, c
        val songs = listOf("a", "b", "c").mapIndexed { i, name ->
            phoneFile("Music/$name.mp3").apply { setLastModified(1_700_000_000_000 - i * 60_000L) }
        }
        // Registers a 180,000 ms duration for each path; ShadowMediaPlayer does not play a data
        // source it has no info for.
        songs.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.path), ShadowMediaPlayer.MediaInfo(180_000, 0)) }
        val list = Robolectric.buildActivity(LocalMusicAndDocListActivity::class.java,
            Intent(app, LocalMusicAndDocListActivity::class.java).putExtra("index", 3)).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.rv_file_list)
        idleUntil { shown(rv) == listOf("a.mp3", "b.mp3", "c.mp3") }

        // Row 1 is b.mp3.
        rv.row(1, R.id.rl_file_item).performClick()
        val player = Robolectric.buildActivity(AudioPlayerActivity::class.java,
            shadowOf(list).nextStartedActivity).setup().get()
        // The source counts only while playing, so a prepared but stopped player reads as null.
        fun playing() = shadowOf(player.player).dataSource.takeIf { player.player.isPlaying }
        idleUntil { playing() == DataSource.toDataSource(songs[1].path) }
        player.findViewById<View>(R.id.btn_next).performClick()
        // Next steps to c.mp3, and the player's index follows to 2.
        idleUntil { playing() == DataSource.toDataSource(songs[2].path) }
        assertEquals(2, player.index)
    }

    @Test
    fun videoFromTheDrivePlaysItsDocument() {
        phoneReady()
        val folder = tmp.newFolder("drive")
        File(folder, "clip.mp4").writeBytes(ByteArray(1000))
        // A second file, so the drive's root is not just the video.
        File(folder, "notes.txt").writeText("x")
        val drive = grantedDrive(folder)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        usbTab(main).row("clip.mp4").findViewById<View>(R.id.rl_file_item).performClick()
        idleUntil { shadowOf(main).peekNextStartedActivity() != null }
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, shadowOf(main).nextStartedActivity)
            .setup().get()
        // The document id is the drive's uuid, a colon and the file's path, built under the
        // granted tree URI.
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(drive.treeUri, drive.uuid + ":clip.mp4").toString(),
            shadowOf(player.videoView).videoURIString)
        assertEquals("clip.mp4", player.findViewById<TextView>(R.id.tv_top_title).text)
    }
}
