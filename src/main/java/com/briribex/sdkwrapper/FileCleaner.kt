package com.briribex.sdkwrapper

import java.io.File

/**
 * Deletes and copies the app's files and folders.
 */
object FileCleaner {

    /**
     * Deletes a file, or the contents of a folder and, when [deleteSelf] is true, the folder too.
     */
    fun clean(file: File, deleteSelf: Boolean): Boolean {
        if (file.isDirectory) file.listFiles()?.forEach { it.deleteRecursively() }
        return if (deleteSelf || file.isFile) file.delete() else true
    }

    fun delete(file: File, isFile: Boolean): Boolean = clean(file, isFile)

    fun deleteFile(file: File, isFile: Boolean): Boolean = clean(file, isFile)

    /** Copies [source] to [name] in [destDir], replacing what is there; null when the copy fails. */
    fun copyFile(source: File, destDir: String, name: String): File? = try {
        source.copyTo(File(destDir, name), overwrite = true)
    } catch (e: Exception) {
        null
    }
}
