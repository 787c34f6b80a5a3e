package com.ixrevia.hibackup.localfile;

import android.content.Context;
import android.os.AsyncTask;

import com.ixrevia.hibackup.data.HSFileItem;
import com.ixrevia.hibackup.data.PhotoUpImageBucket;
import com.ixrevia.hibackup.data.PhotoUpImageItem;
import com.ixrevia.hibackup.saf.FileIconConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the phone's images, videos, music and documents by walking its storage root
 * (LocalFileFragment.ROOT) and telling the files apart by their names; an album is a folder of
 * images. Newest files come first. Run it once with executeOnExecutor; the result comes back on
 * the main thread through the callback of its DataType.
 */
public class LocalDataHelper extends AsyncTask<Boolean, Void, Object> {

    public enum DataType {
        IMAGE, VIDEO, AUDIO, DOCUMNET, IMAGE_BUCKET,
        IMAGE_TOTAL_SIZE, VIDEO_TOTAL_SIZE, AUDIO_TOTAL_SIZE, DOC_TOTAL_SIZE
    }

    public interface GetFileList {
        void getList(ArrayList<HSFileItem> list);
    }

    public interface GetAlbumList {
        void getAlbumList(ArrayList<PhotoUpImageBucket> list);
    }

    /** The bytes of a category, then its number of files. */
    public interface GetTotalSize {
        void getTotalSize(long totalSize, int fileNum);
    }

    private DataType dataType;
    private List<PhotoUpImageBucket> buckets;
    private GetFileList getFileList;
    private GetAlbumList getAlbumList;
    private GetTotalSize getTotalSize;

    /** A new helper on each call: a task runs only once. */
    public static LocalDataHelper getHelper() {
        return new LocalDataHelper();
    }

    public void init(Context context, DataType dataType) {
        init(context, null, dataType);
    }

    /** IMAGE with buckets lists only the images of those albums. */
    public void init(Context context, List<PhotoUpImageBucket> buckets, DataType dataType) {
        this.buckets = buckets;
        this.dataType = dataType;
    }

    public void setGetFileList(GetFileList getFileList) {
        this.getFileList = getFileList;
    }

    public void setGetAlbumList(GetAlbumList getAlbumList) {
        this.getAlbumList = getAlbumList;
    }

    public void setGetTotalSize(GetTotalSize getTotalSize) {
        this.getTotalSize = getTotalSize;
    }

    @Override
    protected Object doInBackground(Boolean... params) {
        List<File> files = new ArrayList<>();
        if (dataType == DataType.IMAGE && buckets != null) {
            for (PhotoUpImageBucket bucket : buckets) {
                collect(new File(bucket.getBucketId()), files, false);
            }
        } else {
            collect(new File(LocalFileFragment.getROOT()), files, true);
        }
        Collections.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        if (dataType.name().endsWith("_TOTAL_SIZE")) {
            long size = 0;
            for (File file : files) {
                size += file.length();
            }
            return new long[]{size, files.size()};
        }
        if (dataType == DataType.IMAGE_BUCKET) {
            // One album per folder, in the order of their newest image, which is the cover.
            Map<String, PhotoUpImageBucket> albums = new LinkedHashMap<>();
            for (File file : files) {
                PhotoUpImageBucket bucket = albums.get(file.getParent());
                if (bucket == null) {
                    bucket = new PhotoUpImageBucket();
                    bucket.setBucketId(file.getParent());
                    bucket.setBucketName(file.getParentFile().getName());
                    bucket.setImageList(new ArrayList<>());
                    albums.put(file.getParent(), bucket);
                }
                PhotoUpImageItem image = new PhotoUpImageItem();
                image.setImagePath(file.getPath());
                bucket.getImageList().add(image);
                bucket.setCount(bucket.getImageList().size());
            }
            return new ArrayList<>(albums.values());
        }
        ArrayList<HSFileItem> items = new ArrayList<>();
        for (File file : files) {
            HSFileItem item = new HSFileItem();
            item.setFilePath(file.getPath());
            item.setFileName(file.getName());
            item.setSize(file.length());
            item.setModifyDate(file.lastModified());
            items.add(item);
        }
        return items;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof long[]) {
            if (getTotalSize != null) getTotalSize.getTotalSize(((long[]) result)[0], (int) ((long[]) result)[1]);
        } else if (dataType == DataType.IMAGE_BUCKET) {
            if (getAlbumList != null) getAlbumList.getAlbumList((ArrayList<PhotoUpImageBucket>) result);
        } else if (getFileList != null) {
            getFileList.getList((ArrayList<HSFileItem>) result);
        }
    }

    // The files of this type in dir, and in its subfolders when deep; hidden ones are skipped.
    private void collect(File dir, List<File> out, boolean deep) {
        File[] children = dir.listFiles();
        if (children == null) return;
        Arrays.sort(children);
        for (File child : children) {
            if (child.getName().startsWith(".")) continue;
            if (child.isDirectory()) {
                if (deep) collect(child, out, true);
            } else if (isOfType(child.getName())) {
                out.add(child);
            }
        }
    }

    private boolean isOfType(String name) {
        FileIconConverter type = FileIconConverter.INSTANCE;
        switch (dataType) {
            case IMAGE:
            case IMAGE_BUCKET:
            case IMAGE_TOTAL_SIZE:
                return type.isImage(name);
            case VIDEO:
            case VIDEO_TOTAL_SIZE:
                return type.isVideo(name);
            case AUDIO:
            case AUDIO_TOTAL_SIZE:
                return type.isMusic(name);
            default:
                return type.isDoc(name) || type.isExcel(name) || type.isPpt(name) || type.isPdf(name) || type.isTxt(name);
        }
    }
}
