/*
 * Shows a list of attachment slots whose rows switch between an empty, an image and a PDF layout,
 * depending on each bean's file name and isPdf flag. Tapping a slot opens a menu dialog. Its
 * callback resolves the chosen URI or file path and measures the size in whole megabytes. Anything
 * over five is rejected; otherwise the file is copied into the attachments cache on an IO
 * coroutine, and the bean is then updated on the main dispatcher. Filling or clearing a slot posts
 * an "add_attach_state" event, and itemList exposes the same beans these steps mutate.
 */
package com.briribex.android.signhere.screen.template.adapter

import android.annotation.SuppressLint
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.RecyclerView
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.DottedSignApplication
import com.briribex.android.signhere.screen.main.fragment.inbox.MainMenuDialogFragment
import com.briribex.android.signhere.screen.template.bean.AttachBean
import com.briribex.android.signhere.screen.template.activity.AddAttachActivity
import com.briribex.android.signhere.utils.PathManager
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.extension.setOnClickListeners
import com.briribex.android.signhere.utils.glide.GlideApp
import com.briribex.android.signhere.widget.commondialog.WarnDialogFragment
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.commons.io.FileUtils

/**
 * 新增附件适配器
 */
class AddAttachListAdapter(private val addAttachActivity: AddAttachActivity) :
    RecyclerView.Adapter<AddAttachListAdapter.AddAttachViewHolder>() {

    /**
     * Backing list, replaced as a whole by setItems; the beans in it are the objects the dialog
     * callback and clearItem change in place.
     */
    private val items = ArrayList<AttachBean>()

    /**
     * Holds the caller's bean references rather than copies, then redraws every row.
     */
    fun setItems(list: List<AttachBean>) {
        this.items.clear()
        this.items.addAll(list)
        this.notifyDataSetChanged()
    }

    /**
     * Read-only view of items, not a snapshot, so later lookups see the current contents.
     */
    val itemList: List<AttachBean> get() = items

    /**
     * Inner so the click handlers can reach the adapter's showAttachMenu and clearItem.
     */
    inner class AddAttachViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.id_add_attach_item_name)
        val optionView: TextView = itemView.findViewById(R.id.id_add_attach_item_option)
        val emptyLayout: ConstraintLayout = itemView.findViewById(R.id.id_add_attach_item_empty)
        val picLayout: ConstraintLayout = itemView.findViewById(R.id.id_add_attach_item_pic)
        val picImageView: ImageView = itemView.findViewById(R.id.id_add_attach_item_pic_iv)
        val picNameView: TextView = itemView.findViewById(R.id.id_add_attach_item_pic_name)
        val pdfLayout: ConstraintLayout = itemView.findViewById(R.id.id_add_attach_item_pdf)
        private val pdfImageView: ImageView = itemView.findViewById(R.id.id_add_attach_item_pdf_thumb)
        val pdfNameView: TextView = itemView.findViewById(R.id.id_add_attach_item_pdf_name)
        val deleteIcon: ImageView = itemView.findViewById(R.id.id_add_attach_item_delete)

        init {
            // A single lambda serves the four listed views and picks its action by comparing the
            // clicked view's identity.
            itemView.context?.setOnClickListeners({
                when (it) {
                    emptyLayout, picLayout, pdfLayout -> {
                        // The position is passed unchecked; a position of -1 later finds no bean
                        // through getOrNull, so the dialog is just dismissed.
                        showAttachMenu(adapterPosition)
                    }
                    deleteIcon -> {
                        // Guarded because items[-1] in clearItem would throw.
                        if (adapterPosition != RecyclerView.NO_POSITION) {
                            clearItem(adapterPosition)
                        }
                    }
                }
            }, emptyLayout, picLayout, pdfLayout, deleteIcon)
        }
    }

    override fun onBindViewHolder(holder: AddAttachViewHolder, position: Int) {
        // Reads by the holder's current adapterPosition, and getOrNull turns an out-of-range index
        // into a no-op bind.
        items.getOrNull(holder.adapterPosition)?.let { bean ->
            holder.nameView.text = bean.name
            val required = bean.isRequired
            // The optional marker shows only for beans that are not required.
            holder.optionView.visibility =
                if (required) View.GONE else View.VISIBLE
            // An empty fileName selects the empty layout; for example, fileName "a.pdf" with isPdf
            // true shows the PDF layout and the delete icon, and hides the picture layout.
            val empty = TextUtils.isEmpty(bean.fileName)
            holder.emptyLayout.visibility =
                if (empty) View.VISIBLE else View.GONE
            // INVISIBLE rather than GONE keeps the icon's space in the row.
            holder.deleteIcon.visibility =
                if (empty) View.INVISIBLE else View.VISIBLE
            holder.picLayout.visibility =
                if (empty || bean.isPdf) View.GONE else View.VISIBLE
            holder.pdfLayout.visibility =
                if (empty || !bean.isPdf) View.GONE else View.VISIBLE

            // Both name views get the text; only the visible layout shows it.
            if (!empty) {
                holder.picNameView.text = bean.fileName
                holder.pdfNameView.text = bean.fileName
            }
            val imagePath = bean.filePath
            // The image is loaded whenever filePath is non-empty, PDF rows included, and always
            // into the picture view.
            if (!TextUtils.isEmpty(imagePath)) {
                GlideApp.with(holder.picImageView).load(imagePath).into(holder.picImageView)
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddAttachViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_add_attach, parent, false)
        return AddAttachViewHolder(view)
    }

    /**
     * Resets the bean in place, announces the change, and redraws only that row.
     */
    fun clearItem(position: Int) {
        items[position].clear()
        EventBusUtils.instance.postEvent("add_attach_state", "")
        notifyItemChanged(position)
    }

    @SuppressLint("CheckResult")
    fun showAttachMenu(position: Int) {
        val dialogFragment: MainMenuDialogFragment = MainMenuDialogFragment
            .newInstance(addAttachActivity.getString(R.string.add_attach_menu_title), false, false, MainMenuDialogFragment.MenuType.ATTACH, "", null)
        dialogFragment.show(addAttachActivity.supportFragmentManager)
        // The callback's work is posted through the activity's messageHandler and not run inline.
        dialogFragment.setCallback { isUri, path, displayName ->
            addAttachActivity.messageHandler.post {
                // The bean is looked up when the callback fires. A null path does nothing and
                // leaves the dialog open, because the let block still yields a non-null result.
                itemList.getOrNull(position)?.let { attachBean ->
                    if (path != null) {
                        val uriPath: Uri?
                        var fileName = ""
                        var fileLength = 0L
                        val inputStream: InputStream?
                        if (isUri) {
                            // For URIs, the name comes from the DocumentFile, and the size from
                            // its length.
                            uriPath = Uri.parse(path)
                            val file = DocumentFile.fromSingleUri(DottedSignApplication.getInstance(), Uri.parse(path))
                            if (file != null) {
                                // A document without a display name (a file: URI) is named by its path.
                                fileName = (file.name ?: uriPath.lastPathSegment).toString()
                                if (file.length() > 0) {
                                    // Integer division truncates: 5,767,168 bytes (5.5 MB) gives 5
                                    // and passes, while 6,291,456 bytes gives 6 and is rejected.
                                    fileLength = file.length() / (1024 * 1024)
                                }
                            }
                            // A failure to open the URI leaves the stream null, which the copy
                            // step later treats as an error.
                            inputStream = try {
                                DottedSignApplication.getInstance().contentResolver.openInputStream(uriPath)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                null
                            }
                        } else {
                            val file = File(path)
                            fileName =
                                if (displayName.isNullOrEmpty() || displayName == "null") {
                                    file.name
                                } else {
                                    displayName
                                }
                            if (file.length() > 0) {
                                fileLength = file.length() / (1024 * 1024)
                            }
                            inputStream = FileInputStream(file)
                        }
                        // The over-limit path closes the stream, empties the slot, warns and
                        // dismisses, but posts no state event.
                        if (fileLength > 5) {
                            inputStream?.close()
                            attachBean.clear()
                            notifyItemChanged(position)
                            WarnDialogFragment.showWarning(
                                "", addAttachActivity.supportFragmentManager,
                                addAttachActivity.getString(R.string.add_attach_size_limite),
                                addAttachActivity.getString(R.string.confirm_),
                                ""
                            )
                            dialogFragment.dismiss()
                        } else {
                            // The copy runs off the main thread; the bean is not touched until it
                            // returns to Main.
                            CoroutineScope(Dispatchers.IO).launch {
                                // The cache directory is created on demand before the target file
                                // is built.
                                val cacheDir = PathManager.getInstance().attachmentsCacheDir
                                if (!cacheDir.exists()) {
                                    cacheDir.mkdirs()
                                }
                                // The nanoTime prefix keeps two picks with the same name apart,
                                // and File(fileName).name drops any directory part of a path-like
                                // name.
                                val cacheFile = File(cacheDir, "${System.nanoTime()}-${File(fileName).name}")
                                // Marks the cached copy for removal when the JVM exits normally.
                                cacheFile.deleteOnExit()
                                var hasError = false
                                try {
                                    // With a null stream nothing is copied and the copy counts as failed.
                                    inputStream?.use {
                                        FileUtils.copyInputStreamToFile(it, cacheFile)
                                    } ?: run { hasError = true }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    hasError = true
                                }

                                // Switches back to Main so the bean, the Toast and the adapter
                                // notifications run on the UI thread.
                                withContext(Dispatchers.Main) {
                                    if (hasError) {
                                        // On failure the slot is emptied rather than left with
                                        // stale data.
                                        attachBean.clear()
                                        Toast.makeText(
                                            DottedSignApplication.getInstance(),
                                            R.string.id_account_email_invalid,
                                            Toast.LENGTH_LONG
                                        ).show()
                                    } else {
                                        // The bean is updated on the main thread once the copy has finished.
                                        attachBean.isUri = isUri
                                        // On success the bean now points at the cached copy, not
                                        // the user's original path.
                                        attachBean.fileName = fileName
                                        attachBean.filePath = cacheFile.absolutePath
                                        EventBusUtils.instance.postEvent("add_attach_state", "")
                                    }
                                    // Runs for success and failure alike, so the row always
                                    // reflects the outcome and the dialog always closes.
                                    notifyItemChanged(position)
                                    dialogFragment.dismiss()
                                }
                            }
                        }
                    }
                } ?: dialogFragment.dismiss()
            }
        }
    }
}
