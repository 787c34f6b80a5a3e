/*
 * Checks the media screens built on the phone's storage: MainActivity's byte total per category,
 * the image albums and their grid with delete and move, LocalMusicAndDocListActivity's audio and
 * document lists, and the video list that starts the player. Files come from phoneFile with chosen
 * sizes and modification times, so sums and newest-first order can be asserted exactly. Screens
 * started by another are built from the intents their host started. Their results are handed back
 * with receiveResult, to check that a RESULT_OK from the grid or viewer reaches the screen before
 * it.
 */
package com.ixrevia.hibackup.localfile

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import android.os.Process
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.UI.MainActivity
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.image.LocalImageActivity
import com.ixrevia.hibackup.localfile.localImage.LocalImageAlbumActivity
import com.ixrevia.hibackup.localfile.localImage.LocalImageListActivity
import com.ixrevia.hibackup.localfile.localVideo.LocalVideoListActivity
import com.ixrevia.hibackup.player.VideoPlayerActivity
import com.ixrevia.hibackup.saf.From
import com.ixrevia.hibackup.utils.PermissionUtil
import com.ixrevia.hibackup.utils.SP
import com.ixrevia.hibackup.utils.SharedPreferencesUtil
import com.ixrevia.hibackup.utils.ToolUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LocalMediaTest {
    /**
     * The Robolectric application, used for intents, resources and the permission and preference
     * setup.
     */
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Starts LocalMusicAndDocListActivity with the "index" extra; the tests pass 3 for the audio
     * list and 4 for documents.
     */
    private fun list(index: Int): LocalMusicAndDocListActivity = Robolectric.buildActivity(
        LocalMusicAndDocListActivity::class.java,
        Intent(context, LocalMusicAndDocListActivity::class.java).putExtra("index", index)
    ).setup().get()

    @Test
    fun homeTabShowsTheBytesOfEachCategory() {
        phoneFile("DCIM/a.jpg", 1000)
        // A 50,000-byte thumbnail that must not count toward the image total.
        phoneFile("Pictures/.thumbnails/t.jpg", 50_000)
        phoneFile("Pictures/b.png", 2000)
        phoneFile("Movies/c.mp4", 4000)
        phoneFile("Music/d.mp3", 5000)
        phoneFile("Documents/e.pdf", 6000)
        phoneFile("Documents/f.xlsx", 7000)
        // as on a device, whose shared storage is listed, after the welcome screen: the terms
        // agreed, the OTG tip seen, storage granted
        ShadowEnvironment.addExternalDir("emulated")
        shadowOf(context.packageManager).setPackagesForUid(Process.myUid(), context.packageName)
        SP.set("showedProtocol", true)
        SharedPreferencesUtil.setParam(context, "NEED_SHOW_OTG_DIALOG", false)
        shadowOf(context).grantPermissions(*PermissionUtil.appPermssion)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun size(id: Int) = main.findViewById<TextView>(id).text.toString()
        // Expected totals: images 1000 + 2000 = 3000 with the thumbnail left out, video 4000,
        // audio 5000, documents 6000 + 7000 = 13000, each formatted by ToolUtils.formatSize as the
        // screen does.
        val expected = listOf(3000f, 4000f, 5000f, 13000f).map { ToolUtils.formatSize(context, it) }
        idleUntil { listOf(R.id.tv_image_size, R.id.tv_vid_size, R.id.tv_aud_size, R.id.tv_doc_size).map(::size) == expected }
    }

    @Test
    fun albumsAreImageFoldersAndTheGridDeletesAnImage() {
        // a.jpg is made newer than b.jpg so the grid shows it first.
        val a = phoneFile("DCIM/Camera/a.jpg").apply { setLastModified(2_000_000) }
        val b = phoneFile("DCIM/Camera/b.jpg").apply { setLastModified(1_000_000) }
        phoneFile("Pictures/Shots/c.png")
        // An audio file, which makes no album for Music.
        phoneFile("Music/d.mp3")
        val albums = Robolectric.buildActivity(LocalImageAlbumActivity::class.java).setup().get()
        val rv = albums.findViewById<RecyclerView>(R.id.rv_album)
        idleUntil { rv.childCount == 2 }
        // Maps each shown album name to its count text; associate keeps row order, so indexOf
        // below gives the row.
        val shown = (0 until 2).associate {
            rv.row(it, R.id.albumName).let { v -> (v as TextView).text.toString() } to
                    (rv.row(it, R.id.albumSize) as TextView).text.toString()
        }
        assertEquals(mapOf("Camera" to "2", "Shots" to "1"), shown)

        val camera = shown.keys.indexOf("Camera")
        rv.findViewHolderForAdapterPosition(camera)!!.itemView.performClick()
        // The album opens its grid for a result.
        val started = shadowOf(albums).nextStartedActivityForResult
        // turned, the grid is made again and shows the same album
        val grid = Robolectric.buildActivity(LocalImageListActivity::class.java, started.intent).setup().recreate().get()
        val cells = grid.findViewById<RecyclerView>(R.id.rv_imge_list)
        idleUntil { cells.childCount == 2 }
        // newest first: a long press selects a.jpg
        cells.row(0, R.id.iv_image).let { (it.parent as View).performLongClick() }
        grid.findViewById<View>(R.id.tv_del).performClick()
        confirmDialog()
        // Only the selected a.jpg goes; the grid drops to one cell.
        idleUntil { !a.exists() && cells.childCount == 1 }
        assertTrue(b.exists())
        // A delete makes the grid answer RESULT_OK, and the albums screen, once given it, answers
        // RESULT_OK in turn.
        assertEquals(Activity.RESULT_OK, shadowOf(grid).resultCode)
        shadowOf(albums).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertEquals(Activity.RESULT_OK, shadowOf(albums).resultCode)

        // an image deleted in the viewer (request 18) is reported to the albums as well
        val grid2 = Robolectric.buildActivity(LocalImageListActivity::class.java, started.intent).setup().get()
        val cells2 = grid2.findViewById<RecyclerView>(R.id.rv_imge_list)
        idleUntil { cells2.childCount == 1 }
        // A plain tap opens the image viewer for a result.
        cells2.row(0, R.id.iv_image).let { (it.parent as View).performClick() }
        val viewing = shadowOf(grid2).nextStartedActivityForResult
        val viewer = Robolectric.buildActivity(LocalImageActivity::class.java, viewing.intent).setup().get()
        // Without the wait the delete tap could be swallowed by the guard.
        pastTheDoubleTapGuard()
        viewer.findViewById<View>(R.id.tvDelete).performClick()
        confirmDialog()
        // After deleting its only image the viewer finishes.
        idleUntil { !b.exists() && viewer.isFinishing }
        // The viewer's own result code is handed to the grid, which passes RESULT_OK on.
        shadowOf(grid2).receiveResult(viewing.intent, shadowOf(viewer).resultCode, null)
        assertEquals(Activity.RESULT_OK, shadowOf(grid2).resultCode)
    }

    @Test
    fun theGridMovesAnImageAndReportsTheChange() {
        phoneFile("DCIM/Camera/a.jpg")
        phoneFile("DCIM/Camera/b.jpg")
        val albums = Robolectric.buildActivity(LocalImageAlbumActivity::class.java).setup().get()
        val rv = albums.findViewById<RecyclerView>(R.id.rv_album)
        // Both images sit in DCIM/Camera, so there is one album.
        idleUntil { rv.childCount == 1 }
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val grid = Robolectric.buildActivity(LocalImageListActivity::class.java,
            shadowOf(albums).nextStartedActivityForResult.intent).setup().get()
        val cells = grid.findViewById<RecyclerView>(R.id.rv_imge_list)
        idleUntil { cells.childCount == 2 }
        cells.row(0, R.id.iv_image).let { (it.parent as View).performLongClick() }
        grid.findViewById<View>(R.id.tv_move).performClick()
        val started = shadowOf(grid).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(TransActivity::class.java, started.intent).setup().get()
        // to the storage root
        idleUntil { shown(picker.findViewById(R.id.recyclerView)) == listOf("DCIM") }
        // The picker is confirmed at the root without navigating.
        picker.findViewById<TextView>(R.id.btn).performClick()
        // The result carries no data, as in the other move and copy flows.
        shadowOf(grid).receiveResult(started.intent, Activity.RESULT_OK, null)
        // the move tip's confirm starts it
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.moveConfirm).performClick()
        // Camera keeps one image and the grid drops the moved one.
        idleUntil { File(LocalFileFragment.ROOT, "DCIM/Camera").list()!!.size == 1 && cells.childCount == 1 }
        // Exactly one jpg now sits at the root, the one moved.
        assertEquals(1, File(LocalFileFragment.ROOT).list()!!.count { it.endsWith(".jpg") })
        assertEquals(Activity.RESULT_OK, shadowOf(grid).resultCode)
    }

    @Test
    fun musicListShowsTheAudioFiles() {
        phoneFile("Music/one.mp3")
        // A flac file under Download counts as audio as well; the pdf does not.
        phoneFile("Download/two.flac")
        phoneFile("Documents/x.pdf")
        val music = list(3)
        val rv = music.findViewById<RecyclerView>(R.id.rv_file_list)
        // Sorted, since only the set of songs is asserted here.
        idleUntil { shown(rv).sorted() == listOf("one.mp3", "two.flac") }
        // The music list hides the file_type tab row that documents use.
        assertEquals(View.GONE, music.findViewById<View>(R.id.file_type).visibility)
    }

    @Test
    fun documentTabsSplitTheDocuments() {
        phoneFile("Documents/a.doc")
        phoneFile("Documents/b.pdf")
        phoneFile("Download/c.txt")
        phoneFile("Music/d.mp3")
        val docs = list(4)
        val rv = docs.findViewById<RecyclerView>(R.id.rv_file_list)
        val tabs = docs.findViewById<RecyclerView>(R.id.file_type)
        // Three documents and four tabs: All, then one per extension found, with d.mp3 left out.
        idleUntil { shown(rv).size == 3 && tabs.childCount == 4 }
        assertEquals(listOf(docs.getString(R.string.all), "DOC", "PDF", "TXT"),
            (0 until 4).map { (tabs.row(it, R.id.tv_type) as TextView).text.toString() })
        // Tab 2 is PDF and narrows the list to b.pdf; tab 3, TXT, then gives c.txt.
        tabs.row(2, R.id.tv_type).performClick()
        idleUntil { shown(rv) == listOf("b.pdf") }
        tabs.row(3, R.id.tv_type).performClick()
        idleUntil { shown(rv) == listOf("c.txt") }
    }

    @Test
    fun videoListPlaysFromTheTappedVideo() {
        // a.mp4 is newer than b.mkv, so it is listed first; the jpg below is left out.
        phoneFile("Movies/a.mp4").setLastModified(3_000_000)
        phoneFile("DCIM/b.mkv").setLastModified(2_000_000)
        phoneFile("DCIM/c.jpg")
        val videos = Robolectric.buildActivity(LocalVideoListActivity::class.java).setup().get()
        val rv = videos.findViewById<RecyclerView>(R.id.rv_file_list)
        idleUntil { shown(rv) == listOf("a.mp4", "b.mkv") }
        rv.row(1, R.id.rl_file_item).performClick()
        val intent = shadowOf(videos).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, intent.component!!.className)
        // The index is the tapped row's position in that list, here 1 for b.mkv.
        assertEquals(1, intent.getIntExtra("index", -1))
        assertEquals(From.Local, intent.getSerializableExtra("from"))
        // The whole list, in shown order, is handed over through the static
        // HSApplication.fileItems, not through the intent.
        assertEquals(listOf("a.mp4", "b.mkv"), HSApplication.fileItems.map { it.fileName })
        // The list stays open under the player.
        assertFalse(videos.isFinishing)
    }
}
