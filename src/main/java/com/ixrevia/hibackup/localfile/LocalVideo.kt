package com.ixrevia.hibackup.localfile

import java.io.File

/**
 * A video of the folder on screen, as the phone browser hands it to LocalImageManager.
 */
class LocalVideo(val img: String?, val isSelect: Boolean, val file: File)
