package com.ixrevia.hibackup.feedback

import com.ixrevia.hibackup.feedback.bean.FeedbackPictureBean
import java.io.File

/** The pictures chosen for the feedback being written, and the zip made to upload it. */
object FeedbackPictureManager {
    private val feedList = ArrayList<FeedbackPictureBean>()

    // set by FeedbackActivity before it zips the feedback's files
    var FEEDBACK_ZIP_PATH = ""

    fun getFeedList(): ArrayList<FeedbackPictureBean> = feedList

    fun deleteTempZipFile() {
        if (FEEDBACK_ZIP_PATH.isNotEmpty()) {
            File(FEEDBACK_ZIP_PATH).delete()
        }
    }

    interface ActivityInfoInf {
        fun getActivityInfo_2(): Boolean
    }
}
