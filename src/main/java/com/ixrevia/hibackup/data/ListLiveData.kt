package com.ixrevia.hibackup.data

import androidx.lifecycle.MutableLiveData

/**
 * LiveData of a list whose value is never null. Each change through it notifies the observers;
 * after an in-place edit of value, call dataChanged.
 */
class ListLiveData<T> : MutableLiveData<List<T>>(mutableListOf()) {
    /** The row whose selection changed last, for observers that redraw one row. */
    var changedPos = -1

    override fun getValue(): MutableList<T> = super.getValue() as MutableList<T>

    // A list that cannot grow (emptyList(), listOf(x), as sortedWith gives) is copied, so that
    // value can always be edited in place; postValue comes through here too.
    override fun setValue(value: List<T>?) = super.setValue(value as? ArrayList<T> ?: ArrayList(value.orEmpty()))

    fun addData(item: T) {
        value.add(item)
        dataChanged()
    }

    fun removeData(item: T) {
        value.remove(item)
        dataChanged()
    }

    fun addDataList(list: List<T>) {
        value.addAll(list)
        dataChanged()
    }

    fun dataChanged() {
        value = value
    }
}
