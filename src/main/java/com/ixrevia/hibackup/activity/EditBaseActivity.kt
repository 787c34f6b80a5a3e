/*
 * Base activity that hides the soft keyboard when a touch goes down outside the focused EditText.
 * On each ACTION_DOWN, dispatchTouchEvent asks isShouldHideInput to compare the touch against the
 * field's window bounds; if it is outside, the keyboard is hidden and focus cleared before normal
 * dispatch. Other events go to the view tree first and fall back to onTouchEvent.
 */
package com.ixrevia.hibackup.activity

import android.content.Context
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.ixrevia.hibackup.R

/**
 * 从文本框以外区域点击，隐藏键盘
 */
open class EditBaseActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_base)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val action = ev.action
        if (action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (isShouldHideInput(v, ev)) {
                val imm = (this.getSystemService(Context.INPUT_METHOD_SERVICE)) as InputMethodManager
                imm.hideSoftInputFromWindow(v?.windowToken, 0)
                // Clearing focus removes the cursor, so the next down compares against the newly
                // focused view or none.
                v?.clearFocus()
            }
            return super.dispatchTouchEvent(ev)
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (window.superDispatchTouchEvent(ev)) {
            return true
        }
        return onTouchEvent(ev)
    }

    /**
     * 是否隐藏键盘
     */
    fun isShouldHideInput(v: View?, event: MotionEvent?): Boolean {
        // A null focus, a focused view that is not an EditText, or a null event returns false, so
        // the keyboard stays.
        if (v != null && v is EditText && event != null) {
            val leftTop = intArrayOf(0, 0)
            v.getLocationInWindow(leftTop)
            val left = leftTop[0]
            val top = leftTop[1]
            val bottom: Int = top + v.getHeight()
            // Edge checks are strict: for a field at left 40 with width 200, x of 40 or 240 counts
            // as outside, while 41 through 239 count as inside.
            val right = left + v.getWidth()
            // 点击控件以外的地方，隐藏键盘
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom)
        }
        return false
    }
}
