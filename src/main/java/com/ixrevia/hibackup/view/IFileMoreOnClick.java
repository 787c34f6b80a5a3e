package com.ixrevia.hibackup.view;

import com.ixrevia.hibackup.data.HSFileItem;

/** The "more" button of a file row: LocalMusicAndDocListActivity opens the row's file. */
public interface IFileMoreOnClick {
    void moreFileOnClick(int position, HSFileItem item);
}
