/*
 * Drives the home screen of a backup app. It shows used and total space for the device and for the
 * attached USB volumes, shows a count for each category (images, videos, audio, documents and
 * contacts), and lets the user tick categories and start a backup. onAttach stores the hosting
 * MainActivity, and onCreateView wires views and listeners through initView. onViewCreated loads
 * the counts once permissions are held and asks for SD card tree access, and onResume refreshes
 * the space readout. The shared static SAFHelper.usbList decides whether the USB panel, the
 * checkboxes and the backup button are usable, and permission and activity results route back into
 * initData or into the screen the user asked for.
 */
package com.ixrevia.hibackup.UI;

import a_vcard.android.text.TextUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.application.HSApplication;
import com.ixrevia.hibackup.backup.BackUpUtil;
import com.ixrevia.hibackup.contact.ContactActivity;
import com.ixrevia.hibackup.data.Constant;
import com.ixrevia.hibackup.localfile.LocalAndTFActivity;
import com.ixrevia.hibackup.localfile.LocalDataHelper;
import com.ixrevia.hibackup.localfile.LocalFileActivity;
import com.ixrevia.hibackup.localfile.LocalMusicAndDocListActivity;
import com.ixrevia.hibackup.localfile.localImage.LocalImageAlbumActivity;
import com.ixrevia.hibackup.localfile.localVideo.LocalVideoListActivity;
import com.ixrevia.hibackup.saf.SAFHelper;
import com.ixrevia.hibackup.utils.DialogUtil;
import com.ixrevia.hibackup.utils.DocumentsUtils;
import com.ixrevia.hibackup.utils.PermissionUtil;
import com.ixrevia.hibackup.utils.SP;
import com.ixrevia.hibackup.utils.StorageHelper;
import com.ixrevia.hibackup.utils.ToolUtils;
import com.socks.library.KLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainFragment extends Fragment implements View.OnClickListener {

    /**
     * Host activity, cast in onAttach; every later use assumes onAttach ran first and that the
     * host really is a MainActivity, since the cast throws otherwise.
     */
    private MainActivity context;
    private TextView tv_mb_space,tvImgSize,tvVidSize,tvAudSize,tvDocSize,tvConSize,tv_usb_name;
    private TextView tv_usb_space;
    private SeekBar sb_mb_space,sb_usb_space;
    private ImageView iv_more;
    private CheckBox imgSelect,audSelect,vidSelect,cotSelect,docSelect;
    private Button backUpButton;
    private RelativeLayout rlImage,rlAudio,rlVideo,rlContract,rlDocument;

    private LinearLayout llPhone,llUsb;
    /**
     * Shared by all five category checkboxes. It swaps the row background to its colored drawable
     * when checked, or to the transparent one when cleared, then recomputes whether backup can
     * start. The button is enabled only when at least one USB volume is listed and at least one
     * box is checked: with a usbList of size 1 and only the video box ticked it is enabled, while
     * the same tick with an empty list leaves it disabled.
     */
    private final CompoundButton.OnCheckedChangeListener changeListener =(button, b) -> {
        switch (button.getId()){
            case R.id.iv_img_select:
                rlImage.setBackground(b?context.getDrawable(R.drawable.image_background):context.getDrawable(R.drawable.transparent));
                break;
            case R.id.iv_audio_select:
                rlAudio.setBackground(b?context.getDrawable(R.drawable.audio_background):context.getDrawable(R.drawable.transparent));
                break;
            case R.id.iv_video_select:
                rlVideo.setBackground(b?context.getDrawable(R.drawable.video_background):context.getDrawable(R.drawable.transparent));
                break;
            case R.id.iv_contract_select:
                rlContract.setBackground(b?context.getDrawable(R.drawable.contract_background):context.getDrawable(R.drawable.transparent));
                break;
            case R.id.iv_doc_select:
                rlDocument.setBackground(b?context.getDrawable(R.drawable.doc_background):context.getDrawable(R.drawable.transparent));
                break;
        }
        backUpButton.setEnabled(SAFHelper.usbList.size()>0&&(imgSelect.isChecked()||vidSelect.isChecked()||audSelect.isChecked()||docSelect.isChecked()||cotSelect.isChecked()));
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Counts load here only when the base permissions are already held; otherwise the request
        // is made, and onRequestPermissionsResult calls initData once the user answers, whatever
        // the outcome.
        if(PermissionUtil.hasPermission(context, PermissionUtil.appPermssion)){//首页申请一部分权限
            if(getActivity()!=null) {
                // When the launching intent carries the usb_detach flag, loading is deferred by
                // 1000 ms on the application's main handler instead of running at once.
                if (getActivity().getIntent().getBooleanExtra("usb_detach",false)){
                    HSApplication.mainHandler.postDelayed(this::initData, 1000);
                }else {
                    initData();
                }
            }
        }else {
            requestPermissions(PermissionUtil.appPermssion,0);
        }
        // The SD card path is a static filled lazily: when empty it is looked up from the storage
        // data, and the tree access prompt follows only if a path was found.
        if(TextUtils.isEmpty(StorageHelper.TFCARD)){
            StorageHelper.getStorageData(getActivity());
            StorageHelper.getTFPath(getActivity());
        }
        if(!TextUtils.isEmpty(StorageHelper.TFCARD)){
            showOpenDocumentTree();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = (MainActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getSpace uses the views bound in initView, which onCreateView has already run before any
        // resume.
        getSpace();
    }
    /**
     * Asks for access to the SD card volume, with behavior split by platform level. On Android 10
     * exactly it builds an open-document-tree intent and shows a confirmation dialog only when no
     * URI is stored for the card path or the stored URI has lost its permission. On Android 7 to 9
     * it launches the volume access intent right away, and on other levels nothing happens. Both
     * paths use request code 8000, which onActivityResult handles by saving and persisting the
     * returned tree URI.
     */
    private void showOpenDocumentTree(){
        StorageManager mStorageManager;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mStorageManager = getActivity().getSystemService(StorageManager.class);
            // getStorageVolume returns null when the path is not on a known volume, which is why
            // each branch checks volume before building an intent.
            StorageVolume volume = mStorageManager.getStorageVolume(new File(StorageHelper.TFCARD));
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                if (volume != null) {
                    Intent intent = volume.createOpenDocumentTreeIntent();
                    // An empty string means no tree URI has been stored under this card path yet,
                    // so the dialog is shown.
                    String uriString = SP.get(StorageHelper.TFCARD, "");
                    if (TextUtils.isEmpty(uriString)){
                        DialogUtil.confirmMessage(getActivity(), R.string.usb_permission, R.string.tf_tip, getString(R.string.go_permission), (dialog, which) -> {
                            startActivityForResult(intent, 8000);
                            dialog.dismiss();
                        });
                    }else {
                        Uri uri = Uri.parse(uriString);
                        if (uri == null || !SAFHelper.queryHasPermission(HSApplication.mContext, uri)) {
                            DialogUtil.confirmMessage(getActivity(), R.string.usb_permission, R.string.tf_tip, getString(R.string.go_permission), (dialog, which) -> {
                                startActivityForResult(intent, 8000);
                                dialog.dismiss();
                            });
                        }
                    }
                }
            } else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q){
                if (volume != null) {
                    Intent intent = volume.createAccessIntent(null);
                    startActivityForResult(intent, 8000);
                }
            }
        }
    }


    /**
     * Binds every view and attaches the listeners; it must run before any other method touches the
     * view fields, since getSpace and changeListener dereference them.
     */
    private void initView(View view){
        llPhone = view.findViewById(R.id.ll_phone);
        llUsb = view.findViewById(R.id.ll_usb);

        rlImage = view.findViewById(R.id.rl_picture);
        rlAudio = view.findViewById(R.id.rl_audio);
        rlVideo = view.findViewById(R.id.rl_video);
        rlDocument = view.findViewById(R.id.rl_docment);
        rlContract = view.findViewById(R.id.rl_contract);
        imgSelect = view.findViewById(R.id.iv_img_select);
        audSelect = view.findViewById(R.id.iv_audio_select);
        vidSelect = view.findViewById(R.id.iv_video_select);
        cotSelect = view.findViewById(R.id.iv_contract_select);
        docSelect = view.findViewById(R.id.iv_doc_select);

        tv_mb_space = view.findViewById(R.id.tv_mb_space);
        tv_usb_name = view.findViewById(R.id.usb_name);
        tv_usb_space = view.findViewById(R.id.tv_usb_space);
        sb_mb_space = view.findViewById(R.id.sb_mb_space);
        sb_usb_space = view.findViewById(R.id.sb_usb_space);
        tvImgSize = view.findViewById(R.id.tv_image_size);
        tvVidSize = view.findViewById(R.id.tv_vid_size);
        tvAudSize = view.findViewById(R.id.tv_aud_size);
        tvDocSize = view.findViewById(R.id.tv_doc_size);
        tvConSize = view.findViewById(R.id.tv_con_size);

        backUpButton = view.findViewById(R.id.btn_backup);
        iv_more = view.findViewById(R.id.iv_more);

        iv_more.setOnClickListener(this);
        backUpButton.setOnClickListener(this);
        llPhone.setOnClickListener(this);
        llUsb.setOnClickListener(this);
        rlImage.setOnClickListener(this);
        rlAudio.setOnClickListener(this);
        rlVideo.setOnClickListener(this);
        rlContract.setOnClickListener(this);
        rlDocument.setOnClickListener(this);
        imgSelect.setOnCheckedChangeListener(changeListener);
        audSelect.setOnCheckedChangeListener(changeListener);
        vidSelect.setOnCheckedChangeListener(changeListener);
        cotSelect.setOnCheckedChangeListener(changeListener);
        docSelect.setOnCheckedChangeListener(changeListener);
        // The initial enabled state depends only on the checkboxes. The USB condition is applied
        // once a box changes, and getSpace in onResume hides the button while no USB volume is
        // listed.
        backUpButton.setEnabled(imgSelect.isChecked()||vidSelect.isChecked()||audSelect.isChecked()||docSelect.isChecked()||cotSelect.isChecked());
    }

    /**
     * Starts four background queries (images, videos, audio and documents) plus a contact count
     * thread, and each callback writes into its own TextView. Each helper comes from
     * LocalDataHelper.getHelper and is given its type and callback before executeOnExecutor starts
     * it. The label text is ToolUtils.formatSize applied to the callback's first argument;
     * totalSize is not used.
     */
    public void initData(){
        LocalDataHelper helper = LocalDataHelper.getHelper();
        helper.init(context,LocalDataHelper.DataType.IMAGE_TOTAL_SIZE);
        helper.setGetTotalSize((fileNum, totalSize) -> tvImgSize.setText(ToolUtils.formatSize(context,fileNum)));
        // THREAD_POOL_EXECUTOR lets the four tasks run in parallel instead of queuing on
        // AsyncTask's default serial executor.
        helper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,false);
        LocalDataHelper videoHelper = LocalDataHelper.getHelper();
        videoHelper.init(context,LocalDataHelper.DataType.VIDEO_TOTAL_SIZE);
        videoHelper.setGetTotalSize((fileNum, totalSize) -> tvVidSize.setText(ToolUtils.formatSize(context,fileNum)));
        videoHelper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,false);
        LocalDataHelper audioHelper = LocalDataHelper.getHelper();
        audioHelper.init(context,LocalDataHelper.DataType.AUDIO_TOTAL_SIZE);
        audioHelper.setGetTotalSize((fileNum, totalSize) -> tvAudSize.setText(ToolUtils.formatSize(context,fileNum)));
        audioHelper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,false);
        getDocTotalSize();
        refreshContactCount();
    }

    /**
     * Kept separate from initData so the document label can be refreshed on its own; it follows
     * the same init, callback and execute order.
     */
    public void getDocTotalSize(){
        LocalDataHelper helper = LocalDataHelper.getHelper();
        helper.init(context,LocalDataHelper.DataType.DOC_TOTAL_SIZE);
        helper.setGetTotalSize((fileNum, totalSize) -> tvDocSize.setText(ToolUtils.formatSize(context,fileNum)));
        helper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,false);
    }
    /**
     * Counts contacts on a plain thread only when contact permission is held, then posts the label
     * update to the main handler. The posted runnable returns early when getContext is null,
     * meaning the fragment is detached, because getString would throw then. Without permission the
     * label is left as it was.
     */
    public void refreshContactCount(){
        try {
            if (PermissionUtil.hasPermission(context,PermissionUtil.contactPermssion)){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final int count = BackUpUtil.getContactInfoOnlyName(context).size();
                        HSApplication.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(getContext() == null){
                                    return;
                                }
                                tvConSize.setText(count+getString(R.string.contact_count));
                            }
                        });
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * mb和usb空间
     */
    public void getSpace(){
        // Recomputes both storage readouts and the USB-dependent controls; it runs on every
        // onResume, so plugging or unplugging a drive shows up when the user returns. Any
        // exception is caught and printed, so the screen keeps running.
        try {
            float totalSpace = 0L;
            // Used device space is total minus available, in whatever unit SAFHelper returns;
            // floats let the ratio below be fractional.
            float usedSpace = SAFHelper.queryTotalExternal()-SAFHelper.queryAvailableExternal();
            totalSpace = SAFHelper.queryTotalExternal();
            tv_mb_space.setText(ToolUtils.formatSize(HSApplication.mContext,usedSpace)+"/"+ToolUtils.formatSize(HSApplication.mContext,totalSpace));
            // The percentage is clamped to 0..100 for the seek bar. For 32 used of 64 total it is
            // 0.5*100 = 50. A total of zero gives NaN or infinity, whose int cast is 0 or
            // Integer.MAX_VALUE, and the clamps turn these into 0 or 100.
            int i = (int)((usedSpace/totalSpace) * 100);
            i = i < 0 ? 0 : i;
            i = i > 100 ? 100 : i;
            sb_mb_space.setProgress(i);
            if(SAFHelper.usbList.size()>0){
                llUsb.setEnabled(true);
                // A single drive shows its display name and falls back to the generic label when
                // that name is empty; several drives always use the generic label.
                if (SAFHelper.usbList.size()==1){
                    String name = SAFHelper.usbList.get(0).getDisPlayName();
                    if (!TextUtils.isEmpty(name)){
                        tv_usb_name.setText(name);
                    }else {
                        tv_usb_name.setText(getString(R.string.usb_space));
                    }
                }else {
                    tv_usb_name.setText(getString(R.string.usb_space));
                }
                totalSpace = 0L;
                usedSpace = 0L;
                // Totals are summed across all drives, but a drive's used space counts only when
                // positive, so a drive reporting zero or less adds its capacity without adding to
                // the used sum. For example, drives of 8 used of 16 and -1 used of 32 give 8 used
                // of 48 total, so the bar shows 16 percent.
                for(SAFHelper.USBState state:SAFHelper.usbList){
                    if(state.usedSpace>0){
                        usedSpace+=state.usedSpace;
                        totalSpace+=state.totalSpace;
                    }else {
                        totalSpace+=state.totalSpace;
                    }
                }
                tv_usb_space.setText(ToolUtils.formatSize(HSApplication.mContext,usedSpace)+"/"+ToolUtils.formatSize(HSApplication.mContext,totalSpace));
                i = (int)((usedSpace/totalSpace) * 100);
                i = i < 0 ? 0 : i;
                i = i > 100 ? 100 : i;
                sb_usb_space.setProgress(i);

            }else{
                llUsb.setEnabled(false);
                tv_usb_name.setText(getString(R.string.no_usb));
                tv_usb_space.setText(getString(R.string.insert_usb));
                sb_usb_space.setProgress(0);
            }
            // With no USB drive the backup button and every category checkbox are hidden. The
            // boxes are unchecked below so no stale selection remains when a drive is attached
            // later, and each change fires changeListener, which keeps the button disabled.
            backUpButton.setVisibility(SAFHelper.usbList.size()>0?View.VISIBLE:View.GONE);
            imgSelect.setVisibility(SAFHelper.usbList.size()>0?View.VISIBLE:View.GONE);
            audSelect.setVisibility(SAFHelper.usbList.size()>0?View.VISIBLE:View.GONE);
            vidSelect.setVisibility(SAFHelper.usbList.size()>0?View.VISIBLE:View.GONE);
            cotSelect.setVisibility(SAFHelper.usbList.size()>0?View.VISIBLE:View.GONE);
            docSelect.setVisibility(SAFHelper.usbList.size()>0?View.VISIBLE:View.GONE);
            if (SAFHelper.usbList.size()==0){
                imgSelect.setChecked(false);
                audSelect.setChecked(false);
                vidSelect.setChecked(false);
                cotSelect.setChecked(false);
                docSelect.setChecked(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_backup:
                // Backup needs the partition permission checked by MainActivity, and the click is
                // dropped when it fails; isFastDoubleClick then filters out repeated taps.
                if(!MainActivity.checkOnePartitionPermission(context)){
                    return;
                }
                if (!ToolUtils.isFastDoubleClick()){
                    // The list keeps a fixed order (image, video, audio, doc, contact), whatever
                    // order the boxes were ticked in.
                    final List<Constant.FileType> typeList = new ArrayList<>();
                    if(imgSelect.isChecked()){
                        typeList.add(Constant.FileType.image);
                    }
                    if(vidSelect.isChecked()){
                        typeList.add(Constant.FileType.video);
                    }
                    if(audSelect.isChecked()){
                        typeList.add(Constant.FileType.audio);
                    }
                    if(docSelect.isChecked()){
                        typeList.add(Constant.FileType.doc);
                    }
                    if(cotSelect.isChecked()){
                        typeList.add(Constant.FileType.contact);
                    }
                    // Permission needs depend on the selection. Contacts alone need only contact
                    // permission, and a selection without contacts needs only storage. A mix, or
                    // an empty list, checks contacts first and then storage. On API 33 and above
                    // storage access goes through ToolUtils instead of the runtime request. Each
                    // missing permission ends the click after asking, so the user must tap backup
                    // again.
                    if (typeList.contains(Constant.FileType.contact) && typeList.size() == 1) {
                        if(!PermissionUtil.hasPermission(context,PermissionUtil.contactPermssion)){
                            requestPermissions(PermissionUtil.contactPermssion,0);
                            return;
                        }
                    }else if(!typeList.contains(Constant.FileType.contact)&&typeList.size()>0){
                        if(!PermissionUtil.hasStoragePermission(context)){
                            if (Build.VERSION.SDK_INT >= 33) {
                                ToolUtils.hasStoragePermission(getActivity(),0);
                            }else {
                                requestPermissions(PermissionUtil.storagePermssion, 0);
                            }
                            return;
                        }
                    }else {
                        if(!PermissionUtil.hasPermission(context,PermissionUtil.contactPermssion)){
                            requestPermissions(PermissionUtil.contactPermssion,0);
                            return;
                        }else {
                            if(!PermissionUtil.hasStoragePermission(context)){
                                if (Build.VERSION.SDK_INT >= 33) {
                                    ToolUtils.hasStoragePermission(getActivity(),0);
                                }else {
                                    requestPermissions(PermissionUtil.storagePermssion, 0);
                                }
                                return;
                            }
                        }
                    }
                    // On Android 11 and above without all-files access, ToolUtils gets one more
                    // check. If it returns false, the backup is not started and only a log line is
                    // written.
                    if (Build.VERSION.SDK_INT >= 30 && !Environment.isExternalStorageManager()){
                        if (!ToolUtils.hasStoragePermission(getActivity(), 0)){
                            KLog.e("android 11 首页无存储访问权限");
                            return;
                        }
                    }
                    BackUpUtil.startBackUp(context,typeList);
                }

                break;
            case R.id.iv_more:
                // Opens the host's navigation drawer from the start edge.
                context.mDrawerLayout.openDrawer(GravityCompat.START);
                break;
            case R.id.ll_phone:
                // With no SD card path known, the phone panel opens the plain local file screen;
                // with a card it opens the combined local-and-card screen.
                if(TextUtils.isEmpty(StorageHelper.TFCARD)){
                    startActivity(new Intent(context,LocalFileActivity.class));
                }else {
                    startActivity(new Intent(context,LocalAndTFActivity.class));
                }
                break;
            case R.id.ll_usb:
                // Switches the host to its USB tab only when the partition permission check
                // passes; getSpace also disables this panel while no drive is listed.
                if(context!=null&&MainActivity.checkOnePartitionPermission(context))
                context.switchTabSelection(MainActivity.ID_USB);
                break;
            case R.id.rl_picture:
                // Request codes 3450 to 3454 tell onRequestPermissionsResult which screen to open
                // after the dialog. On API 33 and above the ToolUtils path uses code 0, which
                // matches none of those branches.
                if(!PermissionUtil.hasStoragePermission(context)){
                    if (Build.VERSION.SDK_INT >= 33) {
                        ToolUtils.hasStoragePermission(getActivity(),0);
                    }else {
                        requestPermissions(PermissionUtil.storagePermssion,
                                3450);
                    }
                    return;
                }
                // Request codes 5, 3, 2 and 4 from the list screens reload the counts in
                // onActivityResult when they return RESULT_OK.
                startActivityForResult(new Intent(context,LocalImageAlbumActivity.class),
                        5);
                break;
            case R.id.rl_audio:
                if(!PermissionUtil.hasStoragePermission(context)){
                    if (Build.VERSION.SDK_INT >= 33) {
                        ToolUtils.hasStoragePermission(getActivity(),0);
                    }else {
                        requestPermissions(PermissionUtil.storagePermssion,
                                3453);
                    }
                    return;
                }
                // One list activity serves two rows: index 3 is sent from the audio row and index
                // 4 from the document row, each with its own request code.
                startActivityForResult(new Intent(context, LocalMusicAndDocListActivity.class)
                        .putExtra("index",3),
                        3);
                break;
            case R.id.rl_video:
                if(!PermissionUtil.hasStoragePermission(context)){
                    if (Build.VERSION.SDK_INT >= 33) {
                        ToolUtils.hasStoragePermission(getActivity(),0);
                    }else {
                        requestPermissions(PermissionUtil.storagePermssion,
                                3451);


                    }
                    return;
                }
                startActivityForResult(new Intent(context,LocalVideoListActivity.class),
                        2);
                break;
            case R.id.rl_docment:
                if(!PermissionUtil.hasStoragePermission(context)){
                    if (Build.VERSION.SDK_INT >= 33) {
                        ToolUtils.hasStoragePermission(getActivity(),0);
                    }else {
                        requestPermissions(PermissionUtil.storagePermssion,
                                3454);
                    }
                    return;
                }
                startActivityForResult(new Intent(context, LocalMusicAndDocListActivity.class)
                        .putExtra("index",4),
                        4);
                break;
            case R.id.rl_contract:
                // Contacts use the runtime contact permission on every API level. ContactActivity
                // is opened without expecting a result, so returning from it does not reload
                // counts here.
                if(!PermissionUtil.hasPermission(context,PermissionUtil.contactPermssion)){
                    requestPermissions(PermissionUtil.contactPermssion,
                            3452);
                    return;
                }
                startActivity(new Intent(context,ContactActivity.class));
                break;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        initData();
        if(requestCode==3452&&
                PermissionUtil.hasPermission(context,permissions)){
            startActivity(new Intent(context,ContactActivity.class));
        }else if(requestCode==3450&&
                PermissionUtil.hasPermission(context,permissions)){
            startActivityForResult(new Intent(context,LocalImageAlbumActivity.class),
                    5);
        }else if(requestCode==3451&&
                PermissionUtil.hasPermission(context,permissions)){
            startActivityForResult(new Intent(context,LocalVideoListActivity.class),
                    2);
        }else if(requestCode==3454&&
                PermissionUtil.hasPermission(context,permissions)){
            startActivityForResult(new Intent(context, LocalMusicAndDocListActivity.class)
                    .putExtra("index",4),
                    4);
        }else if(requestCode==3453&&
                PermissionUtil.hasPermission(context,permissions)){
            startActivityForResult(new Intent(context, LocalMusicAndDocListActivity.class)
                    .putExtra("index",3),
                    3);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 5 ||
                requestCode == 3 ||
                requestCode == 2 ||
                requestCode == 4) && resultCode == Activity.RESULT_OK){
            initData();
        }
        if(requestCode == 8000){
            if (!TextUtils.isEmpty(StorageHelper.TFCARD)){
                if (data != null) {
                    if (data.getData() != null) {
                        Uri uri = data.getData();
                        DocumentsUtils.saveTreeUri(getActivity(), StorageHelper.TFCARD,
                                uri);
                        final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        getActivity().getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    }
                }
            }
         }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
