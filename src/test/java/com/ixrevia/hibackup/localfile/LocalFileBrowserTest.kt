/*
 * Drives the phone file browser, LocalFileActivity, and its target picker, TransActivity, through
 * taps, with files written under external storage by phoneFile. Each test starts a screen, waits
 * with idleUntil until the list's file_name rows match, then uses rows, the edit bar or dialogs.
 * It then checks both the disk and the list again. The copy and move flows span two activities:
 * the started intent is taken from the shadow, the picker is built from it by hand, and its result
 * is handed back with receiveResult. Every listing asserted here puts folders ahead of files.
 */
package com.ixrevia.hibackup.localfile

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.image.LocalImageActivity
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
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LocalFileBrowserTest {

    /**
     * setup() takes LocalFileActivity to resumed, but its list fills later, so callers wait with
     * idleUntil before reading rows.
     */
    private fun open(): Pair<LocalFileActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(LocalFileActivity::class.java).setup().get()
        return activity to activity.findViewById(R.id.recyclerView)
    }

    @Test
    fun browsesIntoAFolderAndBack() {
        phoneFile("Music/song.mp3")
        phoneFile("a.txt")
        val (activity, rv) = open()
        idleUntil { shown(rv) == listOf("Music", "a.txt") }
        // Tapping a folder row opens it in place; the title then carries the folder's name.
        rv.row(0, R.id.rl_file_item).performClick()
        idleUntil { shown(rv) == listOf("song.mp3") }
        assertEquals("Music", activity.findViewById<TextView>(R.id.tvTitle).text)
        // From a subfolder Back returns to the root listing instead of leaving.
        activity.onBackPressed()
        idleUntil { shown(rv) == listOf("Music", "a.txt") }
        // at the storage root Back leaves
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun opensAnImageOfTheFolderInTheViewer() {
        phoneFile("b.txt")
        phoneFile("c.jpg")
        phoneFile("d.bmp")
        val (activity, rv) = open()
        idleUntil { shown(rv) == listOf("b.txt", "c.jpg", "d.bmp") }
        // Row 2 is d.bmp; b.txt is listed but is no image.
        rv.row(2, R.id.rl_file_item).performClick()
        // The start can come after the main looper runs, so it is only peeked at here;
        // nextStartedActivity then takes it off the queue.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(LocalImageActivity::class.java.name, intent.component!!.className)
        val viewer = Robolectric.buildActivity(LocalImageActivity::class.java, intent).setup().get()
        // Pages are tagged with their position among the folder's images: c.jpg is 0 and d.bmp is
        // 1, because b.txt is left out.
        idleUntil { viewer.findViewById<View>(R.id.image_pager).findViewWithTag<View>(1) != null }
        assertEquals("d.bmp", viewer.findViewById<TextView>(R.id.tvTitle).text)
        // the storage root reads as a label, even with no TF card
        val path = viewer.findViewById<View>(R.id.image_pager).findViewWithTag<View>(1).findViewById<TextView>(R.id.path)
        assertEquals(viewer.getString(R.string.img_path) + viewer.getString(R.string.baby_upload_local) + "/d.bmp", path.text)
        // the page read the image's details and closed it again
        idleUntil { File("/proc/self/fd").listFiles().orEmpty().none { it.canonicalPath == File(LocalFileFragment.ROOT, "d.bmp").canonicalPath } }
    }

    @Test
    fun createsAFolderButNotWithoutAName() {
        phoneFile("a.txt")
        val (activity, rv) = open()
        idleUntil { shown(rv) == listOf("a.txt") }
        activity.findViewById<View>(R.id.llFolder).performClick()
        // An empty name is refused with the name_not_null toast and makes no folder.
        confirmDialog("")
        assertEquals(activity.getString(R.string.name_not_null), ShadowToast.getTextOfLatestToast())
        // A fresh dialog is opened; confirmDialog always acts on the latest one shown.
        activity.findViewById<View>(R.id.llFolder).performClick()
        confirmDialog("Trips")
        // The folder exists on disk at once, before the list refreshes with it on top.
        assertTrue(File(LocalFileFragment.ROOT, "Trips").isDirectory)
        idleUntil { shown(rv) == listOf("Trips", "a.txt") }
    }

    @Test
    fun renamesTheSelectedFile() {
        phoneFile("a.txt")
        val (activity, rv) = open()
        idleUntil { shown(rv) == listOf("a.txt") }
        // The more button puts the list into selection with this row chosen, and the edit bar's
        // tv_rename acts on it.
        rv.row(0, R.id.ivMoreOperate).performClick()
        activity.findViewById<TextView>(R.id.tv_rename).performClick()
        // confirmDialog types b.txt into rename_input and presses rename_confirm.
        confirmDialog("b.txt")
        assertTrue(File(LocalFileFragment.ROOT, "b.txt").exists())
        assertFalse(File(LocalFileFragment.ROOT, "a.txt").exists())
        idleUntil { shown(rv) == listOf("b.txt") }
    }

    @Test
    fun deletesARowAndTheSelection() {
        // The File handles are kept so each delete can be checked on disk.
        val a = phoneFile("a.txt")
        phoneFile("b.txt")
        val c = phoneFile("c.txt")
        val (activity, rv) = open()
        idleUntil { shown(rv) == listOf("a.txt", "b.txt", "c.txt") }
        // the row's swiped-in delete button
        rv.row(0, R.id.delete_item).performClick()
        confirmDialog()
        // After a.txt goes, b.txt and c.txt move up to rows 0 and 1, so row 1 below is c.txt.
        idleUntil { !a.exists() && shown(rv) == listOf("b.txt", "c.txt") }
        // the edit bar's delete of the selection
        rv.row(1, R.id.ivMoreOperate).performClick()
        activity.findViewById<TextView>(R.id.tv_del).performClick()
        confirmDialog()
        idleUntil { !c.exists() && shown(rv) == listOf("b.txt") }
    }

    @Test
    fun copiesTheSelectionToAFolderPickedInTheTransferScreenAndMovesItIntoItsOwn() {
        // The sizes differ, 100 and 200 bytes, so each copy can be told apart by its length.
        phoneFile("a.txt", 100)
        phoneFile("b.txt", 200)
        File(LocalFileFragment.ROOT, "dest").mkdirs()
        val (activity, rv) = open()
        idleUntil { shown(rv) == listOf("dest", "a.txt", "b.txt") }
        // Row 1, a.txt, starts the selection; while selecting, tapping row 2, b.txt, adds it
        // instead of opening it.
        rv.row(1, R.id.ivMoreOperate).performClick()
        rv.row(2, R.id.rl_file_item).performClick()
        activity.findViewById<TextView>(R.id.tv_copy).performClick()

        // Copy asks for a target by starting TransActivity for a result.
        val started = shadowOf(activity).nextStartedActivityForResult
        // turned, the picker is made again with its one phone list
        val picker = Robolectric.buildActivity(TransActivity::class.java, started.intent).setup().recreate().get()
        assertEquals(1, picker.supportFragmentManager.fragments.size)
        val prv = picker.findViewById<RecyclerView>(R.id.recyclerView)
        // the files being copied cannot be their own target
        idleUntil { shown(prv) == listOf("dest") }
        // Entering dest makes it the folder the confirm button picks.
        prv.row(0, R.id.rl_file_item).performClick()
        idleUntil { picker.findViewById<TextView>(R.id.tvTitle).text == "dest" }
        picker.findViewById<TextView>(R.id.btn).performClick()
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)

        // The result carries no data, yet the copy lands in dest, so the chosen folder reaches the
        // browser by some other path than this intent.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        // Waiting on b.txt's length also covers the order of the copy, and a.txt is then checked
        // at once.
        idleUntil { File(LocalFileFragment.ROOT, "dest/b.txt").length() == 200L }
        assertEquals(100L, File(LocalFileFragment.ROOT, "dest/a.txt").length())
        // Copying leaves the sources where they were.
        assertTrue(File(LocalFileFragment.ROOT, "a.txt").exists())

        // moved into the folder they are in, both stay and both are counted
        rv.row(1, R.id.ivMoreOperate).performClick()
        rv.row(2, R.id.rl_file_item).performClick()
        activity.findViewById<TextView>(R.id.tv_move).performClick()
        val move = shadowOf(activity).nextStartedActivityForResult
        // This picker is confirmed without navigating, so the target is the root, where both
        // selected files already are.
        val here = Robolectric.buildActivity(TransActivity::class.java, move.intent).setup().get()
        // dest being listed shows the root has loaded before the confirm.
        idleUntil { "dest" in shown(here.findViewById(R.id.recyclerView)) }
        here.findViewById<TextView>(R.id.btn).performClick()
        shadowOf(activity).receiveResult(move.intent, Activity.RESULT_OK, null)
        // The move asks first in a tip dialog, whose moveConfirm starts it.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.moveConfirm).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.move_suc) }
        assertEquals("2/2", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.count).text)
        // b.txt keeps its place and its 200 bytes.
        assertEquals(200L, File(LocalFileFragment.ROOT, "b.txt").length())
    }

    @Test
    fun theTransferScreenGoesBackToWhereItLeftAFolder() {
        (10..39).forEach { File(LocalFileFragment.ROOT, "f$it").mkdirs() }
        val picker = Robolectric.buildActivity(TransActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), TransActivity::class.java).putExtra("type", "choose_path")).setup().get()
        val rv = picker.findViewById<RecyclerView>(R.id.recyclerView)
        idleUntil { "f10" in shown(rv) }
        // row() needs a bound view holder, so row 29 is scrolled into view before it is used.
        rv.scrollToPosition(29)
        rv.row(29, R.id.rl_file_item).performClick()
        idleUntil { picker.findViewById<TextView>(R.id.tvTitle).text == "f39" }
        picker.onBackPressed()
        // the root again, scrolled to the folder left
        idleUntil { "f39" in shown(rv) }
    }
}
