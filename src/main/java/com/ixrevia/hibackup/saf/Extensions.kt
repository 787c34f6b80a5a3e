package com.ixrevia.hibackup.saf

import android.content.Context
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.ixrevia.hibackup.utils.ToastUtil

/**
 * The string in the locale the context is showing now.
 */
fun Context.getLocaleString(@StringRes id: Int): String = resources.getString(id)

fun Fragment.showToast(msg: String) = ToastUtil.showShortToast(msg)
