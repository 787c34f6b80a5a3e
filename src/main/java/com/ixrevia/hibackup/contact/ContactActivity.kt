/*
 * Lists the phone's contact names with their count and shows when the contacts were last backed
 * up, with a button that starts a contacts-only backup through BackUpUtil. The screen reloads on
 * the EventBus strings "BACK_UP_SUC" and "RECOVER_CONTACT", for which it registers in onCreate and
 * unregisters in onDestroy.
 */
package com.ixrevia.hibackup.contact

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.activity.BaseActivity
import com.ixrevia.hibackup.backup.BackUpUtil
import com.ixrevia.hibackup.data.Constant
import com.ixrevia.hibackup.saf.SAFHelper
import com.ixrevia.hibackup.utils.ToastUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The phone's contacts by name with their count, the last contact backup, and a button that backs
 * the contacts up to the USB drive.
 */
class ContactActivity : BaseActivity() {
    val adapter = object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.contact_item) {
        override fun convert(holder: BaseViewHolder, item: String) {
            holder.setText(R.id.tv_contact_name, item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)
        initBaseActivity()
        setCenterTitle(R.string.contact)
        findViewById<RecyclerView>(R.id.rv_contact).apply {
            layoutManager = LinearLayoutManager(this@ContactActivity)
            adapter = this@ContactActivity.adapter
        }
        findViewById<View>(R.id.btn_backup_contact).setOnClickListener {
            // Only checks that some drive is listed; startBackUp itself reports when none of them
            // has a root.
            if (SAFHelper.usbList.isEmpty()) {
                ToastUtil.showShortToast(R.string.insert_usb)
            } else {
                BackUpUtil.startBackUp(this, listOf(Constant.FileType.contact))
            }
        }
        EventBus.getDefault().register(this)
        refresh()
    }

    private fun refresh() {
        val time = BackUpUtil.getLastBackUpTime(this, Constant.FileType.contact).lastBackUpTime
        findViewById<TextView>(R.id.tv_backup_time).apply {
            // A time of 0 means never backed up, so the line is hidden.
            visibility = if (time > 0) View.VISIBLE else View.GONE
            text = getString(R.string.last_backup_time, BackUpUtil.timeFormat(time))
        }
        // The names are read on the IO dispatcher; lifecycleScope cancels the load when the screen
        // is destroyed first.
        lifecycleScope.launch {
            val names = withContext(Dispatchers.IO) { BackUpUtil.getContactInfoOnlyName(this@ContactActivity) }
            findViewById<TextView>(R.id.tv_contact_count).text = names.size.toString() + getString(R.string.contact_count)
            adapter.setList(names)
        }
    }

    /**
     * Delivered on the main thread because refresh touches views; any other string posted on the
     * bus is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(message: String) {
        if (message == "BACK_UP_SUC" || message == "RECOVER_CONTACT") {
            refresh()
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
