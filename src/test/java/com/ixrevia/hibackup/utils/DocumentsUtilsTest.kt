/*
 * Robolectric tests for DocumentsUtils. A tree grant is saved in SP under the card's mount path,
 * and isOnExtSdCard uses StorageHelper.TFCARD to decide whether a file is on the card.
 * getDocumentFile gives null when no grant is saved, and delete removes a folder recursively.
 * TFCARD is static state shared between tests.
 */
package com.ixrevia.hibackup.utils

import android.net.Uri
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class DocumentsUtilsTest {
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun noCard() {
        // Clears the static card path after each test, so a path set by one test cannot change the
        // result of the next.
        StorageHelper.TFCARD = ""
    }

    @Test
    fun treeUriIsSavedWhereTheHomePageReadsIt() {
        val uri = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A")
        DocumentsUtils.saveTreeUri(context, "/storage/1234-5678", uri)
        assertEquals(uri.toString(), SP.get("/storage/1234-5678", ""))
    }

    @Test
    fun onlyFilesUnderTheCardGoThroughItsTree() {
        StorageHelper.TFCARD = "/storage/1234-5678"
        assertTrue(DocumentsUtils.isOnExtSdCard(File("/storage/1234-5678/DCIM/a.jpg"), context))
        // This path begins with the card path as plain text but names another volume, and must not
        // count as being on the card.
        assertFalse(DocumentsUtils.isOnExtSdCard(File("/storage/1234-56789/a.jpg"), context))
        // on the card but no grant saved
        assertNull(DocumentsUtils.getDocumentFile(File("/storage/1234-5678/DCIM"), true, context))
    }

    @Test
    fun deleteRemovesAFolderWithItsContent() {
        val dir = Files.createTempDirectory("del").toFile()
        File(dir, "sub").mkdirs()
        File(dir, "sub/a.txt").writeText("a")
        assertTrue(DocumentsUtils.delete(context, dir))
        assertFalse(dir.exists())
    }
}
