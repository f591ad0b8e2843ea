/*
 * Shows a RecyclerView list in one of two modes, fixed by the constructor that is used. In list
 * mode it shows image paths, with a tappable header entry kept at position 0. In document mode it
 * shows the pages of a KMPDFDocument, rendered by Glide. Row clicks do not change data: holders
 * post event-bus events carrying the adapter position, and removeItem is what deletes a row and
 * notifies the view.
 */
package com.briribex.android.signhere.screen.signingtask.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.ObjectKey
import com.briribex.android.signhere.R
import com.briribex.android.signhere.screen.signingtask.bean.ImageItem
import com.briribex.android.signhere.screen.signingtask.presenter.SignTaskDocumentPresenter
import com.briribex.android.signhere.screen.signreader.loader.PdfBitmapUrl
import com.briribex.android.signhere.screen.signingtask.widget.SigningTaskTopView
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.extension.clickWithTrigger
import com.briribex.android.signhere.utils.extension.withTrigger
import com.briribex.android.signhere.utils.extension.setOnClickListeners
import com.briribex.android.signhere.utils.glide.GlideApp
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.kmpdfkit.document.KMPDFDocument

class SigningTaskDocAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * Non-null only when the presenter constructor is used; unlock reloads it and removeItem deletes
   * pages from it.
   */
  var document: KMPDFDocument? = null
    private set
  /**
   * Row count in document mode: it is lowered by one on each successful page removal and read
   * again from the document after unlock.
   */
  private var pageCount: Int = 0

  /**
   * The filePath value that marks the header entry; the items setter compares the first entry
   * against it.
   */
  val headerTag = "Header"

  // Inserts the header entry in front of the list when it is missing
  var items: MutableList<ImageItem> = mutableListOf()
    set(newItems) {
      // An empty list gets no header because getOrNull(0) is null. For example, [a, b] becomes
      // [Header, a, b], while [Header, a] is left as it is; the list passed in is changed in
      // place.
      val firstItem = newItems.getOrNull(0)
      if (firstItem != null && firstItem.filePath != headerTag) {
        newItems.add(0, ImageItem(0, headerTag))
      }
      field = newItems
      notifyDataSetChanged()
    }
  private var listener: SigningTaskTopView.DocTextChangeCallBack? = null
  private var filter: String? = null
  private var deleteVisible: Boolean = true
  var documentMode: Boolean = false
    private set

  /**
   * List mode: assigning through the items setter is what puts the header in front.
   */
  constructor(pathList: MutableList<ImageItem>, listener: SigningTaskTopView.DocTextChangeCallBack?) : super() {
    items = pathList
    this.listener = listener
    documentMode = false
  }

  /**
   * Document mode: items keeps its initial empty list and is not read for the count.
   */
  constructor(presenter: SignTaskDocumentPresenter) : super() {
    document = presenter.document
    pageCount = presenter.getPageCount()
    documentMode = true
  }

  /** Reopens the document with its password and shows its pages again. */
  fun unlock(password: String?) {
    document?.reload(password)
    // A null document leaves zero rows.
    pageCount = document?.pageCount ?: 0
    notifyDataSetChanged()
  }

  fun setDeleteVisible(visible: Boolean) {
    deleteVisible = visible
    notifyDataSetChanged()
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val inflater = LayoutInflater.from(parent.context)

    return when (viewType) {
      // 4369 is the view type that getItemViewType returns for the header.
      4369 -> {
        val view = inflater.inflate(2131493083, parent, false)
        return HeaderHolderView(view)
      }

      else -> {
        val view = inflater.inflate(2131493084, parent, false)
        return DocManagerHolderView(view)
      }

    }
  }

  override fun getItemCount(): Int {
    // In list mode the header is counted, so a list of two images gives three rows.
    return if (documentMode) pageCount else items.size
  }

  override fun getItemViewType(position: Int): Int {
    // Only list mode has a header; every document page uses 8738.
    return if (!documentMode && position == 0) {
      4369
    } else {
      8738
    }
  }

  fun setFilter(value: String?) {
    // An equal value returns early without rebinding the rows.
    if (filter == value) return
    filter = value
    notifyDataSetChanged()
  }

  @Synchronized
  fun removeItem(position: Int) {

    // pageCount and the row change only when removePages reports true; a failed removal leaves
    // both as they were.
    if (documentMode) {
      if (document?.removePages(intArrayOf(position)) == true) {
        pageCount--
        notifyItemRemoved(position)
      }

    } else {
      // An out-of-range position is ignored.
      items.getOrNull(position)?.let {
        items.remove(it)
        notifyItemRemoved(position)

        // A size of 1 means only the header is left, so the listener is told the list is now
        // empty.
        if (items.size == 1) {
          listener?.onTitleEmptyChanged(true)
        }
      }
    }

  }


  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

    if (holder is DocManagerHolderView) {
      holder.itemView.findViewById<AppCompatImageView>(R.id.id_signing_task_doc_item_delete).run {
        // INVISIBLE keeps the icon's space, so the row layout does not shift.
        visibility = if (deleteVisible) View.VISIBLE else View.INVISIBLE
      }

      val imageView = holder.itemView.findViewById<AppCompatImageView>(R.id.id_signing_task_doc_item_content)
      // Posting waits until the view has been laid out, so the measured sizes passed to Glide come
      // from a laid-out view.
      imageView.post {

        if (documentMode) {
          // The position is read when the posted block runs; NO_POSITION skips the load for a
          // holder that is no longer bound.
          document?.takeIf { holder.adapterPosition != RecyclerView.NO_POSITION }?.let { pdfDocument ->
            GlideApp.with(imageView)
                .load(PdfBitmapUrl(pdfDocument, holder.adapterPosition, imageView.measuredWidth))
                .signature(ObjectKey("${holder.adapterPosition}_${System.currentTimeMillis()}"))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.place_holder_image)
                .override(imageView.measuredWidth, imageView.measuredHeight)
                .into(imageView)
          }

        } else {
          // getOrNull skips a position that is no longer in items.
          items.getOrNull(holder.adapterPosition)?.let { imageItem ->
            GlideApp.with(imageView)
                .load(imageItem.filePath)
                .signature(ObjectKey(imageItem.filePath))
                .override(imageView.measuredWidth, imageView.measuredHeight)
                .into(imageView)
          }
        }
      }
    }
  }

  /**
   * Clicking the header posts an event with the value "show" and does not touch the adapter's
   * data.
   */
  inner class HeaderHolderView(itemView: View) : RecyclerView.ViewHolder(itemView) {
    init {
      itemView.withTrigger().clickWithTrigger {
        EventBusUtils.instance.postEvent("selected_photos_or_camera_browse", "show")
      }
    }
  }

  inner class DocManagerHolderView(itemView: View) : RecyclerView.ViewHolder(itemView) {
    init {
      // One listener serves both the image and the delete icon and tells them apart by the clicked
      // view.
      itemView.context.setOnClickListeners(
          { view: View ->
            when (view) {

              itemView.findViewById<AppCompatImageView>(R.id.id_signing_task_doc_item_content) -> {
                if (!documentMode) {
                  EventBusUtils.instance.postEvent("filter_image_task_start", adapterPosition)
                }

              }

              itemView.findViewById<AppCompatImageView>(R.id.id_signing_task_doc_item_delete) -> {
                // In document mode the last page cannot be removed, so a toast is shown instead;
                // in list mode the removal event is posted with no such check.
                if (documentMode) {

                  if (itemCount == 1) {
                    ToastUtil.showToast(R.string.signing_task_doc_last_page_delete_error)

                  } else {
                    EventBusUtils.instance.postEvent("remove_task_image", adapterPosition)
                  }

                } else {
                  EventBusUtils.instance.postEvent("remove_task_image", adapterPosition)
                }

              }
            }
          },
          itemView.findViewById<AppCompatImageView>(R.id.id_signing_task_doc_item_content),
          itemView.findViewById<AppCompatImageView>(R.id.id_signing_task_doc_item_delete)
      )
    }

  }
}
