package com.ixrevia.hibackup.data;

import com.ixrevia.hibackup.utils.ToolUtils;

import java.io.File;

public class Constant {
    /**
     * Folder of the feedback error log and the feedback zip, ending with a separator.
     */
    public static final String LOG_PATH = ToolUtils.getCacheDirectory("external") + File.separator + "log" + File.separator;

    /**
     * The kinds of data a backup can hold.
     */
    public enum FileType {
        image, video, audio, doc, contact
    }

    /**
     * The files a feedback report sends.
     */
    public enum ReportType {
        FEEDBACK, FEEDBACK_ZIP
    }
}
