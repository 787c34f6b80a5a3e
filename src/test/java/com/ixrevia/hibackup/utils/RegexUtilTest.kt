/*
 * Checks that RegexUtil.isReName flags names holding any character of RegexUtil.rename and accepts
 * ordinary names.
 */
package com.ixrevia.hibackup.utils

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RegexUtilTest {
    @Test
    fun renameRefusesTheCharactersItNames() {
        RegexUtil.rename.forEach { assertTrue("$it", RegexUtil.isReName("a${it}b")) }
        listOf("photo 1.jpg", ".hidden", "备份(2).tar.gz", "a-b_c").forEach { assertFalse(it, RegexUtil.isReName(it)) }
    }
}
