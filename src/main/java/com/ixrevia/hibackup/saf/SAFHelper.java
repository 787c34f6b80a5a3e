package com.ixrevia.hibackup.saf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.ixrevia.hibackup.utils.StorageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * USB drive partitions, found as removable volumes other than the TF card, and their SAF tree
 * grants. A partition's name is its volume UUID, which the granted tree URI carries
 * (content://com.android.externalstorage.documents/tree/UUID%3A).
 */
public class SAFHelper {
    public static final String TAG = "SAFHelper";
    private static final String AUTHORITY = "com.android.externalstorage.documents";

    /**
     * The partitions in use, as set by MainActivity from queryWithStorageManager.
     */
    public static ArrayList<USBState> usbList = new ArrayList<>();

    /**
     * The application context of the last query or grant, for the calls that take none.
     */
    private static Context appContext;

    public static class USBState {
        public String name;
        public String path;
        public String uuid;
        /**
         * The granted tree's root; null until the user grants the partition.
         */
        public DocumentFile rootUri;
        private final String disPlayName;
        public long usedSpace;
        public long totalSpace;
        public long freeSpace;

        public USBState(String uuid, String path, String disPlayName) {
            this.name = uuid;
            this.uuid = uuid;
            this.path = path;
            this.disPlayName = disPlayName;
        }

        public String getDisPlayName() {
            return disPlayName;
        }
    }

    private static String pathOf(StorageVolume volume) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            File dir = volume.getDirectory();
            return dir == null ? "" : dir.getPath();
        }
        try {
            return (String) StorageVolume.class.getMethod("getPath").invoke(volume);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Removable volumes in any state, less the TF card that StorageHelper finds. MainActivity asks
     * before the Home tab has looked for the card, so it is looked for here first.
     */
    private static List<StorageVolume> usbVolumes(Context context) {
        if (TextUtils.isEmpty(StorageHelper.TFCARD)) {
            StorageHelper.getTFPath(context);
        }
        List<StorageVolume> volumes = new ArrayList<>();
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            String path = pathOf(volume);
            boolean isTF = !TextUtils.isEmpty(StorageHelper.TFCARD) && StorageHelper.TFCARD.equals(path);
            if (volume.isRemovable() && !isTF) {
                volumes.add(volume);
            }
        }
        return volumes;
    }

    /**
     * The mounted USB partitions, with their space figures. Their grants are not filled in.
     */
    public static ArrayList<USBState> queryWithStorageManager(Context context) {
        appContext = context.getApplicationContext();
        ArrayList<USBState> list = new ArrayList<>();
        for (StorageVolume volume : usbVolumes(context)) {
            if (Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                USBState state = new USBState(volume.getUuid(), pathOf(volume), volume.getDescription(context));
                initUsedSize(state);
                list.add(state);
            }
        }
        return list;
    }

    /**
     * The number of USB partitions the system knows, mounted or not yet.
     */
    public static int getUsblist() {
        return appContext == null ? 0 : usbVolumes(appContext).size();
    }

    /**
     * True when the app still holds a persisted read and write grant on the uri.
     */
    public static boolean queryHasPermission(Context context, Uri uri) {
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.getUri().equals(uri) && permission.isReadPermission() && permission.isWritePermission()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads total, free and used bytes from the storage provider's root of the partition, or from
     * its path where the provider does not answer.
     */
    public static void initUsedSize(USBState state) {
        if (state == null || appContext == null) {
            return;
        }
        long total = -1;
        long free = 0;
        String[] columns = {DocumentsContract.Root.COLUMN_ROOT_ID, DocumentsContract.Root.COLUMN_CAPACITY_BYTES,
                DocumentsContract.Root.COLUMN_AVAILABLE_BYTES};
        try (Cursor cursor = appContext.getContentResolver().query(DocumentsContract.buildRootsUri(AUTHORITY),
                columns, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                if (TextUtils.equals(cursor.getString(0), state.uuid)) {
                    total = cursor.getLong(1);
                    free = cursor.getLong(2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (total < 0) {
            File dir = new File(state.path);
            total = dir.getTotalSpace();
            free = dir.getUsableSpace();
        }
        state.totalSpace = total;
        state.freeSpace = free;
        state.usedSpace = total - free;
    }

    /**
     * Asks the user for the tree of the partition with this name (Android Q and later).
     */
    public static void requestPermission(Activity activity, String name, int requestCode) {
        if (activity == null) {
            return;
        }
        StorageManager storageManager = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            if (TextUtils.equals(name, volume.getUuid())) {
                requestTree(activity, volume, requestCode);
                return;
            }
        }
    }

    /**
     * Asks the user for the tree of the partition mounted at path.
     */
    public static void requestPermission(Activity activity, String name, String path, int requestCode) {
        if (activity == null) {
            return;
        }
        StorageManager storageManager = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
        StorageVolume volume = storageManager.getStorageVolume(new File(path));
        if (volume != null) {
            requestTree(activity, volume, requestCode);
        }
    }

    private static void requestTree(Activity activity, StorageVolume volume, int requestCode) {
        Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? volume.createOpenDocumentTreeIntent() : volume.createAccessIntent(null);
        if (intent != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Keeps the tree the user granted across restarts.
     */
    public static void savePermission(Activity activity, Intent intent) {
        if (activity == null || intent == null || intent.getData() == null) {
            return;
        }
        appContext = activity.getApplicationContext();
        // takePersistableUriPermission accepts only the read and write grant bits
        int flags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.getContentResolver().takePersistableUriPermission(intent.getData(), flags);
    }

    /**
     * Called before another partition is opened. Grants and space figures live on each USBState,
     * so there is no shared per-partition state to drop.
     */
    public static void clear() {
    }

    /**
     * Total bytes of the phone's shared storage.
     */
    public static long queryTotalExternal() {
        return Environment.getExternalStorageDirectory().getTotalSpace();
    }

    /**
     * Bytes the app may still write to the phone's shared storage.
     */
    public static long queryAvailableExternal() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }
}
