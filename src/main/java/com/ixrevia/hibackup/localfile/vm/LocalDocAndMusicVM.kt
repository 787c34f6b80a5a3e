/*
 * Groups document files into DOC, XLS, PPT, PDF and TXT lists by file extension and publishes the
 * results through LiveData for the UI. loadData starts a LocalDataHelper task on the thread pool
 * and rebuilds the groups in its callback, while getDocTypeAndData rebuilds them from a list the
 * caller already holds. Both rebuild typeArray so that it starts with the "all" tab, followed by
 * one tab for each non-empty group. Selection counts are kept twice: as plain ints, which
 * getDocTypeAndData resets, and as LiveData, which loadData resets.
 */
package com.ixrevia.hibackup.localfile.vm

import android.os.AsyncTask
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.data.BaseViewModel
import com.ixrevia.hibackup.data.HSFileItem
import com.ixrevia.hibackup.localfile.LocalDataHelper
import com.ixrevia.hibackup.localfile.bean.DocType
import com.ixrevia.hibackup.utils.FileUIState
import com.ixrevia.hibackup.utils.getString
import kotlinx.coroutines.launch

class LocalDocAndMusicVM: BaseViewModel() {
    companion object {
        /**
         * Type codes stored in DocType and fileType. They tag tabs rather than positions: with
         * only PDF files, typeArray holds ALL then PDF, so PDF (5) sits at index 1.
         */
        const val ALL = 1
        const val DOC = 2
        const val XLS = 3
        const val PPT = 4
        const val PDF = 5
        const val TXT = 6
    }

    var uiState = MutableLiveData<FileUIState>()
    var allItems = MutableLiveData<ArrayList<HSFileItem>>()
    var fileType = MutableLiveData<Int>()
    var allSelectedNum = 0
    var docSelectedNum = 0
    var xlsSelectedNum = 0
    var pptSelectedNum = 0
    var pdfSelectedNum = 0
    var txtSelectedNum = 0
    /**
     * Filled only by getDocTypeAndData; loadData publishes its list through allItems instead.
     */
    var allDocItems = ArrayList<HSFileItem>()
    var docItems = ArrayList<HSFileItem>()
    var xlsItems = ArrayList<HSFileItem>()
    var pptItems = ArrayList<HSFileItem>()
    var pdfItems = ArrayList<HSFileItem>()
    var txtItems = ArrayList<HSFileItem>()
    var typeArray = ArrayList<DocType>()

    var allSelectedNumber = MutableLiveData<Int>()
    var docSelectedNumber = MutableLiveData<Int>()
    var xlsSelectedNumber = MutableLiveData<Int>()
    var pptSelectedNumber = MutableLiveData<Int>()
    var pdfSelectedNumber = MutableLiveData<Int>()
    var txtSelectedNumber = MutableLiveData<Int>()

    /**
     * Assigns LiveData.value directly, so it must be called on the main thread.
     */
    fun getDocTypeAndData(localDatas: List<HSFileItem>) {
        docItems.clear()
        xlsItems.clear()
        pptItems.clear()
        pdfItems.clear()
        txtItems.clear()
        typeArray.clear()
        allDocItems.clear()
        if (localDatas.isNotEmpty()) {
            localDatas.forEach {
                // The extension is the text after the last dot, lowercased, so "Report.DOCX" gives
                // "docx" and goes to docItems. A name with no dot gives lastIndexOf -1, so
                // substring(0) returns the whole name: "README" becomes "readme" and matches no
                // branch. Files with unmatched extensions join no group.
                when (it.fileName.substring(it.fileName.lastIndexOf(".") + 1).lowercase()) {
                    "doc" -> {
                        docItems.add(it)
                    }

                    "docx" -> {
                        docItems.add(it)
                    }

                    "pdf" -> {
                        pdfItems.add(it)
                    }

                    "ppt" -> {
                        pptItems.add(it)
                    }

                    "pptx" -> {
                        pptItems.add(it)
                    }

                    "xls" -> {
                        xlsItems.add(it)
                    }

                    "txt" -> {
                        txtItems.add(it)
                    }

                    "xlsx" -> {
                        xlsItems.add(it)
                    }
                }
            }
        }
        // The "all" tab is always added first, so typeArray is never empty, even for an empty
        // input.
        typeArray.add(DocType(getString(R.string.all), ALL))
        if (docItems.isNotEmpty()) {
            typeArray.add(DocType("DOC", DOC))
        }
        if (xlsItems.isNotEmpty()) {
            typeArray.add(DocType("XLS", XLS))
        }
        if (pptItems.isNotEmpty()) {
            typeArray.add(DocType("PPT", PPT))
        }
        if (pdfItems.isNotEmpty()) {
            typeArray.add(DocType("PDF", PDF))
        }
        if (txtItems.isNotEmpty()) {
            typeArray.add(DocType("TXT", TXT))
        }
        // Holds every input file, including those whose extension matched no group.
        allDocItems.addAll(localDatas)
        allSelectedNum = 0
        docSelectedNum = 0
        xlsSelectedNum = 0
        pptSelectedNum = 0
        pdfSelectedNum = 0
        txtSelectedNum = 0
        // Always ends on the ALL tab with FINISH, even for an empty list, where loadData reports
        // EMPTY instead.
        fileType.value = ALL
        uiState.value = FileUIState.FINISH
    }


    fun loadData(spanCount: Int) {
        // The try covers only helper setup, listener registration and the start of the task; the
        // callback runs later, outside it.
        viewModelScope.launch {
            try {
                uiState.value = FileUIState.LOADING
                val localWorker = LocalDataHelper.getHelper()
                localWorker.init(HSApplication.mContext, LocalDataHelper.DataType.DOCUMNET)
                // Registered before executeOnExecutor so that the task's result reaches this
                // listener.
                localWorker.setGetFileList(object : LocalDataHelper.GetFileList {
                    override fun getList(localDatas: ArrayList<HSFileItem>?) {
                        // Each load rebuilds the groups and tabs, as getDocTypeAndData does.
                        docItems.clear()
                        xlsItems.clear()
                        pptItems.clear()
                        pdfItems.clear()
                        txtItems.clear()
                        typeArray.clear()
                        if (!localDatas.isNullOrEmpty()) {
                            localDatas.forEach {
                                when (it.fileName.substring(it.fileName.lastIndexOf(".") + 1).lowercase()) {
                                    "doc" -> {
                                        docItems.add(it)
                                    }

                                    "docx" -> {
                                        docItems.add(it)
                                    }

                                    "pdf" -> {
                                        pdfItems.add(it)
                                    }

                                    "ppt" -> {
                                        pptItems.add(it)
                                    }

                                    "pptx" -> {
                                        pptItems.add(it)
                                    }

                                    "xls" -> {
                                        xlsItems.add(it)
                                    }

                                    "txt" -> {
                                        txtItems.add(it)
                                    }

                                    "xlsx" -> {
                                        xlsItems.add(it)
                                    }
                                }
                            }
                        }
                        typeArray.add(DocType(getString(R.string.all), ALL))
                        if (docItems.isNotEmpty()) {
                            typeArray.add(DocType("DOC", DOC))
                        }
                        if (xlsItems.isNotEmpty()) {
                            typeArray.add(DocType("XLS", XLS))
                        }
                        if (pptItems.isNotEmpty()) {
                            typeArray.add(DocType("PPT", PPT))
                        }
                        if (pdfItems.isNotEmpty()) {
                            typeArray.add(DocType("PDF", PDF))
                        }
                        if (txtItems.isNotEmpty()) {
                            typeArray.add(DocType("TXT", TXT))
                        }

                        // Zeroes the observed counters so that each new load starts with no
                        // selections shown.
                        allSelectedNumber.value = 0
                        docSelectedNumber.value = 0
                        xlsSelectedNumber.value = 0
                        pptSelectedNumber.value = 0
                        pdfSelectedNumber.value = 0
                        txtSelectedNumber.value = 0
                        // Publishes the full list, including files that joined no group.
                        allItems.value = localDatas
                        // For an empty result, fileType is left untouched and EMPTY is shown;
                        // otherwise the ALL tab is selected before FINISH is posted.
                        if (allItems.value!!.isEmpty()) {
                            uiState.value = FileUIState.EMPTY
                        } else {
                            fileType.value = ALL
                            uiState.value = FileUIState.FINISH
                        }
                    }
                })
                // THREAD_POOL_EXECUTOR runs the task in parallel with other AsyncTasks instead of
                // queuing it behind them on the serial default.
                localWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false)
            } catch (e: Exception) {
                e.printStackTrace()
                // Any exception while setting up or starting the helper marks the load as failed.
                uiState.value = FileUIState.FAIL
            }
        }
    }
}
