/*
 * Writes lines through XLog and reads LogManager's folder: a tag's line goes to that tag's own
 * file and to All.log, and a null message is written as "null". The second test changes a tag's
 * logCheck, saves the list with saveLogBean and reads it back through getLogBean.
 */
package com.ixrevia.hibackup.logger

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class XLogTest {
    @Test
    fun aLineLandsInTheFileOfItsTagAndInTheAllLog() {
        XLog.i("MainActivity", "usb attached")
        XLog.e("SAFOpBoard", null)
        val main = File(LogManager.folder, "MainActivity.log").readText()
        // The line ends with the tag and message after a "---" separator.
        assertTrue(main, main.endsWith("---MainActivity: usb attached"))
        assertFalse(main.contains("SAFOpBoard"))
        val all = File(LogManager.folder, "All.log").readText()
        assertTrue(all, all.contains("MainActivity: usb attached") && all.contains("SAFOpBoard: null"))
    }

    @Test
    fun logSettingsAreSaved() {
        val beans = LogManager.getLogBean()
        beans.first { it.logTag == "MainActivity" }.logCheck = true
        LogManager.saveLogBean(beans)
        assertEquals(true, LogManager.getLogBean().first { it.logTag == "MainActivity" }.logCheck)
    }
}
