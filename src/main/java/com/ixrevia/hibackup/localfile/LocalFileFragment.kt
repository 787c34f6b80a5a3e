/*
 * onViewCreated works in order: the view model gets the mode and disk, the list, listeners and
 * observers are built, and the root folder loads last. From then on, the LiveData observers redraw
 * the screen. A copy or move goes through the SAFOpBoard singleton. chooseTarget records the
 * operation, source and files, then opens TransActivity with type choose_path. In that mode, this
 * fragment's confirm button stores the folder on screen as the target and returns RESULT_OK, and
 * onActivityResult then starts the transfer. The board must be filled before the picker opens, and
 * the target set before the result returns.
 */
package com.ixrevia.hibackup.localfile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.data.HSFileItem
import com.ixrevia.hibackup.data.LocalFileItem
import com.ixrevia.hibackup.saf.From
import com.ixrevia.hibackup.saf.Op
import com.ixrevia.hibackup.saf.SAFOpBoard
import com.ixrevia.hibackup.saf.To
import com.ixrevia.hibackup.saf.TransDialogUtil
import com.ixrevia.hibackup.utils.FileUtil
import com.ixrevia.hibackup.utils.RefreshListener
import com.ixrevia.hibackup.utils.StorageHelper
import com.ixrevia.hibackup.utils.isRoot
import com.ixrevia.hibackup.utils.isTFRoot
import com.ixrevia.hibackup.view.IBackPress
import com.ixrevia.hibackup.view.RenameDialog
import com.ixrevia.hibackup.view.SuperSwipeRefreshLayout
import com.ixrevia.hibackup.view.SwipeItemLayout
import java.io.File

/**
 * The phone / TF card browser, the phone twin of UsbFileFragment. The host's "type" extra picks
 * the mode: "default" browses and edits, "choose_path" picks the target folder of a copy or move,
 * "upload" adds the selection to the drive. The "disk" argument picks the storage: "local" (the
 * phone) or "tf".
 */
class LocalFileFragment : Fragment(), IBackPress {

    /**
     * ROOT is computed from Environment on every read. LocalDataHelper reaches it from Java as
     * getROOT.
     */
    companion object {
        /**
         * The only request code onActivityResult acts on.
         */
        const val CHOOSE_PATH_CODE = 100

        /** The phone's storage root. */
        @JvmStatic
        val ROOT: String
            get() = Environment.getExternalStorageDirectory().absolutePath
    }

    /**
     * Assigned first in onViewCreated; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel: LocalFileViewModel
    private lateinit var adapter: LocalFileAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_local_file, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Scoped to this fragment, so it outlives a configuration change but is not shared with
        // the host activity.
        viewModel = ViewModelProvider(this).get(LocalFileViewModel::class.java)
        // The mode is read from the activity's intent, and disk from the fragment's arguments.
        // LocalFileActivity copies its extras into the arguments, so under that host both come
        // from the same intent.
        val type = activity?.intent?.getStringExtra("type") ?: "default"
        viewModel.type.value = type
        viewModel.disk = arguments?.getString("disk") ?: "local"
        viewModel.initManager()

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.addOnItemTouchListener(SwipeItemLayout.OnSwipeItemTouchListener(activity))
        adapter = LocalFileAdapter()
        adapter.type = type
        // Registers these three views so ItemChildClickListener receives clicks on the more
        // button, the delete button and the row body.
        adapter.addChildClickViewIds(R.id.ivMoreOperate, R.id.delete_item, R.id.rl_file_item)
        adapter.setOnItemChildClickListener(ItemChildClickListener(this))
        recyclerView.adapter = adapter

        // Only the picker shows its confirm bar and close button, only the upload type its button.
        view.findViewById<View>(R.id.rlTrans).visibility = if (type == "choose_path") View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.llRight).visibility = if (type == "choose_path") View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.btn_upload).visibility = if (type == "upload") View.VISIBLE else View.GONE
        // In picker mode the label counts the files chooseTarget stored on the board. Example:
        // moving 3 USB files reads move_to followed by "(3)".
        view.findViewById<Button>(R.id.btn).text = getString(if (SAFOpBoard.op == Op.Move) R.string.move_to else R.string.copy_to) +
                "(" + (if (SAFOpBoard.from == From.Usb) SAFOpBoard.opUsbFiles else SAFOpBoard.opLocalFiles).size + ")"
        setListener(view, recyclerView)
        setObserver(view, recyclerView)

        // The nav bar gets its root before the first load, so its path starts at the phone or TF
        // root.
        val root = File(if (viewModel.disk == "tf") StorageHelper.TFCARD else ROOT)
        view.findViewById<LocalNaviBar>(R.id.naviBar).root = root
        viewModel.loadFile(root)
    }

    private fun setListener(view: View, recyclerView: RecyclerView) {
        // Leaving edit mode first also drops the selection through the isEdit observer, so a
        // selection never carries into another folder.
        view.findViewById<LocalNaviBar>(R.id.naviBar).onClick = {
            viewModel.isEdit.value = false
            viewModel.loadFile(it)
        }
        val swipe = view.findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)
        val header = layoutInflater.inflate(R.layout.layout_swipe_refresh_header, null)
        swipe.setHeaderView(header)
        // Pulling reloads the folder on screen. The fileItems observer stops the spinner when the
        // new list arrives.
        swipe.setOnPullRefreshListener(RefreshListener(header.findViewById(R.id.tv_view), header.findViewById<ImageView>(R.id.img_view)) {
            viewModel.loadCurrentFile()
        })
        // Goes through the activity, which under LocalFileActivity hands Back to onBackPress here.
        view.findViewById<View>(R.id.back).setOnClickListener { activity?.onBackPressed() }
        // Finishes without setResult, so the caller sees RESULT_CANCELED and only leaves edit
        // mode.
        view.findViewById<View>(R.id.llRight).setOnClickListener { activity?.finish() }
        view.findViewById<View>(R.id.llFolder).setOnClickListener { createFolder() }
        view.findViewById<View>(R.id.cancel).setOnClickListener { viewModel.isEdit.value = false }
        view.findViewById<View>(R.id.selectall).setOnClickListener {
            // Toggles on the counts: with 4 of 4 selected it clears; with 3 of 4 it selects all.
            if (viewModel.selectFileItems.value.size == viewModel.fileItems.value.size) viewModel.unSelectAll()
            else viewModel.selectAll()
        }
        view.findViewById<View>(R.id.tv_copy).setOnClickListener { chooseTarget(Op.Copy) }
        view.findViewById<View>(R.id.tv_move).setOnClickListener { chooseTarget(Op.Move) }
        view.findViewById<View>(R.id.tv_del).setOnClickListener(DeleteClickListener(this))
        view.findViewById<View>(R.id.tv_rename).setOnClickListener(RenameClickListener(this))
        view.findViewById<View>(R.id.tv_more).setOnClickListener {
            // Index 0 exists because the observer enables this button only when exactly one item,
            // not a folder, is selected.
            FileUtil.openFile(activity, viewModel.selectFileItems.value[0].file.path, true)
        }
        view.findViewById<View>(R.id.btn_upload).setOnClickListener(UploadClickListener(this))
        // The picker hands the folder on screen back through SAFOpBoard.
        view.findViewById<View>(R.id.btn).setOnClickListener {
            SAFOpBoard.to = To.Local
            // The folder on screen at the moment of the press becomes the target.
            SAFOpBoard.localTargetPath = viewModel.currentFile.value
            activity?.setResult(Activity.RESULT_OK)
            activity?.finish()
        }
    }

    private fun setObserver(view: View, recyclerView: RecyclerView) {
        viewModel.fileItems.observe(viewLifecycleOwner) {
            // Every new list stops the refresh spinner, whether it came from a pull, the nav bar
            // or Back.
            view.findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            adapter.setList(it)
            view.findViewById<View>(R.id.load_data_tips_layout).visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
            // Back in a cached folder: its scroll position, and a flash on the folder left.
            if (viewModel.position != -1 && viewModel.offset != -1) {
                (recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(viewModel.position, viewModel.offset)
            }
            // selectPos names the row to flash; the listener runs before the next draw so the row
            // exists when it starts.
            if (viewModel.selectPos != -1) {
                recyclerView.viewTreeObserver.addOnPreDrawListener(ItemAnimPreDrawListener(recyclerView, viewModel.selectPos))
            }
        }
        viewModel.currentFile.observe(viewLifecycleOwner) {
            view.findViewById<LocalNaviBar>(R.id.naviBar).currentFile = it
            view.findViewById<TextView>(R.id.tvTitle).text = when {
                it.isRoot() -> getString(R.string.baby_upload_local)
                it.isTFRoot() -> getString(R.string.tf_card)
                else -> it.name
            }
        }
        viewModel.newFileFolder.observe(viewLifecycleOwner) {
            // Scrolls to the top and flashes the first row.
            recyclerView.scrollToPosition(0)
            recyclerView.viewTreeObserver.addOnPreDrawListener(ItemAnimPreDrawListener(recyclerView, 0))
        }
        viewModel.isEdit.observe(viewLifecycleOwner) { edit ->
            if (edit) adapter.enterEdit() else adapter.quitEdit()
            // Leaving edit mode drops the selection.
            if (!edit && viewModel.selectFileItems.value.isNotEmpty()) viewModel.unSelectAll()
            view.findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = !edit
            view.findViewById<View>(R.id.title_header).visibility = if (edit) View.GONE else View.VISIBLE
            view.findViewById<View>(R.id.select_header).visibility = if (edit) View.VISIBLE else View.GONE
            // The operate bar appears only in default mode; the picker and upload modes keep their
            // own buttons.
            view.findViewById<View>(R.id.ll_operate).visibility =
                if (edit && viewModel.type.value == "default") View.VISIBLE else View.GONE
        }
        // The two observers stop each other's loop. Emptying the selection sets isEdit false.
        // isEdit false with items still selected calls unSelectAll. Once the selection is empty,
        // neither fires again.
        viewModel.selectFileItems.observe(viewLifecycleOwner) {
            // An empty selection ends edit mode.
            if (it.isEmpty()) viewModel.isEdit.value = false
            view.findViewById<TextView>(R.id.selectcount).text = getString(R.string.selected) + "(" + it.size + ")"
            view.findViewById<TextView>(R.id.selectall)
                .setText(if (it.size == viewModel.fileItems.value.size) R.string.clear_all else R.string.select_all)
            // Rename needs exactly one item, and more needs exactly one that is a file.
            view.findViewById<View>(R.id.tv_rename).isEnabled = it.size == 1
            view.findViewById<View>(R.id.tv_more).isEnabled = it.size == 1 && !it[0].file.isDirectory
            view.findViewById<View>(R.id.btn_upload).isEnabled = it.isNotEmpty()
            // Redraws every row so the check marks follow the new selection.
            adapter.notifyDataSetChanged()
        }
    }

    private fun chooseTarget(op: Op) {
        // The board is filled before the picker starts, since the picker's button label reads it.
        SAFOpBoard.op = op
        SAFOpBoard.from = From.Local
        SAFOpBoard.opLocalFiles = viewModel.selectFileItems.value
        startActivityForResult(Intent(activity, TransActivity::class.java).putExtra("type", "choose_path"), CHOOSE_PATH_CODE)
    }

    private fun createFolder() {
        val dialog = RenameDialog(activity, 10003)
        dialog.setConfirmBtnListener {
            // The name is read from the dialog when confirm is pressed.
            viewModel.createFolder(dialog.filename)
            dialog.closeSoftInput()
            dialog.dismiss()
        }
        dialog.setCancelBtnListener(CreateFolderClickListener(dialog))
        dialog.show()
    }

    /**
     * Copies only the name and path; other HSFileItem fields keep their defaults.
     */
    fun changeToFileItem(item: LocalFileItem): HSFileItem {
        // Example: /sdcard/a.txt gives fileName a.txt and filePath /sdcard/a.txt, with size and
        // date left at 0 and selected false.
        val fileItem = HSFileItem()
        fileItem.fileName = item.file.name
        fileItem.filePath = item.file.path
        return fileItem
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes are passed only to super.
        if (requestCode != CHOOSE_PATH_CODE) return
        // Edit mode ends for any result, canceled or not.
        viewModel.isEdit.value = false
        // The copy or move runs once the picker has set the target; a move takes its files away.
        if (resultCode == Activity.RESULT_OK) {
            activity?.let {
                TransDialogUtil.easyDoTask(it)
                // The callback is assigned right after the task starts, so a move refreshes the
                // folder through transFinish when the transfer dialog closes.
                if (SAFOpBoard.op == Op.Move) TransDialogUtil.dialogDismiss = { viewModel.transFinish() }
            }
        }
    }

    /**
     * Edit mode ends first; at the storage root the host handles Back, below it the parent opens.
     */
    override fun onBackPress(): Boolean {
        // In edit mode, Back only leaves edit mode; the folder stays.
        if (viewModel.isEdit.value == true) {
            viewModel.isEdit.value = false
            return true
        }
        // Returning false at the root lets LocalFileActivity fall through to its default Back.
        if (viewModel.isRootNow()) return false
        viewModel.loadBack()
        return true
    }
}
