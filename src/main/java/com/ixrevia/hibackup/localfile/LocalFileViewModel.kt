/*
 * Backs a local file browser by holding the current directory, its item list, the selection and
 * the scroll state, all exposed as LiveData or plain fields for the UI. Entering a child directory
 * calls saveCache to push the parent's list and scroll position onto the manager's stack. loadFile
 * later restores that entry, or else lists the directory on the IO dispatcher. initManager must
 * run before loadFile or saveCache, because manager is lateinit. Selection lives both in each
 * item's isSelect flag and in selectFileItems, and the select methods update both together.
 */
package com.ixrevia.hibackup.localfile

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.data.ListLiveData
import com.ixrevia.hibackup.data.LocalFileItem
import com.ixrevia.hibackup.saf.CacheData
import com.ixrevia.hibackup.saf.CacheDataManager
import com.ixrevia.hibackup.saf.SAFManager
import com.ixrevia.hibackup.saf.SAFOpBoard
import com.ixrevia.hibackup.utils.DocumentsUtils
import com.ixrevia.hibackup.utils.FileUIState
import com.ixrevia.hibackup.utils.FileUtil
import com.ixrevia.hibackup.utils.RegexUtil
import com.ixrevia.hibackup.utils.StorageHelper
import com.ixrevia.hibackup.utils.ToastUtil
import com.ixrevia.hibackup.utils.getString
import com.socks.library.KLog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LocalFileViewModel :ViewModel() {

    /**
     * Scroll restore data: the adapter position of the first visible row and that row's top in
     * pixels; loadFile resets both to 0, and transFinish sets them to -1.
     */
    var offset = 0
    var position = 0
    var disk: String = "local"
    var type = MutableLiveData<String>()
    var uiState = MutableLiveData<FileUIState>()

    var isAct = true

    /**
     * 当前路径文件列表
     */
    var fileItems = ListLiveData<LocalFileItem>()
    var isEdit = MutableLiveData<Boolean>()
    var selectFileItems = ListLiveData<LocalFileItem>()
    var currentFile = MutableLiveData<File>()
    lateinit var manager: CacheDataManager<LocalFileItem>
    var newFileFolder = MutableLiveData<LocalFileItem>()

    /**
     * Position of the selected row, with -1 meaning no row.
     */
    var selectPos = -1

    //先加载目录：确定当前目录，中途退出时，最后一次加载的必须是当前目录
    fun loadFile(file: File?) {
        // A null file, such as a parentFile that does not exist, leaves all state unchanged.
        file ?: return
        position = 0
        offset = 0
        selectPos = -1
        currentFile.value = file
        //在缓存栈中查找当前目录，找到则恢复缓存数据并弹出该项及其之后的缓存
        for ((index, data) in manager.dataStack.withIndex()) {
            if (currentFile.value?.path == data.current.file.path) {
                position = data.position
                offset = data.offset
                selectPos = data.selectItemPosition
                fileItems.value = data.fileItems
                for (i in index until manager.dataStack.size) {
                    manager.dataStack.pop()
                }
                KLog.i("UsbFileViewModel", "取出：" + data.current.file.path + ", " + fileItems.value.size)
                uiState.value = FileUIState.FINISH
                // Returning here skips the disk listing and uses the cached list as it is.
                return
            }
        }
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val files = LocalFileManger.getLocalFileList(file, type.value ?: "default")
                // Drops the result if the user has moved to another directory meanwhile, so the
                // last list posted is the current directory's.
                if (file != currentFile.value) return@withContext
                // postValue is used because this runs off the main thread.
                fileItems.postValue(files)
            }
        }
    }

    fun rename(oldName: String, name: String) {
        if (name.isNotEmpty()) {
            val selectItem = selectFileItems.value.getOrNull(0)
            selectItem ?: return
            val parent = selectItem.file.parent
            val newFile = File(parent, name)
            // An existing target name fails at once, without calling SAFManager.
            if (newFile.exists()) {
                ToastUtil.showShortToast(R.string.rename_fail)
            } else {
                val file = SAFManager.rename(selectItem.file, name)
                if (file == null) {
                    ToastUtil.showShortToast(R.string.rename_fail)
                } else {
                    // Points the in-memory item at the renamed file so later operations use the
                    // new path.
                    selectItem.file = file
                    ToastUtil.showShortToast(R.string.rename_success)
                }
            }
            // Edit mode ends after success or failure; an empty name changes nothing.
            isEdit.value = false
        }
    }

    fun transFinish() {
        selectPos = -1
        position = -1
        offset = -1

        // Removes, by path, the items listed in SAFOpBoard.sucLocalItemList, then calls
        // dataChanged because removing in place does not notify observers.
        fileItems.value.removeAll { SAFOpBoard.sucLocalItemList.any { a -> a.file.path == it.file.path } }
        fileItems.dataChanged()
    }

    fun loadCurrentFile() {
        loadFile(currentFile.value)

    }

    fun isRootNow(): Boolean {
        // Either the fragment's ROOT or the TF card path counts as the top, so loadBack never goes
        // above them.
        return currentFile.value?.absolutePath == LocalFileFragment.ROOT ||
                currentFile.value?.absolutePath == StorageHelper.TFCARD
    }

    fun loadBack() {
        if (!isRootNow()) {
            loadFile(currentFile.value?.parentFile)
        }
    }


    /**
     * @Description 改变本地一个item的选中状态
     * @param pos 列表中的位置
     */
    fun changeSelect(pos: Int) {
        // An out-of-range pos gives null and is ignored.
        val fileItem = fileItems.value.getOrNull(pos)

        fileItem?.let {
            if (it.isSelect) {
                it.isSelect = false
                selectFileItems.removeData(it)
            } else {
                it.isSelect = true
                selectFileItems.addData(it)
            }
        }
    }


    /**
     * @Description 全选
     */
    fun selectAll() {
        fileItems.value.forEach {
            it.isSelect = true
        }
        // Cleared first so items already selected are not added twice.
        selectFileItems.value.clear()
        selectFileItems.addDataList(fileItems.value)
    }


    /**
     * @Description 取消选中所有
     */
    fun unSelectAll() {
        fileItems.value.forEach {
            it.isSelect = false
        }
        selectFileItems.value = mutableListOf()
    }

    /**
     * 满足进入子文件时，之前的父文件信息先缓存下来
     * 1.记录最后加载过的文件路径和列表
     * 2.记录滑动位置
     */
    fun saveCache(
        recyclerView: RecyclerView,
        selectPos: Int,
        currentFileItem: LocalFileItem?
    ) {
        // A null currentFileItem caches nothing.
        currentFileItem?.let {
            manager.apply {
                pushData(CacheData<LocalFileItem>().apply {
                    current = LocalFileItem().apply {
                        file = currentFile.value
                    }
                    // Copies the list so later changes to the live list leave the cached one
                    // intact; the items themselves are shared.
                    fileItems = mutableListOf<LocalFileItem>().apply {
                        addAll(this@LocalFileViewModel.fileItems.value)
                    }

                    // Throws if the RecyclerView uses any other kind of layout manager.
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    // With no attached child, position and offset keep CacheData's defaults.
                    val view = layoutManager.getChildAt(0)
                    view?.let {
                        position = layoutManager.getPosition(it)
                        offset = it.top
                    }
                    selectItemPosition = selectPos
                })
            }
        }

    }

    fun initManager() {
        manager = if (type.value == "choose_path")
            CacheDataManager.getLocalChoosePathIns()
        else CacheDataManager.getLocalIns()
        // Each init starts with an empty history stack.
        manager.clearData()
    }

    fun createFolder(newName: String?) {
        if (TextUtils.isEmpty(newName)) {
            ToastUtil.showShortToast(R.string.name_not_null)
            return
        }
        // isEmpty has already rejected null, so the cast holds; names longer than 64 characters
        // are refused.
        if ((newName as String).length > 64) {
            ToastUtil.showShortToast(R.string.tip_create_folder)
            return
        }
        if (RegexUtil.isReName(newName)) {
            ToastUtil.showShortToast(getString(R.string.name_tip) + RegexUtil.rename)
            return
        }
        // Names starting with a dot are refused.
        if (newName.substring(0, 1) == ".") {
            ToastUtil.showShortToast(R.string.rename_no_point)
            return
        }
        val file = FileUtil.createNewFile(currentFile.value?.path, newName)
        if (DocumentsUtils.mkdirs(HSApplication.mContext, file)) {
            val fileItem = LocalFileItem()
            fileItem.file = file
            // The new folder goes to the top of the list, and newFileFolder tells observers which
            // item was created.
            fileItems.value.add(0, fileItem)
            fileItems.dataChanged()
            newFileFolder.value = fileItem
        } else {
            ToastUtil.showShortToast(getString(R.string.create_folder_fail))
        }
    }

    companion object {
        const val TAG = "LocalFileViewModel"
    }
}
