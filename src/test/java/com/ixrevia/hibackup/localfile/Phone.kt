package com.ixrevia.hibackup.localfile

import android.os.Environment
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A file of the given size under the phone's storage root, its folders made. */
fun phoneFile(path: String, bytes: Int = 10): File =
    File(Environment.getExternalStorageDirectory(), path).apply {
        parentFile!!.mkdirs()
        writeBytes(ByteArray(bytes))
    }

/** Runs the main looper (and lets the worker threads go on) until cond holds. */
fun idleUntil(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!cond() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        Thread.sleep(5)
    }
    // one more frame, so that the list is laid out as it shows
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
    assertTrue("timed out", cond())
}

/** Waits past ToolUtils' double-tap guard, which is static, so a tap in an earlier test may have set it. */
fun pastTheDoubleTapGuard() = Thread.sleep(600)

/** The view with id in the row at position, once the list is drawn again. */
fun RecyclerView.row(position: Int, id: Int): View {
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
    return findViewHolderForAdapterPosition(position)!!.itemView.findViewById(id)
}

/** The names the list shows, top down (footers left out). */
fun shown(rv: RecyclerView): List<String> = (0 until rv.childCount).mapNotNull {
    rv.getChildAt(it).findViewById<android.widget.TextView?>(com.ixrevia.hibackup.R.id.file_name)?.text?.toString()
}

/** Confirms the dialog on top (CustomDialog or RenameDialog). */
fun confirmDialog(name: String? = null) {
    val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
    val rename = dialog.findViewById<android.widget.EditText?>(com.ixrevia.hibackup.R.id.rename_input)
    if (rename != null) {
        rename.setText(name)
        dialog.findViewById<View>(com.ixrevia.hibackup.R.id.rename_confirm).performClick()
    } else {
        dialog.findViewById<View>(com.ixrevia.hibackup.R.id.dialog_positive).performClick()
    }
}
