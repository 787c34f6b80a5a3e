/*
 * Robolectric tests of ToolUtils.getCacheSize, which sums a folder and its subfolders into a size
 * string, and of FileUtil.createNewFile, which picks a name not yet taken in a folder.
 */
package com.ixrevia.hibackup.utils

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class FileUtilTest {
    private val dir = Files.createTempDirectory("fu").toFile()

    @Test
    fun cacheSizeIsExactlyZeroWhenEmpty() {
        val context = RuntimeEnvironment.getApplication()
        // the drawer hides the cache label on exactly "0.0B"
        assertEquals("0.0B", ToolUtils.getCacheSize(context, dir))
        assertEquals("0.0B", ToolUtils.getCacheSize(context, null))
        File(dir, "sub").mkdirs()
        File(dir, "sub/a").writeBytes(ByteArray(1536))
        // 1536 bytes is 1.5 × 1024, counted from a file one folder down.
        assertEquals("1.5KB", ToolUtils.getCacheSize(context, dir))
        assertEquals("2.0GB", FileUtil.formatFromSizeByByte(2L shl 30))
    }

    @Test
    fun newFileNeverTakesAnExistingName() {
        assertEquals("a.jpg", FileUtil.createNewFile(dir.path, "a.jpg").name)
        File(dir, "a.jpg").createNewFile()
        File(dir, "a(1).jpg").createNewFile()
        File(dir, "folder").mkdirs()
        // Both a.jpg and a(1).jpg exist, so the counter goes on to 2, placed before the extension.
        assertEquals("a(2).jpg", FileUtil.createNewFile(dir.path, "a.jpg").name)
        assertEquals("folder(1)", FileUtil.createNewFile(dir.path, "folder").name)
    }
}
