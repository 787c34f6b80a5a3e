/*
 * Shows a swipeable full-screen viewer over the images in UsbImageManager.source, opening at
 * UsbImageManager.index, and lets the user move, copy, delete or open the current image. The
 * shared list and index are read by the pager adapter and changed by page selection and by
 * removeCurImage, so both must stay in step with what the pager shows. Move, copy and delete
 * record the operation, its origin and the single current item on SAFOpBoard before handing off to
 * TransActivity or TransDialogUtil. When a move or delete leaves SAFOpBoard.sucUsbItemList
 * non-empty, "USB_DATA_CHANGE" is posted and the image is dropped from the pager. Leaving through
 * finishAfterTransition returns the final index as "position".
 */
package com.ixrevia.hibackup.image

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.transition.TransitionSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.SharedElementCallback
import androidx.documentfile.provider.DocumentFile
import androidx.exifinterface.media.ExifInterface
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.backup.BackUpUtil
import com.ixrevia.hibackup.localfile.TransActivity
import com.ixrevia.hibackup.saf.From
import com.ixrevia.hibackup.saf.Op
import com.ixrevia.hibackup.saf.SAFOpBoard
import com.ixrevia.hibackup.saf.TransDialogUtil
import com.ixrevia.hibackup.saf.UsbFileFragment
import com.ixrevia.hibackup.utils.DialogUtil
import com.ixrevia.hibackup.utils.FileUtil
import com.ixrevia.hibackup.utils.SSIVUtil
import com.ixrevia.hibackup.utils.ToolUtils
import com.ixrevia.hibackup.utils.mTime
import com.ixrevia.hibackup.utils.getPartOf
import com.ixrevia.hibackup.view.BaseAnimCloseViewPager
import com.ixrevia.hibackup.view.SlideDetailsLayout
import com.ixrevia.hibackup.view.subscaleview.ImageSource
import com.ixrevia.hibackup.view.subscaleview.SubsamplingScaleImageView
import com.socks.library.KLog
import kotlinx.android.synthetic.main.activity_image.*
import org.greenrobot.eventbus.EventBus
import java.text.SimpleDateFormat

class UsbImageActivity : AppCompatActivity() {

    companion object {
        const val TAG = "UsbImageActivity"
    }

    /**
     * DocumentFile for the image on screen; it supplies the title text and is the file handed to
     * FileUtil.openFile.
     */
    var curImage: DocumentFile? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image)
        initView()
        initData()
    }

    private fun initView() {
        // If the shared index is outside the list, setup stops here, before the adapter is created
        // and before any button is wired.
        UsbImageManager.source.getOrNull(UsbImageManager.index)?.also {
            curImage = DocumentFile.fromSingleUri(this, it.usbFile.uri)
            tvTitle.text = curImage?.name
        } ?: return

        adapter = ImageAdapter()
        image_pager.adapter = adapter
        image_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            // Runs on every scroll frame, not once per swipe. Pages are looked up by tag because
            // instantiateItem tags each page with its position.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                resumeLargeImage(position)
                updateCurrentView(position)

                image_pager.setNewMotionEvent(true)
                image_pager.itemView = image_pager.findViewWithTag(position)
            }

            // Keeps the shared index, curImage and title on the selected page and resets the
            // details panel, so later buttons act on this page's item.
            override fun onPageSelected(position: Int) {
                UsbImageManager.source.getOrNull(position)?.usbFile?.uri?.also {
                    UsbImageManager.index = position
                    curImage = DocumentFile.fromSingleUri(HSApplication.mContext, it)
                    tvTitle.text = curImage?.name
                    image_pager.setStatus(SlideDetailsLayout.Status.CLOSE)
                }
            }
        })
        image_pager.currentItem = UsbImageManager.index

        imgBack.setOnClickListener {
            finishAfterTransition()
        }

        llNewVerticalOperation.visibility = View.VISIBLE
        tvMove.setOnClickListener {
            // Ignores a second quick tap so the chooser screen is not launched twice for one
            // press.
            if (ToolUtils.isFastDoubleClick()) {
                return@setOnClickListener
            }
            val intent = Intent(this@UsbImageActivity, TransActivity::class.java)
            // SAFOpBoard must be filled before TransActivity starts, because onActivityResult runs
            // the task from these values once a path is chosen.
            SAFOpBoard.op = Op.Move
            SAFOpBoard.from = From.Usb
            UsbImageManager.source.getOrNull(UsbImageManager.index)?.also {
                SAFOpBoard.opUsbFiles = arrayListOf(it)
                intent.putExtra("type", "choose_path")
                this@UsbImageActivity.startActivityForResult(intent, UsbFileFragment.CHOOSE_PATH_CODE)
            }

        }
        tvCopy.setOnClickListener {
            if (ToolUtils.isFastDoubleClick()) {
                return@setOnClickListener
            }
            val intent = Intent(this@UsbImageActivity, TransActivity::class.java)
            // Same flow as move, but onActivityResult installs no dismiss callback for a copy, so
            // the image stays in the pager.
            SAFOpBoard.op = Op.Copy
            SAFOpBoard.from = From.Usb
            UsbImageManager.source.getOrNull(UsbImageManager.index)?.also {
                SAFOpBoard.opUsbFiles = arrayListOf(it)
                intent.putExtra("type", "choose_path")
                this@UsbImageActivity.startActivityForResult(intent, UsbFileFragment.CHOOSE_PATH_CODE)
            }
        }
        tvDelete.setOnClickListener {
            if (ToolUtils.isFastDoubleClick()) {
                return@setOnClickListener
            }
            DialogUtil.confirmMessage(this@UsbImageActivity,
                    R.string.confirm_delete_select,
                    "",
                    DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        // Delete needs no target path, so the task starts straight from the
                        // confirmation dialog instead of going through TransActivity.
                        SAFOpBoard.op = Op.Delete
                        SAFOpBoard.from = From.Usb
                        UsbImageManager.source.getOrNull(UsbImageManager.index)?.also {
                            SAFOpBoard.opUsbFiles = arrayListOf(it)
                            TransDialogUtil.easyDoTask(this@UsbImageActivity)
                            // The check on sucUsbItemList means the image is removed from the
                            // pager only when the delete reports a succeeded item.
                            TransDialogUtil.dialogDismiss = {
                                if (SAFOpBoard.sucUsbItemList.isNotEmpty()) {
                                    EventBus.getDefault().post("USB_DATA_CHANGE")
                                    removeCurImage()
                                }
                            }
                        }
                    })
        }
        tvOtherOpen.setOnClickListener {
            if (ToolUtils.isFastDoubleClick()) {
                return@setOnClickListener
            }
            // Uses curImage, which page selection and removeCurImage keep pointing at the visible
            // item.
            FileUtil.openFile(this@UsbImageActivity, curImage)
        }
    }

    private fun initData() {

        // Dragging the picture away to close goes through finishAfterTransition, so the "position"
        // result is still set.
        image_pager.setIAnimClose(object : BaseAnimCloseViewPager.IAnimClose {
            override fun onPictureRelease(view: View?) {
                finishAfterTransition()
            }

        })

        // This callback is used to map the shared elements from the activity that onClick the view to the matching ones in UsbImageActivity
        setEnterSharedElementCallback(object : SharedElementCallback() {
            override fun onMapSharedElements(names: List<String>?, sharedElements: MutableMap<String, View>?) {
                // If the page for the index has not been built yet, the map is left as the system
                // proposed; if it exists but has no image view, the map is cleared and nothing is
                // shared.
                val currentView = image_pager.findViewWithTag<ViewGroup>(UsbImageManager.index) ?: return
                val sharedView = currentView.findViewById<View>(com.ixrevia.suneast.R.id.touch_image)
                sharedElements!!.clear()
                if (sharedView == null) {
                    return
                }
                // The SSIVUtil flag is cleared each time a shared view is handed over.
                SSIVUtil.valid = false
                sharedElements.put("shared_image", sharedView)
            }

            override fun onSharedElementStart(sharedElementNames: MutableList<String>?, sharedElements: MutableList<View>?, sharedElementSnapshots: MutableList<View>?) {
                super.onSharedElementStart(sharedElementNames, sharedElements, sharedElementSnapshots)
                // One set is built for both directions, so return animates with the same four
                // transitions as entry.
                window.sharedElementEnterTransition = buildTransition(sharedElements)
                window.sharedElementExitTransition = buildTransition(sharedElements)
            }

            private fun buildTransition(shareViewList: MutableList<View>?): TransitionSet {
                val set = TransitionSet()
                // With no shared views an empty set is returned, so no shared-element animation
                // runs.
                if (shareViewList == null || shareViewList.isEmpty()) {
                    return set
                }

                set.addTransition(SSIVUtil.MyFade())
                set.addTransition(SSIVUtil.MyChangeTransform())
                set.addTransition(SSIVUtil.MyChangeBounds())
                set.addTransition(SSIVUtil.ChangeSSIVScaleType())
                return set
            }

        }
        )

    }

    /**
     * Tells the pager which page view its close gesture should act on, found by the position tag.
     */
    fun updateCurrentView(position: Int) {
        image_pager.setCurrentShowView(image_pager.findViewWithTag<ViewGroup>(position))
    }

    /**
     * Closes an open details panel on the pages beside the given one, 20 ms later. For position 0
     * in a list of 3 only page 1 is checked, since -1 fails the range test.
     */
    private fun resumeLargeImage(position: Int) {
        // After the page is switched,
        // the views of left and right sides are to be restored
        Handler().postDelayed(Runnable {
            if (position - 1 >= 0 && position - 1 < UsbImageManager.source.size) {
                image_pager.findViewWithTag<ViewGroup>(position - 1)?.let { view ->
                    with(view.findViewById(R.id.slideDetailLayout) as SlideDetailsLayout) {
                        if (getStatus() != SlideDetailsLayout.Status.CLOSE) {
                            smoothClose(false)
                        }
                    }
                }
            }

            if (position + 1 >= 0 && position + 1 < UsbImageManager.source.size) {
                image_pager.findViewWithTag<ViewGroup>(position + 1)?.let { view ->
                    with(view.findViewById(R.id.slideDetailLayout) as SlideDetailsLayout) {
                        if (getStatus() != SlideDetailsLayout.Status.CLOSE) {
                            smoothClose(false)
                        }
                    }
                }
            }

        }, 20)
    }

    /**
     * Sets the result before the base call so the caller receives the index the viewer ended on.
     */
    override fun finishAfterTransition() {
        val intent = Intent()
        intent.putExtra("position", UsbImageManager.index)
        setResult(Activity.RESULT_OK, intent)
        super.finishAfterTransition()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs only when the path chooser returns OK; both copy and move start the task, but only
        // a move removes the image afterwards.
        if (requestCode == UsbFileFragment.CHOOSE_PATH_CODE && resultCode == Activity.RESULT_OK) {
            // Skips starting the task dialog if this screen was destroyed while the chooser was
            // open.
            if (!isDestroyed) {
                TransDialogUtil.easyDoTask(this)
                if (SAFOpBoard.op == Op.Move) {
                    TransDialogUtil.dialogDismiss = {
                        if (SAFOpBoard.sucUsbItemList.isNotEmpty()) {
                            EventBus.getDefault().post("USB_DATA_CHANGE")
                            removeCurImage()
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops the current item from the shared list and clamps the index. With 3 items at index 2:
     * after removal size is 2, so the index steps down to 1 and the new last image is shown. With
     * 1 item the list empties and the screen closes.
     */
    private fun removeCurImage() {
        UsbImageManager.source.removeAt(UsbImageManager.index)
        if (UsbImageManager.source.size == 0) {
            // The pager learns of the removal before the screen closes, so a layout pass meanwhile
            // finds the count it expects.
            adapter.notifyDataSetChanged()
            finish()
            return
        }
        // Only one item is removed per call, so this loop steps back at most once, and only when
        // the last item was removed.
        while (UsbImageManager.index >= UsbImageManager.source.size) {
            UsbImageManager.index = UsbImageManager.index - 1
        }

        UsbImageManager.source.getOrNull(UsbImageManager.index)?.usbFile?.uri?.also {
            curImage = DocumentFile.fromSingleUri(HSApplication.mContext, it)
            tvTitle.text = curImage?.name
        }
        // Because getItemPosition returns POSITION_NONE, this rebuilds every page, so the position
        // tags match the shortened list again.
        adapter.notifyDataSetChanged()
    }

    lateinit var adapter: ImageAdapter

    inner class ImageAdapter : PagerAdapter() {

        override fun getCount(): Int {
            return UsbImageManager.source.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        /**
         * Treating every page as gone makes each data change rebuild all live pages rather than
         * reuse views tagged with old positions.
         */
        override fun getItemPosition(`object`: Any): Int {
            return POSITION_NONE
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        /**
         * Builds one page: the image view, a details panel wired to the pager, and text rows
         * filled from the file and its EXIF data.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = layoutInflater.inflate(R.layout.item_image, null)
            container.addView(view)
            val slideLayout = view.findViewById<SlideDetailsLayout>(R.id.slideDetailLayout)
            slideLayout.setOnSlideDetailsListener(image_pager)

            val imageView = view.findViewById<SubsamplingScaleImageView>(R.id.touch_image)
            // Rotates the image according to its EXIF orientation tag.
            imageView.orientation = SubsamplingScaleImageView.ORIENTATION_USE_EXIF
            val gifTarget = SSIVUtil.GifTarget(imageView)
            // For a position outside the list the page is returned untagged and empty.
            val usbFile = UsbImageManager.source.getOrNull(position)?.usbFile ?: return view
            usbFile.uri.also { uri ->
                when {
                    // GIFs load through Glide with disk and memory caching both off; ".gif" and
                    // ".GIF" are matched, while the bmp and ico checks ignore case. Those two load
                    // with tiling disabled; all other types use the default tiled loading.
                    uri.path?.endsWith(".gif") == true -> {
                        Glide.with(this@UsbImageActivity)
                                .asGif().load(uri)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true).into(gifTarget)
                    }
                    uri.path?.endsWith(".GIF") == true -> {
                        Glide.with(this@UsbImageActivity)
                                .asGif().load(uri)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true).into(gifTarget)
                    }
                    uri.path?.endsWith(".bmp", true) == true -> {
                        imageView.setImage(ImageSource.uri(uri).tilingDisabled())
                    }
                    uri.path?.endsWith(".ico", true) == true -> {
                        imageView.setImage(ImageSource.uri(uri).tilingDisabled())
                    }
                    else -> {
                        imageView.setImage(ImageSource.uri(uri))
                    }
                }
            }
            with(view.findViewById<TextView>(R.id.info)) {
                text = getString(R.string.file_name) + "${usbFile.name}"
            }
            val uri = usbFile.uri
            // findViewWithTag in the pager listeners, resumeLargeImage and the shared-element
            // callback relies on this tag.
            view.tag = position

            // Without a partition or its root path the page returns here, leaving the path, date,
            // camera, size and length rows unfilled.
            val part = getPartOf(usbFile)
                    ?: return view

            val partPath = part.rootUri?.uri?.path ?: return view

            KLog.i(TAG, "partPath : $partPath")

            // Keeps the part of the uri path after the last occurrence of partPath, prefixed by
            // the partition's display name. For path "/a/root/DCIM/p.jpg", partPath "/a/root/" and
            // name "Disk" it gives "Disk/DCIM/p.jpg". If partPath does not occur, the cut starts
            // at partPath.length from the beginning.
            val path = part.disPlayName + "/" + uri.path?.substring((uri.path?.lastIndexOf(partPath)?.takeIf { it >= 0 }
                    ?: 0) + partPath.length)
            KLog.i(TAG, "path : $path")
            with(view.findViewById<TextView>(R.id.path)) {
                if (path.isEmpty()) {
                    this.visibility = View.GONE
                } else {
                    this.visibility = View.VISIBLE
                    this.text = getString(R.string.img_path) + path
                }
            }
            var exif: ExifInterface? = null
            var takenOn: String? = null
            // The stream is closed by use once ExifInterface has read it; a null stream skips
            // every row filled below.
            val inputStream = contentResolver.openInputStream(uri)
            if (inputStream != null) {
                try {
                    exif = inputStream.use { ExifInterface(it) }
                    val dateTaken = exif.getAttribute(ExifInterface.TAG_DATETIME)
                    try {
                        // EXIF date-time strings use colons in the date part. A missing tag or a
                        // parse error leaves takenOn null, which hides the date row.
                        val format = SimpleDateFormat("yyyy:MM:dd HH:mm:ss")
                        val date = format.parse(dateTaken)
                        takenOn = BackUpUtil.timeFormat(date.time)
                    } catch (e: Exception) {
                    }

                    with(view.findViewById<TextView>(R.id.date)) {
                        if (takenOn.isNullOrEmpty()) {
                            this.visibility = View.GONE
                        } else {
                            this.visibility = View.VISIBLE
                            this.text = getString(R.string.img_time) + takenOn
                        }
                    }


                    // Shown whenever the EXIF read succeeds, whether or not the file has EXIF
                    // tags.
                    with(view.findViewById<TextView>(R.id.mTime)) {
                        kotlin.run {
                            this.visibility = View.VISIBLE
                            this.text = getString(R.string.img_mTime) +
                                    usbFile.mTime
                        }
                    }

                    val make = exif.getAttribute(ExifInterface.TAG_MAKE) ?: ""
                    val model = exif.getAttribute(ExifInterface.TAG_MODEL) ?: ""

                    with(view.findViewById<TextView>(R.id.camera)) {
                        if (make.isEmpty() && model.isEmpty()) {
                            this.visibility = View.GONE
                        } else {
                            this.visibility = View.VISIBLE
                            this.text = getString(R.string.img_model) + "$make $model"
                        }
                    }

                    val imageW = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH)
                    val imageH = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH)

                    with(view.findViewById<TextView>(R.id.size)) {
                        // The size row is hidden when either dimension is missing or recorded as
                        // "0".
                        if (imageW.isNullOrEmpty() || imageH.isNullOrEmpty() || imageW == "0" || imageH == "0") {
                            this.visibility = View.GONE
                        } else {
                            this.visibility = View.VISIBLE
                            this.text = getString(R.string.dimensions) + imageW + "*" + imageH
                        }
                    }

                    // The length row is filled only here, so it stays unfilled if the EXIF read
                    // fails earlier.
                    val lengthText = FileUtil.formatFromSizeByByte(usbFile.length())
                    with(view.findViewById<TextView>(R.id.length)) {
                        text = getString(R.string.img_size) + "${lengthText}"
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return view
        }
    }
}
