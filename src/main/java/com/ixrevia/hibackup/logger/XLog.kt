package com.ixrevia.hibackup.logger

import android.util.Log

/**
 * App log: each line goes to logcat and, through LogManager, to the log file of the LogBean
 * whose logTag is the tag and to the ALL log.
 */
object XLog {
    private const val TAG = "XLog"
    private const val ALL = "ALL"

    @JvmStatic
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
        write(tag, msg)
    }

    @JvmStatic
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
        write(tag, msg)
    }

    @JvmStatic
    fun e(msg: String) = e(TAG, msg)

    @JvmStatic
    fun e(tag: String, msg: Any?) {
        Log.e(tag, msg.toString())
        write(tag, msg.toString())
    }

    // Lines come from the main and IO threads; one at a time keeps them whole.
    @Synchronized
    private fun write(tag: String, msg: String) {
        LogManager.getLogBean().filter { it.logTag == tag || it.logTag == ALL }.forEach {
            LogManager.writeLogFile(it.logTag == ALL, it, "$tag: $msg")
        }
    }
}
