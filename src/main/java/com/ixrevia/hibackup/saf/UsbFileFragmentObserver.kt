/*
 * Turns each FileUIState the observer receives into view changes on the USB file screen: header,
 * navigation row, swipe refresh, file list, partition list, tip panel and Lottie loading
 * animation. Every branch looks its views up again through requireView(), which throws when the
 * fragment has no view, so notifications must only arrive while a view exists. The branches also
 * read the view model's type and isAct flag, hide or trigger the fragment's uploadMenu, and call
 * decideShowBottom to update the bottom area. A null state, or any state without a branch, leaves
 * the screen unchanged.
 */
package com.ixrevia.hibackup.saf

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.utils.FileUIState
import com.ixrevia.hibackup.view.SuperSwipeRefreshLayout

/**
 * Keeps no state of its own; the type and isAct values it depends on live in the fragment's view
 * model, so several observers of the same fragment would share them.
 */
internal class UsbFileFragmentObserver(private val fragment: UsbFileFragment) : Observer<FileUIState?> {

    override fun onChanged(currentState: FileUIState?) {
        when (currentState) {
            FileUIState.NO_USB -> {
                // 没有usb, 展示未连接usb页面
                if (fragment.viewModel.type.value == UsbFileFragment.TYPE_DEFAULT) {
                    fragment.requireView().findViewById<RelativeLayout>(R.id.header).visibility =
                        View.GONE
                } else {
                    fragment.requireView().findViewById<RelativeLayout>(R.id.header).visibility =
                        View.VISIBLE
                }
                fragment.requireView().findViewById<RelativeLayout>(R.id.rlNavi).visibility =
                    View.GONE
                // Refresh is stopped and disabled, so a pull gesture cannot start a reload while
                // no device is present.
                fragment.requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                    false
                fragment.requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled =
                    false
                fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility =
                    View.GONE
                fragment.requireView().findViewById<RecyclerView>(R.id.rvPartition).visibility =
                    View.GONE
                // The tip panel replaces both lists, and the loading layout and animation are shut
                // off so only the image and text are seen.
                fragment.requireView().findViewById<LinearLayout>(R.id.load_data_tips_layout).visibility =
                    View.VISIBLE
                fragment.requireView().findViewById<RelativeLayout>(R.id.load_layout).visibility =
                    View.GONE
                fragment.requireView()
                    .findViewById<LottieAnimationView>(R.id.load_img).cancelAnimation()
                fragment.requireView().findViewById<ImageView>(R.id.img_load_tip)
                    .setImageResource(R.mipmap.no_usb)
                fragment.requireView().findViewById<TextView>(R.id.tv_load_tip).text =
                    fragment.getString(R.string.attach_usb)
                // The reload text is hidden, so the panel offers no action in this state.
                fragment.requireView().findViewById<TextView>(R.id.tv_reload).visibility =
                    View.GONE
                // When uploadMenu is null, only decideShowBottom runs.
                fragment.uploadMenu?.hide()
                fragment.decideShowBottom()
            }
            // Same layout as NO_USB except that the header is always hidden and the launcher icon
            // and the unrecognised-device text are shown.
            FileUIState.USB_NOT_KNOW -> {
                fragment.requireView().findViewById<RelativeLayout>(R.id.header).visibility =
                    View.GONE
                fragment.requireView().findViewById<RelativeLayout>(R.id.rlNavi).visibility =
                    View.GONE
                fragment.requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                    false
                fragment.requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled =
                    false
                fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility =
                    View.GONE
                fragment.requireView().findViewById<RecyclerView>(R.id.rvPartition).visibility =
                    View.GONE
                fragment.requireView().findViewById<LinearLayout>(R.id.load_data_tips_layout).visibility =
                    View.VISIBLE
                fragment.requireView().findViewById<RelativeLayout>(R.id.load_layout).visibility =
                    View.GONE
                fragment.requireView()
                    .findViewById<LottieAnimationView>(R.id.load_img).cancelAnimation()
                fragment.requireView().findViewById<ImageView>(R.id.img_load_tip)
                    .setImageResource(R.mipmap.ic_launcher)
                fragment.requireView().findViewById<TextView>(R.id.tv_load_tip).text =
                    fragment.getString(R.string.usb_not_recognize)
                fragment.requireView().findViewById<TextView>(R.id.tv_reload).visibility =
                    View.GONE
                fragment.uploadMenu?.hide()
                fragment.decideShowBottom()
            }
            FileUIState.LOADING -> {
                // 加载中
                if (fragment.viewModel.isAct) {
                    fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility =
                        View.GONE
                    fragment.requireView().findViewById<LinearLayout>(R.id.load_data_tips_layout).visibility =
                        View.GONE
                    fragment.requireView().findViewById<RelativeLayout>(R.id.load_layout).visibility =
                        View.VISIBLE
                    fragment.requireView()
                        .findViewById<LottieAnimationView>(R.id.load_img).visibility = View.VISIBLE
                    fragment.requireView()
                        .findViewById<LottieAnimationView>(R.id.load_img).playAnimation()
                }
                fragment.viewModel.isAct = true
            }
            // Only the tip panel and loading layout are hidden and the animation stopped; header,
            // navigation, refresh and list visibility keep whatever the previous branch set.
            FileUIState.FINISH -> {
                fragment.requireView().findViewById<LinearLayout>(R.id.load_data_tips_layout).visibility =
                    View.GONE
                fragment.requireView().findViewById<RelativeLayout>(R.id.load_layout).visibility =
                    View.GONE
                fragment.requireView()
                    .findViewById<LottieAnimationView>(R.id.load_img).cancelAnimation()
                fragment.decideShowBottom()
            }
            // Unlike the no-device states, the list and the tip panel are both visible here and
            // pull-to-refresh is enabled.
            FileUIState.EMPTY -> {
                fragment.requireView().findViewById<RelativeLayout>(R.id.header).visibility =
                    View.VISIBLE
                fragment.requireView().findViewById<RelativeLayout>(R.id.rlNavi).visibility =
                    View.VISIBLE
                fragment.requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                    false
                fragment.requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled =
                    true
                fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility =
                    View.VISIBLE
                fragment.requireView().findViewById<LinearLayout>(R.id.load_data_tips_layout).visibility =
                    View.VISIBLE
                fragment.requireView().findViewById<RelativeLayout>(R.id.load_layout).visibility =
                    View.GONE
                fragment.requireView()
                    .findViewById<LottieAnimationView>(R.id.load_img).cancelAnimation()
                fragment.requireView().findViewById<ImageView>(R.id.img_load_tip)
                    .setImageResource(R.mipmap.load_no_data)
                fragment.decideShowBottom()
                // The default type offers a button that opens uploadMenu with argument 0; each
                // EMPTY state sets a new click listener, which replaces the previous one. When
                // uploadMenu is null the click does nothing.
                if (fragment.viewModel.type.value == UsbFileFragment.TYPE_DEFAULT) {
                    fragment.requireView().findViewById<TextView>(R.id.tv_load_tip).text =
                        fragment.getString(R.string.load_no_data_add)
                    fragment.requireView().findViewById<TextView>(R.id.tv_reload).visibility =
                        View.VISIBLE
                    fragment.requireView().findViewById<TextView>(R.id.tv_reload).text =
                        fragment.getString(R.string.add_local_file)
                    fragment.requireView().findViewById<TextView>(R.id.tv_reload)
                        .setOnClickListener {
                            fragment.uploadMenu?.showClick(0)
                        }
                } else {
                    // For other types only the no-data text is shown, and the button is hidden.
                    fragment.requireView().findViewById<TextView>(R.id.tv_load_tip).text =
                        fragment.getString(R.string.load_no_data)
                    fragment.requireView().findViewById<TextView>(R.id.tv_reload).visibility =
                        View.GONE
                }
            }
            else -> {

            }
        }
    }
}
