/*
 * Lists local audio files (index 3) or documents (index 4) loaded in the background by
 * LocalDataHelper. It supports multi-select editing and, for documents, a type filter bar. Normal
 * mode offers backup-all, copy, move, delete and open, while isUpload mode offers only an add
 * action with a USB destination. initData binds the adapters when the first load returns, and
 * refreshData reloads after a pull or an operation. Selection lives in selectedItems, in each
 * HSFileItem's selected flag and, for documents, in per-type counters on LocalDocAndMusicVM;
 * onItemClick, selectAll and setEdit keep these in step, and refreshUI redraws the bars from them.
 */
package com.ixrevia.hibackup.localfile;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.activity.BaseActivity;
import com.ixrevia.hibackup.application.HSApplication;
import com.ixrevia.hibackup.backup.BackUpUtil;
import com.ixrevia.hibackup.data.Constant;
import com.ixrevia.hibackup.data.HSFileItem;
import com.ixrevia.hibackup.data.LocalFileItem;
import com.ixrevia.hibackup.localfile.adapter.TypeAdapter;
import com.ixrevia.hibackup.localfile.bean.DocType;
import com.ixrevia.hibackup.localfile.vm.LocalDocAndMusicVM;
import com.ixrevia.hibackup.player.AudioPlayerActivity;
import com.ixrevia.hibackup.saf.From;
import com.ixrevia.hibackup.saf.Op;
import com.ixrevia.hibackup.saf.SAFHelper;
import com.ixrevia.hibackup.saf.SAFOpBoard;
import com.ixrevia.hibackup.saf.To;
import com.ixrevia.hibackup.saf.TransDialogUtil;
import com.ixrevia.hibackup.saf.UsbFileFragment;
import com.ixrevia.hibackup.utils.DialogUtil;
import com.ixrevia.hibackup.utils.FileUtil;
import com.ixrevia.hibackup.utils.SharedPreferencesUtil;
import com.ixrevia.hibackup.utils.ToastUtil;
import com.ixrevia.hibackup.utils.ToolUtils;
import com.ixrevia.hibackup.view.IFileMoreOnClick;
import com.ixrevia.hibackup.view.SuperSwipeRefreshLayout;
import com.ixrevia.hibackup.view.SwipeItemLayout;
import com.socks.library.KLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements IFileMoreOnClick for the per-row more callback, and View.OnClickListener for the
 * bottom bar, the path row and the upload button registered in initView.
 */
public class LocalMusicAndDocListActivity extends BaseActivity implements IFileMoreOnClick, View.OnClickListener {
    /**
     * Screen mode read from the "index" extra: 3 shows audio and 4 shows documents. It stays 0
     * when the extra is absent, and then neither type branch in initData calls
     * LocalDataHelper.init.
     */
    int fileType;
    private RecyclerView recyclerView;
    /**
     * Set to audio or doc next to each LocalDataHelper.init call, in both initData and
     * refreshData.
     */
    private Constant.FileType fileTypeFilter;
    /**
     * Items currently shown. For documents it is reassigned to whatever LocalDocAndMusicVM returns
     * for the active filter, so it is not always the list the loader produced.
     */
    List<HSFileItem> fileList = new ArrayList<>();
    private FileListAdapter listAdapter;
    /**
     * Selection across every filter. It is final so all listeners and getFileList share one list,
     * and after a document filter switch it can hold items that are not in the current fileList.
     */
    final List<HSFileItem> selectedItems = new ArrayList<>();
    /**
     * isEdit switches multi-select mode on and off. isSelectAll tracks whether the right button
     * reads clear_all, and the next right-button press in edit mode inverts it.
     */
    boolean isEdit, isSelectAll;
    /**
     * Adapter position of the last tapped row, stored before onItemClick so that its
     * notifyItemChanged redraws that row.
     */
    int position;
    /**
     * True while a pull refresh runs. It blocks a second refresh, long-press selection and
     * more-button selection until the refreshData callback clears it.
     */
    boolean isRefreshing = false;
    private LinearLayout llNoData, ll_path;
    private RecyclerView typeRecycle;
    private TypeAdapter typeAdapter;
    private ArrayList<DocType> typeList = new ArrayList<>();
    private Button btn_all_backup;
    private TextView tvCopy, tvMove, tvDel, tvMore, tv_choose_path;
    /**
     * Name of the selected document type, or empty when the ALL entry is chosen.
     */
    protected String currentType = "";
    /**
     * Active document filter, one of LocalDocAndMusicVM's type constants. It decides which
     * per-type counter onItemClick and selectAll adjust, and which list refreshData shows.
     */
    int currentDocType = LocalDocAndMusicVM.ALL;
    LocalDocAndMusicVM localDocAndMusicVM;
    private SuperSwipeRefreshLayout swipeRefreshLayout;
    private TextView textView, tv_backup_time;
    private ImageView imageView;
    private AnimationDrawable animation;
    private RelativeLayout rlBottom, loadLayout;
    private TextView btn_upload;
    private LottieAnimationView loadImg;
    private LinearLayout llBackup, llOperate;
    private RelativeLayout rlUpload;
    /**
     * From the "isUpload" extra. In this picker mode the screen starts already in edit mode, shows
     * only the add button and the path row, and keeps pull refresh disabled.
     */
    private boolean isUpload;

    /**
     * Order matters here: initView must look up the views before initData configures them and
     * starts the load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_music_and_doc_list);
        initBaseActivity();
        initView();
        initData();
    }

    /**
     * Only looks up views and wires click listeners. initSwipeRefreshLayout runs last because
     * createHeaderView needs swipeRefreshLayout to be found already.
     */
    private void initView() {
        recyclerView = findViewById(R.id.rv_file_list);
        // Several ids come from the com.ixrevia.suneast R class rather than from the app's own R.
        llNoData = findViewById(com.ixrevia.suneast.R.id.load_data_tips_layout);
        typeRecycle = findViewById(R.id.file_type);
        btn_all_backup = findViewById(R.id.btn_all_backup);
        tv_backup_time = findViewById(R.id.tv_backup_time);
        rlBottom = findViewById(R.id.rl_bottom);
        rlUpload = findViewById(com.ixrevia.suneast.R.id.rl_upload);
        llOperate = findViewById(com.ixrevia.suneast.R.id.ll_operate);
        llBackup = findViewById(R.id.ll_bottom);
        loadLayout = findViewById(com.ixrevia.suneast.R.id.load_layout);
        loadImg = findViewById(com.ixrevia.suneast.R.id.load_img);
        swipeRefreshLayout = findViewById(com.ixrevia.suneast.R.id.swipeRefreshLayout);
        tvCopy = findViewById(com.ixrevia.suneast.R.id.tv_copy);
        tvMove = findViewById(com.ixrevia.suneast.R.id.tv_move);
        tvDel = findViewById(com.ixrevia.suneast.R.id.tv_del);
        tvMore = findViewById(com.ixrevia.suneast.R.id.tv_more);
        tv_choose_path = findViewById(com.ixrevia.suneast.R.id.tv_target_path);
        ll_path = findViewById(com.ixrevia.suneast.R.id.ll_path);
        btn_upload = findViewById(com.ixrevia.suneast.R.id.btn_upload);
        tvCopy.setOnClickListener(this);
        tvMove.setOnClickListener(this);
        tvDel.setOnClickListener(this);
        tvMore.setOnClickListener(this);
        ll_path.setOnClickListener(this);
        btn_upload.setOnClickListener(this);
        initSwipeRefreshLayout();
    }

    /**
     * Reads the extras and sets up the bottom area for upload or backup mode. It then shows the
     * loading overlay and runs LocalDataHelper on the thread pool. The lambda passed to
     * setGetFileList builds the list adapter, its click listeners and, for documents, the type bar
     * from the first result.
     */
    private void initData() {
        // refreshData repeats the same init, setGetFileList and executeOnExecutor sequence on the
        // helper for later reloads.
        LocalDataHelper localDataHelper = LocalDataHelper.getHelper();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            fileType = bundle.getInt("index");
            isUpload = bundle.getBoolean("isUpload");
        }
        // Upload mode hides the backup and operation bars and shows the path row. The label uses
        // the USB display name when the target has no parent and exactly one USB is listed;
        // otherwise it uses the target folder's name.
        if (isUpload) {
            llBackup.setVisibility(View.GONE);
            llOperate.setVisibility(View.GONE);
            rlUpload.setVisibility(View.VISIBLE);
            if (SAFOpBoard.INSTANCE.getUsbTargetPath() != null) {
                if (SAFOpBoard.INSTANCE.getUsbTargetPath().getParentFile() == null && SAFHelper.usbList.size() == 1) {
                    tv_choose_path.setText(SAFHelper.usbList.get(0).getDisPlayName());
                } else {
                    tv_choose_path.setText(SAFOpBoard.INSTANCE.getUsbTargetPath().getName());
                }
            }
        } else {
            llBackup.setVisibility(View.VISIBLE);
            rlUpload.setVisibility(View.GONE);
            llOperate.setVisibility(View.GONE);
        }
        // Only backup mode gets the backup-all handler and the last-backup label. fileTypes is
        // captured by the click listener below.
        if (!isUpload) {
            List<Constant.FileType> fileTypes = new ArrayList<>();
            // fileType 3 backs up audio; any other value, 4 included, backs up documents.
            if (fileType == 3) {
                fileTypes.add(Constant.FileType.audio);
                btn_all_backup.setText(getString(R.string.backup_all_audio));
                BackUpUtil.BackUpMsg msg = BackUpUtil.getLastBackUpTime(this, Constant.FileType.audio);
                // A lastBackUpTime of 0 or less hides the label. Otherwise the time is formatted
                // as yyyy-MM-dd HH:mm into the last_backup_time string.
                if (msg.lastBackUpTime > 0) {
                    tv_backup_time.setVisibility(View.VISIBLE);
                    tv_backup_time.setText(String.format(getString(R.string.last_backup_time), ToolUtils.formatTime(msg.lastBackUpTime, "yyyy-MM-dd HH:mm")));
                } else {
                    tv_backup_time.setVisibility(View.GONE);
                }

            } else {
                fileTypes.add(Constant.FileType.doc);
                btn_all_backup.setText(getString(R.string.backup_all_doc));
                BackUpUtil.BackUpMsg msg = BackUpUtil.getLastBackUpTime(this, Constant.FileType.doc);
                if (msg.lastBackUpTime > 0) {
                    tv_backup_time.setVisibility(View.VISIBLE);
                    tv_backup_time.setText(String.format(getString(R.string.last_backup_time), ToolUtils.formatTime(msg.lastBackUpTime, "yyyy-MM-dd HH:mm")));
                } else {
                    tv_backup_time.setVisibility(View.GONE);
                }
            }
            btn_all_backup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rapid double clicks are ignored, and a toast asks for a USB when none is
                    // listed. The backup starts at the first USB that already has a rootUri.
                    // Otherwise SAF access to the first USB is requested with code 888, and
                    // onActivityResult stores that grant and starts the same backup.
                    if (!ToolUtils.isFastDoubleClick()) {
                        if (SAFHelper.usbList.size() == 0) {
                            ToastUtil.showShortToast(R.string.insert_usb);
                            return;
                        }
                        // Example: with two USBs where only the second has a rootUri, the loop
                        // reaches i = 1 and starts the backup. startBackUp receives only
                        // fileTypes, not the index that matched.
                        for (int i = 0; i < SAFHelper.usbList.size(); i++) {
                            if (SAFHelper.usbList.get(i).rootUri != null) {
                                BackUpUtil.startBackUp(LocalMusicAndDocListActivity.this, fileTypes);
                                return;
                            }
                        }
                        SAFHelper.requestPermission(LocalMusicAndDocListActivity.this, SAFHelper.usbList.get(0).name, SAFHelper.usbList.get(0).path, 888);
                    }
                }
            });
        }
        // The overlay, the disabled pull refresh and the disabled right button stay in place until
        // stopLoading runs in the load callback.
        startLoading();
        // In upload mode the title is music or doc; otherwise it is local_music or local_doc. Type
        // 3 loads AUDIO and type 4 loads DOCUMNET.
        if (fileType == 3) {
            if (isUpload) {
                setCenterTitle(R.string.music);
            } else {
                setCenterTitle(R.string.local_music);
            }
            fileTypeFilter = Constant.FileType.audio;
            // init runs before setGetFileList and executeOnExecutor, which both follow below.
            localDataHelper.init(this, LocalDataHelper.DataType.AUDIO);
        } else if (fileType == 4) {
            if (isUpload) {
                setCenterTitle(R.string.doc);
            } else {
                setCenterTitle(R.string.local_doc);
            }
            fileTypeFilter = Constant.FileType.doc;
            localDataHelper.init(this, LocalDataHelper.DataType.DOCUMNET);
        }
        // Runs with the loaded list. It first sets the starting edit state: upload mode starts
        // selecting, with cancel and select_all showing. isEdit must be set here because the
        // adapter is created with it just below.
        localDataHelper.setGetFileList(list -> {
            stopLoading();
            if (isUpload) {
                isEdit = true;
                setLeftBtn(0, R.string.cancel);
                setRightBtn(0, R.string.select_all);
            } else {
                isEdit = false;
                setLeftBtn(R.mipmap.white_back, 0);
                setRightBtn(0, R.string.local_select);
            }

            LocalMusicAndDocListActivity.this.fileList = list;
            // A one-column grid, with SwipeItemLayout's touch listener registered on the list.
            GridLayoutManager layoutManager = new GridLayoutManager(LocalMusicAndDocListActivity.this, 1);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addOnItemTouchListener(new SwipeItemLayout.OnSwipeItemTouchListener(LocalMusicAndDocListActivity.this));
            // The audio adapter gets an extra true flag; documents use the three-argument
            // constructor.
            if (fileType == 3) {
                listAdapter = new FileListAdapter(LocalMusicAndDocListActivity.this, LocalMusicAndDocListActivity.this.fileList, isEdit, true);
            } else {
                listAdapter = new FileListAdapter(LocalMusicAndDocListActivity.this, LocalMusicAndDocListActivity.this.fileList, isEdit);
            }
            recyclerView.setAdapter(listAdapter);
            // In edit mode a tap toggles the row's selection. Otherwise audio opens
            // AudioPlayerActivity with the tapped index, and documents open through
            // FileUtil.openFile. Any exception is logged and shows no_app_to_open_file.
            listAdapter.setClickListener(new SwipeItemLayout.OnClickListener() {
                @Override
                public void onClick(int p) {
                    position = p;
                    if (isEdit) {
                        HSFileItem hsFileItem = fileList.get(position);
                        onItemClick(hsFileItem);
                    } else {
                        try {
                            if (fileType == 3) {
                                Intent intent = new Intent(LocalMusicAndDocListActivity.this, AudioPlayerActivity.class);
                                // fileItems is cleared before addAll so that the player's index
                                // lines up with this list. For example, tapping row 2 of a 5-item
                                // list passes index 2 into the same 5 items.
                                HSApplication.fileItems.clear();
                                HSApplication.fileItems.addAll(fileList);
                                intent.putExtra("index", position);
                                intent.putExtra("from", From.Local);
                                startActivity(intent);
                            } else if (fileType == 4) {
                                FileUtil.openFile(LocalMusicAndDocListActivity.this, fileList.get(position).getFilePath(), true);
                            }
                        } catch (Exception e) {
                            KLog.e("文件打开失败", e.toString());
                            ToastUtil.showShortToast(R.string.no_app_to_open_file);
                        }
                    }
                }
            });
            // A long press enters edit mode and selects the pressed row, unless a refresh is
            // running. setEdit(true) does not touch the selection, so calling onItemClick
            // afterwards still toggles the row on.
            listAdapter.setLongClickListener(new SwipeItemLayout.OnLongClickListener() {
                @Override
                public void onClick(int p) {
                    if (!isRefreshing) {
                        position = p;
                        setEdit(true);
                        // fileList is read at click time, so after a filter switch the position
                        // indexes the filtered list.
                        HSFileItem hsFileItem = fileList.get(position);
                        onItemClick(hsFileItem);
                    }
                }
            });
            // Swipe delete removes the file from disk after confirmation. The item leaves fileList
            // only when File.delete returns true. setEdit(false) then redraws the adapter and
            // clears every selection on the list.
            listAdapter.setDeleteClickListener(new SwipeItemLayout.OnClickListener() {
                @Override
                public void onClick(int p) {
                    DialogUtil.confirmMessage(LocalMusicAndDocListActivity.this, 0, R.string.confirm_delete_select, (dialog, whichButton) -> {
                        File file = new File(fileList.get(p).getFilePath());
                        if (file.delete()) {
                            fileList.remove(fileList.get(p));
                        }
                        dialog.dismiss();
                        setEdit(false);
                    });
                }
            });
            // Only documents get the type bar, and it is hidden when the load is empty.
            // getDocTypeAndData is given fileList before getTypeArray supplies the bar's entries.
            if (fileType == 4) {
                if (fileList.size() != 0) {
                    typeRecycle.setVisibility(View.VISIBLE);
                } else {
                    typeRecycle.setVisibility(View.GONE);
                }
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
                typeRecycle.setLayoutManager(mLayoutManager);
                localDocAndMusicVM = new LocalDocAndMusicVM();
                localDocAndMusicVM.getDocTypeAndData(fileList);
                typeAdapter = new TypeAdapter(localDocAndMusicVM.getTypeArray());
                typeAdapter.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                        if (!(adapter instanceof TypeAdapter)) return;
                        TypeAdapter typeAdapter = (TypeAdapter) adapter;
                        int curFocus = typeAdapter.getCurFocus();
                        if (curFocus == position) return;
                        typeAdapter.setCurFocus(position);
                        try {
                            adapter.notifyItemChanged(curFocus);
                            view.setSelected(true);
                            if (adapter.getItem(position) != null) {
                                if (((DocType) adapter.getItem(position)).getType() == LocalDocAndMusicVM.ALL) {
                                    currentType = "";
                                } else {
                                    currentType = ((DocType) adapter.getItem(position)).getName();
                                }
                                currentDocType = ((DocType) adapter.getItem(position)).getType();
                            }
                            switch (((DocType) adapter.getItem(position)).getType()) {
                                case LocalDocAndMusicVM.ALL:
                                    fileList = localDocAndMusicVM.getAllDocItems();
                                    KLog.d("localDocAndMusicVM", "fileList.size() =" + fileList.size());
                                    KLog.d("localDocAndMusicVM", "localDocAndMusicVM.getAllSelectedNum() =" + localDocAndMusicVM.getAllSelectedNum());
                                    KLog.d("localDocAndMusicVM", "selectedItems.size() =" + selectedItems.size());
                                    // ALL also accepts selectedItems.size() matching the list,
                                    // because the ALL counter and selectedItems are kept
                                    // separately. Example: 10 documents with 10 selected gives
                                    // clear_all.
                                    if (localDocAndMusicVM.getAllSelectedNum() == fileList.size() || selectedItems.size() == fileList.size()) {
                                        isSelectAll = true;
                                        setRightBtn(0, R.string.clear_all);
                                    } else {
                                        isSelectAll = false;
                                        setRightBtn(0, R.string.select_all);
                                    }
                                    break;
                                case LocalDocAndMusicVM.DOC:
                                    fileList = localDocAndMusicVM.getDocItems();
                                    if (localDocAndMusicVM.getDocSelectedNum() == fileList.size()) {
                                        isSelectAll = true;
                                        setRightBtn(0, R.string.clear_all);
                                    } else {
                                        isSelectAll = false;
                                        setRightBtn(0, R.string.select_all);
                                    }
                                    break;
                                case LocalDocAndMusicVM.XLS:
                                    fileList = localDocAndMusicVM.getXlsItems();
                                    if (localDocAndMusicVM.getXlsSelectedNum() == fileList.size()) {
                                        isSelectAll = true;
                                        setRightBtn(0, R.string.clear_all);
                                    } else {
                                        isSelectAll = false;
                                        setRightBtn(0, R.string.select_all);
                                    }
                                    break;
                                case LocalDocAndMusicVM.PPT:
                                    fileList = localDocAndMusicVM.getPptItems();
                                    if (localDocAndMusicVM.getPptSelectedNum() == fileList.size()) {
                                        isSelectAll = true;
                                        setRightBtn(0, R.string.clear_all);
                                    } else {
                                        isSelectAll = false;
                                        setRightBtn(0, R.string.select_all);
                                    }
                                    break;
                                case LocalDocAndMusicVM.PDF:
                                    fileList = localDocAndMusicVM.getPdfItems();
                                    if (localDocAndMusicVM.getPdfSelectedNum() == fileList.size()) {
                                        isSelectAll = true;
                                        setRightBtn(0, R.string.clear_all);
                                    } else {
                                        isSelectAll = false;
                                        setRightBtn(0, R.string.select_all);
                                    }
                                    break;
                                case LocalDocAndMusicVM.TXT:
                                    fileList = localDocAndMusicVM.getTxtItems();
                                    if (localDocAndMusicVM.getTxtSelectedNum() == fileList.size()) {
                                        isSelectAll = true;
                                        setRightBtn(0, R.string.clear_all);
                                    } else {
                                        isSelectAll = false;
                                        setRightBtn(0, R.string.select_all);
                                    }
                                    break;
                            }
                            // Keeps the current mode but pushes the new fileList to the adapter
                            // and redraws through refreshUI.
                            setEdit(isEdit);
                        } catch (Exception e) {
                            KLog.e("doc", e.toString());
                        }
                    }
                });
                typeRecycle.setAdapter(typeAdapter);
            }
            // An empty result hides the list, the bottom bars, the backup button and the right
            // button, and shows the no-data tips. Otherwise the footer counts fileList.size(); for
            // example, 12 items fills music_total or doc_total with 12.
            if (LocalMusicAndDocListActivity.this.fileList.size() == 0) {
                setRightVisible(View.GONE);
                rlBottom.setVisibility(View.GONE);
                llBackup.setVisibility(View.GONE);
                btn_all_backup.setVisibility(View.GONE);
                llNoData.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                setRightVisible(View.VISIBLE);
                rlBottom.setVisibility(View.VISIBLE);
                if (isUpload) {
                    llBackup.setVisibility(View.GONE);
                } else {
                    llBackup.setVisibility(View.VISIBLE);
                }
                btn_all_backup.setVisibility(View.VISIBLE);
                llNoData.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                listAdapter.setHasFooter(true);
                String footerText;
                if (fileType == 3) {
                    footerText = getString(R.string.music_total, LocalMusicAndDocListActivity.this.fileList.size());
                } else {
                    footerText = getString(R.string.doc_total, LocalMusicAndDocListActivity.this.fileList.size());
                }
                listAdapter.setFooterText(footerText);
            }
        });
        // THREAD_POOL_EXECUTOR lets this load run in parallel instead of queueing behind other
        // AsyncTasks on the default serial executor.
        localDataHelper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
    }

    /**
     * onRefresh ignores pulls while isRefreshing is set and only stops the spinner. Otherwise it
     * marks the refresh, starts refreshData and swaps the header image for a looping frame
     * animation. onPullEnable switches the text and arrow between the pull and release states.
     */
    private void initSwipeRefreshLayout() {
        View headerView = createHeaderView();
        swipeRefreshLayout.setHeaderView(headerView);
        swipeRefreshLayout.setTargetScrollWithLayout(true);
        swipeRefreshLayout.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                if (isRefreshing) {
                    swipeRefreshLayout.setRefreshing(false);
                    return;
                }
                isRefreshing = true;
                refreshData();
                textView.setText(getString(R.string.refreshing));
                // The bitmap is cleared and the drawable is set as the background, because the
                // animation is read back from getBackground on the next line.
                imageView.setImageBitmap(null);
                imageView.setBackgroundResource(R.drawable.animation_refreshing_list);
                animation = (AnimationDrawable) imageView.getBackground();
                animation.setOneShot(false);
                // Stopping first makes start() begin again from the first frame if a previous run
                // is still going.
                if (animation.isRunning()) {
                    animation.stop();
                }
                animation.start();
            }

            @Override
            public void onPullDistance(int distance) {

            }

            @Override
            public void onPullEnable(boolean enable) {
                textView.setText(getString(enable ? R.string.release_to_refresh : R.string.pull_to_refresh));
                imageView.setImageBitmap(null);
                imageView.setBackgroundResource(R.color.translucent);
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(enable ? R.mipmap.refresh_up : R.mipmap.refresh_down);
            }
        });
    }

    /**
     * 自定义添加HeaderView
     */
    private View createHeaderView() {
        // Inflated with a null parent. It stores textView and imageView in fields that the refresh
        // listener changes later.
        View headerView = LayoutInflater.from(swipeRefreshLayout.getContext())
                .inflate(R.layout.layout_swipe_refresh_header, null);
        textView = headerView.findViewById(com.ixrevia.suneast.R.id.tv_view);
        textView.setText(getString(R.string.pull_to_refresh));
        imageView = headerView.findViewById(com.ixrevia.suneast.R.id.img_view);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(R.mipmap.refresh_down);
        return headerView;
    }

    /**
     * 刷新数据
     */
    private void refreshData() {
        // Reloads from disk with the right button disabled until the callback runs. For documents
        // the callback rebuilds the type data and picks the list for currentDocType. isEdit and
        // isSelectAll keep their values through the reload.
        LocalDataHelper localDataHelper = LocalDataHelper.getHelper();
        setRightEnabled(false);
        if (fileType == 3) {
            fileTypeFilter = Constant.FileType.audio;
            localDataHelper.init(this, LocalDataHelper.DataType.AUDIO);
        } else if (fileType == 4) {
            fileTypeFilter = Constant.FileType.doc;
            localDataHelper.init(this, LocalDataHelper.DataType.DOCUMNET);
        }
        // The lambda parameter shadows the fileList field, so the field is written as
        // this.fileList below.
        localDataHelper.setGetFileList(fileList -> {
            setRightEnabled(true);
            if (fileType == 4) {
                localDocAndMusicVM.getDocTypeAndData(fileList);
                // setNewInstance replaces the type bar entries with the fresh getTypeArray result.
                typeAdapter.setNewInstance(localDocAndMusicVM.getTypeArray());
                switch (currentDocType) {
                    case LocalDocAndMusicVM.ALL:
                        this.fileList = localDocAndMusicVM.getAllDocItems();
                        break;
                    case LocalDocAndMusicVM.DOC:
                        this.fileList = localDocAndMusicVM.getDocItems();
                        break;
                    case LocalDocAndMusicVM.XLS:
                        this.fileList = localDocAndMusicVM.getXlsItems();
                        break;
                    case LocalDocAndMusicVM.PPT:
                        this.fileList = localDocAndMusicVM.getPptItems();
                        break;
                    case LocalDocAndMusicVM.PDF:
                        this.fileList = localDocAndMusicVM.getPdfItems();
                        break;
                    case LocalDocAndMusicVM.TXT:
                        this.fileList = localDocAndMusicVM.getTxtItems();
                        break;
                }
            } else {
                this.fileList = fileList;
            }
            // If the active type has no files after the reload, the filter falls back to ALL and
            // another refreshData starts, whose callback then shows the full list.
            if (this.fileList.size() == 0 && currentDocType != LocalDocAndMusicVM.ALL) {
                currentDocType = LocalDocAndMusicVM.ALL;
                refreshData();
            }
            // The adapter receives the new list and mode, and refreshUI redraws from them.
            // isRefreshing and the spinner are cleared last.
            listAdapter.refresh(this.fileList, isEdit);
            refreshUI(isEdit, isSelectAll);
            isRefreshing = false;
            swipeRefreshLayout.setRefreshing(false);
        });
        localDataHelper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
    }

    /**
     * Toggles one item: it flips the selected flag and adds it to or removes it from
     * selectedItems. For documents it moves the active type's counter and the ALL counter by one,
     * or only the ALL counter when the filter is ALL. It then updates the title count outside
     * upload mode, redraws the row at position and recomputes isSelectAll.
     */
    final void onItemClick(HSFileItem hsFileItem) {
        if (hsFileItem.isSelected()) {
            hsFileItem.setSelected(false);
            selectedItems.remove(hsFileItem);
            if (fileType == 4) {
                switch (currentDocType) {
                    case LocalDocAndMusicVM.ALL:
                        localDocAndMusicVM.setAllSelectedNum(localDocAndMusicVM.getAllSelectedNum() - 1);
                        break;
                    case LocalDocAndMusicVM.DOC:
                        localDocAndMusicVM.setDocSelectedNum(localDocAndMusicVM.getDocSelectedNum() - 1);
                        localDocAndMusicVM.setAllSelectedNum(localDocAndMusicVM.getAllSelectedNum() - 1);
                        break;
                    case LocalDocAndMusicVM.XLS:
                        localDocAndMusicVM.setXlsSelectedNum(localDocAndMusicVM.getXlsSelectedNum() - 1);
                        localDocAndMusicVM.setAllSelectedNum(localDocAndMusicVM.getAllSelectedNum() - 1);
                        break;
                    case LocalDocAndMusicVM.PPT:
                        localDocAndMusicVM.setPptSelectedNum(localDocAndMusicVM.getPptSelectedNum() - 1);
                        localDocAndMusicVM.setAllSelectedNum(localDocAndMusicVM.getAllSelectedNum() - 1);
                        break;
                    case LocalDocAndMusicVM.PDF:
                        localDocAndMusicVM.setPdfSelectedNum(localDocAndMusicVM.getPdfSelectedNum() - 1);
                        localDocAndMusicVM.setAllSelectedNum(localDocAndMusicVM.getAllSelectedNum() - 1);
                        break;
                    case LocalDocAndMusicVM.TXT:
                        localDocAndMusicVM.setTxtSelectedNum(localDocAndMusicVM.getTxtSelectedNum() - 1);
                        localDocAndMusicVM.setAllSelectedNum(localDocAndMusicVM.getAllSelectedNum() - 1);
                        break;
                }
            }
        } else {
            hsFileItem.setSelected(true);
            selectedItems.add(hsFileItem);
            if (fileType == 4) {
                switch (currentDocType) {
                    case LocalDocAndMusicVM.ALL:
                        localDocAndMusicVM.setAllSelectedNum(localDocAndMusicVM.getAllSelectedNum() + 1);
                        break;
                    case LocalDocAndMusicVM.DOC:
                        localDocAndMusicVM.setDocSelectedNum(localDocAndMusicVM.getDocSelectedNum() + 1);
                        localDocAndMusicVM.setAllSelectedNum(localDocAndMusicVM.getAllSelectedNum() + 1);
                        break;
                    case LocalDocAndMusicVM.XLS:
                        localDocAndMusicVM.setXlsSelectedNum(localDocAndMusicVM.getXlsSelectedNum() + 1);
                        localDocAndMusicVM.setAllSelectedNum(localDocAndMusicVM.getAllSelectedNum() + 1);
                        break;
                    case LocalDocAndMusicVM.PPT:
                        localDocAndMusicVM.setPptSelectedNum(localDocAndMusicVM.getPptSelectedNum() + 1);
                        localDocAndMusicVM.setAllSelectedNum(localDocAndMusicVM.getAllSelectedNum() + 1);
                        break;
                    case LocalDocAndMusicVM.PDF:
                        localDocAndMusicVM.setPdfSelectedNum(localDocAndMusicVM.getPdfSelectedNum() + 1);
                        localDocAndMusicVM.setAllSelectedNum(localDocAndMusicVM.getAllSelectedNum() + 1);
                        break;
                    case LocalDocAndMusicVM.TXT:
                        localDocAndMusicVM.setTxtSelectedNum(localDocAndMusicVM.getTxtSelectedNum() + 1);
                        localDocAndMusicVM.setAllSelectedNum(localDocAndMusicVM.getAllSelectedNum() + 1);
                        break;
                }
            }
        }
        // In upload mode the title stays as music or doc.
        if (!isUpload) {
            setCenterTitle(getString(R.string.selected) + "(" + selectedItems.size() + ")");
        }
        // Relies on the caller setting position first.
        listAdapter.notifyItemChanged(position);
        // Example: under the PDF filter with 3 PDFs and two already selected, selecting the third
        // raises the PDF counter to 3 and the ALL counter by one. Since 3 equals fileList.size(),
        // the button becomes clear_all.
        if (fileType == 4) {
            switch (currentDocType) {
                case LocalDocAndMusicVM.ALL:
                    if (localDocAndMusicVM.getAllSelectedNum() == fileList.size() || selectedItems.size() == fileList.size()) {
                        isSelectAll = true;
                        setRightBtn(0, R.string.clear_all);
                    } else {
                        isSelectAll = false;
                        setRightBtn(0, R.string.select_all);
                    }
                    break;
                case LocalDocAndMusicVM.DOC:
                    if (localDocAndMusicVM.getDocSelectedNum() == fileList.size()) {
                        isSelectAll = true;
                        setRightBtn(0, R.string.clear_all);
                    } else {
                        isSelectAll = false;
                        setRightBtn(0, R.string.select_all);
                    }
                    break;
                case LocalDocAndMusicVM.XLS:
                    if (localDocAndMusicVM.getXlsSelectedNum() == fileList.size()) {
                        isSelectAll = true;
                        setRightBtn(0, R.string.clear_all);
                    } else {
                        isSelectAll = false;
                        setRightBtn(0, R.string.select_all);
                    }
                    break;
                case LocalDocAndMusicVM.PPT:
                    if (localDocAndMusicVM.getPptSelectedNum() == fileList.size()) {
                        isSelectAll = true;
                        setRightBtn(0, R.string.clear_all);
                    } else {
                        isSelectAll = false;
                        setRightBtn(0, R.string.select_all);
                    }
                    break;
                case LocalDocAndMusicVM.PDF:
                    if (localDocAndMusicVM.getPdfSelectedNum() == fileList.size()) {
                        isSelectAll = true;
                        setRightBtn(0, R.string.clear_all);
                    } else {
                        isSelectAll = false;
                        setRightBtn(0, R.string.select_all);
                    }
                    break;
                case LocalDocAndMusicVM.TXT:
                    if (localDocAndMusicVM.getTxtSelectedNum() == fileList.size()) {
                        isSelectAll = true;
                        setRightBtn(0, R.string.clear_all);
                    } else {
                        isSelectAll = false;
                        setRightBtn(0, R.string.select_all);
                    }
                    break;
            }
        } else {
            // Audio has no counters, so selectedItems is compared with the list directly; 4 of 4
            // selected gives clear_all.
            if (selectedItems.size() == fileList.size()) {
                isSelectAll = true;
                setRightBtn(0, R.string.clear_all);
            } else {
                isSelectAll = false;
                setRightBtn(0, R.string.select_all);
            }
        }
        setOperateEnabled();
    }

    /**
     * 设置Edit
     */
    final void setEdit(boolean edit) {
        // Leaving edit mode clears every selection on the current list and re-enables pull
        // refresh; entering edit mode disables it. The type bar is enabled or disabled along with
        // it, except in upload mode. refreshUI runs last with the updated flags.
        isEdit = edit;
        listAdapter.refresh(fileList, isEdit);

        if (!edit) {
            isSelectAll = false;
            selectAll(isSelectAll);
            swipeRefreshLayout.setEnabled(true);
            if (fileType == 4 && !isUpload) {
                typeAdapter.setEnable(true);
            }
        } else {
            swipeRefreshLayout.setEnabled(false);
            if (fileType == 4 && !isUpload) {
                typeAdapter.setEnable(false);
            }
        }
        refreshUI(edit, isSelectAll);
    }

    /**
     * 全选当前页面全部的文件
     */
    private void selectAll(boolean isSelect) {
        // Selecting marks each item of the current fileList without adding duplicates to
        // selectedItems. For documents the active type's counter is set to that type's size, and
        // the ALL counter to selectedItems.size().
        if (isSelect) {
            for (HSFileItem hsFileItem : fileList) {
                hsFileItem.setSelected(true);
                if (!selectedItems.contains(hsFileItem)) {
                    selectedItems.add(hsFileItem);
                }
            }
            if (fileType == 4) {
                switch (currentDocType) {
                    case LocalDocAndMusicVM.ALL:
                        localDocAndMusicVM.setAllSelectedNum(localDocAndMusicVM.getAllDocItems().size());
                        break;
                    // Example: with 2 XLS files already selected, select-all under DOC with 5 DOC
                    // files sets the DOC counter to 5 and the ALL counter to 7.
                    case LocalDocAndMusicVM.DOC:
                        localDocAndMusicVM.setDocSelectedNum(localDocAndMusicVM.getDocItems().size());
                        localDocAndMusicVM.setAllSelectedNum(selectedItems.size());
                        break;
                    case LocalDocAndMusicVM.XLS:
                        localDocAndMusicVM.setXlsSelectedNum(localDocAndMusicVM.getXlsItems().size());
                        localDocAndMusicVM.setAllSelectedNum(selectedItems.size());
                        break;
                    case LocalDocAndMusicVM.PPT:
                        localDocAndMusicVM.setPptSelectedNum(localDocAndMusicVM.getPptItems().size());
                        localDocAndMusicVM.setAllSelectedNum(selectedItems.size());
                        break;
                    case LocalDocAndMusicVM.PDF:
                        localDocAndMusicVM.setPdfSelectedNum(localDocAndMusicVM.getPdfItems().size());
                        localDocAndMusicVM.setAllSelectedNum(selectedItems.size());
                        break;
                    case LocalDocAndMusicVM.TXT:
                        localDocAndMusicVM.setTxtSelectedNum(localDocAndMusicVM.getTxtItems().size());
                        localDocAndMusicVM.setAllSelectedNum(selectedItems.size());
                        break;
                }
                // When the selection covers every document, each per-type counter is set to its
                // full size, so later filter switches show clear_all.
                if (selectedItems.size() == localDocAndMusicVM.getAllDocItems().size()) {
                    localDocAndMusicVM.setAllSelectedNum(localDocAndMusicVM.getAllDocItems().size());
                    localDocAndMusicVM.setDocSelectedNum(localDocAndMusicVM.getDocItems().size());
                    localDocAndMusicVM.setXlsSelectedNum(localDocAndMusicVM.getXlsItems().size());
                    localDocAndMusicVM.setPptSelectedNum(localDocAndMusicVM.getPptItems().size());
                    localDocAndMusicVM.setPdfSelectedNum(localDocAndMusicVM.getPdfItems().size());
                    localDocAndMusicVM.setTxtSelectedNum(localDocAndMusicVM.getTxtItems().size());
                }
            } else {
                // Audio rebuilds selectedItems straight from fileList.
                selectedItems.clear();
                selectedItems.addAll(fileList);
            }
        } else {
            // Deselecting removes only the current list's items. For documents the other types
            // stay selected and the ALL counter drops to what remains. When nothing remains, every
            // counter is reset to 0.
            for (HSFileItem hsFileItem : fileList) {
                hsFileItem.setSelected(false);
                selectedItems.remove(hsFileItem);
            }
            if (fileType == 4) {
                switch (currentDocType) {
                    case LocalDocAndMusicVM.ALL:
                        localDocAndMusicVM.setAllSelectedNum(0);
                        break;
                    case LocalDocAndMusicVM.DOC:
                        localDocAndMusicVM.setDocSelectedNum(0);
                        localDocAndMusicVM.setAllSelectedNum(selectedItems.size());
                        break;
                    case LocalDocAndMusicVM.XLS:
                        localDocAndMusicVM.setXlsSelectedNum(0);
                        localDocAndMusicVM.setAllSelectedNum(selectedItems.size());
                        break;
                    case LocalDocAndMusicVM.PPT:
                        localDocAndMusicVM.setPptSelectedNum(0);
                        localDocAndMusicVM.setAllSelectedNum(selectedItems.size());
                        break;
                    case LocalDocAndMusicVM.PDF:
                        localDocAndMusicVM.setPdfSelectedNum(0);
                        localDocAndMusicVM.setAllSelectedNum(selectedItems.size());
                        break;
                    case LocalDocAndMusicVM.TXT:
                        localDocAndMusicVM.setTxtSelectedNum(0);
                        localDocAndMusicVM.setAllSelectedNum(selectedItems.size());
                        break;
                }
                if (selectedItems.size() == 0) {
                    localDocAndMusicVM.setAllSelectedNum(0);
                    localDocAndMusicVM.setDocSelectedNum(0);
                    localDocAndMusicVM.setXlsSelectedNum(0);
                    localDocAndMusicVM.setPptSelectedNum(0);
                    localDocAndMusicVM.setPdfSelectedNum(0);
                    localDocAndMusicVM.setTxtSelectedNum(0);
                }
            } else {
                // Audio simply empties the selection.
                selectedItems.clear();
            }
        }
        setOperateEnabled();
    }

    /**
     * 刷新界面UI
     */
    private void refreshUI(boolean isEdit, boolean isSelectAll) {
        // Redraws the top bar, the title with the selection count outside upload mode, the empty
        // or non-empty panels, the footer count, the type bar, the visible bottom panel, and
        // finally the button enablement. The mode comes from the parameters, but fileList and
        // selectedItems are read from the fields.
        if (isEdit) {
            setLeftBtn(0, R.string.cancel);
            setRightBtn(0, isSelectAll ? R.string.clear_all : R.string.select_all);
            if (!isUpload) {
                setCenterTitle(getString(R.string.selected) + "(" + selectedItems.size() + ")");
            }
        } else {
            // Outside edit mode the title returns to local_music or local_doc.
            setLeftBtn(R.mipmap.white_back, 0);
            if (fileType == 3) {
                setCenterTitle(R.string.local_music);
            } else if (fileType == 4) {
                setCenterTitle(R.string.local_doc);
            }
            setRightBtn(0, R.string.local_select);
        }
        if (LocalMusicAndDocListActivity.this.fileList.size() == 0) {
            setRightVisible(View.GONE);
            rlBottom.setVisibility(View.GONE);
            btn_all_backup.setVisibility(View.GONE);
            llNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            setRightVisible(View.VISIBLE);
            rlBottom.setVisibility(View.VISIBLE);
            btn_all_backup.setVisibility(View.VISIBLE);
            llNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            listAdapter.setHasFooter(true);
            String footerText;
            if (fileType == 3) {
                footerText = getString(R.string.music_total, LocalMusicAndDocListActivity.this.fileList.size());
            } else {
                footerText = getString(R.string.doc_total, LocalMusicAndDocListActivity.this.fileList.size());
            }
            listAdapter.setFooterText(footerText);
        }
        listAdapter.notifyDataSetChanged();
        if (fileType == 4) {
            if (fileList.size() != 0) {
                typeRecycle.setVisibility(View.VISIBLE);
                typeAdapter.notifyDataSetChanged();
            } else {
                typeRecycle.setVisibility(View.GONE);
            }
        }
        // Upload mode always shows only the add area. Otherwise edit mode shows the operation bar
        // and normal mode shows the backup bar.
        if (isUpload) {
            llBackup.setVisibility(View.GONE);
            llOperate.setVisibility(View.GONE);
            rlUpload.setVisibility(View.VISIBLE);
        } else {
            rlUpload.setVisibility(View.GONE);
            llOperate.setVisibility(isEdit ? View.VISIBLE : View.GONE);
            llBackup.setVisibility(isEdit ? View.GONE : View.VISIBLE);
        }
        setOperateEnabled();
    }

    /**
     * 设置操作按钮是否可用
     */
    private void setOperateEnabled() {
        // Copy, move, delete and add need at least one selected item, and the add button shows the
        // count, for example add(3). More opens a file, so it needs exactly one.
        if (selectedItems.size() > 0) {
            tvCopy.setEnabled(true);
            tvMove.setEnabled(true);
            tvDel.setEnabled(true);
            btn_upload.setEnabled(true);
            btn_upload.setText(getString(R.string.add) + "(" + selectedItems.size() + ")");
        } else {
            tvCopy.setEnabled(false);
            tvMove.setEnabled(false);
            tvDel.setEnabled(false);
            btn_upload.setEnabled(false);
            btn_upload.setText(getString(R.string.add));
        }
        tvMore.setEnabled(selectedItems.size() == 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Upload mode closes the screen directly. Otherwise, in edit mode the first press only leaves
     * edit mode, and a press outside edit mode closes the screen.
     */
    @Override
    public void onTopBarClickLeft() {
        if (isUpload) {
            finish();
        } else {
            if (isEdit) {
                setEdit(false);
            } else {
                finish();
            }
        }
    }

    /**
     * In edit mode this toggles select-all for the current list and redraws; outside edit mode it
     * enters edit mode.
     */
    @Override
    public void onTopBarClickRight() {
        if (isEdit) {
            isSelectAll = !isSelectAll;
            selectAll(isSelectAll);
            refreshUI(isEdit, isSelectAll);
        } else {
            //当前不是编辑状态则点击本地选择按钮，进入多选状态
            setEdit(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The back key takes the same path as the left top button and is always consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onTopBarClickLeft();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * onItemClick runs before setEdit(true) here, which is the reverse of the long-press order;
     * setEdit(true) leaves the selection intact either way.
     */
    @Override
    public void moreFileOnClick(int position, HSFileItem hsFileItem) {
        // Selects the item, its counters included, and enters edit mode, unless a refresh is
        // running.
        if (!isRefreshing) {
            this.position = position;
            onItemClick(hsFileItem);
            setEdit(true);
        }
    }

    @Override
    public void onClick(View v) {
        // Copy and move only store the request on SAFOpBoard.INSTANCE and open TransActivity to
        // choose a destination. The transfer itself starts in onActivityResult for
        // CHOOSE_PATH_CODE.
        switch (v.getId()) {
            case com.ixrevia.suneast.R.id.tv_copy:
                SAFOpBoard.INSTANCE.setOp(Op.Copy);
                SAFOpBoard.INSTANCE.setFrom(From.Local);
                // getFileList converts the selectedItems held at click time.
                SAFOpBoard.INSTANCE.setOpLocalFiles(getFileList());
                Intent intent = new Intent(this, TransActivity.class);
                intent.putExtra("type", "choose_path");
                startActivityForResult(intent, LocalFileFragment.CHOOSE_PATH_CODE);
                break;
            case com.ixrevia.suneast.R.id.tv_move:
                SAFOpBoard.INSTANCE.setOp(Op.Move);
                SAFOpBoard.INSTANCE.setFrom(From.Local);
                SAFOpBoard.INSTANCE.setOpLocalFiles(getFileList());
                Intent moveIntent = new Intent(this, TransActivity.class);
                moveIntent.putExtra("type", "choose_path");
                startActivityForResult(moveIntent, LocalFileFragment.CHOOSE_PATH_CODE);
                break;
            case com.ixrevia.suneast.R.id.tv_del:
                // Delete asks for confirmation, then runs the task through TransDialogUtil. When
                // its dialog closes, the selection is cleared, the list is reloaded and RESULT_OK
                // is set for the calling screen.
                DialogUtil.confirmMessage(this, 0, R.string.confirm_delete_select, (dialog, whichButton) -> {
                    dialog.dismiss();
                    SAFOpBoard.INSTANCE.setOp(Op.Delete);
                    SAFOpBoard.INSTANCE.setFrom(From.Local);
                    SAFOpBoard.INSTANCE.setOpLocalFiles(getFileList());
                    TransDialogUtil.INSTANCE.easyDoTask(this);
                    TransDialogUtil.INSTANCE.setDialogDismiss(() -> {
                        setEdit(false);
                        selectedItems.clear();
                        refreshData();
                        refreshUI(isEdit, isSelectAll);
                        setResult(RESULT_OK);
                        return null;
                    });
                });
                break;
            case com.ixrevia.suneast.R.id.tv_more:
                // Opens the single selected file; the button is enabled only when exactly one item
                // is selected.
                if (selectedItems.size() == 1) {
                    try {
                        FileUtil.openFile(this, selectedItems.get(0).getFilePath(), true);
                    } catch (Exception e) {
                        KLog.e("文件打开失败", e.toString());
                        ToastUtil.showShortToast(R.string.no_app_to_open_file);
                    }
                }
                break;
            case com.ixrevia.suneast.R.id.btn_upload:
                // Add runs the task with a local source and a USB destination, and closes the
                // screen when the task dialog is dismissed.
                SAFOpBoard.INSTANCE.setOp(Op.Add);
                SAFOpBoard.INSTANCE.setFrom(From.Local);
                SAFOpBoard.INSTANCE.setTo(To.Usb);
                SAFOpBoard.INSTANCE.setOpLocalFiles(getFileList());
                TransDialogUtil.INSTANCE.easyDoTask(this);
                TransDialogUtil.INSTANCE.setDialogDismiss(() -> {
                    finish();
                    return null;
                });
                break;
            case com.ixrevia.suneast.R.id.ll_path:
                // Opens TransActivity to pick the USB folder; onActivityResult then updates
                // tv_choose_path with the result.
                Intent pathIntent = new Intent(this, TransActivity.class);
                pathIntent.putExtra("type", "upload_choose_path");
                pathIntent.putExtra("have", "USB");
                startActivityForResult(pathIntent, UsbFileFragment.UP_CHOOSE_PATH_CODE);
                break;
        }
    }

    /**
     * 删除文件
     */
    private void deleteFile() {
        // Deletes each selected file with File.delete, passes its name to FileUtil.updateGallery
        // and drops it from fileList. It then clears the selection, leaves edit mode and sets
        // RESULT_OK.
        for (HSFileItem hsFileItem : selectedItems) {
            File file = new File(hsFileItem.getFilePath());
            file.delete();
            FileUtil.updateGallery(file.getName());
            fileList.remove(hsFileItem);
        }
        selectedItems.clear();
        setEdit(false);
        setResult(RESULT_OK);
    }

    private List<LocalFileItem> getFileList() {
        // Converted through SAFOpBoard.hSFileItemList2LocalFileItemList, so the transfer code
        // receives LocalFileItem entries.
        return SAFOpBoard.hSFileItemList2LocalFileItemList(selectedItems);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles three results. A confirmed destination starts the copy or move set up earlier
        // and reloads the list when it finishes. A chosen USB folder updates the path label by the
        // same rule as initData. Request 888 stores the SAF tree grant and starts the backup.
        if (requestCode == LocalFileFragment.CHOOSE_PATH_CODE) {
            if (resultCode == RESULT_OK) {
                // Edit mode is left before the task starts, which clears the selection marks on
                // the list.
                setEdit(false);
                TransDialogUtil.INSTANCE.easyDoTask(this);
                TransDialogUtil.INSTANCE.setDialogDismiss(() -> {
                    refreshData();
                    return null;
                });
            }
        } else if (requestCode == UsbFileFragment.UP_CHOOSE_PATH_CODE) {
            if (resultCode == RESULT_OK) {
                if (SAFOpBoard.INSTANCE.getUsbTargetPath().getParentFile() == null && SAFHelper.usbList.size() == 1) {
                    tv_choose_path.setText(SAFHelper.usbList.get(0).getDisPlayName());
                } else {
                    tv_choose_path.setText(SAFOpBoard.INSTANCE.getUsbTargetPath().getName());
                }
            }
        } else if (requestCode == 888) {
            if (resultCode == RESULT_OK) {
                SAFHelper.savePermission(this, data);
                for (int i = 0; i < SAFHelper.usbList.size(); i++) {
                    // A USB entry matches when the returned URI string contains its name. Its
                    // rootUri, used size and stored URI preference are then set, so the next
                    // backup-all click goes straight to startBackUp.
                    if (data.getDataString().contains(SAFHelper.usbList.get(i).name)) {
                        SAFHelper.usbList.get(i).rootUri = DocumentFile.fromTreeUri(this, data.getData());
                        SAFHelper.initUsedSize(SAFHelper.usbList.get(i));
                        SharedPreferencesUtil.setParam(this, SAFHelper.usbList.get(i).name, data.getData().toString());
                    }
                }
                // fileTypes is rebuilt here because the list built in initData exists only inside
                // that click listener.
                List<Constant.FileType> fileTypes = new ArrayList<>();
                if (fileType == 3) {
                    fileTypes.add(Constant.FileType.audio);
                } else {
                    fileTypes.add(Constant.FileType.doc);
                }
                BackUpUtil.startBackUp(this, fileTypes);
            }
        }
    }

    /**
     * 开始加载动画
     */
    private void startLoading() {
        // Paired with stopLoading, which runs in the first load callback.
        showLoading();
        swipeRefreshLayout.setEnabled(false);
        setRightEnabled(false);
    }

    /**
     * 结束加载动画
     */
    private void stopLoading() {
        hideLoading();
        // Pull refresh stays off in upload mode.
        if (isUpload) {
            swipeRefreshLayout.setEnabled(false);
        } else {
            swipeRefreshLayout.setEnabled(true);
        }
        setRightEnabled(true);
    }

    private void showLoading() {
        loadLayout.setVisibility(View.VISIBLE);
        // The Lottie animation runs only while the overlay is visible; hideLoading cancels it
        // before hiding the overlay.
        loadImg.playAnimation();
    }

    private void hideLoading() {
        loadImg.cancelAnimation();
        loadLayout.setVisibility(View.GONE);
    }
}
