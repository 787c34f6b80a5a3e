/*
 * Adds a floating menu to the bottom-end corner of the activity's content frame and keeps it
 * hidden until show is called. The add button opens and closes the entries panel. Each upload
 * entry calls showClick with its position; showClick builds an Intent for the matching picker
 * activity, stores the visible USB folder in SAFOpBoard.usbTargetPath and starts the activity. The
 * new-folder entry closes the panel and passes the click to the callback set on the Builder.
 */
package com.ixrevia.hibackup.view

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.activity.LocalSelectImgActivity
import com.ixrevia.hibackup.localfile.LocalFileActivity
import com.ixrevia.hibackup.localfile.LocalMusicAndDocListActivity
import com.ixrevia.hibackup.saf.SAFOpBoard
import com.ixrevia.hibackup.saf.UsbFileFragment

/**
 * The add menu floating over the USB tab: its button opens entries that bring phone files (any
 * file, images, music, documents) into the USB folder on screen, and one that makes a folder.
 */
class UploadSpringPop {

    /**
     * The activity and the callback may both be null. With no activity nothing is inflated, and
     * every method then does nothing.
     */
    class UploadMenu private constructor(private val activity: Activity?, private val outClick: ((View) -> Unit)?) {
        private val entries = listOf(R.id.upload_file, R.id.upload_image, R.id.upload_music, R.id.upload_doc)
        private val view: View? = activity?.let {
            val content = it.findViewById<FrameLayout>(android.R.id.content)
            // The menu is inflated against the content frame with attachToRoot false so its layout
            // params resolve, then added with bottom-end gravity.
            LayoutInflater.from(it).inflate(R.layout.upload_menu, content, false).also { menu ->
                content.addView(menu, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END))
                menu.visibility = View.GONE
            }
        }

        init {
            view?.findViewById<View>(R.id.upload_add)?.setOnClickListener { expand(!isExpanded()) }
            // Each view passes its own position in entries to showClick.
            entries.forEachIndexed { index, id -> view?.findViewById<View>(id)?.setOnClickListener { showClick(index) } }
            view?.findViewById<View>(R.id.upload_folder)?.setOnClickListener {
                expand(false)
                outClick?.invoke(it)
            }
        }

        /**
         * The panel's visibility is the only open or closed state; a missing view counts as
         * closed.
         */
        private fun isExpanded() = view?.findViewById<View>(R.id.upload_entries)?.visibility == View.VISIBLE

        private fun expand(open: Boolean) {
            view?.findViewById<View>(R.id.upload_entries)?.visibility = if (open) View.VISIBLE else View.GONE
        }

        fun show() {
            // show always starts with the entries collapsed.
            expand(false)
            view?.visibility = View.VISIBLE
        }

        fun hide() {
            view?.visibility = View.GONE
        }

        /**
         * Runs entry [index]: 0 any phone file, 1 images, 2 music, 3 documents.
         */
        fun showClick(index: Int) {
            val activity = activity ?: return
            expand(false)
            // Index 2 and index 3 both open the music and document list with index + 1, so music
            // sends 3 and documents 4; any other index also ends up there. Every intent carries
            // isUpload true.
            val intent = when (index) {
                0 -> Intent(activity, LocalFileActivity::class.java).putExtra("type", UsbFileFragment.TYPE_UPLOAD)
                1 -> Intent(activity, LocalSelectImgActivity::class.java)
                    .putExtra(LocalSelectImgActivity.FROM, LocalSelectImgActivity.IMAGE)
                else -> Intent(activity, LocalMusicAndDocListActivity::class.java).putExtra("index", index + 1)
            }.putExtra("isUpload", true)
            // the files go into the folder the USB tab shows
            (activity as? FragmentActivity)?.supportFragmentManager?.fragments
                ?.firstOrNull { it is UsbFileFragment && it.isVisible }
                ?.let { SAFOpBoard.usbTargetPath = (it as UsbFileFragment).viewModel.currentFile.value }
            // The target path is stored before the activity starts. When no UsbFileFragment is
            // visible, or the host is not a FragmentActivity, the previous path stays in place.
            activity.startActivity(intent)
        }

        class Builder {
            private var activity: Activity? = null
            private var outClick: ((View) -> Unit)? = null

            /**
             * Accepts a null activity; build passes the null through as well.
             */
            fun attachToActivity(activity: Activity?) = apply { this.activity = activity }

            /** The new-folder entry. */
            fun setOutClickListener(listener: (View) -> Unit) = apply { outClick = listener }

            /**
             * Each build adds one more menu view to the activity's content frame.
             */
            fun build() = UploadMenu(activity, outClick)
        }
    }
}
