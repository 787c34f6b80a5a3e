package com.ixrevia.hibackup.saf

/**
 * One folder level of a browser's back stack: the folder, its listing and where the list was.
 */
class CacheData<T : Any> {
    lateinit var current: T
    var fileItems: MutableList<T> = mutableListOf()
    var position = 0
    var offset = 0
    var selectItemPosition = -1
}
