/*
 * Shows a card offering remote or guest signing and keeps the choice in a companion-object field
 * shared by every instance, which SigningTaskTopView reads through getSharedSigningType. A tap on
 * either option writes that field, notifies listener, restyles both rows and hides the card.
 * setSharedSigningType changes the value without restyling, while resetToRemoteSigning sets it and
 * restyles.
 */
package com.briribex.android.signhere.screen.signingtask.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import com.briribex.android.signhere.R
import com.briribex.android.signhere.utils.extension.colorByResId
import com.briribex.android.signhere.utils.extension.setOnClickListeners

class SigningTaskTopMenuView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : MaterialCardView(context, attrs, defStyleAttr) {

    /**
     * Receives the tapped option after sharedSigningType has already been updated, so reading
     * getSharedSigningType inside the callback gives the new value.
     */
    var listener: ((SigningType) -> Unit)? = null

    enum class SigningType {
        REMOTE_SIGNING,
        GUEST_SIGNING
    }

    init {
        val contentView = LayoutInflater.from(context).inflate(R.layout.signing_task_indicate_top_menu_view, this, false)
        addView(contentView)
    }

    /**
     * The chosen row shows its icon and a pressed-color title. The other row's icon goes
     * INVISIBLE, keeping its space, and its title reverts to colorPrimary. GUEST_SIGNING takes the
     * else branch.
     */
    private fun updateModeViews() {
        when (sharedSigningType) {
            SigningType.REMOTE_SIGNING -> {
                findViewById<ImageView>(R.id.id_signing_mode_remote_iv).visibility = View.VISIBLE
                findViewById<TextView>(R.id.id_signing_mode_remote_title)
                    .setTextColor(colorByResId(R.color.load_progress_number_text_color_press))

                findViewById<ImageView>(R.id.id_signing_mode_guest_iv).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.id_signing_mode_guest_title)
                    .setTextColor(colorByResId(R.color.colorPrimary))
            }
            else -> {
                findViewById<ImageView>(R.id.id_signing_mode_remote_iv).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.id_signing_mode_remote_title)
                    .setTextColor(colorByResId(R.color.colorPrimary))

                findViewById<ImageView>(R.id.id_signing_mode_guest_iv).visibility = View.VISIBLE
                findViewById<TextView>(R.id.id_signing_mode_guest_title)
                    .setTextColor(colorByResId(R.color.load_progress_number_text_color_press))
            }
        }
    }

    fun resetToRemoteSigning() {
        sharedSigningType = SigningType.REMOTE_SIGNING
        updateModeViews()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Wired on each attach. After any tap the card sets itself GONE, so the host must make it
        // visible again to reopen the menu.
        setOnClickListeners(context, { view ->
            when (view) {
                findViewById<RelativeLayout>(R.id.id_signing_mode_remote) -> {
                    sharedSigningType = SigningType.REMOTE_SIGNING
                    listener?.invoke(SigningType.REMOTE_SIGNING)
                }
                findViewById<RelativeLayout>(R.id.id_signing_mode_guest) -> {
                    sharedSigningType = SigningType.GUEST_SIGNING
                    listener?.invoke(SigningType.GUEST_SIGNING)
                }
            }

            updateModeViews()
            this.visibility = View.GONE
        }, findViewById(R.id.id_signing_mode_remote), findViewById(R.id.id_signing_mode_guest))
    }

    companion object {
        /**
         * Lives as long as the process and starts as REMOTE_SIGNING. Creating a new menu view does
         * not reset it.
         */
        private var sharedSigningType = SigningType.REMOTE_SIGNING

        fun getSharedSigningType(): SigningType {
            return sharedSigningType
        }

        fun setSharedSigningType(type: SigningType) {
            sharedSigningType = type
        }
    }
}
