/*
 * Robolectric tests of backing up phone data to a USB drive and of restoring contacts from it.
 * Each test starts with a contacts provider attached and the phone set up as on a device by
 * phoneReady, and each drive is a TemporaryFolder folder granted before MainActivity is built, so
 * the activity finds its tree on creation. Activities are built directly with Robolectric, and a
 * screen that another screen starts is built from the intent it recorded. Backups and merges
 * finish asynchronously, so tests wait with idleUntil for a toast, a dialog or a label before
 * reading files.
 */
package com.ixrevia.hibackup.backup

import android.content.ContentProviderOperation
import android.os.Environment
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.UI.MainActivity
import com.ixrevia.hibackup.contact.ContactActivity
import com.ixrevia.hibackup.data.Constant
import com.ixrevia.hibackup.host.ContactsStore
import com.ixrevia.hibackup.localfile.LocalFileFragment
import com.ixrevia.hibackup.localfile.LocalMusicAndDocListActivity
import com.ixrevia.hibackup.localfile.TransActivity
import com.ixrevia.hibackup.localfile.idleUntil
import com.ixrevia.hibackup.localfile.pastTheDoubleTapGuard
import com.ixrevia.hibackup.localfile.phoneFile
import com.ixrevia.hibackup.saf.SAFHelper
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class BackUpTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Attached before any activity exists, so the contact writes below and the app's contact
        // reads reach a provider.
        ContactsStore.attach()
        phoneReady()
    }

    @After
    fun tearDown() = SAFHelper.usbList.clear() // MainActivity listed the drive

    private fun addContact(name: String, number: String) {
        // One batch per contact: the raw contact, then a name row and a mobile number row, both
        // tied to result 0 (the new raw contact's id) through withValueBackReference.
        app.contentResolver.applyBatch(ContactsContract.AUTHORITY, arrayListOf(
            ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).build(),
            ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build(),
            ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, number)
                .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build()))
    }

    @Test
    fun backsUpCheckedPhotosAndContactsToTheDrive() {
        val photos = listOf(phoneFile("DCIM/Camera/a.jpg"), phoneFile("Pictures/b.png"))
        // 200,000 random bytes each, so every copy can be checked byte for byte.
        photos.forEach { it.writeBytes(Random.nextBytes(200_000)) }
        // A song exists but its box stays unchecked, so no audio folder should appear.
        phoneFile("Music/song.mp3")
        addContact("Ann Lee", "+1 555 0100")
        // The comma and the semicolon exercise escaping in the vCard output.
        addContact("Bo, Chen; Jr", "555 0101")
        addContact("Cy", "555 0102")
        // Granted before the activity is built, so MainActivity finds the drive's tree.
        val drive = grantedDrive(tmp.newFolder("drive"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        activity.findViewById<CheckBox>(R.id.iv_img_select).isChecked = true
        activity.findViewById<CheckBox>(R.id.iv_contract_select).isChecked = true
        pastTheDoubleTapGuard()
        activity.findViewById<View>(R.id.btn_backup).performClick()

        val backup = File(drive.folder, BackUpUtil.BACKUP_DIR)
        // The backup runs asynchronously; the success toast marks its end.
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.backup_suc) }
        // Sorted because listFiles returns names in no fixed order; a.jpg and b.png then pair with
        // photos in order.
        val images = File(backup, "image").listFiles()!!.sortedBy { it.name }
        assertEquals(listOf("a.jpg", "b.png"), images.map { it.name })
        images.zip(photos).forEach { (copy, photo) -> assertArrayEquals(photo.readBytes(), copy.readBytes()) }
        assertFalse(File(backup, "audio").exists())
        val vcf = File(backup, "contact").listFiles()!!.single()
        assertTrue(vcf.name.endsWith(".sevcf"))
        val text = vcf.readText()
        assertEquals(3, Regex("BEGIN:VCARD").findAll(text).count())
        // FN keeps the name with the comma and the semicolon escaped by backslashes, N is empty, a
        // mobile number is typed CELL, and lines end in CRLF.
        assertTrue(text.contains("FN:Bo\\, Chen\\; Jr\r\nN:;;;;\r\nTEL;TYPE=CELL:555 0101\r\n"))
        // A time is stored only for the types that were backed up; audio keeps 0.
        assertTrue(BackUpUtil.getLastBackUpTime(app, Constant.FileType.image).lastBackUpTime > 0)
        assertTrue(BackUpUtil.getLastBackUpTime(app, Constant.FileType.contact).lastBackUpTime > 0)
        assertEquals(0L, BackUpUtil.getLastBackUpTime(app, Constant.FileType.audio).lastBackUpTime)
    }

    @Test
    fun musicListBacksUpAllSongsAndShowsTheTime() {
        phoneFile("Music/a.mp3", 300_000)
        phoneFile("Music/b.mp3", 1000)
        val drive = grantedDrive(tmp.newFolder("drive"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The audio card starts the music list for a result, and that intent is reused to build
        // the list below.
        main.findViewById<View>(R.id.rl_audio).performClick()
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        // Builds a new list each run, backs up all songs, cancels through the dialog if asked,
        // then waits for the toast named by result.
        fun backUpAll(cancel: Boolean, result: Int) {
            val list = Robolectric.buildActivity(LocalMusicAndDocListActivity::class.java, intent).setup().get()
            pastTheDoubleTapGuard()
            list.findViewById<View>(R.id.btn_all_backup).performClick()
            if (cancel) ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_backup_cancel).performClick()
            idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(result) }
        }
        // The folder the songs are copied into on the drive.
        val songs = File(drive.folder, BackUpUtil.BACKUP_DIR + "/audio")
        // a cancelled backup copies nothing and is not the last one
        backUpAll(true, R.string.backup_cancelled)
        // ?: 0 because listFiles returns null while the folder does not exist.
        assertEquals(0, songs.listFiles()?.size ?: 0)
        assertEquals(0L, BackUpUtil.getLastBackUpTime(app, Constant.FileType.audio).lastBackUpTime)
        backUpAll(false, R.string.backup_suc)
        assertEquals(listOf("a.mp3", "b.mp3"), songs.list()!!.sorted())
        // A new list activity, built after the backup, so it reads the stored time as it is
        // created.
        val list = Robolectric.buildActivity(LocalMusicAndDocListActivity::class.java, intent).setup().get()
        val time = BackUpUtil.timeFormat(BackUpUtil.getLastBackUpTime(app, Constant.FileType.audio).lastBackUpTime)
        // The label uses last_backup_time filled with the stored time, formatted by timeFormat.
        assertEquals(app.getString(R.string.last_backup_time, time), list.findViewById<TextView>(R.id.tv_backup_time).text)
    }

    @Test
    fun backupButtonNeedsACheckedBox() {
        grantedDrive(tmp.newFolder("drive"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val button = activity.findViewById<View>(R.id.btn_backup)
        // With a drive present the button shows but stays disabled while no box is checked.
        assertEquals(View.VISIBLE, button.visibility)
        assertFalse(button.isEnabled)
        val box = activity.findViewById<CheckBox>(R.id.iv_doc_select)
        box.isChecked = true
        // Checking or unchecking a box changes the button at once, without idling the looper.
        assertTrue(button.isEnabled)
        box.isChecked = false
        assertFalse(button.isEnabled)
    }

    @Test
    fun mergesAContactsFileCopiedFromTheDrive() {
        addContact("Ann Lee", "+1 555 0100")
        addContact("Bo", "555 0101")
        val folder = tmp.newFolder("drive")
        // Three cards: a duplicate of the first phone contact; a version 2.1 card with only N and
        // a TEL line folded onto a line that begins with a space; and a second contact whose
        // number has no spaces.
        File(folder, "Contact_1.sevcf").writeText("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Lee\r\nTEL;TYPE=CELL:+1 555 0100\r\n" +
            "END:VCARD\r\nBEGIN:VCARD\r\nVERSION:2.1\r\nN:Lee;Cy\r\nTEL;HOME:555\r\n 0102\r\nEND:VCARD\r\n" +
            "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Bo\r\nTEL:5550101\r\nEND:VCARD\r\n")
        grantedDrive(folder)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val count = main.findViewById<TextView>(R.id.tv_con_size)
        // The count loads asynchronously; 2 is the two contacts already on the phone.
        idleUntil { count.text.startsWith("2") }

        // copied to the phone's storage root from the USB tab
        val usb = usbTab(main)
        // Opens the row's menu; menu_edit then puts the tab into the mode that shows the copy
        // button.
        usb.row("Contact_1.sevcf").findViewById<View>(R.id.ivMoreOperate).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.menu_edit).performClick()
        usb.requireView().findViewById<View>(R.id.tv_copy).performClick()
        // Robolectric does not launch the picker itself, so the test builds it from the recorded
        // intent.
        val request = shadowOf(main).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(TransActivity::class.java, request.intent).setup().get()
        picker.findViewById<View>(R.id.phone).performClick()
        idleUntil { picker.supportFragmentManager.fragments.any { it is LocalFileFragment && it.view != null } }
        picker.supportFragmentManager.fragments.filterIsInstance<LocalFileFragment>().single()
            .requireView().findViewById<View>(R.id.btn).performClick()
        // Hands the picker's result code back to MainActivity, as the system would on return.
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).resultCode, null)

        // After the copy a dialog asks about the contacts file; the positive button accepts.
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // 2 + 1: of the three cards, only Cy is new.
        idleUntil { count.text.startsWith("3") }
        // No second Ann or Bo appears, although Bo's number in the file has no spaces; the names
        // come back sorted, and Cy's name is built from N as "Cy Lee".
        assertEquals(listOf("Ann Lee", "Bo", "Cy Lee"), BackUpUtil.getContactInfoOnlyName(app))
        assertTrue(File(Environment.getExternalStorageDirectory(), "Contact_1.sevcf").exists())
    }

    @Test
    fun contactCardListsTheContactsByName() {
        addContact("Cy", "555 0102")
        addContact("Ann Lee", "555 0100")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.rl_contract).performClick()
        // The contacts screen is built from the intent that MainActivity started.
        val contacts = Robolectric.buildActivity(ContactActivity::class.java, shadowOf(main).nextStartedActivity)
            .setup().get()
        idleUntil { contacts.adapter.data.size == 2 }
        // Cy was added first, yet the list is sorted by name.
        assertEquals(listOf("Ann Lee", "Cy"), contacts.adapter.data)
        assertEquals("2 contacts", contacts.findViewById<TextView>(R.id.tv_contact_count).text.toString())
    }
}
