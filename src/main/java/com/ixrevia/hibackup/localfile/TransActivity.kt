/*
 * Hosts the file browsers in R.id.container and picks the first one from the "type" extra.
 * "upload_choose_path" opens the USB browser directly. Otherwise the chooser is shown only when a
 * USB partition or TF card exists, and the phone browser opens in all other cases. Back presses go
 * first to fragments implementing IBackPress. A result for request 888 binds a granted tree URI to
 * the USB entry whose name appears in it.
 */
package com.ixrevia.hibackup.localfile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.saf.SAFHelper
import com.ixrevia.hibackup.saf.UsbFileFragment
import com.ixrevia.hibackup.utils.SharedPreferencesUtil
import com.ixrevia.hibackup.utils.StatusBarUtil
import com.ixrevia.hibackup.utils.StorageHelper
import com.ixrevia.hibackup.view.IBackPress

class TransActivity : AppCompatActivity() {
    var fragment: Fragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trans)
        StatusBarUtil.setStatusBarColor(this, R.color.back_ground)

        // A recreated screen keeps the fragment that the manager restored.
        fragment = supportFragmentManager.findFragmentById(R.id.container)
        if (fragment == null) {
            when (intent.getStringExtra("type") ?: "default"){
                "upload_choose_path" -> {
                    fragment = UsbFileFragment()
                }
                else -> {
                    if (SAFHelper.usbList.size == 0 && StorageHelper.TFCARD.isNullOrEmpty()) {
                        fragment = LocalFileFragment()
                    }
                    else {
                        fragment = SelectPhoneOrUsbFragment()
                    }
                }
            }
        }

        // A restored fragment is already attached, so it is only shown; adding it a second time
        // would throw IllegalStateException.
        fragment?.let {
            if (it.isAdded) {
                supportFragmentManager.beginTransaction().show(it).commitAllowingStateLoss()
            }
            else {
                supportFragmentManager.beginTransaction().add(R.id.container, it).commitAllowingStateLoss()
            }
        }

    }


    override fun onBackPressed() {
        var isInterceptBackPress = false

        // The loop goes newest fragment first and does not stop early, so every IBackPress
        // fragment is asked and the last answer wins. For example, if the top fragment returns
        // true and the one below returns false, the activity's default Back still runs.
        for (it in supportFragmentManager.fragments.reversed()) {
            if (it is IBackPress) {
                isInterceptBackPress = it.onBackPress()
            }
        }



        if (!isInterceptBackPress) {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Tree URI granted for a USB partition: bind it to the matching entry
        if (requestCode == 888 && resultCode == Activity.RESULT_OK) {
            // The permission is saved before any name matching, so it is stored even when no USB
            // entry matches.
            SAFHelper.savePermission(this, data)

            for (i in 0 until SAFHelper.usbList.size) {

                // A substring test on the URI string means every entry whose name occurs in it
                // matches, including several entries at once.
                if (data?.dataString?.contains(
                        SAFHelper.usbList[i].name
                    ) == true
                ) {
                    // A null data URI returns from the whole method, which skips this entry and
                    // any later ones.
                    SAFHelper.usbList[i].rootUri = DocumentFile.fromTreeUri(this, data.data ?: return)
                    SAFHelper.initUsedSize(SAFHelper.usbList[i])

                    // The URI string is persisted under the partition name, so the grant can be
                    // found again by name.
                    SharedPreferencesUtil.setParam(
                        this,
                        SAFHelper.usbList[i].name,
                        data.data.toString()
                    )
                }
            }
        }
    }

    companion object {
        const val PHONE_USB = "PHONE_USB"
        const val USB = "USB"
    }
}
