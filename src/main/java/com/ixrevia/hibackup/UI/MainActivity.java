/*
 * Hosts the main screen: a home tab and a USB file tab, swapped by hiding and showing fragments,
 * plus a side drawer with cache clearing, feedback and about entries. On creation it schedules a
 * delayed OTG tip, reads the attached USB devices into SAFHelper.usbList, and registers for String
 * EventBus events and USB attach/detach broadcasts before showing the home tab. readDeviceList,
 * refreshUSB and refreshPageData form the refresh path: a device change rebuilds usbList, restores
 * each partition's saved tree URI from preferences, and asks the fragments to reload. Opening the
 * USB tab needs a root URI for the first partition, which checkOnePartitionPermission requests
 * with code 888. onActivityResult then stores the granted URI under the partition name.
 */
package com.ixrevia.hibackup.UI;

import a_vcard.android.text.TextUtils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;
import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.activity.AboutUsActivity;
import com.ixrevia.hibackup.activity.FeedbackActivity;
import com.ixrevia.hibackup.application.HSApplication;
import com.ixrevia.hibackup.logger.XLog;
import com.ixrevia.hibackup.saf.SAFHelper;
import com.ixrevia.hibackup.saf.SAFOpBoard;
import com.ixrevia.hibackup.saf.TransDialogUtil;
import com.ixrevia.hibackup.saf.UsbFileFragment;
import com.ixrevia.hibackup.utils.DialogUtil;
import com.ixrevia.hibackup.utils.SP;
import com.ixrevia.hibackup.utils.SharedPreferencesUtil;
import com.ixrevia.hibackup.utils.StatusBarUtil;
import com.ixrevia.hibackup.utils.ToastUtil;
import com.ixrevia.hibackup.utils.ToolUtils;
import com.ixrevia.hibackup.utils.UtilKt;
import com.ixrevia.hibackup.view.CustomDialog;
import com.ixrevia.hibackup.view.IBackPress;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 项目主页面
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String TAG = "MainActivity";
    /**
     * Tab ids passed to switchTabSelection; ID_MENU leaves the shown tab unchanged.
     */
    public static final int ID_HOME = 0;
    public static final int ID_USB = 1;
    public static final int ID_MENU = 2;
    /**
     * Holds only the OTG tip runnable, so readDeviceList can cancel that one callback without
     * touching other work on the shared application handler.
     */
    private Handler handler = new Handler();
    private Runnable dialogRunnable;
    /**
     * Read by the tip runnable, which shows the dialog only while this is true; onResume sets it
     * to true.
     */
    private boolean isFront = true;
    private TextView tvHome, tvUsb;
    private RelativeLayout mClearCache, mFeedback, mAbout;
    private MainFragment mainFragment;
    private UsbFileFragment usbFileFragment;
    /**
     * Fragment now visible; switchTabSelection hides it before showing the next one, and
     * onBackPressed forwards back presses to it.
     */
    private Fragment curFragment;
    private TextView tvCache;
    public LinearLayout llIndicator;
    public DrawerLayout mDrawerLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        StatusBarUtil.setStatusBarColor(this, R.color.back_ground);
        // Shows the OTG tip; the "no remind" button stores NEED_SHOW_OTG_DIALOG as false, so later
        // launches skip posting it.
        dialogRunnable = new Runnable() {
            @Override
            public void run() {
                if (isFront) {
                    // Any exception while building the dialog is only printed, so the delayed
                    // callback never crashes the app.
                    try {
                        DialogUtil.AlertTypeDialog(MainActivity.this, CustomDialog.DialogType.NORMAL, "",
                                getString(R.string.otg_tips), R.string.no_remind, R.string.confirm,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        SharedPreferencesUtil.setParam(MainActivity.this, "NEED_SHOW_OTG_DIALOG", false);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // The tip is posted 2000 ms later only while the preference is true (default true);
        // readDeviceList on the next lines cancels it again if a USB device is already attached.
        if ((Boolean) SharedPreferencesUtil.getParam(MainActivity.this, "NEED_SHOW_OTG_DIALOG", true)) {
            handler.postDelayed(dialogRunnable, 2000);
        }
        XLog.i(TAG, "onCreate");
        readDeviceList();
        // Both String subscribers below receive every posted String; onDestroy pairs this with
        // unregister.
        EventBus.getDefault().register(this);
        IntentFilter usbfilter = new IntentFilter();
        usbfilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbfilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The raw USB_STATE action is registered but only logged in onReceive.
        usbfilter.addAction("android.hardware.usb.action.USB_STATE");
        registerReceiver(usbReceiver, usbfilter);
        // initView must run before switchTabSelection, which sets the selected state on tvHome and
        // tvUsb found here.
        initView();
        switchTabSelection(ID_HOME);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        llIndicator = findViewById(R.id.ll_indicator);
        tvHome = findViewById(R.id.index_main);
        tvUsb = findViewById(R.id.index_usb);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.navigation);
        // The drawer controls live in the header inflated into the NavigationView, so they are
        // looked up on that view rather than on the activity.
        View view = navigationView.inflateHeaderView(R.layout.fragment_left_menu);
        mClearCache = view.findViewById(R.id.clear_cache);
        tvCache = view.findViewById(R.id.tv_cache);
        mFeedback = view.findViewById(R.id.feedback);
        mAbout = view.findViewById(R.id.about_us);
        tvHome.setOnClickListener(this);
        mClearCache.setOnClickListener(this);
        mFeedback.setOnClickListener(this);
        mAbout.setOnClickListener(this);
        tvUsb.setOnClickListener(this);
        llIndicator.setVisibility(View.VISIBLE);
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // The Glide photo cache size is recomputed each time the drawer opens; the label
                // is hidden when the returned string equals "0.0B".
                String cacheSize = ToolUtils.getCacheSize(MainActivity.this, Glide.getPhotoCacheDir(MainActivity.this));
                if ("0.0B".equals(cacheSize)) {
                    tvCache.setVisibility(View.GONE);
                } else {
                    tvCache.setVisibility(View.VISIBLE);
                    tvCache.setText(cacheSize);
                }
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        // The protocol is shown on each start while the stored showedProtocol flag is false.
        if (!SP.get("showedProtocol", false)) {
            UtilKt.showProtocol(this);
        }
    }


    /**
     * 处理底部标签和侧边菜单的点击
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.index_main:
                switchTabSelection(ID_HOME);
                break;
            case R.id.index_usb:
                // 300ms内单击切换到Usb页面，双击刷新Usb页面
                clickNum++;
                // Each tap posts its own 300 ms check, with this activity as its token. The first
                // check to run reads the tap count: 1 switches tabs and 2 reloads the USB list. It
                // then clears the pending checks of that token only, so later taps' checks never
                // run and other work on the shared main handler stays. For example, taps at 0 and
                // 150 ms give clickNum 2 at 300 ms, so the list reloads. Three or more taps only
                // reset the count.
                HSApplication.mainHandler.postAtTime(() -> {
                    // For a single tap, the tab switches only when the first partition already has
                    // a root URI; otherwise a permission request starts and onActivityResult
                    // switches tabs after a grant.
                    if (clickNum == 1) {
                        if (checkOnePartitionPermission(this)) {
                            switchTabSelection(ID_USB);
                        }
                    } else if (clickNum == 2) {
                        if (usbFileFragment != null) {
                            usbFileFragment.getViewModel().load();
                        }
                    }
                    HSApplication.mainHandler.removeCallbacksAndMessages(this);
                    clickNum = 0;
                }, this, SystemClock.uptimeMillis() + 300);
                break;
            case R.id.clear_cache:
                // After confirmation the image cache is cleared and the size label hidden straight
                // away, without re-measuring.
                DialogUtil.confirmMessage(this, 0, getString(R.string.ensure_clear_cahe), (dialog, which) -> {
                    ToolUtils.clearImageAllCache(this);
                    ToastUtil.showShortToast(getString(R.string.clear_cache_success));
                    dialog.dismiss();
                    tvCache.setVisibility(View.GONE);
                });
                break;
            case R.id.about_us:
                startActivity(new Intent(this, AboutUsActivity.class));
                break;
            case R.id.feedback:
                startActivity(new Intent(this, FeedbackActivity.class));
                break;
            default:
                break;
        }
    }


    /**
     * 根据传入的index参数来设置控件的选中状态，并切换Fragment界面
     */
    public void switchTabSelection(int position) {
        //开启事务：每一次切换页面都要重新获取
        FragmentManager manager = getSupportFragmentManager();
        // A new transaction is begun on every call because a committed transaction cannot be
        // reused.
        FragmentTransaction transaction = manager.beginTransaction();
        //控制隐藏当前活动Fgm（未被选中时，是隐藏状态）
        if (curFragment != null) {
            // Hiding rather than removing keeps each fragment's view and state across tab
            // switches.
            transaction.hide(curFragment);
        }
        switch (position) {
            case ID_HOME:
                //如果切换的Fgm不存在，则创建添加，如果存在，进行显示
                if (mainFragment == null) {
                    mainFragment = new MainFragment();
                    transaction.add(R.id.container, mainFragment);
                } else {
                    if (mainFragment.isAdded()) {
                        transaction.show(mainFragment);
                    } else {
                        // A kept instance that is no longer attached is added again rather than
                        // shown.
                        transaction.add(R.id.container, mainFragment);
                    }
                }
                curFragment = mainFragment;
                // commitAllowingStateLoss lets the switch run even after state is saved, such as
                // from the USB broadcast while paused, at the cost of losing it if the activity is
                // restored.
                transaction.commitAllowingStateLoss();
                tvHome.setSelected(true);//切换图标颜色
                tvUsb.setSelected(false);//切换图标颜色
                break;
            case ID_USB:
                if (usbFileFragment == null) {
                    usbFileFragment = new UsbFileFragment();
                    transaction.add(R.id.container, usbFileFragment);
                } else {
                    if (usbFileFragment.isAdded()) {
                        transaction.show(usbFileFragment);
                    } else {
                        transaction.add(R.id.container, usbFileFragment);
                    }
                }
                curFragment = usbFileFragment;
                transaction.commitAllowingStateLoss();
                tvHome.setSelected(false);//切换图标颜色
                tvUsb.setSelected(true);//切换图标颜色
                break;
            // For ID_MENU the transaction is never committed, so the hide above has no effect.
            case ID_MENU:
                break;
            default:
                break;
        }
    }


    /**
     * 监听后退键
     */
    private long mExitTime;//按两次返回键退出应用

    @Override
    public void onBackPressed() {
        // flag stays true unless the current fragment implements IBackPress and returns true to
        // say it consumed the press.
        boolean flag = true;
        if (curFragment instanceof IBackPress) {
            flag = !((IBackPress) curFragment).onBackPress();
        }
        if (flag) {
            //两次退出app操作
            if (System.currentTimeMillis() - mExitTime > 2000) {
                Toast.makeText(MainActivity.this, getString(R.string.exit_app_tip), Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                finish();
                // System.exit ends the process after finish, so static state such as
                // SAFHelper.usbList is dropped too.
                System.exit(0);
            }
        }
    }

    /**
     * Number of refreshUSB retries so far; reset to 0 when no device is attached.
     */
    int count = 0;

    /**
     * Rebuilds SAFHelper.usbList from the storage volumes whenever a USB device is present, or
     * empties it when none is. Both onCreate, the broadcast receiver and the delayed retries in
     * refreshUSB call it.
     */
    public void readDeviceList() {
        UsbManager mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> mDevices = mUsbManager.getDeviceList();
        if (mDevices == null) {
            XLog.i(TAG, "mDevices = null");
        } else {
            XLog.i(TAG, "mDevices.size : " + mDevices.size());
        }
        if (mDevices != null && mDevices.size() > 0) {
            // An attached device makes the OTG tip pointless, so its pending callback is dropped.
            handler.removeCallbacks(dialogRunnable);
            ArrayList<SAFHelper.USBState> curUsbList = SAFHelper.queryWithStorageManager(this);
            XLog.i(TAG, "curUsbList.size : " + curUsbList.size());
            if (curUsbList.size() > 0) {
                // When the volume count differs from SAFHelper.getUsblist(), a re-read is
                // scheduled 2 s later; a count of zero schedules one as well.
                if (curUsbList.size() != SAFHelper.getUsblist()) {
                    refreshUSB();
                }
                for (int i = 0; i < curUsbList.size(); i++) {
                    // The key is the partition name and the value the tree URI string saved in
                    // onActivityResult; the empty default skips the lookup.
                    String uri = (String) SharedPreferencesUtil.getParam(this, curUsbList.get(i).name, "");
                    if (!TextUtils.isEmpty(uri)) {
                        // The saved URI is used only while its permission is still held; otherwise
                        // rootUri stays as queryWithStorageManager set it, and
                        // checkOnePartitionPermission will ask again.
                        if (SAFHelper.queryHasPermission(this, Uri.parse(uri))) {
                            curUsbList.get(i).rootUri = DocumentFile.fromTreeUri(this, Uri.parse(uri));
                        }
                    }
                }
                SAFHelper.usbList = curUsbList;
                // Index 0 is safe because the list size was checked above.
                SAFHelper.initUsedSize(SAFHelper.usbList.get(0));
            } else {
                refreshUSB();
            }
        } else {
            // Resetting count gives the next attach a fresh set of five retries.
            SAFHelper.usbList.clear();
            count = 0;
        }
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            XLog.d(TAG, "onReceive: " + (intent));
            String action = intent.getAction();
            // Intents without an action are ignored.
            if (action == null) {
                return;
            }
            XLog.d(TAG, "onReceive: " + action);
            switch (action) {
                case "android.hardware.usb.action.USB_STATE":
                    XLog.i(TAG, "USB_STATE");
                    break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    XLog.i(TAG, "USB设备插入");
                    // On attach the list is rebuilt, both fragments reload, and the home tab is
                    // shown.
                    readDeviceList();
                    refreshPageData();
                    switchTabSelection(ID_HOME);
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    // On detach, if the top activity is a MainActivity it returns home in place;
                    // otherwise MainActivity restarts in a new cleared task with the usb_detach
                    // extra set.
                    Activity topActivity = HSApplication.getInstance().lifeCycle.getTopActivity();
                    XLog.i(TAG, "USB设备卸载");
                    if (topActivity != null) {
                        if (topActivity instanceof MainActivity) {
                            goToHome();
                        } else {
                            Intent intentActivity = new Intent(topActivity, MainActivity.class);
                            intentActivity.putExtra("usb_detach", true);
                            intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intentActivity);
                        }
                    }
                    // An open transfer dialog is closed and its SAFOpBoard operation cancelled,
                    // with a toast that no USB is available.
                    if (TransDialogUtil.INSTANCE.getDialog() != null) {
                        TransDialogUtil.INSTANCE.getDialog().dismiss();
                        SAFOpBoard.INSTANCE.cancel();
                        ToastUtil.showShortToast(R.string.no_available_usb);
                    }
                    break;
            }
        }
    };

    /**
     * 刷新USB
     */
    private void refreshUSB() {
        // count rises before the check, so calls one to five each post a re-read and the sixth and
        // later return at once, giving at most five re-reads about 2 s apart.
        count++;
        if (count > 5) return;
        HSApplication.mainHandler.postDelayed(() -> {
            XLog.i(TAG, "refreshUSB  count : " + count);
            // The re-read may call refreshUSB again, which is what chains the retries.
            readDeviceList();
            if (SAFHelper.usbList.size() > 0) {
                // If the counts now match, both pages reload; otherwise only the home page's USB
                // space is refreshed.
                if (SAFHelper.usbList.size() == SAFHelper.getUsblist()) {
                    refreshPageData();
                } else {
                    //首页usb存储空间需单独刷新
                    if (mainFragment != null) {
                        mainFragment.getSpace();
                    }
                }
            }
        }, 2000);
    }

    /**
     * USB卸载，返回首页
     */
    public void goToHome() {
        // Rebuilds the list, reloads the pages and shows home; then removes the USB fragment and
        // clears the field, so the next USB tab builds a fresh one.
        XLog.i(TAG, "goToHome ");
        readDeviceList();
        refreshPageData();
        switchTabSelection(ID_HOME);
        llIndicator.setVisibility(View.VISIBLE);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // The home switch above was committed first, so this second transaction removes a fragment
        // that is already hidden.
        if (usbFileFragment != null && usbFileFragment.isAdded()) {
            transaction.remove(usbFileFragment);
            transaction.commitAllowingStateLoss();
            usbFileFragment = null;
        }
    }

    /**
     * 刷新首页和文件管理页面
     */
    private void refreshPageData() {
        // Both fragments are created lazily by switchTabSelection, so either may still be null.
        if (mainFragment != null) {
            mainFragment.getSpace();
        }
        if (usbFileFragment != null) {
            usbFileFragment.getViewModel().load();
        }
    }

    /**
     * 检查是否有第一个分区的权限，没有则申请
     */
    public static boolean checkOnePartitionPermission(Activity activity) {
        // With no partitions listed, the USB tab opens without any request.
        if (SAFHelper.usbList.size() == 0) {
            return true;
        }
        // Only the first partition is checked. Below Android Q the request goes out at once with
        // its path; from Q on it waits for a confirm dialog. Both use request code 888 and return
        // false.
        if (SAFHelper.usbList.get(0).rootUri == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                SAFHelper.requestPermission(activity, SAFHelper.usbList.get(0).name,
                        SAFHelper.usbList.get(0).path, 888);
            } else {
                DialogUtil.confirmMessage(activity, R.string.usb_permission, R.string.usb_tip, activity.getString(R.string.go_permission), (dialog, which) -> {
                    SAFHelper.requestPermission(activity, SAFHelper.usbList.get(0).name, 888);
                    dialog.dismiss();
                });
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        XLog.d(TAG, "onResume ");
        isFront = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android 11 and later, without all-files access and before the application-wide
            // flag is set, storage permission is checked. When it is missing only the flag is set
            // and an error logged, so later resumes skip the check.
            if (!Environment.isExternalStorageManager() && !HSApplication.showStoragePermissionDialog) {
                if (!ToolUtils.hasStoragePermission(this, 0)) {
                    HSApplication.showStoragePermissionDialog = true;
                    XLog.e("android 11 首页无存储访问权限");
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 接收EventBus
     *
     * @param message 事件消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainThread(String message) {
        // Other String events are ignored here; onMessage receives the same events.
        switch (message) {
            case "RECOVER_CONTACT":
                mainFragment.refreshContactCount();
                break;
            case "BACK_UP_SUC":
                readDeviceList();
                mainFragment.getSpace();
                break;
            case "REFRESH_USED_SIZE":
                mainFragment.getSpace();
                break;
        }
    }

    /**
     * Taps on the USB tab counted since the last 300 ms check, which resets it to 0.
     */
    int clickNum = 0;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // For a granted 888 request, every partition whose name occurs in the returned URI string
        // gets that tree as its root. It also gets its used size and the URI stored under its name
        // for readDeviceList, then the USB tab opens.
        if (requestCode == 888 && resultCode == RESULT_OK) {
            SAFHelper.savePermission(this, intent);
            for (int i = 0; i < SAFHelper.usbList.size(); i++) {
                if (intent.getDataString().contains(SAFHelper.usbList.get(i).name)) {
                    SAFHelper.usbList.get(i).rootUri = DocumentFile.fromTreeUri(this, intent.getData());
                    SAFHelper.initUsedSize(SAFHelper.usbList.get(i));
                    SharedPreferencesUtil.setParam(this, SAFHelper.usbList.get(i).name, intent.getData().toString());
                }
            }
            switchTabSelection(ID_USB);
        }
        // Request 66 re-initialises home data whatever the result code.
        if (requestCode == 66) {
            if (mainFragment != null) {
                mainFragment.initData();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the receiver and EventBus registrations made in onCreate.
        unregisterReceiver(usbReceiver);
        EventBus.getDefault().unregister(this);
    }

    /**
     * 收到switchTAB消息时切换到Usb页面
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(String message) {
        // Only the "switchTAB" event opens the USB tab; it skips the partition permission check
        // used by tab taps.
        if ("switchTAB".equals(message)) {
            switchTabSelection(ID_USB);
        }
    }
}
