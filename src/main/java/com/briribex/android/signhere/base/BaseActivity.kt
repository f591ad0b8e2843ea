package com.briribex.android.signhere.base

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.briribex.android.signhere.R

/**
 * The app's activities: a main-thread [messageHandler] whose pending work is dropped when the
 * screen is destroyed, and the shared toolbar (layout `layout_base_toolbar`: a back arrow, a
 * title and one action button) set up by [initToolbar].
 */
open class BaseActivity : PermissionActivity() {

    /** Posts to the main thread; whatever is still pending when the screen is destroyed is dropped. */
    val messageHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /** The toolbar's action button, or null when the layout has no shared toolbar. */
    protected val actionButton: ImageButton?
        get() = findViewById(R.id.idToolbarEdit)

    /**
     * Sets up the shared toolbar: [title], the back arrow (it acts as the back key) and, when
     * [showAction] is true, the action button, whose clicks reach [onActionClick].
     */
    fun initToolbar(title: String, showAction: Boolean) {
        findViewById<Toolbar>(R.id.toolbar)?.setNavigationOnClickListener { onBackPressed() }
        setTitleText(title)
        actionButton?.run {
            visibility = if (showAction) View.VISIBLE else View.GONE
            setOnClickListener(if (showAction) View.OnClickListener { onActionClick() } else null)
        }
    }

    /** Shows [title] in the shared toolbar. */
    fun setTitleText(title: String) {
        findViewById<TextView>(R.id.idToolbarTitle)?.text = title
    }

    /** Shows [icon] on the toolbar's action button. */
    fun setActionIcon(@DrawableRes icon: Int) {
        actionButton?.setImageResource(icon)
    }

    /** The colour of the resource [color] in this screen's theme. */
    @ColorInt
    fun colorFrom(@ColorRes color: Int): Int = ContextCompat.getColor(this, color)

    /** The toolbar's action button was clicked. */
    open fun onActionClick() {}

    override fun onDestroy() {
        messageHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
