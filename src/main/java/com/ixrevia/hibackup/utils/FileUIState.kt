package com.ixrevia.hibackup.utils

/**
 * State of a file list page.
 */
enum class FileUIState {
    LOADING, FINISH, EMPTY, FAIL, SUCCESS, NO_DATA, NO_USB, USB_NOT_KNOW
}
