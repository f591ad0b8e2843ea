/*
 * Turns a uri into a local File and then offers that file in a bottom sheet whose two buttons open
 * MainMenuDialogFragment in send or invite mode. The companion keeps the current file, its name
 * and the pending copy task as volatile state, which the calling thread and a pool thread both
 * touch. openFile uses a direct path when the uri resolves to one. Otherwise a CopyUriTask copies
 * the content into the cache "outer/" directory and, on success, posts ShowFragmentRunnable to
 * MainActivity's handler one second later. That runnable calls showIfExists, which shows the sheet
 * only while the file is on disk.
 */
package com.briribex.android.signhere.screen.main.fragment.inbox

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.ActivityNavigator
import com.briribex.android.signhere.base.DottedSignApplication
import com.briribex.android.signhere.screen.MainActivity
import com.briribex.android.signhere.utils.PathManager
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.extension.showAllowingStateLoss
import com.briribex.android.signhere.utils.extension.setOnClickListeners
import com.briribex.sdkwrapper.FileCleaner
import com.briribex.sdkwrapper.UriPathResolver
import java.io.File

class SteamOptionFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_option_steam, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The title is replaced only when the shared file is still on disk; otherwise the layout's
        // own text stays.
        if (file?.exists() == true) {
            requireView().findViewById<TextView>(R.id.id_steam_opt_title).text = file?.name
        }
        // The sheet's parent gets the rounded-top drawable, and onStart makes the window
        // background transparent so these corners show.
        view?.parent?.let {
            (it as View).background = ContextCompat.getDrawable(requireView().findViewById<MaterialButton>(R.id.id_steam_opt_send).context, R.drawable.dialog_rounded_top)
        }
        context?.let { context ->
            val onClickListener: (View) -> Unit = { view ->
                when (view) {
                    requireView().findViewById<MaterialButton>(R.id.id_steam_opt_send) -> openMenu(true)
                    requireView().findViewById<MaterialButton>(R.id.id_steam_opt_invite) -> openMenu(false)
                }
            }
            setOnClickListeners(context, onClickListener,
                    requireView().findViewById<MaterialButton>(R.id.id_steam_opt_send),
                    requireView().findViewById<MaterialButton>(R.id.id_steam_opt_invite))
        }
    }

    private fun openMenu(isSendRecipient: Boolean) {
        try {
            activity?.let {
                MainMenuDialogFragment.newFileInstance(isSendRecipient, file).show(it.supportFragmentManager)
            }
        } finally {
            dismissDelayed()
        }
    }

    private fun dismissDelayed(delay: Long = 0) {
        // Nothing is scheduled while the view is null, and runCatching swallows any error if the
        // dialog is already gone when the post runs.
        view?.postDelayed({
            runCatching {
                dismissAllowingStateLoss()
            }
        }, delay)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }


    companion object {

        // Returns the "outer/" directory, removing whatever it already contains.
        private fun openFileDirectory(): File =
            File(PathManager.getInstance().getFilesCacheDir(), "outer/").apply {
                listFiles()?.forEach {
                    runCatching {
                        FileCleaner.clean(it, true)
                    }
                }
                if (!exists()) {
                    runCatching {
                        mkdirs()
                    }
                }
            }

        /**
         * The directory is emptied through openFileDirectory, and then the directory itself is
         * passed to FileCleaner with true.
         */
        private fun clearOpenFileDirectory() {
            openFileDirectory().apply {
                runCatching {
                    FileCleaner.clean(this, true)
                }
            }
        }

        @Volatile
        private var fileName: String? = null
        @Volatile
        private var file: File? = null
        /** The latest openFile's copy; an earlier copy that is still running publishes nothing. */
        @Volatile
        private var copyTask: CopyUriTask? = null

        /**
         * The previous state is cleared first, so a copy still running from an earlier call no
         * longer matches copyTask and publishes nothing, and showIfExists finds no file until this
         * call sets one.
         */
        fun openFile(uri: Uri, fileName_: String) {
            this.fileName = null
            file = null
            copyTask = null
            this.fileName = fileName_
            val filePath = UriPathResolver.getPath(DottedSignApplication.getInstance(), uri)
            if (filePath.isNullOrEmpty()) {
                // No direct path for the uri: copy its content into a local file instead
                AsyncTask.THREAD_POOL_EXECUTOR.execute(CopyUriTask(uri, fileName_).also { copyTask = it })
            } else {
                // A resolved path is set at once and nothing is posted, so the sheet appears only
                // when something calls showIfExists.
                file = File(filePath)
            }
        }

        /**
         * Synchronized on the companion, so concurrent callers check the file and show the sheet
         * one at a time.
         */
        @Synchronized
        fun showIfExists(fm: FragmentManager) {
            file?.let {
                if (it.exists()) {
                    SteamOptionFragment().showAllowingStateLoss(fm, "SteamOptionFragment")
                }
            }
        }


        private class CopyUriTask(val uri: Uri, val name: String) : Runnable {
            override fun run() {
                runCatching {
                    // openFileDirectory empties outer/ before each copy.
                    val directory = openFileDirectory()
                    File(directory, name).apply {
                        // Names that escape outer/ are rejected: for "../a.pdf" the canonical
                        // parent is the cache dir, not outer/, so require throws and the onFailure
                        // branch runs.
                        require(canonicalFile.parentFile == directory.canonicalFile) {
                            "File name must not leave the target directory"
                        }
                        if (exists()) {
                            runCatching {
                                FileCleaner.clean(this, false)
                            }
                        }
                        // The copy runs only when createNewFile made a new empty file; the File
                        // itself is the runCatching result handed to onSuccess.
                        if (createNewFile()) {
                            DottedSignApplication.getInstance().contentResolver.openInputStream(uri)?.use { input ->
                                org.apache.commons.io.FileUtils.copyInputStreamToFile(input, this)
                            }
                        }
                    }
                }.apply {
                    onFailure {
                        // A task replaced by a later openFile returns here and skips clearing the
                        // directory the newer task is using.
                        if (copyTask !== this@CopyUriTask) return@onFailure
                        fileName = null
                        clearOpenFileDirectory()
                    }
                    onSuccess {
                        if (copyTask !== this@CopyUriTask) return@onSuccess
                        // A file that is missing after the block leads to a failure toast, and the
                        // directory is then emptied.
                        if (it.exists()) {
                            file = it
                            ActivityNavigator.ActivityManager.findActivity(MainActivity::class.java)?.let {
                                // The show waits 1000 ms on MainActivity's messageHandler; if no
                                // MainActivity is found, file is still set but nothing is posted.
                                it.messageHandler?.postDelayed(ShowFragmentRunnable(it), 1000)
                            }
                        } else {
                            ToastUtil.showToast(R.string.file_open_fail)
                            clearOpenFileDirectory()
                        }
                    }
                }
            }

        }


        /**
         * Runs on MainActivity's handler and shows the sheet through that activity's fragment
         * manager.
         */
        private class ShowFragmentRunnable(val activity: MainActivity) : Runnable {
            override fun run() {
                showIfExists(activity.supportFragmentManager)
            }

        }
    }

}
