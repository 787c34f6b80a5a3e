/*
 * Appends timestamped lines to per-channel .log files in one cache folder, and keeps the channel
 * settings list as JSON in shared preferences. writeLogFile asks getLogFile for the target file.
 * getLogFile creates the folder if needed and deletes a file once it passes its size cap, so that
 * file starts again empty instead of rotating. getLogBean loads the saved settings. When the
 * stored list is missing, empty or a different length from defList, it builds copies of defList
 * instead and saves them. saveLogBean writes a list back. writeSizeFile appends one size-report
 * line covering every defList channel to SIZE_FILE.log.
 */
package com.ixrevia.hibackup.logger

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.saf.SAFHelper
import com.ixrevia.hibackup.utils.SharedPreferencesUtil
import com.ixrevia.hibackup.utils.ToolUtils
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Locale

object LogManager {

    private const val THREE_DAYS = 259200000 //  3天
    private const val TIME_DURATION = 1000 * 60 * 60 * 2 //  2小时
    private const val SINGLE_MAX_FILE_SIZE = 1024 * 1024   //日志大小单位 1M
    private val diskPath = ToolUtils.getCacheDirectory("external")
    /**
     * Every channel log and SIZE_FILE.log is created directly in this directory.
     */
    val folder = diskPath + File.separatorChar + "suneast"
    private val dateFormat = SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS", Locale.CHINA)
    private val minuteFormat = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.CHINA)
    /**
     * Default channels. Each logSize of 200 gives a 200 MiB cap in getLogFile, and the length of
     * this list is what getLogBean checks stored settings against.
     */
    private val defList = mutableListOf<LogBean>(
        LogBean("ALL", "All", "", false, 20 * 10),
        LogBean("SAFOpBoard", "SAFOpBoard", "", false, 20 * 10),
        LogBean(SAFHelper.TAG, "SAFHelper", "", false, 20 * 10),
        LogBean("MainActivity", "MainActivity", "", false, 20 * 10),
        LogBean("BackUpManager", "BackUpManager", "", false, 20 * 10),
        LogBean("BackUpUtil", "BackUpUtil", "", false, 20 * 10)
    )

    private const val ALL_LOG = "ALL"

    /**
     * Each call adds a newline, then the dateFormat timestamp, "---" and the content. An
     * IOException is swallowed after a best-effort flush and close.
     */
    fun  writeLogFile(all: Boolean, log: LogBean, content: String) {
            var fileWrt: FileWriter? = null
            // A null logName throws NullPointerException here. all = true selects the fixed 200
            // MiB cap instead of logSize.
            val file = getLogFile(all, log, folder, log.logName!!)
            var strMsg = content
            try {
                fileWrt = FileWriter(file, true)
                fileWrt.append("\n")
                strMsg = dateFormat.format(System.currentTimeMillis())+ "---" + strMsg
                fileWrt.append(strMsg)
                fileWrt.flush()
                fileWrt.close()
            } catch (e: IOException) {
                fileWrt?.apply {
                    try {
                        flush()
                        close()
                    } catch (er: IOException) {
                    }
                }
            }
    }
     /**
      * Appends a newline, then for each defList entry "<minute>---<name>---<size>M" followed by a
      * tab, all on one line.
      */
     private fun  writeSizeFile() {
            val file = File("$folder${File.separator}SIZE_FILE.log")
            var strMsg = ""
            // opening the writer is outside the try, so its failure propagates
            val fileWrt = FileWriter(file, true)
            fileWrt.append("\n")
            try {
                 defList.forEach { logBean ->
                     val logTag = logBean.logName
                     val f = File(folder, "${String.format("%s.log", logTag)}")
                     strMsg = minuteFormat.format(System.currentTimeMillis())+ "---" + logTag + "---"
                     // Divides to whole KiB with integer division first, then by 1024.0: 3,500,000
                     // bytes gives 3417, which prints as 3.34. A missing file has length 0 and
                     // reports 0.00M.
                     val size: Double = (f.length() / 1024 / 1024.toDouble())
                     strMsg += String.format("%.2f",size)
                     strMsg += "M"
                     fileWrt.append(strMsg)
                     fileWrt.append("\t")
                }
                fileWrt.flush()
                fileWrt.close()
            } catch (e: IOException) {
                fileWrt.apply {
                    try {
                        flush()
                        close()
                    } catch (er: IOException) {
                    }
                }
            }
    }


    /**
     * Resolves <fileName>.log inside folderName. The cap is 200 MiB when isChecked and logSize MiB
     * otherwise, e.g. logSize 20 gives 20,971,520 bytes. An oversized file is deleted so the
     * caller's append-mode writer starts a new empty file. A file exactly at the cap is kept.
     */
    private fun getLogFile(
        isChecked: Boolean,
        logBean: LogBean,
        folderName: String,
        fileName: String
    ): File {
        val folder = File(folderName)
        if (!folder.exists()) {
            folder.mkdirs()
        }
        val max = if (isChecked) 1024 * 1024 * 200 else SINGLE_MAX_FILE_SIZE * logBean.logSize
        var newFile = File(folder, "${String.format("%s.log", fileName)}")
        if (newFile.exists() && newFile.length() > max) {
            newFile.delete()
            newFile = File(folder, "${String.format("%s.log", fileName)}")
        }
        return newFile

    }
    /*
    * 获取日志列表
    * */
    fun getLogBean(): List<LogBean> {
        // The stored value is a JSON array. Gson parses the "" default to null, which sends
        // control to the defaults branch.
        val listStr = SharedPreferencesUtil.getParam(HSApplication.mContext, APP_LOG_CHECK, "")
        val list = mutableListOf<LogBean>()
        val listType: Type = object : TypeToken<List<LogBean>>() {}.type
        val gson = Gson()
        val listLog = gson.fromJson<List<LogBean>>(listStr as String, listType)
        // A size mismatch also resets, so changing how many entries defList has discards all saved
        // choices.
        if (listLog == null || listLog.isEmpty()||listLog.size != defList.size) {
            // Fresh copies leave defList unchanged when callers edit the returned beans. logPath
            // is not copied and stays null.
            defList.forEach { bean ->
                list.add(LogBean().apply {
                    logName = bean.logName
                    logTag = bean.logTag
                    logCheck = bean.logCheck
                    logSize = bean.logSize
                })
            }
            // Persisting the defaults lets the next call read them back instead of rebuilding
            // them.
            saveLogBean(list)
            return list
        }else{
            return listLog
        }
    }

    private const val APP_LOG_CHECK = "app_log_check"
    /*
    * 保存日志
    * */
    fun saveLogBean(listLog: List<LogBean>) {
        val gson = Gson()
        val listJson = gson.toJson(listLog)
        SharedPreferencesUtil.setParam(HSApplication.mContext, APP_LOG_CHECK, listJson)
    }
}
