package com.ixrevia.hibackup.feedback.bean

/** The feedback server's answer: code 200 on success, and the uploaded file's URL for an upload. */
class HSFeedbackResult {
    var code = 0
    var msg = ""
    var data = FileResp()
}

class FileResp {
    var fileUrl = ""
}
