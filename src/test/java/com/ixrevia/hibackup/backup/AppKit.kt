package com.ixrevia.hibackup.backup

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.UI.MainActivity
import com.ixrevia.hibackup.host.UsbDrive
import com.ixrevia.hibackup.localfile.idleUntil
import com.ixrevia.hibackup.saf.UsbFileFragment
import com.ixrevia.hibackup.utils.SP
import com.ixrevia.hibackup.utils.SharedPreferencesUtil
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.Duration

/** As on a device: the phone's shared storage listed, its permissions granted, terms agreed, no OTG tip. */
fun phoneReady() {
    val app = RuntimeEnvironment.getApplication()
    // Environment.isExternalStorageManager asks about the first external dir
    ShadowEnvironment.addExternalDir("emulated")
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    SP.set("showedProtocol", true)
    SharedPreferencesUtil.setParam(app, "NEED_SHOW_OTG_DIALOG", false)
}

/** A drive on folder, plugged in and granted earlier, so MainActivity finds its tree. */
fun grantedDrive(folder: File): UsbDrive {
    val app = RuntimeEnvironment.getApplication()
    val drive = UsbDrive.attach(app, folder)
    app.contentResolver.takePersistableUriPermission(drive.treeUri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    SharedPreferencesUtil.setParam(app, drive.uuid, drive.treeUri.toString())
    return drive
}

/** Switches main to its USB tab. */
fun usbTab(main: MainActivity): UsbFileFragment {
    main.findViewById<View>(R.id.index_usb).performClick()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    return main.supportFragmentManager.fragments.filterIsInstance<UsbFileFragment>().single()
}

/** The row of the USB tab that shows name, once listed. */
fun UsbFileFragment.row(name: String): View {
    fun find() = requireView().findViewById<RecyclerView>(R.id.recyclerView).children
        .firstOrNull { it.findViewById<TextView>(R.id.file_name)?.text == name }
    idleUntil { find() != null }
    return find()!!
}
