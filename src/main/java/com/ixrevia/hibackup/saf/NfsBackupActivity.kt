/*
 * Shows the chosen photo's name, then copies the photo on the IO dispatcher inside lifecycleScope
 * and, back on the main thread, sets the status text to done or failed. backup reads the folder
 * from SP, falling back to an NfsBackup folder in the app's external files directory. It creates
 * that folder, copies the document's bytes into a new file there, and deletes the source only
 * after the copy, when asked.
 */
package com.ixrevia.hibackup.saf

import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.lifecycleScope
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.logger.XLog
import com.ixrevia.hibackup.utils.FileUtil
import com.ixrevia.hibackup.utils.SP
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Backs up one photo of the USB drive (extra upload_file_path, its document URI) into the backup
 * folder, the setting BACKUP_PATH, and deletes the original when delete_origin is true. The
 * network share the backup folder stands for cannot be had here.
 */
class NfsBackupActivity : AppCompatActivity() {

    companion object {
        const val TAG = "NfsBackupActivity"
        const val BACKUP_PATH = "nfsBackupPath"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nfs_backup)
        // A missing extra leaves photo null: the name stays blank and backup fails at photo!!, so
        // the status shows failure.
        val photo = intent.getStringExtra("upload_file_path")?.let { DocumentFile.fromSingleUri(this, Uri.parse(it)) }
        findViewById<TextView>(R.id.tvNfsFile).text = photo?.name
        findViewById<TextView>(R.id.tvNfsDone).setOnClickListener { finish() }
        lifecycleScope.launch {
            val done = withContext(Dispatchers.IO) { backup(photo, intent.getBooleanExtra("delete_origin", false)) }
            findViewById<TextView>(R.id.tvNfsStatus).setText(if (done) R.string.nfs_backup_done else R.string.nfs_backup_fail)
        }
    }

    private fun backup(photo: DocumentFile?, deleteOrigin: Boolean): Boolean {
        return try {
            val dir = File(SP.get(BACKUP_PATH, File(getExternalFilesDir(null), "NfsBackup").path))
            dir.mkdirs()
            val target = FileUtil.createNewFile(dir.path, photo!!.name)
            contentResolver.openInputStream(photo.uri)!!.use { input -> target.outputStream().use { input.copyTo(it) } }
            // Without delete_origin this is true; with it, a failed delete gives false even though
            // the copy exists.
            !deleteOrigin || photo.delete()
        } catch (e: Exception) {
            // A missing extra, a null stream or an I/O error all end here as false.
            XLog.e(TAG, e.message)
            false
        }
    }
}
