/*
 * Per-log settings; LogManager stores lists of these as JSON and multiplies logSize by 1 MiB.
 */
package com.ixrevia.hibackup.logger

data class LogBean(
    var logTag: String? = null,
    var logName: String? = null,
    var logPath: String? = null,
    var logCheck: Boolean = false,
    var logSize: Int = 20,
)
