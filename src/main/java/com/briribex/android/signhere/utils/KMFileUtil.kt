/*
 * Deletes, creates and copies files on the local file system. Deletion and creation recurse:
 * `deleteFile` empties directories before removing them, and `createFile` builds missing parent
 * directories first. `fileCopy` makes the target directory, replaces any existing target file and
 * streams the bytes across. Failures come back as false, null or printed stack traces rather than
 * thrown exceptions.
 */
package com.briribex.android.signhere.utils

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import kotlin.jvm.JvmStatic

object KMFileUtil {

    private const val BUFFER_SIZE: Int = 4096

    /**
     * A path that doesn't exist counts as success. For a directory, children are deleted
     * depth-first and the first failure returns false at once, leaving earlier deletions done.
     * With `delDir` false the tree is emptied but the top directory is kept.
     */
    @JvmStatic
    @JvmOverloads
    fun deleteFile(file: File, delDir: Boolean = true) : Boolean {
        if (!file.exists()) {
            return true
        }
        if (file.isFile) {
            return file.delete()
        }

        // A null listing is treated as an empty directory.
        file.listFiles()?.forEach { subFile ->
            if (!deleteFile(subFile, delDir)) {
                return false
            }
        }
        return if (delDir) file.delete() else true
    }

    /**
     * Removes only regular files; a null path or a directory is ignored, and the result of
     * `delete` is discarded.
     */
    fun deleteFile(filePath: String?) {
        filePath?. let { path ->
            try {
                val file = File(path)
                if (file.exists() && file.isFile) {
                    file.delete()
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
    }

    fun createFile(file: File, isFile: Boolean) {
        if (file.exists()) {
            return
        }
        val parentFile = file.parentFile
        if (parentFile != null && !parentFile.exists()) {
            // Ancestors are created as directories first, so the final `createNewFile` or `mkdir`
            // has a parent to work in.
            createFile(parentFile, false)
        }
        if (isFile) {
            try {
                file.createNewFile()
            } catch (exception: IOException) {
                exception.printStackTrace()
            }
        } else {
            file.mkdir()
        }
    }

    /**
     * Returns the new file, or null if any step fails. An existing target is deleted first, so the
     * copy starts from an empty file.
     */
    fun fileCopy(file: File, dirPath: String, fileName: String): File? {
        val pathFile = File(dirPath)
        if (!pathFile.exists()) {
            val isCreateDirOk = pathFile.mkdirs()
            if (!isCreateDirOk) {
                return null
            }
        }

        val newFile = File(pathFile, fileName)
        if (newFile.exists()) {
            val isDeleteFileOk = newFile.delete()
            if (!isDeleteFileOk) {
                return null
            }
        }

        val isCreateFileOk = try {
            newFile.createNewFile()
        } catch (exception: IOException) {
            false
        }
        if (!isCreateFileOk) {
            return null
        }

        val buffer = ByteArray(BUFFER_SIZE)
        var os: FileOutputStream? = null
        var fis: FileInputStream? = null
        return try {
            os = FileOutputStream(newFile)
            fis = FileInputStream(file)
            var len = fis.read(buffer)
            while (len != -1) {
                // Only `len` bytes are written, because the last read can fill part of the buffer.
                os.write(buffer, 0, len)
                len = fis.read(buffer)
            }
            os.flush()
            newFile
        } catch (exception: Exception) {
            // A copy that fails part way leaves the partly written file on disk.
            null
        } finally {
            // Each stream is closed in its own try, so a failure closing one still closes the
            // other and doesn't change the result.
            os?.let {
                try {
                    it.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            fis?.let {
                try {
                    it.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

}
