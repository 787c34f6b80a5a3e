/*
 * Backs a file browser for attached USB storage reached through document files. The loaders choose
 * between a partition list, a partition root or a given folder, then fill the item list either
 * from a cached snapshot or from a background listing. saveCache pushes the folder being left onto
 * a per-mode stack, and loadFile pops it back on return so the scroll position and selection come
 * back too. Selection, rename, folder creation and transfer cleanup all edit the shared item list
 * in place and then signal observers.
 */
package com.ixrevia.hibackup.saf

import android.text.TextUtils
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.data.ListLiveData
import com.ixrevia.hibackup.data.USBFileItem
import com.ixrevia.hibackup.utils.FileUIState
import com.ixrevia.hibackup.utils.RegexUtil
import com.ixrevia.hibackup.utils.ToastUtil
import com.ixrevia.hibackup.utils.ToolUtils
import com.ixrevia.hibackup.utils.getPartOf
import com.ixrevia.hibackup.utils.getString
import com.socks.library.KLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UsbFileViewModel : ViewModel() {

    /**
     * Browsing mode, compared against the UsbFileFragment type constants; it picks the cache
     * instance and is passed to the file listing.
     */
    var type = MutableLiveData<String>()

    var uiState = MutableLiveData<FileUIState>()

    var isAct = true

    /**
     * Adapter position and pixel offset of the first visible row, used to restore scrolling; a
     * fresh load sets both to 0 and transFinish sets both to -1.
     */
    var position: Int = 0
    var offset: Int = 0

    var fileItems = ListLiveData<USBFileItem>()
    var isEdit: MutableLiveData<Boolean> = MutableLiveData()
    var selectFileItems = ListLiveData<USBFileItem>()

    var partList = ListLiveData<SAFHelper.USBState>()

    var showPartitionList = MutableLiveData<Boolean>()//是否显示分区列表
    var currentFile = MutableLiveData<DocumentFile>()//当前目录

    var selectPos: Int = -1

    var curPart = MutableLiveData<SAFHelper.USBState>()

    var newFileFolder = MutableLiveData<USBFileItem>()

    var renameResult = MutableLiveData<Boolean>()

    /**
     * Assigned only by initManager, so any load path that runs initManager must run before
     * loadPart or loadBack, which reach loadFile without it.
     */
    lateinit var manager: CacheDataManager<USBFileItem>

    fun load() {
        // A path-choosing session opens the stored target, then a pending fragment target is
        // tried, and otherwise the device root is shown.
        if (type.value == UsbFileFragment.TYPE_UP_CHOOSE_PATH) {
            loadTargetRoot(SAFOpBoard.usbTargetPath)
        } else if (UsbFileFragment.target != null) {
            changePath(UsbFileFragment.target)
        } else {
            loadRoot()
        }
    }

    private fun initManager() {
        manager = if (type.value == UsbFileFragment.TYPE_CHOOSE_PATH) {
            CacheDataManager.getUsbChoosePathIns()
        } else {
            CacheDataManager.getUsbIns()
        }
        // Clearing the cache whenever a new root is entered drops the folder history of any
        // earlier session in the same mode.
        manager.clearData()
    }

    fun changePath(path: DocumentFile?) {
        initManager()
        loadTargetRoot(path)
        // The pending target is cleared after use, so a later load() falls through to loadRoot.
        UsbFileFragment.target = null
    }

    private fun loadRoot() {
        initManager()
        if (SAFHelper.usbList.isEmpty()) {
            uiState.value = FileUIState.NO_USB
            return
        }
        partList.value = SAFHelper.usbList
        // With two or more partitions the user picks one first; with exactly one, its root opens
        // directly.
        if (hasPartition()) {
            KLog.i(TAG, "loadRoot : ${showPartitionList.value}")
            showPartitionList.value = true
            uiState.value = FileUIState.FINISH
        } else {
            curPart.value = partList.value!!.getOrNull(0)
            showPartitionList.value = false
            loadFile(curPart.value?.rootUri)
        }
    }

    fun rename(oldName: String, name: String) {
        if (name.isNotEmpty()) {
            // Only the first selected item is renamed; an empty name returns before isEdit is
            // reset.
            val item = selectFileItems.value!!.getOrNull(0)
            if (item != null) {
                if (SAFManager.rename(item.usbFile, name)) {
                    item.name = name
                    // The stored path is read again from the file's uri after the rename succeeds.
                    item.path = item.usbFile.uri.toString()
                    ToastUtil.showShortToast(R.string.rename_success)
                } else {
                    ToastUtil.showShortToast(R.string.rename_fail)
                }
                isEdit.value = false
            }
        }
    }

    private fun loadTargetRoot(usbFile: DocumentFile?) {
        initManager()
        if (SAFHelper.usbList.isEmpty()) {
            uiState.value = FileUIState.NO_USB
            return
        }
        // With no target the method returns without touching the UI state, unlike the empty-device
        // case above.
        if (usbFile == null) {
            return
        }
        partList.value = SAFHelper.usbList
        val part = getPartOf(usbFile)
        curPart.value = part
        showPartitionList.value = false
        loadFile(usbFile)
    }

    fun hasPartition() = SAFHelper.usbList.size > 1

    /**
     * Opens a partition at its root; from the partition list, [partIndex] is its row.
     */
    fun loadPart(part: SAFHelper.USBState?, fromPartList: Boolean = false, partIndex: Int = -1) {
        curPart.value = part
        showPartitionList.value = false
        loadFile(part?.rootUri)
    }

    fun loadFile(usbFile: DocumentFile?) {
        if (usbFile == null) {
            return
        }
        KLog.i(TAG, "loadFile : ${usbFile.uri.path}")
        // Scroll and selection reset to defaults here and are overwritten below if a cached
        // snapshot matches.
        position = 0
        offset = 0
        selectPos = -1
        if (showPartitionList.value == true) {
            showPartitionList.value = false
        }
        currentFile.value = usbFile
        // Cache hit: a snapshot whose folder path equals the requested one supplies items and
        // scroll state, and no listing runs. With three cached entries and a match at index 1, two
        // pops remove that entry and the one above it. The return right after the pops keeps the
        // loop from running on over the shortened stack.
        manager.dataStack.forEachIndexed { index, data ->
            if (currentFile.value?.uri?.path == data.current.usbFile.uri.path) {
                position = data.position
                offset = data.offset
                selectPos = data.selectItemPosition
                fileItems.value = data.fileItems
                // drop the matched entry and everything cached above it
                repeat(manager.dataStack.size - index) {
                    manager.dataStack.pop()
                }
                KLog.i(TAG, "取出：${data.current.usbFile.uri.path}, ${fileItems.value!!.size}")
                uiState.value = FileUIState.FINISH
                return
            }
        }
        uiState.value = FileUIState.LOADING
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                var items = SAFManager.getUsbFileList(usbFile, type.value ?: UsbFileFragment.TYPE_DEFAULT)

                // A result is dropped if the user moved to another folder while the listing ran,
                // so a slow listing cannot overwrite a newer folder.
                if (usbFile != currentFile.value) {
                    return@withContext
                }
                fileItems.postValue(items)
            }
        }
    }

    fun saveCache(recyclerView: RecyclerView, selectPos: Int, currentFileItem: USBFileItem?) {
        if (currentFileItem == null) {
            return
        }
        // Inside apply, position, offset and fileItems name the CacheData fields being built, so
        // the qualified this is needed to copy the view model's own list.
        manager.pushData(CacheData<USBFileItem>().apply {
            current = USBFileItem().apply {
                usbFile = currentFile.value
            }
            fileItems = mutableListOf<USBFileItem>().apply {
                addAll(this@UsbFileViewModel.fileItems.value!!)
            }
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            // A selected position of 0 stores the top of the list; otherwise the first attached
            // child gives its adapter position and its top edge in pixels.
            if (selectPos == 0) {
                position = 0
                offset = 0
            } else {
                layoutManager.getChildAt(0)?.apply {
                    position = layoutManager.getPosition(this)
                    offset = top
                }
            }
            selectItemPosition = selectPos
        })
    }

    fun isRootNow(): Boolean {
        // With several partitions, root means the partition list is showing; with one, it means
        // the folder has no parent.
        return if (hasPartition()) {
            showPartitionList.value == true
        } else {
            currentFile.value?.parentFile == null
        }
    }

    fun loadBack() {
        // At a partition root with only one partition this does nothing, which leaves leaving the
        // screen to the caller.
        if (currentFile.value?.parentFile != null) {
            loadFile(currentFile.value?.parentFile)
        } else if (hasPartition()) {
            showPartitionList.value = true
        }
    }

    fun changeSelect(pos: Int) {
        // Toggles one item and records its position so observers can refresh that row; -1 or a
        // position past the end matches nothing and changes nothing.
        fileItems.value!!.getOrNull(pos)?.also {
            if (it.isSelect) {
                it.isSelect = false
                fileItems.changedPos = pos
                selectFileItems.removeData(it)
            } else {
                it.isSelect = true
                fileItems.changedPos = pos
                selectFileItems.addData(it)
            }
        }
    }

    /**
     * Selects the row of [item], as a long press would.
     */
    fun changeSelectList(item: USBFileItem) = changeSelect(fileItems.value.indexOf(item))

    fun selectAll() {
        fileItems.value!!.forEach {
            it.isSelect = true
        }
        // Clearing first keeps the selection list free of duplicates when some items were already
        // selected.
        selectFileItems.value!!.clear()
        selectFileItems.addDataList(fileItems.value)
    }

    fun unSelectAll() {
        fileItems.value!!.forEach {
            it.isSelect = false
        }
        selectFileItems.value = mutableListOf()
    }

    fun transFinish() {
        selectPos = -1
        // The markers are set to -1 after a transfer, and the items whose transfer succeeded are
        // then taken out of the list.
        position = -1
        offset = -1
        //刷新目标页面
        fileItems.value!!.removeAll(SAFOpBoard.sucUsbItemList)
        fileItems.dataChanged()
    }

    fun createFolder(newName: String?) {
        if (TextUtils.isEmpty(newName)) {
            ToastUtil.showShortToast(R.string.name_not_null)
            return
        }
        newName!!
        // Checks run in order: empty, longer than 64 characters, characters rejected by RegexUtil,
        // then a leading dot. For example "abc" passes every check while ".cache" is refused by
        // the last one.
        if (newName.length > 64) {
            ToastUtil.showShortToast(R.string.tip_create_folder)
            return
        }
        if (RegexUtil.isReName(newName)) {
            ToastUtil.showShortToast(getString(R.string.name_tip) + RegexUtil.rename)
            return
        }
        if (newName.substring(0, 1) == ".") {
            ToastUtil.showShortToast(R.string.rename_no_point)
            return
        }
        currentFile.value?.also { currentFile ->
            val usbFile = SAFManager.createNewFolder(currentFile, newName)
            if (usbFile == null) {
                ToastUtil.showShortToast(getString(R.string.create_folder_fail))
            } else {
                val fileItem = USBFileItem().apply {
                    this.usbFile = usbFile
                    name = usbFile.name ?: ""
                    pinyinName = ToolUtils.getPingYin(name)
                    lastModified = usbFile.lastModified()
                    isDirectory = usbFile.isDirectory
                    length = usbFile.length()
                    path = usbFile.uri.toString()
                }
                // The new folder is put at the top of the list instead of listing the folder
                // again, and newFileFolder lets observers react to it.
                fileItems.value!!.add(0, fileItem)
                fileItems.dataChanged()
                newFileFolder.value = fileItem
            }
        }
    }

    companion object {
        const val TAG = "UsbFileViewModel"
    }

}
