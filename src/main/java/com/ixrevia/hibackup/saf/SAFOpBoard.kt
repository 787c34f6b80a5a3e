/*
 * Runs copy, move and delete tasks between local storage and a USB document tree, driven entirely
 * by state held in one shared object. Callers set from, to, op, the target folder, the selected
 * item lists and any callbacks, then call doTask. doTask resets the counters, sizes the job, calls
 * ready, runs exactly one start method chosen from op, from and to, then calls finish and drops
 * the callbacks. Each start method walks its selection in order, asks the user when a name
 * clashes, updates curItemNum, failItem and the success lists, and reports on the main dispatcher
 * after each item. cancel stops the coroutine and clears both the counters and the callbacks.
 */
package com.ixrevia.hibackup.saf

import android.app.Activity
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.data.HSFileItem
import com.ixrevia.hibackup.data.LocalFileItem
import com.ixrevia.hibackup.data.USBFileItem
import com.ixrevia.hibackup.localfile.LocalFileManger
import com.ixrevia.hibackup.utils.DocumentsUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object SAFOpBoard {
    const val TAG = "SAFOpBoard"

    /**
     * job，任务的协程
     */
    var job: Job? = null

    /**
     * scope,任务的协程作用域
     */
    var scope: CoroutineScope = MainScope()

    /**
     * from,任务的来源
     */
    var from: From = From.Non

    /**
     * to,任务的目标
     */
    var to: To = To.Non

    /**
     * op,任务的性质
     */
    var op: Op = Op.Non

    /**
     * usbTargetPath,usb目标文件或文件夹
     */
    var usbTargetPath: DocumentFile? = null

    /**
     * localTargetPath,本地目标文件或文件夹
     */
    var localTargetPath: File? = null

    /**
     * opUsbFiles,usb选中的待操作的文件列表
     */
    var opUsbFiles: List<USBFileItem> = ArrayList()


    /**
     * opLocalFiles,本地选中的待操作的文件列表
     */
    var opLocalFiles: List<LocalFileItem> = ArrayList()

    /**
     * sameAction,文件操作中遇到相同名称文件时的行为，在第一次遇到时弹框由用户设定
     */
    var sameAction: SameAction? = null

    /**
     * sucUsbItemList,操作成功的USB文件/文件夹列表
     */
    var sucUsbItemList = ArrayList<USBFileItem>()

    /**
     * sucLocalItemList,操作成功的本地文件/文件夹列表
     */
    var sucLocalItemList = ArrayList<LocalFileItem>()

    /**
     * usbSpaceNotEnough,USB空间不足
     */
    var usbSpaceNotEnough = false

    /**
     * localSpaceNotEnough,本地空间不足
     */
    var localSpaceNotEnough = false

    /**
     * curItemNum,当前处理的文件号
     */
    var curItemNum = 0

    /**
     * failItem,失败的文件数量
     */
    var failItem = 0

    /**
     * failNum,删除失败的文件数量
     */
    var failNum = 0

    /**
     * allSize,任务总文件容量
     */
    var allSize = 0L

    /**
     * curSize,当前处理完成的文件容量或者删除的文件容量
     */
    var curSize = 0L

    /**
     * onceWrite,写入一次的回调
     */
    var onceWrite: (() -> Unit)? = null

    /**
     * onceItem,单项文件或文件夹结束的回调
     */
    var onceItem: ((Boolean) -> Unit)? = null

    /**
     * onceFile,单个子文件操作的回调
     */
    var onceFile: ((Exception?) -> Unit)? = null

    /**
     * finish,所有操作结束的回调
     */
    var finish: (() -> Unit)? = null

    /**
     * ready,初始化的回调，用于初始化UI
     */
    var ready: (() -> Unit)? = null

    /**
     * running,任务是否正在进行的判断
     */
    var running = false

    // USB目标文件夹的子文件缓存，用于同名文件检查
    var usbTargetList: List<USBFileItem>? = null
    /***
     * 开始任务
     */
    fun doTask(activity: Activity) {
        // job keeps the handle so that cancel can stop this task. scope is MainScope unless a
        // caller replaces it, so the body starts on the main dispatcher.
        job = scope.launch {
            // Counters, success lists, the stored same-name answer and the USB child cache are
            // reset first, so nothing from a previous task leaks into the size check or the clash
            // checks.
            cleanBeforeTask()
            // the total is known before ready shows it; a task that cannot fit has ended here
            if (!calculateTotalNum()) return@launch
            withContext(Dispatchers.Main) {
                // ready is read at call time, so callbacks must be assigned before doTask reaches
                // this point; a null callback is simply skipped.
                ready?.invoke()
            }
            Log.d(TAG, "doTask: from=$from, to=$to, op=$op")
            // Exactly one start method is picked from op, then from, then to; any combination
            // involving Non does nothing and falls straight through to finish. For example,
            // op=Move, from=Usb, to=Local runs startMoveUsbToLocal.
            when (op) {
                Op.Copy -> {
                    when (from) {
                        //源文件为本地
                        From.Local -> {
                            when (to) {
                                //目标文件为本地
                                To.Local -> {
                                    startCopyLocalToLocal(activity)
                                }
                                //目标文件为USB
                                To.Usb -> {
                                    startCopyLocalToUsb(activity)
                                }
                                //目标文件为NONE
                                To.Non -> {
                                    //没有目标文件

                                }
                            }
                        }
                        //源文件为USB
                        From.Usb -> {
                            when (to) {
                                //目标文件为本地
                                To.Local -> {
                                    startCopyUsbToLocal(activity)
                                }
                                //目标文件为USB
                                To.Usb -> {
                                    startCopyUsbToUsb(activity)
                                }
                                //目标文件为NONE
                                To.Non -> {
                                    //没有目标文件

                                }
                            }
                        }
                        //源文件为NONE 非法参数
                        From.Non -> {

                        }
                    }
                }
                Op.Move -> {
                    when (from) {
                        //源文件为本地
                        From.Local -> {
                            when (to) {
                                //目标文件为本地
                                To.Local -> {
                                    startMoveLocalToLocal(activity)
                                }
                                //目标文件为USB
                                To.Usb -> {
                                    startMoveLocalToUsb(activity)
                                }
                                //目标文件为NONE
                                To.Non -> {
                                    //没有目标文件
                                }
                            }
                        }
                        //源文件为USB
                        From.Usb -> {
                            when (to) {
                                //目标文件为本地
                                To.Local -> {
                                    startMoveUsbToLocal(activity)
                                }
                                //目标文件为USB
                                To.Usb -> {
                                    startMoveUsbToUsb(activity)
                                }
                                //目标文件为NONE
                                To.Non -> {
                                    //没有目标文件

                                }
                            }
                        }
                        //源文件为NONE 非法参数
                        From.Non -> {

                        }
                    }
                }
                // Delete ignores to; only from decides which selection list is removed.
                Op.Delete -> {
                    when (from) {
                        //源文件为本地
                        From.Local -> {
                            startDeleteLocal()
                        }
                        //源文件为USB
                        From.Usb -> {
                            startDeleteUsb()
                        }
                        //源文件为NONE 非法参数
                        From.Non -> {
                            //没有目标文件

                        }
                    }
                }
                Op.Non -> {}
                // Add puts local files into the USB folder: a copy
                Op.Add -> startCopyLocalToUsb(activity)
            }

            // finish also runs when a start method returned early because its target was null, so
            // the UI always gets an end signal for a task that passed the size check.
            withContext(Dispatchers.Main) {
                finish?.invoke()
            }
            // Callbacks are cleared only after finish has run, so they can still be used inside
            // finish. A cancelled job never reaches this line, which is why cancel clears them
            // itself.
            cleanAfterTask()
        }
    }

    /**
     * 操作前，清除变量
     */
    fun cleanBeforeTask() {
        // sameAction is cleared so the choice stored by the same-name prompt does not carry into
        // the next task.
        sameAction = null
        curItemNum = 0
        failItem = 0
        failNum = 0
        allSize = 0
        curSize = 0
        usbSpaceNotEnough = false
        localSpaceNotEnough = false
        sucLocalItemList.clear()
        sucUsbItemList.clear()
        // Dropping the cache forces the next USB clash check to list the target folder again,
        // which matters when usbTargetPath has changed between tasks.
        usbTargetList = null
    }

    /***
     * 操作后，清除回调
     */
    fun cleanAfterTask() {
        // Counters and success lists are left untouched here, so results stay readable after
        // finish until the next cleanBeforeTask.
        onceWrite = null
        onceItem = null
        onceFile = null
        finish = null
        ready = null
    }

    fun cancel() {
        // Cancellation is cooperative: the coroutine stops at its next suspension point, such as a
        // withContext switch, and the finish and cleanAfterTask calls in doTask are skipped.
        job?.cancel()
        // After cancel, a UI reading curItemNum or the success lists sees zeros and empty lists.
        cleanBeforeTask()
        cleanAfterTask()
    }

    /**
     * 复制
     * 本地到本地
     */
    suspend fun startCopyLocalToLocal(activity: Activity) {
        // A null target ends the copy without any report; doTask still calls finish afterwards.
        val targetFile = localTargetPath
        if (targetFile == null)
            return
        else {
            // Items are handled strictly in list order. Each item checks for a clash, copies,
            // records its result and reports before the next one starts.
            opLocalFiles.forEach { item ->
                //优先检查是否有文件冲突
                val tFile = fileFindChild(targetFile, item.file.name)
                if (tFile != null) {
                    //用户选择操作
                    val action =
                        withContext(Dispatchers.Main) {
                            // The prompt runs on the main dispatcher, and the loop suspends until
                            // it returns the chosen action.
                            askSameActionLocal(
                                item,
                                tFile,
                                activity
                            )
                        }
                    // Zero skips the item before curItemNum or any callback, so a skipped item is
                    // not counted. One overwrites the existing target. Any other value copies with
                    // the existing target left in place.
                    if (action == SameAction.Zero) {
                        //跳过
                        return@forEach
                    } else if (action == SameAction.One) {
                        //覆盖
                        if (item.file.parentFile?.path == targetFile.path) {
                            //同一个文件夹内不做任何事
                            curItemNum++
                            withContext(Dispatchers.Main) {
                                // Overwriting a file with itself would delete the source, so an
                                // item already in the target folder is counted as processed and
                                // reported instead, without touching failItem or the success list.
                                reportSameDirectory()
                            }
                            return@forEach
                        }
                        // The clashing target is removed first so the copy below writes into a
                        // free name.
                        DocumentsUtils.delete(HSApplication.mContext, tFile)
                    }
                }
                //拷贝
                val result = SAFManager.copyLocalToLocal(item.file, targetFile)
                // failItem counts whole selected items, not the individual files inside a folder.
                if (!result) {
                    failItem++
                } else
                    sucLocalItemList.add(item)

                // curItemNum rises for successes and failures alike, so it can be compared with
                // the selection size to show progress.
                curItemNum++
                //主线程
                withContext(Dispatchers.Main) {
                    // onceWrite fires once per item, after the whole item has been copied.
                    onceWrite?.invoke()
                    onceItem?.invoke(result)
                }
            }
        }
    }

    /**
     * 复制
     * 本地到USB
     */
    suspend fun startCopyLocalToUsb(activity: Activity) {
        // This follows the same flow as startCopyLocalToLocal, with the USB folder as the target
        // and without the same-folder check.
        val targetFile = usbTargetPath
        if (targetFile == null)
            return
        else {
            opLocalFiles.forEach { item ->
                //优先检查是否有文件冲突
                val tFile = fileFindChild(targetFile, item.file.name)
                if (tFile != null) {
                    //用户选择操作
                    val action =
                        withContext(Dispatchers.Main) { askSameActionLocal(item, tFile, activity) }
                    if (action == SameAction.Zero) {
                        //跳过
                        return@forEach
                    } else if (action == SameAction.One) {
                        //覆盖
                        tFile.delete()
                    }
                }
                //拷贝
                val result = SAFManager.copyLocalToUsb(item.file, targetFile)
                if (!result) {
                    failItem++
                } else
                    sucLocalItemList.add(item)
                curItemNum++
                //主线程
                withContext(Dispatchers.Main) {
                    onceWrite?.invoke()
                    onceItem?.invoke(result)
                }
            }
        }
    }

    /**
     * 复制
     * 从USB到本地
     */
    suspend fun startCopyUsbToLocal(activity: Activity) {
        val targetFile = localTargetPath
        // Unlike the local-to-local copy, a target folder that does not exist also ends the task
        // here.
        if (targetFile == null || !targetFile.exists()) {
            return
        } else {
            opUsbFiles.forEach { item ->
                //优先检查是否有文件冲突
                val usbFile = item.usbFile
                // A null DocumentFile name is looked up as an empty string.
                val tFile = fileFindChild(targetFile, usbFile.name ?: "")
                if (tFile != null) {
                    val action =
                        withContext(Dispatchers.Main) { askSameActionUsb(item, tFile, activity) }
                    if (action == SameAction.Zero) {
                        //跳过
                        return@forEach
                    } else if (action == SameAction.One) {
                        //覆盖
                        tFile.delete()
                    }
                }
                //拷贝
                val result = SAFManager.copyUsbToLocal(usbFile, targetFile, activity)
                // Success is recorded in sucUsbItemList because the selection came from USB, even
                // though the copy lands in local storage.
                if (!result) {
                    failItem++
                } else
                    sucUsbItemList.add(item)

                curItemNum++
                //主线程
                withContext(Dispatchers.Main) {
                    onceWrite?.invoke()
                    onceItem?.invoke(result)
                }
            }
        }
    }

    /**
     * 复制
     * 从USB到USB
     */
    suspend fun startCopyUsbToUsb(activity: Activity) {
        val targetFile = usbTargetPath
        if (targetFile == null) {
            return
        } else {
            opUsbFiles.forEach { item ->
                val usbFile = item.usbFile
                //优先检查是否有文件冲突
                val tFile = fileFindChild(targetFile, usbFile.name ?: "")
                if (tFile != null) {
                    val action =
                        withContext(Dispatchers.Main) { askSameActionUsb(item, tFile, activity) }
                    if (action == SameAction.Zero) {
                        //跳过
                        return@forEach
                    } else if (action == SameAction.One) {
                        //覆盖
                        if (usbFile.parentFile?.uri?.path == targetFile.uri.path) {
                            //不改变时，相当于不操作
                            curItemNum++
                            withContext(Dispatchers.Main) {
                                // The paths of the parent URI and the target URI are compared;
                                // equal paths mean the item already lives in the target folder, so
                                // overwriting would delete the item itself.
                                reportSameDirectory()
                            }
                            return@forEach
                        }
                        tFile.delete()
                    }
                }
                //拷贝
                val result = SAFManager.copyUsbToUsb(usbFile, targetFile)
                if (!result) {
                    failItem++
                } else
                    sucUsbItemList.add(item)

                curItemNum++
                //主线程
                withContext(Dispatchers.Main) {
                    onceWrite?.invoke()
                    onceItem?.invoke(result)
                }
            }
        }
    }

    /**
     * 移动
     * 本地到本地
     */
    suspend fun startMoveLocalToLocal(activity: Activity) {
        val targetFile = localTargetPath
        if (targetFile == null)
            return
        else {
            opLocalFiles.forEach { item ->
                //优先检查是否有文件冲突
                val tFile = fileFindChild(targetFile, item.file.name)
                // Here the same-folder check comes before the clash prompt and applies whether or
                // not a clash exists, so moving an item into its own folder never asks the user.
                if (item.file.parentFile?.path==targetFile.path){
                    //同一个文件夹内不做任何事
                    curItemNum++
                    withContext(Dispatchers.Main) {
                        reportSameDirectory()
                    }
                    return@forEach
                }
                if (tFile != null) {
                    //用户选择操作
                    val action =
                        withContext(Dispatchers.Main) { askSameActionLocal(item, tFile, activity) }
                    if (action == SameAction.Zero) {
                        //跳过
                        return@forEach
                    } else if (action == SameAction.One) {
                        //覆盖
                        DocumentsUtils.delete(HSApplication.mContext, tFile)
                    }
                }
                //移动
                val result = SAFManager.moveLocalToLocal(item.file, targetFile)
                // A move is the move call followed, only on success, by deleting the source below;
                // a failed move leaves the source in place.
                if (!result) {
                    failItem++
                } else {
                    sucLocalItemList.add(item)
                    //本地文件直接删除
                    DocumentsUtils.delete(HSApplication.mContext, item.file)
                }

                curItemNum++
                //主线程
                withContext(Dispatchers.Main) {
                    onceWrite?.invoke()
                    onceItem?.invoke(result)
                }
            }
        }
    }

    /**
     * 移动
     * 本地到USB
     */
    suspend fun startMoveLocalToUsb(activity: Activity) {
        // This works like startCopyLocalToUsb, except that on success the local source is deleted
        // afterwards; there is no same-folder check.
        val targetFile = usbTargetPath
        if (targetFile == null)
            return
        else {
            opLocalFiles.forEach { item ->
                //优先检查是否有文件冲突
                val tFile = fileFindChild(targetFile, item.file.name)
                if (tFile != null) {
                    //用户选择操作
                    val action =
                        withContext(Dispatchers.Main) { askSameActionLocal(item, tFile, activity) }
                    if (action == SameAction.Zero) {
                        //跳过
                        return@forEach
                    } else if (action == SameAction.One) {
                        //覆盖
                        tFile.delete()
                    }
                }
                //移动
                val result = SAFManager.moveLocalToUsb(item.file, targetFile)
                if (!result) {
                    failItem++
                } else {
                    sucLocalItemList.add(item)
                    //本地文件直接删除
                    DocumentsUtils.delete(HSApplication.mContext, item.file)
                }
                curItemNum++
                //主线程
                withContext(Dispatchers.Main) {
                    onceWrite?.invoke()
                    onceItem?.invoke(result)
                }
            }
        }
    }

    /**
     * 移动
     * 从USB到本地
     */
    suspend fun startMoveUsbToLocal(activity: Activity) {
        // As in the USB-to-local copy, a target folder that is null or missing ends the task
        // before any item is handled.
        val targetFile = localTargetPath
        if (targetFile == null || !targetFile.exists()) {
            return
        } else {
            opUsbFiles.forEach { item ->
                //优先检查是否有文件冲突
                val usbFile = item.usbFile
                val tFile = fileFindChild(targetFile, usbFile.name ?: "")
                if (tFile != null) {
                    val action =
                        withContext(Dispatchers.Main) { askSameActionUsb(item, tFile, activity) }
                    if (action == SameAction.Zero) {
                        //跳过
                        return@forEach
                    } else if (action == SameAction.One) {
                        //覆盖
                        tFile.delete()
                    }
                }
                //移动
                val result = SAFManager.moveUsbToLocal(usbFile, targetFile, activity)
                if (!result) {
                    failItem++
                } else {
                    sucUsbItemList.add(item)
                    // The USB source is deleted only after a successful move. The return value of
                    // delete is not checked, so the item stays counted as a success either way.
                    item.usbFile.delete()
                }

                curItemNum++
                //主线程
                withContext(Dispatchers.Main) {
                    onceWrite?.invoke()
                    onceItem?.invoke(result)
                }
            }
        }
    }

    /**
     * 移动
     * 从USB到USB
     */
    suspend fun startMoveUsbToUsb(activity: Activity) {
        val targetFile = usbTargetPath
        if (targetFile == null) {
            return
        } else {
            opUsbFiles.forEach { item ->
                val usbFile = item.usbFile
                //优先检查是否有文件冲突
                val tFile = fileFindChild(targetFile, usbFile.name ?: "")
                // This check comes before the clash prompt, as in startMoveLocalToLocal, so moving
                // an item into its own folder is only reported.
                if (usbFile.parentFile?.uri?.path==targetFile.uri.path){
                    //不改变时，相当于不操作
                    curItemNum++
                    withContext(Dispatchers.Main) {
                        reportSameDirectory()
                    }
                    return@forEach
                }
                if (tFile != null) {
                    val action =
                        withContext(Dispatchers.Main) { askSameActionUsb(item, tFile, activity) }
                    if (action == SameAction.Zero) {
                        //跳过
                        return@forEach
                    } else if (action == SameAction.One) {
                        //覆盖
                        tFile.delete()
                    }
                }
                //移动
                val result = SAFManager.moveUsbToUsb(usbFile, targetFile)
                if (!result) {
                    failItem++
                } else {
                    sucUsbItemList.add(item)
                    //删除源文件
                    item.usbFile.delete()
                }

                curItemNum++
                //主线程
                withContext(Dispatchers.Main) {
                    onceWrite?.invoke()
                    onceItem?.invoke(result)
                }
            }
        }
    }

    /**
     * 删除
     * 删除本地
     */
    suspend fun startDeleteLocal() {
        // Delete needs no target and no prompt. curSize grows by each item's size before the
        // delete is tried, so it includes failed items too: items of 3 MB and 2 MB where the
        // second fails leave curSize at 5 MB.
        opLocalFiles.forEach { item ->
            //删除前先累计文件大小
            curSize += LocalFileManger.getLocalFileSize(item.file)
            // An item that is already gone counts as deleted, so it ends up in sucLocalItemList.
            val result =
                if (item.file.exists())
                    DocumentsUtils.delete(HSApplication.mContext, item.file)
                else true

            if (result) {
                //删除成功需要记录
                sucLocalItemList.add(item)
            } else {
                // failNum rises only in the two delete methods, while failItem also counts copy
                // and move failures.
                failItem++//待选文件中该文件删除失败
                failNum++//删除失败的计数
            }

            curItemNum++
            //主线程
            withContext(Dispatchers.Main) {
                // Delete reports through onceItem only; onceWrite is not called here.
                onceItem?.invoke(result)
            }
        }
    }

    /**
     * 删除
     * 删除USB
     */
    suspend fun startDeleteUsb() {
        // This mirrors startDeleteLocal for DocumentFile items, taking each size from
        // SAFManager.getUsbFileSize.
        opUsbFiles.forEach { item ->
            //删除前先累计文件大小
            curSize += SAFManager.getUsbFileSize(item.usbFile)
            // exists is checked first, so an entry removed elsewhere counts as a success rather
            // than a failure.
            val result =
                if (item.usbFile.exists()) item.usbFile.delete()
                else true

            if (result) {
                //删除成功需要记录
                sucUsbItemList.add(item)
            } else {
                failItem++//待选文件中该文件删除失败
                failNum++//删除失败的计数
            }

            curItemNum++
            //主线程
            withContext(Dispatchers.Main) {
                onceItem?.invoke(result)
            }
        }
    }

    /**
     * 由list<HSFileItem>转换成list<LocalFileItem>
     */
    @JvmStatic
    fun hSFileItemList2LocalFileItemList(hSFileItemList: List<HSFileItem>): List<LocalFileItem> {
        // The capacity matches the input, so the list never needs to grow. Only file is set on
        // each new LocalFileItem, built from filePath, and every other field keeps its default.
        val result = ArrayList<LocalFileItem>(hSFileItemList.size)
        hSFileItemList.forEach {
            val item = LocalFileItem()
            item.file = File(it.filePath)
            result.add(item)
        }
        return result
    }

    /**
     * 在给定的目标文件夹中找名称与给定名称一致的文件
     */
    private fun fileFindChild(targetFile: File, name: String): File? {
        // listFiles returns null when targetFile is not a readable directory, and that case is
        // treated as no clash. The first child whose name matches exactly is returned.
        val files = targetFile.listFiles()
        files?.forEach {
            if (it.name == name) {
                return it
            }
        }
        return null
    }

    /**
     * 在USB目标文件夹中找名称与给定名称一致的文件，子文件列表只读取一次并缓存
     */
    private fun fileFindChild(targetFile: DocumentFile, name: String): DocumentFile? {
        // The listing is built at most once per task and reused for every later item;
        // cleanBeforeTask resets it to null.
        if (usbTargetList == null) {
            val list = arrayListOf<USBFileItem>()
            val files = targetFile.listFiles()
            files.forEach {
                val item = USBFileItem()
                item.usbFile = it
                item.name = it.name
                list.add(item)
            }
            usbTargetList = list
        }
        // Matching is exact on the cached names, and a null cached name never equals the non-null
        // name passed in.
        usbTargetList?.forEach {
            if (it.name == name) {
                return it.usbFile
            }
        }
        return null
    }
}
