package com.ixrevia.hibackup.localfile.bean

/**
 * A document tab: its label and its filter id (LocalDocAndMusicVM.ALL .. TXT).
 */
data class DocType(val name: String, val type: Int)
