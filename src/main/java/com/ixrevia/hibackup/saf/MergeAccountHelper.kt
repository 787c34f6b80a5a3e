package com.ixrevia.hibackup.saf

import android.app.Activity
import android.content.Intent
import android.provider.ContactsContract
import android.provider.Settings
import com.ixrevia.hibackup.backup.BackUpUtil
import com.ixrevia.hibackup.logger.XLog

/**
 * Before contacts files are merged: opens the phone's settings to add an account that keeps
 * contacts.
 */
object MergeAccountHelper {
    fun onCreateAccount(activity: Activity, files: ArrayList<String>, from: From) {
        XLog.i(BackUpUtil.TAG, "add an account before merging $files from $from")
        activity.startActivity(Intent(Settings.ACTION_ADD_ACCOUNT)
            .putExtra(Settings.EXTRA_AUTHORITIES, arrayOf(ContactsContract.AUTHORITY)))
    }
}
