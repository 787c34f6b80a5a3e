package com.ixrevia.hibackup.localfile

import java.io.File

/**
 * An image of the folder on screen, as the phone browser hands it to LocalImageManager.
 */
class LocalImage(val img: String?, val isSelect: Boolean, val file: File)
