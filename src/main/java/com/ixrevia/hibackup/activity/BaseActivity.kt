package com.ixrevia.hibackup.activity

import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.ixrevia.hibackup.R

/**
 * Base of the screens with the shared title bar (layout include_top_bar): a left button that
 * closes the screen by default, a centred title and a right button.
 */
open class BaseActivity : AppCompatActivity() {
    private lateinit var tvLeft: TextView
    private lateinit var tvTitle: TextView
    private lateinit var tvRight: TextView

    /**
     * Binds the title bar of the layout just set; call after setContentView.
     */
    fun initBaseActivity() {
        tvLeft = findViewById(R.id.tv_top_left)
        tvTitle = findViewById(R.id.tv_top_title)
        tvRight = findViewById(R.id.tv_top_right)
        tvLeft.setOnClickListener { onTopBarClickLeft() }
        tvRight.setOnClickListener { onTopBarClickRight() }
    }

    fun setCenterTitle(title: String?) {
        tvTitle.text = title
    }

    fun setCenterTitle(@StringRes title: Int) {
        tvTitle.setText(title)
    }

    /** An icon and a text for the left button; 0 leaves either out. */
    fun setLeftBtn(@DrawableRes icon: Int, @StringRes text: Int) = setButton(tvLeft, icon, text)

    /** An icon and a text for the right button; 0 leaves either out. */
    fun setRightBtn(@DrawableRes icon: Int, @StringRes text: Int) = setButton(tvRight, icon, text)

    fun setRightBtnColor(@ColorRes color: Int) {
        tvRight.setTextColor(ContextCompat.getColor(this, color))
    }

    fun setRightVisible(visibility: Int) {
        tvRight.visibility = visibility
    }

    fun setRightEnabled(enabled: Boolean) {
        tvRight.isEnabled = enabled
    }

    open fun onTopBarClickLeft() {
        finish()
    }

    open fun onTopBarClickRight() {
    }

    private fun setButton(button: TextView, icon: Int, text: Int) {
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
        button.text = if (text == 0) "" else getString(text)
    }
}
