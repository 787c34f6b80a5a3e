package com.ixrevia.hibackup.feedback.bean

/** The kind of report sent to the feedback server, sent as logType. */
enum class LogType {
    FEEDBACK
}

fun LogType.getValue(): Int = when (this) {
    LogType.FEEDBACK -> 1
}
