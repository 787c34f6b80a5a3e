/*
 * Packs feedback picture files into one zip: each existing file is streamed through a single 8 KB
 * buffer into its own entry, and try-with-resources closes every stream.
 */
package com.ixrevia.hibackup.utils;

import android.util.Log;

import com.ixrevia.hibackup.feedback.bean.FeedbackPictureBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    /**
     * Zips the files of the beans that exist into zipPath, each under its own name. A failure is
     * logged, and the zip is then left incomplete.
     */
    public static void compressFeedbackPictures(String zipPath, List<FeedbackPictureBean> pictures) {
        byte[] buffer = new byte[8192];
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (FeedbackPictureBean picture : pictures) {
                File file = new File(picture.getPath());
                // Missing paths and directories are skipped, so the zip may hold fewer entries
                // than the list, or none.
                if (!file.isFile()) {
                    continue;
                }
                // Entries are named by file name alone; two pictures with the same name from
                // different folders make putNextEntry throw ZipException, which ends the loop
                // through the catch.
                zip.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        zip.write(buffer, 0, len);
                    }
                }
                zip.closeEntry();
            }
        } catch (IOException e) {
            Log.e("ZipUtils", "compressFeedbackPictures " + zipPath, e);
        }
    }
}
