/*
 * Abstract breadcrumb bar over a hierarchy of items of type T. Subclasses supply the root test,
 * the parent, the path and the display name. Setting root clears the bar. Setting currentFile then
 * rebuilds the whole trail, trims it back to an existing crumb, or appends one crumb. Each crumb
 * keeps its item in the view tag and reports clicks through onClick, except when it is already
 * current. Set root before currentFile, because addRootItem adds nothing while root is null.
 */
package com.ixrevia.hibackup.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.documentfile.provider.DocumentFile
import com.ixrevia.hibackup.R
import com.socks.library.KLog

/**
 * 导航栏
 */
abstract class NaviBar<T> : FrameLayout {


    companion object {
        const val TAG = "NaviBar"
        const val TYPE_DEFAULT = "default"
    }

    /**
     * Attributes are read by index: index 0 is selectPath and index 1 is type. Property
     * initializers run before this body, so these assignments take effect.
     */
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        val typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.NaviBar)
        selectPath = typedArray.getBoolean(0, false)
        type = typedArray.getString(1)
        typedArray.recycle()
        view = LayoutInflater.from(context).inflate(R.layout.include_navi, null)
        addView(view)
    }

    constructor(context: Context) : this(context, null)


    private var type: String? = ""
    /**
     * 阴影是否可见
     */
    fun setShadowVisible(visible: Boolean) {
        findViewById<ImageView>(R.id.shadow).visibility = if (visible) View.VISIBLE else View.GONE
    }

    private lateinit var view: View

    var onClick: ((T?) -> Unit)? = null

    private var selectPath = false

    abstract fun isRoot(file: T?): Boolean
    abstract fun parent(file: T?): T?
    abstract fun absolutePath(file: T?): String
    abstract fun name(file: T?): String

    /**
     * The root crumb goes in its own container, apart from the path crumbs. Its click tag is
     * compared with currentFile as a DocumentFile.
     */
    open fun addRootItem() {
        var root=root
        if (root==null){
            return
        }
        val itemView = LayoutInflater.from(context).inflate(R.layout.file_navi_root_item, null)
        val itemName = itemView.findViewById<TextView>(R.id.mTvNaviItem)
        itemName.text = root(root)
        itemView.tag = root
        itemView.setOnClickListener {
            if (it.tag as DocumentFile != currentFile) {
                onClick?.invoke(it.tag as T?)
            }
        }
        findViewById<LinearLayout>(R.id.llDiskRootPath).addView(itemView)
    }

    open fun root(file: T?) = name(file)

    /**
     * For example, if the bar shows A, B, C, D and currentFile is set to B, the scan finds index 1
     * and removes C and D. B itself stays, because the index check comes after the match.
     */
    var currentFile: T? = null
        set(value) {
            field = value
            findViewById<LinearLayout>(R.id.llNavi).visibility = View.VISIBLE
            if (isRoot(field)) {
                findViewById<LinearLayout>(R.id.llDiskRootPath).removeAllViews()
                findViewById<LinearLayout>(R.id.mLinearTopNavi).removeAllViews()
                addRootItem()
                return
            }

            val waitRemoveList = ArrayList<View>()
            var topView = Int.MAX_VALUE
            for (i in 0 until findViewById<LinearLayout>(R.id.mLinearTopNavi).childCount) {
                val child = findViewById<LinearLayout>(R.id.mLinearTopNavi).getChildAt(i)
                if (absolutePath(child.tag as T) == absolutePath(value)) {
                    topView = i
                }

                if (i > topView) {
                    waitRemoveList.add(child)
                }
            }
            for (child in waitRemoveList) {
                findViewById<LinearLayout>(R.id.mLinearTopNavi).removeView(child)
            }
            // A matched crumb means the trail is already correct once it has been trimmed.
            if (topView != Int.MAX_VALUE) {
                return
            }

            // An empty root container means the bar is new or was cleared by root, so the full
            // trail is rebuilt. The loop relies on parent eventually reaching an item for which
            // isRoot is true.
            if (findViewById<LinearLayout>(R.id.llDiskRootPath).childCount == 0) {
                addRootItem()
                var file = value
                // Build the breadcrumb from the current file up to the root
                while (!isRoot(file)) {
                    KLog.i(TAG, absolutePath(file))
                    val itemView = LayoutInflater.from(context).inflate(R.layout.file_navi_item, null)
                    val itemName = itemView.findViewById<TextView>(R.id.mTvNaviItem)
                    itemName.text = name(file)
                    itemView.tag = file
                    itemView.setOnClickListener {
                        if (absolutePath(it.tag as T) != absolutePath(currentFile)) {
                            onClick?.invoke(it.tag as T?)
                        }
                    }
                    // Because the walk goes upward and each crumb is inserted at index 0, the
                    // crumbs end up ordered from the root down to value.
                    findViewById<LinearLayout>(R.id.mLinearTopNavi).addView(itemView, 0)

                    file = parent(file)
                }


            } else {
                // Otherwise only value is appended at the end. This matches the trail when value
                // is a child of the last crumb.
                val itemView = LayoutInflater.from(context).inflate(R.layout.file_navi_item, null)
                val itemName = itemView.findViewById<TextView>(R.id.mTvNaviItem)
                itemName.text = name(value)
                itemView.tag = value
                itemView.setOnClickListener {
                    if (absolutePath(it.tag as T?) != absolutePath(currentFile)) {

                        onClick?.invoke(it.tag as T?)
                    }
                }
                findViewById<LinearLayout>(R.id.mLinearTopNavi).addView(itemView)
            }
            // The scroll is posted so it runs after the new crumb is laid out, which keeps the
            // newest crumb in view.
            findViewById<HorizontalScrollView>(R.id.mTopNaviScroll).post {
                findViewById<HorizontalScrollView>(R.id.mTopNaviScroll).fullScroll(View.FOCUS_RIGHT)
            }
        }

    /**
     * Clearing both containers makes the next currentFile assignment rebuild the trail from this
     * root.
     */
    var root:T?=null
        set(value) {
            field=value
            findViewById<LinearLayout>(R.id.llDiskRootPath).removeAllViews()
            findViewById<LinearLayout>(R.id.mLinearTopNavi).removeAllViews()
        }
}
