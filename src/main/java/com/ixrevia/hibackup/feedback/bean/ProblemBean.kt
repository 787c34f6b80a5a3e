package com.ixrevia.hibackup.feedback.bean

/** A problem type offered on the feedback form, and whether it is the chosen one. */
class ProblemBean(val problemName: String, var selected: Boolean)
