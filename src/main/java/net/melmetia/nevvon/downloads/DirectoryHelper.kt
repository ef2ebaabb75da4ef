/*
 * Ensures that a NEVVON_DOWNLOADS folder exists inside the app's external Downloads files
 * directory. Simply constructing the helper does the work, whether directly or through
 * createDirectory(context). Nothing happens when external storage is not mounted.
 */
package net.melmetia.nevvon.downloads

import android.content.Context
import android.content.ContextWrapper
import android.os.Environment
import java.io.File

class DirectoryHelper: ContextWrapper {

    constructor(context: Context) : super(context) {
        createFolderDirectories()
    }

    companion object {
        val ROOT_DIRECTORY_NAME = "NEVVON_DOWNLOADS"

        /**
         * The new instance is discarded; only its constructor's side effect matters.
         */
        fun createDirectory(context: Context) {
            DirectoryHelper(context)
        }
    }

    private fun isExternalStorageAvailable(): Boolean {
        return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
    }

    private fun createFolderDirectories() {
        if (isExternalStorageAvailable()) {
            createDirectory(ROOT_DIRECTORY_NAME)
        }
    }

    private fun createDirectory(folderName: String) {
        // The existence check skips mkdir when the folder is already present, so repeated calls
        // are harmless.
        if (!isDirectoryExists(folderName)) {
            val dir = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), folderName)
            // mkdir creates just this single level below the files directory.
            dir.mkdir()
        }
    }

    private fun isDirectoryExists(folderName: String): Boolean {
        val dir = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), folderName)
        return dir.exists() && dir.isDirectory
    }
}
