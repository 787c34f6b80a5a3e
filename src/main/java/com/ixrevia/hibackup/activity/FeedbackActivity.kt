/*
 * Drives a feedback form where the user picks one of three problem types, types up to 240
 * characters, may give contact details and attaches up to four pictures, then uploads everything
 * as one zip. Text watchers and the problem-type listener set boolean flags that
 * refreshRightButtonStatus combines into submitActive. That value colours the submit button and
 * decides whether a tap submits or, through checkContent, explains what is missing. Picked
 * pictures live in the shared FeedbackPictureManager list, which onResume copies into mPictureList
 * after dropping files that no longer exist. Submitting zips a renamed error log, the pictures and
 * sometimes checked log files on a worker thread, uploads the zip, then posts the feedback with
 * the returned file URL.
 */
package com.ixrevia.hibackup.activity

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.adapter.FeedbackPictureAdapter
import com.ixrevia.hibackup.adapter.ProblemAdapter
import com.ixrevia.hibackup.data.Constant
import com.ixrevia.hibackup.feedback.FeedbackPictureManager
import com.ixrevia.hibackup.feedback.HSFeedbackManager
import com.ixrevia.hibackup.feedback.bean.ErrorType
import com.ixrevia.hibackup.feedback.bean.FeedbackPictureBean
import com.ixrevia.hibackup.feedback.bean.HSFeedbackBean
import com.ixrevia.hibackup.feedback.bean.LogType
import com.ixrevia.hibackup.feedback.bean.ProblemBean
import com.ixrevia.hibackup.feedback.bean.getStringValue
import com.ixrevia.hibackup.feedback.bean.getValue
import com.ixrevia.hibackup.logger.LogManager
import com.ixrevia.hibackup.utils.DensityUtil
import com.ixrevia.hibackup.utils.EmojiFilter
import com.ixrevia.hibackup.utils.FileUtil
import com.ixrevia.hibackup.utils.SP
import com.ixrevia.hibackup.utils.ScreenUtils
import com.ixrevia.hibackup.utils.ToastUtil
import com.ixrevia.hibackup.utils.ToolUtils
import com.ixrevia.hibackup.utils.UUIDUtil
import com.ixrevia.hibackup.utils.UmAppUtil
import com.ixrevia.hibackup.utils.ZipUtils
import com.ixrevia.hibackup.view.CustomDialog
import com.ixrevia.hibackup.view.GifLoadingDialog

import com.socks.library.KLog

import io.reactivex.android.schedulers.AndroidSchedulers

import java.io.File
import java.net.HttpURLConnection

/**
 * Form state is kept as separate flags instead of being read back from the views, so every input
 * listener must call refreshRightButtonStatus after changing a flag or the submit button colour
 * falls out of step.
 */
class FeedbackActivity : EditBaseActivity() {
    /**
     * Pictures shown in the grid, kept in the same order as FeedbackPictureManager.getFeedList()
     * so one position removes the same item from both lists.
     */
    private lateinit var mPictureList: ArrayList<FeedbackPictureBean>
    /**
     * The three problem types, added in initData in the order whose positions 0, 1 and 2 the item
     * click listener maps to ErrorType values.
     */
    private lateinit var mProblemList: ArrayList<ProblemBean>
    private lateinit var mPictureAdapter: FeedbackPictureAdapter
    private lateinit var mProblemAdapter: ProblemAdapter
    /**
     * hasContact and isContactRight are both set from whether the contact field is non-empty.
     */
    private var hasContact = false
    private var isContactRight = false
    /**
     * Result of refreshRightButtonStatus; onTopBarClickRight submits only when it is true.
     */
    private var submitActive = false
    private var hasFeedbackContent = false
    private var isProblemTypeRight = false
    private var isFeedbackContentRight = false
    /**
     * True only for the functional-fault type, which makes the contact field mandatory.
     */
    private var needContact = false
    /**
     * Set after a successful submit so back closes without the discard prompt; any later edit
     * clears it again.
     */
    var isSubmit = false
    /**
     * Marks that checked log files went into the zip, so the success path deletes them; every
     * completion path resets it to false.
     */
    var needUploadBackup = false
    /**
     * Tells checkContent which content toast to show: ZERO for empty text, LESS for one to four
     * characters.
     */
    private var feedbackIllegal = FeedbackIllegal.ZERO
    enum class FeedbackIllegal {
        ZERO,
        LESS
    }

    /**
     * errorCode and sysModel come from the chosen ErrorType and are copied into the feedback bean
     * at submit time.
     */
    private var errorCode = 0
    private var sysModel = ""
    private var contactType: ContactType? = null
    private var accountId: Long = -1
    /**
     * Overwritten in initData from the intent extra; when true, a successful submit also closes
     * the screen.
     */
    var fromScreenShot = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feed_back)
        initBaseActivity()
        setCenterTitle(getString(R.string.feedback))
        // initData must run before initView, because initView hands mPictureList and mProblemList
        // to the adapters.
        initData()
        initView()
    }

    private fun initView() {
        // The button state is computed at once so the submit label starts grey on an empty form.
        setRightBtn(0, R.string.submit)
        refreshRightButtonStatus()
        refreshPictureCount()
        //第一次提示
        val isFirstTip = SP.get("key_feedback_first_tip", false)
        // The data-protection notice shows only on the first visit; the flag is stored as soon as
        // it is shown, not when it is closed.
        if (!isFirstTip) {
            findViewById<RelativeLayout>(R.id.rl_protect_data).visibility = View.VISIBLE
            SP.set("key_feedback_first_tip", true)
        }
        findViewById<ImageView>(R.id.img_close).setOnClickListener {
            findViewById<RelativeLayout>(R.id.rl_protect_data).visibility = View.GONE
            UmAppUtil.feedBackEvent("意见反馈-提示框叉号按钮")
        }
        val mContext = this
        // Attached pictures sit in a four-column grid, matching the four-picture limit shown by
        // refreshPictureCount.
        val pictureLayoutManager = GridLayoutManager(mContext, 4)
        findViewById<RecyclerView>(R.id.rv_picture).layoutManager = pictureLayoutManager
        // The adapter gets the mPictureList object itself, so in-place changes to that list appear
        // after a notify call.
        mPictureAdapter = FeedbackPictureAdapter(mContext, mPictureList)
        findViewById<RecyclerView>(R.id.rv_picture).adapter = mPictureAdapter
        mPictureAdapter.setClickListener(object : FeedbackPictureAdapter.OnClickListener {
            override fun addOnClick() {
                UmAppUtil.feedBackEvent("意见反馈-添加图片")
                // The picker opens only when storage permission is already held; otherwise no
                // activity is started here.
                if (ToolUtils.hasStoragePermission(this@FeedbackActivity, 0)) {
                    val intent = Intent(this@FeedbackActivity, LocalSelectImgActivity::class.java)
                    intent.putExtra(LocalSelectImgActivity.FROM, LocalSelectImgActivity.FEEDBACK)
                    startActivity(intent)
                }
            }

            override fun deleteOnClick(position: Int) {
                UmAppUtil.feedBackEvent("意见反馈-删除图片")
                // Removes the same index from the local list and the shared manager list so both
                // stay parallel; notifyItemRangeChanged rebinds the remaining items so the
                // positions later delete taps report are current.
                mPictureList.removeAt(position)
                mPictureAdapter.notifyItemRemoved(position)
                mPictureAdapter.notifyItemRangeChanged(0, mPictureList.size)
                FeedbackPictureManager.getFeedList().removeAt(position)
                refreshPictureCount()
            }

        })
        // Width left for the problem grid after 28dp of margin, and the width of one problem item.
        val rv_picture_width = ScreenUtils.getScreenWidth(mContext) - DensityUtil.dip2px(mContext, 28f)
        val rv_picture_item_width = DensityUtil.dip2px(mContext, 100f)
        mProblemAdapter = ProblemAdapter(
            mContext,
            mProblemList
        )
        findViewById<RecyclerView>(R.id.rvProblemList).layoutManager = GridLayoutManager(mContext, 3)
        // The spacing is a sixth of the leftover width. Example: if dip2px gives 84 for 28dp and
        // 300 for 100dp on a 1080-pixel screen, space is (1080 - 84 - 900) / 6 = 16 pixels.
        findViewById<RecyclerView>(R.id.rvProblemList).addItemDecoration(
            SpaceItemDecoration((rv_picture_width - rv_picture_item_width * 3) / 6)
        )
        findViewById<RecyclerView>(R.id.rvProblemList).adapter = mProblemAdapter
        mProblemAdapter.setOnItemClickListener(object : ProblemAdapter.IItemClickListener {
            override fun onItemClickListener(position: Int) {
                // Any choice makes the problem type valid; the positions follow the order the
                // items were added in initData.
                isProblemTypeRight = true
                when (position) {
                    0 -> {
                        errorCode = ErrorType.FUNCTION.getValue()
                        sysModel = ErrorType.FUNCTION.getStringValue()
                        needContact = true
                        val unRight = resources.getDrawable(R.mipmap.star_new)
                        // setCompoundDrawables draws with the drawable's own bounds, so they are
                        // set to its intrinsic size first or the star would have no size.
                        unRight.setBounds(0, 0, unRight.intrinsicWidth, unRight.intrinsicHeight)
                        findViewById<TextView>(R.id.contact_information).compoundDrawablePadding =
                            DensityUtil.dip2px(applicationContext, 12f)
                        findViewById<TextView>(R.id.contact_information).setCompoundDrawables(
                            null,
                            null,
                            unRight,
                            null
                        )
                        UmAppUtil.feedBackEvent("意见反馈-功能故障")
                    }
                    1 -> {
                        // Types other than functional fault make the contact optional, so the
                        // required-marker drawable is removed from the label.
                        needContact = false
                        errorCode = ErrorType.ADVICE.getValue()
                        sysModel = ErrorType.ADVICE.getStringValue()
                        findViewById<TextView>(R.id.contact_information).setCompoundDrawables(
                            null,
                            null,
                            null,
                            null
                        )
                        UmAppUtil.feedBackEvent("意见反馈-产品建议")
                    }
                    2 -> {
                        needContact = false
                        errorCode = ErrorType.OTHER.getValue()
                        sysModel = ErrorType.OTHER.getStringValue()
                        findViewById<TextView>(R.id.contact_information).setCompoundDrawables(
                            null,
                            null,
                            null,
                            null
                        )
                        UmAppUtil.feedBackEvent("意见反馈-其他")
                    }
                }
                // Any change to the form cancels the submitted state, so leaving asks for
                // confirmation again.
                isSubmit = false
                refreshRightButtonStatus()
            }
        })
        findViewById<EditText>(R.id.etFeedBackContent).addTextChangedListener(object : TextWatcher {
            private lateinit var tempChar: CharSequence
            override fun beforeTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
                // Keeps the sequence handed to beforeTextChanged for the over-length check at the
                // end of afterTextChanged.
                tempChar = text
            }

            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(text: Editable) {
                hasFeedbackContent = text.isNotEmpty()
                isSubmit = false
                val tNum = text.length
                // The counter text is rebuilt on each change and then partly recoloured below.
                findViewById<TextView>(R.id.tvMaxNum).text = "$tNum/240"
                if (tNum != 0) {
                    when (tNum) {
                        240 -> {
                            val sp = SpannableString(findViewById<TextView>(R.id.tvMaxNum).text)
                            // At the limit the count digits turn red: "240/240" has length 7, so
                            // the span from 0 to 3 covers "240".
                            sp.setSpan(
                                ForegroundColorSpan(Color.parseColor("#FD6664")),
                                0,
                                findViewById<TextView>(R.id.tvMaxNum).text.length - 4,
                                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                            )
                            findViewById<TextView>(R.id.tvMaxNum).text = sp
                            isFeedbackContentRight = true
                        }
                        else -> {
                            val sp = SpannableString(findViewById<TextView>(R.id.tvMaxNum).text)
                            // Below the limit the span ends at length minus 3, covering the count
                            // and slash: "12/240" has length 6, so "12/" is coloured grey.
                            sp.setSpan(
                                ForegroundColorSpan(Color.parseColor("#FF999999")),
                                0,
                                findViewById<TextView>(R.id.tvMaxNum).text.length - 3,
                                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                            )
                            findViewById<TextView>(R.id.tvMaxNum).text = sp
                            // At least five characters are needed; one to four characters record
                            // LESS for the toast in checkContent.
                            isFeedbackContentRight = tNum >= 5
                            if (!isFeedbackContentRight) {
                                feedbackIllegal = FeedbackIllegal.LESS
                            }
                        }
                    }
                } else {
                    // With no text the whole counter is grey and ZERO is recorded.
                    findViewById<TextView>(R.id.tvMaxNum).setTextColor(Color.parseColor("#FF999999"))
                    isFeedbackContentRight = false
                    feedbackIllegal = FeedbackIllegal.ZERO
                }
                /*输入超过240个字符时，删除多出的部分*/
                val editStart = findViewById<EditText>(R.id.etFeedBackContent).selectionStart
                val nEnd = findViewById<EditText>(R.id.etFeedBackContent).selectionEnd
                // When the length is over 240, the span from the character before the cursor to
                // the selection end is removed, then the text is set again and the cursor is put
                // back where it was after the deletion.
                if (tempChar.length > 240) {
                    text.delete(editStart - 1, nEnd)
                    val tempSelection = findViewById<EditText>(R.id.etFeedBackContent).selectionStart
                    findViewById<EditText>(R.id.etFeedBackContent).setText(text)
                    findViewById<EditText>(R.id.etFeedBackContent).setSelection(tempSelection)
                }
                refreshRightButtonStatus()
            }
        })
        // The emoji filter acts on contact input before the text reaches the watcher below.
        findViewById<EditText>(R.id.etContactInfo).filters = arrayOf<InputFilter>(EmojiFilter())
        findViewById<EditText>(R.id.etContactInfo).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(contact: Editable) {
                // Any non-empty contact counts as valid; no format check is made here.
                hasContact = contact.isNotEmpty()
                isContactRight = contact.isNotEmpty()
                isSubmit = false
                refreshRightButtonStatus()
            }

        })
    }

    private fun initData() {
        // Fresh lists for each activity instance; pictures chosen in the picker are merged in
        // later by onResume.
        mPictureList = ArrayList<FeedbackPictureBean>()
        mProblemList = ArrayList<ProblemBean>()
        val mProblemFunction = ProblemBean(
            getString(R.string.functional_fault), false
        )
        val mProductAdvice = ProblemBean(
            getString(R.string.product_advice), false
        )
        val mOther = ProblemBean(
            getString(R.string.other), false
        )
        mProblemList.add(mProblemFunction)
        mProblemList.add(mProductAdvice)
        mProblemList.add(mOther)
        // The extra named ScreenShotPath is read as a boolean, defaulting to false when absent.
        fromScreenShot = intent.getBooleanExtra("ScreenShotPath", false)

    }

    override fun onTopBarClickLeft() {
        UmAppUtil.feedBackEvent("意见反馈-返回")
        if (isSubmit) {
            finish()
        } else {
            // Asks before leaving only when something was entered: a problem type, text, contact
            // or at least one picture.
            if (isProblemTypeRight || hasFeedbackContent || hasContact || mPictureList.size > 0) {
                notSubmitTip()
            } else {
                finish()
            }
        }
    }

    private fun notSubmitTip() {
        // Confirm finishes the activity; cancel only closes the dialog and keeps the form as it
        // is.
        CustomDialog.Builder(this)
            .setMessage(getString(R.string.feedback_not_submit_tip))
            .setPositiveButton(getString(R.string.confirm),
                DialogInterface.OnClickListener { dialog, _ ->
                    finish()
                    dialog.dismiss()
                    UmAppUtil.feedBackEvent("意见反馈-放弃确认弹窗-确定")
                })
            .setNegativeButton(getString(R.string.cancel),
                DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                    UmAppUtil.feedBackEvent("意见反馈-放弃确认弹窗-取消")
                })
            .create().show()
    }

    private fun refreshRightButtonStatus() {
        // With a mandatory contact all three checks must hold; otherwise an empty contact is
        // accepted and a filled one must be valid.
        submitActive = if (needContact) {
            isProblemTypeRight && isFeedbackContentRight && isContactRight
        } else {
            isProblemTypeRight && isFeedbackContentRight && (isContactRight or !hasContact)
        }
        // The button stays tappable in both states; only its colour changes, and a tap while
        // inactive goes to checkContent.
        if (submitActive) {
            setRightBtnColor(R.color.white)
        } else {
            setRightBtnColor(R.color.c_ff999999)
        }
    }

    override fun onTopBarClickRight() {
        if (submitActive) {
            // Nothing is sent unless storage permission is held, since logs and pictures are read
            // from files and zipped into another file.
            if (ToolUtils.hasStoragePermission(this, 0)) {
                val bean = HSFeedbackBean()
                bean.errorMsg = findViewById<EditText>(R.id.etFeedBackContent).text.toString()
                bean.contact = findViewById<EditText>(R.id.etContactInfo).text.toString()
                bean.sourceOsVersion = ToolUtils.getSystemVersion()
                bean.deviceModel = ""
                bean.deviceVersion = ""
                bean.logType = LogType.FEEDBACK.getValue()
                bean.errorCode = errorCode
                bean.sysModel = sysModel
                bean.accountId = accountId
                bean.envInfo = ""
                // Without phone-state permission it is requested with request code 3 and sourceId
                // stays unset for this submission, which still goes ahead.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_PHONE_STATE), 3)
                } else{
                    bean.sourceId = UUIDUtil.getMyUUID(this)
                }
                // The loading dialog is dismissed on every completion path below: zip upload
                // error, non-200 zip upload, feedback result or feedback error.
                val loading = GifLoadingDialog(this)
                loading.show()
                FileUtil.saveConnectError2File(null,true,false)
                // The renamed error log becomes the first entry in the zip, followed by the
                // attached pictures.
                val fileSource = standardFileName()
                val fileList = arrayListOf<FeedbackPictureBean>()
                val feedbackPictureBean = FeedbackPictureBean()
                feedbackPictureBean.path = fileSource.path
                fileList.add(feedbackPictureBean)
                fileList.addAll(mPictureList)
                // Collecting files and zipping run on a new thread; the outer Rx callbacks are
                // observed on the main thread, where they show toasts and reset views.
                Thread{
                    // Checked log files are added only when the feedback text contains the back_up
                    // string resource.
                    if(findViewById<EditText>(R.id.etFeedBackContent).text.toString().contains(getString(R.string.back_up))){
                        LogManager.getLogBean().forEach {
                            if (it.logCheck) {
                                needUploadBackup = true
                                // The log files are named "<logName>.log" in LogManager's folder.
                                // Only files that exist are added, and the cleanup after success
                                // deletes by the same name.
                                val file = File(LogManager.folder,
                                    String.format("%s.log", it.logName))
                                if (file.exists()) {
                                    val bean = FeedbackPictureBean()
                                    bean.path = file.path
                                    fileList.add(bean)
                                }
                            }

                        }

                    }
                    // The zip path is kept on FeedbackPictureManager and read back below to build
                    // bean.file.
                    FeedbackPictureManager.FEEDBACK_ZIP_PATH =
                        Constant.LOG_PATH + ToolUtils.getLogName(
                            Constant.ReportType.FEEDBACK_ZIP
                        )
                    ZipUtils.compressFeedbackPictures(
                        FeedbackPictureManager.FEEDBACK_ZIP_PATH,
                        fileList
                    )
                    bean.file = File(FeedbackPictureManager.FEEDBACK_ZIP_PATH)
                    // Two-step upload: the zip goes first, and only on HTTP 200 is its returned
                    // fileUrl put on the bean and the feedback itself posted.
                    HSFeedbackManager().submitFeedbackFile(bean, "5")
                        .subscribeOn(AndroidSchedulers.mainThread())// 在UI线程中进行
                        .observeOn(AndroidSchedulers.mainThread())// 事件发送的UI回调
                        .subscribe({
                            if (it.code == HttpURLConnection.HTTP_OK) {
                                val fileResp = it.data
                                bean.fileUrl = fileResp.fileUrl
                                bean.msgType = 119
                                HSFeedbackManager().submitFeedback(bean)
                                    .subscribe(
                                        { resultBean ->
                                            KLog.e("jwfsubmit ",
                                                "成功: code " + resultBean.code + " msg: " + resultBean.msg)
                                            // Cleanup runs for any result of the second request,
                                            // before its code is checked, so the renamed log, the
                                            // temp zip and the zipped backup logs are removed even
                                            // when the server reports an error.
                                            fileSource.delete()
                                            FeedbackPictureManager.deleteTempZipFile()
                                            // Deletes the same <logName>.log files that were
                                            // zipped, only when backup logs were added this time.
                                            LogManager.getLogBean().forEach { logBean ->
                                                if(logBean.logCheck){
                                                    if (needUploadBackup) {
                                                        val file = File(LogManager.folder,
                                                            String.format("%s.log", logBean.logName))
                                                        if (file.exists()) {
                                                            file.delete()
                                                        }
                                                    }
                                                }
                                            }
                                            needUploadBackup = false
                                            // Only a 200 result counts as submitted: the form
                                            // resets and, when opened with the screenshot flag,
                                            // the activity closes.
                                            if (resultBean.code == HttpURLConnection.HTTP_OK) {
                                                isSubmit = true
                                                recoverDefaultView()
                                                ToastUtil.showShortToast(R.string.submit_success)
                                                if (fromScreenShot) {
                                                    finish()
                                                }
                                            } else {
                                                ToastUtil.showShortToast(R.string.server_error)
                                            }
                                            loading.dismiss()
                                        },
                                        { throwable ->
                                            KLog.e("jwfsubmit", "失败: " + throwable.message)
                                            fileSource.delete()
                                            needUploadBackup = false
                                            FeedbackPictureManager.deleteTempZipFile()
                                            ToastUtil.showShortToast(R.string.network_anomaly)
                                            loading.dismiss()
                                        }
                                    )
                            } else {
                                // Zip upload not accepted: temporary files are dropped while the
                                // form and pictures stay, so the user can submit again.
                                ToastUtil.showShortToast(R.string.server_error)
                                fileSource.delete()
                                needUploadBackup = false
                                FeedbackPictureManager.deleteTempZipFile()
                                loading.dismiss()
                            }

                        }, {
                            KLog.e(
                                "jwfsubmit",
                                "失败: " + it.message
                            )
                            fileSource.delete()
                            needUploadBackup = false
                            FeedbackPictureManager.deleteTempZipFile()
                            ToastUtil.showShortToast(R.string.network_anomaly)
                            loading.dismiss()
                        })
                }.start()
            }
        } else {
            checkContent()
        }
    }

    private fun standardFileName(): File {
        // Moves FeedBackError.log in LOG_PATH to a name from getLogName in the same folder and
        // returns the target File whether or not renameTo succeeded.
        val file = File(Constant.LOG_PATH + "FeedBackError.log")
        val standardName = ToolUtils.getLogName(Constant.ReportType.FEEDBACK)
        val parent: String = file.parentFile.absolutePath
        val reloadFile = File("$parent/$standardName")
        file.renameTo(reloadFile)
        return reloadFile
    }

    internal fun recoverDefaultView() {
        // Clearing the text fields fires their watchers, which also reset the content and contact
        // flags and recolour the counter.
        mProblemAdapter.setDefault()
        isProblemTypeRight = false
        findViewById<EditText>(R.id.etFeedBackContent).setText("")
        isFeedbackContentRight = false
        if(hasContact){
            findViewById<EditText>(R.id.etContactInfo).setText("")
            hasContact = false
        }
        refreshRightButtonStatus()
        // Both picture lists are cleared so onResume does not bring the old pictures back.
        mPictureList.clear()
        mPictureAdapter.notifyDataSetChanged()
        FeedbackPictureManager.getFeedList().clear()
        refreshPictureCount()
    }

    private fun refreshPictureCount() {
        // Shows the count against the four-picture limit, for example "(2/4)".
        findViewById<TextView>(R.id.tv_picture_count).text = "(" + mPictureList.size.toString() + "/4)"
    }

    private fun checkContent() {
        // Reports only the first missing requirement, checked in order: problem type, content,
        // then contact.
        if (!isProblemTypeRight) {
            ToastUtil.showShortToast(R.string.problem_type_illegal)
        } else {
            if (!isFeedbackContentRight) {
                when(feedbackIllegal){
                    FeedbackIllegal.ZERO->{
                        ToastUtil.showShortToast(R.string.feedback_content_zero_illegal)
                    }
                    FeedbackIllegal.LESS->{
                        ToastUtil.showShortToast(R.string.feedback_content_less_illegal)
                    }
                }

            } else {
                //必须输入联系方式时，未填写联系方式则提示
                if (!hasContact && needContact) {
                    // A toast appears only when the contact is mandatory and empty; an optional
                    // empty contact gives no message.
                    if (!isContactRight) {
                        ToastUtil.showShortToast(R.string.input_contact_tip)
                    }
                }

            }
        }
    }

    override fun onResume() {
        super.onResume()
        //扫描本地图片文件是否还存在,并更新当前页面图片列表的显示
        if (FeedbackPictureManager.getFeedList().size > 0) {
            // Indices are collected from last to first, so removing them in that order never
            // shifts one still to be removed. Example: of four pictures with 1 and 3 missing, the
            // list is [3, 1]; removing 3 first leaves index 1 pointing at the right item.
            val invalidPictureIndexList = arrayListOf<Int>()
            for (i in FeedbackPictureManager.getFeedList().size - 1 downTo 0) {
                val pictureBean = FeedbackPictureManager.getFeedList()[i]
                val picPath = pictureBean.path
                val pic = File(picPath)
                if (!pic.exists()) {
                    invalidPictureIndexList.add(i)
                }
            }
            for (j in invalidPictureIndexList) {
                FeedbackPictureManager.getFeedList().removeAt(j)
            }
            // mPictureList is rebuilt from the manager list, which picks up pictures added by the
            // picker; when the manager list is empty the block is skipped.
            mPictureList.clear()
            mPictureList.addAll(FeedbackPictureManager.getFeedList())
            mPictureAdapter.notifyDataSetChanged()
            refreshPictureCount()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Emptying the shared list keeps a later feedback screen from starting with these
        // pictures.
        FeedbackPictureManager.getFeedList().clear()
    }


    inner class SpaceItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // The left offset grows by column: 0, space and 2 * space for columns 0, 1 and 2; with
            // space 16 that is 0, 16 and 32 pixels.
            if (parent.getChildAdapterPosition(view) % 3 == 0) {
                outRect.left = 0
            } else if (parent.getChildAdapterPosition(view) % 3 == 1) {
                outRect.left = space
            } else {
                outRect.left = space * 2
            }
            // Positions 3 and up are on the second row or later and get a 10dp gap above.
            if (parent.getChildAdapterPosition(view) >= 3) {
                outRect.top = DensityUtil.dip2px(this@FeedbackActivity, 10f)
            } else {
                outRect.top = 0
            }
        }
    }

    override fun onBackPressed() {
        // Hardware back follows the same discard check as the top-bar back button.
        onTopBarClickLeft()
    }

    /**
     * Kinds of contact; contactType holds one of them or null.
     */
    enum class ContactType {
        MOBILE, EMAIL
    }
}
