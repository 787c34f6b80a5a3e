/*
 * Shows the images in LocalImageManager.source as swipeable full-screen pages, starting at
 * LocalImageManager.index, with move, copy, delete and open-elsewhere actions on the image being
 * shown. The activity and its ImageAdapter share that list and index with the caller: page changes
 * move the index, removals shrink the list and clamp the index, and finishing returns the index as
 * "position". Each action first fills SAFOpBoard with the operation, origin and file. It then
 * either starts TransActivity to choose a target path, or runs TransDialogUtil.easyDoTask
 * directly. The enter shared-element callback remaps the shared view to the page showing now.
 */
package com.ixrevia.hibackup.image

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.transition.TransitionSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.SharedElementCallback
import androidx.exifinterface.media.ExifInterface
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.backup.BackUpUtil
import com.ixrevia.hibackup.data.HSFileItem
import com.ixrevia.hibackup.data.LocalFileItem
import com.ixrevia.hibackup.localfile.LocalFileFragment
import com.ixrevia.hibackup.localfile.TransActivity
import com.ixrevia.hibackup.saf.From
import com.ixrevia.hibackup.saf.Op
import com.ixrevia.hibackup.saf.SAFOpBoard
import com.ixrevia.hibackup.saf.TransDialogUtil
import com.ixrevia.hibackup.utils.DialogUtil
import com.ixrevia.hibackup.utils.FileUtil
import com.ixrevia.hibackup.utils.SSIVUtil
import com.ixrevia.hibackup.utils.StorageHelper
import com.ixrevia.hibackup.utils.ToolUtils
import com.ixrevia.hibackup.view.BaseAnimCloseViewPager
import com.ixrevia.hibackup.view.SlideDetailsLayout
import com.ixrevia.hibackup.view.subscaleview.ImageSource
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import kotlinx.android.synthetic.main.activity_image.*
import org.greenrobot.eventbus.EventBus

class LocalImageActivity : AppCompatActivity() {

    companion object {
        const val TAG = "LocalImageActivity"
        const val IMG_DETAIL = 18

        const val SHARED_IMAGE = "shared_image"
    }

    lateinit var adapter: ImageAdapter
    /**
     * The item whose file name is in the title; it follows page selection and removals.
     */
    var curImage: HSFileItem? = null
    /**
     * initView builds the pager and buttons first; initData then adds the pull-to-close and
     * shared-element callbacks, which look up pages the adapter built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image)

        initView()
        initData()
    }

    private fun initView() {
        // When the stored index does not point into source, the rest of the view setup is skipped.
        curImage = LocalImageManager.source.getOrNull(LocalImageManager.index) ?: return

        tvTitle.text = curImage?.fileName
        adapter = ImageAdapter(this@LocalImageActivity)
        image_pager.adapter = adapter
        image_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Fires repeatedly while a swipe is in progress. Each call schedules closing the
            // neighbours' detail panels and points the pager at the page tagged with this
            // position.
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                resumeLargeImage(position)

                updateCurrentView(position)
                image_pager.setNewMotionEvent(true)
                image_pager.setItemView(image_pager.findViewWithTag(position))
            }

            // An out-of-range position is ignored; otherwise the shared index and the title follow
            // the selected page, and the pager's details panel is closed.
            override fun onPageSelected(position: Int) {
                val current = LocalImageManager.source.getOrNull(position) ?: return
                LocalImageManager.index = position
                curImage = current
                tvTitle.text = curImage?.fileName

                image_pager.setStatus(SlideDetailsLayout.Status.CLOSE)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        // Set after the adapter is attached, so the pager opens on the chosen image rather than on
        // page 0.
        image_pager.currentItem = LocalImageManager.index
        imgBack.setOnClickListener {
            finishAfterTransition()
        }

        llNewVerticalOperation.visibility = View.VISIBLE

        // Move and Copy differ only in the Op they write. SAFOpBoard is filled before
        // TransActivity starts, and the task itself runs in onActivityResult once a path is
        // chosen.
        tvMove.setOnClickListener {
            if (ToolUtils.isFastDoubleClick()) return@setOnClickListener
            val intent = Intent(this, TransActivity::class.java)
            SAFOpBoard.op = Op.Move
            SAFOpBoard.from = From.Local
            val current = LocalImageManager.source.getOrNull(LocalImageManager.index) ?: return@setOnClickListener
            val localFileItem = LocalFileItem()
            localFileItem.file = File(current.filePath)
            SAFOpBoard.opLocalFiles = arrayListOf(localFileItem)
            intent.putExtra("type", "choose_path")
            startActivityForResult(intent, LocalFileFragment.CHOOSE_PATH_CODE)
        }

        tvCopy.setOnClickListener {
            if (ToolUtils.isFastDoubleClick()) return@setOnClickListener
            val intent = Intent(this, TransActivity::class.java)
            SAFOpBoard.op = Op.Copy
            SAFOpBoard.from = From.Local
            val current = LocalImageManager.source.getOrNull(LocalImageManager.index) ?: return@setOnClickListener
            val localFileItem = LocalFileItem()
            localFileItem.file = File(current.filePath)
            SAFOpBoard.opLocalFiles = arrayListOf(localFileItem)
            intent.putExtra("type", "choose_path")
            startActivityForResult(intent, LocalFileFragment.CHOOSE_PATH_CODE)
        }


        // Delete needs no target path, so after confirmation the task runs here. The page is
        // removed only if the task reports at least one succeeded local item when its dialog is
        // dismissed.
        tvDelete.setOnClickListener {
            if (ToolUtils.isFastDoubleClick()) return@setOnClickListener
            DialogUtil.confirmMessage(
                this, R.string.confirm_delete_select, "",
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        dialog?.dismiss()
                        SAFOpBoard.op = Op.Delete
                        SAFOpBoard.from = From.Local
                        val current =
                            LocalImageManager.source.getOrNull(LocalImageManager.index) ?: return
                        val localFileItem = LocalFileItem()
                        localFileItem.file = File(current.filePath)
                        SAFOpBoard.opLocalFiles = arrayListOf(localFileItem)
                        TransDialogUtil.easyDoTask(this@LocalImageActivity)
                        TransDialogUtil.dialogDismiss = {
                            if (SAFOpBoard.sucLocalItemList.isNotEmpty()) {
                                EventBus.getDefault().post("LOCAL_DATA_CHANGE")
                                removeCurImage()
                            }
                        }
                    }
                })
        }
        tvOtherOpen.setOnClickListener {
            if (ToolUtils.isFastDoubleClick()) return@setOnClickListener
            // Uses curImage, which initView set before any button could be clicked.
            FileUtil.openFile(this@LocalImageActivity, curImage!!.filePath, true)
        }
    }

    private fun initData() {
        // A pull-to-close gesture on the pager ends through finishAfterTransition, so the caller
        // still gets the last position.
        image_pager.setIAnimClose(object : BaseAnimCloseViewPager.IAnimClose {
            override fun onPictureRelease(view: View?) {
                finishAfterTransition()

            }
        })
        // Maps SHARED_IMAGE to the touch_image view of the page at the current index. The return
        // animation then targets the image shown now, which may not be the one the screen opened
        // on.
        setEnterSharedElementCallback(object : SharedElementCallback() {
            override fun onMapSharedElements(
                names: MutableList<String>?,
                sharedElements: MutableMap<String, View>?
            ) {
                // When the page view cannot be found, the map is left as the framework built it.
                val currentView =
                    image_pager.findViewWithTag<ViewGroup?>(LocalImageManager.index) ?: return
                val shareView = currentView.findViewById<View?>(com.ixrevia.suneast.R.id.touch_image)
                // The map is cleared before the null check, so a page without the image view ends
                // up with no shared element at all.
                sharedElements!!.clear()
                if (null == shareView) return
                // SSIVUtil.valid is switched off only when a shared view is actually mapped.
                SSIVUtil.valid = false
                sharedElements[SHARED_IMAGE] = shareView
            }

            override fun onSharedElementStart(
                sharedElementNames: MutableList<String>?,
                sharedElements: MutableList<View>?,
                sharedElementSnapshots: MutableList<View>?
            ) {
                super.onSharedElementStart(
                    sharedElementNames,
                    sharedElements,
                    sharedElementSnapshots
                )
                // Enter and exit transitions are both rebuilt from the same element list each time
                // a shared-element transition starts.
                window.sharedElementEnterTransition = buildTransition(sharedElements)
                window.sharedElementExitTransition = buildTransition(sharedElements)
            }

            // An empty or null list gives an empty set. Otherwise the set holds the four SSIVUtil
            // transitions, which a TransitionSet runs together by default.
            private fun buildTransition(shareViewList: MutableList<View>?): TransitionSet {
                val transitionSet = TransitionSet()
                if (shareViewList.isNullOrEmpty()) return transitionSet
                transitionSet.addTransition(SSIVUtil.MyFade())
                transitionSet.addTransition(SSIVUtil.MyChangeTransform())
                transitionSet.addTransition(SSIVUtil.MyChangeBounds())
                transitionSet.addTransition(SSIVUtil.ChangeSSIVScaleType())
                return transitionSet
            }

        })

    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Acts only on an OK result from the path chooser while the activity still exists, and
        // runs the Move or Copy prepared on SAFOpBoard by the buttons.
        if (requestCode == LocalFileFragment.CHOOSE_PATH_CODE && resultCode == RESULT_OK && !this@LocalImageActivity.isDestroyed) {
            TransDialogUtil.easyDoTask(this@LocalImageActivity)
            // Only a Move takes the file away from this folder, so only then is the page removed
            // after a successful task.
            if (SAFOpBoard.op == Op.Move) {
                TransDialogUtil.dialogDismiss = {
                    if (SAFOpBoard.sucLocalItemList.isNotEmpty()) {
                        EventBus.getDefault().post("LOCAL_DATA_CHANGE")
                        removeCurImage()
                    }
                }
            }
        }
    }


    /**
     * The page for this position must already be built and tagged by instantiateItem, because the
     * lookup result is cast to ViewGroup.
     */
    fun updateCurrentView(position: Int) {
        val itemView = image_pager.findViewWithTag<View>(position)
        image_pager.setCurrentShowView(itemView as ViewGroup)
    }

    /**
     * After a 20 ms delay, closes any open detail panel on the pages either side of position. For
     * position 3 that is pages 2 and 4. At position 0 the left side is -1 and is skipped, and
     * pages not currently built are skipped too.
     */
    private fun resumeLargeImage(position: Int) {
        Handler().postDelayed({
            var preImgPos = position - 1
            if (preImgPos >= 0 && preImgPos < LocalImageManager.source.size) {
                val itemView = image_pager.findViewWithTag<ViewGroup?>(preImgPos)
                if (itemView != null) {
                    val slideDetailsLayout = itemView.findViewById<SlideDetailsLayout>(R.id.slideDetailLayout)
                    if (slideDetailsLayout.status != SlideDetailsLayout.Status.CLOSE) {
                        slideDetailsLayout.smoothClose(false)
                    }
                }
            }


            var nextPos = position + 1
            if (nextPos >= 0 && nextPos < LocalImageManager.source.size) {
                val itemView = image_pager.findViewWithTag<ViewGroup?>(nextPos)
                if (itemView != null) {
                    val slideDetailsLayout = itemView.findViewById<SlideDetailsLayout>(R.id.slideDetailLayout)
                    if (slideDetailsLayout.status != SlideDetailsLayout.Status.CLOSE) {
                        slideDetailsLayout.smoothClose(false)
                    }
                }
            }

        }, 20)

    }

    /**
     * The current index is put in the result before super finishes, so the calling screen can
     * scroll to the image last shown.
     */
    override fun finishAfterTransition() {
        val intent = Intent()
        intent.putExtra("position", LocalImageManager.index)
        setResult(RESULT_OK, intent)
        super.finishAfterTransition()
    }

    /**
     * Drops the current entry from the shared list and either closes the screen when the list is
     * empty or moves to a neighbouring image.
     */
    fun removeCurImage() {
        LocalImageManager.source.removeAt(LocalImageManager.index)
        // A result with no data; it is overwritten if the screen later ends through
        // finishAfterTransition.
        setResult(RESULT_OK)
        if (LocalImageManager.source.size == 0) {
            // The pager learns of the removal before the screen closes, so a layout pass meanwhile
            // finds the count it expects.
            adapter.notifyDataSetChanged()
            finish()
            return
        }
        // Clamps the index to the shortened list. With 5 images, removing index 4 leaves size 4,
        // so the index drops to 3. Removing index 2 keeps index 2, which now holds the image that
        // followed.
        while (LocalImageManager.index >= LocalImageManager.source.size) {
            LocalImageManager.index--
        }
        curImage = LocalImageManager.source.getOrNull(LocalImageManager.index)
        tvTitle.text = curImage?.fileName
        // Since getItemPosition always answers POSITION_NONE, every page is rebuilt, so tags and
        // contents line up with the shortened list.
        adapter.notifyDataSetChanged()
    }


    /**
     * Builds one page per entry of LocalImageManager.source, reading the shared list directly, so
     * getCount follows removals at once.
     */
    inner class ImageAdapter(private val context: Activity) : PagerAdapter() {


        override fun getCount(): Int {
            return LocalImageManager.source.size
        }

        /**
         * Each page's key object is the inflated view itself, as returned by instantiateItem.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        /**
         * Inflates a page, fills its image and details, tags it with its position and returns it.
         * The view is added to the container before the item lookup, so an out-of-range position
         * still yields an attached, empty page.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val inflater = context.layoutInflater
            var date: String? = null
            val view = inflater.inflate(R.layout.item_image, null)
            container.addView(view)
            val slideDetailsLayout = view.findViewById<SlideDetailsLayout>(R.id.slideDetailLayout)
            // Slide events of the details panel are reported to the pager.
            slideDetailsLayout.setOnSlideDetailsListener(image_pager)
            val imageView = view.findViewById<com.ixrevia.hibackup.view.subscaleview.SubsamplingScaleImageView>(R.id.touch_image)
            imageView.setOrientation(-1)
            val item = LocalImageManager.source.getOrNull(position) ?: return view
            val gifTarget = SSIVUtil.GifTarget(imageView)
            val exif_file = File(item.filePath)
            // gif 用 Glide 加载，其余图片交给 SubsamplingScaleImageView
            if(!item.filePath.endsWith(".gif") && !item.filePath.endsWith(".GIF")) {
                // bmp 和 ico 不分块加载
                if (!(exif_file.path.endsWith(
                        ".bmp",
                        true
                    )
                            || exif_file.path.endsWith(".ico", true))
                ) {
                    // Here the file goes to the scale image view as a file Uri. The gif test
                    // matches only ".gif" or ".GIF", while the bmp and ico tests ignore case.
                    imageView.setImage(
                        ImageSource.uri(
                            Uri.fromFile(
                                exif_file
                            )
                        )
                    )
                } else {
                    imageView.setImage(
                        ImageSource.uri(
                            Uri.fromFile(
                                exif_file
                            )
                        ).tilingDisabled()
                    )
                }
            }
            else{
                // With no disk or memory cache the gif is read from the file each time a page is
                // built. The load is bound to this screen, so its target is cleared, and the gif
                // stopped, when the screen is destroyed.
                Glide.with(this@LocalImageActivity).asGif()
                    .load(item.filePath)
                    .diskCacheStrategy(DiskCacheStrategy.NONE) // 无缓存策略
                    .skipMemoryCache(true) // 不加载内存
                    .into(gifTarget)
            }
            val info = view.findViewById<TextView>(R.id.info)
            // The name shown is the last path segment of filePath.
            info.text = context.getString(R.string.file_name) + File(item.filePath).name

            // The shown path swaps the LocalFileFragment.ROOT text for a label, and the TF card
            // path for another label. The card swap is skipped when StorageHelper.TFCARD is null
            // or empty, because replacing an empty string would insert the label at every
            // position.
            val img_path = item.filePath.replace(
                LocalFileFragment.ROOT,
                getString(R.string.baby_upload_local)
            ).let { if (StorageHelper.TFCARD.isNullOrEmpty()) it else it.replace(StorageHelper.TFCARD, getString(R.string.tf_card)) }
            view.findViewById<TextView>(R.id.path).text =
                context.getString(R.string.img_path) + img_path
            // The tag is how findViewWithTag(position) elsewhere finds this page; rebuilding all
            // pages keeps tags equal to list indices.
            view.tag = position
            try {
                // The stream is closed by use once the EXIF data is read. Any failure from here on
                // skips every remaining detail row, including modification time and size.
                val exifInterface = FileInputStream(exif_file).use { ExifInterface(it) }
                // A missing or unparsable DATETIME throws into the empty catch, leaving date null
                // so the date row is hidden.
                try {
                    val dataStr = exifInterface.getAttribute(ExifInterface.TAG_DATETIME)
                    // EXIF datetime text separates the date fields with colons, not dashes, hence
                    // this pattern.
                    val formatter = SimpleDateFormat("yyyy:MM:dd HH:mm:ss")
                    val format = formatter.parse(dataStr)
                    date = format?.time?.let { BackUpUtil.timeFormat(it) }
                } catch (e: Exception) {
                }
                if (date.isNullOrEmpty()) {
                    view.findViewById<TextView>(R.id.date).visibility = View.GONE
                } else {
                    view.findViewById<TextView>(R.id.date).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.date).text =
                        context.getString(R.string.img_time) + date
                }
                // 显示最后编辑时间
                view.findViewById<TextView>(R.id.mTime).visibility = (View.VISIBLE)
                // Taken from the file system, so this row does not depend on EXIF contents.
                view.findViewById<TextView>(R.id.mTime).text =
                    context.getString(R.string.img_mTime) +
                            ToolUtils.formatTime(exif_file.lastModified(), "yyyy-MM-dd HH:mm")

                // The shown text is the EXIF make, then a space, then the model; a missing one is
                // left empty.
                val make = exifInterface.getAttribute(ExifInterface.TAG_MAKE) ?: ""
                val model = exifInterface.getAttribute(ExifInterface.TAG_MODEL) ?: ""
                if (make.isEmpty() && model.isEmpty()) {
                    view.findViewById<TextView>(R.id.camera).visibility = View.GONE
                } else {
                    view.findViewById<TextView>(R.id.camera).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.camera).text =
                        context.getString(R.string.img_model) + make + " " + model
                }
                // Both dimensions are read as raw attribute strings, not numbers.
                val sizeWidth =
                    exifInterface.getAttribute(ExifInterface.TAG_IMAGE_WIDTH)
                val sizeLength =
                    exifInterface.getAttribute(ExifInterface.TAG_IMAGE_LENGTH)

                // Width comes first in the text: width 4000 and length 3000 show as 4000*3000.
                // The row is hidden when either value is missing or "0".
                if (sizeLength.isNullOrEmpty() || sizeWidth.isNullOrEmpty() || sizeLength == "0" || sizeWidth == "0") {
                    view.findViewById<TextView>(R.id.size).visibility = View.GONE
                } else {
                    view.findViewById<TextView>(R.id.size).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.size).text =
                        context.getString(R.string.dimensions) + sizeWidth + "*" + sizeLength
                }

                // Size comes from File.length, formatted by FileUtil.
                view.findViewById<TextView>(R.id.length).text = context.getString(R.string.img_size) +
                        FileUtil.formatFromSizeByByte(exif_file.length())
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Page 0 is registered with the pager as its current and item view as soon as it is
            // built, the same calls onPageScrolled makes for other positions.
            if (position == 0) {
                (context as? LocalImageActivity)?.updateCurrentView(position)
                image_pager.setItemView(view)
            }
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // Removes exactly the view instantiateItem returned for this page.
            container.removeView(`object` as View)
        }

        /**
         * Every page counts as changed, so notifyDataSetChanged destroys and rebuilds all of them.
         */
        override fun getItemPosition(`object`: Any): Int {
            return POSITION_NONE
        }
    }

}
