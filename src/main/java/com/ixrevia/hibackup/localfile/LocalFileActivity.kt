package com.ixrevia.hibackup.localfile

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.utils.StatusBarUtil
import com.ixrevia.hibackup.view.IBackPress

/**
 * Hosts LocalFileFragment on the phone or the TF card (the "disk" extra, handed on as its
 * argument) and hands Back to it first.
 */
class LocalFileActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trans)
        StatusBarUtil.setStatusBarColor(this, R.color.back_ground)
        if (savedInstanceState == null) {
            val fragment = LocalFileFragment()
            fragment.arguments = intent.extras
            supportFragmentManager.beginTransaction().add(R.id.container, fragment).commit()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if ((supportFragmentManager.findFragmentById(R.id.container) as? IBackPress)?.onBackPress() != true) {
            super.onBackPressed()
        }
    }
}
