// Stand-in for a TF (microSD) card, which cannot be inserted here. TfCard.insert(context, folder)
// makes a host folder appear as the phone would show the card: a mounted removable volume in
// StorageManager whose path is the folder and whose id, public:179,<n>, names an MMC block device,
// as the card reader's volumes are named. TfCardStorageManager, a shadow of StorageManager to
// register with @Config(shadows = [TfCardStorageManager::class]), answers the hidden getVolumes():
// a VolumeInfo (android.os.storage, hidden, built by reflection) for each volume listed, its path
// the volume's folder and its disk a DiskInfo: an SD card's for an MMC volume, a USB disk's for
// another public one (a UsbDrive), none for the rest. The card's size and free space, as StatFs
// reads them, are the host disk's.
package com.ixrevia.hibackup.host

import android.content.Context
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowStorageManager
import org.robolectric.shadows.StorageVolumeBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.io.File

object TfCard {
    /** The block device major number of MMC devices, which TF cards are. */
    const val MMC = 179

    /** Inserts a card backed by [folder] (made if missing) and returns its volume. */
    @JvmStatic
    fun insert(context: Context, folder: File): StorageVolume {
        folder.mkdirs()
        val storage = context.applicationContext.getSystemService(StorageManager::class.java)
        val n = storage.storageVolumes.count { it.id.startsWith("public:$MMC,") } + 1
        val uuid = folder.name.hashCode().let { String.format("%04X-%04X", it ushr 16, it and 0xffff) }
        val volume = StorageVolumeBuilder("public:$MMC,$n", folder, "SD card", Process.myUserHandle(),
            Environment.MEDIA_MOUNTED).setIsRemovable(true).setIsPrimary(false).setIsEmulated(false)
            .setFsUuid(uuid).build()
        shadowOf(storage).addStorageVolume(volume)
        val blocks = { bytes: Long -> (bytes / ShadowStatFs.BLOCK_SIZE).toInt() }
        ShadowStatFs.registerStats(folder, blocks(folder.totalSpace), blocks(folder.freeSpace), blocks(folder.usableSpace))
        return volume
    }
}

@Implements(StorageManager::class)
class TfCardStorageManager : ShadowStorageManager() {
    /** The hidden StorageManager.getVolumes(): a VolumeInfo for each volume listed. */
    @Implementation
    protected fun getVolumes(): List<Any> {
        val volumeInfo = Class.forName("android.os.storage.VolumeInfo")
        val diskInfo = Class.forName("android.os.storage.DiskInfo")
        return volumeList.map { volume ->
            // a public volume "public:<major>,<minor>" lies on the disk "disk:<major>,0"
            val major = volume.id.takeIf { it.startsWith("public:") }?.substringAfter(':')?.substringBefore(',')
            val disk = major?.let {
                val flag = ReflectionHelpers.getStaticField<Int>(diskInfo, if (it == "${TfCard.MMC}") "FLAG_SD" else "FLAG_USB")
                ReflectionHelpers.callConstructor(diskInfo, from(String::class.java, "disk:$it,0"),
                    from(Int::class.javaPrimitiveType, flag))
            }
            val type = ReflectionHelpers.getStaticField<Int>(volumeInfo, if (disk != null) "TYPE_PUBLIC" else "TYPE_EMULATED")
            ReflectionHelpers.callConstructor(volumeInfo, from(String::class.java, volume.id),
                from(Int::class.javaPrimitiveType, type), from(diskInfo, disk), from(String::class.java, null))
                .also { ReflectionHelpers.setField(it, "path", volume.directory?.path) }
        }
    }
}
