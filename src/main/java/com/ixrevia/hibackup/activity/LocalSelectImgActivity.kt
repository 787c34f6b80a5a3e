/*
 * Lets the user pick images from one local album at a time in a four-column grid, then either
 * sends the picks to a USB target or adds them to the feedback picture list. The mode is chosen by
 * the "index" extra. onCreate must set up the shared localVM, reset the selection and read the
 * extras before initView registers observers and initData starts loading. initData loads the album
 * list in the background, and its callback opens the first album through showSelectImageBucket,
 * which loads that album's images and builds a new adapter. Selection lives in localVM.selectItems
 * and persists across album switches, while each HSFileItem's isSelected flag drives what the grid
 * draws. Taps, drag selection, select-all and the observers all go through selectItems and
 * isSelectAll.
 */
package com.ixrevia.hibackup.activity

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MotionEventCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.adapter.FeedbackPictureAdapter
import com.ixrevia.hibackup.data.HSFileItem
import com.ixrevia.hibackup.data.HSTypeResource
import com.ixrevia.hibackup.data.LocalFileModel
import com.ixrevia.hibackup.data.PhotoUpImageBucket
import com.ixrevia.hibackup.feedback.FeedbackPictureManager
import com.ixrevia.hibackup.feedback.bean.FeedbackPictureBean
import com.ixrevia.hibackup.localfile.LocalDataHelper
import com.ixrevia.hibackup.localfile.TransActivity
import com.ixrevia.hibackup.localfile.localImage.LocalImageListAdapter
import com.ixrevia.hibackup.saf.From
import com.ixrevia.hibackup.saf.Op
import com.ixrevia.hibackup.saf.SAFHelper
import com.ixrevia.hibackup.saf.SAFOpBoard
import com.ixrevia.hibackup.saf.To
import com.ixrevia.hibackup.saf.TransDialogUtil
import com.ixrevia.hibackup.utils.FileUIState
import com.ixrevia.hibackup.utils.FileUtil
import com.ixrevia.hibackup.utils.StatusBarUtil
import com.ixrevia.hibackup.utils.ToastUtil
import com.ixrevia.hibackup.view.DragSelectTouchListener
import com.ixrevia.hibackup.view.IAndVChooseView
import com.socks.library.KLog

class LocalSelectImgActivity : AppCompatActivity(),FeedbackPictureManager.ActivityInfoInf {

    /**
     * Read from the "isUpload" extra. It decides whether the upload panel is shown and is required
     * for the upload button to be enabled.
     */
    private var isUpload=false

    companion object {
        const val FROM="index"
        const val IMAGE =1
        const val FEEDBACK =2
        /**
         * Lives in the companion, so every instance shares it. Each onCreate replaces it with this
         * activity's ViewModel.
         */
        lateinit var localVM: LocalFileModel
    }


    private lateinit var recyclerView: RecyclerView
    internal var imageListAdapter:LocalImageListAdapter?=null
    internal var imageList: List<HSFileItem> = arrayListOf()

    /**
     * Says whether every image of the current album is selected. Its observer switches the
     * select-all label, and that observer unwraps the value with !!, so onCreate sets it before
     * initView.
     */
    internal var isSelectAll = MutableLiveData<Boolean>()

    /**
     * The album now on screen. Picking the same album again in the popup is ignored by comparing
     * against this.
     */
    internal var chooseBucket: PhotoUpImageBucket? = null
    internal var chooseView: IAndVChooseView? = null

    /**
     * Touch-down coordinates, kept so ACTION_MOVE can measure the swipe distance and direction.
     */
    internal var downX = 0f
    internal var downY = 0f
    /**
     * True while the current gesture counts as vertical. Drag selection is only seeded once this
     * becomes false.
     */
    private var bScroll = true
    internal var hasToast = false //提示相册最多选择4张超出长按已被选中
    internal var from=0

    private lateinit var touchListener: DragSelectTouchListener
/**
 * Reports true unconditionally to FeedbackPictureManager.ActivityInfoInf callers.
 */
override fun getActivityInfo_2(): Boolean {
    return true
}
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_local_select_img)
        StatusBarUtil.setStatusBarColor(this@LocalSelectImgActivity,R.color.back_ground)
        // localVM and the empty selection must exist before initView, because initView observes
        // selectItems and uiState, and the click handlers read selectItems.value.
        localVM = ViewModelProviders.of(this).get(LocalFileModel::class.java)
        localVM.selectItems.value = ArrayList<HSFileItem>()
        isSelectAll.setValue(false)
        // Values other than IMAGE or FEEDBACK, including the default 0, fall through every mode
        // branch below.
        from = intent.getIntExtra(FROM,0)
        isUpload = intent.getBooleanExtra("isUpload",false)

        initView()
        initData()
    }

    /**
     * Starts the background album scan and wires the feedback confirm button. The album callback
     * fills in the album popup and shows the first album.
     */
    private fun initData() {
        val localDataHelper = LocalDataHelper.getHelper()
        localDataHelper.init(this, null, LocalDataHelper.DataType.IMAGE_BUCKET)
        localDataHelper.setGetAlbumList(object : LocalDataHelper.GetAlbumList {
            override fun getAlbumList(list: ArrayList<PhotoUpImageBucket>) {
                // An empty album list switches uiState to EMPTY, which hides the upload row,
                // select-all and album label and shows the tips layout.
                if (list.size>0) {
                    showSelectImageBucket(list[0])
                    // The popup is built only on the first callback; a later callback keeps the
                    // existing view without refreshing it.
                    if (chooseView == null) {
                    chooseView = IAndVChooseView(this@LocalSelectImgActivity, findViewById(R.id.tvAblum), list)
                    chooseView?.refresh(list)}

                    // With a single album there is nothing to switch to, so the label is disabled,
                    // its arrow removed, and no popup callbacks are installed.
                    if (list.size == 1) {
                        findViewById<TextView>(R.id.tvAblum).isEnabled=false
                        findViewById<TextView>(R.id.tvAblum).setCompoundDrawablesWithIntrinsicBounds(0,0,0, 0)
                    } else {
                        // Called with true when the popup opens: the arrow points up and
                        // select-all is hidden. On close the arrow points down and select-all
                        // comes back, except in FEEDBACK mode where it stays hidden.
                        chooseView?.upArrow = {
                            if (it) {
                                findViewById<TextView>(R.id.tvAblum).setCompoundDrawablesWithIntrinsicBounds(0,0,R.mipmap.arrow_up, 0)
                                findViewById<TextView>(R.id.selectAll).visibility=View.GONE
                            } else {
                                findViewById<TextView>(R.id.tvAblum).setCompoundDrawablesWithIntrinsicBounds(0,0,R.mipmap.arrow_down, 0)
                                if (from != FEEDBACK){
                                    findViewById<TextView>(R.id.selectAll).visibility=View.VISIBLE
                                }
                            }
                        }
                        // Null or already-shown albums are skipped. Switching resets isSelectAll
                        // but keeps selectItems, so picks from other albums survive.
                        chooseView!!.onClick = { bucket ->
                            if (bucket != null && bucket != chooseBucket) {
                                isSelectAll.setValue(false)
                                showSelectImageBucket(bucket)
                            }
                        }
                    }
                }else{
                    localVM.uiState.value = FileUIState.EMPTY
                }
            }
        });
        // Runs the scan on the shared thread pool; results arrive through the GetAlbumList
        // callback set above.
        localDataHelper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false)
        // Confirm button of the feedback panel; it copies the selection into the feedback list and
        // closes the screen.
        findViewById<Button>(R.id.tv_add_feedback_photo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                ensureFeedback()
            }
        })
    }


    /**
     * Makes the given album current, then loads its images through the helper in IMAGE mode with a
     * one-element bucket list. When they arrive, it merges them with the existing selection and
     * installs a new adapter with its click, touch and selection listeners. The parameter must not
     * be null, because it is unwrapped with !! at once.
     */
    internal fun showSelectImageBucket(photoUpImageBucket: PhotoUpImageBucket?) {
        chooseBucket = photoUpImageBucket
        findViewById<TextView>(R.id.tvAblum).text = chooseBucket!!.bucketName
        val localDataHelper = LocalDataHelper.getHelper()
        val list: ArrayList<PhotoUpImageBucket> = ArrayList()
        list.add(chooseBucket!!)
        localDataHelper.init(this@LocalSelectImgActivity, list, LocalDataHelper.DataType.IMAGE)

            localDataHelper.setGetFileList(object : LocalDataHelper.GetFileList {
                override fun getList(fileList: ArrayList<HSFileItem>) {

                    // Matches selection entries to the fresh items by filePath. A match marks the
                    // new item selected and swaps it into the selection list, so the list holds
                    // the same objects the adapter renders.
                    imageList = fileList
                    var isAllChoose = 0
                    for (i in imageList) {
                        for (j in localVM.selectItems.value.indices) {
                            if (localVM.selectItems.value.get(j) != null) {
                                if (localVM.selectItems.value.get(j).filePath == i.filePath) {
                                    i.isSelected = true
                                    localVM.selectItems.value[j]=i
                                    isAllChoose++
                                }
                            }
                        }
                    }
                    // isAllChoose counts path matches. Three images with all three paths selected
                    // gives 3 == 3 and select-all turns on. An empty album also gives 0 == 0. Here
                    // the flag is only ever set to true, never cleared.
                    if (isAllChoose == imageList.size) {
                        isSelectAll.setValue(true)
                    }
                    // Every load replaces the adapter and layout manager, so listeners from a
                    // previous album are dropped along with the old adapter.
                    imageListAdapter = LocalImageListAdapter(this@LocalSelectImgActivity, imageList)
                   imageListAdapter!!.setEdit(true)
                    recyclerView.layoutManager = GridLayoutManager(this@LocalSelectImgActivity,4)
                    recyclerView.adapter = imageListAdapter
                    imageListAdapter!!.setClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // Stored in the position field and used again below to redraw only the
                            // tapped cell.
                            position = recyclerView.getChildAdapterPosition(v)
                            var fileItem: HSFileItem = imageList.get(position)
                            // IMAGE mode has no limit: a tap toggles the item, and select-all is
                            // recomputed against the current album.
                            if (from == IMAGE) {
                                if (fileItem.isSelected) {
                                    fileItem.isSelected = false
                                    localVM.selectItems.removeFile(fileItem)
                                } else {
                                    fileItem.isSelected = true
                                    localVM.selectItems.addFile(fileItem)
                                }
                                isSelectAll.value=(localVM.selectItems.hasFileList(imageList))

                            } else if (from == FEEDBACK) {
                                // Room left is MAX_PICTURES minus the pictures already in the
                                // feedback list. If MAX_PICTURES were 9 and 2 pictures were
                                // already attached, then once 7 are selected a tap can only
                                // deselect, and selecting shows the limit toast.
                                if (localVM.selectItems.value.size>=FeedbackPictureAdapter.MAX_PICTURES-FeedbackPictureManager.getFeedList().size) {

                                    if (fileItem.isSelected) {
                                        fileItem.isSelected = false
                                        localVM.selectItems.removeFile(fileItem)
                                    } else {
                                        ToastUtil.showShortToast(
                                            java.lang.String.format(getString(R.string.feedback_picture_check_fail_tip2), FeedbackPictureAdapter.MAX_PICTURES)
                                        )
                                    }
                                } else {
                                    if (fileItem.isSelected) {
                                        fileItem.isSelected = false
                                        localVM.selectItems.removeFile(fileItem)
                                    } else {
                                        fileItem.isSelected = true
                                        localVM.selectItems.addFile(fileItem)
                                    }
                                }
                            }
                            imageListAdapter!!.notifyItemChanged(position)
                        }
                    })
                    // Watches each cell's gesture to seed DragSelectTouchListener's start position
                    // when the finger moves sideways. It always returns false, so the tap and the
                    // RecyclerView still receive the events.
                    imageListAdapter!!.setOnTouchListener(object : View.OnTouchListener {
                        override fun onTouch(v: View, event: MotionEvent): Boolean {
                            val action: Int = MotionEventCompat.getActionMasked(event)
                            val pos: Int = recyclerView.getChildAdapterPosition(v)
                            when (action) {
                                MotionEvent.ACTION_DOWN -> {
                                    downX = event.x
                                    downY = event.y
                                    bScroll = true
                                    hasToast = false
                                }
                                MotionEvent.ACTION_MOVE -> {
                                    var dx = Math.abs(event.x - downX)
                                    var dy = Math.abs(event.y - downY)
                                    var swipeDirection = 0 //1是右

                                    // swipeDirection is 1 when the finger has moved right of the
                                    // touch-down point, otherwise 0.
                                    if (event.x - downX > 0) {
                                        swipeDirection = 1
                                    } else {
                                        swipeDirection = 0
                                    }

                                    // No movement yet gives nothing to classify, so the event is
                                    // passed on untouched.
                                    if (dy == 0f && dx == 0f) {
                                        return false
                                    } else {
                                        //上下滑动
                                        if (dy >= 0.5 && dx <= 10) {
                                            bScroll = true
                                        } else { //左右滑动
                                            bScroll = false
                                        }
                                    }

                                    // The gesture stays vertical only while dy is at least 0.5 and
                                    // dx at most 10. For example, dx 12 and dy 3 counts as
                                    // horizontal and seeds drag selection.
                                    if (!bScroll) {
                                        // Seeds the drag start one cell against the swipe
                                        // direction. At pos 5, a rightward swipe passes 4 and a
                                        // leftward one passes 6.
                                        val startSelectPosition = if (swipeDirection == 1) {
                                            pos - 1
                                        } else {
                                            pos + 1
                                        }
                                        touchListener.setStartSelectPosition(startSelectPosition)
                                    }
                                }
                            }
                            return false
                        }
                    })
                    // Receives adds and removes reported by the adapter. Adds are guarded by
                    // contains so an item is not stored twice, and both paths recompute
                    // isSelectAll for the current album.
                    imageListAdapter?.setChooseDataListener(object : LocalImageListAdapter.ChooseDataChange {
                        override fun chooseDataAdd(file: HSFileItem) {
                            if (!localVM.selectItems.value.contains(file))
                                localVM.selectItems.addFile(file)
                            isSelectAll.value = localVM.selectItems.hasFileList(imageList)
                        }

                        override fun chooseDataRemove(file: HSFileItem) {
                            localVM.selectItems.removeFile(file)
                            isSelectAll.value = localVM.selectItems.hasFileList(imageList)
                        }

                    })
                }
            })
        // Loads the album's images on the thread pool; the GetFileList callback above receives
        // them.
        localDataHelper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false)
    }

    /**
     * Adapter position of the last tapped cell, written by the click listener.
     */
    var position:Int=0
    /**
     * Wires the views and observers once per activity. It runs before any album has loaded, so
     * imageListAdapter may still be null when these handlers first fire.
     */
    private fun initView() {
        initUpload()
        recyclerView = findViewById(R.id.rv_album)

        // FEEDBACK mode shows the feedback confirm panel and has no select-all. Every other mode
        // hides the panel and shows select-all.
        if (from == FEEDBACK) {
          findViewById<RelativeLayout>(R.id.rll_feedback_picture).visibility=View.VISIBLE
          findViewById<TextView>(R.id.selectAll).visibility=View.GONE
        } else {
          findViewById<RelativeLayout>(R.id.rll_feedback_picture).visibility=View.GONE
          findViewById<TextView>(R.id.selectAll).visibility = View.VISIBLE
        }

        // Installed on the RecyclerView itself. It reports dragged ranges to onSelectChange, and
        // the per-cell touch listener feeds it start positions.
        touchListener = DragSelectTouchListener()
        recyclerView.addOnItemTouchListener(touchListener)
        touchListener.setSelectListener(object :
            DragSelectTouchListener.onSelectListener {
            override fun onSelectChange(
                start: Int,
                end: Int,
                isSelected: Boolean
            ) {
                KLog.e(
                    "onSelectChange",
                    "start$start",
                    "end$end"
                )

                // Counts the cells between start and end that are not yet selected, which is how
                // many a drag over the range could add. Missing items are skipped.
                var tempSelectCount = 0
                for (i in start..end) {
                    if (imageListAdapter?.getItem(i) != null) if (!imageListAdapter?.getItem(
                            i
                        )!!.isSelected
                    ) {
                        tempSelectCount++
                    }
                }

                var selectPos = 0
                // Applies in FEEDBACK mode only, when the drag would push the selection past the
                // remaining room. Other modes, and drags that fit, apply the whole range with
                // items enabled.
                if (from == FEEDBACK && localVM.selectItems.value.size + tempSelectCount > FeedbackPictureAdapter.MAX_PICTURES - FeedbackPictureManager.getFeedList().size) {
                    // hasToast is reset on each ACTION_DOWN, so the limit toast appears at most
                    // once per gesture.
                    if (!hasToast) {
                        hasToast = true
                        ToastUtil.showShortToast(
                            java.lang.String.format(
                                getString(R.string.feedback_picture_check_fail_tip2),
                                FeedbackPictureAdapter.MAX_PICTURES
                            )
                        )
                    }
                    KLog.e(
                        "Change",
                        "tempSelectCount$tempSelectCount",
                        "start$start",
                        "end$end"
                    )
                    // Applies the range one cell at a time, re-reading the remaining room before
                    // each step. Once no room is left, items are disabled and the loop stops, and
                    // selectPos holds how many cells were already handled.
                    for (i in start..end) {
                        if (FeedbackPictureAdapter.MAX_PICTURES - FeedbackPictureManager.getFeedList().size - localVM.selectItems.value.size <= 0) {
                            imageListAdapter?.setItemEnable(false)
                            break
                        }
                        selectPos++
                        imageListAdapter?.selectRangeChange(i, i, isSelected)
                    }
                    // The rest of the range, from start + selectPos to end, is passed on after the
                    // loop, whether the loop stopped early or ran to the end.
                    imageListAdapter?.selectRangeChange(start + selectPos, end, isSelected)
                } else {
                    imageListAdapter?.setItemEnable(true)
                    imageListAdapter?.selectRangeChange(start, end, isSelected)
                }
            }
        })
        // Toggles selection for the current album only. Clearing removes just this album's images
        // from selectItems, and selecting adds only those not already held, so picks from other
        // albums stay. Any exception is printed and the tap is otherwise ignored.
        findViewById<TextView>(R.id.selectAll).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Before the album has loaded there is nothing to select.
                if (imageListAdapter == null) return
                try {
                    if (isSelectAll.value!!) {
                        isSelectAll.value=false
                        localVM.selectItems.removeFileList(imageList as java.util.ArrayList<HSFileItem>)
                        for(i in imageList){
                            i.isSelected=false
                        }
                    } else {
                        isSelectAll.value=true
                        for(i in imageList){
                            i.isSelected=true
                            if (!localVM.selectItems.hasFile(i)) {
                                localVM.selectItems.addFile(i)
                            }
                        }
                    }
                    imageListAdapter!!.notifyDataSetChanged()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })

        // Opens or closes the album popup. The tap is ignored until the first album has been
        // shown.
        findViewById<TextView>(R.id.tvAblum).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (chooseBucket != null) {
                    // The first test only checks that chooseView exists; isShow() returns a
                    // non-null value.
                    if (chooseView?.isShow() != null&&  chooseView!!.isShow()) {
                        chooseView?.dismiss()
                    } else {
                        chooseView?.show(chooseBucket)
                    }
                }
            }
        })
        findViewById<TextView>(R.id.back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Goes through onBackPress so an open album popup is closed before the activity
                // finishes.
                onBackPress()
            }
        })

        // Keeps the action button in step with the selection size. In IMAGE mode the upload button
        // is enabled only when isUpload is set and something is picked, and it shows the count,
        // for example R.string.add followed by "(3)". In FEEDBACK mode the confirm button is
        // handled the same way.
        localVM.selectItems.observe(this,object :Observer<ArrayList<HSFileItem>>{
            override fun onChanged(t: ArrayList<HSFileItem>?) {
                if(from==IMAGE) {
                    findViewById<Button>(R.id.btn_upload).isEnabled=isUpload && localVM.selectItems.value.size>0
                    if (localVM.selectItems.value.size>0) {
                        findViewById<Button>(R.id.btn_upload).text=getString(R.string.add) + "(" + localVM.selectItems.value.size + ")"
                    } else {
                        findViewById<Button>(R.id.btn_upload).text=getString(R.string.add)
                    }
                }else if(from==FEEDBACK) {
                        if (t!!.size > 0) {
                            findViewById<Button>(R.id.tv_add_feedback_photo).text=getString(R.string.confirm) + "(" + localVM.selectItems.value.size + ")"
                            findViewById<Button>(R.id.tv_add_feedback_photo).isEnabled=true
                        } else {
                            findViewById<Button>(R.id.tv_add_feedback_photo).isEnabled=false
                            findViewById<Button>(R.id.tv_add_feedback_photo).text=getString(R.string.confirm)
                        }
                }
            }
        })
        // Only EMPTY is acted on; other states leave the views as they are.
        localVM.uiState.observe(this,object :Observer<FileUIState>{
            override fun onChanged(t: FileUIState?) {
                when (t) {
                    FileUIState.EMPTY -> {
                        findViewById<LinearLayout>(R.id.ll_upload).visibility=View.GONE
                        findViewById<LinearLayout>(R.id.load_data_tips_layout).visibility=View.VISIBLE
                        findViewById<TextView>(R.id.selectAll).visibility=View.GONE
                        findViewById<TextView>(R.id.tvAblum).visibility=View.GONE
                    }
                    else -> {}
                }
            }

        })
       // The label offers "clear all" while everything in the album is selected, and "select all"
       // otherwise.
       isSelectAll.observe(this,object : Observer<Boolean> {
           override fun onChanged(allSelected: Boolean?) {
               if (isSelectAll.value!!) {
                   findViewById<TextView>(R.id.selectAll).text=getText(R.string.clear_all)
               } else {
                   findViewById<TextView>(R.id.selectAll).text=getText(R.string.select_all)
               }
           }
       })

    }

    /**
     * Shows the USB upload panel only when isUpload is set. The target label shows the single USB
     * device's display name when the target path has no parent and exactly one device is listed;
     * otherwise it shows the target's own name.
     */
    private fun initUpload() {
        if(isUpload){
            findViewById<RelativeLayout>(R.id.rl_upload).visibility=View.VISIBLE
            if (SAFOpBoard.usbTargetPath?.parentFile == null && SAFHelper.usbList.size == 1) {
                findViewById<TextView>(R.id.tv_target_path).text = SAFHelper.usbList.get(0).disPlayName
            } else {
                findViewById<TextView>(R.id.tv_target_path).text = SAFOpBoard.usbTargetPath?.name
            }
            // Opens TransActivity to pick a target folder. Request code 101 is handled in
            // onActivityResult, which refreshes the label by the same rule.
            findViewById<LinearLayout>(R.id.ll_path).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val intent = Intent(this@LocalSelectImgActivity, TransActivity::class.java)
                    intent.putExtra("type", "upload_choose_path")
                    intent.putExtra("have", "USB")
                    startActivityForResult(intent, 101)
                }
            });
            // Fills the shared SAFOpBoard with an add operation from local storage to USB, using
            // the current selection, then starts the transfer. The activity finishes when the
            // transfer dialog is dismissed.
            findViewById<Button>(R.id.btn_upload).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {

                    SAFOpBoard.op = Op.Add
                    SAFOpBoard.from = From.Local
                    SAFOpBoard.to = To.Usb
                    SAFOpBoard.opLocalFiles = SAFOpBoard.hSFileItemList2LocalFileItemList(localVM.selectItems.value)
                    TransDialogUtil.easyDoTask(this@LocalSelectImgActivity)
                    TransDialogUtil.dialogDismiss = {
                        this@LocalSelectImgActivity.finish()
                    }
                }


            });
        }else{
            findViewById<RelativeLayout>(R.id.rl_upload).visibility=View.GONE
        }
    }
    /**
     * Request 100 with RESULT_OK restarts the transfer task. Request 101 with RESULT_OK repeats
     * initUpload's rule for the target label.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                TransDialogUtil.easyDoTask(this)
            }
        } else if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                if (SAFOpBoard.usbTargetPath?.parentFile == null && SAFHelper.usbList.size == 1) {
                    findViewById<TextView>(R.id.tv_target_path).text = SAFHelper.usbList.get(0).getDisPlayName()
                } else {
                    findViewById<TextView>(R.id.tv_target_path).text = SAFOpBoard.usbTargetPath?.name
                }
            }
        }
    }

    /**
     * Copies the selection into FeedbackPictureManager's list as FeedbackPictureBeans, looking
     * only at the first MAX_PICTURES entries. A file over 10 * 1024 * 1024 = 10485760 bytes, or
     * with an extension isFeedbackPicType rejects, counts as an error. One whose path is already
     * in the list counts as a duplicate, and the rest are appended. Each non-zero count gets its
     * own toast, and the activity finishes even when nothing was selected.
     */
    private fun ensureFeedback() {
        val datas:ArrayList<HSFileItem> = localVM.selectItems.value
        var fileItem:HSFileItem
            if (datas.size > 0) {
                var bean: FeedbackPictureBean
                var error = 0
                var sameNum = 0
                for (i in datas.indices) {
                    // Entries at index MAX_PICTURES and beyond are not examined at all, not even
                    // counted as errors.
                    if (i < FeedbackPictureAdapter.MAX_PICTURES) {
                        fileItem = datas[i]
                        bean = FeedbackPictureBean()
                        bean.setPath(fileItem.getFilePath())
                        bean.setSize(fileItem.getSize())
                        val extName: String = FileUtil.getExtensionName(bean.getPath())
                        if (bean.getSize() > 10 * 1024 * 1024 || !HSTypeResource.get().isFeedbackPicType(extName)) {
                            error++
                        } else {
                            var same = false
                            // The whole list is scanned even after a match; one match is enough to
                            // mark the path as a duplicate.
                            for (fb in FeedbackPictureManager.getFeedList()) {
                                if (fb.getPath() == bean.getPath()) {
                                    same = true
                                }
                            }
                            if (same) {
                                sameNum++
                            } else {
                                FeedbackPictureManager.getFeedList().add(bean)
                            }
                        }
                    } else {
                        break
                    }
                }
                if (error > 0) {
                    ToastUtil.showShortToast(
                        java.lang.String.format(
                            getString(R.string.feedback_picture_check_fail_tip),
                            error
                        )
                    )
                }
                if (sameNum > 0) {
                    ToastUtil.showShortToast(
                        java.lang.String.format(
                            getString(R.string.feedback_picture_check_fail_tip1),
                            sameNum
                        )
                    )
                }
            }
        finish()
    }

    override fun onResume() {
        super.onResume()
    }



    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * An open album popup is closed first and the activity stays. Otherwise the activity finishes.
     * The result is always true.
     */
    fun onBackPress(): Boolean {
        if (chooseView != null && chooseView!!.isShow()) {
            chooseView!!.dismiss()
        } else {
            finish()
        }
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back goes through onBackPress, which always returns true. Other keys reach the super
        // call.
        if (keyCode == KeyEvent.KEYCODE_BACK && onBackPress()) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }


}
