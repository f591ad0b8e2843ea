package com.briribex.android.signhere.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.briribex.android.signhere.R

/**
 * A banner over a screen: a message and, optionally, an action button. Several reasons
 * ([ShowMode]) can keep it shown at once; it shows the one shown last and, when that one is hidden,
 * goes back to the one before. Hidden (GONE) until something shows it.
 *
 * To show a reason, set its content ([setMessage] or [setAction]) and then call
 * [setShowing] with true.
 */
class ToastCustomView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /** Why the banner is shown. */
    enum class ShowMode { AccountVerify, NetError, HideDeletedTimeline, DeleteSigner }

    private class Content(val message: CharSequence?, val actionText: CharSequence?, val action: Runnable?, val actionShown: Boolean)

    private val messageView: TextView
    private val actionView: TextView
    private var action: Runnable? = null

    /** The reasons shown, each with its content, oldest first. */
    private val shown = LinkedHashMap<ShowMode, Content>()
    private var currentMode = ShowMode.NetError

    init {
        LayoutInflater.from(context).inflate(R.layout.view_toast_custom, this, true)
        messageView = findViewById(R.id.id_toast_custom_message)
        actionView = findViewById(R.id.id_toast_custom_action)
        actionView.setOnClickListener { action?.run() }
        visibility = View.GONE
    }

    /** Shows [message]; the action button stays shown only when [showAction] is true. */
    fun setMessage(message: String?, showAction: Boolean) {
        messageView.text = message
        actionView.visibility = if (showAction && action != null) View.VISIBLE else View.GONE
    }

    /** Shows [message] with no action button. */
    fun setText(message: String?) = setMessage(message, false)

    /** Shows [message] and an action button labelled [actionText] that runs [onAction]. */
    fun setAction(message: String?, actionText: String?, onAction: Runnable?) {
        messageView.text = message
        actionView.text = actionText
        action = onAction
        actionView.visibility = View.VISIBLE
    }

    /** Hides the action button of what is shown now. */
    fun dismissAction() {
        actionView.visibility = View.GONE
        shown.keys.lastOrNull()?.let { shown[it] = snapshot() }
    }

    /** The reason that [showConfirm] shows the banner for. */
    fun setCurrentMode(mode: ShowMode) {
        currentMode = mode
    }

    /** Shows the banner, for the current mode, with [message] and an action [actionText] running [onConfirm]. */
    fun showConfirm(message: String?, actionText: String?, onConfirm: Runnable?) {
        setAction(message, actionText, onConfirm)
        setShowing(true, currentMode)
    }

    /**
     * Shows the banner for [mode] with the content set last, or stops showing it for [mode]:
     * then the reason shown before comes back, or the banner hides when none is left.
     */
    fun setShowing(show: Boolean, mode: ShowMode) {
        if (show) {
            shown.remove(mode)
            shown[mode] = snapshot()
            visibility = View.VISIBLE
            return
        }
        val wasFront = shown.keys.lastOrNull() == mode
        shown.remove(mode)
        val previous = shown.values.lastOrNull()
        when {
            previous == null -> visibility = View.GONE
            wasFront -> restore(previous)
        }
    }

    /** Stops showing, after [delayMillis], the reason shown now. */
    fun hideDelayed(delayMillis: Long) {
        val mode = shown.keys.lastOrNull() ?: return
        postDelayed({ setShowing(false, mode) }, delayMillis)
    }

    private fun snapshot() = Content(messageView.text, actionView.text, action, actionView.visibility == View.VISIBLE)

    private fun restore(content: Content) {
        messageView.text = content.message
        actionView.text = content.actionText
        action = content.action
        actionView.visibility = if (content.actionShown) View.VISIBLE else View.GONE
    }
}
