/*
 * Tests that ListLiveData sends the whole list to observers after each change, also after a direct
 * edit followed by dataChanged, and that the picker's selection matches items by identity, not by
 * path. Observers record copies, since the same list object is changed in place.
 */
package com.ixrevia.hibackup.data

import android.os.Looper
import androidx.lifecycle.Observer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ListLiveDataTest {
    @Test
    fun everyChangeReachesTheObservers() {
        val list = ListLiveData<String>()
        val seen = mutableListOf<List<String>>()
        // toList copies, or every entry recorded would be the one live list.
        list.observeForever(Observer { seen.add(it.toList()) })
        list.addData("a")
        list.addDataList(listOf("b", "c"))
        list.removeData("b")
        list.value.add("d")
        list.dataChanged()
        // The first entry, an empty list, arrives when the observer is added.
        assertEquals(listOf(emptyList(), listOf("a"), listOf("a", "b", "c"), listOf("a", "c"), listOf("a", "c", "d")), seen)
        // a listing of one entry, posted from the IO thread, then a new folder added at the top
        list.postValue(listOf("x"))
        // postValue is delivered only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        // After postValue of a read-only list, the value still takes an add at the top.
        list.value.add(0, "new")
        assertEquals(listOf("new", "x"), list.value)
    }

    @Test
    fun pickerSelectionNotifiesAndComparesByIdentity() {
        val selection = LocalFileModel().selectItems
        var changes = 0
        selection.observeForever { changes++ }
        val a = HSFileItem().apply { filePath = "/a.jpg" }
        val sameName = HSFileItem().apply { filePath = "/a.jpg" }
        selection.addFile(a)
        assertTrue(selection.hasFile(a))
        assertTrue(!selection.hasFile(sameName))
        assertTrue(!selection.hasFileList(listOf(a, sameName)))
        selection.removeFileList(arrayListOf(a))
        assertEquals(0, selection.value.size)
        // 3 = the emission sent when the observer is added, the add, and the remove.
        assertEquals(3, changes)
    }
}
