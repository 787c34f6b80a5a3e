/*
 * Shows the files of a USB storage volume through DocumentFile and lets the user browse, select,
 * rename, delete, move, copy, create folders and start uploads. When the host activity passes a
 * choose-path type, the same screen instead picks a target directory on the USB drive.
 * onActivityCreated reads the type, builds the views, registers for EventBus, attaches the
 * LiveData observers and click listeners, and then starts loading. From then on the
 * UsbFileViewModel LiveData values drive every visibility change. The static SAFOpBoard carries
 * the operation, the source files and the chosen target between this screen and TransActivity.
 */
package com.ixrevia.hibackup.saf

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.UI.MainActivity
import com.ixrevia.hibackup.data.HSFileItem
import com.ixrevia.hibackup.data.USBFileItem
import com.ixrevia.hibackup.localfile.TransActivity
import com.ixrevia.hibackup.utils.FileUIState
import com.ixrevia.hibackup.utils.FileUtil
import com.ixrevia.hibackup.utils.RefreshListener
import com.ixrevia.hibackup.utils.hasDropPart
import com.ixrevia.hibackup.view.IBackPress
import com.ixrevia.hibackup.view.RenameDialog
import com.ixrevia.hibackup.view.SuperSwipeRefreshLayout
import com.ixrevia.hibackup.view.SwipeItemLayout
import com.ixrevia.hibackup.view.UploadSpringPop.UploadMenu
import com.ixrevia.hibackup.view.WrapContentLinearLayoutManager
import com.socks.library.KLog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements IBackPress so the host activity can pass the back key here first; see onBackPress for
 * how it is consumed.
 */
class UsbFileFragment: Fragment(), IBackPress {

    /**
     * Created only by initUp in TYPE_DEFAULT, so in every other mode it stays null and each show
     * or hide call does nothing.
     */
    var uploadMenu: UploadMenu? = null

    companion object {
        /**
         * The request code passed to startActivityForResult by the move and copy buttons, and the
         * only one that onActivityResult acts on.
         */
        const val CHOOSE_PATH_CODE = 100
        /**
         * The type strings arrive in the host activity's "type" extra. TYPE_DEFAULT is plain
         * browsing. The choose-path types turn the bottom button into a confirm action.
         */
        const val TYPE_DEFAULT = "default"
        const val UP_CHOOSE_PATH_CODE = 101
        const val TYPE_CHOOSE_PATH = "choose_path"
        const val TYPE_UP_CHOOSE_PATH = "upload_choose_path"
        const val TYPE_UPLOAD = "upload"

        /**
         * Lives in the companion, so every instance shares it. When it is non-null,
         * onHiddenChanged sends the view model to this directory each time the fragment becomes
         * visible again.
         */
        var target: DocumentFile? = null

    }

    /**
     * Scoped to this fragment by ViewModelProvider(this) and assigned in onActivityCreated; no
     * member may touch it before that call.
     */
    lateinit var viewModel: UsbFileViewModel

    /**
     * The adapter, the partition adapter and the footer are created in initView. setObserver and
     * setListener use them, so both must run after initView.
     */
    lateinit var adapterUsb: UsbFileAdapter
    private lateinit var partAdapter: PartAdapter//硬盘分区列表
    /**
     * A footer row that shows how many folders and files the current listing holds; initFooterView
     * fills it in.
     */
    private lateinit var footerView: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.usb_file_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(UsbFileViewModel::class.java)

        // The type defaults to TYPE_DEFAULT when the activity or the extra is missing. It has to
        // be set before initView, because decideShowBottom, the adapter type and initUp all read
        // it there.
        viewModel.type.value =
            activity?.intent?.getStringExtra("type")?: TYPE_DEFAULT
        // This order matters: initView creates the lateinit adapters and footer, and the observers
        // and listeners attached next dereference them.
        initView()
        // Pairs with the unregister call in onDestroy; onStringReceive gets the posted String
        // events on the main thread.
        EventBus.getDefault().register(this)
        setObserver()
        setListener()
        // Loading starts only after the observers and listeners are in place, so the first
        // partition or file results update a fully wired screen.
        viewModel.load()
    }

    /**
     * Wires up every click source: file rows, partition rows, the breadcrumb bar, the header, the
     * edit toolbar, pull-to-refresh and the choose-path buttons.
     */
    private fun setListener() {

        // BaseQuickAdapter sends clicks on these child ids to the item-child listener below.
        // rl_file_item comes from another package's R class.
        adapterUsb.addChildClickViewIds(R.id.ivMoreOperate, R.id.delete_item, com.ixrevia.suneast.R.id.rl_file_item)
        adapterUsb.setOnItemChildClickListener { adapter, view, position ->
            // a row's more-menu is handled here, a tap on the row or its swipe delete by the row handler
            if (view.id != R.id.ivMoreOperate) {
                UsbFileItemChildClickListener(this).onItemChildClick(adapter, view, position)
                return@setOnItemChildClickListener
            }
            // The row's file is null when the adapter has no item at this position.
            val usbFile = adapterUsb.getItem(position)?.usbFile
            if (view.id == R.id.ivMoreOperate) {
                // With no USB volume in SAFHelper, a toast is shown and no menu opens.
                val storageVolume = SAFHelper.usbList
                if (storageVolume.isEmpty()) {
                    showToast(resources.getString(R.string.no_usb_error))
                } else {
                    // Files that FileUtil.isSupportedFile accepts get a menu with the photo and
                    // video upload actions as well as edit and rename; all other rows get only
                    // edit and rename.
                    if (usbFile?.name?.let { FileUtil.isSupportedFile(it) } == true) {
                        val bottomSheetPop = com.ixrevia.hibackup.view.FucMenuSpringPop.FucMenu.Builder()
                            .attachToActivity(getActivity()!!)
                            .setOnEditClickListener {
                                // Setting isEdit first lets its observer switch to the selection
                                // header. The tapped row is then added, so edit mode opens with
                                // that row already selected.
                                viewModel.isEdit.value = true
                                viewModel.changeSelectList(adapterUsb.getItem(position))
                            }
                            .setOnRenameClickListener {
                                // the row's own menu renames that row
                                viewModel.changeSelectList(adapterUsb.getItem(position))
                                UsbFileRenameClickListener(this).onClick(view)
                            }
                            .setOnPicUploadClickListener {
                                // Hands this file's uri string to NfsBackupActivity as a photo
                                // backup that keeps the original, then finishes the host activity.
                                val intent = Intent(getActivity(), NfsBackupActivity::class.java)
                                intent.putExtra("delete_origin", false)
                                intent.putExtra("back_usb", false)
                                intent.putExtra(
                                    "upload_type",
                                    com.abupdate.hikssdk.Constants.BACKUP_TYPE_PHOTO
                                )
                                intent.putExtra("upload_file_path", usbFile?.uri.toString())
                                startActivity(intent)
                                getActivity()!!.finish()
                            }
                            .setOnMovieUploadClickListener {
                                showToast("upload video.")
                            }
                            .build()
                        bottomSheetPop.show(view)
                    } else {
                        // The same edit and rename actions as above, without the upload entries.
                        val bottomSheetPop = com.ixrevia.hibackup.view.FucMenuSpringPop.FucMenu.Builder()
                            .attachToActivity(getActivity()!!)
                            .setOnEditClickListener {
                                viewModel.isEdit.value = true
                                viewModel.changeSelectList(adapterUsb.getItem(position))
                            }
                            .setOnRenameClickListener {
                                // the row's own menu renames that row
                                viewModel.changeSelectList(adapterUsb.getItem(position))
                                UsbFileRenameClickListener(this).onClick(view)
                            }
                            .build()
                        bottomSheetPop.show(view)
                    }
                }
            }else if(view.id == R.id.delete_item) {
                UsbFileDeleteClickListener(this).onClick(view)
            }
            else if (view.id == com.ixrevia.suneast.R.id.rl_file_item) {
                // In edit mode a row tap only toggles its selection; otherwise loadFile is called
                // with that row's file.
                if (viewModel.isEdit.value == true) {
                    adapterUsb.changeSelectStatu(position)
                } else usbFile?.let {
                    viewModel.loadFile(it)
                }
            }
        }

        partAdapter.setOnItemClickListener { adapter, view, position ->
            // a partition not granted yet, or one that has dropped, goes through the fuller handler
            if (hasDropPart() || SAFHelper.usbList.getOrNull(position)?.rootUri == null) {
                UsbFileItemClickListener(this).onItemClick(adapter, view, position)
                return@setOnItemClickListener
            }
            viewModel.apply {
                // Tapping the partition already shown does nothing. Any other partition clears
                // SAFHelper, unlocks the volume by its uuid, and loads that partition in the
                // unlock callback with its list index.
                partList.value?.get(position).also {
                    if (it?.rootUri != viewModel.curPart.value?.rootUri) {
                        KLog.i("UsbFileViewModel", "onItemChildClick")
                        SAFHelper.clear()
                        HwHiddenKit.unlockStorageVolume(it?.uuid) {
                            viewModel.loadPart(it, fromPartList = true, partIndex = position)
                        }
                    }
                }
            }
        }

        val usbNaviBar : UsbNaviBar = requireView().findViewById<UsbNaviBar>(R.id.naviBar)
        // A breadcrumb tap leaves edit mode first, so the isEdit observer clears the selection
        // before the chosen directory loads.
        usbNaviBar.onClick = { file: DocumentFile? ->
            if (viewModel.isEdit.value == true) {
                viewModel.isEdit.value = false
            }
            viewModel.loadFile(file)
        }

        val back: TextView = requireView().findViewById<TextView>(R.id.back)
        back.setOnClickListener(View.OnClickListener {
            // Routes through the activity, which per onBackPress hands the key back to this
            // fragment first.
            this@UsbFileFragment.activity?.onBackPressed()
        })

        val selectall: TextView = requireView().findViewById<TextView>(R.id.selectall)
        selectall.setOnClickListener(View.OnClickListener {
            // The label decides the action. The selectFileItems observer sets clear_all when every
            // row is selected and select_all otherwise, so the label and the action stay in step.
            if (selectall.getText().equals(this@UsbFileFragment.getString(R.string.select_all))) {
                viewModel.selectAll()
            } else {
                viewModel.unSelectAll()
            }
        })

        val cancel: TextView = requireView().findViewById<TextView>(R.id.cancel)
        cancel.setOnClickListener(View.OnClickListener {
            // The isEdit observer does the rest: it clears the selection and restores the normal
            // header.
            viewModel.isEdit.value = false
        })

        val refreshLayout: SuperSwipeRefreshLayout = requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)
        val textView: TextView = requireView().findViewById<TextView>(R.id.tv_view)
        val imgView: ImageView = requireView().findViewById<ImageView>(R.id.img_view)
        // Pull-to-refresh reloads the current directory; RefreshListener receives the header text
        // and arrow views to update.
        refreshLayout.setOnPullRefreshListener(
            RefreshListener(textView, imgView, {
                viewModel.isAct = false
                viewModel.loadFile(viewModel.currentFile.value)
            })
        )

        val rename: TextView = requireView().findViewById<TextView>(R.id.tv_rename)
        rename.setOnClickListener (UsbFileRenameClickListener(this))

        val move: TextView = requireView().findViewById<TextView>(R.id.tv_move)
        move.setOnClickListener(View.OnClickListener {
            val intent =
                Intent(this@UsbFileFragment.getActivity(), TransActivity::class.java)
            // The board must be filled before TransActivity starts, because the picker's
            // decideShowBottom reads op, from and opUsbFiles to label its confirm button, for
            // example move_to plus "(3)" for three items.
            SAFOpBoard.op = Op.Move
            SAFOpBoard.from = From.Usb
            SAFOpBoard.opUsbFiles = viewModel.selectFileItems.value
            intent.putExtra("type", TYPE_CHOOSE_PATH)
            // The result comes back in onActivityResult under CHOOSE_PATH_CODE.
            startActivityForResult(intent, CHOOSE_PATH_CODE)
        })

        val copy: TextView = requireView().findViewById<TextView>(R.id.tv_copy)
        copy.setOnClickListener(View.OnClickListener {
            val intent =
                Intent(this@UsbFileFragment.getActivity(), TransActivity::class.java)
            // Same flow as move, but with Op.Copy, so the picker label reads copy_to and no
            // transFinish is hooked after the dialog.
            SAFOpBoard.op = Op.Copy
            SAFOpBoard.from = From.Usb
            SAFOpBoard.opUsbFiles = viewModel.selectFileItems.value
            intent.putExtra("type", TYPE_CHOOSE_PATH)
            startActivityForResult(intent, CHOOSE_PATH_CODE)
        })

        val delete: TextView = requireView().findViewById<TextView>(R.id.tv_del)
        delete.setOnClickListener (UsbFileDeleteClickListener(this))

        val more: TextView = requireView().findViewById<TextView>(R.id.tv_more)
        more.setOnClickListener(View.OnClickListener {
            // Opens the first selected item. The selectFileItems observer enables this button only
            // when exactly one non-directory is selected.
            FileUtil.openFile(activity, viewModel.selectFileItems.value.get(
                0
            ).usbFile)
        })

        val btn: Button = requireView().findViewById<Button>(R.id.btn)
        // The choose-path confirm: it stores the directory now open as the USB target, returns
        // RESULT_OK and closes, so the caller's onActivityResult can start the transfer.
        btn.setOnClickListener(View.OnClickListener {
            SAFOpBoard.to = To.Usb
            SAFOpBoard.usbTargetPath = viewModel.currentFile.value
            activity?.setResult(Activity.RESULT_OK)
            activity?.finish()
        })

        val folder: LinearLayout = requireView().findViewById(R.id.llFolder)
        folder.setOnClickListener(View.OnClickListener {
            createFolderClicked()
        })


        val yes: LinearLayout = requireView().findViewById<LinearLayout>(R.id.llRight)
        yes.setOnClickListener(View.OnClickListener {
            // Finishing without setResult gives the caller Android's default RESULT_CANCELED,
            // which in onActivityResult only leaves edit mode.
            activity?.finish()
        })

    }

    /**
     * Copies only the name and path into a new HSFileItem; every other field keeps HSFileItem's
     * defaults.
     */
    fun changeToFileItem(usbFileItem: USBFileItem): HSFileItem {
        val item = HSFileItem()
        item.fileName = usbFileItem.name
        item.filePath = usbFileItem.path
        return item

    }

    private fun setObserver() {
        // true shows the partition list and hides the file list, breadcrumb and empty tips, and
        // turns off pull-to-refresh; false does the reverse. Both paths end in decideShowBottom,
        // because the bottom bar depends on this flag.
        viewModel.showPartitionList.observe(
            viewLifecycleOwner,
            Observer { show ->
                KLog.i("UsbFileViewModel", "showPartitionList : $show")
                val includeHeader: RelativeLayout = requireView().findViewById<RelativeLayout>(R.id.header)
                includeHeader.setVisibility(View.VISIBLE)
                val refreshLayout: SuperSwipeRefreshLayout = requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)
                // Stops any refresh spinner that is still running when the view switches.
                refreshLayout.setRefreshing(false)
                if (show) {
                    val rvPartition: RecyclerView = requireView().findViewById<RecyclerView>(R.id.rvPartition)
                    rvPartition.setVisibility(View.VISIBLE)

                    val recyclerView: RecyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
                    recyclerView.setVisibility(View.GONE)

                    val swipeRefreshLayout: SuperSwipeRefreshLayout =
                        requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)
                    swipeRefreshLayout.setEnabled(false)

                    val rlNavi: RelativeLayout = requireView().findViewById<RelativeLayout>(R.id.rlNavi)
                    rlNavi.setVisibility(View.GONE)

                    val noDataTipsLayout: LinearLayout =
                        requireView().findViewById<LinearLayout>(R.id.load_data_tips_layout)
                    noDataTipsLayout.setVisibility(View.GONE)


                    // On the partition list, browse mode shows a plain udisk_file label with no
                    // back button. The picker modes show the back button and a title so the user
                    // can leave.
                    if (viewModel.type.value == TYPE_DEFAULT) {
                        val back: TextView = requireView().findViewById<TextView>(R.id.back)
                        back.setVisibility(View.GONE)
                        val tvTitle: TextView = requireView().findViewById<TextView>(R.id.tvTitle)
                        tvTitle.setVisibility(View.GONE)
                        val tvDiskName: TextView = requireView().findViewById<TextView>(R.id.tvDiskName)
                        tvDiskName.setText(getString(R.string.udisk_file))
                        tvDiskName.setVisibility(View.VISIBLE)
                    } else {
                        val back: TextView = requireView().findViewById<TextView>(R.id.back)
                        back.setVisibility(View.VISIBLE)
                        val tvTitle: TextView = requireView().findViewById<TextView>(R.id.tvTitle)
                        tvTitle.setVisibility(View.VISIBLE)
                        tvTitle.setText(getString(R.string.udisk_file))
                        val tvDiskName: TextView = requireView().findViewById<TextView>(R.id.tvDiskName)
                        tvDiskName.setVisibility(View.GONE)
                    }
                    // The upload menu never appears over the partition list.
                    uploadMenu?.hide()

                } else {
                    val rvPartition: RecyclerView =
                        requireView().findViewById<RecyclerView>(R.id.rvPartition)
                    rvPartition.setVisibility(View.GONE)

                    val recyclerView: RecyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
                    recyclerView.setVisibility(View.VISIBLE)

                    val swipeRefreshLayout: SuperSwipeRefreshLayout =
                        requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)
                    swipeRefreshLayout.setEnabled(true)

                    val rlNavi: RelativeLayout = requireView().findViewById<RelativeLayout>(R.id.rlNavi)
                    rlNavi.setVisibility(View.VISIBLE)//导航栏
                    // The file list is visible again, so the upload menu may return if
                    // judgeShowMenu's conditions hold.
                    judgeShowMenu()
                }
                decideShowBottom()
            })
        viewModel.curPart.observe(viewLifecycleOwner, Observer { curPart ->
            val usbNaviBar = requireView().findViewById<UsbNaviBar>(R.id.naviBar)
            // The breadcrumb bar is rooted at the current partition's root uri; it becomes null
            // when no partition is set.
            usbNaviBar.root = curPart?.rootUri
        })
        viewModel.partList.observe(viewLifecycleOwner, Observer {
            partAdapter.setList(it)
        })

        viewModel.newFileFolder.observe(viewLifecycleOwner, Observer {
            // Stores the list position as 0 for the new folder through saveCache, then opens the
            // new folder at once.
            viewModel.saveCache(requireView().findViewById<RecyclerView>(R.id.recyclerView), 0, it)
            viewModel.loadFile(it.usbFile)
        })
        viewModel.currentFile.observe(viewLifecycleOwner, Observer {
            // Only browse mode follows the open directory as the USB target. In the picker modes
            // usbTargetPath is set only when the confirm button is pressed.
            if (viewModel.type.value == TYPE_DEFAULT) {
                //记录当前目录，
                SAFOpBoard.usbTargetPath = viewModel.currentFile.value
            }
            requireView().findViewById<UsbNaviBar>(R.id.naviBar).currentFile = it

            //获得当前目录的父目录，目的为了判断当前所在目录,顶层目录为空
            val parentFile: DocumentFile? = it.parentFile
            // A null parent means the listing is at the partition root, and three cases follow.
            // With several partitions, the back button shows so the user can return to the list.
            // Browse mode with one partition shows only the disk name. A picker shows the back
            // button and the partition name as the title.
            if (parentFile == null) {
                val name = viewModel.curPart.value?.disPlayName
                if (viewModel.hasPartition()) {
                    //有多个硬盘分区的时候，显示选择磁盘
                    val back: TextView = requireView().findViewById<TextView>(R.id.back)
                    back.setVisibility(View.VISIBLE)
                    val tvTitle: TextView = requireView().findViewById<TextView>(R.id.tvTitle)
                    tvTitle.setVisibility(View.VISIBLE)
                    tvTitle.setText(name)
                    val tvDiskName: TextView = requireView().findViewById<TextView>(R.id.tvDiskName)
                    tvDiskName.setVisibility(View.GONE)
                } else if (viewModel.type.value == TYPE_DEFAULT) {
                    val back: TextView = requireView().findViewById<TextView>(R.id.back)
                    back.setVisibility(View.GONE)
                    val tvTitle: TextView = requireView().findViewById<TextView>(R.id.tvTitle)
                    tvTitle.setVisibility(View.GONE)
                    val tvDiskName: TextView = requireView().findViewById<TextView>(R.id.tvDiskName)
                    tvDiskName.setVisibility(View.VISIBLE)
                    tvDiskName.setText(name)
                } else {
                    val back: TextView = requireView().findViewById<TextView>(R.id.back)
                    back.setVisibility(View.VISIBLE)
                    val tvTitle: TextView = requireView().findViewById<TextView>(R.id.tvTitle)
                    tvTitle.setVisibility(View.VISIBLE)
                    val tvDiskName: TextView = requireView().findViewById<TextView>(R.id.tvDiskName)
                    tvDiskName.setVisibility(View.GONE) //选择目录
                    tvTitle.setText(name)
                }
            } else {
                //显示当前目录
                val back: TextView = requireView().findViewById<TextView>(R.id.back)
                back.setVisibility(View.VISIBLE)
                val tvTitle: TextView = requireView().findViewById<TextView>(R.id.tvTitle)
                tvTitle.setVisibility(View.VISIBLE)
                tvTitle.setText(it.name)
                val tvDiskName: TextView = requireView().findViewById<TextView>(R.id.tvDiskName)
                tvDiskName.setVisibility(View.GONE)
            }

        })

        // Counts folders and files for the footer, for example 3 folders and 2 files gives
        // initFooterView(3, 2), then replaces the adapter's rows.
        viewModel.fileItems.observe(viewLifecycleOwner) {
            var dirNum = 0
            var fileNum = 0
            for (item in it) {
                if (item.usbFile.isDirectory) {
                    dirNum++
                } else {
                    fileNum++
                }
            }
            initFooterView(dirNum, fileNum)
            adapterUsb.setList(it)
        }
        // A second observer on the same LiveData; both run on every change.
        viewModel.fileItems.observe(viewLifecycleOwner, UsbFileListObserver(this))

        viewModel.isEdit.observe(viewLifecycleOwner) {
            // Leaving edit mode clears any selection. unSelectAll then empties selectFileItems,
            // whose observer sets isEdit to false again, and the repeat stops because the
            // selection is already empty.
            if (it == false && viewModel.selectFileItems.value.size!=0) {
                viewModel.unSelectAll()
            }

            // Edit mode turns off pull-to-refresh, swaps the title header for the selection
            // header, shows the operation bar, puts the adapter into edit mode and hides the
            // upload menu.
            if (it) {
                val refreshLayout: SuperSwipeRefreshLayout =
                    requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)
                refreshLayout.setEnabled(false)//禁止下滑刷新回调事件

                val titleHeader: RelativeLayout = requireView().findViewById<RelativeLayout>(R.id.title_header)
                titleHeader.setVisibility(View.GONE)

                val selectHeader: RelativeLayout = requireView().findViewById<RelativeLayout>(R.id.select_header)
                selectHeader.setVisibility(View.VISIBLE)

                val operate: LinearLayout = requireView().findViewById<LinearLayout>(R.id.ll_operate)
                operate.setVisibility(View.VISIBLE)

                adapterUsb.enterEdit()
                uploadMenu?.hide()

                // When the host is MainActivity, its indicator bar hides during edit mode and
                // comes back afterwards.
                if (activity is MainActivity) {
                    (activity as MainActivity).llIndicator.visibility =
                        View.GONE
                }
            } else {
                // Refresh comes back only when the file list is showing; the partition list keeps
                // it off.
                if (viewModel.showPartitionList.value == false) {
                    val refreshLayout: SuperSwipeRefreshLayout =
                        requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)
                    refreshLayout.setEnabled(true)
                }

                val titleHeader: RelativeLayout = requireView().findViewById<RelativeLayout>(R.id.title_header)
                titleHeader.setVisibility(View.VISIBLE)//显示导航栏

                val selectHeader: RelativeLayout = requireView().findViewById<RelativeLayout>(R.id.select_header)
                selectHeader.setVisibility(View.GONE)//隐藏选择文件header

                val operate: LinearLayout = requireView().findViewById<LinearLayout>(R.id.ll_operate)
                operate.setVisibility(View.GONE)
                adapterUsb.quitEdit()

                judgeShowMenu()
                if (activity is MainActivity) {
                    (activity as MainActivity).llIndicator.visibility =
                        View.VISIBLE
                }
            }
        }
        viewModel.selectFileItems.observe(viewLifecycleOwner) {
            // Removing the last selected item ends edit mode on its own.
            if (it.size == 0) {
                viewModel.isEdit.value = false
            } else {
                val more: TextView = requireView().findViewById<TextView>(R.id.tv_more)
                // More works only for exactly one file. Rename shows only for exactly one
                // directory, so a single selected file hides it.
                more.setEnabled(it.size == 1 && !it.get(0).usbFile.isDirectory)
                val rename: TextView = requireView().findViewById<TextView>(R.id.tv_rename)
                rename.setVisibility(if (it.size == 1 && it.get(0).usbFile.isDirectory) View.VISIBLE else View.GONE)  //只能显示隐藏，不能灰掉

                // Sets the same list again so each row redraws its selection state.
                adapterUsb.setList(viewModel.fileItems.value)

                val selectcount: TextView = requireView().findViewById<TextView>(R.id.selectcount)
                selectcount.setText(getString(R.string.selected) + "(" + viewModel.selectFileItems.value
                    .size + ")")
                // Compares against the file rows only, not the footer. For example, 5 selected out
                // of 5 rows changes the button to clear_all, and 4 out of 5 changes it back to
                // select_all.
                if (viewModel.selectFileItems.value.size == viewModel.fileItems.value
                    .size
                ) {
                    val selectall: TextView = requireView().findViewById<TextView>(R.id.selectall)
                    selectall.setText(getString(R.string.clear_all))
                } else {
                    val selectall: TextView = requireView().findViewById<TextView>(R.id.selectall)
                    selectall.setText(getString(R.string.select_all))
                }
            }
        }

        viewModel.uiState.observe(viewLifecycleOwner, Observer {
            val statusText: TextView = requireView().findViewById<TextView>(R.id.tvStatus)
            val refreshLayout: SuperSwipeRefreshLayout =
                requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)
            val progressBar: ProgressBar = requireView().findViewById<ProgressBar>(R.id.progressbar)
            val loadDataTipsLayout: LinearLayout? =
                requireView().findViewById<LinearLayout>(R.id.load_data_tips_layout)
            val noDataTipsLayout: LinearLayout? =
                requireView().findViewById<LinearLayout>(R.id.no_data_tips_layout)
            // LOADING hides the list behind a progress bar. NO_DATA and NO_USB show a message.
            // SUCCESS, FINISH and EMPTY clear every tip and show the list. Any other state changes
            // nothing here.
            when (it) {
                FileUIState.LOADING -> {
                    KLog.i("UsbFileViewModel", "FileUIState.LOADING")
                    statusText.visibility = View.GONE
                    progressBar.visibility = View.VISIBLE
                    refreshLayout.visibility = View.GONE
                }
                FileUIState.NO_DATA, FileUIState.NO_USB -> {
                    KLog.i("UsbFileViewModel", "FileUIState.$it")
                    // Message priority: upload mode always says no_supported_data; otherwise an
                    // empty USB list gives no_usb_error, and anything else gives no_data_tips.
                    if (this@UsbFileFragment.viewModel.type.value == TYPE_UPLOAD) {
                        statusText.text = this@UsbFileFragment.getString(R.string.no_supported_data)
                    } else if (SAFHelper.usbList.isEmpty()) {
                        statusText.text = this@UsbFileFragment.getString(R.string.no_usb_error)
                    } else {
                        statusText.text = this@UsbFileFragment.getString(R.string.no_data_tips)
                    }
                    noDataTipsLayout?.visibility = View.VISIBLE
                    statusText.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                    refreshLayout.visibility = View.VISIBLE
                }
                // a listing that finished, full or empty, ends the loading state too
                FileUIState.SUCCESS, FileUIState.FINISH, FileUIState.EMPTY -> {
                    KLog.i("UsbFileViewModel", "FileUIState.SUCCESS")
                    progressBar.visibility = View.GONE
                    loadDataTipsLayout?.visibility = View.GONE
                    noDataTipsLayout?.visibility = View.GONE
                    statusText.visibility = View.GONE
                    refreshLayout.visibility = View.VISIBLE
                }
                else -> {}
            }
        })
        // A second observer on uiState; it runs alongside the one above.
        viewModel.uiState.observe(viewLifecycleOwner, UsbFileFragmentObserver(this))
    }

    /**
     * Sets the bottom bar for the current mode. It is called at the start of initView and after
     * every partition-list switch.
     */
    public fun decideShowBottom() {
        //是否有usb设备插入
        if (SAFHelper.usbList.size == 0) {
            val rlTrans: RelativeLayout = requireView().findViewById<RelativeLayout>(R.id.rlTrans)
            rlTrans.setVisibility(View.GONE)
            return
        }
        val type = viewModel.type.value
        if (type != null) {
            // Only these three types change the bottom bar; any other type, including
            // TYPE_UPLOAD, leaves it as it was.
            when (type) {
                TYPE_DEFAULT -> {
                    val rlTrans: RelativeLayout = requireView().findViewById<RelativeLayout>(R.id.rlTrans)
                    rlTrans.setVisibility(View.GONE)
                }
                TYPE_CHOOSE_PATH -> {
                    // Picker modes always show the right-hand button, but the confirm bar hides
                    // while partitions are listed, because no directory has been chosen there yet.
                    val llRight: LinearLayout = requireView().findViewById<LinearLayout>(R.id.llRight)
                    llRight.setVisibility(View.VISIBLE)
                    if (viewModel.showPartitionList.value == true) {
                        val rlTrans: RelativeLayout = requireView().findViewById<RelativeLayout>(R.id.rlTrans)
                        rlTrans.setVisibility(View.GONE)
                    } else {
                        val rlTrans: RelativeLayout = requireView().findViewById<RelativeLayout>(R.id.rlTrans)
                        rlTrans.setVisibility(View.VISIBLE)
                        val btn: Button = requireView().findViewById<Button>(R.id.btn)
                        // The label uses the operation and the source side. For example, Op.Copy
                        // from Usb with 3 opUsbFiles gives copy_to plus "(3)". A source other than
                        // Usb counts opLocalFiles instead, and any op other than Copy uses
                        // move_to.
                        btn.setText(if (SAFOpBoard.op === Op.Copy) if (SAFOpBoard.from === From.Usb) getString(
                            R.string.copy_to
                        ) + "(" + SAFOpBoard.opUsbFiles.size + ")" else getString(R.string.copy_to) + "(" + SAFOpBoard.opLocalFiles
                            .size + ")" else if (SAFOpBoard.from === From.Usb) getString(
                            R.string.move_to
                        ) + "(" + SAFOpBoard.opUsbFiles.size + ")" else getString(R.string.move_to) + "(" + SAFOpBoard.opLocalFiles
                            .size + ")")
                    }
                }
                TYPE_UP_CHOOSE_PATH -> {
                    val llRight: LinearLayout = requireView().findViewById<LinearLayout>(R.id.llRight)
                    llRight.setVisibility(View.VISIBLE)
                    if (viewModel.showPartitionList.value == true) {
                        val rlTrans: RelativeLayout = requireView().findViewById<RelativeLayout>(R.id.rlTrans)
                        rlTrans.setVisibility(View.GONE)
                    } else {
                        val rlTrans: RelativeLayout = requireView().findViewById<RelativeLayout>(R.id.rlTrans)
                        rlTrans.setVisibility(View.VISIBLE)
                        val btn: Button = requireView().findViewById<Button>(R.id.btn)
                        // The upload picker shows a fixed select_ok label with no count.
                        btn.setText(getString(R.string.select_ok))
                    }
                }
            }
        }
    }

    /**
     * Opens a RenameDialog for the folder name. Confirm passes the name to createFolder and
     * scrolls the list back to the top. Both buttons close the soft keyboard before dismissing.
     */
    private fun createFolderClicked() {
        val dialog =
            RenameDialog(getActivity(), 10003)
        dialog.show()
        dialog.setConfirmBtnListener {
            val name: String = dialog.getFilename()
            viewModel.createFolder(name)
            //显示首项
            val layoutManager: LinearLayoutManager = requireView().findViewById<RecyclerView>(R.id.recyclerView)
                .layoutManager as LinearLayoutManager
            layoutManager.scrollToPositionWithOffset(0, 0)
            dialog.closeSoftInput()
            dialog.dismiss()
        }
        dialog.setCancelBtnListener { v: View? ->
            dialog.closeSoftInput()
            dialog.dismiss()
        }
    }

    /**
     * A zero count gives an empty part. For example, (0, 0) hides the footer, (2, 3) joins both
     * strings with key_dh, and (0, 4) shows only the file string.
     */
    fun initFooterView(dir: Int, file: Int) {
        val dirNum = if (dir == 0) "" else getString(R.string.dir_num, dir)
        val fileNum = if (file == 0) "" else getString(R.string.file_num, file)
        if (TextUtils.isEmpty(dirNum) && TextUtils.isEmpty(fileNum)) {
            val content: TextView = footerView.findViewById<TextView>(R.id.content)
            content.setText("")
            footerView.setVisibility(View.GONE)
        } else if (!TextUtils.isEmpty(dirNum) && !TextUtils.isEmpty(fileNum)) {
            val content: TextView = footerView.findViewById<TextView>(R.id.content)
            content.setText(dirNum + getString(R.string.key_dh) + fileNum)
            footerView.setVisibility(View.VISIBLE)
        } else {
            val content: TextView = footerView.findViewById<TextView>(R.id.content)
            content.setText(dirNum + fileNum)
            footerView.setVisibility(View.VISIBLE)
        }
    }

    /**
     * Must run after viewModel.type is set and before setObserver and setListener, because it
     * creates the adapters, the footer and the upload menu that they use.
     */
    private fun initView() {
        decideShowBottom()
        val recyclerView: RecyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.setLayoutManager(WrapContentLinearLayoutManager(getActivity()))
        // Fixed size lets RecyclerView skip a full relayout when only the rows change.
        recyclerView.setHasFixedSize(true)


        adapterUsb = UsbFileAdapter()
        // Inflated with no parent because the adapter attaches it as its footer; it starts hidden
        // until initFooterView finds something to count.
        footerView = LayoutInflater.from(getActivity())
            .inflate(R.layout.item_footer_view, null)
        footerView.setVisibility(View.GONE)
        adapterUsb.addFooterView(footerView)

        // The adapter receives the same mode as the fragment and falls back to TYPE_DEFAULT.
        adapterUsb.type = (
            viewModel.type.value ?: TYPE_DEFAULT
        )
        recyclerView.setAdapter(adapterUsb)

        // Adds the touch listener that swipes rows open to reveal their delete action.
        SwipeItemLayout.OnSwipeItemTouchListener(getContext())
            .let { recyclerView.addOnItemTouchListener(it) }


        //加载 upload 硬盘列表
        val rvPartition: RecyclerView = requireView().findViewById<RecyclerView>(R.id.rvPartition)
        rvPartition.layoutManager = WrapContentLinearLayoutManager(getActivity())

        partAdapter = PartAdapter()
        rvPartition.setAdapter(partAdapter)

        initSwipe()
        initUp()
    }

    /**
     * The upload menu exists only in browse mode, and its outside-click action opens the
     * new-folder dialog.
     */
    private fun initUp(){
        if(viewModel.type.value == TYPE_DEFAULT){
            uploadMenu = UploadMenu.Builder()
                .attachToActivity(getActivity())
                .setOutClickListener { view->
                    createFolderClicked()
                }
                .build();
        }
    }

    /**
     * Installs the custom pull header and shows the pull_to_refresh text and the down arrow.
     * RefreshListener later updates those same views.
     */
    private fun initSwipe(){
        val headerView =
            LayoutInflater.from(getActivity())
                .inflate(R.layout.layout_swipe_refresh_header, null)
        requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setHeaderView(headerView)
        val textView:TextView = requireView().findViewById<TextView>(R.id.tv_view)
        textView.setText(R.string.pull_to_refresh)
        requireView().findViewById<ImageView>(R.id.img_view).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.img_view).setImageResource(R.mipmap.refresh_down)
        val layout = requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)
        layout.setTargetScrollWithLayout(true)
    }

    /**
     * 进入和切换文件列表的时候，显示从下到上的弹窗添加
     * 添加列表条目动画
     *
     * @param recyclerView
     */
    fun doRecyclerViewAnim(recyclerView: RecyclerView, pos: Int) {
        // Animates the first pos adapter positions once, just before the next draw. It skips
        // positions that have no bound holder and skips empty or header views. Each row starts
        // 10dp lower and fully transparent, then moves up into place and fades in over 150 ms; at
        // density 3 that is a 30px start offset.
        recyclerView.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener{
                override fun onPreDraw(): Boolean {
                    // 只在首次绘制前执行一次
                    recyclerView.viewTreeObserver.removeOnPreDrawListener(this)
                    for (i in 0 until pos) {
                        val holder: RecyclerView.ViewHolder =
                            recyclerView.findViewHolderForAdapterPosition(i) ?: continue
                        val type: Int = holder.itemViewType
                        if (type == BaseQuickAdapter.EMPTY_VIEW || type == BaseQuickAdapter.HEADER_VIEW) continue
                        val offset = 10f * recyclerView.resources.displayMetrics.density

                        //动画开始的偏移位置（距离y轴的位置），正数为向下，负数为向上
                        holder.itemView.translationY = offset
                        holder.itemView.alpha = 0f

                        //alpha ：由透明到不透明，变量为0到1(透明度) translationYBy 上->下，变量为10到0 (y轴偏移量)
                        ObjectAnimator.ofPropertyValuesHolder(
                            holder.itemView,
                            PropertyValuesHolder.ofFloat(
                                "alpha",
                                1f
                            ),
                            PropertyValuesHolder.ofFloat(
                                "translationY",
                                offset,
                                0f
                            )
                        )
                            .setDuration(150)
                            .start()
                    }
                    // Returning true lets this frame draw, with the rows already at their starting
                    // offset.
                    return true
                }
            })
    }

    /**
     * Only the move and copy picker result is handled. Either outcome leaves edit mode. On
     * RESULT_OK a transfer dialog also starts, as long as the activity is still alive.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CHOOSE_PATH_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                viewModel.isEdit.value = false
                //显示进度dialog
                if (activity != null && !activity!!.isDestroyed) {
                    TransDialogUtil.easyDoTask(activity!!)
                    // Only a move reloads through transFinish when the dialog closes.
                    if (SAFOpBoard.op === Op.Move) {
                        TransDialogUtil.dialogDismiss = {
                            viewModel.transFinish()
                        }
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                //取消移动和复制
                viewModel.isEdit.value = false
            }
        }
    }

    /**
     * 1.选择模式 ->退出选择模式
     * 2.当前目录是根目录，交给父activity处理返回事件
     * 3.否则返回上一级目录
     * 需要在attach的activity中将onBackPress传递给该fragment处理
     */
    override fun onBackPress(): Boolean {
        if (viewModel.isEdit.value == true) {
            viewModel.isEdit.value = false
            return true
        } else {
            // At the root, returning false lets the activity handle back itself.
            if (viewModel.isRootNow()) {
                //交给父activity返回事件处理
                return false
            } else {
                //返回上一级目录
                viewModel.loadBack()
                return true
            }
        }
    }

    //USB广播事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStringReceive(msg: String) {
        // An attach event reloads the open directory. A detach event sets NO_USB, which the
        // uiState observer shows as a message. "USB_DATA_CHANGE" calls transFinish.
        when(msg){
       "android.hardware.usb.action.USB_DEVICE_ATTACHED"->{
           viewModel.loadFile(viewModel.currentFile.value)
      }
        "android.hardware.usb.action.USB_DEVICE_DETACHED"->{
            viewModel.uiState.value  = FileUIState.NO_USB
        }
        "USB_DATA_CHANGE"->{
            viewModel.transFinish()
        }
        }
    }

    /**
     * Hiding hides the upload menu. Showing again re-checks the menu, moves to the shared target
     * path if one is set, and leaves edit mode.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if(hidden){
            uploadMenu?.hide()
        }else{
            judgeShowMenu()
            if(target != null){
                viewModel.changePath(target!!)
            }
            if(viewModel.isEdit.value == true){
                viewModel.isEdit.value = false
            }
        }
    }

    /**
     * The menu shows only when all of these hold: the file list is visible, the mode is default,
     * edit mode is off, a USB volume is present and the fragment is not hidden. Any failed
     * condition falls through to hide.
     */
    private fun judgeShowMenu(){
        if(viewModel.showPartitionList.value != true
            && viewModel.type.value == TYPE_DEFAULT){
            if(viewModel.isEdit.value != true){
                if(SAFHelper.usbList.isNotEmpty()){
                    if(!isHidden){
                        uploadMenu?.show()
                        return
                    }
                }
            }

        }
        uploadMenu?.hide()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in onActivityCreated, so no further String events reach
        // this fragment once it is destroyed.
        EventBus.getDefault().unregister(this)
    }


}
