package com.ixrevia.hibackup.feedback.bean

import java.io.File

/** One feedback as sent to the feedback server; file is the zip that is uploaded first. */
class HSFeedbackBean {
    var errorMsg = ""
    var contact = ""
    var sourceOsVersion = ""
    var deviceModel = ""
    var deviceVersion = ""
    var logType = 0
    var errorCode = 0
    var sysModel = ""
    var accountId = -1L
    var checkId = ""
    var envInfo = ""
    var sourceId = ""
    var fileUrl = ""
    var msgType = 0
    // uploaded as a multipart file, not part of the message
    @Transient
    var file: File? = null
}
