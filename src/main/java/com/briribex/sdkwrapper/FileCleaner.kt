package com.briribex.sdkwrapper

import com.briribex.android.signhere.utils.KMFileUtil
import java.io.File

/**
 * File clean-up for the screens: the names they call, on top of [KMFileUtil]. With `delDir` a
 * directory goes too, else only its contents.
 */
object FileCleaner {
    @JvmStatic
    fun clean(dir: File, delDir: Boolean): Boolean = KMFileUtil.deleteFile(dir, delDir)

    @JvmStatic
    @JvmOverloads
    fun delete(file: File, delDir: Boolean = true): Boolean = KMFileUtil.deleteFile(file, delDir)

    @JvmStatic
    fun deleteFile(file: File, delDir: Boolean): Boolean = KMFileUtil.deleteFile(file, delDir)

    /** Copies [file] into the directory [dirPath] as [name], replacing a file of that name; null when it fails. */
    @JvmStatic
    fun copyFile(file: File, dirPath: String, name: String): File? = KMFileUtil.fileCopy(file, dirPath, name)
}
