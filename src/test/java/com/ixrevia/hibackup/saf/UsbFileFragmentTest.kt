/*
 * Before each test, fillDrive fills a temporary folder with docs/a.txt, a.txt and the 300,000-byte
 * b.bin, and sets the device state MainActivity expects. usbTab attaches that folder as drive
 * 1234-ABCD, starts MainActivity, opens the USB tab and grants the tree. Every action is a real
 * click on a row, on the more-menu popup or in a dialog. pick answers the TransActivity picker and
 * feeds its result back, and waitFor polls because listings and file work finish off the main
 * thread. Each started controller is recorded so close can destroy them in reverse; close then
 * resets the static SAFHelper and SAFOpBoard state.
 */
package com.ixrevia.hibackup.saf

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.UI.MainActivity
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.host.UsbDrive
import com.ixrevia.hibackup.image.UsbImageActivity
import com.ixrevia.hibackup.localfile.LocalFileActivity
import com.ixrevia.hibackup.localfile.LocalFileFragment
import com.ixrevia.hibackup.localfile.TransActivity
import com.ixrevia.hibackup.localfile.pastTheDoubleTapGuard
import com.ixrevia.hibackup.player.AudioPlayerActivity
import com.ixrevia.hibackup.player.VideoPlayerActivity
import com.ixrevia.hibackup.utils.FileUtil
import com.ixrevia.hibackup.utils.PermissionUtil
import com.ixrevia.hibackup.utils.SP
import com.ixrevia.hibackup.utils.SharedPreferencesUtil
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The USB tab as a user drives it: MainActivity with a drive attached on a folder the test fills,
 * the drive's tree granted through the app's own request 888, the targets picked in TransActivity.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp") // a screen tall enough to show every row
class UsbFileFragmentTest {
    /**
     * A fresh folder per test, removed afterwards, holds the drive's files.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Where copies to the phone land and where phone-side files are written.
     */
    private val phone get() = Environment.getExternalStorageDirectory()
    /**
     * Every controller started through start, so close can tear each one down.
     */
    private val controllers = mutableListOf<ActivityController<*>>()
    private lateinit var drive: File

    @Before
    fun fillDrive() {
        // as on a device: the phone's shared storage is listed and the app's uid names its package
        // (MainActivity asks Environment.isExternalStorageManager), the app's permissions and terms were
        // agreed to, the OTG tip is off
        shadowOf(app).grantPermissions(*PermissionUtil.appPermssion)
        ShadowEnvironment.addExternalDir("emulated")
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName)
        SP.set("showedProtocol", true)
        SharedPreferencesUtil.setParam(app, "NEED_SHOW_OTG_DIALOG", false)
        // Three top-level entries: docs, a.txt and b.bin.
        drive = tmp.newFolder("drive")
        File(drive, "docs").mkdir()
        File(drive, "docs/a.txt").writeText("older")
        File(drive, "a.txt").writeText("alpha")
        // 300,000 patterned bytes, so copies can be compared byte for byte; with "alpha" a copy of
        // both is 300,005 bytes.
        File(drive, "b.bin").writeBytes(ByteArray(300_000) { it.toByte() })
    }

    @After
    fun close() {
        // Reversed, so pickers and viewers are destroyed before the screens that started them.
        controllers.reversed().forEach { it.pause().stop().destroy() }
        // These objects outlive the activities, so the drive list, any operation and both targets
        // are cleared between tests.
        SAFHelper.usbList.clear()
        SAFOpBoard.cancel()
        SAFOpBoard.usbTargetPath = null
        SAFOpBoard.localTargetPath = null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Idles the main thread until [done] holds; listings are read on IO threads. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(5)
        }
    }

    private fun <T : Activity> start(controller: ActivityController<T>): T {
        controllers += controller
        return controller.setup().get()
    }

    /**
     * single() fails when no fragment, or more than one, of that type is attached.
     */
    private inline fun <reified T : Fragment> FragmentActivity.fragment() =
        supportFragmentManager.fragments.filterIsInstance<T>().single()

    private fun Fragment.view(id: Int): View = requireView().findViewById(id)

    /** The names the file list shows. */
    private fun Fragment.names(): List<String> {
        idle()
        return requireView().findViewById<RecyclerView>(R.id.recyclerView).children
            .mapNotNull { it.findViewById<TextView>(R.id.file_name)?.text?.toString() }.toList()
    }

    /**
     * Waits until the name is listed, then returns the first child row showing it.
     */
    private fun Fragment.row(name: String): View {
        waitFor { name in names() }
        return requireView().findViewById<RecyclerView>(R.id.recyclerView).children
            .first { it.findViewById<TextView>(R.id.file_name)?.text == name }
    }

    private fun Fragment.tap(name: String) = row(name).findViewById<View>(R.id.rl_file_item).performClick()

    /** The first selection, through the row's more-menu. */
    private fun UsbFileFragment.edit(name: String) {
        row(name).findViewById<View>(R.id.ivMoreOperate).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.menu_edit).performClick()
    }

    /** The next screen [activity] starts; files are opened from a coroutine. */
    private fun nextStarted(activity: Activity): Intent {
        var next: Intent? = null
        waitFor { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    private fun latestDialogClick(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()

    private fun toasted(text: Int) = ShadowToast.getTextOfLatestToast() == app.getString(text)

    private fun startMain() = start(Robolectric.buildActivity(MainActivity::class.java))

    /** The user grants the partition the app asks for, after its explanation. */
    private fun grant(main: MainActivity) {
        latestDialogClick(R.id.dialog_positive)
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(888, request.requestCode)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, UsbDrive.answer(request.intent))
        shadowOf(main).clearNextStartedActivities()
        idle()
    }

    /** The USB tab, once the first partition's tree is granted through the app's request. */
    private fun openUsbTab(main: MainActivity): UsbFileFragment {
        // 300 ms lets the tab switch and show its explanation dialog.
        main.findViewById<View>(R.id.index_usb).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        grant(main)
        return main.fragment()
    }

    private fun usbTab(capacity: Long? = null): Pair<MainActivity, UsbFileFragment> {
        // capacity, when given, limits the drive for the space tests.
        UsbDrive.attach(app, drive, "1234-ABCD", capacity)
        val main = startMain()
        val usb = openUsbTab(main)
        // Waits until the list shows as many names as the drive's root holds, 3 with fillDrive's
        // files.
        waitFor { usb.names().size == drive.list()!!.size }
        return main to usb
    }

    /** Answers [host]'s target picker, TransActivity, where [choose] picks the target and confirms. */
    private fun pick(host: Activity, choose: (TransActivity) -> Unit) {
        // Takes the pending request, runs TransActivity on it, and hands its result code, with no
        // data, back to the host.
        val request = shadowOf(host).nextStartedActivityForResult
        val trans = start(Robolectric.buildActivity(TransActivity::class.java, request.intent))
        choose(trans)
        assertTrue(trans.isFinishing)
        shadowOf(host).receiveResult(request.intent, shadowOf(trans).resultCode, null)
        idle()
    }

    /** In the picker: the drive, then [folder] on it, then its confirm button. */
    private fun pickDriveFolder(trans: TransActivity, folder: String) {
        // The picker's usb button shows its drive list instead of the phone's.
        trans.findViewById<View>(R.id.usb).performClick()
        idle()
        val usb = trans.fragment<UsbFileFragment>()
        usb.tap(folder)
        waitFor { (usb.view(R.id.tvTitle) as TextView).text == folder }
        // btn confirms the folder now open as the target.
        usb.view(R.id.btn).performClick()
    }

    private fun copySelection(main: MainActivity, usb: UsbFileFragment, folder: String) {
        usb.view(R.id.tv_copy).performClick()
        pick(main) { pickDriveFolder(it, folder) }
    }

    @Test
    fun opensPartitionsAndAFolderAndGoesBack() {
        UsbDrive.attach(app, drive, "1234-ABCD")
        val other = tmp.newFolder("other")
        File(other, "o.txt").writeText("o")
        UsbDrive.attach(app, other, "5678-EF01")
        val main = startMain()
        val usb = openUsbTab(main)
        val parts = usb.view(R.id.rvPartition) as RecyclerView
        // Both partitions are listed by display name, in attach order.
        waitFor { parts.children.map { it.findViewById<TextView>(R.id.tvPartName).text }.toList() == listOf("USB drive 1234-ABCD", "USB drive 5678-EF01") }

        parts.getChildAt(0).performClick()
        // The root lists the folder ahead of the files.
        waitFor { usb.names() == listOf("docs", "a.txt", "b.bin") }
        usb.tap("docs")
        waitFor { usb.names() == listOf("a.txt") }
        assertEquals("docs", (usb.view(R.id.tvTitle) as TextView).text)
        main.onBackPressed()
        waitFor { usb.names().size == 3 }
        // Back at the partition's root shows the partition list again.
        main.onBackPressed()
        assertEquals(View.VISIBLE, parts.visibility)

        // the second partition is asked for when it is first tapped, and opens on the next tap
        parts.getChildAt(1).performClick()
        // The first tap on an ungranted partition asks for its tree; grant answers it.
        grant(main)
        parts.getChildAt(1).performClick()
        waitFor { usb.names() == listOf("o.txt") }
    }

    @Test
    fun copiesTwoFilesToThePhoneAndOneToTheDrive() {
        val (main, usb) = usbTab()
        usb.edit("a.txt")
        usb.tap("b.bin")
        usb.view(R.id.tv_copy).performClick()
        pick(main) {
            it.findViewById<View>(R.id.phone).performClick()
            idle()
            val confirm = it.fragment<LocalFileFragment>().view(R.id.btn) as TextView
            // The confirm button shows the number of selected files.
            assertEquals(app.getString(R.string.copy_to) + "(2)", confirm.text)
            confirm.performClick()
        }
        waitFor { toasted(R.string.copy_suc) }
        // the progress showed the bytes done of a total known before the first write
        val total = FileUtil.formatFromSizeByByte(300_005)
        assertEquals("$total/$total", ShadowDialog.getShownDialogs().firstNotNullOf { it.findViewById<TextView>(R.id.size) }.text)
        assertEquals("alpha", File(phone, "a.txt").readText())
        assertArrayEquals(File(drive, "b.bin").readBytes(), File(phone, "b.bin").readBytes())

        // a phone file goes into the drive's folder from the phone browser, the drive being the target
        File(phone, "note.txt").writeText("from the phone")
        val local = start(Robolectric.buildActivity(LocalFileActivity::class.java))
        val browser = local.fragment<LocalFileFragment>()
        browser.row("note.txt").findViewById<View>(R.id.ivMoreOperate).performClick()
        browser.view(R.id.tv_copy).performClick()
        pick(local) { pickDriveFolder(it, "docs") }
        waitFor { toasted(R.string.copy_suc) }
        assertEquals("from the phone", File(drive, "docs/note.txt").readText())
    }

    @Test
    fun aSameNameCopyKeepsBoth() {
        val (main, usb) = usbTab()
        usb.edit("a.txt")
        copySelection(main, usb, "docs")
        // action2 on the same-name dialog keeps both, so the copy is saved as "a (1).txt".
        latestDialogClick(R.id.action2)
        waitFor { toasted(R.string.copy_suc) }
        assertEquals("older", File(drive, "docs/a.txt").readText())
        assertEquals("alpha", File(drive, "docs/a (1).txt").readText())
    }

    @Test
    fun movesIntoAFolder() {
        val (main, usb) = usbTab()
        // moved into the folder they are in, both stay and both are counted
        usb.edit("a.txt")
        usb.tap("b.bin")
        usb.view(R.id.tv_move).performClick()
        pick(main) {
            it.findViewById<View>(R.id.usb).performClick()
            idle()
            // Confirmed at the drive's root, the folder the files are already in.
            it.fragment<UsbFileFragment>().view(R.id.btn).performClick()
        }
        latestDialogClick(R.id.moveConfirm)
        waitFor { toasted(R.string.move_suc) }
        assertEquals("2/2", ShadowDialog.getShownDialogs().firstNotNullOf { it.findViewById<TextView>(R.id.count) }.text)
        // The root still holds the same three entries.
        assertEquals(listOf("a.txt", "b.bin", "docs"), drive.list()!!.sorted())
        // Cleared so the next wait sees a new move_suc, not the one just shown.
        ShadowToast.reset()
        usb.edit("b.bin")
        usb.view(R.id.tv_move).performClick()
        pick(main) { pickDriveFolder(it, "docs") }
        latestDialogClick(R.id.moveConfirm)
        waitFor { toasted(R.string.move_suc) }
        assertFalse(File(drive, "b.bin").exists())
        assertEquals(300_000L, File(drive, "docs/b.bin").length())
        // The list drops b.bin, leaving the folder and a.txt.
        waitFor { usb.names() == listOf("docs", "a.txt") }
    }

    @Test
    fun deletesTheSwipedRowThenAllSelected() {
        val (_, usb) = usbTab()
        // The row's swiped-in delete button, confirmed in the dialog below.
        usb.row("a.txt").findViewById<View>(R.id.delete_item).performClick()
        latestDialogClick(R.id.dialog_positive)
        waitFor { toasted(R.string.delete_suc) }
        assertFalse(File(drive, "a.txt").exists())
        waitFor { usb.names() == listOf("docs", "b.bin") }

        usb.edit("b.bin")
        // After a.txt's delete, select all takes both remaining entries, docs and b.bin.
        usb.view(R.id.selectall).performClick()
        assertEquals(app.getString(R.string.selected) + "(2)", (usb.view(R.id.selectcount) as TextView).text)
        usb.view(R.id.tv_del).performClick()
        latestDialogClick(R.id.dialog_positive)
        waitFor { drive.list()!!.isEmpty() && usb.names().isEmpty() }
    }

    @Test
    fun renamesAFolderButNotToNothing() {
        val (_, usb) = usbTab()
        usb.edit("docs")
        usb.view(R.id.tv_rename).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // An empty name is refused with a toast and the dialog stays open.
        dialog.findViewById<EditText>(R.id.rename_input).setText("")
        dialog.findViewById<View>(R.id.rename_confirm).performClick()
        assertTrue(toasted(R.string.name_not_null))
        assertTrue(dialog.isShowing)
        dialog.findViewById<EditText>(R.id.rename_input).setText("papers")
        dialog.findViewById<View>(R.id.rename_confirm).performClick()
        assertTrue(toasted(R.string.rename_success))
        // The folder's contents move with it under the new name.
        assertTrue(File(drive, "papers/a.txt").exists())
        assertFalse(File(drive, "docs").exists())
        waitFor { "papers" in usb.names() }
    }

    @Test
    fun createsAFolderFromTheAddMenuAndOpensIt() {
        val (main, usb) = usbTab()
        // The add menu's upload_folder asks for a name and makes the folder on the drive.
        main.findViewById<View>(R.id.upload_add).performClick()
        main.findViewById<View>(R.id.upload_folder).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.rename_input).setText("new")
        dialog.findViewById<View>(R.id.rename_confirm).performClick()
        assertTrue(File(drive, "new").isDirectory)
        // The new folder then opens, empty.
        waitFor { (usb.view(R.id.tvTitle) as TextView).text == "new" && usb.names().isEmpty() }
    }

    @Test
    fun opensEachKindOfFileAndDeletesAnImageFromTheViewer() {
        // A real 4×4 PNG, so the viewer has an image to read; the other files are plain text with
        // media extensions.
        File(drive, "p.png").outputStream().use {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        File(drive, "v.mp4").writeText("video")
        File(drive, "m.mp3").writeText("music")
        File(drive, "x.pdf").writeText("pdf")
        val (main, usb) = usbTab()
        usb.tap("v.mp4")
        val video = nextStarted(main)
        assertEquals(VideoPlayerActivity::class.java.name, video.component!!.className)
        assertEquals(From.Usb, video.getSerializableExtra("from"))
        // Only the videos are handed over, here just v.mp4.
        assertEquals(listOf("v.mp4"), HSApplication.fileItems.map { it.fileName })
        usb.tap("m.mp3")
        assertEquals(AudioPlayerActivity::class.java.name, nextStarted(main).component!!.className)
        usb.tap("x.pdf")
        // The started intent wraps the view intent under EXTRA_INTENT, typed by the pdf extension.
        val other = nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, other.action)
        assertEquals("application/pdf", other.type)

        usb.tap("p.png")
        // Images open in UsbImageActivity, built here from the started intent.
        val viewer = start(Robolectric.buildActivity(UsbImageActivity::class.java, nextStarted(main)))
        assertEquals("p.png", viewer.findViewById<TextView>(R.id.tvTitle).text)
        // the page read the image's details and closed it again
        waitFor { File("/proc/self/fd").listFiles().orEmpty().none { it.canonicalPath == File(drive, "p.png").canonicalPath } }
        // Without the wait the delete tap could be swallowed by ToolUtils' static guard.
        pastTheDoubleTapGuard()
        viewer.findViewById<View>(R.id.tvDelete).performClick()
        latestDialogClick(R.id.dialog_positive)
        waitFor { toasted(R.string.delete_suc) }
        assertFalse(File(drive, "p.png").exists())
        assertTrue(viewer.isFinishing)
        waitFor { "p.png" !in usb.names() }
    }

    @Test
    fun backsAPhotoUpFromItsMoreMenu() {
        File(drive, "p.jpg").writeText("photo")
        val (main, usb) = usbTab()
        usb.row("p.jpg").findViewById<View>(R.id.ivMoreOperate).performClick()
        // menu_pic_upload starts NfsBackupActivity for the photo.
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.menu_pic_upload).performClick()
        val backup = start(Robolectric.buildActivity(NfsBackupActivity::class.java, nextStarted(main)))
        waitFor { backup.findViewById<TextView>(R.id.tvNfsStatus).text == app.getString(R.string.nfs_backup_done) }
        // The backup is a copy in the app's external files folder under NfsBackup; the drive keeps
        // its file.
        assertEquals("photo", File(backup.getExternalFilesDir(null), "NfsBackup/p.jpg").readText())
        assertTrue(File(drive, "p.jpg").exists())
    }

    @Test
    fun addsPhoneFilesToTheFolderOnScreen() {
        File(phone, "note.txt").writeText("added")
        val (main, usb) = usbTab()
        usb.tap("docs")
        // The folder on screen, docs, becomes where added files go.
        waitFor { usb.names() == listOf("a.txt") }
        main.findViewById<View>(R.id.upload_add).performClick()
        main.findViewById<View>(R.id.upload_file).performClick()
        // The add menu's upload_file opens LocalFileActivity as a file picker.
        val picker = start(Robolectric.buildActivity(LocalFileActivity::class.java, nextStarted(main)))
        val browser = picker.fragment<LocalFileFragment>()
        browser.row("note.txt").findViewById<View>(R.id.ivMoreOperate).performClick()
        // btn_upload adds the selection to the drive folder that was on screen.
        browser.view(R.id.btn_upload).performClick()
        waitFor { toasted(R.string.add_suc) }
        assertEquals("added", File(drive, "docs/note.txt").readText())
    }

    @Test
    fun aCopyLargerThanTheFreeSpaceEndsInTheSpaceError() {
        // Here the drive's files take 5 + 5 + 300,000 = 300,010 bytes.
        val used = drive.walkTopDown().filter { it.isFile }.sumOf { it.length() }
        val (main, usb) = usbTab(capacity = used + 1_000_000)
        usb.edit("b.bin")
        copySelection(main, usb, "docs")
        val error = ShadowDialog.getLatestDialog()
        // The error counts one failed file and gives the space reason.
        assertEquals(main.getString(R.string.files_copy_fail, 1), error.findViewById<TextView>(R.id.errorTitle).text)
        assertEquals(main.getString(R.string.usb_space_not_enough), error.findViewById<TextView>(R.id.msg).text)
        // Nothing is left at the target.
        assertFalse(File(drive, "docs/b.bin").exists())
    }

    @Test
    fun attachingShowsTheDriveOnHomeAndDetachingReturnsThere() {
        val main = startMain()
        // Attached after MainActivity started, with an 8 MiB capacity.
        UsbDrive.attach(app, drive, "1234-ABCD", 8L shl 20)
        idle()
        val used = drive.walkTopDown().filter { it.isFile }.sumOf { it.length() }
        assertEquals("USB drive 1234-ABCD", main.findViewById<TextView>(R.id.usb_name).text)
        // The home card shows used space over capacity.
        assertEquals(FileUtil.formatFromSizeByByte(used) + "/8.0MB", main.findViewById<TextView>(R.id.tv_usb_space).text)

        openUsbTab(main)
        // Detaching while on the USB tab returns to home, removes the USB fragment and asks for a
        // drive again.
        UsbDrive.detach()
        idle()
        assertTrue(main.findViewById<View>(R.id.index_main).isSelected)
        assertTrue(main.supportFragmentManager.fragments.none { it is UsbFileFragment })
        assertEquals(main.getString(R.string.insert_usb), main.findViewById<TextView>(R.id.tv_usb_space).text)
    }
}
