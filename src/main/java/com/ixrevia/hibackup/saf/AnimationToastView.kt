package com.ixrevia.hibackup.saf

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView

/**
 * A toast drawn over the activity: fades in, stays two seconds and fades out; green for a
 * success, red for a failure.
 */
class AnimationToastView(context: Context, message: String, isSuccess: Boolean) : AppCompatTextView(context) {
    init {
        text = message
        setTextColor(Color.WHITE)
        setBackgroundColor(if (isSuccess) Color.parseColor("#FF43A047") else Color.parseColor("#FFE53935"))
        val padding = (16 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding / 2, padding, padding / 2)
    }

    fun show() {
        val root = (context as? Activity)?.findViewById<ViewGroup>(android.R.id.content)
        if (root == null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
            return
        }
        root.addView(this, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        alpha = 0f
        animate().alpha(1f).setDuration(300).withEndAction {
            animate().alpha(0f).setStartDelay(2000).setDuration(300).withEndAction { root.removeView(this) }
        }
    }
}
