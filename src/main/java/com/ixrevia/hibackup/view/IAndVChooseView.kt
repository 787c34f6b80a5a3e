/*
 * Shows a popup grid of album buckets below an anchor view and reports which bucket is picked. The
 * caller fills it with refresh, opens it with show, and gets a pick through onClick and the open
 * or closed state through upArrow. refresh changes the buckets list in place because the adapter
 * holds that same list.
 */
package com.ixrevia.hibackup.view

import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.data.PhotoUpImageBucket
import com.ixrevia.hibackup.localfile.localImage.LocalIAVAlbumAdapter
import com.ixrevia.hibackup.utils.DensityUtil

class IAndVChooseView(private val activity: FragmentActivity, private val anchor: View, private var bucket: List<PhotoUpImageBucket>?) {

    private val view = LayoutInflater.from(activity).inflate(R.layout.album_choose_view, null)

    private val recyclerView= view.findViewById<RecyclerView>(com.ixrevia.suneast.R.id.albumRecycler)

    private var select:PhotoUpImageBucket?=null
    /**
     * This is the same list instance the adapter holds, so it must be changed in place and never
     * replaced.
     */
    private var buckets= ArrayList<PhotoUpImageBucket>()
    private val spanCount=3

    private var adapter = LocalIAVAlbumAdapter(buckets)

    var onClick: ((bucket:PhotoUpImageBucket?) -> Unit)? = null
    var upArrow: ((Boolean) -> Unit)? = null


    private fun setListener(){
        // If the adapter cannot resolve a position, or the item is another type, the result is
        // null and the click is ignored. A valid pick is reported first, then stored, then the
        // popup animates out.
        adapter.setOnItemClickListener { _, _, position ->
            val item=try {
                adapter.getItem(position) as? PhotoUpImageBucket
            }catch (e:Exception){
                null
            }
            if (item!=null){
                onClick?.invoke(item)
                select=item
                dismiss()
            }
        }
    }

    /**
     * The dismiss listener reports the arrow as closed however the window goes away, including
     * taps outside it.
     */
    private var popupWindow = SupportPopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        isTouchable = true
        setBackgroundDrawable(ColorDrawable())
        setOnDismissListener {
            upArrow?.invoke(false)
        }
    }

    /**
     * This block runs after every property initializer above, so adapter and popupWindow already
     * exist here.
     */
    init {
        view.findViewById<RecyclerView>(R.id.albumRecycler).layoutManager = GridLayoutManager(activity, spanCount)

        view.findViewById<RecyclerView>(R.id.albumRecycler).setAdapter(adapter)
        setObserver()
        setListener()
        // A tap on the popup's root outside the grid closes the popup and reports the unchanged
        // select, which may be null.
        view.setOnClickListener {
            dismiss()
            onClick?.invoke(select)
        }
    }

    private fun setObserver() {
    }


    /**
     * With spanCount 3, seven or more buckets (more than two rows) get a bottom margin of 170dp,
     * and six or fewer get 320dp. The cast throws unless the grid's params are
     * RelativeLayout.LayoutParams.
     */
    fun refresh(bucket: List<PhotoUpImageBucket>) {
        buckets.clear()
        buckets.addAll(bucket)
        if (bucket.size > spanCount*2){
        var layoutparams = recyclerView.layoutParams as RelativeLayout.LayoutParams
        layoutparams.bottomMargin=DensityUtil.dip2px(activity, 170f)
            recyclerView.layoutParams = layoutparams
        }else {
            var layoutparams = recyclerView.layoutParams as RelativeLayout.LayoutParams
            layoutparams.bottomMargin=DensityUtil.dip2px(activity, 320f)
            recyclerView.layoutParams = layoutparams
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * select is updated even if the popup is already open. Highlighting, the open animation and
     * upArrow(true) run only when it is closed.
     */
    fun show(selected:PhotoUpImageBucket?) {
        if(activity.isDestroyed||activity.isFinishing){
            return
        }
        select=selected
        if (!isShow()){
            adapter.setmSelectID(select?.bucketId)
            adapter.notifyDataSetChanged()
            popupWindow.showAsDropDown(anchor)
            val animation = AnimationUtils.loadAnimation(activity, R.anim.device_tanslate_in)
            recyclerView.startAnimation(animation)
            upArrow?.invoke(true)
        }

    }

    fun isShow() = popupWindow.isShowing

    /**
     * The window stays open until the out-animation ends. upArrow(false) fires now and again from
     * the dismiss listener once the window closes.
     */
    fun dismiss() {
        val animation = AnimationUtils.loadAnimation(activity, R.anim.device_translate_out)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                popupWindow.dismiss()
            }

            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })
        recyclerView.startAnimation(animation)
        upArrow?.invoke(false)
    }

    fun dismissNoAnim(){
        if (isShow()){
            popupWindow.dismiss()
            upArrow?.invoke(false)
        }
    }
}
