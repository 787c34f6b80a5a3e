package com.ixrevia.hibackup.data

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixrevia.hibackup.utils.FileUIState

/**
 * ViewModel of the image picker (LocalSelectImgActivity): the selected images and the page state.
 */
class LocalFileModel : ViewModel() {
    val selectItems = SelectItems()
    val uiState = MutableLiveData<FileUIState>()

    /**
     * The selection; items are compared by identity, and each change notifies the observers.
     */
    class SelectItems : MutableLiveData<ArrayList<HSFileItem>>(ArrayList()) {
        override fun getValue(): ArrayList<HSFileItem> = super.getValue()!!

        fun addFile(item: HSFileItem) = change { add(item) }

        fun removeFile(item: HSFileItem) = change { remove(item) }

        fun removeFileList(list: ArrayList<HSFileItem>) = change { removeAll(list) }

        fun hasFile(item: HSFileItem) = value.contains(item)

        /** True when every item of the list is selected. */
        fun hasFileList(list: List<HSFileItem>) = value.containsAll(list)

        private fun change(edit: ArrayList<HSFileItem>.() -> Unit) {
            value.edit()
            value = value
        }
    }
}
