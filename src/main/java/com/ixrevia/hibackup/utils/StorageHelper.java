/*
 * Reports storage sizes through StatFs and finds external volumes through StorageManager and the
 * hidden VolumeInfo and DiskInfo classes by reflection. isExistSD and getTFPath walk the
 * VolumeInfo list from getAllPath and ask each volume's DiskInfo whether it is an SD card.
 * getStorageData walks the StorageVolume list and builds one StorageBean per mounted volume. As it
 * goes, it tags the SD card and records its path in the static TFCARD and in SP under "TFCARD".
 * Reflection failures are printed and turned into empty results: 0, false, null or an empty list.
 */
package com.ixrevia.hibackup.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;

import androidx.core.os.EnvironmentCompat;

import com.ixrevia.hibackup.application.HSApplication;
import com.ixrevia.hibackup.data.StorageBean;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class StorageHelper {
    public static final int A_KB = 1024;
    /**
     * A_KB * A_KB is computed in int (1,048,576) and then widened. A_GB multiplies a long, giving
     * 1,073,741,824.
     */
    public static final long A_MB = A_KB * A_KB;
    public static final long A_GB = A_MB * A_KB;
    /**
     * Path of the detected SD card. It is written by getTFPath and getStorageData, and an empty
     * string means none was found.
     */
    public static String TFCARD = "";




    public StorageHelper() {
        super();
    }


    /**
     * 得到给定路径的总空间
     */
    public static long getTotalSize(String path) {
        long blockSize, totalBlockCount;
        try {
            // StatFs throws for a path it cannot stat, and that case returns 0.
            StatFs fs = new StatFs(path);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = fs.getBlockSizeLong();
                totalBlockCount = fs.getBlockCountLong();
            } else {
                // The older int getters are widened into long locals before the multiply. For
                // example, 4096-byte blocks * 1,000,000 blocks = 4,096,000,000, which would
                // overflow an int product.
                blockSize = fs.getBlockSize();
                totalBlockCount = fs.getBlockCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return blockSize * totalBlockCount;
    }

    /**
     * 得到给定路径的可用空间
     */
    public static long getAvailableSize(String path) {
        long blockSize, availableBlockCount;
        try {
            StatFs fs = new StatFs(path);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = fs.getBlockSizeLong();
                availableBlockCount = fs.getAvailableBlocksLong();
            } else {
                blockSize = fs.getBlockSize();
                availableBlockCount = fs.getAvailableBlocks();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        // Free space counts only blocks available to the app, taken from the same StatFs snapshot.
        return blockSize * availableBlockCount;
    }

    /**
     * 判断是否外置SDCard存在
     */
    private static boolean isExistSD(Context ctx) {
        // Returns true only if some volume's disk reports isSd. It returns false on any reflection
        // failure or an empty volume list.
        Class<?> classType;
        Method getVolumeInfo = null;
        Method isSd = null;
        Object volumeInfoItem;
        Object diskInfo;
        boolean isSD = false;
        try {
            classType = Class.forName("android.os.storage.VolumeInfo");
            getVolumeInfo = classType.getMethod("getDisk");
            classType = Class.forName("android.os.storage.DiskInfo");
            isSd = classType.getMethod("isSd");
            List<Object> volumeInfoItems = getAllPath(ctx);
            for (int i = 0; i < volumeInfoItems.size(); i++) {
                volumeInfoItem = volumeInfoItems.get(i);
                // getDisk returns null for a volume with no backing disk, and such volumes are
                // skipped.
                diskInfo = getVolumeInfo.invoke(volumeInfoItem);
                if (diskInfo != null) {
                    isSD = (Boolean) isSd.invoke(diskInfo);
                    if (isSD) {
                        break;
                    }
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return isSD;
    }

    /**
     * Stores the SD volume's path in TFCARD. The loop does not break, so with several SD volumes
     * the last one wins. If none is found or reflection fails, TFCARD keeps its previous value.
     */
    public static void getTFPath(Context ctx) {

        Class<?> classType;
        Method getVolumeInfo;
        Method isSd;
        Method getPath;
        Object volumeInfoItem;
        Object diskInfo;
        Object pathObj;
        File path;
        String pathStr = "";
        try {
            classType = Class.forName("android.os.storage.VolumeInfo");
            getVolumeInfo = classType.getMethod("getDisk");
            getPath = classType.getMethod("getPath");
            classType = Class.forName("android.os.storage.DiskInfo");
            isSd = classType.getMethod("isSd");

            List<Object> volumeInfoItems = getAllPath(ctx);
            for (int i = 0; i < volumeInfoItems.size(); i++) {
                volumeInfoItem = volumeInfoItems.get(i);
                diskInfo = getVolumeInfo.invoke(volumeInfoItem);
                if (diskInfo != null) {
                    if ((Boolean) isSd.invoke(diskInfo)) {

                        pathObj = getPath.invoke(volumeInfoItem);
                        path = (File) pathObj;
                        pathStr = path.getAbsolutePath();
                        TFCARD = pathStr;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取所有的设备
     */
    private static List<Object> getAllPath(Context ctx) {
        try {
            // Null context or missing StorageManager gives an empty list, so callers can loop over
            // the result without checks.
            if (ctx == null) return new ArrayList<>();
            StorageManager mStorageManager = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
            if (mStorageManager == null) return new ArrayList<>();
            // getVolumes is a hidden API. Where the platform blocks non-SDK calls, this throws and
            // an empty list is returned.
            Method getVolumes = StorageManager.class.getMethod("getVolumes");
            return (List<Object>) getVolumes.invoke(mStorageManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * 获取所有可用分区路径
     */
    public static String[] getExtSDCardPath(Context mContext) {
        // Returns the raw path array from the hidden getVolumePaths, or null when the method
        // cannot be found or invoked.
        StorageManager sm = (StorageManager) mContext
                .getSystemService(Context.STORAGE_SERVICE);

        try {
            Method getVolumePaths = StorageManager.class
                    .getMethod("getVolumePaths");

            getVolumePaths.setAccessible(true);
            return (String[]) getVolumePaths.invoke(sm);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * 判断是否为Android 11及以上
     */
    public static boolean isAndroidSdk11() {
        // R is API level 30.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * 得到已挂载的存储设备列表
     */
    public static ArrayList<StorageBean> getStorageData(Context ctx) {

        // The StorageManager comes from the application instance, not from ctx. ctx is used only
        // for the SD check below.
        final StorageManager sm = (StorageManager) HSApplication.getInstance().getSystemService(Context.STORAGE_SERVICE);
        try {
            Method getVolumeList = sm.getClass().getMethod("getVolumeList");
            Class<?> classStorageVolume = Class.forName("android.os.storage.StorageVolume");
            Method getPath = null;
            Method getDirectory = null;
            // 判断系统版本，该用getDirectory（R），还是getPath（R以下）
            if (StorageHelper.isAndroidSdk11()) {
                getDirectory = classStorageVolume.getMethod("getDirectory");
            } else {
                getPath = classStorageVolume.getMethod("getPath");
            }
            Method isRemovable = classStorageVolume.getMethod("isRemovable");

            Method getState = null;
            // getState is requested only above KITKAT (API 19). If it is missing, state falls back
            // to the Environment queries below.
            if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                try {
                    getState = classStorageVolume.getMethod("getState");
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            }

            Object volumeList = getVolumeList.invoke(sm);
            final int len = Array.getLength(volumeList);
            // The null check comes after the volume list is read, so a null context still costs
            // the reflective call but returns an empty list.
            if (ctx == null) return new ArrayList<>();
            boolean isSD = isExistSD(ctx);

            ArrayList<StorageBean> noDuplicatedList = new ArrayList<>();
            String path;
            // The card is looked for again on each call, so a removed card leaves TFCARD empty.
            TFCARD = "";
            // storage
            for (int i = 0; i < len; i++) {
                Object storageVolumeElement = Array.get(volumeList, i);
                File file;
                if (getDirectory != null) {
                    file = (File) getDirectory.invoke(storageVolumeElement);
                } else {
                    path = (String) getPath.invoke(storageVolumeElement);
                    file = new File(path);
                }
                boolean isRemovableResult = (Boolean) isRemovable.invoke(storageVolumeElement);
                String state;

                if (getState != null) {
                    state = (String) getState.invoke(storageVolumeElement);
                } else {
                    // Before KITKAT, a non-removable volume is assumed mounted, and only removable
                    // ones are queried.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        state = Environment.getStorageState(file);
                    } else {
                        if (isRemovableResult) {
                            state = EnvironmentCompat.getStorageState(file);
                        } else {
                            state = Environment.MEDIA_MOUNTED;
                        }
                    }
                }
                long availableSize, totalSize;
                // Sizes are read only for mounted volumes, since StatFs on an unmounted path would
                // fail.
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    totalSize = getTotalSize(file.getAbsolutePath());
                    availableSize = getAvailableSize(file.getAbsolutePath());
                } else {
                    totalSize = 0;
                    availableSize = 0;
                }

                String storageType = "";
                // isSD is one answer for the whole device. When any SD disk exists, every
                // removable volume is tagged "out_sd", and TFCARD ends at the last one. The
                // tagging runs before the mounted check, so an unmounted removable volume can
                // still set TFCARD.
                if (isSD && isRemovableResult) {
                    TFCARD = file.getAbsolutePath();
                    SP.set("TFCARD", file);
                    // 标记为外置SD卡
                    storageType = "out_sd";
                }

                // Only mounted volumes reach the list, in getVolumeList order.
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    StorageBean bean = new StorageBean();
                    bean.setStorageType(storageType);
                    bean.setAvailableSize(availableSize);
                    bean.setTotalSize(totalSize);
                    bean.setMounted(state);
                    bean.setPath(file.getAbsolutePath());
                    bean.setRemovable(isRemovableResult);
                    noDuplicatedList.add(bean);
                }
            }
            // 没有找到TF卡时清空保存的路径
            if ("".equals(TFCARD)) {
                SP.set("TFCARD", "");
            }
            return noDuplicatedList;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any reflection or invocation failure yields an empty list; TFCARD may already have been
        // reset to "" by then.
        return new ArrayList<>();
    }

    /**
     * Returns true if a removable volume appears before the first volume whose path contains
     * "usb". Each such removable volume's File is also stored in SP under "TFCARD".
     */
    public static boolean isSDorTFCardExist(Context ctx) {

        final StorageManager sm = (StorageManager) ctx
                .getSystemService(Context.STORAGE_SERVICE);
        boolean hasCard = false;
        try {
            Method getVolumeList = sm.getClass().getMethod("getVolumeList");
            Class<?> classStorageVolume = Class
                    .forName("android.os.storage.StorageVolume");
            // getDirectory is requested without the version check used in getStorageData. Where
            // the method is absent, the NoSuchMethodException path returns false.
            Method getDirectory = classStorageVolume.getMethod("getDirectory");
            Method isRemovable = classStorageVolume.getMethod("isRemovable");

            Object result = getVolumeList.invoke(sm);
            final int len = Array.getLength(result);
            // 遇到usb路径时停止查找
            for (int i = 0; i < len; i++) {
                Object storageVolumeElement = Array.get(result, i);
                File file = (File) getDirectory.invoke(storageVolumeElement);
                boolean isRemovableResult = (Boolean) isRemovable
                        .invoke(storageVolumeElement);
                // Scanning stops at the first path containing "usb", returning whatever was found
                // before it. Removable volumes after that point are never checked.
                if (file.getAbsolutePath().contains("usb")) {
                    return hasCard;
                } else {
                    if (isRemovableResult) {
                        hasCard = true;
                        SP.set("TFCARD", file);
                    }
                }
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hasCard;
    }
}
