/*
 * Shows the signers of a signing task as rows with a numbered, colored symbol, a name, an email
 * and drag handle that may be hidden, and a swipe menu for deleting. The signers list is the only
 * data: setSigners replaces it, addSigner appends to it and removeItem deletes from it, and
 * reindexFrom keeps each bean's index equal to its position. "SignerDelete" is posted with true
 * after each add and with false when a delete empties the list. signerMode, compared against 12289
 * and 12290, decides dragging, swiping and whether colors are reassigned.
 */
package com.briribex.android.signhere.screen.signingtask.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.briribex.android.signhere.R
import com.briribex.android.signhere.screen.signingtask.activity.SigningTaskActivity
import com.briribex.android.signhere.screen.signingtask.bean.SigningTaskBean
import com.briribex.android.signhere.screen.signingtask.widget.SigningTaskTopMenuView
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.extension.clickWithTrigger
import com.briribex.android.signhere.utils.extension.withTrigger
import com.briribex.android.signhere.utils.Utils
import com.briribex.android.signhere.widget.SwipeMenuLayout
import com.briribex.android.signhere.widget.SymbolView

class SigningTaskSignerAdapter(
  private val signerMode: Int,
  private val templateType: SignReaderActivity.TemplateType
) : RecyclerView.Adapter<SigningTaskSignerAdapter.SigningTaskSignerHolderView>() {

  /**
   * When false, both timeline connectors are hidden on every row.
   */
  private var editable: Boolean = false

  val signers: MutableList<SigningTaskBean> = mutableListOf()

  fun setSigners(newSigners: List<SigningTaskBean>) {
    signers.clear()
    signers.addAll(newSigners)
    notifyDataSetChanged()
  }

  fun addSigner(item: SigningTaskBean) {
    signers.add(item)
    // When the list already had rows, the previous last row is also rebound, because its bottom
    // connector and its swipe state depend on the row count. For example, going from 2 to 3
    // signers inserts at 2 and rebinds positions 1 and 2.
    if (getItemCount() != 1) {
      notifyItemInserted(signers.size - 1)

      /**
       * 强制刷新VH中的视图
       * */
      notifyItemRangeChanged(signers.size - 2 , 2)
    } else {
      notifyItemInserted(signers.size - 1)
    }

    // This always holds right after an add, so true is posted on every call.
    if (getItemCount() > 0) {
      EventBusUtils.instance.postEvent("SignerDelete", true)
    }
  }

  inner class SigningTaskSignerHolderView(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val timeLineTop: View = itemView.findViewById(R.id.time_line_top)
    val timeLineButton: View = itemView.findViewById(R.id.time_line_button)
    val userSymbol: SymbolView = itemView.findViewById(R.id.user_symbol)
    private val deleteButton: ImageButton = itemView.findViewById(R.id.id_swipeMenu_delete)
    val emailView: TextView = itemView.findViewById(R.id.user_email)
    val nameView: TextView = itemView.findViewById(R.id.user_name)
    val dragView: ImageView = itemView.findViewById(R.id.drag_iv)
    val swipeMenu: SwipeMenuLayout = itemView.findViewById(R.id.id_swipeMenulayout)

    fun getSigner(): SigningTaskBean = signers[adapterPosition]

    /** The part of the row that a drag starts from. */
    fun getEditView(): View = dragView

    init {
      deleteButton.withTrigger().clickWithTrigger {
        swipeMenu.closeMenu()
        // removeItem reindexes and notifies; only the delete that empties the list posts false.
        removeItem(adapterPosition)
        if(itemCount == 0){
          EventBusUtils.instance.postEvent("SignerDelete", false)
        }
      }
    }
  }

  override fun onBindViewHolder(holder: SigningTaskSignerHolderView, position: Int) {
    holder.nameView.text = signers[holder.adapterPosition].name

    // 滑动功能逻辑
    if (signerMode == 12290) {
      // 当signer>1的情况下才可以滑动删除
      holder.swipeMenu.setSwipeEnable(itemCount > 1)
    }
    holder.userSymbol.run {
      // The label is 1-based, so position 0 shows "1".
      content = (position + 1).toString()
      bgColor = signers[holder.adapterPosition].color
    }

    // 判断签署类型的时候,也要判断是否更新模版
    if (SigningTaskTopMenuView.getSharedSigningType() == SigningTaskTopMenuView.SigningType.REMOTE_SIGNING &&
        templateType != SignReaderActivity.TemplateType.UPDATE) {
      // Remote signing, when not updating a template, always shows the drag handle, and shows the
      // email unless the activity was opened to create a template.
      holder.dragView.visibility = View.VISIBLE
      holder.emailView.run {
        visibility = if (SigningTaskActivity.openType == SigningTaskActivity.OpenType.CREATE_TEMPLATE_OPEN) View.GONE else View.VISIBLE

        text = signers[holder.adapterPosition].email
      }
    } else {
      // Otherwise the drag handle shows only in mode 12289, and the email is always hidden.
      holder.dragView.visibility = if (signerMode == 12289) View.VISIBLE else View.GONE
      holder.emailView.visibility = View.GONE
    }


    // The first row hides its top connector, the last row hides its bottom one, middle rows show
    // both and a single row shows neither. With 3 rows, row 0 shows only the bottom, row 1 both
    // and row 2 only the top.
    if (editable) {
      if (itemCount != 1) {
        if (position == 0) {
          holder.timeLineTop.visibility = View.INVISIBLE
          holder.timeLineButton.visibility = View.VISIBLE
        } else if (position == getItemCount() - 1) {
          holder.timeLineTop.visibility = View.VISIBLE
          holder.timeLineButton.visibility = View.INVISIBLE
        } else {
          holder.timeLineTop.visibility = View.VISIBLE
          holder.timeLineButton.visibility = View.VISIBLE
        }
      } else {
        holder.timeLineTop.visibility = View.INVISIBLE
        holder.timeLineButton.visibility = View.INVISIBLE
      }
    } else {
      holder.timeLineTop.visibility = View.INVISIBLE
      holder.timeLineButton.visibility = View.INVISIBLE
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SigningTaskSignerHolderView {
    return SigningTaskSignerHolderView(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.adapter_signing_task_signer, parent, false))
  }

  override fun getItemCount(): Int {
    return signers.size
  }

  /**
   * Sets each index to its list position from start to the end. With reassignColor, colors cycle
   * through Utils.SignerColors; with 20 colors, index 27 gets colors[7].
   */
  fun reindexFrom(start: Int, reassignColor: Boolean) {
    // The loop does nothing when start is at or past the row count.
    for (i in start until itemCount) {
      val s = signers[i]
      s.index = i
      if (reassignColor) {
        s.color = Utils.SignerColors[i % Utils.SignerColors.size]
      }
    }
  }

  /**
   * Called after a removal with the old position and the removed bean.
   */
  private var onRemoveCallback: ((Int, SigningTaskBean) -> Unit)? = null

  fun setOnRemoveCallback(cb: ((Int, SigningTaskBean) -> Unit)?) {
    onRemoveCallback = cb
  }

  fun setEditable(editable: Boolean) {
    this.editable = editable
    notifyDataSetChanged()
  }

  fun removeItem(position: Int) {
    // An out-of-range position returns early, with no notify and no callback.
    val removed = signers.getOrNull(position) ?: return

    signers.removeAt(position)

    // Mode 12290 keeps each signer's color; other modes recolor by the new position. Every row
    // from position onward changes its number, so the whole list is rebound rather than just the
    // one row removed.
    reindexFrom(position, reassignColor = signerMode != 12290)
    notifyDataSetChanged()

    // The callback runs after the list is updated and reindexed, so the callback sees the new
    // order.
    onRemoveCallback?.invoke(position, removed)
  }
}
