/*
 * Tests how SAFHelper sees removable storage. queryWithStorageManager lists attached USB
 * partitions by name with their sizes, and requestPermission, then UsbDrive.answer, then
 * savePermission grants one partition's tree. The phone volume, a TF card whose path equals
 * StorageHelper.TFCARD and a volume still being checked are not partitions, while getUsblist
 * counts differently. UsbDrive from the host package attaches temporary folders as drives and
 * detaches them.
 */
package com.ixrevia.hibackup.saf

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import com.ixrevia.hibackup.host.UsbDrive
import com.ixrevia.hibackup.utils.StorageHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class SAFHelperTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // TFCARD is a static string one test sets; it is reset so no later test treats that path
        // as a card.
        StorageHelper.TFCARD = ""
    }

    @Test
    fun drivePartitionIsListedGrantedAndDropped() {
        UsbDrive.attach(app, tmp.newFolder("first"), "1111-AAAA")
        val folder = tmp.newFolder("second")
        // The second drive's handle is kept for its tree URI.
        val drive = UsbDrive.attach(app, folder, "2222-BBBB")

        val parts = SAFHelper.queryWithStorageManager(app)
        // Partitions are named by their uuid, in the order the drives were attached.
        assertEquals(listOf("1111-AAAA", "2222-BBBB"), parts.map { it.name })
        val part = parts[1]
        assertEquals("USB drive 2222-BBBB", part.disPlayName)
        assertEquals(folder.totalSpace, part.totalSpace)
        // free space is the host disk's, which other processes may change meanwhile
        assertTrue(abs(folder.usableSpace - part.freeSpace) < 64L shl 20)
        // Used space is total minus free.
        assertEquals(part.totalSpace - part.freeSpace, part.usedSpace)
        // No root URI before the tree is granted.
        assertNull(part.rootUri)
        assertFalse(SAFHelper.queryHasPermission(app, drive.treeUri))

        // the user is asked for that partition's tree and grants it
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The request code, 888 here, comes back on the started request unchanged.
        SAFHelper.requestPermission(activity, part.name, 888)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(888, request.requestCode)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        // UsbDrive.answer builds the result the system picker would return, holding this drive's
        // tree.
        val result = UsbDrive.answer(request.intent)
        assertEquals(drive.treeUri, result.data)
        SAFHelper.savePermission(activity, result)
        assertTrue(SAFHelper.queryHasPermission(app, drive.treeUri))
        // Only the granted partition has permission; the first drive still has none.
        assertFalse(SAFHelper.queryHasPermission(app, UsbDrive.attached()[0].treeUri))

        UsbDrive.detach()
        // After detach no partition is listed and the count falls to 0.
        assertTrue(SAFHelper.queryWithStorageManager(app).isEmpty())
        assertEquals(0, SAFHelper.getUsblist())
    }

    @Test
    fun phoneTfCardAndUnsettledVolumesAreNoPartitions() {
        val storage = shadowOf(app.getSystemService(StorageManager::class.java))
        // Adds a StorageVolume with the given fsUuid, path, state and removability to the shadow
        // StorageManager.
        fun volume(uuid: String?, path: File, state: String, removable: Boolean) = storage.addStorageVolume(
            StorageVolumeBuilder("v$uuid", path, "v", Process.myUserHandle(), state)
                .setIsRemovable(removable).setFsUuid(uuid).build()
        )
        // The phone's own volume: no uuid and not removable.
        volume(null, tmp.newFolder("phone"), Environment.MEDIA_MOUNTED, false)
        val tf = tmp.newFolder("tf")
        volume("3333-CCCC", tf, Environment.MEDIA_MOUNTED, true)
        StorageHelper.TFCARD = tf.path
        // A removable volume still in MEDIA_CHECKING.
        volume("4444-DDDD", File("/storage/4444-DDDD"), Environment.MEDIA_CHECKING, true)
        UsbDrive.attach(app, tmp.newFolder("usb"), "5555-EEEE")

        assertEquals(listOf("5555-EEEE"), SAFHelper.queryWithStorageManager(app).map { it.name })
        // a drive still being checked is counted, so MainActivity reads the list again
        assertEquals(2, SAFHelper.getUsblist())
    }
}
