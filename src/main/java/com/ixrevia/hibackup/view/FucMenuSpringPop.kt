/*
 * Builds a drop-down popup with up to four actions. The Builder collects an activity and one
 * callback per entry view id, build passes them to the private constructor, and show opens the
 * popup under an anchor view. The constructor inflates the layout once, hides each of the four
 * entries that has no callback, and gives every entry a click handler that first dismisses the
 * popup and then runs its callback.
 */
package com.ixrevia.hibackup.view

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import com.ixrevia.hibackup.R

/**
 * The more-menu of a USB file row: edit, rename and, for the files that can be backed up, photo
 * and video upload. An entry without a listener is not shown.
 */
class FucMenuSpringPop {

    class FucMenu private constructor(activity: Activity, listeners: Map<Int, () -> Unit>) {
        private val view = LayoutInflater.from(activity).inflate(R.layout.fuc_menu, null)
        private val popup = PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)

        init {
            // On older platform versions, PopupWindow needs a background drawable before outside
            // touches and Back dismiss it; an empty ColorDrawable provides one and draws nothing.
            popup.setBackgroundDrawable(ColorDrawable())
            for (id in listOf(R.id.menu_edit, R.id.menu_rename, R.id.menu_pic_upload, R.id.menu_movie_upload)) {
                val listener = listeners[id]
                view.findViewById<View>(id).apply {
                    visibility = if (listener == null) View.GONE else View.VISIBLE
                    // Hidden entries get this handler too; their listener is null, so the ?. call
                    // skips it after the dismiss.
                    setOnClickListener {
                        popup.dismiss()
                        listener?.invoke()
                    }
                }
            }
        }

        fun show(anchor: View) {
            popup.showAsDropDown(anchor)
        }

        class Builder {
            private var activity: Activity? = null
            private val listeners = HashMap<Int, () -> Unit>()

            fun attachToActivity(activity: Activity) = apply { this.activity = activity }
            fun setOnEditClickListener(listener: () -> Unit) = apply { listeners[R.id.menu_edit] = listener }
            fun setOnRenameClickListener(listener: () -> Unit) = apply { listeners[R.id.menu_rename] = listener }
            fun setOnPicUploadClickListener(listener: () -> Unit) = apply { listeners[R.id.menu_pic_upload] = listener }
            fun setOnMovieUploadClickListener(listener: () -> Unit) = apply { listeners[R.id.menu_movie_upload] = listener }
            /**
             * build throws if attachToActivity was not called first. Setting a listener twice for
             * the same entry keeps only the last one.
             */
            fun build() = FucMenu(activity!!, listeners)
        }
    }
}
