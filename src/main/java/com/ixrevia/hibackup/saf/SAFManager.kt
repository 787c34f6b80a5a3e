/*
 * Copies, moves, lists, sizes, renames and deletes files, both on USB storage reached through the
 * Storage Access Framework as DocumentFile and on local storage reached as java.io.File, and also
 * has a separate single-file backup path. Each public copy or move entry point walks directories
 * recursively, recreates each folder at the destination and hands each regular file to a per-file
 * helper; when a child fails, the failure is recorded and the walk goes on. The per-file helpers
 * write into a hidden temp name in fixed chunks and rename it to the final name only after the
 * whole stream is written. Progress bytes, failure counts, cancellation and error callbacks are
 * shared through SAFOpBoard, and progress runnables are posted to the main handler. handleError
 * rethrows coroutine cancellation, so cancellation escapes every catch in the recursion.
 */
package com.ixrevia.hibackup.saf

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.lifecycleScope
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.UI.MainActivity
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.backup.BackUpUtil
import com.ixrevia.hibackup.data.USBFileItem
import com.ixrevia.hibackup.logger.XLog
import com.ixrevia.hibackup.utils.DocumentsUtils
import com.ixrevia.hibackup.utils.FileUtil
import com.socks.library.KLog
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CancellationException
import kotlin.comparisons.compareBy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object SAFManager {
    /**
     * Stop flag read only by backupFile, once after each chunk is read and again after the loop.
     * Nothing in this object sets it back to false, so whoever sets it must clear it before the
     * next backup; otherwise that backup returns null right after its first read.
     */
    @JvmStatic
    var cancel: Boolean = false

    /**
     * Receives progress from backupFile. Each call carries the byte count of one chunk just
     * written, at most buffer_size, not a running total, so the receiver has to sum the values
     * itself.
     */
    interface SizeCallBack {
        fun onCopySize(size: Int)
    }

    /**
     * Listener for backupFile; when it is null the backup runs without reporting any progress.
     */
    @JvmStatic
    var callBack: SizeCallBack? = null

    const val TAG = "SAFOpBoard"
    /**
     * Suffix of every temporary name built by makeTempName. getUsbFileList deletes any listed
     * entry whose name contains it, which clears leftovers of copies that stopped before their
     * final rename.
     */
    const val TEMP = ".hiBackTemp"
    /**
     * Suffix checked case-insensitively against the copied local file name in copyUsbToLocal and
     * moveUsbToLocal; a match opens the contact-merge prompt.
     */
    const val VCF = ".sevcf"
    /**
     * Chunk size for every copy loop, 131072 bytes, so a 1 MiB file takes 8 reads and posts 8
     * progress updates.
     */
    private const val buffer_size = 1024 * 128

    /**
     * Lists one USB directory as USBFileItem entries for display. A non-directory argument, or any
     * error other than cancellation, gives an empty list. Each child is wrapped and passed to
     * BackUpUtil.getUsbFile, and the returned item is the one kept, so the filters below act on
     * the names and paths that call supplies.
     */
    @JvmStatic
    fun getUsbFileList(usbFile: DocumentFile, type: String = UsbFileFragment.TYPE_DEFAULT): List<USBFileItem> {
        try {
            if (usbFile.isDirectory) {
                val list = ArrayList<USBFileItem>()
                usbFile.listFiles().toList().forEach {
                    val usbFileItem = USBFileItem()
                    usbFileItem.usbFile = it
                    val item = BackUpUtil.getUsbFile(it.uri, usbFileItem)
                    list.add(item)
                    KLog.i(TAG, item)
                }
                // Entries whose name contains TEMP are deleted from the device during listing.
                // Names made by makeTempName begin with a dot, so the filter below drops those
                // entries from the result whether or not the delete succeeded.
                list.forEach {
                    if (it.name?.contains(TEMP) == true) {
                        it.usbFile.delete()
                    }
                }
                // Entries with a null or empty name, and hidden entries whose name starts with a
                // dot, are dropped.
                var fixList = list.filter { !it.name.isNullOrEmpty() && !it.name!!.startsWith(".") }
                // When a destination is being chosen during an operation whose source is USB,
                // entries whose path equals the path of any item in SAFOpBoard.opUsbFiles are
                // removed from the choices.
                if (type == UsbFileFragment.TYPE_CHOOSE_PATH && SAFOpBoard.from == From.Usb) {
                    fixList = fixList.filterNot { it.path in SAFOpBoard.opUsbFiles.map { it.path } }
                }
                // Directories sort first because false sorts before true for !isDirectory; after
                // that, lower-cased paths are compared. For a folder "zip" and files "B.txt" and
                // "a.txt", the order is zip, a.txt, B.txt.
                return fixList.sortedWith(compareBy(
                        // 首先按文件类型排序，文件夹在前
                        { !it.isDirectory },
                        // 同类型中按名称排序
                        { it.path.lowercase() }
                ))
            }
            return ArrayList()
        } catch (e: Exception) {
            // handleError rethrows cancellation, so only other failures reach the empty list.
            handleError(e)
            return ArrayList()
        }
    }

    /**
     * Creates a subfolder through the provider; null means the provider refused or the call threw.
     */
    fun createNewFolder(dir: DocumentFile, name: String): DocumentFile? {
        return try {
            dir.createDirectory(name)
        } catch (e: Exception) {
            handleError(e)
            null
        }
    }

    /**
     * Renames a SAF entry in place. It returns false without renaming when the parent already
     * holds an entry with that name. When parentFile is null, the clash check is skipped and the
     * rename is tried directly.
     */
    fun rename(file: DocumentFile, name: String): Boolean {
        return try {
            if (file.parentFile?.findFile(name) != null) {
                return false
            }
            return file.renameTo(name)
        } catch (e: Exception) {
            handleError(e)
            false
        }
    }

    /**
     * Renames a local file within its own parent folder through DocumentsUtils.renameTo. It
     * returns the File for the new path, or null when the rename fails or throws. Unlike the
     * DocumentFile overload, it does not check for an existing entry with the new name first.
     */
    fun rename(file: File, name: String): File? {
        return try {
            val f = File(file.parent, name)
            if (DocumentsUtils.renameTo(HSApplication.mContext, file, f)) {
                f
            } else null
        } catch (e: Exception) {
            handleError(e)
            null
        }
    }

    /**
     * Sums sizes recursively: a directory adds its own reported length plus every descendant's,
     * and a file returns its length. A child that throws adds 0 through its own catch while its
     * siblings are still counted; a throw at this level, such as from listFiles, returns 0 for the
     * whole subtree.
     */
    @JvmStatic
    fun getUsbFileSize(usbFile: DocumentFile): Long {
        return try {
            if (usbFile.isDirectory) {
                var size = usbFile.length()
                usbFile.listFiles().forEach {
                    size += getUsbFileSize(it)
                }
                size
            } else usbFile.length()
        } catch (e: Exception) {
            handleError(e)
            0
        }
    }

    /**
     * usb to usb
     */
    @JvmStatic
    fun copyUsbToUsb(fromFile: DocumentFile, toDir: DocumentFile): Boolean {
        // Walks a USB tree into a USB folder. Each directory is recreated under toDir with the
        // same name and its children are copied one by one; a failing child sets the result to
        // false, but the remaining children are still tried. Only file-level failures add to
        // SAFOpBoard.failNum, so a directory that cannot be created returns false without being
        // counted. For a folder of three files where one fails, two are copied, failNum rises by 1
        // and false is returned.
        try {
            if (fromFile.isDirectory) {
                XLog.i(TAG, "fromFile.name : ${fromFile.name}")
                // A null source name ends this branch with false before anything is created.
                val dir = toDir.createDirectory(fromFile.name ?: return false)
                if (dir == null) {
                    XLog.i(TAG, "make dir false")
                    return false
                }
                var flag = true
                fromFile.listFiles().forEach {
                    if (!copyUsbToUsb(it, dir)) {
                        flag = false
                    }
                    XLog.i(TAG, "copyUsbToUsb文件 ${it.name}, $flag")
                }
                return flag
            } else {
                // A null from the per-file helper means failure; the helper has already logged the
                // error and, for errors other than cancellation, posted onceFile.
                val result = copyUsbFileToUsb(fromFile, toDir) != null
                if (!result) {
                    SAFOpBoard.failNum++
                }
                return result
            }
        } catch (e: Exception) {
            handleError(e)
            return false
        }
    }

    /**
     * Copies one USB file into a USB folder. The data goes to a hidden temp entry created with the
     * source MIME type, or an empty type string when the resolver reports none, and is renamed to
     * the source name only after the last chunk. If the copy stops earlier, the temp entry stays
     * in toDir; its dot prefix hides it, and getUsbFileList deletes it the next time that folder
     * is listed.
     */
    @JvmStatic
    private fun copyUsbFileToUsb(fromFile: DocumentFile, toDir: DocumentFile): DocumentFile? {
        try {
            val name = fromFile.name ?: return null
            val tempName = makeTempName(name)
            val resolver = HSApplication.mContext.contentResolver
            val tempFile = toDir.createFile(resolver.getType(fromFile.uri) ?: "", tempName)
                ?: return null

            XLog.i(TAG, "copyUsbFileToUsb from ${fromFile.uri.path} to ${toDir.uri.path}")
            val input = resolver.openInputStream(fromFile.uri) ?: return null
            // When the output stream cannot be opened, the already-open input is closed before
            // returning null.
            val output = resolver.openOutputStream(tempFile.uri) ?: run { input.close(); return null }
            val data = ByteArray(buffer_size)
            var len = 0
            try {
                while (input.read(data).also { len = it } != -1) {
                    // ensureActive throws CancellationException once SAFOpBoard.scope is
                    // cancelled. The finally block still closes both streams, and handleError
                    // rethrows the exception, so it passes up through copyUsbToUsb instead of
                    // being counted as a failed file.
                    SAFOpBoard.scope.ensureActive()
                    output.write(data, 0, len)
                    // curSize is the running byte total across all files of the current operation,
                    // not just this file; each chunk adds its length and posts one progress
                    // runnable.
                    SAFOpBoard.curSize += len
                    HSApplication.mainHandler.post(copyUsbFileToUsbProgress)
                }
            } finally {
                input.close()
                output.close()
            }
            // A failed rename returns null and leaves the fully written temp entry under its
            // hidden name.
            if (!tempFile.renameTo(name)) return null
            HSApplication.mainHandler.post(copyUsbFileToUsbFinished)
            return tempFile
        } catch (e: Exception) {
            handleError(e)
            // Reached only for errors other than cancellation, because handleError rethrows
            // cancellation before this post.
            HSApplication.mainHandler.post { SAFOpBoard.onceFile?.invoke(e) }
            return null
        }
    }

    /**
     * Same walk as copyUsbToUsb, but each file goes through moveUsbFileToUsb. Source directories
     * are not deleted here, only the files inside them, so a moved tree leaves its folder
     * structure at the source.
     */
    @JvmStatic
    fun moveUsbToUsb(fromFile: DocumentFile, toDir: DocumentFile): Boolean {
        try {
            if (fromFile.isDirectory) {
                val dir = toDir.createDirectory(fromFile.name ?: return false) ?: return false
                var flag = true
                fromFile.listFiles().forEach {
                    if (!moveUsbToUsb(it, dir)) {
                        flag = false
                    }
                    XLog.i(TAG, "moveUsbToUsb文件 ${it.name}")
                }
                return flag
            } else {
                val result = moveUsbFileToUsb(fromFile, toDir) != null
                if (!result) {
                    SAFOpBoard.failNum++
                }
                return result
            }
        } catch (e: Exception) {
            handleError(e)
            return false
        }
    }

    /**
     * Copies one USB file to a USB folder through a hidden temp entry in the same way as
     * copyUsbFileToUsb, then removes the source.
     */
    @JvmStatic
    fun moveUsbFileToUsb(fromFile: DocumentFile, toDir: DocumentFile): DocumentFile? {
        try {
            val name = fromFile.name ?: return null
            val tempName = makeTempName(name)
            val resolver = HSApplication.mContext.contentResolver
            val tempFile =
                toDir.createFile(resolver.getType(fromFile.uri) ?: "", tempName) ?: return null

            XLog.i(TAG, "moveUsbFileToUsb from ${fromFile.uri.path} to ${toDir.uri.path}")
            val input = resolver.openInputStream(fromFile.uri) ?: return null
            val output = resolver.openOutputStream(tempFile.uri) ?: run { input.close(); return null }
            val data = ByteArray(buffer_size)
            var len = 0
            try {
                while (input.read(data).also { len = it } != -1) {
                    // Cancellation is checked against SAFOpBoard.scope before each write; when it
                    // throws, the source has not been touched.
                    SAFOpBoard.scope.ensureActive()
                    output.write(data, 0, len)
                    SAFOpBoard.curSize += len
                    HSApplication.mainHandler.post(moveUsbFileToUsbProgress)
                }
            } finally {
                input.close()
                output.close()
            }
            if (!tempFile.renameTo(name)) return null
            // The source is deleted only after the copy is complete and renamed. Any earlier
            // failure or cancel, a failed rename included, leaves it in place.
            fromFile.delete()
            HSApplication.mainHandler.post(moveUsbFileToUsbFinished)
            return tempFile
        } catch (e: Exception) {
            handleError(e)
            HSApplication.mainHandler.post { SAFOpBoard.onceFile?.invoke(e) }
            return null
        }
    }

    /**
     * usb to local
     */
    suspend fun copyUsbToLocal(fromFile: DocumentFile, toDir: File, activity: Activity): Boolean {
        // Copies a USB file or tree into a local folder. When activity is a MainActivity, it then
        // offers contact merging for each copied file whose name ends in VCF. Merging is optional:
        // any WarningVCF result other than VCFAction.Merge returns true, and a merge that fails or
        // throws still returns true because the copy itself succeeded.
        try {
            if (!fromFile.isDirectory) {
                val localFile = copyUsbFileToLocal(fromFile, toDir)
                if (localFile == null) {
                    SAFOpBoard.failNum++
                    return false
                }
                // 针对vcf联系人处理
                if (localFile.name.endsWith(VCF, true) && activity is MainActivity) {
                    // The WarningVCF prompt is shown on the main thread and its result decides
                    // whether merging goes ahead. Its settings click goes to
                    // MergeAccountHelper.onCreateAccount with this file name and From.Usb.
                    val action = withContext(Dispatchers.Main) {
                        WarningVCF(localFile.name).apply {
                            onSettingsClick = {
                                MergeAccountHelper.onCreateAccount(
                                    activity,
                                    arrayListOf(localFile.name),
                                    from = From.Usb
                                )
                            }
                        }.show(activity.supportFragmentManager, "WarningVCF")
                    }
                    if (action != VCFAction.Merge) {
                        return true
                    }
                    val mergeView =
                        activity.layoutInflater.inflate(R.layout.contract_merge_dialog, null)
                    val textView = mergeView.findViewById<TextView>(R.id.recovering_tv)
                    // A non-cancelable progress dialog is shown on the main thread during the
                    // merge; its width is 65% of the screen width, so a 1080-pixel screen gives
                    // 702.
                    val dialog = withContext(Dispatchers.Main) {
                        Dialog(activity).apply {
                            setContentView(mergeView)
                            setCancelable(false)
                            window?.let {
                                // 设置窗口宽度为屏幕宽度的65%
                                val width =
                                    (HSApplication.mContext.resources.displayMetrics.widthPixels * 0.65).toInt()
                                it.setLayout(
                                    width,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                )
                                it.setGravity(Gravity.CENTER)
                            }
                            show()
                        }
                    }
                    try {
                        // mergeContact reads the copied local file. Each callback launches on the
                        // activity's lifecycleScope with Dispatchers.Main before touching views,
                        // either to show the result toast or to set the percentage text.
                        BackUpUtil.mergeContact(DocumentFile.fromFile(localFile), object : BackUpUtil.IMergeCallBack {
                            override fun onFinish(isSuccess: Boolean, detail: String) {
                                activity.lifecycleScope.launch(Dispatchers.Main) {
                                    if (isSuccess) {
                                        AnimationToastView(
                                            context = activity,
                                            message = HSApplication.mContext.getLocaleString(R.string.transfer_completed),
                                            isSuccess = true,
                                        ).show()
                                    } else {
                                        AnimationToastView(
                                            context = activity,
                                            message = HSApplication.mContext.getLocaleString(R.string.common_failed),
                                            isSuccess = false,
                                        ).show()
                                    }
                                }
                            }

                            override fun onProgress(progress: Int) {
                                activity.lifecycleScope.launch(Dispatchers.Main) {
                                    textView.text = "$progress%"
                                }
                            }

                        })
                        // The dialog closes as soon as mergeContact returns; the toast from
                        // onFinish is launched separately on the activity's scope.
                        withContext(Dispatchers.Main) {
                            dialog.dismiss()
                        }
                    } catch (e: Exception) {
                        // Errors other than cancellation are logged and the dialog is closed; the
                        // copied file still counts as a success.
                        handleError(e)
                        withContext(Dispatchers.Main) {
                            dialog.dismiss()
                        }
                    }
                }
                return true
            }
            // A source directory without a name ends the walk with false. If the plain name is
            // already taken in toDir, the copy goes into the folder that produceLocalFile yields
            // rather than into the existing one.
            val originFile = File(toDir, fromFile.name ?: return false)
            val targetFile = if (originFile.exists()) {
                produceLocalFile(fromFile, toDir)
            } else originFile
            // mkdirs goes through DocumentsUtils with the application context; a false result ends
            // this directory without adding to failNum.
            if (!DocumentsUtils.mkdirs(HSApplication.mContext, targetFile)) {
                return false
            }
            var flag = true
            // The recursion suspends on each child, so children are handled one after another, and
            // the VCF prompt for one file finishes before the next file starts.
            fromFile.listFiles().forEach {
                if (!copyUsbToLocal(it, targetFile, activity)) {
                    flag = false
                }
                XLog.i(TAG, "copyUsbToLocal文件 ${it.name}")
            }
            return flag
        } catch (e: Exception) {
            handleError(e)
            return false
        }
    }

    /**
     * Asks FileUtil.createNewFile for a File in toDir based on the source name. Within this object
     * it is called only when the plain name already exists there.
     */
    fun produceLocalFile(fromFile: DocumentFile, toDir: File): File {
        return FileUtil.createNewFile(toDir.path, fromFile.name)
    }

    /**
     * Same as the DocumentFile overload, for a local source.
     */
    fun produceLocalFile(fromFile: File, toDir: File): File {
        return FileUtil.createNewFile(toDir.path, fromFile.name)
    }

    /**
     * Copies one USB file into a local folder. A stale temp file from an earlier run is deleted
     * first, and the target is chosen before copying: the source name, or the produceLocalFile
     * result when that name exists. Data goes through the DocumentsUtils output stream into the
     * hidden temp file, which is renamed to the target only after the last chunk; the gallery is
     * then told about the target path.
     */
    @JvmStatic
    fun copyUsbFileToLocal(fromFile: DocumentFile, toDir: File): File? {
        try {
            val name = fromFile.name ?: return null
            val tempName = makeTempName(name)
            val resolver = HSApplication.mContext.contentResolver
            val tempFile = File(toDir, tempName)
            if (tempFile.exists()) {
                DocumentsUtils.delete(HSApplication.mContext, tempFile)
            }
            val originFile = File(toDir, name)
            val targetFile = if (originFile.exists()) {
                produceLocalFile(fromFile, toDir)
            } else originFile

            XLog.i(TAG, "copyUsbFileToLocal from ${fromFile.uri.path} to ${toDir.path}")
            val input = resolver.openInputStream(fromFile.uri) ?: return null
            val output = DocumentsUtils.getOutputStream(HSApplication.mContext, tempFile)
            val data = ByteArray(buffer_size)
            var len = 0
            try {
                while (input.read(data).also { len = it } != -1) {
                    // Cancellation here is checked against SAFOpBoard.job rather than
                    // SAFOpBoard.scope; when job is null, the loop runs without a cancellation
                    // check.
                    SAFOpBoard.job?.ensureActive()
                    output.write(data, 0, len)
                    SAFOpBoard.curSize += len
                    HSApplication.mainHandler.post(copyUsbFileToLocalProgress)
                }
            } finally {
                input.close()
                output.close()
            }
            // A failed rename returns null. The written temp file then stays in toDir under its
            // hidden name until a later copy of the same name deletes it first.
            if (!DocumentsUtils.renameTo(HSApplication.mContext, tempFile, targetFile)) return null
            FileUtil.updateGallery(targetFile.path)
            HSApplication.mainHandler.post(copyUsbFileToLocalFinished)
            return targetFile
        } catch (e: Exception) {
            handleError(e)
            HSApplication.mainHandler.post { SAFOpBoard.onceFile?.invoke(e) }
            return null
        }
    }

    /**
     * Same flow as copyUsbToLocal, including the VCF merge prompt, but each file goes through
     * moveUsbFileToLocal, so each USB source file is removed once its copy is in place. Source
     * directories are not removed.
     */
    suspend fun moveUsbToLocal(fromFile: DocumentFile, toDir: File, activity: Activity): Boolean {
        try {
            if (!fromFile.isDirectory) {
                val localFile = moveUsbFileToLocal(fromFile, toDir)
                if (localFile == null) {
                    SAFOpBoard.failNum++
                    return false
                }
                // 针对vcf联系人处理
                if (localFile.name.endsWith(VCF, true) && activity is MainActivity) {
                    val action = withContext(Dispatchers.Main) {
                        WarningVCF(localFile.name).apply {
                            onSettingsClick = {
                                MergeAccountHelper.onCreateAccount(
                                    activity,
                                    arrayListOf(localFile.name),
                                    from = From.Usb
                                )
                            }
                        }.show(activity.supportFragmentManager, "WarningVCF")
                    }
                    if (action != VCFAction.Merge) {
                        return true
                    }
                    val mergeView =
                        activity.layoutInflater.inflate(R.layout.contract_merge_dialog, null)
                    val textView = mergeView.findViewById<TextView>(R.id.recovering_tv)
                    val dialog = withContext(Dispatchers.Main) {
                        Dialog(activity).apply {
                            setContentView(mergeView)
                            setCancelable(false)
                            window?.let {
                                // 设置窗口宽度为屏幕宽度的65%
                                val width =
                                    (HSApplication.mContext.resources.displayMetrics.widthPixels * 0.65).toInt()
                                it.setLayout(
                                    width,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                )
                                it.setGravity(Gravity.CENTER)
                            }
                            show()
                        }
                    }
                    try {
                        BackUpUtil.mergeContact(DocumentFile.fromFile(localFile), object : BackUpUtil.IMergeCallBack {
                            override fun onFinish(isSuccess: Boolean, detail: String) {
                                activity.lifecycleScope.launch(Dispatchers.Main) {
                                    if (isSuccess) {
                                        AnimationToastView(
                                            context = activity,
                                            message = HSApplication.mContext.getLocaleString(R.string.transfer_completed),
                                            isSuccess = true,
                                        ).show()
                                    } else {
                                        AnimationToastView(
                                            context = activity,
                                            message = HSApplication.mContext.getLocaleString(R.string.common_failed),
                                            isSuccess = false,
                                        ).show()
                                    }
                                }
                            }

                            override fun onProgress(progress: Int) {
                                activity.lifecycleScope.launch(Dispatchers.Main) {
                                    textView.text = "$progress%"
                                }
                            }

                        })
                        withContext(Dispatchers.Main) {
                            dialog.dismiss()
                        }
                    } catch (e: Exception) {
                        handleError(e)
                        withContext(Dispatchers.Main) {
                            dialog.dismiss()
                        }
                    }
                }
                return true
            }
            val originFile = File(toDir, fromFile.name ?: return false)
            val targetFile = if (originFile.exists()) {
                produceLocalFile(fromFile, toDir)
            } else originFile
            if (!DocumentsUtils.mkdirs(HSApplication.mContext, targetFile)) {
                return false
            }
            var flag = true
            fromFile.listFiles().forEach {
                if (!moveUsbToLocal(it, targetFile, activity)) {
                    flag = false
                }
                XLog.i(TAG, "moveUsbToLocal文件 ${it.name}")
            }
            return flag
        } catch (e: Exception) {
            handleError(e)
            return false
        }
    }

    /**
     * Same steps as copyUsbFileToLocal, with cancellation checked against SAFOpBoard.scope,
     * followed by deletion of the USB source. The delete comes only after the rename and the
     * gallery update, so any earlier failure or cancellation returns first and keeps the source.
     */
    @JvmStatic
    fun moveUsbFileToLocal(fromFile: DocumentFile, toDir: File): File? {
        try {
            val name = fromFile.name ?: return null
            val tempName = makeTempName(name)
            val resolver = HSApplication.mContext.contentResolver
            val tempFile = File(toDir, tempName)
            if (tempFile.exists()) {
                DocumentsUtils.delete(HSApplication.mContext, tempFile)
            }
            val originFile = File(toDir, name)
            val targetFile = if (originFile.exists()) {
                produceLocalFile(fromFile, toDir)
            } else originFile

            XLog.i(TAG, "moveUsbFileToLocal from ${fromFile.uri.path} to ${toDir.path}")
            val input = resolver.openInputStream(fromFile.uri) ?: return null
            val output = DocumentsUtils.getOutputStream(HSApplication.mContext, tempFile)
            val data = ByteArray(buffer_size)
            var len = 0
            try {
                while (input.read(data).also { len = it } != -1) {
                    SAFOpBoard.scope.ensureActive()
                    output.write(data, 0, len)
                    SAFOpBoard.curSize += len
                    HSApplication.mainHandler.post(moveUsbFileToLocalProgress)
                }
            } finally {
                input.close()
                output.close()
            }
            if (!DocumentsUtils.renameTo(HSApplication.mContext, tempFile, targetFile)) return null
            FileUtil.updateGallery(targetFile.path)
            fromFile.delete()
            HSApplication.mainHandler.post(moveUsbFileToLocalFinished)
            return targetFile
        } catch (e: Exception) {
            handleError(e)
            HSApplication.mainHandler.post { SAFOpBoard.onceFile?.invoke(e) }
            return null
        }
    }

    /**
     * local to usb
     */
    @JvmStatic
    fun copyLocalToUsb(fromFile: File, toDir: DocumentFile): Boolean {
        // Walks a local tree into a USB folder. File.listFiles returns null when a folder can't be
        // read, and the safe call then skips the loop, so such a folder is created empty at the
        // destination and still reports true.
        try {
            if (fromFile.isDirectory) {
                val dir = toDir.createDirectory(fromFile.name ?: return false) ?: return false
                var flag = true
                fromFile.listFiles()?.forEach {
                    if (!copyLocalToUsb(it, dir)) {
                        flag = false
                    }
                    XLog.i(TAG, "copyLocalToUsb文件 ${it.name}, $flag")
                }
                return flag
            } else {
                val result = copyLocalFileToUsb(fromFile, toDir) != null
                if (!result) {
                    SAFOpBoard.failNum++
                }
                return result
            }
        } catch (e: Exception) {
            handleError(e)
            return false
        }
    }

    /**
     * Copies one local file into a USB folder through a hidden temp entry typed by
     * FileUtil.getMimeType. It is the only per-file helper here that removes its temp entry when
     * an exception is thrown, cancellation included, because the delete runs before handleError
     * rethrows. tempFile is declared outside the try so that the catch can reach it.
     */
    @JvmStatic
    private fun copyLocalFileToUsb(fromFile: File, toDir: DocumentFile): DocumentFile? {
        var tempFile: DocumentFile? = null
        try {
            val name = fromFile.name ?: return null
            val tempName = makeTempName(name)
            val resolver = HSApplication.mContext.contentResolver
            tempFile = toDir.createFile(FileUtil.getMimeType(fromFile.path), tempName)
            if (tempFile != null) {
                XLog.i(TAG, "copyLocalFileToUsb from ${fromFile.path} to ${toDir.uri.path}")
                val input = FileInputStream(fromFile)
                val output = resolver.openOutputStream(tempFile.uri) ?: run { input.close(); return null }
                val data = ByteArray(buffer_size)
                var len = 0
                try {
                    while (input.read(data).also { len = it } != -1) {
                        SAFOpBoard.scope.ensureActive()
                        output.write(data, 0, len)
                        SAFOpBoard.curSize += len
                        HSApplication.mainHandler.post(copyLocalFileToUsbProgress)
                    }
                    // flush pushes any buffered bytes to the provider before the finally block
                    // closes the stream.
                    output.flush()
                } finally {
                    input.close()
                    output.close()
                }
                if (!tempFile.renameTo(name)) return null
                HSApplication.mainHandler.post(copyLocalFileToUsbFinished)
                return tempFile
            }
            return null
        } catch (e: Exception) {
            tempFile?.delete()
            handleError(e)
            HSApplication.mainHandler.post { SAFOpBoard.onceFile?.invoke(e) }
            return null
        }
    }

    /**
     * Walks a local tree into a USB folder and moves each file with moveLocalFileToUsb; local
     * source directories are left in place.
     */
    @JvmStatic
    fun moveLocalToUsb(fromFile: File, toDir: DocumentFile): Boolean {
        try {
            if (fromFile.isDirectory) {
                val dir = toDir.createDirectory(fromFile.name ?: return false) ?: return false
                var flag = true
                fromFile.listFiles()?.forEach {
                    if (!moveLocalToUsb(it, dir)) {
                        flag = false
                    }
                    XLog.i(TAG, "moveLocalToUsb文件 ${it.name}, $flag")
                }
                return flag
            } else {
                val result = moveLocalFileToUsb(fromFile, toDir) != null
                if (!result) {
                    SAFOpBoard.failNum++
                }
                return result
            }
        } catch (e: Exception) {
            handleError(e)
            return false
        }
    }

    /**
     * Copies one local file to USB through a hidden temp entry, then deletes the local source
     * through DocumentsUtils and tells the gallery about the old path so it drops the removed
     * file. The delete happens only after the rename succeeds; cancellation or any earlier failure
     * keeps the source.
     */
    @JvmStatic
    private fun moveLocalFileToUsb(fromFile: File, toDir: DocumentFile): DocumentFile? {
        try {
            val name = fromFile.name ?: return null
            val tempName = makeTempName(name)
            val resolver = HSApplication.mContext.contentResolver
            val tempFile = toDir.createFile(FileUtil.getMimeType(fromFile.path), tempName)
                ?: return null

            XLog.i(TAG, "moveLocalFileToUsb from ${fromFile.path} to ${toDir.uri.path}")
            val input = FileInputStream(fromFile)
            val output = resolver.openOutputStream(tempFile.uri) ?: run { input.close(); return null }
            val data = ByteArray(buffer_size)
            var len = 0
            try {
                while (input.read(data).also { len = it } != -1) {
                    SAFOpBoard.scope.ensureActive()
                    output.write(data, 0, len)
                    SAFOpBoard.curSize += len
                    HSApplication.mainHandler.post(moveLocalFileToUsbProgress)
                }
            } finally {
                input.close()
                output.close()
            }
            if (!tempFile.renameTo(name)) return null
            DocumentsUtils.delete(HSApplication.mContext, fromFile)
            FileUtil.updateGallery(fromFile.path)
            HSApplication.mainHandler.post(moveLocalFileToUsbFinished)
            return tempFile
        } catch (e: Exception) {
            handleError(e)
            HSApplication.mainHandler.post { SAFOpBoard.onceFile?.invoke(e) }
            return null
        }
    }

    /**
     * local to local
     */
    @JvmStatic
    fun moveLocalToLocal(fromFile: File, toDir: File): Boolean {
        // Walks a local tree into a local folder by copy and delete. Unlike the other walkers it
        // has no try, so an exception from mkdirs or listFiles reaches the caller, while each file
        // helper still catches its own errors. A clashing folder name is replaced by the
        // produceLocalFile result before the folder is made.
        if (fromFile.isDirectory) {
            var originFile = File(toDir, fromFile.name ?: return false)
            originFile = if (originFile.exists()) {
                produceLocalFile(fromFile, toDir)
            } else originFile
            if (!DocumentsUtils.mkdirs(HSApplication.mContext, originFile)) {
                return false
            }
            var flag = true
            fromFile.listFiles()?.forEach {
                if (!moveLocalToLocal(it, originFile)) {
                    flag = false
                }
                XLog.i(TAG, "moveLocalToLocal文件 ${it.name}")
            }
            return flag
        } else {
            val result = moveLocalFileToLocal(fromFile, toDir) != null
            if (!result) {
                SAFOpBoard.failNum++
            }
            return result
        }
    }

    /**
     * 直接通过重命名移动文件
     */
    @JvmStatic
    fun moveLocalFileToLocalByRename(fromFile: File, toDir: File): Boolean {
        return try {
            val targetFile = File(toDir, fromFile.name)
            val originFile = if (targetFile.exists()) {
                produceLocalFile(fromFile, toDir)
            } else targetFile
            if (!fromFile.renameTo(originFile)) return false
            FileUtil.updateGallery(originFile.path)
            // A failed rename returns false. Otherwise the Boolean returned is the result of
            // post(), which says whether the finished runnable was queued.
            HSApplication.mainHandler.post(moveLocalFileToLocalByRenameFinished)
        } catch (e: Exception) {
            handleError(e)
            HSApplication.mainHandler.post { SAFOpBoard.onceFile?.invoke(e) }
            false
        }
    }

    /**
     * Moves one local file by copying it to a hidden temp file, renaming that to the target and
     * then deleting the source, all through DocumentsUtils. The gallery is told about both paths
     * so it adds the new file and drops the old one. The source is deleted only after a successful
     * rename.
     */
    @JvmStatic
    fun moveLocalFileToLocal(fromFile: File, toDir: File): File? {
        try {
            val name = fromFile.name ?: return null
            val tempName = makeTempName(name)
            val tempFile = File(toDir, tempName)
            if (tempFile.exists()) {
                DocumentsUtils.delete(HSApplication.mContext, tempFile)
            }
            val originFile = File(toDir, name)
            val targetFile = if (originFile.exists()) {
                produceLocalFile(fromFile, toDir)
            } else originFile

            XLog.i(TAG, "moveLocalFileToLocal from ${fromFile.path} to ${toDir.path}")
            val input = DocumentsUtils.getInputStream(HSApplication.mContext, fromFile)
            val output = DocumentsUtils.getOutputStream(HSApplication.mContext, tempFile)
            val data = ByteArray(buffer_size)
            var len = 0
            try {
                while (input.read(data).also { len = it } != -1) {
                    SAFOpBoard.scope.ensureActive()
                    output.write(data, 0, len)
                    SAFOpBoard.curSize += len
                    HSApplication.mainHandler.post(moveLocalFileToLocalProgress)
                }
            } finally {
                input.close()
                output.close()
            }
            if (!DocumentsUtils.renameTo(HSApplication.mContext, tempFile, targetFile)) return null
            DocumentsUtils.delete(HSApplication.mContext, fromFile)
            FileUtil.updateGallery(targetFile.path)
            FileUtil.updateGallery(fromFile.path)
            HSApplication.mainHandler.post(moveLocalFileToLocalFinished)
            return targetFile
        } catch (e: Exception) {
            handleError(e)
            HSApplication.mainHandler.post { SAFOpBoard.onceFile?.invoke(e) }
            return null
        }
    }

    /**
     * Walks a local tree into a local folder, copying each file with copyLocalFileToLocal.
     * Clashing folder names are replaced by the produceLocalFile result, and a failing child sets
     * the result to false without stopping the walk.
     */
    @JvmStatic
    fun copyLocalToLocal(fromFile: File, toDir: File): Boolean {
        try {
            if (fromFile.isDirectory) {
                var originFile = File(toDir, fromFile.name ?: return false)
                originFile = if (originFile.exists()) {
                    produceLocalFile(fromFile, toDir)
                } else originFile
                if (!DocumentsUtils.mkdirs(HSApplication.mContext, originFile)) {
                    return false
                }
                var flag = true
                fromFile.listFiles()?.forEach {
                    if (!copyLocalToLocal(it, originFile)) {
                        flag = false
                    }
                    XLog.i(TAG, "copyLocalToLocal文件 ${it.name}")
                }
                return flag
            } else {
                val result = copyLocalFileToLocal(fromFile, toDir) != null
                if (!result) {
                    SAFOpBoard.failNum++
                }
                return result
            }
        } catch (e: Exception) {
            handleError(e)
            return false
        }
    }

    /**
     * Copies one local file into a local folder. The stale temp file is removed, the target is
     * chosen before copying, chunks are written to the hidden temp file, and the file is then
     * renamed and reported to the gallery. The source file is only read.
     */
    @JvmStatic
    fun copyLocalFileToLocal(fromFile: File, toDir: File): File? {
        try {
            val name = fromFile.name ?: return null
            val tempName = makeTempName(name)
            val tempFile = File(toDir, tempName)
            if (tempFile.exists()) {
                DocumentsUtils.delete(HSApplication.mContext, tempFile)
            }
            val originFile = File(toDir, name)
            val targetFile = if (originFile.exists()) {
                produceLocalFile(fromFile, toDir)
            } else originFile

            XLog.i(TAG, "copyLocalFileToLocal from ${fromFile.path} to ${toDir.path}")
            val input = DocumentsUtils.getInputStream(HSApplication.mContext, fromFile)
            val output = DocumentsUtils.getOutputStream(HSApplication.mContext, tempFile)
            val data = ByteArray(buffer_size)
            var len = 0
            try {
                while (input.read(data).also { len = it } != -1) {
                    SAFOpBoard.scope.ensureActive()
                    output.write(data, 0, len)
                    SAFOpBoard.curSize += len
                    HSApplication.mainHandler.post(copyLocalFileToLocalProgress)
                }
            } finally {
                input.close()
                output.close()
            }
            if (!DocumentsUtils.renameTo(HSApplication.mContext, tempFile, targetFile)) return null
            FileUtil.updateGallery(targetFile.path)
            HSApplication.mainHandler.post(copyLocalFileToLocalFinished)
            return targetFile
        } catch (e: Exception) {
            handleError(e)
            HSApplication.mainHandler.post { SAFOpBoard.onceFile?.invoke(e) }
            return null
        }
    }

    /**
     * Copies one local file into a USB folder for a backup, outside the SAFOpBoard machinery. It
     * reports chunk sizes through callBack, stops on the cancel flag rather than on coroutine
     * cancellation, and touches none of curSize, failNum or onceFile. Every exception is logged
     * and becomes null.
     */
    @JvmStatic
    fun backupFile(fromFile: File, toDir: DocumentFile,): DocumentFile? {
        try {
            val resolver = HSApplication.mContext.contentResolver
            val mimeType = FileUtil.getMimeType(fromFile.path)
            val fileName = fromFile.name
            val tempFile = toDir.createFile(mimeType, makeTempName(fileName)) ?: return null
            val input = BufferedInputStream(FileInputStream(fromFile))
            val output = resolver.openOutputStream(tempFile.uri) ?: run { input.close(); return null }
            val data = ByteArray(buffer_size)
            var len = 0
            try {
                // read runs before the cancel check, so once cancel is set the chunk just read is
                // dropped unwritten. For example, a 300 KiB file is written as 131072, 131072 and
                // then 45056 bytes, with one callBack per chunk.
                while (input.read(data).also { len = it } != -1 && !SAFManager.cancel) {
                    output.write(data, 0, len)
                    SAFManager.callBack?.onCopySize(len)
                }
                output.flush()
            } finally {
                input.close()
                output.close()
            }
            // After the loop, cancel tells a cancelled run apart from end of file; a cancelled run
            // deletes the partial temp entry.
            if (SAFManager.cancel) {
                tempFile.delete()
                return null
            }
            // A failed rename returns null and leaves the complete temp entry in place.
            if (!tempFile.renameTo(fileName)) return null
            return tempFile
        } catch (e: Exception) {
            XLog.e(TAG, "back up fail  : ${e.message}")
            e.printStackTrace()
            return null
        }
    }

    /**
     * Logs and swallows failures, except java.util.concurrent.CancellationException, which kotlinx
     * coroutines uses as its own CancellationException on the JVM, so the throw from ensureActive
     * matches and is rethrown. Rethrowing lets cancellation leave every catch in the recursive
     * walkers and reach the coroutine, instead of looking like one failed file.
     */
    private fun handleError(e: Exception) {
        if (e is CancellationException) {
            XLog.e(TAG, "用户取消任务")
            throw e
        }
        XLog.e(TAG, e.message)
        XLog.e(TAG, e.printStackTrace())
    }

    /**
     * Builds the hidden temp name: photo.jpg becomes .photo.jpg.hiBackTemp. The leading dot keeps
     * it out of getUsbFileList results, and the TEMP suffix marks it for deletion there.
     */
    private fun makeTempName(name: String): String {
        return ".${name}${TEMP}"
    }

    /**
     * Deletes a local file or folder, trying File.delete first, which fails for example on a
     * non-empty folder. After that, for a path DocumentsUtils places on the external SD card, the
     * matching DocumentFile is deleted, and if it is missing or its delete fails,
     * deleteRecursively is tried. For other paths deleteRecursively is used directly. The result
     * is true when any attempt succeeded.
     */
    @JvmStatic
    fun delete(context: Context?, file: File): Boolean {
        var deleted = file.delete()
        if (!deleted) {
            if (DocumentsUtils.isOnExtSdCard(file, context)) {
                val document = DocumentsUtils.getDocumentFile(file, file.isDirectory, context)
                if (document != null) {
                    deleted = document.delete()
                }
                if (!deleted) {
                    // 当SD卡官方Document文件无法删除时
                    deleted = file.deleteRecursively()
                }
            } else {
                deleted = file.deleteRecursively()
            }
        }
        return deleted
    }

}
