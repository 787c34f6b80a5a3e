package com.ixrevia.hibackup.feedback.bean

/** The problem type of a feedback, sent as errorCode and sysModel. */
enum class ErrorType {
    FUNCTION, ADVICE, OTHER
}

fun ErrorType.getValue(): Int = when (this) {
    ErrorType.FUNCTION -> 1
    ErrorType.ADVICE -> 2
    ErrorType.OTHER -> 3
}

fun ErrorType.getStringValue(): String = when (this) {
    ErrorType.FUNCTION -> "function"
    ErrorType.ADVICE -> "advice"
    ErrorType.OTHER -> "other"
}
